package PaymentClient.Command;

import PaymentClient.Command.proxy.PaymentServerProxy;
import PaymentClient.Command.sender.CommandSender;
import PaymentClient.Command.sender.HttpCommandSender;
import PaymentClient.messages.DigitalOrder;
import PaymentClient.messages.DigitalOrderWrapper;
import PaymentClient.messages.DigitalReceipt;
import PaymentClient.messages.DigitalReceiptWrapper;

import QSI.PaymentServer.SSL.ClientSideDigitalOrder;
import QSI.PaymentServer.SSL.MalformedDRException;
import QSI.QSISecurity.SecureDocument;

import com.brilatia.utility.QsiError;
import com.brilatia.utility.Version;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;
import com.brilatia.utility.logging.NullMessageType;

import java.net.ConnectException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A parent class for other command implementations that have functionality in
 * common. Should not be subclassed directly outside of package.
 * 
 */
public abstract class CommandBase {

	/** Captures the default servlet to send transactions to */
	public static final String PAYMENT_SERVLET = "pay";

	public static final String DIRECT_PAYMENT_SEND = "dps";

	public static final String DR_EQUALS = "DR=";

	public static final String ERROR_EQUALS = "ERROR=";

	/**
	 * Static: each constructor replaces it, so every instance uses the version given to the newest
	 * one.
	 */
	protected static Version VERSION = null;

	/**
	 * Logging instance
	 */
	private static LoggingDelegate m_log = Logging.getInstance().getDelegate(
			CommandBase.class);

	/**
	 * Captures the type of command this command will execute
	 */
	private int m_type = 0;

	/**
	 * Holds the extended parameters for this command
	 * 
	 * Values are stored as byte arrays
	 */
	private Hashtable m_params = new Hashtable(16);

	/**
	 * Holds the total number of results available in operation
	 */
	private int m_resultsCount = 0;

	/**
	 * Holds the raw results until they are parsed out
	 */
	private String m_result = "";

	/**
	 * Holds the individual result rows
	 */
	private Vector m_resultSet = new Vector(16);

	private Vector m_resultVector = new Vector(16);

	/**
	 * Holds results as extended fields
	 */
	private Hashtable m_results;

	/**
	 * Holds an enumeration of the results
	 */
	private Enumeration m_resultEnumeration = null;

	/**
	 * Encryption format
	 */
	protected int m_encFormat;

	/**
	 * Indicates that the result is coming from the server and is ciphered so it
	 * will need to be deciphered
	 */
	private boolean m_isCiphered;

	/**
	 * Since the proxy sits between the gateway and each command, they hold a reference to it
	 */
	private PaymentServerProxy m_proxy;

	/**
	 * The object that sends commands to the actual gateway
	 */
	private CommandSender m_commandSender;

	/**
	 * Creates a new empty CommandBase
	 * 
	 * 
	 */
	public CommandBase(Version version, Hashtable results,
			PaymentServerProxy psp, int encFormat) {
		m_results = results;
		m_proxy = psp;
		m_encFormat = encFormat;
		// encryption format 0 means no encryption
		m_isCiphered = (m_encFormat != SecureDocument.ENC_FORMAT_PLAIN);
		VERSION = version;
	}

	/**
	 * Wraps a client-side Digital Order and sends it to the PaymentServer.
	 * 
	 * @param digitalOrder
	 *            The client-side Digital Order to send.
	 * 
	 * @return True once a Digital Receipt without errors has been received.
	 * 
	 * @exception CommandException
	 *                An exception is thrown if any payment errors are encountered, along with the number designating the type of errors
	 */
	public boolean getDigitalReceipt(
			ClientSideDigitalOrder digitalOrder) throws CommandException {
		return getDigitalReceipt(new DigitalOrderWrapper(digitalOrder));
	}

	//--------------------------------------------------------
	/**
	 * Connects to the PaymentServer and performs the operation requested by the DigitalOrder
	 * 
	 * @param digitalOrder
	 *            A DigitalOrder that captures details of an operation submitted to a PaymentServer
	 * 
	 * @return True once a Digital Receipt without errors has been received
	 * 
	 * @exception CommandException
	 *                Thrown if the PaymentServer responded with an error or the
	 *                order could not be sent or the receipt not be read
	 */
	public boolean getDigitalReceipt(DigitalOrder digitalOrder)
			throws CommandException {

		String result = "";

		try {

			result = getCommandSender().sendDigitalOrder(digitalOrder);
			// Checked before decryption so a plain "ERROR=" reply fails at once. The decrypted
			// text is checked again below.
			checkResultForErrors(result);

			// Keeps only the text after the first "DR=". Without "DR=", indexOf gives -1 and the
			// text starts at index 2.
			String cryptedString = result
					.substring(result.indexOf(DR_EQUALS) + DR_EQUALS.length());

			// Now decrypt past DR= if necessary
			String plainString = decryptString(cryptedString);
			m_log.debug("getDigitalReceipt(): Got Receipt",
					NullMessageType.UNSPECIFIED_TYPE);

			// check it again for errors since earlier check may have passed as encrypted
			checkResultForErrors(plainString);
			m_result = plainString;
			m_isCiphered = false;
			return true;// No exceptions were thrown
		} catch (CommandException cex) {
			throw cex;//don't mess with these exceptions - forward to client
		} catch (ConnectException ex) {
			m_log.warn(
					ex.getMessage()
							+ " - Please check the proxy "
							+ "server settings in your Payment Client "
							+ "configuration.",
					NullMessageType.UNSPECIFIED_TYPE);
			throw new CommandException(
					QsiError.PCCMDBASEGETDRRECEIVED, ex);
		} catch (Exception ex) {
			// wrap any other failure in a CommandException
			throw new CommandException(
					QsiError.PCCMDBASEGETDRRECEIVED, ex);
		}

	}

	//-------------------------------------------------------------------------------

	/**
	 * Adds an extended parameter to the command. Overrides any existing value for the key
	 * 
	 * @param thekey
	 *            The String name of the parameter.
	 * @param theValue
	 *            The String value of the parameter; null is sent as an empty value.
	 */
	public void addField(String thekey, String theValue) {
		// A null key is ignored. A null value is stored as an empty byte array, which getField
		// then reads back as null.
		String valueToSend;

		if (thekey != null) {
			valueToSend = "";

			if (theValue != null) {
				valueToSend = theValue;
			}
			m_log.debug("Sending Extended fields as byte array to PS for key : "
					+ thekey, NullMessageType.UNSPECIFIED_TYPE);
			// Stored as bytes in the platform default charset. getField decodes them with the same
			// charset.
			m_params.put(thekey, valueToSend.getBytes());
		}
	}

	public void clearFields() {
		m_params.clear();
	}

	public abstract boolean nextResult();

	//--------------------------------------------------------
	/**
	 * This attribute represents the total number of results returned for the last operation on this object.
	 * 
	 * @return The int number of results returned for the last operation
	 */
	public int getResultsCount() {
		return m_resultsCount;
	}

	public Enumeration getResultEnumeration() {
		return m_resultEnumeration;
	}

	public Vector getResultSet() {
		return m_resultSet;
	}

	/**
	 * This overrideable method returns a CommandSender that sends the DigitalOrder to the PaymentServer.
	 */
	protected CommandSender createCommandSender(
			PaymentServerProxy paymentServerProxy) {
		return new HttpCommandSender(paymentServerProxy, m_encFormat);
	}

	//--------------------------------------------------------
	/**
	 * Retrieves the extended parameter with the name specified
	 * 
	 * @param theKey
	 *            The String name of the parameter to retrieve a value from.
	 * 
	 * @return The value as a String. Returns null if there is no value associated with the given name
	 */
	protected String getField(String theKey) {

		if (theKey == null) {
			return null;
		}

		// Values may be String or byte[], since getParams exposes the live table. Any other type
		// fails the cast.
		Object obj = m_params.get(theKey);

		if (obj == null) {
			return null;
		}

		if (obj instanceof String) {
			return (String) obj;
		}

		if (((byte[]) obj).length == 0) {
			return null;
		}

		return new String((byte[]) obj);
	}

	protected Hashtable getParams() {
		return m_params;
	}

	protected void setType(int type) {
		m_type = type;
	}

	protected int getType() {
		return m_type;
	}

	protected void setResult(String theResult) {
		m_result = theResult;
	}

	protected String getResult() {
		return m_result;
	}

	//--------------------------------------------------------
	/**
	 * Sets the number of results that will be returned from the next operation on this instance.
	 * 
	 * @param resultsCount
	 *            the number of results that will be returned.
	 */

	protected void setResultsCount(int resultsCount) {
		m_resultsCount = resultsCount;
	}

	//--------------------------------------------------------
	/**
	 * Adds field information to the result. Overrides any existing nodes and cannot be undone
	 * 
	 * @param theKey
	 *            The String name of the result to add to the node.
	 * @param theValue
	 *            The String value of the result to add to the node.
	 */

	protected void addFieldToResults(Object theKey, Object theValue) {
		// Null becomes "" because Hashtable does not accept null values. A null key still throws.
		m_results.put(theKey, theValue == null ? ""
				: theValue);
	}

	protected void clearResults() {
		m_results.clear();
	}

	//--------------------------------------------------------
	protected Vector getResultVector() {
		return m_resultVector;
	}

	//--------------------------------------------------------
	protected void resetResultEnumeration() {
		m_resultEnumeration = m_resultVector.elements();
	}

	//--------------------------------------------------------
	protected String getTargetURL() {
		return m_proxy.getPaymentServerURL().toExternalForm();
	}

	//--------------------------------------------------------
	protected String getTargetPayURL() {
		return m_proxy.getPaymentServerPayURL().toExternalForm();
	}

	protected boolean isCiphered() {
		return m_isCiphered;
	}

	protected CommandSender getCommandSender() {
		// Created once, on first use, by the overridable factory. Later changes to the proxy are
		// not seen.
		if (m_commandSender == null) {
			m_commandSender = createCommandSender(m_proxy);
		}
		return m_commandSender;
	}

	/**
	 * Check if the PaymentServer responded with an unciphered error message
	 * 
	 * @param theResult
	 *            The String to check
	 * @exception CommandException
	 *                An exception is thrown if any payment errors are encountered, along with the number designating the type of errors
	 */
	void checkResultForErrors(String theResult) throws CommandException {
		// Everything after the first "ERROR=" becomes the message. For example, "ERROR=Bad
		// merchant" gives "Bad merchant".
		int errorIndex = theResult.indexOf(ERROR_EQUALS);
		if (errorIndex != -1) {
			String error = theResult.substring(errorIndex
					+ ERROR_EQUALS.length());
			m_log.error("PaymentServer responded with: " + error,
					NullMessageType.UNSPECIFIED_TYPE);
			throw new CommandException(
					QsiError.PCCMDBASEGETDRRECEIVED, error);
		}
	}

	/**
	 * Decrypt a DR passed to the method without the DR= text
	 * 
	 * @param theString
	 *            The String to decrypt
	 * @return The decrypted String
	 */
	String decryptString(String theString) throws MalformedDRException {
		String plainString = null;
		// Recomputed from the format on each call, so it is set again after getDigitalReceipt
		// clears it.
		m_isCiphered = (m_encFormat != SecureDocument.ENC_FORMAT_PLAIN);
		if (m_isCiphered) {
			// Drops everything up to and including the first '='. With no '=', indexOf gives -1
			// and the whole string is kept.
			String cryptedString = theString.substring(theString.indexOf("=") + 1);
			DigitalReceipt receipt = new DigitalReceiptWrapper(cryptedString,
					true, m_encFormat);
			plainString = receipt.getDecryptedData();
		} else {
			plainString = theString;
		}
		return plainString;
	}

} // end CommandBase
