package PaymentClient.messages;

import QSI.PaymentServer.SSL.ClientSideDigitalOrder;
import QSI.PaymentServer.SSL.DOParameterException;

import com.brilatia.utility.QsiException;
import com.brilatia.utility.QsiLocale;
import com.brilatia.utility.Version;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The DigitalOrder wrapper class is used to insulate the QSI digital documents.
 * This is the remote client digital order implementation.
 */
public class DigitalOrderWrapper implements DigitalOrder
{

    private static final LoggingDelegate s_log =
        Logging.getInstance().getDelegate(DigitalOrderWrapper.class);

    /** The actual QSI ClientSideDigitalOrder. */
    private final ClientSideDigitalOrder m_order;

    /**
     * Creates a new DigitalOrderWrapper with the given parameters.
     *
     * @param version the current digital order protocol version.
     * @param sessionId the Merchant's session id for this order.
     * @param merchantId the Merchant's QSI assigned id.
     * @param purchaseAmount the dollar amount of the transaction in cents.
     * @param localeId the locale of the order.
     * @param clientReturnURL The URL that the user's browser will be directed to when the transaction
     * is complete at the gateway.
     *
     * @param paymentPageHTML The path to the HTML template from which the user's payment page will part be created.
     */
    public DigitalOrderWrapper(Version version, String sessionId,
        String merchantId, int purchaseAmount, QsiLocale localeId, 
	String clientReturnURL, String paymentPageHTML)
    {
        // This is the same as the full constructor with null passed for the extra parameters.
        this(version, sessionId, merchantId, purchaseAmount, 
            localeId, clientReturnURL, paymentPageHTML, null);
    }

    /**
     * Creates a new DigitalOrderWrapper with the given parameters.
     *
     * @param version the current digital order protocol version.
     * @param sessionId the Merchant's session id for this order.
     * @param merchantId the Merchant's QSI assigned id.
     * @param purchaseAmount the dollar amount of the transaction in cents.  
     *     (or the smallest number of units in the given currency)
     * @param localeId the locale of the order.
     * @param clientReturnURL The URL that the user's browser will be directed
     *     to when the transaction is complete at the gateway.
     *
     * @param paymentPageHTML The path to the HTML template from which the 
     *     user's payment page will part be created.
     * @param extraParams A hashtable of different key:value pairs where the keys are strings.
     */
    public DigitalOrderWrapper(Version version, String sessionId,
        String merchantId, int purchaseAmount, QsiLocale localeId,
        String clientReturnURL, String paymentPageHTML, Hashtable extraParams)
    {
        m_order = ClientSideDigitalOrder.newInstance(version, sessionId, 
            merchantId, purchaseAmount, localeId, clientReturnURL, 
            paymentPageHTML, extraParams);
    }

    /**
     * Constructor to build a DigitalOrderWrapper from a ClientSideDigitalOrder.
     *
     * @param theOrder the ClientSideDigitalOrder to wrap.
     */
    public DigitalOrderWrapper(ClientSideDigitalOrder theOrder)
    {
        // The given order is wrapped without copying. Later changes made through the original
        // reference show through this wrapper.
        m_order = theOrder;
    }

    /**
     * Implementation of the DigitalDocument method.
     * Returns this digital order's data in an unencrypted format.
     *
     * @return a String representing this digital order's unencrypted data.
     */
    public String getDecryptedData()
    {
        return m_order.getDecryptedData();
    }

    /**
     * @see PaymentClient.messages.DigitalDocument#getEncryptedData().
     */
    public String getEncryptedData()
    {
        try {
            return m_order.getEncryptedData();
        }
        catch (QsiException e) {
           // The checked QsiException is logged with its stack trace and rethrown unchecked,
           // because DigitalDocument.getEncryptedData declares no checked exception. The new
           // exception carries only e's text, not e as its cause.
           s_log.error("Cannot encrypt data, unable to create digital order", e);
           throw new IllegalArgumentException("Cannot encrypt digital order: "+e);
        }
    }

    /**
     * @see PaymentClient.messages.DigitalOrder#getDigitalOrderKey()
     */
    public String getDigitalOrderKey()
    {
        return m_order.getDigitalOrderKey();
    }

    /**
     * @see PaymentClient.messages.DigitalOrder#validate().
     */
    public boolean validate() throws DOParameterException
    {
        return m_order.validate();

    }    

    /**
     * @see PaymentClient.messages.DigitalOrder#setEncryptionFormat(int).
     */
    public void setEncryptionFormat(int encFormat)
    {
        m_order.setEncryptionFormat(encFormat);
    }

    /**
     * Returns a String representing this object's content.
     *
     * @return a String representing the DigitalOrder's internal data.
     */
    public String toString()
    {
        return m_order.toString();
    }

    /**
     * Returns the equality of the given Object.
     * Returns true if the given Object is an instance of a DigitalOrderWrapper
     * and each of its internal order values like session id, merchant id and such are
     * equal to this digital order.
     * This method can be used to compare two identical digital orders to ensure that
     * they are in fact the same order.
     *
     * @param obj the Object to compare for equality against this DigitalOrder.
     * @return true if the given obj is but an instance of DigitalOrderWrapper is
     * equivalent to the this digital order in question.  Otherwise false.
     */ 
    public boolean equals(Object obj)
    {
        // check if we are talking about the same class
        if (!(obj instanceof DigitalOrderWrapper)) 
        {
            // This is Object identity. Since this object is a DigitalOrderWrapper and obj is not,
            // the result is always false, including for null.
            return super.equals(obj);
        }

        // cast the object into a valid DigitalOrderWrapper class
        DigitalOrderWrapper other = (DigitalOrderWrapper) obj;

        // compare version strings
        if (!m_order.getVersion().equals(other.m_order.getVersion())) 
        {
            // Fields are compared in this order, and the first mismatch returns false. Each getter
            // on this order must return non-null, because equals is called on its result.
            return false;
        }

        // compare session ids for equality
        if (!m_order.getSessionId().equals(other.m_order.getSessionId()))
        {
            return false;
        }
        
        // compare merchant ids for equality
        if (!m_order.getMerchantId().equals(other.m_order.getMerchantId()))
        {
            return false;
        }

        // compare purchase amounts for equality
        if (m_order.getPurchaseAmount() != other.m_order.getPurchaseAmount()) 
        {
            // Amounts are ints in the smallest currency unit, so they compare by value. For
            // example, 1050 and 1050 match.
            return false;
        }

        // compare locales for equality
        if (!m_order.getLocale().equals(other.m_order.getLocale())) 
	{
	    return false;
	}

        // compare the URLs for equality
        if (!m_order.getClientReturnURL().equals(other.m_order.getClientReturnURL())) 
	{
	    return false;
	}
        // compare the Payment Page HTML paths for equality
        if (!m_order.getPaymentPageHTML().equals(other.m_order.getPaymentPageHTML())) 
	{
	    return false;
	}

	// compare all elements in the extra parameter Hashtable
	Hashtable myParams = m_order.getExtraParams();
	Hashtable theirParams = other.m_order.getExtraParams();
	if (myParams.size() != theirParams.size())
	{
	    return false;
	}
	
	// With the sizes equal, walking this order's keys is enough. If the other order lacks a key,
	// theirValue is null and String.equals(null) returns false.
	Enumeration myKeys = myParams.keys();
	while (myKeys.hasMoreElements())
	{
	    String key = (String) myKeys.nextElement();
	    // Both keys and values must be Strings, or these casts throw ClassCastException.
	    String myValue = (String) myParams.get(key);
	    String theirValue = (String) theirParams.get(key);

	    // if their value is missing or different then equality is FALSE
	    if (!myValue.equals(theirValue))
	    {
		return false;
	    }
	}
    
        // since all are equal then then we have equal objects                       
        return true;
    }

    /**
     * Returns a hash code that agrees with equals: equal orders have equal
     * session ids, merchant ids and purchase amounts.
     */
    public int hashCode()
    {
        return (m_order.getSessionId() + "|" + m_order.getMerchantId()).hashCode()
            + m_order.getPurchaseAmount();
    }

}
