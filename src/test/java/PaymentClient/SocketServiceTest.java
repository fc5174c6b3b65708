package PaymentClient;

import static PaymentClient.TestServers.MERCHANT;
import static PaymentClient.TestServers.PASSWORD;
import static PaymentClient.TestServers.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import PaymentClient.TestServers.Program;

/** PCService started as a merchant starts it, spoken to over the socket protocol. */
class SocketServiceTest
{
    /**
     * Set once in startService and read by every test that uses the shared service; the port-taken
     * test relies on it still being held.
     */
    static int s_port;
    static Program s_service;

    @BeforeAll
    static void startService() throws Exception
    {
        s_port = TestServers.freePort();
        Path root = TestServers.root("PCService.properties:port=" + s_port, "PCService.properties:ipNumber2=127.0.0.3");
        s_service = TestServers.start(root, "PaymentClient.PCService");
        // Blocks up to 60 seconds until the listener line shows in the program's output, so no
        // test connects before the port is bound.
        s_service.await("Payment Client listener up on port: " + s_port);
    }

    @AfterAll
    static void stopService()
    {
        s_service.close();
    }

    /** One connection of the protocol: each command line is answered by one line. */
    static class Session implements AutoCloseable
    {
        final Socket socket;
        final BufferedReader in;
        final OutputStream out;

        Session(InetAddress from) throws IOException
        {
            this(s_port, from);
        }

        Session(int port, InetAddress from) throws IOException
        {
            // The four-argument constructor binds the local end to the given address on an
            // ephemeral port, so the test chooses the source address the service sees.
            socket = new Socket(InetAddress.getLoopbackAddress(), port, from, 0);
            // A lost answer then fails the test with a timeout after 30 seconds instead of hanging
            // it.
            socket.setSoTimeout(30000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = socket.getOutputStream();
        }

        Session() throws IOException
        {
            this(InetAddress.getLoopbackAddress());
        }

        String send(String line) throws IOException
        {
            return sendRaw(line + "\n");
        }

        /** Commands with XML data end at the data's length, without a line end. */
        String sendRaw(String text) throws IOException
        {
            out.write(text.getBytes());
            out.flush();
            // Returns null once the service closes the connection, which tests use to see a
            // refused or ended session.
            return in.readLine();
        }

        public void close() throws IOException
        {
            socket.close();
        }
    }

    @Test
    void sessionCommands() throws Exception
    {
        try (Session s = new Session())
        {
            // Command 1 echoes its argument, 13 answers a version, and an unknown code is answered
            // with the bare word unknown.
            assertEquals("1,echo:hello", s.send("1,hello"));
            assertEquals("1,3.1.0.0", s.send("13"));
            assertEquals("unknown", s.send("42"));
            // Two commands in one write are answered in order, one line each; the second answer is
            // read straight from the reader.
            assertEquals("1,echo:a", s.send("1,a\n1,b"));
            assertEquals("1,echo:b", s.in.readLine());
            // Command 99 gets no answer line; the service closes the connection, so readLine gives
            // null.
            assertEquals(null, s.send("99"));
        }
    }

    @Test
    void motoOrderAndCapture() throws Exception
    {
        try (Session s = new Session())
        {
            // The steps follow TestServers.moto: card fields are added with 7, the order is sent
            // with 6 and the result is fetched with 5 before fields are read with 4.
            assertEquals("1,1", s.send("7,CardNum,4005550000000001"));
            assertEquals("1,1", s.send("7,CardExp,3105"));
            assertEquals("1,1", s.send("6,sock1," + MERCHANT + ",1050,en_AU,"));
            assertEquals("1,1", s.send("5"));
            assertEquals("1,0", s.send("4,DigitalReceipt.QSIResponseCode"));
            assertEquals("1,1050", s.send("4,DigitalReceipt.PurchaseAmountInteger"));
            // substring(2) strips the "1," success prefix and leaves the transaction number.
            String transNo = s.send("4,DigitalReceipt.TransactionNo").substring(2);
            assertTrue(s.send("33").contains("DigitalReceipt.ReceiptNo"));

            // Capture of 1000 out of the 1050 purchase, with merchant, transaction number, amount,
            // user and password.
            assertEquals("1,1", s.send("14," + MERCHANT + "," + transNo + ",1000," + USER + "," + PASSWORD));
            assertEquals("1,1", s.send("5"));
            // The capture result line must end with the captured transaction number.
            assertTrue(s.send("4,Capture.Result").matches("1,\\d+,Capture,1000,\\d{8},0,\\d+,," + transNo));
            // This answer has a space after the comma, unlike the others; the assertion pins that
            // form.
            assertEquals("1, 1", s.send("23"));

            // A wrong password gives "0,0", and the reason is then read as the PaymentClient.Error
            // field.
            assertEquals("0,0", s.send("15," + MERCHANT + "," + transNo + ",10," + USER + ",wrong"));
            assertTrue(s.send("4,PaymentClient.Error").startsWith("1,E5231: Invalid user name or password"));
            // A session id holding a pipe is refused, and so is an amount of 0.
            assertEquals("0,0", s.send("6,a|b," + MERCHANT + ",10,en,"));
            assertEquals("0,0", s.send("6,s," + MERCHANT + ",0,en,"));
        }
    }

    @Test
    void threePartyOrderAndReceipt() throws Exception
    {
        try (Session s = new Session())
        {
            // Command 2 answers with the pay-page URL; JavaApiTest.pay follows it and its result
            // is handed to command 3.
            String order = s.send("2,sock3," + MERCHANT + ",2000,en_AU,http://localhost:1/back");
            assertTrue(order.startsWith("1,http://localhost:"), order);
            assertEquals("1,1", s.send("3," + JavaApiTest.pay(order.substring(2))));
            assertEquals("1,1", s.send("5"));
            assertEquals("1,sock3", s.send("4,DigitalReceipt.SessionId"));
            assertEquals("1,2000", s.send("4,DigitalReceipt.PurchaseAmountInteger"));
            // Receipt data that cannot be read gives "0,0".
            assertEquals("0,0", s.send("3,garbage"));

            // Command 32 answers with one token of letters, digits, dots, asterisks and
            // underscores.
            assertTrue(s.send("32,sock4," + MERCHANT + ",100,en").matches("1,[A-Za-z0-9.*_]+"));
        }
    }

    @Test
    void resultFieldBufferIsSentInLengthPrefixedBlocks() throws Exception
    {
        try (Session s = new Session())
        {
            s.send("7,CardExp,3105");
            s.send("6,buffer-test," + MERCHANT + ",10,en,");
            s.send("5");
            // Command 12 first sends an eight-digit header line, then the data line, which is read
            // straight from the reader.
            assertEquals("00000013", s.send("12,DigitalReceipt.SessionId"));
            assertEquals("01,buffer-test", s.in.readLine());
            // An unknown field gives "0," with no data and no header.
            assertEquals("0,", s.send("12,No.Such.Field"));
        }
    }

    @Test
    void histories() throws Exception
    {
        String today = JavaApiTest.TODAY;
        try (Session s = new Session())
        {
            s.send("7,CardExp,3105");
            s.send("6,hist," + MERCHANT + ",300,en,");
            s.send("5");
            String transNo = s.send("4,DigitalReceipt.TransactionNo").substring(2);
            // Command 18 takes merchant, transaction number, user and password; its result then
            // lists one record, read with 24 by index.
            assertEquals("1,1", s.send("18," + MERCHANT + "," + transNo + "," + USER + "," + PASSWORD));
            assertEquals("1,1", s.send("5"));
            assertEquals("1, 1", s.send("23"));
            assertTrue(s.send("24,0").startsWith("1," + transNo + ",Purchase,300,"));
            // Index 1 is past the single record, so the answer is "0,0".
            assertEquals("0,0", s.send("24,1"));
            // A date-range query for the same transaction whose result holds no records, as the
            // following 23 shows.
            assertEquals("1,1", s.send("31," + MERCHANT + "," + today + "," + today + "," + transNo + ",5," + USER + "," + PASSWORD));
            s.send("5");
            assertEquals("1, 0", s.send("23"));
            // Querying the merchant reference "none" finds no receipt, so DRExists is N.
            assertEquals("1,1", s.send("29," + MERCHANT + ",none," + USER + "," + PASSWORD));
            s.send("5");
            assertEquals("1,N", s.send("4,QueryDR.DRExists"));
            // These commands share one argument shape, merchant, from date, to date, user and
            // password, and are checked only for acceptance.
            for (String command : new String[] { "19", "30", "22" })
                assertEquals("1,1", s.send(command + "," + MERCHANT + "," + today + "," + today + "," + USER + "," + PASSWORD));
            assertEquals("1,1", s.send("20," + MERCHANT + "," + USER + "," + PASSWORD));
            assertEquals("1,1", s.send("21," + MERCHANT + ",1," + USER + "," + PASSWORD));
            for (String command : new String[] { "16", "25", "17" })
                assertEquals("1,1", s.send(command + "," + MERCHANT + ",99999," + USER + "," + PASSWORD));
        }
    }

    @Test
    void extraFieldsWithXmlDataAndBinaryRead() throws Exception
    {
        String xml = "<ref a=\"1\">x,y</ref>";
        try (Session s = new Session())
        {
            // the data comes in two parts, and the next command right behind it
            s.out.write(("27,MerchTxnRef," + xml.length() + "," + xml.substring(0, 5)).getBytes());
            s.out.flush();
            Thread.sleep(300);
            // The rest of the data is followed at once by a new command with no line end between,
            // and both get their own answer.
            assertEquals("1,1", s.sendRaw(xml.substring(5) + "1,next\n"));
            assertEquals("1,echo:next", s.in.readLine());
            s.send("7,CardExp,3105");
            s.send("6,xml," + MERCHANT + ",10,en,");
            s.send("5");
            // The XML comes back in the receipt unchanged, comma and quotes included, so the
            // length, not a comma, bounds the data.
            assertEquals("1," + xml, s.send("4,DigitalReceipt.MerchTxnRef"));

            // Command 26 sets an order field from length-bounded data sent in one write.
            assertEquals("1,1", s.sendRaw("26,SessionID," + xml.length() + "," + xml));
            assertEquals("1,1", s.send("28,BatchNo,1"));
            s.send("20," + MERCHANT + "," + USER + "," + PASSWORD);
            s.send("5");
            // The SessionID set by 26 shows as the receipt's SessionId after command 20.
            assertEquals("1," + xml, s.send("4,DigitalReceipt.SessionId"));

            s.out.write("97,1,binary,10\n".getBytes());
            // 97 has no answer; the service reads the whole of its line before the data comes
            Thread.sleep(500);
            // The answer echoes the name given to 97, not the data sent after it.
            assertEquals("1,echo:binary", s.send("0,QUJDREVGRw"));
            s.out.write("97,1,again,2000\n".getBytes());
            Thread.sleep(500);
            // Same check with data as long as the length given to 97.
            assertEquals("1,echo:again", s.send("0," + "A".repeat(2000)));
        }
    }

    @Test
    void onlyTheLocalHostAndListedAddressesAreServed() throws Exception
    {
        try (Session listed = new Session(InetAddress.getByName("127.0.0.3")))
        {
            // A source address listed in the properties is served like loopback.
            assertEquals("1,echo:x", listed.send("1,x"));
        }
        try (Session other = new Session(InetAddress.getByName("127.0.0.2")))
        {
            // An unlisted source address is cut off with no answer line.
            assertEquals(null, other.send("1,x"));
        }
    }

    @Test
    void extraConnectionIsRejectedWhenAllHandlersAreBusy() throws Exception
    {
        int port = TestServers.freePort();
        // One handler thread and rejectExtraConnection make a second connection be closed while
        // the first is open.
        Path root = TestServers.root("PCService.properties:port=" + port, "PCService.properties:threads=1",
            "PCService.properties:rejectExtraConnection=true");
        try (Program service = TestServers.start(root, "PaymentClient.PCService"))
        {
            service.await("listener up");
            try (Socket first = new Socket("localhost", port); Socket second = new Socket("localhost", port))
            {
                first.getOutputStream().write("1,a\n".getBytes());
                assertEquals("1,echo:a", new BufferedReader(new InputStreamReader(first.getInputStream())).readLine());
                second.setSoTimeout(10000);
                second.getOutputStream().write("1,b\n".getBytes());
                // read gives -1 when the service ends the stream; the 10 second timeout fails the
                // test instead of letting it hang.
                assertEquals(-1, second.getInputStream().read());
            }
        }
    }

    @Test
    void startFailsWithoutPropertiesOrWhenThePortIsTaken() throws Exception
    {
        // A "file:" change with no key deletes the file, so the service starts without
        // PCService.properties and must exit with 1.
        try (Program service = TestServers.start(TestServers.root("PCService.properties:"), "PaymentClient.PCService"))
        {
            assertEquals(1, service.exit());
            assertTrue(service.output().contains("Information incorrect in the properties file : PCService.properties"));
        }
        Path noProcessor = TestServers.root("PCService.properties:");
        // A properties file holding only a port is also refused at start.
        java.nio.file.Files.writeString(noProcessor.resolve("config/PCService.properties"), "port=" + TestServers.freePort());
        try (Program service = TestServers.start(noProcessor, "PaymentClient.PCService"))
        {
            assertEquals(1, service.exit());
            assertTrue(service.output().contains("Information incorrect in the properties file"));
        }
        // The shared service still holds this port, so binding fails and the program exits with 1.
        Path taken = TestServers.root("PCService.properties:port=" + s_port);
        try (Program service = TestServers.start(taken, "PaymentClient.PCService"))
        {
            assertEquals(1, service.exit());
        }
    }

    @Test
    void orderSignedWithAnotherMerchantKeyIsRefused() throws Exception
    {
        int port = TestServers.freePort();
        Path root = TestServers.root("PCService.properties:port=" + port);
        // Replacing qsi.3 with server.3 signs orders with a key that is not the merchant's.
        java.nio.file.Files.copy(java.nio.file.Paths.get("stubs/config/server.3"), root.resolve("config/qsi.3"),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        try (Program service = TestServers.start(root, "PaymentClient.PCService"))
        {
            service.await("listener up");
            try (Session s = new Session(port, InetAddress.getLoopbackAddress()))
            {
                assertEquals("0,0", s.send("6,forged," + MERCHANT + ",100,en,"));
                assertEquals("1,E5231: The order's signature does not match the merchant's key", s.send("4,PaymentClient.Error"));
            }
        }
    }

    @Test
    void handlerStopsWhenInterrupted() throws Exception
    {
        // The handler waits on an empty queue; the sleep lets it block there before the interrupt,
        // and it must end within 5 seconds.
        Thread handler = new Thread(new PCHandler(new PCQueue()));
        handler.start();
        Thread.sleep(200);
        handler.interrupt();
        handler.join(5000);
        assertFalse(handler.isAlive());
    }

    @Test
    void terminateEndsTheService() throws Exception
    {
        int port = TestServers.freePort();
        try (Program service = TestServers.start(TestServers.root("PCService.properties:port=" + port), "PaymentClient.PCService"))
        {
            service.await("listener up");
            try (Socket s = new Socket("localhost", port))
            {
                // Command 9999 ends the whole service with exit code 0.
                s.getOutputStream().write("9999\n".getBytes());
                assertEquals(0, service.exit());
            }
        }
    }

    @Test
    void socketMessageClient() throws Exception
    {
        // SocketMessage prints each command it sends and the answer line after it, which the
        // output checks below rely on.
        try (Program moto = TestServers.start(TestServers.root(), "SocketMessage", "localhost", String.valueOf(s_port), "moto",
            "-merchantid", MERCHANT, "-cardexp", "3105", "-numtrans", "2", "-amount", "1500"))
        {
            assertEquals(0, moto.exit());
            String out = moto.output();
            assertTrue(out.contains("4,DigitalReceipt.SessionId\n1,SocketMOTOTest: Transaction 1\n"), out);
            assertTrue(out.contains("4,DigitalReceipt.PurchaseAmountInteger\n1,1500\n"), out);
            assertTrue(out.contains("4,DigitalReceipt.QSIResponseCode\n1,0\n"), out);
            // The offset 33 is the length of "4,DigitalReceipt.TransactionNo\n1,", and lastIndexOf
            // takes the second of the two transactions.
            String transNo = out.substring(out.lastIndexOf("4,DigitalReceipt.TransactionNo\n1,") + 33).split("\n")[0];

            try (Program capture = TestServers.start(TestServers.root(), "SocketMessage", "localhost", String.valueOf(s_port),
                "capture", "-merchantid", MERCHANT, "-captxnum", transNo, "-amount", "1000", "-user", USER, "-pwd", PASSWORD))
            {
                assertEquals(0, capture.exit());
                // (?s) lets .* span the program's output lines.
                assertTrue(capture.output().matches("(?s).*DigitalReceipt.Result: 1,\\d+,Capture,1000,.*"), capture.output());
            }
        }
    }
}
