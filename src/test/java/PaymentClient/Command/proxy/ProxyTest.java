/*
 * Checks that PaymentClientImpl sends orders through the proxy given by ProxyType, ProxyHost,
 * ProxyPort, ProxyUser and ProxyPass. It also checks that refused credentials surface as a
 * PaymentClientException, with E5231 in PaymentClient.Error and the proxy library's message as the
 * root cause. Each test opens a MiniProxy on a loopback port. The proxy performs the handshake of
 * its kind, checks the credentials, then counts the tunnel and relays bytes both ways. Comparing
 * the tunnel count before and after an order shows whether that order went through the proxy.
 * Tests that set http.nonProxyHosts clear it in finally, because system properties are shared
 * across the JVM.
 */
package PaymentClient.Command.proxy;

import static PaymentClient.TestServers.client;
import static PaymentClient.TestServers.moto;
import static stubs.PaymentServerStandIn.readLine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import PaymentClient.PaymentClientException;
import PaymentClient.PaymentClientImpl;
import PaymentClient.TestServers;

/**
 * HTTPS orders through each proxy type, and a plain HTTP order through SOCKS4. A minimal proxy of
 * the test's own stands in for a proxy program: HTTP CONNECT with Basic authentication, SOCKS4,
 * and SOCKS5 with user and password.
 */
class ProxyTest
{
    /** A one-purpose proxy that relays each tunnel it grants to the address asked for. */
    static class MiniProxy implements AutoCloseable
    {
        /**
         * Port 0 lets the system choose a free port, which port() reports; binding to loopback
         * keeps the proxy local. The backlog is 50.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Counts granted tunnels only; each connection is served on its own thread, hence the
         * atomic counter and the volatile lastHost read by the test thread.
         */
        final AtomicInteger tunnels = new AtomicInteger();
        volatile String lastHost;
        /**
         * kind is "http" or "socks4", and any other value is handled as SOCKS5; it also becomes
         * the client's ProxyType. credentials is "user:password" for http and socks5, and the bare
         * user ID for socks4, where null grants everyone.
         */
        final String kind;
        final String credentials;

        MiniProxy(String kind, String credentials) throws IOException
        {
            this.kind = kind;
            this.credentials = credentials;
            // close() shuts the server socket, which makes accept throw; the loop then sees
            // isClosed and ends. Daemon status keeps this thread from holding the JVM open.
            Thread t = new Thread(() -> {
                while (!server.isClosed())
                    try
                    {
                        Socket client = server.accept();
                        // A thread per connection, so a long-lived tunnel does not hold up the
                        // next accept.
                        new Thread(() -> serve(client)).start();
                    }
                    catch (IOException e)
                    {
                        // closed
                    }
            });
            t.setDaemon(true);
            t.start();
        }

        void serve(Socket client)
        {
            try (Socket c = client)
            {
                // A stalled handshake or an idle tunnel ends after 10 seconds through the
                // exception caught below.
                c.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(c.getInputStream());
                OutputStream out = c.getOutputStream();
                String host;
                int port;
                if (kind.equals("http"))
                {
                    // The request line looks like "CONNECT host:port HTTP/1.x", and target is its
                    // second word. Headers are read up to the blank line. The Basic value after
                    // the 27-character prefix decodes to "user:password". With no such header,
                    // auth stays empty and the request is refused.
                    String request = readLine(in), target = request.split(" ")[1], auth = "";
                    for (String header = readLine(in); !header.isEmpty(); header = readLine(in))
                        if (header.startsWith("Proxy-Authorization: Basic "))
                            auth = new String(java.util.Base64.getDecoder().decode(header.substring(27)));
                    if (!auth.equals(credentials))
                    {
                        // assertOrderRefused expects this exact status line, quoted, inside the
                        // client's error message.
                        out.write("HTTP/1.0 407 Proxy Authentication Required (realm proxy2000)\r\n\r\n".getBytes());
                        return;
                    }
                    // Splitting at the last colon makes the port whatever text follows it.
                    host = target.substring(0, target.lastIndexOf(':'));
                    port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
                    out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
                }
                else if (kind.equals("socks4"))
                {
                    // A SOCKS4 request is version 4, a command byte (skipped here), a two-byte
                    // port, four IPv4 bytes and a NUL-terminated user ID. The reply's second byte
                    // is 0x5a when granted and 0x5b when rejected.
                    if (in.readUnsignedByte() != 4)
                        return;
                    in.readUnsignedByte();
                    port = in.readUnsignedShort();
                    byte[] ip = new byte[4];
                    in.readFully(ip);
                    StringBuilder user = new StringBuilder();
                    // b > 0 stops at the NUL terminator and also at end of stream (-1).
                    for (int b = in.read(); b > 0; b = in.read())
                        user.append((char) b);
                    host = InetAddress.getByAddress(ip).getHostAddress();
                    boolean granted = credentials == null || credentials.equals(user.toString());
                    out.write(new byte[] { 0, (byte) (granted ? 0x5a : 0x5b), 0, 0, 0, 0, 0, 0 });
                    if (!granted)
                        return;
                }
                else
                {
                    // The version byte and the offered methods are skipped, and the reply always
                    // selects method 2, user/password. The sub-negotiation that follows is a
                    // version byte, then a length-prefixed user and a length-prefixed password.
                    in.readUnsignedByte();
                    in.readFully(new byte[in.readUnsignedByte()]);
                    out.write(new byte[] { 5, 2 });
                    in.readUnsignedByte();
                    // The length bytes are read unsigned, so the 130-character password arrives
                    // with length 130 rather than -126; each field can be up to 255 bytes.
                    String user = new String(in.readNBytes(in.readUnsignedByte()));
                    String pass = new String(in.readNBytes(in.readUnsignedByte()));
                    boolean granted = credentials.equals(user + ":" + pass);
                    out.write(new byte[] { 1, (byte) (granted ? 0 : 1) });
                    if (!granted)
                        return;
                    // This skips the version, command and reserved bytes. Address type 4 means a
                    // 16-byte IPv6 address, and any other type is read as four IPv4 bytes.
                    in.readFully(new byte[3]);
                    byte[] ip = new byte[in.readUnsignedByte() == 4 ? 16 : 4];
                    in.readFully(ip);
                    port = in.readUnsignedShort();
                    host = InetAddress.getByAddress(ip).getHostAddress();
                    // A success reply giving an IPv4 bound address of all zeros and port 0.
                    out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
                }
                // getHostAddress writes ::1 out in full as "0:0:0:0:0:0:0:1", which the SOCKS5
                // test checks.
                lastHost = host;
                tunnels.incrementAndGet();
                // One thread copies target to client while this thread copies client to target.
                // The join keeps the sockets open until both directions have ended.
                try (Socket target = new Socket(host, port))
                {
                    Thread back = new Thread(() -> relay(target, c));
                    back.start();
                    relay(c, target);
                    back.join();
                }
            }
            catch (Exception e)
            {
                // the tunnel ended
            }
        }

        /**
         * transferTo copies until end of stream. shutdownOutput then passes that end on as a
         * half-close, so the other side sees end of stream while the reverse direction keeps
         * running.
         */
        static void relay(Socket from, Socket to)
        {
            try
            {
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
            }
            catch (IOException e)
            {
                // one side closed
            }
        }

        int port()
        {
            return server.getLocalPort();
        }

        public void close() throws IOException
        {
            server.close();
        }
    }

    /**
     * Defaults to the HTTPS target.
     */
    static PaymentClientImpl through(MiniProxy proxy, String user, String password) throws Exception
    {
        return through(proxy, user, password, true);
    }

    static PaymentClientImpl through(MiniProxy proxy, String user, String password, boolean tls) throws Exception
    {
        // The proxy host is given as "localhost", which the client resolves itself.
        return client("TargetURL", TestServers.targetURL(tls), "ProxyType", proxy.kind, "ProxyHost", "localhost",
            "ProxyPort", String.valueOf(proxy.port()), "ProxyUser", user, "ProxyPass", password);
    }

    static void assertOrderGoesThrough(PaymentClientImpl pc, MiniProxy proxy) throws Exception
    {
        // The count is taken before the order; one more tunnel afterwards proves the order went
        // through this proxy. QSIResponseCode "0" with the amount echoed shows the order was
        // approved.
        int tunnels = proxy.tunnels.get();
        moto(pc, "proxied", 250, "3105");
        assertEquals("0", pc.getResultField("DigitalReceipt.QSIResponseCode"));
        assertEquals("250", pc.getResultField("DigitalReceipt.PurchaseAmountInteger"));
        assertEquals(tunnels + 1, proxy.tunnels.get());
    }

    static void assertOrderRefused(PaymentClientImpl pc, String proxyError)
    {
        // Walks to the root cause, whose message comes from the connection code that met the
        // proxy's refusal.
        Throwable e = assertThrows(PaymentClientException.class, () -> moto(pc, "refused", 250, "3105"));
        assertEquals("E5231", pc.getResultField("PaymentClient.Error"));
        while (e.getCause() != null)
            e = e.getCause();
        assertEquals(proxyError, e.getMessage());
    }

    @Test
    void httpProxyTunnelWithBasicAuthentication() throws Exception
    {
        try (MiniProxy proxy = new MiniProxy("http", "merchant:secret"))
        {
            assertOrderGoesThrough(through(proxy, "merchant", "secret"), proxy);
            assertOrderRefused(through(proxy, "merchant", "wrong"),
                "Unable to tunnel through localhost:" + TestServers.targetURL(true).split(":")[2].split("/")[0]
                    + ".  Proxy returns \"HTTP/1.0 407 Proxy Authentication Required (realm proxy2000)\"");

            // a plain HTTP order goes to the proxy, which forwards none, and leaves direct orders direct
            System.setProperty("http.nonProxyHosts", "");
            // An empty http.nonProxyHosts exempts no host from proxying. The two orders below must
            // leave the tunnel count as it is: one fails at the proxy, and the other goes direct.
            int tunnels = proxy.tunnels.get();
            assertThrows(PaymentClientException.class, () -> moto(through(proxy, "merchant", "secret", false), "plain", 100, "3105"));
            PaymentClientImpl direct = client();
            moto(direct, "direct", 100, "3105");
            assertEquals("0", direct.getResultField("DigitalReceipt.QSIResponseCode"));
            assertEquals(tunnels, proxy.tunnels.get());
        }
        finally
        {
            System.clearProperty("http.nonProxyHosts");
        }
    }

    @Test
    void socks4TunnelAndPlainHttp() throws Exception
    {
        // Java's SOCKS support sends the system user name as the SOCKS4 user ID of plain HTTP orders.
        String user = System.getProperty("user.name");
        // Only the system user name is granted, so "someone" below is rejected with 0x5b.
        try (MiniProxy proxy = new MiniProxy("socks4", user))
        {
            assertOrderGoesThrough(through(proxy, user, ""), proxy);
            assertOrderRefused(through(proxy, "someone", ""), "SOCKS request rejected or failed");
            System.setProperty("http.nonProxyHosts", "");
            // SOCKS relays any TCP stream, so unlike the HTTP proxy case, the plain HTTP order
            // succeeds and counts one tunnel.
            assertOrderGoesThrough(through(proxy, user, "", false), proxy);
        }
        finally
        {
            System.clearProperty("http.nonProxyHosts");
        }
    }

    @Test
    void socks5TunnelWithUserAndPassword() throws Exception
    {
        // a password longer than 127 characters, and an order to an IPv6 address
        String secret = "s".repeat(130);
        try (MiniProxy proxy = new MiniProxy("socks5", "merchant:" + secret))
        {
            assertOrderGoesThrough(through(proxy, "merchant", secret), proxy);
            // An IPv6 literal in the target URL makes the client send address type 4; lastHost
            // shows the proxy connected to ::1.
            assertOrderGoesThrough(client("TargetURL", TestServers.targetURL(false).replace("localhost", "[::1]"), "ProxyType", "socks5",
                "ProxyHost", "localhost", "ProxyPort", String.valueOf(proxy.port()), "ProxyUser", "merchant", "ProxyPass", secret), proxy);
            assertEquals("0:0:0:0:0:0:0:1", proxy.lastHost);
            assertOrderRefused(through(proxy, "merchant", "wrong"), "Socks proxy denied username/password authentication attempt.");
            // through() itself throws here, so an empty SOCKS5 password is refused while the
            // client is being built, before any order is sent.
            PaymentClientException noPassword = assertThrows(PaymentClientException.class, () -> through(proxy, "merchant", ""));
            assertTrue(String.valueOf(noPassword.getCause()).contains("Cannot have null password for Socks5 authentication"));
        }
    }

    @Test
    void unknownProxyTypeOrHostConnectsDirectly() throws Exception
    {
        // Port 1 on localhost and an unresolvable ".invalid" host cannot act as proxies. The
        // orders still succeed, which shows that an unknown type or host leaves the client
        // connecting directly.
        PaymentClientImpl unknownType = client("ProxyType", "gopher", "ProxyHost", "localhost", "ProxyPort", "1");
        moto(unknownType, "direct1", 100, "3105");
        assertEquals("0", unknownType.getResultField("DigitalReceipt.QSIResponseCode"));
        PaymentClientImpl unknownHost = client("ProxyType", "http", "ProxyHost", "no-such-host.invalid", "ProxyPort", "1");
        moto(unknownHost, "direct2", 100, "3105");
        assertEquals("0", unknownHost.getResultField("DigitalReceipt.QSIResponseCode"));
    }
}
