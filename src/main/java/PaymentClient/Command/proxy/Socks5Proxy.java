package PaymentClient.Command.proxy;

import com.brilatia.utility.configuration.ConfigException;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 *  This class represents a proxy which goes via a SOCKS5 proxy
 * for the protocol in question (HTTP or HTTPS).  It allows username/password
 * authentication support before tunnelling through the SOCKS proxy host.
 *
 * @see  PaymentServerProxy
 *
 */
public class Socks5Proxy extends Socks4Proxy {

    /**
     *  The logging delegate for this class.
     */
    private static final LoggingDelegate s_log =
        Logging.getInstance().getDelegate(Socks5Proxy.class);

    /**
     *  The collection of SOCKS5 proxy response message codes.
     */
    static final String[] PROXY_RESP_MSG = {
        "SOCKS: server negotiation to host was successful.",
        "SOCKS: general server failure.",
        "SOCKS: connection not allowed by ruleset.",
        "SOCKS: network unreachable.",
        "SOCKS: host unreachable.",
        "SOCKS: connection refused by host.",
        "SOCKS: TTL expired.",
        "SOCKS: command not supported.",
        "SOCKS: address type not supported."
    };


    /**
     *  Instantiate a new SOCKS proxy for SOCKS version 5.
     *
     * @param   proxyInet the IP address of the SOCKS proxy.
     * @param   proxyPort the port on the SOCKS proxy to use.
     * @param   paymentServerURL the URL of the payment server to which digital
     * orders will be dispatched.
     *
     * @throws  ConfigException when the payment server URL cannot be used.
     */
    public Socks5Proxy(InetAddress proxyInet, int proxyPort, String paymentServerURL)
        throws ConfigException {
        super(proxyInet,
              proxyPort,
              paymentServerURL);
    }


    /**
     *  Instantiate a new custom SOCKS5 proxy.  This is identical to the
     * default proxy apart from using username/password authentication
     * for SOCKS5.
     *
     * @param   proxyInet the IP address of the SOCKS proxy.
     * @param   proxyPort the port on the SOCKS proxy to use.
     * @param   paymentServerURL the URL of the payment server to which digital
     * orders will be dispatched.
     * @param   authentication the object representing the username and password
     * for this proxy.  If this is null, no authentication is performed for
     * SOCKS5.
     *
     * @throws  ConfigException when the payment server URL cannot be used,
     * or when the authentication details have an empty password.
     */
    public Socks5Proxy(InetAddress proxyInet, int proxyPort, String paymentServerURL,
                       AuthenticationDetails authentication)
        throws ConfigException {

        super(proxyInet,
              proxyPort,
              paymentServerURL,
              authentication);

        if (authentication != null) {
            // An empty password is rejected. Null authentication skips this check entirely.
            if (authentication.getPassword().length() == 0) {
                throw new ConfigException("Cannot have null password for Socks5 authentication");
            }
        }
    }


    /**
     *  The following method is largely the same as the corresponding
     * method in Socks4Proxy, but permits the socket to have username/password
     * authentication added before establishing the tunnel.
     *
     * @param   digitalOrder the digitally signed and encoded digital
     * order (or other) data to send to the payment server through the SOCKS5
     * proxy.
     *
     * @return  the response from the payment server.
     *
     * @throws  IOException when network I/O errors are encountered.
     *
     * @see     Socks4Proxy#sendDigitalOrderOverHTTPS(byte[])
     *
     */
    protected String sendDigitalOrderOverHTTP(byte[] digitalOrder)
        throws IOException {

        // Unlike the SOCKS4 version, HTTP opens the tunnel by hand instead of setting system
        // properties, so the JVM-wide socks properties are left untouched.
        Socket socket = new Socket(getProxyAddress(),
                                   getProxyPort());

        openTunnel(socket);

        return sendDigitalOrder(digitalOrder,
                                socket,
                                getPaymentServerURL().getPath());
    }


    /**
     *  The following method is largely the same as the corresponding
     * method in Socks4Proxy, but permits the socket to have username/
     * authentication added before establishing the tunnel.
     * It overrides the default implementation in order to credential
     * the user if the proxy has been configured with authentication
     * details, that way allowing us to communicate with the SOCKS5
     * proxy if it requires us to.
     *
     * @throws  IOException if a network I/O error is encountered.
     *
     * @see Socks4Proxy#doTunnelHandshake(Socket, String, int)
     *
     */
    protected void doTunnelHandshake(Socket tunnel, String host, int port)
        throws IOException {

        byte[] connect;
        // Determines which methods are offered. The proxy picks one of them in its reply.
        boolean doAuthentication = getProxyAuthentication() != null;

        if (doAuthentication) {

            s_log.debug("Advising socks proxy server of ability to authenticate if necessary.");

            // Construct the SOCKS negotiation packet offering
            // username/password authentication as well as none

            connect = new byte[4];
            // Greeting: version 5, method count 2, then method 0x00 (none) and method 0x02
            // (username/password).
            connect[0] = 0x05;
            connect[1] = 0x02;
            connect[2] = 0x00; // No authentication required
            connect[3] = 0x02; // Username/password authentication

        } else {

            s_log.debug("Advising socks proxy server that we cannot authenticate.");

            // Construct the SOCKS negotiation packet for no authentication
            connect = new byte[3];
            // Greeting: version 5, method count 1, then method 0x00 only.
            connect[0] = 0x05;
            connect[1] = 0x01;
            connect[2] = 0x00; // No authentication required
        }

        // Put the packet data into the socket and send it to the proxy
        OutputStream outs = tunnel.getOutputStream();
        InputStream ins = tunnel.getInputStream();

        outs.write(connect);
        outs.flush();

        // Now read the proxy server response message back
        byte[] buf = new byte[2]; // Create a new buffer for the response
        int i = ins.readNBytes(buf, 0, 2); // Read the response message

        if (i < 2) {
            throw new IOException("Could not read from proxy");
        }

        // 0xFF means none of the offered methods is acceptable. The mask is needed because the
        // byte is signed, so comparing it with 0xff directly would never match.
        if ((buf[1] & 0xff) == 0xff) {
            throw new IOException("Socks proxy was not happy with our authentication ability");
        }

        if (doAuthentication) {
            // Subnegotiation happens only when the proxy selects 0x02. If it selects 0x00, the
            // connect request follows with no credentials.
            if ((buf[0] == 0x05) && (buf[1] == 0x02)) {
                StringBuffer authMsg = new StringBuffer(515);
                // Message layout: version 1, one length byte, the username, one length byte, the
                // password. Each length field holds a single byte, and each character is sent as
                // one ISO-8859-1 byte, so the lengths match what is sent.
                authMsg.append((char) 0x01); //Username/password subnegotiation version 1
                authMsg.append((char) getProxyAuthentication().getUsername().length());
                authMsg.append(getProxyAuthentication().getUsername());
                authMsg.append(
                        (char) getProxyAuthentication().getPassword().length());
                authMsg.append(getProxyAuthentication().getPassword());

                outs.write(authMsg.toString().getBytes("ISO-8859-1"));

                // Reuses buf for the two-byte reply of version and status. A status of 0x00 means
                // the credentials were accepted.
                i = ins.readNBytes(buf, 0, 2);
                if (i < 2) {
                    throw new IOException("Could not read from proxy at authentication stage");
                } else if (buf[1] == 0x00) {
                    // We are in - allow our connection request
                } else {
                    throw new IOException("Socks proxy denied username/password authentication attempt.");
                }
            }
        }

        // Now prepare the packet to send the connection request to the
        // SOCKS proxy, requesting a connection to the payment server host.
        InetAddress addr = InetAddress.getByName(host);
        byte[] addrBytes = addr.getAddress();
        byte[] portBytes = new byte[2];

        // Port is stored in two bytes.
        portBytes[0] = (byte) ((port - (port % 256)) / 256);
        // The high byte is the port minus its remainder, divided by 256. For example, 8080 gives
        // (8080 - 144) / 256 = 31 and 144, so the bytes are 0x1F 0x90.
        portBytes[1] = (byte) (port % 256);

        // Layout: version, CONNECT, reserved 0, address type 1 (IPv4) with four address bytes or
        // type 4 (IPv6) with sixteen, two port bytes: 10 or 22 bytes in all.
        byte[] connectReq = new byte[6 + addrBytes.length];
        connectReq[0] = 0x05; // Version 5
        connectReq[1] = 0x01; // Command code 1
        connectReq[2] = 0x00; // Reserved
        connectReq[3] = (byte) (addrBytes.length == 4 ? 0x01 : 0x04); // IP Address type 1 or 4
        System.arraycopy(addrBytes, 0, connectReq, 4, addrBytes.length);
        connectReq[connectReq.length - 2] = portBytes[0];
        connectReq[connectReq.length - 1] = portBytes[1];

        // Send the connection request to the proxy
        outs.write(connectReq);
        outs.flush();

        // Now read the response back from the proxy server
        byte[] reply = new byte[22]; // Create a buf for the response
        // The reply has the request's layout, with a bound address of type 1 (4 bytes) or 4 (16
        // bytes). Only the status in reply[1] is examined.
        i = ins.readNBytes(reply, 0, 4); // Read the response message
        if (i == 4) {
            i += ins.readNBytes(reply, 4, (reply[3] == 0x04 ? 16 : 4) + 2);
        }

        if (i < 10) {
            throw new IOException("Could not read from proxy");
        }

        // The second byte of the response indicates success or failure
        int response = reply[1];

        try {
            // The reply code doubles as the array index. Codes 0 to 8 have messages, and any other
            // code, including signed values above 0x7f that become negative, throws here instead.
            s_log.debug(PROXY_RESP_MSG[response]);
        }
        // Throw the exception back if we get an undocumented response code
        catch (java.lang.ArrayIndexOutOfBoundsException oob) {
            throw new IOException("SOCKS: undefined error code (" + response + ").");
        }

        // The success message has already been logged. Any other known code becomes the exception
        // text.
        if (response != 0x00) {
            throw new IOException(PROXY_RESP_MSG[response]);
        }
    }

}
