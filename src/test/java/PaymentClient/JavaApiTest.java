/*
 * Drives PaymentClientImpl end to end against the test payment server from TestServers. It covers
 * MOTO orders in each encryption format, three-party orders and receipts, admin commands, QueryDR,
 * histories, reconciliation and extensions. Each test builds its own client with
 * TestServers.client and sends commands. It then reads the results through nextResult,
 * getResultField, getResultCount and getResultRecord. The assertions pin down the server's rules:
 * receipt numbers are 100000 plus the transaction number, MerchTxnRef is the session id plus
 * "-ref", expiry "3105" approves while "0001" declines with code 4, and admin results are
 * comma-separated records dated today.
 */
package PaymentClient;

import static PaymentClient.TestServers.MERCHANT;
import static PaymentClient.TestServers.PASSWORD;
import static PaymentClient.TestServers.USER;
import static PaymentClient.TestServers.client;
import static PaymentClient.TestServers.moto;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;

import PaymentClient.messages.DigitalOrder;
import PaymentClient.messages.DigitalOrderWrapper;
import com.brilatia.utility.QsiLocale;
import com.brilatia.utility.Version;

/** The jobs of the Java API (PaymentClientImpl) against the payment-server stand-in. */
class JavaApiTest
{
    /**
     * Eight digits, year then month then day, with no separators, as the dates appear in result
     * records. It is computed once when the class loads.
     */
    static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);

    @Test
    void motoOrderInEachEncryptionFormat() throws Exception
    {
        // Each EncFormat value must yield the same receipt fields.
        for (String format : new String[] { "0", "1", "2" })
        {
            PaymentClientImpl pc = client("EncFormat", format);
            long transNo = moto(pc, "moto" + format, 1050, "3105");
            assertEquals("moto" + format, pc.getResultField("DigitalReceipt.SessionId"));
            assertEquals(MERCHANT, pc.getResultField("DigitalReceipt.MerchantId"));
            assertEquals("1050", pc.getResultField("DigitalReceipt.PurchaseAmountInteger"));
            assertEquals("0", pc.getResultField("DigitalReceipt.QSIResponseCode"));
            assertEquals("00", pc.getResultField("DigitalReceipt.AcqResponseCode"));
            // For example, transaction 7 gives receipt number "100007".
            assertEquals(String.valueOf(100000 + transNo), pc.getResultField("DigitalReceipt.ReceiptNo"));
            assertEquals("moto" + format + "-ref", pc.getResultField("DigitalReceipt.MerchTxnRef"));
        }
    }

    @Test
    void expiredCardIsDeclined() throws Exception
    {
        PaymentClientImpl pc = client();
        moto(pc, "expired", 500, "0001");
        // Expiry "0001" is declined with response code "4".
        assertEquals("4", pc.getResultField("DigitalReceipt.QSIResponseCode"));
    }

    @Test
    void motoOverHttps() throws Exception
    {
        // targetURL(true) gives the HTTPS address of the test server.
        PaymentClientImpl pc = client("TargetURL", TestServers.targetURL(true));
        moto(pc, "tls", 700, "3105");
        assertEquals("0", pc.getResultField("DigitalReceipt.QSIResponseCode"));
        assertEquals("700", pc.getResultField("DigitalReceipt.PurchaseAmountInteger"));
    }

    /** Follows the order URL to the stand-in's pay page and returns the DR= value of the redirect. */
    static String pay(String orderURL) throws Exception
    {
        // Everything after the three characters "DR=" is URL-decoded, so "DR=ab%2B" yields "ab+".
        String location = TestServers.payPageRedirect(orderURL);
        return URLDecoder.decode(location.substring(location.indexOf("DR=") + 3), "UTF-8");
    }

    @Test
    void threePartyOrderAndReceipt() throws Exception
    {
        PaymentClientImpl pc = client();
        String url = pc.getDigitalOrder("web1", MERCHANT, 2500, "en_AU", "http://localhost:1/return");
        // Both TargetURL forms, with and without the trailing slash, give exactly one slash before
        // "pay?DO=".
        assertTrue(url.startsWith(TestServers.targetURL(false) + "pay?DO="), url);
        String server = TestServers.targetURL(false).replace("/PaymentServer/", "");
        assertTrue(client("TargetURL", server).getDigitalOrder("web3", MERCHANT, 100, "en", "").startsWith(server + "/pay?DO="));
        // The receipt's fields can be read only after nextResult.
        assertTrue(pc.decryptDigitalReceipt(pay(url)));
        assertTrue(pc.nextResult());
        assertEquals("web1", pc.getResultField("DigitalReceipt.SessionId"));
        assertEquals("2500", pc.getResultField("DigitalReceipt.PurchaseAmountInteger"));
        assertEquals("en_AU", pc.getResultField("DigitalReceipt.Locale"));
        assertEquals("0", pc.getResultField("DigitalReceipt.QSIResponseCode"));

        // The non-URL order is a long string that contains neither '|' nor the session id in
        // clear.
        String order = pc.getDigitalOrderNonURL("web2", MERCHANT, 100, "en");
        assertTrue(order.length() > 100 && !order.contains("|") && !order.contains("web2"), order);
    }

    @Test
    void singleRowAdminCommands() throws Exception
    {
        PaymentClientImpl pc = client();
        long purchase = moto(pc, "admin", 1000, "3105");

        // Capturing 600 of the 1000 purchase leaves 400 capturable, which the refused 500 capture
        // below relies on.
        assertTrue(pc.doAdminCapture(MERCHANT, purchase, 600, USER, PASSWORD));
        assertTrue(pc.nextResult());
        String capture = pc.getResultField("Capture.Result");
        long captureNo = Long.parseLong(pc.getResultField("DigitalReceipt.TransactionNo"));
        // For example, capture 12 gives "12,Capture,600,<TODAY>,0,100012,admin-ref,<purchase>":
        // number, type, amount, date, code, receipt, reference, original transaction.
        assertEquals(captureNo + ",Capture,600," + TODAY + ",0," + (100000 + captureNo) + ",admin-ref," + purchase, capture);
        assertEquals(capture, pc.getResultField("DigitalReceipt.Result"));
        // A single-row result. The second nextResult returns false, yet the fields still hold that
        // row.
        assertEquals(1, pc.getResultCount());
        assertFalse(pc.nextResult());
        assertEquals(capture, pc.getResultField("Capture.Result"));

        pc.doAdminCapture(MERCHANT, purchase, 500, USER, PASSWORD);
        pc.nextResult();
        assertEquals("Amount 500 is more than the 400 that can be used", pc.getResultField("Capture.Result"));

        pc.doAdminRefund(MERCHANT, purchase, 300, USER, PASSWORD);
        pc.nextResult();
        long refundNo = Long.parseLong(pc.getResultField("DigitalReceipt.TransactionNo"));
        assertTrue(pc.getResultField("Refund.Result").startsWith(refundNo + ",Refund,300,"));
        pc.doAdminVoidRefund(MERCHANT, refundNo, USER, PASSWORD);
        pc.nextResult();
        assertTrue(pc.getResultField("VoidRefund.Result").contains(",VoidRefund,300,"));
        pc.doAdminVoidCapture(MERCHANT, captureNo, USER, PASSWORD);
        pc.nextResult();
        assertTrue(pc.getResultField("VoidCapture.Result").contains(",VoidCapture,600,"));
        pc.doAdminVoidPurchase(MERCHANT, purchase, USER, PASSWORD);
        pc.nextResult();
        assertTrue(pc.getResultField("VoidPurchase.Result").contains(",VoidPurchase,1000,"));

        // An unknown transaction gives a text result instead of a record, and response code "?".
        pc.doAdminCapture(MERCHANT, 99999, 100, USER, PASSWORD);
        pc.nextResult();
        assertEquals("Transaction 99999 not found for merchant " + MERCHANT, pc.getResultField("Capture.Result"));
        assertEquals("?", pc.getResultField("DigitalReceipt.QSIResponseCode"));
    }

    @Test
    void refusedAdminCommandsReachPaymentClientError() throws Exception
    {
        PaymentClientImpl pc = client();
        // Each refusal throws, and the error code, with its message where the test checks one, is
        // left in PaymentClient.Error: E5231 for a wrong password, E5052 for an empty merchant,
        // E5201 for a '|' in the user name.
        assertThrows(PaymentClientException.class, () -> pc.doAdminCapture(MERCHANT, 1, 100, USER, "wrong"));
        assertEquals("E5231: Invalid user name or password for merchant " + MERCHANT, pc.getResultField("PaymentClient.Error"));
        assertThrows(PaymentClientException.class, () -> pc.doAdminCapture("", 1, 100, USER, PASSWORD));
        assertEquals("E5052", pc.getResultField("PaymentClient.Error"));
        assertThrows(PaymentClientException.class, () -> pc.doAdminRefund(MERCHANT, 1, 100, "a|b", PASSWORD));
        assertEquals("E5201: Invalid Field: the User name field contains a '|' character", pc.getResultField("PaymentClient.Error"));
    }

    @Test
    void orderInputChecks() throws Exception
    {
        PaymentClientImpl pc = client();
        // The input checks reject a '|' in the session id, an amount of 0, a locale with too many
        // parts, and text that is not a receipt.
        assertThrows(PaymentClientException.class, () -> pc.doMOTODigitalOrder("a|b", MERCHANT, 100));
        assertEquals("E5201: Invalid Field: the Session Id field contains a '|' character", pc.getResultField("PaymentClient.Error"));
        assertThrows(PaymentClientException.class, () -> pc.getDigitalOrder("s", MERCHANT, 0, "en", ""));
        assertEquals("E5201: Only positive values are accepted", pc.getResultField("PaymentClient.Error"));
        assertThrows(PaymentClientException.class, () -> pc.getDigitalOrder("s", MERCHANT, 10, "en_GB_x_y", ""));
        assertNotNull(pc.getResultField("PaymentClient.Error"));
        assertThrows(PaymentClientException.class, () -> pc.decryptDigitalReceipt("not a receipt"));
        assertNotNull(pc.getResultField("PaymentClient.Error"));
    }

    @Test
    void ordersAreEqualWithTheSameFieldsAndHashAlike() throws Exception
    {
        Version version = new Version();
        Hashtable<String, String> fields = new Hashtable<>(Map.of("MerchTxnRef", "r1"));
        // order and same each get their own copy of the Hashtable, so adding BatchNo to fields
        // afterwards changes only more.
        DigitalOrder order = new DigitalOrderWrapper(version, "s", MERCHANT, 10, new QsiLocale("en"), "", "", new Hashtable<>(fields));
        DigitalOrder same = new DigitalOrderWrapper(version, "s", MERCHANT, 10, new QsiLocale("en"), "", "", new Hashtable<>(fields));
        fields.put("BatchNo", "2");
        DigitalOrder more = new DigitalOrderWrapper(version, "s", MERCHANT, 10, new QsiLocale("en"), "", "", fields);
        assertEquals(order, same);
        assertEquals(order.hashCode(), same.hashCode());
        assertNotEquals(order, more);
    }

    @Test
    void queryDRFindsTheOrderOfAReference() throws Exception
    {
        PaymentClientImpl pc = client();
        long transNo = moto(pc, "query", 1234, "3105");
        // The reference is the session id "query" plus "-ref", as every moto order gets.
        assertTrue(pc.doQueryDR(MERCHANT, "query-ref", USER, PASSWORD));
        assertTrue(pc.nextResult());
        assertEquals("Y", pc.getResultField("QueryDR.DRExists"));
        assertEquals(String.valueOf(transNo), pc.getResultField("DigitalReceipt.TransactionNo"));
        assertEquals("1234", pc.getResultField("DigitalReceipt.PurchaseAmountInteger"));
        assertEquals("query", pc.getResultField("DigitalReceipt.SessionId"));
        assertTrue(pc.getResultField("QueryDR.Result").startsWith(transNo + ",Purchase,1234,"));

        pc.doQueryDR(MERCHANT, "no-such-ref", USER, PASSWORD);
        pc.nextResult();
        assertEquals("N", pc.getResultField("QueryDR.DRExists"));
        assertEquals("No order with MerchTxnRef no-such-ref", pc.getResultField("QueryDR.Result"));
    }

    @Test
    void historiesGiveOneRecordARow() throws Exception
    {
        PaymentClientImpl pc = client();
        long first = moto(pc, "hist1", 100, "3105");
        long second = moto(pc, "hist2", 200, "3105");
        pc.doAdminCapture(MERCHANT, first, 100, USER, PASSWORD);

        // The history of the first purchase has two rows, the purchase and its capture. The Result
        // field joins the rows with "\n", and getResultRecord returns null past the last row.
        pc.doAdminFinancialTransactionHistory(MERCHANT, first, USER, PASSWORD);
        assertTrue(pc.nextResult());
        assertEquals(2, pc.getResultCount());
        assertTrue(pc.getResultRecord(0).startsWith(first + ",Purchase,100,"));
        assertTrue(pc.getResultRecord(1).contains(",Capture,100,"));
        assertEquals(pc.getResultRecord(0) + "\n" + pc.getResultRecord(1), pc.getResultField("FinancialTransactionHistory.Result"));
        assertEquals(null, pc.getResultRecord(2));

        // With a count of 1 starting from first, the one record returned is the second purchase,
        // so the start transaction itself is not included.
        pc.doAdminLimitedShoppingTransactionHistory(MERCHANT, TODAY, TODAY, first, 1, USER, PASSWORD);
        pc.nextResult();
        assertEquals(1, pc.getResultCount());
        assertTrue(pc.getResultRecord(0).startsWith(second + ",Purchase,200,"));

        // A span in the year 2000 holds no records.
        pc.doSpannedAdminFinancialTransactionHistory(MERCHANT, "20000101", "20000102", USER, PASSWORD);
        pc.nextResult();
        assertEquals(0, pc.getResultCount());

        // The shopping history lists the purchase but not the capture.
        pc.doAdminShoppingTransactionHistory(MERCHANT, TODAY, TODAY, USER, PASSWORD);
        pc.nextResult();
        String shopping = pc.getResultField("ShoppingTransactionHistory.Result");
        assertTrue(shopping.contains(first + ",Purchase,") && !shopping.contains(",Capture,"), shopping);
    }

    @Test
    void reconciliationSumsTheBatch() throws Exception
    {
        PaymentClientImpl pc = client();
        // A merchant of its own keeps other tests' orders out of this batch.
        String merchant = "RECMERCHANT";
        // CardExp is set by hand because doMOTODigitalOrder is called directly rather than through
        // moto.
        pc.addDigitalOrderField("CardExp", "3105");
        pc.doMOTODigitalOrder("rec", merchant, 900);
        pc.nextResult();
        long transNo = Long.parseLong(pc.getResultField("DigitalReceipt.TransactionNo"));
        int batch = Integer.parseInt(pc.getResultField("DigitalReceipt.BatchNo"));
        pc.doAdminRefund(merchant, transNo, 400, USER, PASSWORD);

        pc.doAdminReconciliationDetail(merchant, batch, USER, PASSWORD);
        pc.nextResult();
        // Two transactions, the 900 purchase and the 400 refund, net to 500.
        assertEquals(merchant + "," + batch + ",2,500," + TODAY, pc.getResultField("ReconciliationDetail.Result"));
        // The reconciliation result must reappear in today's reconciliation history.
        pc.doAdminReconciliation(merchant, USER, PASSWORD);
        pc.nextResult();
        String closed = pc.getResultField("Reconciliation.Result");
        pc.doAdminReconciliationHistory(merchant, TODAY, TODAY, USER, PASSWORD);
        pc.nextResult();
        assertTrue(pc.getResultField("ReconciliationHistory.Result").contains(closed));
    }

    @Test
    void extensionAndAdminCommandFields() throws Exception
    {
        PaymentClientImpl pc = client();
        // The extension takes a class name and "key=value" lines. Its result is a '|'-separated
        // header followed by a URL-encoded payload, which holds the fields as map text.
        assertTrue(pc.doExtension("com.example.Points", "points=10\ncard=abc"));
        assertTrue(pc.nextResult());
        String result = pc.getResultField("Extension.Result");
        assertTrue(result.startsWith("Extension|TEST|0|en|"), result);
        String decoded = new String(com.brilatia.utility.QsiUrlEncoder.decode(result.substring(result.lastIndexOf('|') + 1)));
        assertTrue(decoded.contains("com.example.Points:{card=abc, points=10}"), decoded);

        // An added admin command field travels with the next admin command and is returned as
        // DigitalReceipt.SessionId.
        pc.addAdminCommandField("SessionID", "operator-session");
        pc.doAdminReconciliationDetail(MERCHANT, 1, USER, PASSWORD);
        pc.nextResult();
        assertEquals("operator-session", pc.getResultField("DigitalReceipt.SessionId"));
        assertTrue(pc.getAvailableFieldKeys().contains("ReconciliationDetail.Result"));
    }
}
