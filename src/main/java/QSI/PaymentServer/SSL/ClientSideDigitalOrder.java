package QSI.PaymentServer.SSL;

import com.brilatia.utility.QsiLocale;
import com.brilatia.utility.Version;

import java.util.Hashtable;

/**
 * ClientSideDigitalOrder extends DigitalOrder for use on the client side.
 * This class has a private constructor; instances are created
 * through the newInstance factory methods.
 */

final public class ClientSideDigitalOrder extends DigitalOrder {
    /**
     * A "param" entry in extraParams equal to this number selects QUERY_DR_KEY instead of
     * DIGITAL_ORDER_KEY.
     */
    private static final int ADMINHANDLER_QUERYDR_KEY = 8;

    /**
     * Constructor. All the parameters are to be the same as defined
     * in the corresponding fields of the DigitalOrder.

     * @param client_return_URL the client's (Payment Page generating application's)
     * return URL.
     * @param paymentPageHTML HTML code for first Payment Page from merchant, UrlEncoded
     * @param extraParams additional parameters; a "param" entry equal to the
     * query DR command selects the query DR key instead of the digital order key
     */
    private ClientSideDigitalOrder(Version version,
    		               String sessionId,
    		               String merchantId,
    		               int    purchaseAmount,
    		               QsiLocale localeID,
    		               String client_return_URL,
    		               String paymentPageHTML,
                       Hashtable extraParams)
    {
        super();

        // Only the client version string of the Version object is kept.
        setVersion(version.getClientVersion());
        setSessionId(sessionId);
        setMerchantId(merchantId);
        setPurchaseAmount(purchaseAmount);
        setLocale(localeID);

        setClientReturnURL(client_return_URL);
        setPaymentPageHTML(paymentPageHTML);
        // Stays the digital order key unless "param" is present and parses to 8, for example the
        // String "8" or the bytes of "8".
        String key = DIGITAL_ORDER_KEY;
        if (extraParams != null) {
            String commandStr = null;
            Object command = extraParams.get("param");
            if (command != null) {
                if (command instanceof String) {
                    commandStr = (String) command;
                } else {
                    // Any value that is not a String is cast to byte[], so other types throw
                    // ClassCastException. The bytes are decoded with the platform default charset.
                    commandStr = new String( (byte[]) command );
                }
                // A non-numeric "param" throws NumberFormatException out of the constructor; it is
                // not caught here.
                if (Integer.parseInt(commandStr) == ADMINHANDLER_QUERYDR_KEY) {
                    key = QUERY_DR_KEY;
                }
            }
        } else {
            // A null table is replaced by an empty one, so orders built here never hold null extra
            // params. A non-null table is stored as passed in, not copied.
            extraParams = new Hashtable();
        }
        setExtraParams(extraParams);
        setDigitalOrderKey (key);
    }


    /**
     * Create a new instance of ClientSideDigitalOrder
     * @param client_return_URL the client's (Payment Page generating application's)
     * return URL.
     * @param paymentPageHTML HTML code for first Payment Page from merchant, UrlEncoded
     */
    public static ClientSideDigitalOrder newInstance(Version version,
					        String sessionId,
					        String merchantId,
					        int    purchaseAmount,
					        QsiLocale localeID,
					        String client_return_URL,
					        String paymentPageHTML,
                Hashtable extraParams)
    {
        ClientSideDigitalOrder newDO = new ClientSideDigitalOrder(version,
        							  sessionId,
						              merchantId,
						              purchaseAmount,
						              localeID,
						              client_return_URL,
						              paymentPageHTML,
                          extraParams);
        // Marked client side only after all fields are set.
        newDO.setClientSide();
        return newDO;
    }


    public static ClientSideDigitalOrder newInstance(Version version,
					        String sessionId,
					        String merchantId,
					        int    purchaseAmount,
					        QsiLocale localeID,
					        String client_return_URL,
					        String paymentPageHTML)
    {
      // Passing null extra params gives an empty table and the digital order key.
      return newInstance(version,sessionId,merchantId,purchaseAmount,localeID,
			client_return_URL,paymentPageHTML,null);
    }

} // End of Class
