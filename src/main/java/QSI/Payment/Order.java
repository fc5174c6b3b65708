package QSI.Payment;

import QSI.PaymentServer.Merchant.MerchantStatement;

import com.brilatia.utility.QsiError;
import com.brilatia.utility.QsiException;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Root object used by actions. 
 **/
public class Order extends MerchantStatement 
{
	private static final LoggingDelegate m_log = Logging.getInstance().getDelegate( Order.class );
	
	//Constants
	protected static final TimeZone GMT_ZONE = TimeZone.getTimeZone( "GMT" );

	/**
   	 * Maximum order number length
     */
	public static final int MAX_PURCHASECARD_ORDER_NO_LENGTH = 12;

	/**
   	 * Maximum reference number length
     */
	public static final int MAX_PURCHASECARD_REF_NO_LENGTH = 25;

	/**
	 * Maximum commodity code length
     */
	public static final int MAX_COMMODITY_CODE_LENGTH = 4;

	/**
	 * Maximum ticket number length
	 */
	public static final int MAX_TICKET_NO_LENGTH = 30;

	/**
	 * Maximum Street1 number length
	 */
	public static final int MAX_AVS_STREET1_LENGTH = 20;

	/**
	 * Maximum City length
	 */
	public static final int MAX_AVS_CITY_LENGTH = 22;

	/**
	 * Maximum State/Province length
	 */
	public static final int MAX_AVS_STATEPROV_LENGTH = 30;

	/**
	 * Maximum Post/Zip code length
	 */
	public static final int MAX_AVS_POSTCODE_LENGTH = 9;

	/**
	 * Maximum Country code length
	 */
	public static final int MAX_AVS_COUNTRY_LENGTH = 3;

 	/**
     * Recurring order key
     */
	public static final String RECURRING = "recurring";

	//Data Members
	/**
	 *  Order version no
	 */
	private String m_version;
	
	/**
	 * Order ticket number
	 */
	private String m_ticketNo;

	/**
	 * Purchase Card commodity code
	 */
	private String m_pcCommodity;
	
	/**
	 * Recurring financial transaction
	 */
	private boolean m_recurTrans;
	
	/**
	 * Recurring period  
	 */
	private String m_recurPeriod;
	
	/**
	 * Number of recurring repeat
	 */
	private Integer m_recurRepeat;
	
	/**
	 * Recurring reference transaction number 
	 */
	private Long m_recurRefTXNo;

	/**
	 * By default, don't do AVS
	 */
	private boolean m_avsRequired = false;

	/**
	 * Merchant transaction source
	 */
	private String m_merchTXSource = null;

	/**
	 * Merchant transaction reference
	 */
	private String m_merchantTxnRef = null;
	
	/**
	 * Card number
	 */
	private String m_cardNumber;
	
	/**
	 * Card Expiry date
	 */
	private String m_cardExpiry;
	
	/**
	 * Card Type
	 */
	private String m_cardType;
	
	/**
	 * Card security code
	 */
	private String m_secureCode;
	
	/**
	 * Card issue no
	 */
	private String m_issueNo;

	/**
	 * Card from merchant
	 */
	private boolean m_cardFromMerchant;

	/**
	 * Default constructor.
	 */
	protected Order() {
	}

	/**
	 * Order version to use constructor.
	 *
	 * @param version Order version to use.
	 * @param sessionId Session id (order number)
	 * @param merchantId Merchant id
	 * @param purchaseAmount Purchase amount in minor currency units
	 * @param ticketNumber Ticket number
	 * @param recurringOrderReferenceTransNumber Reference transaction number of a recurring order, or null
	 * @exception QsiException
	 */
	public Order( String version, 
			String sessionId,
			String merchantId,		   
			int purchaseAmount,
			String ticketNumber, 
			Long recurringOrderReferenceTransNumber
		)
		throws QsiException {
		
		super();
		setVersion( version );
		setSessionId( sessionId );
		// A null merchantId throws NullPointerException. Upper-casing uses the default locale.
		setMerchantId( merchantId.toUpperCase() );
		// Minor units, e.g. 1050 for 10.50 in a two-decimal currency.
		setPurchaseAmount(purchaseAmount);
		// This may throw QsiException after the earlier fields are set. The constructor then fails
		// as a whole.
		setTicketNo( ticketNumber);
		
		// set recurring transaction data members on transaction
		if ( recurringOrderReferenceTransNumber != null ) {
			m_recurTrans = true;
			m_recurRefTXNo = recurringOrderReferenceTransNumber;
		}
	}

	/**
	 *  Returns the m_version.
	 * @return String
	 */
	public String getVersion() {
		return m_version;
	}

	/**
	 *  Returns the customer reference number, always null.
	 * @return String
	 */
	public String getCustomerReferenceNo() {
		// Always null in this class.
		return null;
	}

	/**
	 * Returns the m_ticketNo.
	 * @return String
	 */
	public String getTicketNumber() {
		return m_ticketNo;
	}

	/**
	 * Returns the m_pcCommodity.
	 * @return String
	 */
	public String getCommodityCode() {
		return m_pcCommodity;
	}

	/**
	 * Returns AVS required or not
	 * @return boolean
	 */
	public boolean isAVSRequired() {
		return m_avsRequired;
	}

	/**
	 * Returns the recurring transaction flag.
	 * @return boolean
	 */
	public boolean isRecurringOrder() {
		return m_recurTrans;
	}

	/**
	 * Returns cardFromMerchant.
	 * @return boolean
	 */
	public boolean isCardFromMerchant() {
		return m_cardFromMerchant;
	}

	/**
	 * Returns m_recurPeriod.
	 * @return String
	 */
	public String getRecurPeriod()
	{
		return m_recurPeriod;
	}
	
	/**
	 * Returns m_recurRepeat.
	 * @return Integer
	 */
	public Integer getRecurRepeat()
	{
		return m_recurRepeat;
	}
	
	
	/**
	 * Returns m_recurRefTXNo.
	 * @return Long
	 */
	public Long getRecurringReferenceTransactionNumber()
	{
		return m_recurRefTXNo;
	}

	/**
	 * Returns the cardNumber.
	 * @return String
	 */
	public String getCardNumber() {
		return m_cardNumber;
	}

	/**
	 * Returns the cardExpiry.
	 * @return String
	 */	
	public String getCardExpiry() {
		return m_cardExpiry;
	}

	/**
	 * Returns the cardFromMerchant flag.
	 * @return boolean
	 */	
	public boolean getCardFromMerchant() {
		return m_cardFromMerchant;
	}

	/**
	 * Returns the secure code.
	 * @return String
	 */	
	public String getSecureCode() {
		return m_secureCode;
	}

	/**
	 * Returns the issue no.
	 * @return String
	 */	
	public String getIssueNo() {
		return m_issueNo;
	}

	/**
	 * Returns the Merchant Transaction Source Indicator.
	 * @return String
	 */
	public String getMerchTXSource() {
		return m_merchTXSource;
	}

   public String getMerchantTxnRef() {
      return m_merchantTxnRef;
   }

	
	/**
	 * Sets the m_version.
	 * @param version The m_version to set
	 */
	public void setVersion( String version ) {
		m_version = version;
	}	

	/**
	 * Sets the m_ticketNo.
	 * @param ticketNo The m_ticketNo to set
	 */
	public void setTicketNo( String ticketNo ) throws QsiException{
		// Null skips the check and is stored. With the limit of 30, a 30-char ticket is accepted
		// and 31 throws. On a throw, the old value is kept.
		if ( !( ticketNo == null) && ( ticketNo.length() > MAX_TICKET_NO_LENGTH ) ) {
			throw new QsiException( QsiError.BADCARDTICKETNO, "Ticket number too long" );
		}
		m_ticketNo = ticketNo;
	}	

	/**
	 * Sets the m_pcCommodity.
	 * @param commodityCode The m_pcCommodity to set
	 */
	public void setCommodityCode( String commodityCode ) throws QsiException{
		// Limit 4: "1234" is accepted, "12345" throws and leaves the old value. Null is stored.
		if ( !(commodityCode == null) && ( commodityCode.length() > MAX_COMMODITY_CODE_LENGTH ) ) {
			throw new QsiException( QsiError.BADCARDCOMMODITYCODE, "Commodity code too long" );
		}
		m_pcCommodity = commodityCode;
	}	

	/**
	* Recurring Transaction ? yes or no
	* @param flag
	*/
	public void setRecurringTransaction( boolean flag ) {
		// Independent of m_recurRefTXNo. Unlike the constructor, this sets the flag without a
		// reference number.
		m_recurTrans = flag;
		m_log.debug( "Set m_recurTrans=" + m_recurTrans  );
	}

	/**
	* Sets the recurring reference transaction number
	* @param recurRefTxNo
	*/
	public void setRecurTransNo( Long recurRefTxNo ) {
		m_recurRefTXNo = recurRefTxNo;
		m_log.debug( "Set m_recurRefTXNo=" + m_recurRefTXNo  );
	}


	/**
	 * Set Recurring period, stored in lower case
	 * @param recurPeriod
	 */
	public void setRecurPeriod( String recurPeriod ) {
		// A null argument throws NullPointerException. Lower-casing uses the default locale, e.g.
		// "MONTHLY" is stored as "monthly".
		m_recurPeriod = recurPeriod.toLowerCase();
		m_log.debug( "Set m_recurPeriod=" + m_recurPeriod );
	}

	/**
	 * Set number of times recurring transaction should repeat
	 * @param recurRepeat
	 */
	public void setRecurRepeat( Integer recurRepeat ) {
		m_recurRepeat = recurRepeat;
		m_log.debug( "Set m_recurRepeat=" + m_recurRepeat );
	}

	/**
	 * Sets the cardNumber.
	 * @param cardNumber The cardNumber to set
	 */
	public void setCardNumber( String cardNumber )
	{
		m_cardNumber = cardNumber;
		// Only the length is logged, e.g. "16", never the number itself.
		m_log.debug( "Set cardNumber.length()=" + (cardNumber != null ? "" + cardNumber.length() : "null") );
	}

	/**
	 * Sets the cardExpiry.
	 * @param cardExpiry The cardExpiry to set
	 */
	public void setCardExpiry( String cardExpiry )
	{
		m_cardExpiry = cardExpiry;
		m_log.debug( "Set cardExpiry=" + cardExpiry );
	}

	/**
	 * Sets the cardType.
	 * @param cardType The cardType to set
	 */
	public void setCardType( String cardType ) {
		m_cardType = cardType;
		m_log.debug( "Set cardType=" + m_cardType );
	}

	/**
	 * Sets the secureCode.
	 * @param secureCode
	 */
	public void setSecureCode( String secureCode ) {
		m_secureCode = secureCode;
		// Only the fact of setting is logged, never the value.
		m_log.debug( "Set secureCode" );
	}

	/**
	 * Sets the issueNo.
	 * @param issueNo The Issue no to set
	 */
	public void setIssueNo( String issueNo )
	{
		m_issueNo = issueNo;
		m_log.debug("Set issueNo="+m_issueNo);
	}	
	/**
	 * Set AVS required or not
	 */
	public void setAVSRequired( boolean avsRequired ) {
		m_avsRequired = avsRequired;
		m_log.debug( "Set AVS required=" + m_avsRequired );
	}

	/**
	 * Sets the Merchant Transaction Source Indicator
	 * @param txSource String
	 */
	public void setMerchTXSource ( String txSource ) {
		m_merchTXSource = txSource;
		m_log.debug( "Order - Merchant transaction source = " + m_merchTXSource );
	}

	/**
	 * Sets the Merchant Transaction Reference
	 * @param merchantTxnRef String
	 */
	public void setMerchantTxnRef ( String merchantTxnRef ) {
		m_merchantTxnRef = merchantTxnRef;
		m_log.debug( "Order - Merchant transaction reference = " + m_merchantTxnRef );
	}

	/**
	* Set cardFromMerchant.
	* @param cardFromMerchant
	*/
	public void setCardFromMerchant(boolean cardFromMerchant)
	{
		m_cardFromMerchant = cardFromMerchant;
		m_log.debug("Set cardFromMerchant="+m_cardFromMerchant);
	}

	/**
	 * Set the purchase card Order Number.
	 * For purchase card transactions, order no. is identified by 
	 * the SessionId field
	 * @param merchantOrderNo Order Number
	 */
	public void setOrderNumber( String merchantOrderNo ) throws QsiException
	{
		// Limit 12: a 13-char number throws before the session id changes. Null skips the check.
		if ( ( merchantOrderNo != null) && ( merchantOrderNo.length() > MAX_PURCHASECARD_ORDER_NO_LENGTH)) {
			throw new QsiException(QsiError.BADCARDPCORDERNO, "Purchasecard order number too long");
		}
		// The order number shares storage with the session id and replaces the one set by the
		// constructor.
		setSessionId(merchantOrderNo);
	}
	
	/**
	 * Get a short date string for a Calendar in the given locale and time zone
	 */
	public static String getDateString( Calendar cal, Locale l, TimeZone tz )
	{
		// This changes the caller's Calendar time zone as a side effect. The instant stays the
		// same.
		cal.setTimeZone( tz );
		DateFormat fmt = DateFormat.getDateInstance( DateFormat.SHORT, l );
		// The formatter converts with its own zone, so the date depends on tz. For example, 23:30
		// GMT formats as the next day in GMT+10.
		fmt.setTimeZone( tz );
		return fmt.format( cal.getTime() );
	}

	private static boolean isEmpty(String str)
	{
		// Null, "" and whitespace-only strings such as "  " count as empty.
		return str==null || str.trim().length()<1;
	}
}
