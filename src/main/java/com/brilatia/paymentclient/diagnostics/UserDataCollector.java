package com.brilatia.paymentclient.diagnostics;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * UserDataCollector collects the following user
 * input data: test type, merchant id, card number,
 * and card expiry date
 */
public class UserDataCollector implements DiagnosticMessage {
	private static final String MOTO_KEY = "1";
	private static final String SSL_KEY = "2";
	private static final String OWN_CARD_KEY = "Z";


	private Logger m_log;
	private SystemData m_sysData;

	public UserDataCollector(Logger log, SystemData sysData) {
		m_log = log;
		m_sysData = sysData;
	}

	/**
	 * Prompts on standard input until each field is given. SSL returns right after the merchant id
	 * with empty card fields and logs no summary; MOTO goes on to card selection or manual entry.
	 */
	public UserData getUserInputData() {
		UserData userData = new UserData();
		BufferedReader br = newInputReader();

		try {
			// Repeats until the trimmed input is exactly 1 or 2.
			while (true) {
				m_log.writeConversation(ENTER_TESTS_TYPE);
				String testType = br.readLine().trim();
				if (testType.equalsIgnoreCase(MOTO_KEY)) {
					userData.setTestType(UserData.MOTO_STRING);
					break;
				}
				else if (testType.equalsIgnoreCase(SSL_KEY)) {
					userData.setTestType(UserData.SSL_STRING);
					break;
				}
			}
			String merchantId = "";
			// Only the empty string re-prompts; whitespace is kept as entered.
			while (merchantId.equals("")) {
				m_log.writeConversation(ENTER_MERCHANT_ID);
				merchantId = br.readLine();
			}
			userData.setMerchantId(merchantId);


			//if the user has entered a SSL transaction, don't ask for card information.
			if (userData.getTestType().equalsIgnoreCase(UserData.SSL_STRING)) {
				userData.setCardNumber("");
				userData.setCardExpiry("");
				return userData;
			}

			Hashtable cards = m_sysData.getCardHashtable();

			// if the hashtable is empty we need to prompt the
			// user for the card information
			boolean enterCardInfo = cards.isEmpty();

			while (!enterCardInfo) {
				m_log.writeConversation(ENTER_CARD);
				Enumeration keys = cards.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					String[] cardInfo = (String[]) cards.get(key);
					// Each value is a String[] whose elements fill the placeholders; element 2 is
					// the card number and element 3 the expiry.
					m_log.writeConversation(CARD_DETAILS, cardInfo);
				}
				m_log.writeConversation(ENTER_OWN_CARD, new String[] {OWN_CARD_KEY});
				// Input is upper-cased before lookup, so only upper-case keys can match, and a
				// card keyed Z can never be chosen.
				String selectedCard = br.readLine().toUpperCase();
				if (selectedCard.equals(OWN_CARD_KEY)) {
					enterCardInfo = true;
					break;
				}
				else {
					// An unknown key falls through and the cards are listed again.
					if (cards.containsKey(selectedCard)) {
						String[] cardInfo = (String[]) cards.get(selectedCard);
						userData.setCardNumber(cardInfo[2]);
						userData.setCardExpiry(cardInfo[3]);
						break;
					}
				}
			}


			if (enterCardInfo) {
				String cardNumber = "";
				while (cardNumber.equals("")) {
					m_log.writeConversation(ENTER_CARD_NUMBER);
					cardNumber = br.readLine();
				}
				userData.setCardNumber(cardNumber);

				String cardExpiry = "";
				while (cardExpiry.equals("")) {
					m_log.writeConversation(ENTER_CARD_EXPIRY);
					// Any non-empty text is accepted; the YYMM form is not checked here.
					cardExpiry = br.readLine();
				}
				userData.setCardExpiry(cardExpiry);
			}

		} //try
		catch(IOException ex) {
			m_log.writeConversation(USER_INPUT_ERROR);
			// A read failure ends the whole process with status 1.
			System.exit(1);
		}

		m_log.writeMessage(COLLECTED_USER_DATA,
						   new String[] {userData.getTestType(), userData.getMerchantId(), Logger.maskCardNumber(userData.getCardNumber()), userData.getCardExpiry()});
		return userData;
	}

	/**
	 * A reader of standard input whose readLine throws an EOFException at the end of the input,
	 * so that its callers handle the end as a failure to read.
	 */
	static BufferedReader newInputReader() {
		return new BufferedReader(new InputStreamReader(System.in)) {
			public String readLine() throws IOException {
				String line = super.readLine();
				if (line == null)
					throw new EOFException("end of input");
				return line;
			}
		};
	}
}
