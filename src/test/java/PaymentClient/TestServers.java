package PaymentClient;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import stubs.PaymentServerStandIn;

/**
 * Test helpers: the payment-server stand-in started once for the test run on free ports, clients
 * pointed at it, and QSI root folders and programs for the tests that start a program of their own.
 */
public final class TestServers
{
    public static final String MERCHANT = "TESTMERCHANT";
    public static final String USER = "Administrator";
    public static final String PASSWORD = "Password1";

    private static int s_port;
    private static int s_tlsPort;

    /** Starts the stand-in once; returns its plain HTTP port. */
    public static synchronized int standIn() throws Exception
    {
        if (s_port == 0)
        {
            Properties settings = load(Paths.get("stubs/config/standin.properties"));
            int port = freePort(), tlsPort = freePort();
            settings.setProperty("port", String.valueOf(port));
            settings.setProperty("httpsPort", String.valueOf(tlsPort));
            new PaymentServerStandIn(settings).start();
            s_port = port;
            s_tlsPort = tlsPort;
        }
        return s_port;
    }

    /** The TargetURL of the stand-in, over HTTPS when tls is set. */
    public static String targetURL(boolean tls) throws Exception
    {
        standIn();
        return tls ? "https://localhost:" + s_tlsPort + "/PaymentServer/" : "http://localhost:" + s_port + "/PaymentServer/";
    }

    /** A client built from config/setup.properties, with the given settings (key, value, ...) over it. */
    public static PaymentClientImpl client(String... settings) throws Exception
    {
        PaymentClientImpl client = new PaymentClientImpl();
        Properties properties = client.loadPropertyFile();
        properties.setProperty("TargetURL", targetURL(false));
        for (int i = 0; i < settings.length; i += 2)
            properties.setProperty(settings[i], settings[i + 1]);
        client.loadProperties(properties);
        client.makeCommands();
        return client;
    }

    /** A MOTO order with a card that expires at the given YYMM; returns the transaction number. */
    public static long moto(PaymentClientImpl client, String session, int amount, String expiry) throws Exception
    {
        client.addDigitalOrderField("CardNum", "4005550000000001");
        client.addDigitalOrderField("CardExp", expiry);
        client.addDigitalOrderField("MerchTxnRef", session + "-ref");
        client.doMOTODigitalOrder(session, MERCHANT, amount);
        client.nextResult();
        return Long.parseLong(client.getResultField("DigitalReceipt.TransactionNo"));
    }

    /** The address the stand-in's pay page sends the browser on to, for the order URL given. */
    public static String payPageRedirect(String orderURL) throws Exception
    {
        HttpURLConnection page = (HttpURLConnection) new URL(orderURL).openConnection();
        page.setInstanceFollowRedirects(false);
        if (page.getResponseCode() != 302)
            throw new AssertionError("The pay page answered " + page.getResponseCode());
        return new URL(new URL(orderURL), page.getHeaderField("Location")).toString();
    }

    public static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /**
     * A QSI root folder holding a copy of the config folder, setup.properties pointed at the
     * stand-in; each change is "file:key=value", and a "file:" without a key removes the file.
     */
    public static Path root(String... changes) throws Exception
    {
        Path root = Files.createTempDirectory("qsi");
        Path config = Files.createDirectories(root.resolve("config"));
        try (var files = Files.list(Paths.get("qsi/config")))
        {
            for (Path f : (Iterable<Path>) files::iterator)
                Files.copy(f, config.resolve(f.getFileName()));
        }
        change(config, "setup.properties", "TargetURL", targetURL(false));
        for (String c : changes)
        {
            int colon = c.indexOf(':'), eq = c.indexOf('=');
            if (eq < 0)
                Files.delete(config.resolve(c.substring(0, colon)));
            else
                change(config, c.substring(0, colon), c.substring(colon + 1, eq), c.substring(eq + 1));
        }
        return root;
    }

    private static void change(Path config, String file, String key, String value) throws IOException
    {
        Properties p = load(config.resolve(file));
        p.setProperty(key, value);
        try (FileOutputStream out = new FileOutputStream(config.resolve(file).toFile()))
        {
            p.store(out, null);
        }
    }

    static Properties load(Path file) throws IOException
    {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file.toFile()))
        {
            p.load(in);
        }
        return p;
    }

    /** Starts a program of this project with the given QSI root, in the root folder. */
    public static Program start(Path root, String... mainAndArgs) throws IOException
    {
        return start(root, new String[0], mainAndArgs);
    }

    public static Program start(Path root, String[] jvmOptions, String... mainAndArgs) throws IOException
    {
        java.util.List<String> command = new java.util.ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-DQSI.Root.Dir=" + root);
        command.addAll(java.util.Arrays.asList(jvmOptions));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(java.util.Arrays.asList(mainAndArgs));
        return new Program(new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).start());
    }

    /** A started program whose output is collected as it comes. */
    public static final class Program implements AutoCloseable
    {
        public final Process process;
        private final ByteArrayOutputStream m_output = new ByteArrayOutputStream();

        Program(Process process)
        {
            this.process = process;
            Thread reader = new Thread(() -> {
                try (InputStream in = process.getInputStream())
                {
                    in.transferTo(new java.io.OutputStream() {
                        public void write(int b) { synchronized (m_output) { m_output.write(b); } }
                    });
                }
                catch (IOException e)
                {
                    // the program ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        public String output()
        {
            synchronized (m_output)
            {
                return m_output.toString();
            }
        }

        /** Waits until the output holds the text; fails after 60 seconds. */
        public String await(String text) throws Exception
        {
            for (int i = 0; i < 600 && !output().contains(text); i++)
                Thread.sleep(100);
            if (!output().contains(text))
                throw new AssertionError("No '" + text + "' in:\n" + output());
            return output();
        }

        public void input(String text) throws IOException
        {
            process.getOutputStream().write(text.getBytes());
            process.getOutputStream().flush();
        }

        public int exit() throws Exception
        {
            if (!process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS))
                throw new AssertionError("Still running:\n" + output());
            return process.exitValue();
        }

        public void close()
        {
            process.destroyForcibly();
        }
    }
}
