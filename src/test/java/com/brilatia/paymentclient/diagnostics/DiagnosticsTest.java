/*
 * Runs the Payment Client diagnostics program as a separate process started by TestServers, in a
 * fresh test root folder, and plays the merchant at its console. Each test feeds answers to the
 * program's input, waits with await until a given prompt shows up in its output, and then checks
 * the collected output, the exit code and, for the MOTO run, the log file left in the root. The
 * Program handle is closed by try-with-resources at the end of each run. The SSL test also reads a
 * page the program writes into the root and gets a receipt address from the pay page through
 * TestServers.
 */
package com.brilatia.paymentclient.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import PaymentClient.TestServers;
import PaymentClient.TestServers.Program;

/** PaymentClientDiagnostics run as a merchant runs it, answering its prompts. */
class DiagnosticsTest
{
    /**
     * Fully qualified name of the main class that TestServers.start launches in each test.
     */
    static final String MAIN = "com.brilatia.paymentclient.diagnostics.PaymentClientDiagnostics";

    @Test
    void motoTestWithACardFromTheMenu() throws Exception
    {
        Path root = TestServers.root();
        // The hour is read just before the program starts and padded to two digits, so 9 becomes
        // "09", to match the hour in the program's "date stamp: ... at HH:" line.
        String hour = String.format("%02d", java.time.LocalTime.now().getHour());
        try (Program diagnostics = TestServers.start(root, MAIN))
        {
            diagnostics.await("type 1 for MOTO");
            // (?s) lets .* match across line breaks, so the stamp may sit on any line; the whole
            // output is the failure message.
            assertTrue(diagnostics.output().matches("(?s).*date stamp: [0-9.]+ at " + hour + ":.*"), diagnostics.output());
            diagnostics.input("1\n\nTESTMERCHANT\n");
            diagnostics.await("or to enter another card type Z");
            assertTrue(diagnostics.output().contains("type V for Visa 4005550000000001 3105"));
            assertTrue(diagnostics.output().contains("type M for MasterCard 5123456789012346 3105"));
            diagnostics.input("X\nm\n");
            diagnostics.await("Press [ENTER] to exit");
            diagnostics.input("\n");
            assertEquals(0, diagnostics.exit());
            String out = diagnostics.output();
            // Only the last four digits of 5123456789012346 may appear in the output, the rest
            // shown as asterisks.
            assertTrue(out.contains("card number: ************2346"), out);
            assertTrue(out.contains("Checking the results from the PaymentServer ... OK"), out);
            assertTrue(out.contains("The MOTO test has been completed successfully."), out);
        }
        // Files.list returns a stream that holds the directory open, so it is closed by
        // try-with-resources.
        try (var logs = Files.list(root))
        {
            // The log name carries a number, so it is found by pattern; get() throws if no such
            // log exists, which fails the test.
            Path log = logs.filter(p -> p.getFileName().toString().matches("PaymentClientDiagnostics\\d+\\.log")).findFirst().get();
            assertTrue(Files.readString(log).contains("The MOTO test has been completed successfully."));
            // The full card number must not reach the log, only the completion message.
            assertFalse(Files.readString(log).contains("5123456789012346"));
        }
    }

    @Test
    void endOfInputAtAPromptEndsTheProgram() throws Exception
    {
        // One run per answer sequence: end of input right after menu choice 1, or after choice 2
        // and the merchant id.
        for (String answers : new String[] { "1\n", "2\nTESTMERCHANT\n" })
        {
            try (Program diagnostics = TestServers.start(TestServers.root(), MAIN))
            {
                diagnostics.input(answers);
                // Closing the process's standard input makes the next prompt read end of input,
                // and the program must then exit with code 1 and report the input error.
                diagnostics.process.getOutputStream().close();
                assertEquals(1, diagnostics.exit());
                assertTrue(diagnostics.output().contains("Error retrieving user input."), diagnostics.output());
            }
        }
    }

    @Test
    void failedMotoSendRunsTheConnectionTest() throws Exception
    {
        // A port from TestServers.freePort; the expected output below shows the program sending to
        // this URL, failing, and then running the connection test.
        String closed = "http://localhost:" + TestServers.freePort() + "/PaymentServer/";
        try (Program diagnostics = TestServers.start(TestServers.root("setup.properties:TargetURL=" + closed), MAIN))
        {
            // Menu 1, the merchant id, Z to type a card instead of picking one, then the Visa
            // number and the 3105 expiry from the menu.
            diagnostics.input("1\nTESTMERCHANT\nZ\n4005550000000001\n3105\n");
            diagnostics.await("Press [ENTER] to exit");
            diagnostics.input("\n");
            String out = diagnostics.output();
            assertTrue(out.contains("Testing sending of MOTO digital order object ... Failure"), out);
            assertTrue(out.contains("payment server url: " + closed), out);
            assertTrue(out.contains("Attempting to make a connection to the PaymentServer ... Failure"), out);
            assertTrue(out.contains("The MOTO test has been completed with errors."), out);
        }
    }

    @Test
    void sslTestWithTheAddressPastedBack() throws Exception
    {
        Path root = TestServers.root();
        try (Program diagnostics = TestServers.start(root, MAIN))
        {
            diagnostics.input("2\nTESTMERCHANT\n");
            diagnostics.await("please copy the browser address here.");
            // The first href in the page the program writes into the root is the link a browser
            // would open.
            Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(Files.readString(root.resolve("SSL_Transaction.htm")));
            assertTrue(link.find());
            // payPageRedirect follows that link, and the address it returns must carry the DR=
            // receipt for the program to decrypt.
            String address = TestServers.payPageRedirect(link.group(1));
            assertTrue(address.contains("DR="), address);

            // An address without DR= is pasted first, so the program asks to enter it again; "Y"
            // and the real address answer that.
            diagnostics.input("http://localhost/no-receipt\n");
            diagnostics.await("Do you wish to enter the address string again (Y/N)?");
            diagnostics.input("Y\n" + address + "\n");
            diagnostics.await("Press [ENTER] to exit");
            diagnostics.input("\n");
            String out = diagnostics.output();
            assertTrue(out.contains("Decrypting digital receipt ... OK"), out);
            assertTrue(out.contains("The SSL test has been completed successfully."), out);
        }
    }
}
