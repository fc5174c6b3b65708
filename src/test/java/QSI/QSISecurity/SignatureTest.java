/*
 * Checks signing and sealing by QSISecureBase against standard Java security classes and through
 * the client. A signature made with the merchant's private key file must verify as MD5withRSA
 * under the public key built from merchant.4. Receipts are accepted only when signed with the
 * server key, a plain receipt is parsed, and one encoded envelope is refused. The last test swaps
 * static algorithm and provider fields and restores them in finally, since they are shared by
 * every QSISecureBase use.
 */
package QSI.QSISecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.brilatia.utility.PropertyFile;
import com.brilatia.utility.QsiUrlEncoder;

import PaymentClient.PaymentClientImpl;
import PaymentClient.TestServers;

/** Signatures made by the configured crypto service (block RSA over an MD5 DigestInfo). */
class SignatureTest
{
    @Test
    void signatureIsStandardMd5WithRsa() throws Exception
    {
        QSISecureBase merchant = QSISecureBase.getInstance();
        merchant.setPrivKey("qsi/config/qsi.3");
        PackData pack = merchant.signPackMsg("3010000|s1|TESTMERCHANT|100|en");

        Properties key = new PropertyFile(new java.io.File("stubs/config/merchant.4"));
        // The pm and pe values are URL-decoded and passed as modulus and exponent, giving a public
        // key with no QSISecureBase code involved.
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(QsiUrlEncoder.decode(key.getProperty("pm"))),
            new BigInteger(QsiUrlEncoder.decode(key.getProperty("pe"))));
        Signature jce = Signature.getInstance("MD5withRSA");
        jce.initVerify(KeyFactory.getInstance("RSA").generatePublic(spec));
        jce.update("3010000|s1|TESTMERCHANT|100|en".getBytes());
        // The JCE check over the raw message bytes must accept the signature bytes that
        // signPackMsg produced.
        assertTrue(jce.verify(pack.getSignature()));

        QSISecureBase server = QSISecureBase.getInstance();
        server.setPubKey("stubs/config/merchant.4");
        assertTrue(server.isContextValid("3010000|s1|TESTMERCHANT|100|en", pack.getSignature()));
        // Changing only the amount in the message must make the same signature fail.
        assertFalse(server.isContextValid("3010000|s1|TESTMERCHANT|900|en", pack.getSignature()));
    }

    /** Seals a receipt for the merchant, signed with the given private key. */
    static String receipt(String signingKey) throws Exception
    {
        QSISecureBase sealer = QSISecureBase.getInstance();
        sealer.setPrivKey(signingKey);
        sealer.setPubKey("stubs/config/merchant.4");
        // The message is signed with the chosen key and then encrypted for the merchant's public
        // key, so only the signer differs between calls.
        return sealer.encryptPackedData(sealer.signPackMsg("s9|TESTMERCHANT|300|en|100009|00|0|123456|9|1"));
    }

    @Test
    void receiptIsAcceptedOnlyWithTheServersSignature() throws Exception
    {
        PaymentClientImpl pc = TestServers.client();
        // A receipt signed with server.3 is decrypted, its signature accepted and its fields
        // queued as a result.
        assertTrue(pc.decryptDigitalReceipt(receipt("stubs/config/server.3")));
        assertTrue(pc.nextResult());
        assertEquals("300", pc.getResultField("DigitalReceipt.PurchaseAmountInteger"));
        assertEquals("9", pc.getResultField("DigitalReceipt.TransactionNo"));

        String forged = receipt("qsi/config/qsi.3");
        // Signed with the merchant's own key qsi.3, the receipt must throw, and no result is
        // queued.
        assertThrows(Exception.class, () -> pc.decryptDigitalReceipt(forged));
        assertFalse(pc.nextResult());
    }

    @Test
    void plainReceiptIsReadAndTruncatedEnvelopeIsRefused() throws Exception
    {
        TestServers.client();
        assertEquals(300, QSI.PaymentServer.SSL.ClientSideDigitalReceipt
            .newEncryptedInstance("s9|TESTMERCHANT|300|en|100009|00|0|123456|9|1", SecureDocument.ENC_FORMAT_PLAIN).getPurchaseAmount());
        String truncated = new String(QsiUrlEncoder.encode(new byte[] { 0, 0, 0, 8, 1, 2, 3, 4, 5, 6, 7, 8 }));
        // The test expects unenvelopeSecure to raise PackDataException for this encoded byte
        // sequence.
        assertThrows(PackDataException.class, () -> QSISecureBase.getInstance().unenvelopeSecure(truncated));
    }

    @Test
    void configuredAlgorithmsAndProvidersAreUsed() throws Exception
    {
        QSISecureBase base = QSISecureBase.getInstance();
        // Static fields are saved here and put back in finally, so tests run later see the
        // configured values.
        String pbe = QSISecureBase.m_pbeAlgorithm, provider = QSISecureBase.m_asymmProvider;
        try
        {
            String defaultPBE = base.PBEEnCipherIt("password", "text");
            QSISecureBase.m_pbeAlgorithm = "PBEWithSHAAnd3-KeyTripleDES-CBC";
            // Another PBE algorithm must give different output for the same password and text.
            assertNotEquals(defaultPBE, base.PBEEnCipherIt("password", "text"));

            QSISecureBase.m_asymmProvider = "NoSuchProvider";
            // With a provider name that does not exist, loading either key must throw
            // QSISecurityRuntimeException.
            assertThrows(QSISecurityRuntimeException.class, () -> base.setPubKey("stubs/config/merchant.4"));
            assertThrows(QSISecurityRuntimeException.class, () -> base.setPrivKey("qsi/config/qsi.3"));
        }
        finally
        {
            QSISecureBase.m_pbeAlgorithm = pbe;
            QSISecureBase.m_asymmProvider = provider;
        }
    }
}
