/*
 * Calls utility classes in-process: their own main self-checks, the web-safe Base64 encoder's
 * alphabet and round trip, equal PCVersion hashing, a tokenizer that returns delimiters, how
 * exceptions wrap causes, and cache expiry.
 */
package com.brilatia.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class UtilityTest
{
    @Test
    void selfChecksSucceed() throws Exception
    {
        // Each main runs its class's self-check, and the test passes when none of them throws.
        QsiLocale.main(new String[0]);
        QsiStringTokenizer.main(new String[0]);
        QSI.PaymentServer.SSL.ClientSideDigitalReceipt.main(new String[0]);
    }

    @Test
    void urlEncoderRoundTripUsesWebSafeBase64() throws Exception
    {
        // Worked example: bytes fb ff are the bits 111110 111111 1111, padded to 111100, giving
        // sextets 62, 63 and 60 and one padding place; where standard Base64 writes "+/8=", this
        // encoder writes ".*8_".
        assertEquals(".*8_", QsiUrlEncoder.encodeToString(new byte[] { (byte) 0xfb, (byte) 0xff }));
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++)
            all[i] = (byte) i;
        String text = QsiUrlEncoder.encodeToString(all);
        assertTrue(text.matches("[A-Za-z0-9.*_]+"), text);
        // A trailing CR LF is ignored by decode, and a line end alone decodes to an empty array.
        assertArrayEquals(all, QsiUrlEncoder.decode(text + "\r\n"));
        assertArrayEquals(new byte[0], QsiUrlEncoder.decode("\r\n"));
    }

    @Test
    void equalVersionsHashAlike()
    {
        // Two PCVersion objects made from the same string must be equal and share a hash code, or
        // the set would hold two elements.
        assertEquals(1, new java.util.HashSet<>(java.util.List.of(new QSI.PaymentServer.SSL.PCVersion("3010000"),
            new QSI.PaymentServer.SSL.PCVersion("3010000"))).size());
    }

    @Test
    void tokenizerReturnsTheDelimitersWhenAsked()
    {
        QsiStringTokenizer tokens = new QsiStringTokenizer("a|b", "|", true);
        assertEquals("a", tokens.nextToken());
        assertEquals("|", tokens.nextToken());
        assertEquals("b", tokens.nextToken());
        assertFalse(tokens.hasMoreTokens());
    }

    @Test
    void exceptionsWrapOthersAndPrintTheirCauseOnce()
    {
        assertEquals(QsiError.UNDEFINED, new QsiException(new QsiException("message only")).getError());
        for (Throwable e : new Throwable[] { new VersionNumberException(new IllegalStateException("boom")),
            new QSI.QSISecurity.QSISecurityRuntimeException("wrapped", new IllegalStateException("boom")) })
        {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
            // counts the "Caused by" lines, which must be exactly one.
            assertEquals(1, trace.toString().split("Caused by: java.lang.IllegalStateException: boom", -1).length - 1, trace.toString());
        }
    }

    @Test
    void cacheCleanRemovesOnlyExpiredEntries() throws Exception
    {
        // "old" is put 300 ms before clean runs and "fresh" just before it, so with the 200 passed
        // here only "old" is expected to be gone.
        Cachetable cache = new Cachetable(200);
        cache.put("old", "1");
        Thread.sleep(300);
        cache.put("fresh", "2");
        cache.clean();
        assertFalse(cache.containsKey("old"));
        assertEquals("2", cache.get("fresh"));
        cache.destroy();
    }
}
