package PaymentClient.Command.proxy;

import PaymentClient.Command.CommandBase;

import com.brilatia.utility.configuration.ConfigException;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

//---------------------------------------------------------------------------
/**
 * Parent code to manage the proxies
 */
public abstract class PaymentServerProxy
{

	//-----------------------------------------------------------------------
    /**
     * Reference to application logger
     */
	private static LoggingDelegate s_log =
		Logging.getInstance().getDelegate(PaymentServerProxy.class);
	/**
	 * Factory used to create the SSL socket factories for HTTPS
	 * connections.
	 */
	private final SSLReflectionFactory m_sslFactory =
		new SSLReflectionFactory();

	/**
	 * URL of the PaymentServer 'pay' servlet, located in the same directory
	 * as the PaymentServer URL.
	 */
	private URL m_paymentServerPayURL;
	/**
	 * URL to connect to the PaymentServer
	 */
	private URL	m_paymentServerURL;

	/**
	 * True when the PaymentServer URL uses https.
	 */
	private boolean m_requiresTLS;

	//-----------------------------------------------------------------------
	/**
	 * Construct and object that will connect to the PaymentServer using the
	 * provided URL.
	 *
	 * @param u_paymentServerURL   URL of the PaymentServer to connect to
	 */
	public PaymentServerProxy(String u_paymentServerURL)
		throws ConfigException
	{
		// This works in the constructor because field initializers, including m_sslFactory, run
		// before the constructor body.
		s_log.debug("Will perform SSL via JSSE packages: "
			+ m_sslFactory.usesJSSEPackages());

		// This sets both URLs and m_requiresTLS, which every send depends on.
		setPaymentServerURL(u_paymentServerURL);
	}

	//-----------------------------------------------------------------------
    /**
     * Accessor function for the URL String of the PaymentServer that this
	 * component is to connect to.
	 *
	 * @return URL instance describing the PaymentServer to connect to.
     */
	public final URL getPaymentServerURL()
	{
		return m_paymentServerURL;
	}

	//-----------------------------------------------------------------------
    /**
     * Return the URL that points at the Pay servlet for the specified
	 * PaymentServer.
     */
	public final URL getPaymentServerPayURL()
	{
		return( m_paymentServerPayURL );
	}

	//-----------------------------------------------------------------------
	/**
	 * Return the stored IP address for the proxy component. Proxy components
	 * can be on a different machine to the calling application.
	 * <p>If there is no proxy in front of an application sending digital
	 * orders then null may be returned.
	 *
	 * @return The proxy IP address or null
	 */
	public abstract InetAddress getProxyAddress();

	//-----------------------------------------------------------------------
	/**
	 * Return the stored port for communication with the proxy component.
	 * <p>There can be no proxies in front of an application sending
	 * transactions to the PaymentServer. If there is no proxy there may be
	 * no port.
	 *
	 * @return 0 if there is no proxy, the proxy port number otherwise.
	 */
	public abstract int getProxyPort();

	//-----------------------------------------------------------------------
	/**
	 * Return the HTTP Basic Authentication details for the proxy connection.
	 * <p>This will only apply if there is a proxy in play. If there is no
	 * proxy, it usually means that there can be no authentication.
	 *
	 * @return Proxy authentication details, or null if no authentication is
	 *         required or there is no proxy.
	 */
	public abstract AuthenticationDetails getProxyAuthentication();

	//-----------------------------------------------------------------------
	/**
	 * Send the digital order message to the PaymentServer, over HTTPS or
	 * HTTP depending on the protocol of the PaymentServer URL.
	 *
	 * @param u_digitalOrder	  The digital order message to send to the PaymentServer.
	 * @return the message sent back by the PaymentServer.
	 * @throws IOException        Thrown if there is data communication problem
	 *                            between the client software and the PaymentServer.
     * @throws GeneralSecurityException   Thrown if there is a problem creating the HTTPS connection
	 * @throws ConfigException    If there is a problem with the configuration of the JVM
	 */
	public String sendDigitalOrder(byte[] u_digitalOrder)
		throws IOException, GeneralSecurityException, ConfigException
	{

		// Building the message calls the abstract proxy getters, so it only runs when debug output
		// is enabled.
		if (s_log.isDebugEnabled())
		{
			StringBuffer buf = new StringBuffer(100);

			if( m_requiresTLS )
				buf.append("New secure (HTTPS)");
			else
				buf.append("New unsecure (HTTP)");
			buf.append(" connection to '");
			buf.append(m_paymentServerURL);
			buf.append("' will be attempted using ");

			String proxyType = this.getClass().getName();
			// This keeps the simple class name, so "PaymentClient.Command.proxy.HttpProxy" becomes
			// "HttpProxy". With no '.', -1 + 1 keeps the whole name.
			buf.append(proxyType.substring(proxyType.lastIndexOf('.') + 1));

			// NoProxy returns a null address, so direct connections log no port or authentication.
			if (this.getProxyAddress() != null)
			{
				buf.append(" located at '");
				buf.append(this.getProxyAddress());
				buf.append("' on port '");
				buf.append(this.getProxyPort());
				buf.append("'");

				if (this.getProxyAuthentication() != null)
				{
					buf.append(" using proxy authentication");
				}
				else
				{
					buf.append(" without proxy authentication");
				}
			}

			s_log.debug(buf.toString());
		}

		// The transport is fixed at construction by the URL protocol, not chosen per order.
		if( m_requiresTLS )
			return sendDigitalOrderOverHTTPS(u_digitalOrder);
		else
			return sendDigitalOrderOverHTTP(u_digitalOrder);
	}

	//-----------------------------------------------------------------------
	/**
	 * By default, use the standard HTTP(S) port for this protocol. If the
	 * URL provides a port, it will use that instead.
	 *
	 * @return Port number to connect on
	 */
	protected int getPaymentServerPort()
	{
		URL psURL = getPaymentServerURL();
		// After construction the URL is never null, since setPaymentServerURL either sets it or
		// throws.
		if( psURL == null) return( -1 );
		
		int result = psURL.getPort();
		if( result == -1 )
		{
			if( m_requiresTLS )
				result = 443;
			else
				result = 80;
		}
		return result;
	}

	//-----------------------------------------------------------------------
	/**
	 * Create an SSLSocketFactory that should be used to open all SSL sockets.
	 * This should be the default SSL Socket factory to connect over HTTPS
	 * connections.
	 *
	 * @return An SSL Socket Factory to use for all new socket creation.
	 * @throws ConfigException          If there is a problem with the
	 *                                  configuration of the JVM.
	 */
	protected SSLSocketFactory initSSLSocketFactory()
		throws ConfigException
	{
		return m_sslFactory.createSocketFactory();
	}


	//---------------------------------------------------------------------------
	/**
	 * Layer an SSLSocket over an existing socket and complete the SSL
	 * handshake.
	 *
	 * @param proxySocket Socket to use as base socket for creating SSLSocket
	 *        (either the tunnelled SSLSocket for HTTPS proxies or the
	 *        connection direct to the PaymentServer). Must not be null and must
	 *        be connected to the PaymentServer.
	 * @param sslFactory  Factory to use to create all new SSL Socket objects
	 * @return            Socket for communicating with the server.
	 * @throws IOException Thrown if there is a communication error between
	 *                     the client and the proxy/server.
	 */
	protected SSLSocket applyTransportLayerSecurity(Socket proxySocket,
			SSLSocketFactory sslFactory)
		throws IOException
	{
		String ipServer = getPaymentServerURL().getHost();
		int port = getPaymentServerPort();
		// With autoClose true, closing the SSLSocket also closes the underlying proxy socket. The
		// host is also what endpoint identification checks against.
		SSLSocket secureSocket = (SSLSocket) sslFactory.createSocket(
				proxySocket, ipServer, port, true);

		SSLParameters sslParams = secureSocket.getSSLParameters();
		sslParams.setEndpointIdentificationAlgorithm("HTTPS");
		secureSocket.setSSLParameters(sslParams);

		// The listener must be added before startHandshake, or it misses the event.
		if (s_log.isDebugEnabled())
		{
			HandshakeCompletedListener listener = new HandshakeCompletedListener()
			{
				public void handshakeCompleted(HandshakeCompletedEvent event)
				{
					StringBuffer message = new StringBuffer(255);
					message.append("SSL handshake completed. CipherSuite=");
					message.append(event.getCipherSuite());
					message.append(", SessionId=");
					message.append(event.getSession());
					message.append(", PeerHost=");
					message.append(event.getSession().getPeerHost());

					s_log.debug(message.toString());
				}
			};

			secureSocket.addHandshakeCompletedListener(listener);
		}

		// An explicit handshake makes certificate and host-name failures throw here, before any
		// order bytes are sent.
		secureSocket.startHandshake();
		return secureSocket;
	}

	//-----------------------------------------------------------------------
	/**
     * Send a digital order to the PaymentServer over HTTP. This is to be
	 * implemented by each extending class.
     *
     * @param u_digitalOrder	Byte array containing the digital order to be
	 *                      sent to the PaymentServer.
	 * @return  A string containing the message returned from the PaymentServer.
	 * @thrown	IOException  Indicates an error reading from to/from the socket.
     */
	protected abstract String sendDigitalOrderOverHTTP(byte[] u_digitalOrder)
		throws IOException;

	//-----------------------------------------------------------------------
    /**
     * Send a digital order to the PaymentServer over an HTTPS connection.
	 * This is to be implemented by each extending class.
     *
     * @param u_digitalOrder	Byte array containing the digital order to be
	 *                      sent.
	 * @return  A string containing the returned message.
	 * @throws IOException  Indicates an error reading from the socket
	 * @throws GeneralSecurityException   Indicates a problem initialising the SSL Connection
     * @throws ConfigException  If there is a problem with the configuration of the JVM
    */
	protected abstract String sendDigitalOrderOverHTTPS(byte[] u_digitalOrder)
		throws IOException, GeneralSecurityException, ConfigException;

	//-----------------------------------------------------------------------
	/**
	 * <p>Set the URL for the parent class. The way that the payment
	 * instruction should be sent depends on how the URL is constructed. If
	 * it starts with HTTPS, then the message will be sent using HTTPS (SSL).
	 *
	 * @param u_URL URL String of the PaymentServer to construct the instance
	 *              to connect to.
	 */
	private void setPaymentServerURL(String u_URL)
		throws ConfigException
	{
		try
		{
			m_paymentServerURL = new URL(u_URL);
		}
		catch (MalformedURLException ex)
		{
			throw new ConfigException(
				"Invalid PaymentServer URL: " + u_URL, ex);
		}

		// new URL has already rejected protocols the JVM has no handler for. This narrows the rest
		// to http and https.
		String protocol = m_paymentServerURL.getProtocol();

		if ("http".equals(protocol))
		{
			m_requiresTLS = false;
		}
		else if ("https".equals(protocol))
		{
			m_requiresTLS = true;
		}
		else
		{
			throw new ConfigException(
				"Unexpected protocol for PaymentServer connection: "
					+ protocol);
		}

		// And now the Pay URL, in place of the last part of the URL's path
		String payURL = CommandBase.PAYMENT_SERVLET;

		try
		{
			m_paymentServerPayURL = new URL( m_paymentServerURL, payURL );
		}
		catch (MalformedURLException ex)
		{
			throw new ConfigException(
				"Cannot create a valid PaymentServer 'pay' URL: "
				+ payURL, ex );
		}
	}

    //---------------------------------------------------------------------------
    /**
     *	Send an HTTP request to the PaymentServer. This method is protected so
	 *  that it can be called from within the extending classes (such as the
	 *  proxies).
	 *
	 * @param digitalOrder	The message to send to the PaymentServer
	 * @param urlConn       Connection to the PaymentServer
	 * @return The first line of the PaymentServer response to the message.
	 * @throws IOException  Thrown if there is data communication problem
	 *                      between the client software and the PaymentServer.
     */
	protected String sendDigitalOrder(byte[] digitalOrder,
			URLConnection urlConn)
		throws IOException
	{
		OutputStream os = null;
		BufferedReader br = null;
		InputStreamReader isr = null;

		try
		{
			// With doOutput true, HttpURLConnection sends the body as a POST.
			os = urlConn.getOutputStream();
			os.write(digitalOrder);
			os.flush();

			InputStream is = urlConn.getInputStream();
			isr = new InputStreamReader( is );
			br = new BufferedReader( isr );
			// Only the first response line is returned; the rest is dropped. It is null if the
			// response body is empty.
			return br.readLine();
		}
		finally
		{
			// Closing br also closes isr, so the second close does nothing. Close errors are
			// ignored so they cannot replace the result or an earlier exception.
			closeOutput(os);
			closeReader( isr );
			closeReader(br);
		}
	}

	//-----------------------------------------------------------------------
    /**
     * Send the digital order out over the correct socket.
	 *
	 * @param digitalOrder	Byte array containing the digital order to be
	 *                      sent.
	 * @param socket        Connected socket to the PaymentServer or HTTP proxy
	 * @param paymentServerContext Path to POST the digital order to
	 * @return A string containing the requested information.
	 * @throws IOException Thrown when reading socket results fails
    */
	protected String sendDigitalOrder(final byte[] digitalOrder,
			final Socket socket, final String paymentServerContext)
		throws IOException
	{
		// The +1 counts the '\n' written after the order. For example, a 10-byte order gives
		// "Content-length: 11".
		int digitalOrderLength = digitalOrder.length + 1;
		String httpHeader =
			"POST " + paymentServerContext + " HTTP/1.0\n"
			+ "Content-type: application/x-www-form-urlencoded\n"
			+ "Content-length: " + digitalOrderLength + "\n\n";
		byte[] headerBytes = httpHeader.getBytes("US-ASCII");

		// The size is only the initial capacity.
		ByteArrayOutputStream message = new ByteArrayOutputStream(
			httpHeader.length() + digitalOrderLength);
		message.write(headerBytes);
		message.write(digitalOrder);
		message.write('\n');

		OutputStream out = socket.getOutputStream();
		InputStream in = socket.getInputStream();
		out.write(message.toByteArray());

		// Now read the result
		byte[] tempBuf = new byte[1024];
		int len = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// This reads until the server closes the connection. A plain HTTP/1.0 request without
		// keep-alive gets that close after the response.
		len = in.read( tempBuf, 0, tempBuf.length );

		while( len != -1 )
		{
			baos.write( tempBuf, 0, len );
			len = in.read( tempBuf, 0, tempBuf.length );
		}

		// Unlike the URLConnection variant, this returns the whole raw response, including the
		// status line and headers.
		return( baos.toString("US-ASCII") );
	}

	//-----------------------------------------------------------------------
	/**
	 *  Book keeping method to close reader correctly.
	 *
	 *  @param read   The reader to be closed.
	 */
	private void closeReader( Reader read )
	{
		if( read != null )
		{
			try
			{
				read.close();
			}
			catch( IOException ex )
			{}
		}
	}

	//-----------------------------------------------------------------------
	/**
	 *  Book keeping method to close output stream correctly.
	 *
	 *  @param out  The stream to be closed.
	 */
	private void closeOutput(OutputStream out)
	{
		if (out != null)
		{
			try
			{
				out.close();
			}
			catch( IOException ex )
			{}
		}
	}
}
