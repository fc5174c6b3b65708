/*
 * Payment-server stand-in. The real payment server can't be had here, so this small program
 * does the server's side of the exchange for the Payment Client, for real, on what the client
 * sends. It is not part of the product.
 *
 * - HTTP/1.0 (and TLS when httpsPort is set): POST .../pdps, .../dps, .../fdps with "DO=" or
 *   "QDR=" and the order in encryption format 0 (plain), 1 (RSA) or 2 (enveloped). The order is
 *   decrypted with the server's private key, its signature checked with the merchant's public key,
 *   and the answer is "DR=" and a receipt signed with the server's key and encrypted for the
 *   merchant in the same format, or "ERROR=<reason>".
 * - GET .../pay?DO=... (three-party page): the receipt goes to the order's return URL as DR=...
 * - MOTO orders are approved (QSI response 0) or declined (4, expired card, when CardExp YYMM is
 *   past) and kept in memory; admin commands, QueryDR and histories act on the kept orders;
 *   extensions answer from their name and parameters.
 *
 * Start: java -cp <client classes and libraries> stubs/PaymentServerStandIn.java [settings file]
 * Settings (stubs/config/standin.properties): port, httpsPort, keyStore, keyStorePassword,
 * serverPrivateKey, merchantPublicKey, user, password.
 */

package stubs;

import QSI.PaymentServer.SSL.DigitalReceiptField;
import QSI.PaymentServer.SSL.PCVersion;
import QSI.QSISecurity.PackData;
import QSI.QSISecurity.QSISecureBase;

import com.brilatia.utility.QsiUrlEncoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PaymentServerStandIn
{
    /** Dates in admin requests and history rows. */
    static final DateTimeFormatter DATE = DateTimeFormatter.BASIC_ISO_DATE;

    private final Properties m_settings;
    private final Map<Long, Txn> m_txns = new LinkedHashMap<>();
    private final List<String[]> m_closedBatches = new ArrayList<>();
    private long m_nextTransNo = 1;
    private int m_batchNo = 1;
    private final List<ServerSocket> m_listeners = new ArrayList<>();

    /** One kept transaction: an approved order or an admin operation on one. */
    static class Txn
    {
        long no, original;
        String type, merchant, session, locale, merchTxnRef, receiptNo, acq, qsi, authId;
        int amount, captured, refunded, batch;
        boolean voided;
        LocalDate date = LocalDate.now();

        String row()
        {
            return no + "," + type + "," + amount + "," + DATE.format(date) + "," + qsi + ","
                + receiptNo + "," + (merchTxnRef == null ? "" : merchTxnRef) + "," + original;
        }
    }

    /** A refusal that becomes "ERROR=<reason>". */
    static class Refused extends Exception
    {
        Refused(String reason) { super(reason); }
    }

    public static void main(String[] args) throws Exception
    {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/config/standin.properties"))
        {
            settings.load(in);
        }
        new PaymentServerStandIn(settings).start();
        System.out.println("Payment-server stand-in listening on port " + settings.getProperty("port")
            + (settings.getProperty("httpsPort") != null ? " and TLS port " + settings.getProperty("httpsPort") : ""));
        Thread.currentThread().join();
    }

    public PaymentServerStandIn(Properties settings)
    {
        m_settings = settings;
    }

    /** Opens the listeners and serves each connection on a thread of its own. */
    public void start() throws Exception
    {
        listen(new ServerSocket(Integer.parseInt(m_settings.getProperty("port"))));
        String httpsPort = m_settings.getProperty("httpsPort");
        if (httpsPort != null)
        {
            char[] pass = m_settings.getProperty("keyStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(m_settings.getProperty("keyStore")))
            {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            listen(tls.getServerSocketFactory().createServerSocket(Integer.parseInt(httpsPort)));
        }
    }

    public void stop() throws IOException
    {
        for (ServerSocket s : m_listeners)
            s.close();
    }

    private void listen(ServerSocket server)
    {
        m_listeners.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed())
            {
                try
                {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s));
                    c.setDaemon(true);
                    c.start();
                }
                catch (IOException e)
                {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Reads one HTTP request, answers it and closes the connection. */
    void serve(Socket socket)
    {
        try (Socket s = socket)
        {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            int length = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
                if (line.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(line.substring(15).trim());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int i = 0, b; i < length && (b = in.read()) != -1; i++)
                body.write(b);
            URI uri = new URI(request[1]);
            String path = uri.getPath();
            OutputStream out = s.getOutputStream();
            if (request[0].equals("GET") && path.endsWith("/pay"))
                pay(out, query(uri.getRawQuery(), "DO"));
            else if (request[0].equals("GET") && path.endsWith("/receipt"))
                respond(out, "200 OK", "text/html", "<html><body>Digital receipt: "
                    + query(uri.getRawQuery(), "DR") + "</body></html>", null);
            else if (request[0].equals("POST") && path.matches(".*/(p|f)?dps"))
                respond(out, "200 OK", "text/plain",
                    order(path.endsWith("pdps") ? 0 : path.endsWith("fdps") ? 2 : 1, body.toString("US-ASCII").trim()), null);
            else
                respond(out, "404 Not Found", "text/plain", "ERROR=Unknown page " + path, null);
        }
        catch (Exception e)
        {
            System.err.println("Stand-in: request failed: " + e);
        }
    }

    /** One line of a request, its line end dropped. */
    public static String readLine(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
            if (b != '\r')
                line.append((char) b);
        return line.toString();
    }

    private static String query(String query, String name)
    {
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith(name + "="))
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return "";
    }

    private static void respond(OutputStream out, String status, String type, String body, String location)
        throws IOException
    {
        byte[] data = body.getBytes(StandardCharsets.US_ASCII);
        String head = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length
            + (location != null ? "\r\nLocation: " + location : "") + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    /** A crypto context holding the server's private key and the merchant's public key. */
    private QSISecureBase crypto() throws Exception
    {
        QSISecureBase crypto = QSISecureBase.getInstance();
        crypto.setPrivKey(m_settings.getProperty("serverPrivateKey"));
        crypto.setPubKey(m_settings.getProperty("merchantPublicKey"));
        return crypto;
    }

    /** Undoes the encryption format and checks the merchant's signature. */
    String open(int format, String data) throws Exception
    {
        if (format == 0)
            return data;
        QSISecureBase crypto = crypto();
        PackData pack = format == 2 ? crypto.unenvelopeSecure(data) : crypto.decryptSecure(data);
        boolean valid;
        try
        {
            valid = crypto.isContextValid(pack.getData(), pack.getSignature());
        }
        catch (RuntimeException e)
        {
            valid = false; // a signature made with another key does not even decrypt
        }
        if (!valid)
            throw new Refused("The order's signature does not match the merchant's key");
        return pack.getData();
    }

    /** Signs the receipt with the server's key and encrypts it for the merchant. */
    String seal(int format, String receipt) throws Exception
    {
        if (format == 0)
            return receipt;
        QSISecureBase crypto = crypto();
        PackData pack = crypto.signPackMsg(receipt);
        return format == 2 ? crypto.envelopePackedData(pack) : crypto.encryptPackedData(pack);
    }

    /** Answers a posted order: "DR=" and the sealed receipt, or "ERROR=" and the reason. */
    String order(int format, String body)
    {
        try
        {
            int eq = body.indexOf('=');
            if (eq < 0 || !(body.startsWith("DO=") || body.startsWith("QDR=")))
                throw new Refused("No DO= or QDR= in the request");
            String text = open(format, URLDecoder.decode(body.substring(eq + 1), StandardCharsets.UTF_8));
            return "DR=" + seal(format, handle(text.split("\\|", -1)));
        }
        catch (Refused e)
        {
            return "ERROR=" + e.getMessage();
        }
        catch (Exception e)
        {
            return "ERROR=The order could not be read: " + e;
        }
    }

    /** The three-party page: makes the order's receipt and sends the browser on with DR=. */
    void pay(OutputStream out, String order) throws Exception
    {
        try
        {
            int format = order.contains("|") ? 0 : 1;
            String[] fields = open(format, order).split("\\|", -1);
            String dr = URLEncoder.encode(seal(format, handle(fields)), StandardCharsets.UTF_8);
            String back = fields.length > 5 && !fields[5].isEmpty() ? fields[5] : "/PaymentServer/receipt";
            String location = back + (back.contains("?") ? "&" : "?") + "DR=" + dr;
            respond(out, "302 Found", "text/html", "<html><body><a href=\"" + location + "\">Continue</a></body></html>", location);
        }
        catch (Exception e)
        {
            respond(out, "400 Bad Request", "text/plain", "ERROR=" + e.getMessage(), null);
        }
    }

    /**
     * Acts on an order (version|session|merchant|amount|locale|return URL|page|extra parameters)
     * and returns the receipt text.
     */
    synchronized String handle(String[] o) throws Exception
    {
        if (o.length < 8)
            throw new Refused("The order has " + o.length + " fields, 8 expected");
        Map<String, String> p = extraParams(o[7]);
        String command = p.getOrDefault("command", "");
        Txn t;
        Map<String, String> ext = new TreeMap<>();
        if (command.equals("admin"))
            t = admin(o, p, ext);
        else if (command.equals("extension"))
        {
            t = blank(o, "Extension");
            p.remove("command");
            ext.put("DigitalReceipt.Result", p.remove("name") + ":" + p);
        }
        else
        {
            t = purchase(o, p);
            if (t.merchTxnRef != null)
                ext.put("DigitalReceipt.MerchTxnRef", t.merchTxnRef);
        }
        return receipt(o[0], t, ext);
    }

    private Txn purchase(String[] o, Map<String, String> p) throws Refused
    {
        Txn t = new Txn();
        t.no = m_nextTransNo++;
        t.type = "Purchase";
        t.session = o[1];
        t.merchant = o[2];
        t.amount = Integer.parseInt(o[3]);
        t.locale = o[4].isEmpty() ? "en" : o[4];
        t.merchTxnRef = p.get("MerchTxnRef");
        t.batch = m_batchNo;
        String expiry = p.get("CardExp");
        boolean expired = expiry != null && expiry.matches("\\d{4}")
            && YearMonth.of(2000 + Integer.parseInt(expiry.substring(0, 2)), Integer.parseInt(expiry.substring(2)))
                .isBefore(YearMonth.now());
        t.qsi = expired ? "4" : "0";
        t.acq = expired ? "54" : "00";
        t.receiptNo = String.valueOf(100000 + t.no);
        t.authId = expired ? "" : String.format("%06d", (t.no * 7919) % 1000000);
        if (!expired)
            m_txns.put(t.no, t);
        return t;
    }

    /** A receipt with no transaction of its own, for answers that only carry a result. */
    private Txn blank(String[] o, String type)
    {
        Txn t = new Txn();
        t.type = type;
        t.session = o[1].isEmpty() ? type : o[1];
        t.merchant = o[2];
        t.locale = "en";
        t.qsi = "0";
        t.acq = t.receiptNo = t.authId = "";
        return t;
    }

    private Txn admin(String[] o, Map<String, String> p, Map<String, String> ext) throws Refused
    {
        if (!m_settings.getProperty("user").equals(p.get("User"))
            || !m_settings.getProperty("password").equals(p.get("Password")))
            throw new Refused("Invalid user name or password for merchant " + p.get("Merchant"));
        String merchant = p.get("Merchant");
        int code = Integer.parseInt(p.get("param"));
        Txn result = blank(o, "Admin");
        List<String> rows = new ArrayList<>();
        try
        {
            switch (code)
            {
                case 1: case 2: case 3: case 4: case 100:
                    result = operate(code, merchant, p);
                    rows.add(result.row());
                    break;
                case 8:
                    Txn found = null;
                    int count = 0;
                    for (Txn t : m_txns.values())
                        if (t.merchant.equals(merchant) && t.original == 0 && p.get("MerchTxnRef") != null
                            && p.get("MerchTxnRef").equals(t.merchTxnRef))
                        {
                            found = t;
                            count++;
                        }
                    ext.put("QueryDR.DRExists", found != null ? "Y" : "N");
                    ext.put("QueryDR.FoundMultipleDRs", count > 1 ? "Y" : "N");
                    if (found == null)
                        throw new Refused("No order with MerchTxnRef " + p.get("MerchTxnRef"));
                    ext.put("DigitalReceipt.MerchTxnRef", found.merchTxnRef);
                    result = found;
                    rows.add(found.row());
                    break;
                case 5: case 6:
                    int batch = code == 5 ? m_batchNo : Integer.parseInt(p.get("BatchNo"));
                    String[] sum = batch(merchant, batch);
                    if (code == 5)
                    {
                        m_closedBatches.add(sum);
                        m_batchNo++;
                    }
                    rows.add(String.join(",", sum));
                    break;
                case 7:
                    for (String[] b : m_closedBatches)
                        if (b[0].equals(merchant) && inRange(LocalDate.parse(b[4], DATE), p))
                            rows.add(String.join(",", b));
                    break;
                case 10: case 11: case 20: case 21:
                    long last = code == 11 ? Long.parseLong(p.get("LastTransNum")) : 0;
                    int max = code == 11 ? Integer.parseInt(p.get("MaxTrans")) : Integer.MAX_VALUE;
                    long of = code == 20 ? Long.parseLong(p.get("TransNo")) : 0;
                    for (Txn t : m_txns.values())
                        if (t.merchant.equals(merchant) && rows.size() < max
                            && (code == 20 ? t.no == of || t.original == of
                                : inRange(t.date, p) && t.no > last && (code == 21 || t.original == 0)))
                            rows.add(t.row());
                    break;
                default:
                    throw new Refused("Unknown admin command " + code);
            }
            ext.put("DigitalReceipt.Result", String.join("\n", rows));
        }
        catch (Refused e)
        {
            result.qsi = "?";
            ext.put("DigitalReceipt.ERROR", e.getMessage());
        }
        return result;
    }

    /** Capture (1), refund (2), void capture (3), void refund (4) and void purchase (100). */
    private Txn operate(int code, String merchant, Map<String, String> p) throws Refused
    {
        long no = Long.parseLong(p.get("TransNo"));
        Txn target = m_txns.get(no);
        if (target == null || !target.merchant.equals(merchant))
            throw new Refused("Transaction " + no + " not found for merchant " + merchant);
        String[] types = { null, "Capture", "Refund", "VoidCapture", "VoidRefund" };
        String type = code == 100 ? "VoidPurchase" : types[code];
        String needed = code <= 2 || code == 100 ? "Purchase" : code == 3 ? "Capture" : "Refund";
        if (!target.type.equals(needed) || target.voided)
            throw new Refused("Transaction " + no + " is a " + (target.voided ? "voided " : "") + target.type
                + ", " + type + " needs a " + needed);
        Txn origin = code <= 2 || code == 100 ? target : m_txns.get(target.original);
        int amount = code <= 2 ? Integer.parseInt(p.get("Amount")) : target.amount;
        int open = code == 1 ? origin.amount - origin.captured : code == 2 ? origin.amount - origin.refunded : amount;
        if (amount <= 0 || amount > open)
            throw new Refused("Amount " + amount + " is more than the " + open + " that can be used");
        if (code == 1) origin.captured += amount;
        if (code == 2) origin.refunded += amount;
        if (code == 3) origin.captured -= amount;
        if (code == 4) origin.refunded -= amount;
        if (code >= 3) target.voided = true;
        Txn t = new Txn();
        t.no = m_nextTransNo++;
        t.original = origin.no;
        t.type = type;
        t.merchant = merchant;
        t.session = origin.session;
        t.locale = origin.locale;
        t.merchTxnRef = origin.merchTxnRef;
        t.amount = amount;
        t.batch = m_batchNo;
        t.qsi = "0";
        t.acq = "00";
        t.receiptNo = String.valueOf(100000 + t.no);
        t.authId = origin.authId;
        m_txns.put(t.no, t);
        return t;
    }

    /** merchant, batch number, count, net total (purchases and captures less refunds, voids undone), date. */
    private String[] batch(String merchant, int batch)
    {
        int count = 0, total = 0;
        for (Txn t : m_txns.values())
            if (t.merchant.equals(merchant) && t.batch == batch)
            {
                count++;
                boolean credit = t.type.equals("Purchase") || t.type.equals("Capture") || t.type.equals("VoidRefund");
                total += credit ? t.amount : -t.amount;
            }
        return new String[] { merchant, String.valueOf(batch), String.valueOf(count), String.valueOf(total),
            DATE.format(LocalDate.now()) };
    }

    private static boolean inRange(LocalDate date, Map<String, String> p)
    {
        return !date.isBefore(LocalDate.parse(p.get("StartDate"), DATE))
            && !date.isAfter(LocalDate.parse(p.get("EndDate"), DATE));
    }

    /**
     * The receipt text: session|merchant|amount|locale|receipt no|acquirer code|QSI response|
     * authorise id|transaction no|batch no|extended fields, the keys short where the client knows them.
     */
    private static String receipt(String version, Txn t, Map<String, String> ext) throws IOException
    {
        Hashtable<String, String> fields = new Hashtable<>();
        PCVersion client = new PCVersion(version);
        for (Map.Entry<String, String> e : ext.entrySet())
            fields.put(DigitalReceiptField.getShortKey(e.getKey(), client), e.getValue());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes))
        {
            oos.writeObject(fields);
        }
        return String.join("|", t.session, t.merchant, String.valueOf(t.amount), t.locale, t.receiptNo, t.acq,
            t.qsi, t.authId, String.valueOf(t.no), String.valueOf(t.batch),
            new String(QsiUrlEncoder.encode(bytes.toByteArray())));
    }

    /** The order's extra parameters: a serialized Hashtable of String keys and String or byte[] values. */
    static Map<String, String> extraParams(String encoded) throws Exception
    {
        Map<String, String> params = new TreeMap<>();
        byte[] data = QsiUrlEncoder.decode(encoded);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))
        {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                if (!desc.getName().matches("java\\.util\\.Hashtable|java\\.lang\\.String|\\[B"))
                    throw new InvalidClassException(desc.getName(), "unexpected class in extra parameters");
                return super.resolveClass(desc);
            }
        };
        if (data.length <= 4)
            return params;
        for (Map.Entry<?, ?> e : ((Hashtable<?, ?>) ois.readObject()).entrySet())
            params.put((String) e.getKey(), e.getValue() instanceof byte[]
                ? new String((byte[]) e.getValue()) : (String) e.getValue());
        return params;
    }
}
