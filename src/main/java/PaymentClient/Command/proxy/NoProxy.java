package PaymentClient.Command.proxy;

import com.brilatia.utility.configuration.ConfigException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

//---------------------------------------------------------------------------
/**
 * A proxy to connect to the PaymentServer. This connects directly to
 * the server.
 */
public class NoProxy extends PaymentServerProxy
{
	//---------------------------------------------------------------------------
	/**
	 * Constructor to build object and pass on URL to super.
	 *
	 * @param  u_URL  String version of the URL to connect to
	 */
	public NoProxy(String u_URL) throws ConfigException
	{
		// The superclass parses the URL and throws ConfigException for a malformed URL or for any
		// protocol other than http or https.
		super(u_URL);
	}

	//---------------------------------------------------------------------------
	/**
	 * DIRECT connections do not use a proxy.
	 *
	 * @return Null.
	 */
	public InetAddress getProxyAddress()
	{
		// A null address makes the debug log in sendDigitalOrder leave out the proxy port and
		// authentication.
		return null;
	}

	//---------------------------------------------------------------------------
	/**
	 * DIRECT connections do not use a proxy.
	 *
	 * @return 0.
	 */
	public int getProxyPort()
	{
		return 0;
	}

	//---------------------------------------------------------------------------
	/**
	 * DIRECT connections do not use a proxy.
	 *
	 * @return null, when there is no proxy in play.
	 */
	public AuthenticationDetails getProxyAuthentication()
	{
		return null;
	}

	//---------------------------------------------------------------------------
    /**
	 * Send an HTTP request to the PaymentServer
	 *
	 * @param digitalOrder	The message to send to the PaymentServer
	 * @return PaymentServer response to the message
	 * @throws IOException  Thrown if there is data communication problem
	 *                      between the client software and the PaymentServer.
     */
	protected String sendDigitalOrderOverHTTP(byte[] digitalOrder)
		throws IOException
	{
		URL paymentServerURL = getPaymentServerURL();
		// openConnection uses whatever proxy settings the JVM holds, including socksProxyHost left
		// behind by a Socks4Proxy in the same process.
		URLConnection urlConn = paymentServerURL.openConnection();
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);

		return sendDigitalOrder(digitalOrder, urlConn);
	}

	//---------------------------------------------------------------------------
    /**
	 * Send the message to the server using HTTP Secure (HTTPS)
	 *
	 * @param digitalOrder	The digital order message to send to the PaymentServer
	 * @return              The response from the PaymentServer.
	 * @throws IOException  Thrown if there is data communication problem
	 *                      between the client software and the PaymentServer.
     */
	protected String sendDigitalOrderOverHTTPS(byte[] digitalOrder)
		throws IOException, GeneralSecurityException, ConfigException
	{
		SSLSocketFactory socketFactory = initSSLSocketFactory();
		// Connects straight to the PaymentServer host, port 443 unless the URL gives one. The
		// handshake starts on the first write.
		SSLSocket socket = (SSLSocket) socketFactory.createSocket(
			getPaymentServerURL().getHost(), getPaymentServerPort());

		SSLParameters sslParams = socket.getSSLParameters();
		// With "HTTPS" endpoint identification, the handshake checks the server certificate
		// against the host name. Without it, any certificate the factory trusts would pass.
		sslParams.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(sslParams);

		return sendDigitalOrder(digitalOrder, socket,
			getPaymentServerURL().getPath());
	}
}
