package PaymentClient.Command.proxy;

import com.brilatia.utility.Base64;
import com.brilatia.utility.configuration.ConfigException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

//---------------------------------------------------------------------------
/**
 * HTTP proxy class to connect to the HTTP PaymentServer
 */
public class HttpProxy extends PaymentServerProxy
{
	//-----------------------------------------------------------------------
	/**
	 * Store the IP address of the proxy server
	 */
	private InetAddress		m_proxyAddress;
	/**
	 * Store the port of the proxy server
	 */
	private int				m_proxyPort;
	/**
	 * Store the HTTP basic authentication details. If null then there is no
	 * authentication required.
	 */
	private AuthenticationDetails	m_authentication;

	//-----------------------------------------------------------------------
	/**
	 * Create a proxy for connecting over HTTP
	 *
	 * @param proxyIPAddress	IP address of the proxy component
	 * @param proxyPort			Port of the proxy component
	 * @param URL				URL to send the message to
	 */
	public HttpProxy(InetAddress proxyIPAddress, int proxyPort,
		String URL)
		throws ConfigException
	{
		// With null authentication, setProxyProperties sets no Authenticator on the connection,
		// and the CONNECT request carries no Proxy-Authorization header.
		this(proxyIPAddress, proxyPort, URL, null);
	}

	//---------------------------------------------------------------------------
	/**
	 * Create a proxy to use for connecting over HTTP
	 *
	 * @param u_proxyIPAddress	IP address of the proxy component
	 * @param u_proxyPort		Port of the proxy component
	 * @param u_URL				URL to send the message to
	 * @param u_authentication	Details for authenticating with the proxy
	 */
	public HttpProxy(InetAddress u_proxyIPAddress, int u_proxyPort,
		String u_URL, AuthenticationDetails u_authentication)
		throws ConfigException
	{
		super(u_URL);
		m_proxyAddress		= u_proxyIPAddress;
		m_proxyPort			= u_proxyPort;
		m_authentication	= u_authentication;
	}

	//-----------------------------------------------------------------------
    /**
     * Send a digital order to the PaymentServer over HTTP
     *
     * @param u_digitalOrder	Byte array containing the digital order to be
	 *                      sent.
	 * @return  A string containing the requested information.
	 * @thrown	IOException  Indicates an error reading from the socket.
    */
	protected String sendDigitalOrderOverHTTP(byte[] u_digitalOrder)
		throws IOException
	{
		// The proxy is given to this connection alone, so other connections in the JVM and other
		// HttpProxy instances keep their own.
		URLConnection urlConn = getPaymentServerURL().openConnection(
			new Proxy(Proxy.Type.HTTP, new InetSocketAddress(m_proxyAddress, m_proxyPort)));
		setProxyProperties((HttpURLConnection) urlConn);
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);

		return this.sendDigitalOrder(u_digitalOrder, urlConn);
	}

	//-----------------------------------------------------------------------
    /**
     * Send a digital order to the PaymentServer over HTTPS
     *
     * @param u_digitalOrder	Byte array containing the digital order to be
	 *                      sent.
	 * @return  A string containing the requested information.
	 * @thrown	IOException  Indicates an error reading from the socket.
    */
	protected String sendDigitalOrderOverHTTPS(byte[] u_digitalOrder)
		throws IOException, GeneralSecurityException, ConfigException
	{
		// The factory is built first, so a configuration failure surfaces before any socket is
		// opened.
		SSLSocketFactory socketFactory = initSSLSocketFactory();
		Socket proxySocket = new Socket(m_proxyAddress, m_proxyPort);

		// The tunnel must be accepted before TLS starts, because only bytes sent after the proxy's
		// reply reach the PaymentServer. The port defaults to 443 for https. A refused tunnel
		// closes the socket.
		try
		{
			doTunnelHandshake(proxySocket, getPaymentServerURL().getHost(),
				getPaymentServerPort());
		}
		catch (IOException e)
		{
			proxySocket.close();
			throw e;
		}

		SSLSocket sslSocket = applyTransportLayerSecurity(
			proxySocket, socketFactory);

		return this.sendDigitalOrder(u_digitalOrder, sslSocket,
			getPaymentServerURL().getPath());
	}

	//-----------------------------------------------------------------------
	/**
	 * Return the stored IP address for the proxy component. Proxy components
	 * can be on a different machine to the calling application.
	 *
	 * @return The proxy IP address
	 */
	public InetAddress getProxyAddress()
	{
		return m_proxyAddress;
	}

	//-----------------------------------------------------------------------
	/**
	 * Return the stored port for communication with the proxy component.
	 *
	 * @return The proxy port id.
	 */
	public int getProxyPort()
	{
		return m_proxyPort;
	}

	//---------------------------------------------------------------------------
	/**
	 * Return the HTTP Basic Authentication details for the proxy connection.
	 *
	 * @return Proxy authentication details, or null if no authentication is
	 *         required.
	 */
	public AuthenticationDetails getProxyAuthentication()
	{
		return m_authentication;
	}

	//-----------------------------------------------------------------------
	/**
     * Set the proxy authentication on the given connection. It will be used
	 * when attempts are made to connect.
     */
	private void setProxyProperties(HttpURLConnection urlConn)
	{
		// Without authentication, the connection uses the default Authenticator, if any.
		if (m_authentication != null)
		{
			urlConn.setAuthenticator(m_authentication);
		}
	}

	//-----------------------------------------------------------------------
	/**
	 * To send an HTTPS message over an HTTP proxy the SSL Socket needs to be
	 * tunnelled. This generates the correct request to the proxy.
	 *
	 * @param baseProxySocket HTTP socket to the proxy server.
	 * @param host			  Destination site
	 * @param port			  Destination port
	 * @throws IOException    Thrown if there is a communication error between
	 *                        the client and the proxy.
	 */
	private void doTunnelHandshake(Socket baseProxySocket,
		String host, int port) throws IOException
	{
		OutputStream out = baseProxySocket.getOutputStream();
		StringBuffer message = new StringBuffer(255);

		message.append("CONNECT ");
		message.append(host);
		message.append(":");
		message.append(port);
		// For example "CONNECT host:443 HTTP/1.0". Every header that follows begins with its own
		// CRLF, and line 332 adds the CRLF pair that ends the request.
		message.append(" HTTP/1.0\r\n");

		message.append("User-Agent: Dialect PaymentClient/3.0");

		if (m_authentication != null)
		{
			message.append("\r\nProxy-Authorization: Basic ");

			String userPass = m_authentication.getUsernamePassword();
			// Basic credentials are the Base64 of the US-ASCII bytes. For example, "user:pw"
			// becomes "dXNlcjpwdw==". Characters outside US-ASCII are encoded as '?'.
			message.append(Base64.encode(userPass.getBytes("US-ASCII")));
		}

		message.append("\r\n\r\n");

		out.write(message.toString().getBytes("US-ASCII"));
		out.flush();

		// Now check the status of the response
		byte reply[] = new byte[200];
		int replyLen = 0;
		int newlinesSeen = 0;
		boolean headerDone = false;
		InputStream in = baseProxySocket.getInputStream();

		// The loop stops at two '\n' with only '\r' between them, which is the blank line ending
		// the header. '\r' is ignored, so both CRLF and bare LF work.
		while (newlinesSeen < 2)
		{
			int i = in.read();

			// If the proxy closes before the blank line, no tunnel exists.
			if (i < 0)
			{
				throw new IOException("Unexpected EOF from proxy");
			}

			if (i == '\n')
			{
				// Only the status line is kept. Later header lines are read and dropped.
				headerDone = true;
				++newlinesSeen;
			}
			else if (i != '\r')
			{
				newlinesSeen = 0;

				// A status line longer than 200 bytes is cut at 200 bytes.
				if (!headerDone && replyLen < reply.length)
				{
					reply[replyLen++] = (byte) i;
				}
			}
		}

		// For example "HTTP/1.1 200 Connection established".
		String replyStr = new String(reply, 0, replyLen, "US-ASCII");

		// Accept an HTTP status line whose status code is 200
		if (replyStr.matches("HTTP/\\S+ 200( .*)?"))
		{
			return;
		}

		// Otherwise, we did not get the tunnel we've been asking for
		throw new IOException("Unable to tunnel through "
			+ host + ":" + port + ".  Proxy returns \""
			+ replyStr + "\"");
	}
}
