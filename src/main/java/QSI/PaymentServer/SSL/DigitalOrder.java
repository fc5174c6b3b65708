package QSI.PaymentServer.SSL;

import QSI.Payment.Order;

import com.brilatia.utility.QsiError;
import com.brilatia.utility.QsiException;
import com.brilatia.utility.QsiUrlEncoder;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * A DigitalOrder is the parameter set given to the
 * payment methods. <em>Always</em>
 * validate the parameters.
 *
 */
public abstract class DigitalOrder extends Order {
	/// the separator to use between fields, a
	/// character which should not occur in any of the data fields.
	public final static String SEP = "|";

//	data separation field for building a digital order string
	public final static String AMOUNT						= "Amount";
    /**
     * The string values are the keys, not the constant names; changing a value changes the key.
     */
    public final static String CARD_NUMBER					= "CardNum";
    public final static String CARD_EXPIRY					= "CardExp";
    public final static String SECURE_CODE					= "CardSecurityCode";
    /**
     * Its value is "SecureCode", not the card security code key "CardSecurityCode" held by
     * SECURE_CODE; keep the two apart.
     */
    public final static String OLD_ISSUE_NO					= "SecureCode"; // older name of the field used for the Switch issue number
    public final static String ISSUE_NO						= "IssueNo";
	public final static String PURCHASECARD_COMMODITY_CODE	= "PurchaseCardCommodityCode";
	public final static String CUST_REF_NO					= "PurchaseCardCustRefNo";

	public final static String DIGITAL_ORDER    			= "Digital Order";


    /**
    * The "flag" = indicates the transaction "TYPE" (delayed or db) and "SOURCE"(payment page)
     */
    public final static String DELAYED_TRANS                = "DelayedTrans";
    public final static String PURCHASECARD_ORDER_NO        = "PurchaseCardOrderNo";

	/**
	 * The currency code
	 */
	public final static String CURRENCY						= "Currency";
	
    public final static String TICKET_NO					= "TicketNo";
//	address verification fields
	public final static String AVS_STREET_NAME				= "AVS_Street01";
	public final static String AVS_CITY_NAME				= "AVS_City";
	public final static String AVS_STATE_NAME				= "AVS_StateProv";
	public final static String AVS_POSTCODE_NAME			= "AVS_PostCode";
	public final static String AVS_COUNTRY_NAME				= "AVS_Country";
	
	public final static String AVS_LEVEL					= "AVSLevel";
	public final static String CSC_LEVEL					= "CSCLevel";
	public final static String MERCH_TX_SOURCE				= "TxSource";
	public final static String MERCHANT_TXN_REF             = "MerchTxnRef";
	
	public final static String RECURRING_TRANS				= "RecurringTrans";
	public final static String RECUR_ACTION_DATE			= "RecurActionDate";
	public final static String RECUR_TRANS_NO				= "RecurRefTXNo";
	public final static String RECUR_PERIOD					= "RecurPeriod";
	public final static String RECUR_REPEAT					= "RecurRepeat";
	public final static String RECUR_MODE				    = "RecurMode";
    public final static String GOODS_DESC               	= "Desc";
	//  fields for Verified by Visa (VBV)
	public static final String XID					= "XID";
	public static final String CAVV					= "CAVV";
	public static final String ECI					= "ECI";
	public static final String MTS					= "MTS";
 
    /**
     * key marking a digital order
     */
    public final static String DIGITAL_ORDER_KEY = "DO=";

    /**
     * key telling the server that a query DR has to be created
     */
    public final static String QUERY_DR_KEY = "QDR=";

	/// the maximum number of characters in the sessionID
	private final static int MAXSESSIONIDLEN = 34;

	/// the maximum number of digits in the purchaseAmount.
	private final static int MAXAMOUNTLEN = 10;

	/// the maximum number of characters in the locale string
	private final static int MAXLOCALELEN = 5;
	
	/// the Client's return URL
	private String m_clientReturnURL;
	
	/// the Payment Page's HTML from the merchant
	private String m_paymentPageHTML;

    /// the transactions has to be delayed or not 
    private boolean m_delayedTrans;
    
    /**
     * May be null. When it is, toString serializes no table.
     */
    private Hashtable m_extraParams;
    
    // Indicates whether this is a Digital Order or a Query DR
    private String m_digitalOrderKey;
	
	/// constructor
	protected DigitalOrder() { /* nop */ }

	/// constructor
	protected DigitalOrder (
		String	version,
		String	sessionId,
		String	merchantId,
		int		purchaseAmount,
		String	ticketNumber,
		Long	recurringOrderReferenceTransNumber) throws QsiException 
    {
        super(version, sessionId, merchantId, purchaseAmount, ticketNumber, recurringOrderReferenceTransNumber);
	}
    
     /// returns the delayedTrans field
    public boolean isDelayedTrans() {
        return m_delayedTrans;
    }
    
    /// returns the m_clientReturnURL field
	 public String getClientReturnURL() {
		 return m_clientReturnURL;
	 }
	
	/// returns the m_paymentPageHTML field
	public String getPaymentPageHTML() {
		return m_paymentPageHTML;
	}

	 // returns extraParams Hashtable
	  public Hashtable getExtraParams(){
		  return m_extraParams;
	  }
	  
	  // this returns string either "DO=" "QDR"
	  public String getDigitalOrderKey(){
		  // Holds "DO=" or "QDR=" when set by ClientSideDigitalOrder, and null until some caller
		  // sets it.
		  return m_digitalOrderKey;
	  }
    
    /// method to set the delayedTrans field
	  public void setDelayedTrans(boolean delayed) {
	     m_delayedTrans = delayed;
	  }
	
	  // method to set extraParams in Hashtable
	  public void setExtraParams(Hashtable extraParams){
		  m_extraParams = extraParams;
	  }
	  
	  // sets the digital order key ("DO=" or "QDR=")
	  public void setDigitalOrderKey(String key){
		  m_digitalOrderKey = key;
	  }
	  
	/// method to set the m_clientReturnURL
	 public void setClientReturnURL(String url) {
		 m_clientReturnURL = url;
	 }

	 /// method to set the m_paymentPageHTML
	  public void setPaymentPageHTML(String html) {
		  m_paymentPageHTML = html;
	  }
	 

	/// checks if the object is still valid
	public boolean validate() throws DOParameterException{
		// Throws NullPointerException if the session ID or the locale is null. A session ID may
		// have at most 34 characters.
		if (getSessionId().length() > MAXSESSIONIDLEN)
			throw new DOParameterException(
				QsiError.BADDO_SESSIONID,
				getSessionId());
		// Limits the decimal text, sign included, to 10 characters. For example, 2147483647 has 10
		// characters and passes, while -2147483648 has 11 and fails.
		if (Integer.toString(getPurchaseAmount()).length() > MAXAMOUNTLEN)
			throw new DOParameterException(
				QsiError.BADDO_AMOUNT,
				Integer.toString(getPurchaseAmount()));
		// For example, "en_GB" has 5 characters and passes, while "no_NO_NY" has 8 and fails.
		if (getLocale().toString().length() > MAXLOCALELEN)
			throw new DOParameterException( QsiError.BADDO_LOCALE, getLocale().toString());
		// Either returns true or throws; it never returns false.
		return true;
	}

   
	/// \returns this object's String representation
	public String toString() {
		// Layout: version|sessionId|merchantId|amount|locale|returnURL|pageHTML|extraParams. A
		// null locale, URL or HTML leaves that field empty but keeps its separator.
		StringBuffer buff = new StringBuffer();
		buff.append(getVersion()).append(SEP);
		buff.append(getSessionId()).append(SEP);
		buff.append(getMerchantId()).append(SEP);
		buff.append(getPurchaseAmount()).append(SEP);
		if (getLocale() != null)
			buff.append(getLocale());
		buff.append(SEP);
		if (getClientReturnURL() != null)
		    buff.append(getClientReturnURL());
		buff.append(SEP);
		if (getPaymentPageHTML() != null)
		    buff.append(getPaymentPageHTML());
		buff.append(SEP) ;
	     // The extra parameters are serialized and URL-encoded as the last field.
		try{
		ByteArrayOutputStream sw = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( sw );
		// The ObjectOutputStream constructor writes the stream header, so the last field is not
		// empty even when there are no extra params.
		ObjectOutputStream oos = new ObjectOutputStream( dos );

		if(getExtraParams() != null)
	            oos.writeObject(getExtraParams());

		byte [] result = sw.toByteArray();
		m_log.debug("DO.toString() result.length():"+ result.length);
		buff.append( QsiUrlEncoder.encode(result));
		} catch (Exception e) {
		// On failure the last separator is already in place, so the string ends with an empty
		// extra-params field.
		m_log.debug("DO.toString() exception:"+ e);
		}
		return new String(buff);
	}

	// for digital order the Kid is not required
	public  String getKeyId(){
		// Always returns this fixed text.
		return "not required in the PaymentClient";
	}

	// needed for the logging
    private static final LoggingDelegate m_log =
    Logging.getInstance().getDelegate(DigitalOrder.class);
    
} // End of Class
