/*
 * AdminCommand turns merchant administration requests (capture, refund, voids, reconciliation,
 * history queries and receipt lookup) into a DigitalOrder of extended fields, sends it through
 * CommandBase and caches the receipt that comes back. Each public request method stores the logon
 * fields and its own fields, then calls doAdmin with a numeric type code. createAdminCommandHelper
 * maps that code to a helper that holds a result key and fills the result rows as one row or as
 * several. After a successful send, nextResult copies the cached receipt into the shared results
 * table, and it does so only once. Fields stay in the parameter table from one call to the next,
 * because nothing here clears them.
 */
package PaymentClient.Command;

import PaymentClient.Command.proxy.PaymentServerProxy;
import PaymentClient.messages.DigitalOrder;
import PaymentClient.messages.DigitalOrderWrapper;
import PaymentClient.messages.DigitalReceipt;
import PaymentClient.messages.DigitalReceiptWrapper;

import com.brilatia.utility.QsiError;
import com.brilatia.utility.QsiLocale;
import com.brilatia.utility.Version;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;
import com.brilatia.utility.logging.NullMessageType;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class AdminCommand extends CommandBase {
	/**
	 * The type codes are sent as the "param" field and select the helper. PURCHASE, ORDER and
	 * RECEIPT have no case in createAdminCommandHelper, so they fall to the "Unknown.Result"
	 * helper. RECEIPT is also the value doAdmin passes to setType after a reply arrives.
	 */
	public static final int CAPTURE = 1;

	public static final int REFUND = 2;

	public static final int VOIDCAPTURE = 3;

	public static final int VOIDREFUND = 4;

	public static final int RECONCILIATION = 5;

	public static final int RECONCILIATION_DETAIL = 6;

	public static final int RECONCILIATION_HISTORY = 7;
	
	public static final int SHOPPINGTRANSACTION_HISTORY = 10;

	public static final int QUERY_DR = 8;
        
	public static final int LIMITED_SHOPPINGTRANSACTION_HISTORY = 11;

	public static final int FINANCIALTRANSACTION_HISTORY = 20;

	public static final int DATE_FINANCIALTRANSACTION_HISTORY = 21;

	public static final int PURCHASE = 99;

	public static final int VOIDPURCHASE = 100;

	public static final int ORDER = 101;

	public static final int RECEIPT = 102;

	private static final LoggingDelegate LOG = Logging.getInstance()
			.getDelegate(AdminCommand.class);

	public AdminCommand(Version version, Hashtable results, PaymentServerProxy psp,
			int encFormat) {
		super(version, results, psp, encFormat);
	}

	//Current AdminCommandHelper instance that is alive.
	private AdminCommandHelper m_curAdminCommand = null;

	//Current DigitalReceipt instance that is being processed by AdminCommandHelper.
	private DigitalReceipt m_dr = null;

	/**
	 * Any code reaches the server, because unmatched codes still get a single-row helper. For
	 * example, CAPTURE (1) is sent as param "1", and its text is later stored under
	 * "Capture.Result".
	 */
	public boolean doAdmin(int commandType) throws CommandException {
		return doAdmin(createAdminCommandHelper(commandType));
	}

	/**
	 * Copies the cached receipt into the results table and stores its text under the helper's key
	 * and under "DigitalReceipt.Result". Returns false when no admin command has built an
	 * enumeration, when it holds no elements, or once its receipt has been read.
	 */
	public boolean nextResult() {

		Enumeration results = getResultEnumeration();
		if (results != null) {
			// The enumeration is never advanced here, so the null check on m_dr is what ends
			// iteration.
			boolean hasResults = results.hasMoreElements() && m_dr != null;
			if (hasResults) {
				// This call clears the whole shared results table before it refills it, so entries
				// from earlier calls are lost.
				addDigitalReceiptResults(m_dr);
				Hashtable ext = m_dr.getExtendedFields();
				// Clearing the cached receipt makes the next call return false even though the
				// enumeration still has elements.
				m_dr = null;
				// The text used falls back in order: the "DigitalReceipt.Result" extended field,
				// then "DigitalReceipt.ERROR", then the extended-field table's toString.
				String extFields = (String) ext.get("DigitalReceipt.Result");
				if (extFields == null) {
					extFields = (String) ext.get("DigitalReceipt.ERROR");
					if (extFields == null)
						extFields = ext.toString();

				}
				
				// The same text is stored under the command-specific key (for example
				// "Refund.Result") and under the generic key. Callers can read either one.
				String key = m_curAdminCommand.getKey();
				addFieldToResults(key, extFields);
				addFieldToResults("DigitalReceipt.Result", extFields);
			}
			return hasResults;
		}
		return false;
	}

	/**
	 * The amount is sent as a decimal string of the integer argument, so 1250 becomes "1250". The
	 * return value comes from doAdmin.
	 */
	public boolean doAdminCapture(String merchant,
			long transNo, int amountInBasics, String user, String password)
			throws CommandException {
		saveLogonDetails(merchant, user, password);
		addField("TransNo", Long.toString(transNo));
		addField("Amount", Integer.toString(amountInBasics));
		return doAdmin(CAPTURE);
	}

	public boolean doAdminRefund(String merchant,
			long transNo, int amountInBasics, String user, String password)
			throws CommandException {
		saveLogonDetails(merchant, user, password);
		addField("TransNo", Long.toString(transNo));
		addField("Amount", Integer.toString(amountInBasics));
		return doAdmin(REFUND);
	}

	public boolean doAdminVoidCapture(String merchant, long transNo, String user, String password)
			throws CommandException {
		saveLogonDetails(merchant, user, password);
		addField("TransNo", Long.toString(transNo));
		return doAdmin(VOIDCAPTURE);
	}

	public boolean doAdminVoidPurchase(String merchant, long transNo, String user, String password)
	throws CommandException {
		saveLogonDetails(merchant, user, password);
		addField("TransNo", Long.toString(transNo));
		return doAdmin(VOIDPURCHASE);
	}

	public boolean doAdminVoidRefund(String merchant, long transNo, String user, String password)
	throws CommandException {
		saveLogonDetails(merchant, user, password);
		addField("TransNo", Long.toString(transNo));
		return doAdmin(VOIDREFUND);
	}

	/**
	 * The return value of doAdmin is discarded here. The receipt is read afterwards through
	 * nextResult.
	 */
	public void queryDR(String theMerchantId, String theMerchantTxnRef,
			String theUser, String thePassword) throws CommandException {
		saveLogonDetails(theMerchantId, theUser, thePassword);
		addField("MerchTxnRef", theMerchantTxnRef);
		doAdmin(QUERY_DR);
	}

	public boolean doAdminFinancialTransactionHistory(
			String merchant, long transNo, String user, String password)
			throws CommandException {
		saveLogonDetails(merchant, user, password);
		addField("TransNo", Long.toString(transNo));
		return doAdmin(FINANCIALTRANSACTION_HISTORY);
	}

	/**
	 * This overload differs from the transaction-number one by its date range. It sends code 21
	 * instead of 20, but both use the same result key.
	 */
	public boolean doAdminFinancialTransactionHistory(
			String merchant, String startDate, String endDate, String user,
			String password) throws CommandException {
		saveLogonDetails(merchant, user, password);
		addField("StartDate", startDate);
		addField("EndDate", endDate);
		return doAdmin(DATE_FINANCIALTRANSACTION_HISTORY);
	}


	public boolean doAdminShoppingTransactionHistory(
			String merchant, String startDate, String endDate, String user,
			String password) throws CommandException {
		saveLogonDetails(merchant, user, password);
		addField("StartDate", startDate);
		addField("EndDate", endDate);
		return doAdmin(SHOPPINGTRANSACTION_HISTORY);
	}

	/**
	 * LastTransNum and MaxTrans are sent as decimal strings. Results land under the same key as
	 * the unlimited shopping history.
	 */
	public boolean doAdminLimitedShoppingTransactionHistory(
			String merchant, String startDate, String endDate, long lastTransNum, int maxTrans, 
			String user, String password) throws CommandException {
		saveLogonDetails(merchant, user, password);
		addField("StartDate", startDate);
		addField("EndDate", endDate);
		addField("LastTransNum", Long.toString(lastTransNum));
		addField("MaxTrans", Integer.toString(maxTrans));
		return doAdmin(LIMITED_SHOPPINGTRANSACTION_HISTORY);
	}
	public boolean doAdminReconciliation(String merchant, String user,
			String password) throws CommandException {
		saveLogonDetails(merchant, user, password);
		return doAdmin(RECONCILIATION);
	}

	public boolean doAdminReconciliationDetail(String merchant,
			int batchNo, String user, String password) throws CommandException {
		saveLogonDetails(merchant, user, password);
		addField("BatchNo", Integer.toString(batchNo));
		return doAdmin(RECONCILIATION_DETAIL);
	}

	public boolean doAdminReconciliationHistory(
			String merchant, String startDate, String endDate, String user,
			String password) throws CommandException {
		saveLogonDetails(merchant, user, password);
		addField("StartDate", startDate);
		addField("EndDate", endDate);
		return doAdmin(RECONCILIATION_HISTORY);
	}


	/**
	 * The order built here carries every field added so far, plus "command" and "param". The
	 * helper is stored before the send so that nextResult can later read its key.
	 */
	boolean doAdmin(AdminCommandHelper adminCommand) throws CommandException {
		LOG.debug("AdminCommand.doAdmin() - Start",
				NullMessageType.UNSPECIFIED_TYPE);
		boolean foundResult = false;

		try {
			// The count is zeroed first, so it stays 0 if the send throws.
			setResultsCount(0);
			m_curAdminCommand = adminCommand;
			LOG.debug("Creating DO with Extended Parameters",
					NullMessageType.UNSPECIFIED_TYPE);
			addField("command", "admin");
			addField("param", Integer.toString(adminCommand.getType()));

			String merchantID = getField("Merchant");
			String sessionID = "";
			// SessionID is optional. When it was never added, or was added as null or empty,
			// getField returns null and an empty session id is sent.
			String paramSessionId = getField("SessionID");
			if (paramSessionId != null) {
				sessionID = paramSessionId;
			}
			DigitalOrder order = new DigitalOrderWrapper(VERSION,
					sessionID, merchantID, 1, new QsiLocale("en"),
					"DR_URL", "", getParams());
			
			// The order uses the same encryption format that the receipt wrapper below is given.
			order.setEncryptionFormat(m_encFormat);
			
			LOG.debug(
					"Sending Administration Command to Server - merchantID: "
							+ merchantID, NullMessageType.UNSPECIFIED_TYPE);
			foundResult = getDigitalReceipt(order);
			if (foundResult) {
				LOG.debug("Retrieving Result(s)",
						NullMessageType.UNSPECIFIED_TYPE);
				// isCiphered() is false at this point, because getDigitalReceipt clears the flag
				// after it decrypts successfully. The wrapper therefore parses plain text.
				m_dr = new DigitalReceiptWrapper(getResult(),isCiphered(),m_encFormat);
				
				LOG.debug("[AdminCommand] result from Payment Server, " + getResult(), NullMessageType.UNSPECIFIED_TYPE);

				//Used cached DigitalReceipt to build the result
				setType(AdminCommand.RECEIPT);
				// Both row containers are emptied, and then the receipt object goes in as the
				// first element of the result vector. The helper appends its rows after it.
				getResultVector().removeAllElements();
				getResultSet().removeAllElements();
				getResultVector().addElement(m_dr);

				resetResultEnumeration();

				adminCommand.doResults();
			}

		} catch (Exception ex) {
			// Every failure is rewrapped, including a CommandException from getDigitalReceipt,
			// whose message is carried into the new exception.
			throw new CommandException(ex);
		}
		LOG.debug("AdminCommand.doAdmin() - End",
				NullMessageType.UNSPECIFIED_TYPE);
		// The method returns true whenever no exception escaped. getDigitalReceipt either returns
		// true or throws.
		return true;
	}

	void saveLogonDetails(String merchant, String user,
			String password) throws CommandException {
		// A null or empty merchant is rejected before any logon field is stored. A null user or
		// password is stored as an empty value by addField.
		if (merchant == null || merchant.equals(""))
			throw new CommandException(QsiError.BADMERCHANTID);
		addField("Merchant", merchant);
		addField("User", user);
		addField("Password", password);
	}

	/**
	 * After doAdmin, the result vector holds the receipt followed by the raw reply string, while
	 * the result set holds only the raw string.
	 */
	void doSingleRowResult() {
		//The result vector is a single row because result size needs to be consistent!!
		setResultsCount(1);
		getResultVector().addElement(getResult());
		getResultSet().addElement(getResult());

		resetResultEnumeration();
	}

	void doMultiRowResults() {

		//The result vector is multiple rows that represents an entire results set.
		StringTokenizer tokens = null;
		Hashtable ext = m_dr.getExtendedFields();
		// The error text takes precedence, so a reply that has both keys produces rows from
		// "DigitalReceipt.ERROR".
		if (ext.containsKey("DigitalReceipt.ERROR")) {
			tokens = new StringTokenizer((String) ext.get("DigitalReceipt.ERROR"), "\n");
		} else if (ext.containsKey("DigitalReceipt.Result")) {
			tokens = new StringTokenizer((String) ext.get("DigitalReceipt.Result"), "\n");
		}

		// With neither key present, no rows are added, and the enumeration is left as doAdmin set
		// it, holding only the receipt.
		if (tokens == null) {
			setResultsCount(0);
			LOG.debug("No Error or Result returned",
					NullMessageType.UNSPECIFIED_TYPE);
			return;
		}

		// For example, "r1\nr2\n" gives a count of 2 and two rows. StringTokenizer skips empty
		// pieces between consecutive newlines.
		setResultsCount(tokens.countTokens());

		while (tokens.hasMoreTokens()) {

			String aResult = tokens.nextToken();

			if (!aResult.equals("")) {
				getResultVector().addElement(aResult);
				getResultSet().addElement(aResult);
			}
		}

		resetResultEnumeration();
	}

	void addDigitalReceiptResults(DigitalReceipt aDigitalReceipt) {
		try {
			//Remove any stale info.
			clearResults();

			addFieldToResults("DigitalReceipt.SessionId", aDigitalReceipt
					.getSessionId());
			addFieldToResults("DigitalReceipt.OrderInfo", aDigitalReceipt
					.getSessionId());
			addFieldToResults("DigitalReceipt.MerchantId", aDigitalReceipt
					.getMerchantId());

			addFieldToResults("DigitalReceipt.AcqResponseCode",
					aDigitalReceipt.getAcqResponseCodeString());
			addFieldToResults("DigitalReceipt.AuthorizeId", aDigitalReceipt
					.getAuthorizeID());
			addFieldToResults("DigitalReceipt.PurchaseAmountInteger", Long
					.toString(aDigitalReceipt.getPurchaseAmount()));
			addFieldToResults("DigitalReceipt.QSIResponseCode",
					aDigitalReceipt.getQSIResponseCodeString());
			addFieldToResults("DigitalReceipt.ReceiptNo", aDigitalReceipt
					.getReceiptNoString());
			// A null locale or similar failure here is caught below. The table is then left only
			// partly filled, and the missing fields are not reported.
			addFieldToResults("DigitalReceipt.Locale", aDigitalReceipt
					.getLocale().toString());

			addFieldToResults("DigitalReceipt.TransactionNo", aDigitalReceipt
					.getTransactionNoString());
			addFieldToResults("DigitalReceipt.BatchNo", aDigitalReceipt
					.getBatchNoString());
			// Keys and values come from two enumerations of the same unmodified Hashtable, which
			// walk the table in the same order. An extended field with the same name as a standard
			// field replaces it.
			Hashtable ext = aDigitalReceipt.getExtendedFields();
			if (ext != null) {
				Enumeration elements = ext.elements();
				Enumeration keys = ext.keys();

				while (keys.hasMoreElements()) {
					Object key = keys.nextElement();
					Object element = elements.nextElement();
					addFieldToResults(key, element);
				}
			}
		} catch (Exception ex) {
			LOG.debug("addDigitalReceiptResults:" + ex,
					NullMessageType.UNSPECIFIED_TYPE);
		}
	}

	/**
	 * History requests get multi-row helpers, and the rest get single-row helpers. Both
	 * shopping-history codes share one key, as do both financial-history codes.
	 */
	public AdminCommandHelper createAdminCommandHelper(int commandType) {
		switch (commandType) {
		case CAPTURE:
			return new SingleRowAdminCommandHelper("Capture.Result",
					commandType);
		case REFUND:
			return new SingleRowAdminCommandHelper("Refund.Result",
					commandType);
		case VOIDCAPTURE:
			return new SingleRowAdminCommandHelper("VoidCapture.Result",
					commandType);
		case VOIDREFUND:
			return new SingleRowAdminCommandHelper("VoidRefund.Result",
					commandType);
		case RECONCILIATION:
			return new SingleRowAdminCommandHelper(
					"Reconciliation.Result", commandType);
		case RECONCILIATION_DETAIL:
			return new SingleRowAdminCommandHelper(
					"ReconciliationDetail.Result", commandType);
		case RECONCILIATION_HISTORY:
			return new MultiRowAdminCommandHelper(
					"ReconciliationHistory.Result", commandType);
		case QUERY_DR:
			return new SingleRowAdminCommandHelper(
					"QueryDR.Result", commandType);
		case SHOPPINGTRANSACTION_HISTORY:
			return new MultiRowAdminCommandHelper(
					"ShoppingTransactionHistory.Result", commandType);
		case LIMITED_SHOPPINGTRANSACTION_HISTORY:
			return new MultiRowAdminCommandHelper(
					"ShoppingTransactionHistory.Result", commandType);
		case VOIDPURCHASE:
			return new SingleRowAdminCommandHelper("VoidPurchase.Result", commandType);
		case FINANCIALTRANSACTION_HISTORY:
			return new MultiRowAdminCommandHelper(
					"FinancialTransactionHistory.Result", commandType);
		case DATE_FINANCIALTRANSACTION_HISTORY:
			return new MultiRowAdminCommandHelper(
					"FinancialTransactionHistory.Result", commandType);
		}

		return new SingleRowAdminCommandHelper("Unknown.Result", commandType);
	}

	/**
	 * The helper is a non-static inner class, so doResults can call the enclosing command's row
	 * builders on the receipt that command has cached.
	 */
	public abstract class AdminCommandHelper {

		private final String m_key;

		private final int m_type;

		AdminCommandHelper(String key, int type) {
			m_key = key;
			m_type = type;
		}

		String getKey() {
			return m_key;
		}

		int getType() {
			return m_type;
		}

		/**
		 * doResults is called only after a receipt has been cached in m_dr, which the multi-row
		 * builder reads.
		 */
		abstract void doResults();
	}

	class SingleRowAdminCommandHelper extends AdminCommandHelper {

		SingleRowAdminCommandHelper(String key, int type) {
			super(key, type);
		}

		/**
		 * This helper always reports a count of one row.
		 */
		void doResults() {
			doSingleRowResult();
		}
	}

	class MultiRowAdminCommandHelper extends AdminCommandHelper {

		MultiRowAdminCommandHelper(String key, int type) {
			super(key, type);
		}

		/**
		 * This helper splits the receipt's result or error text into rows, one per line.
		 */
		void doResults() {
			doMultiRowResults();
		}
	}

}
