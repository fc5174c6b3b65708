package PaymentClient.Command.proxy;

import com.brilatia.utility.configuration.ConfigException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 *  This subclass of PaymentServerProxy provides SOCKS4 proxy support.
 * Utility package commands may incorporate this proxy type by setting an
 * instance of it with the command.
 *
 */
public class Socks4Proxy extends PaymentServerProxy {

    /**
     *  The IP address of the proxy to use.
     */
    private InetAddress m_proxyAddress;

    /**
     *  The port to use on the proxy host.
     */
    private int m_proxyPort;

    /**
     *  The authentication details for communication with
     * the proxy host, or null if no authentication is to be performed.
     */
    private AuthenticationDetails m_authentication;


    /**
     *  Instantiate SOCKS proxy details not using any authentication.
     *
     * @param   proxyInet the IP address of the proxy.
     * @param   proxyPort the port to use on the proxy host.
     * @param   paymentServerURL the URL representing the protocol and destination
     * IP address or domain name to which digital orders are to be sent.
     *
     * @throws  ConfigException when the payment server URL cannot be used.
     */
    public Socks4Proxy(InetAddress proxyInet, int proxyPort, String paymentServerURL)
        throws ConfigException {
        // Null authentication means no SOCKS4 user ID is sent and no Authenticator is installed.
        this(proxyInet, proxyPort, paymentServerURL, null);
    }


    /**
     *  Instantiate SOCKS proxy details using the supplied authentication details.
     * Authentication may be null, in which case no proxy authentication
     * is performed.
     *
     * @param   proxyInet the IP address of the proxy.
     * @param   proxyPort the port to use on the proxy host.
     * @param   paymentServerURL the URL representing the protocol and destination
     * IP address or domain name to which digital orders are to be sent.
     * @param   authentication the object representing the username and password
     * for authentication to the proxy, or null for no authentication.
     *
     * @throws  ConfigException when the payment server URL cannot be used.
     */
    public Socks4Proxy(InetAddress proxyInet, int proxyPort, String paymentServerURL,
                       AuthenticationDetails authentication)
        throws ConfigException {

        super(paymentServerURL);

        m_proxyAddress = proxyInet;
        m_proxyPort = proxyPort;
        m_authentication = authentication;
    }


    /**
     *  Obtain the IP address of the proxy host.
     *
     * @return  the IP address of the proxy host.
     */
    public InetAddress getProxyAddress() {
        return m_proxyAddress;
    }


    /**
     *  Obtain the port to use on the proxy host.
     *
     * @return  the port to use on the proxy host.
     */
    public int getProxyPort() {
        return m_proxyPort;
    }


    /**
     *  Obtain the authentication details specifying
     * the username and password to use on the proxy, or null if this
     * proxy does not require authentication.
     *
     * @return  the authentication details required to send a request to
     * the proxy, or null if none are necessary.
     */
    public AuthenticationDetails getProxyAuthentication() {
        return m_authentication;
    }


    /**
     *  This method sends a digital order to the destination IP address or
     * domain name represented by this object, but tunnelled through the
     * configured SOCKS4 proxy instead of using a direct connection.
     * The implementation of this method is intended to hide the details of
     * proxy authentication from the commands using the proxy.
     *
     * @param   digitalOrder the digitally signed and encoded digital
     * order to send to the payment server.
     *
     * @return  the payment server's response message text.
     *
     * @throws  IOException when it is not possible to complete I/O
     * with the payment server because of network problems, including problems
     * with SOCKS tunnelling.
     */
    protected String sendDigitalOrderOverHTTP(byte[] digitalOrder)
        throws IOException {

        /*
         * SOCKS proxy support is available with key system properties, so we
         * set the proxy address/port up then open the connection using the
         * URL we are connecting to.  Authentication can be implemented by
         * supplying a trivial authenticator.
         */

        setProxyProperties();
        // openConnection picks up the socksProxyHost and socksProxyPort values just set. Because
        // they are JVM-wide, other sockets created without an explicit proxy are routed through
        // this proxy as well.
        URLConnection urlConn = getPaymentServerURL().openConnection();
        urlConn.setDoOutput(true);
        urlConn.setDoInput(true);

        return sendDigitalOrder(digitalOrder, urlConn);
    }


    /**
     *  This method sends a digital order to the destination IP address or
     * domain name represented by this object, but tunnelled through the
     * configured SOCKS4 proxy instead of using a direct connection.
     * In contrast to the above method implementation for HTTP URLs, this
     * method creates a socket, loads it with an SOCKS4 tunnelling handshake,
     * and uses it directly once we are happy that we can tunnel through
     * the proxy.
     *
     * @param   digitalOrder the digitally signed and encoded digital
     * order to send to the payment server.
     *
     * @return  the payment server's response message text.
     *
     * @throws  IOException when it is not possible to complete I/O
     * with the payment server because of network problems, including problems
     * with SOCKS4 tunnelling.
     * @throws  GeneralSecurityException when security-related problems
     * occur in initialising the SSL socket factory.
     * @throws  ConfigException when an SSL socket factory cannot be
     * instantiated.
     */
    protected String sendDigitalOrderOverHTTPS(byte[] digitalOrder)
        throws IOException, GeneralSecurityException, ConfigException {

        SSLSocketFactory factory = initSSLSocketFactory();
        // This is a plain connection to the proxy. TLS is layered on only after the tunnel is
        // granted, so the TLS session runs end to end with the payment server.
        Socket socket = new Socket(m_proxyAddress, m_proxyPort);

        // Must complete before applyTransportLayerSecurity, because the proxy expects the raw
        // SOCKS request before it relays any TLS bytes.
        openTunnel(socket);

        SSLSocket sslSocket = applyTransportLayerSecurity(socket, factory);

        return sendDigitalOrder(digitalOrder, sslSocket,
                                getPaymentServerURL().getPath());
    }


    /**
     * Opens the tunnel to the payment server over the given socket to the
     * proxy. A refused tunnel closes the socket.
     *
     * @param socket the plain socket to the proxy.
     * @throws IOException if the proxy refuses the tunnel or the handshake fails.
     */
    protected void openTunnel(Socket socket) throws IOException {
        try {
            doTunnelHandshake(socket,
                              getPaymentServerURL().getHost(),
                              getPaymentServerPort());
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }


    /**
     *  This method performs any funny set-up necessary 
     * priorly to sending a digital order over HTTP, by
     * setting the SOCKS proxy properties.  This is done
     * every time sendDigitalOrderOverHTTP() is called
     * to ensure that the relevant proxy details are set
     * up properly for the internal commands.  In the
     * case of this class, the method is detailed enough
     * so that subclasses need not override it.
     */
    protected void setProxyProperties() {

        // Rewritten on every HTTP send, so the most recent instance to send determines the
        // JVM-wide proxy. This class never clears these properties.
        System.setProperty("socksProxyHost",m_proxyAddress.getHostAddress());
        System.setProperty("socksProxyPort",String.valueOf(m_proxyPort));
        System.setProperty("socksProxyVersion","4");
        
        /*
         * If authentication details were supplied, install them
         * as the default authenticator.
         */
        if ( m_authentication != null ) {
            // The default authenticator is process-wide. With null authentication, any previously
            // installed authenticator stays in place.
            Authenticator.setDefault(m_authentication);
        }
    }


    /**
     * Handshake with a SOCKS4 server, which should be running on this proxy.
     * By the end of this method, a tunnel should have been established to
     * the payment server host and port specified.
     * <br><br>
     * The data goes something like this::
     * <ul>
     * <li>SOCKS version 4 request header (1 byte) </li>
     * <li>Command (1 byte) </li>
     * <li>Port (2 bytes) </li>
     * <li>IP Address (4 bytes) </li>
     * <li>User ID </li>
     * <li>0 </li>
     * </ul>
     *
     * @param tunnel The socket that we must open a tunnel connection over.
     *
     * @param host The host name of the destination server to connect to.
     *
     * @param port The port on the server to connect to.
     *
     * @throws IOException If there is a problem with connecting to the server.
     */
    protected void doTunnelHandshake(Socket tunnel, String host, int port)
        throws java.io.IOException {

        // Resolved on the client, because the SOCKS4 request carries only a 4-byte IPv4 address
        // rather than a host name.
        byte[] hostbytes = InetAddress.getByName(host).getAddress();
        byte[] portbytes = new byte[2];
        // SOCKS4 Port is a two-byte unsigned number
        portbytes[0] = (byte) (port / 256);
        // Big-endian port. For example, 443 gives 443/256 = 1 and 443%256 = 187, so the bytes are
        // 0x01 0xBB.
        portbytes[1] = (byte) (port % 256);

        // Prepare the message to send to the SOCKS proxy
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x04); // SOCKS version 4

        // Authentication in the SOCKS4 protocol is performed by adding
        // the username to the end of the request message.

        baos.write(0x01); // Command Code 1 - CONNECT
        baos.write(portbytes); // Port

        baos.write(hostbytes); // IP address

        if ( m_authentication != null ) {
            // In SOCKS4 only the username is sent, as the user ID. The password is never
            // transmitted.
            baos.write(m_authentication.getUsername().getBytes());
        }
        
        // The null byte terminates the user ID field even when no username was written.
        baos.write(0x00); // User ID terminator

        // Now we should be ready to send the message to the proxy,and
        // get a response with a connection result back.
        OutputStream outs = tunnel.getOutputStream();
        outs.write(baos.toByteArray());
        outs.flush();

        InputStream ins = tunnel.getInputStream();
        byte[] buf = new byte[8]; // Create a new buffer for the response
        // The reply is 8 bytes: a null version byte, the status code, then port and address. Only
        // the status is used. All 8 are read, however many packets they come in.
        int i = ins.readNBytes(buf, 0, buf.length); // Read the response message

        // End of stream here means the proxy closed the connection without replying.
        if (i < buf.length) {
            throw new java.io.IOException("Could not read from proxy");
        }

        // Process the response code and throw the relevant exception
        // unless the request was granted
        switch (buf[1]) {

        // 0x5a is the only granting code. Every other code ends the attempt with an IOException.
        case 0x5a: // Request granted
            return;

        case 0x5b: // Request rejected or failed
            throw new IOException("SOCKS request rejected or failed");

        case 0x5c: // request rejected becasue SOCKS server cannot connect to identd on the client
            throw new IOException("SOCKS request rejected becasue SOCKS server cannot connect to identd on the client");

        case 0x5d: // request rejected because the client program and identd report different user-ids
            throw new IOException("SOCKS request rejected because the client program and identd report different user-ids");

        default:
            // The byte is signed, so codes above 0x7f are printed as negative numbers.
            throw new IOException("SOCKS request rejected - unknown result code [" + buf[1] + "]");
        }
    }
}
