package com.brilatia.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UtilityTest
{
    @Test
    void selfChecksSucceed() throws Exception
    {
        QsiLocale.main(new String[0]);
        QsiStringTokenizer.main(new String[0]);
        QSI.PaymentServer.SSL.ClientSideDigitalReceipt.main(new String[0]);
    }

    @Test
    void urlEncoderRoundTripUsesWebSafeBase64() throws Exception
    {
        assertEquals(".*8_", QsiUrlEncoder.encodeToString(new byte[] { (byte) 0xfb, (byte) 0xff }));
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++)
            all[i] = (byte) i;
        String text = QsiUrlEncoder.encodeToString(all);
        assertTrue(text.matches("[A-Za-z0-9.*_]+"), text);
        assertArrayEquals(all, QsiUrlEncoder.decode(text + "\r\n"));
    }
}
