/*
 * Payment client whose constructor runs the inherited init, which may throw
 * PaymentClientException.
 */
package PaymentClient;

public class PaymentClientImpl extends PaymentClientBase {

    public PaymentClientImpl() throws PaymentClientException {
        init();
    }

    /**
     * Empty entry point.
     */
    public static void main(String[] args) {
    }

}
