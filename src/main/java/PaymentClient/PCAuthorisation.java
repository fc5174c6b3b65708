/*
 * Exposes two static feature checks, both unconditionally returning true.
 */
package PaymentClient;

public class PCAuthorisation {
    public static boolean isQueryDREnabled() {
        return true;
    }

    public static boolean isTransactionSourceEnabled() {
        return true;
    }
}
