package PaymentClient.messages;

import com.brilatia.utility.QsiLocale;
import com.brilatia.utility.Version;

import java.util.Hashtable;

/**
 * A simple factory which creates instances of QSI digital document
 * wrapper implementers. Only deal with interfaces of these implementations
 * to ensure that you are always dealing with the exact content of the document
 * the in the form supplied by QSI internally.
 */
public class MessageFactory
{

    /** A singleton instance of this class. */
    private static final MessageFactory INSTANCE = new MessageFactory();

    /** Private constructor to prevent external instantiation. */
    private MessageFactory(){}

    /**
     * Returns an instance of the MessageFactory.
     *
     * @return The singleton messageFactoryInstance
     */    
    public static MessageFactory getInstance()
    {
        // The single instance is created during class initialisation, so every call returns the
        // same object.
        return INSTANCE;
    }

    /**
     * Creates a new DigitalOrderWrapper instance that wraps an internal
     * digital order representation implementation.
     * 
     * @param version A QSI Digital Order version.
     * @param sessionId A String representing a merchant session id.
     * @param merchantId A String representing a merchant's id.
     * @param purchaseAmount An int representing a monetary value in cents.
     * (or the smallest value used in the given currency).     
     * @param localeId the locale of the order.
     * @param clientReturnURL The URL that the user's browser will be 
     *     directed to when the transaction is complete at the gateway.
     * @param paymentPageHTML The path to the HTML template from which 
     *     the user's payment page will part be created.
     * @return An instance of the DigitalOrder interface.
     */
    public DigitalOrder createDigitalOrder(Version version, String sessionId, 
        String merchantId, int purchaseAmount, QsiLocale localeId,
        String clientReturnURL, String paymentPageHTML)
    {
        // The return type is the DigitalOrder interface, so callers never depend on
        // DigitalOrderWrapper directly. This overload passes no extra parameters.
        return new DigitalOrderWrapper(version, sessionId,
            merchantId, purchaseAmount, localeId, 
            clientReturnURL, paymentPageHTML);
    }

    /**
     * Creates a new DigitalOrderWrapper instance that wraps an internal
     * digital order representation implementation.
     *
     * @param version A QSI Digital Order version.
     * @param sessionId A String representing a merchant session id.
     * @param merchantId A String representing a merchant's id.
     * @param purchaseAmount An int representing a monetary value in cents.
     * (or the smallest value used in the given currency.) 
     * @param localeId the locale of the order.
     * @param clientReturnURL The URL that the user's browser will be 
     *     directed to when the transaction is complete at the gateway.
     * @param paymentPageHTML The path to the HTML template from which 
     *     the user's payment page will part be created.
     * @param extraParams A hashtable of different key:value pairs where the keys are strings.
     * @return An instance of the DigitalOrder interface.
     */
    public DigitalOrder createDigitalOrder(Version version, 
        String sessionId, 
        String merchantId, 
        int purchaseAmount, 
	QsiLocale localeId,
        String clientReturnURL,
        String paymentPageHTML,
	Hashtable extraParams)
    {
        // The Hashtable is handed on as given, not copied here. Keys and values should be Strings,
        // because DigitalOrderWrapper.equals casts both. purchaseAmount is an int of minor units,
        // capped at 2147483647.
        return new DigitalOrderWrapper(version, sessionId,
            merchantId, purchaseAmount, localeId,
            clientReturnURL,  paymentPageHTML, extraParams);
    }
    
}
