package QSI.PaymentServer.SSL;

import com.brilatia.utility.Assert;
import com.brilatia.utility.MalformedLocaleException;
import com.brilatia.utility.QsiError;
import com.brilatia.utility.QsiException;
import com.brilatia.utility.QsiStringTokenizer;
import com.brilatia.utility.QsiUrlEncoder;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * ClientSideDigitalReceipt extends DigitalReceipt by
 * adding extra validation for client specific fields.
 *
 */
public final class ClientSideDigitalReceipt extends DigitalReceipt {
	private static final LoggingDelegate m_log = Logging.getInstance().getDelegate(
			ClientSideDigitalReceipt.class);

	/**
	 * Raw QSI response field exactly as parsed from the DR.
	 */
	private String m_qsiResponse = null;

	/// constructor
	private ClientSideDigitalReceipt(String DR) {
		this(DR, false);
	}

	/// constructor for an encrypted DR
	private ClientSideDigitalReceipt(String DR, boolean encrypted) {
		// Encrypted text must go through decrypt() before toObject can parse it. Plain text is
		// stored directly as the decrypted data.
		if (encrypted)
			setEncryptedData(DR);
		else
			setDecryptedData(DR);
	}

	/**
	 * Converts a string containing a DR into its individual fields,
	 * throwing fits if there is a problem with the input format.
	 * MalformedDR is thrown if an incorrect number of fields were found,
	 * or else the first field in error is  passed up.
	 * 
	 */
	protected void toObject() throws MalformedDRException {
		m_log.debug("ClientSideDigitalReceipt.toObject() - start");
		
		// Field order:
		// sessionId|merchantId|amount|locale|receiptNo|acqResponse|qsiResponse|authorizeID|transNo|batchNo,
		// with an optional eleventh extra-params field. Only 10 or 11 fields are accepted.
		QsiStringTokenizer tok = new QsiStringTokenizer(getDecryptedData(), "|");
		int numTokens = tok.countTokens();
		m_log.info("DR() numTokens:" + numTokens);
		if (numTokens < 10)
			throw new MalformedDRException(QsiError.BADDR_NOTENUFFIELDS);
		if (numTokens > 11)
			throw new MalformedDRException(QsiError.BADDR_TOOMANYFIELDS);

		try {
			// Any failure reading the first field is reported as BADDR_SESSIONID, even when the
			// tokens ran out.
			setSessionId(getField(tok, QsiError.BADDR_SESSIONID));
		} catch (MalformedDRException e) {
			throw new MalformedDRException(QsiError.BADDR_SESSIONID);
		}
		setMerchantId(getField(tok, QsiError.BADDR_MERCHANTID));

		String purchaseAmount = getField(tok, QsiError.BADDR_AMOUNT);
		try {
			setPurchaseAmount(Integer.parseInt(purchaseAmount));
			// Negative amounts are rejected as well as non-numeric ones, and both report the raw
			// text. This MalformedDRException is not caught by the NumberFormatException handler
			// below.
			if (getPurchaseAmount() < 0) 
				throw new MalformedDRException(QsiError.BADDR_AMOUNT, purchaseAmount);
		} catch (NumberFormatException e) {
			throw new MalformedDRException(QsiError.BADDR_AMOUNT, purchaseAmount);
		}
		
		// The locale is not read through getField, so a null token keeps the current locale, which
		// is English by default.
		String localeID = (String) tok.nextElement();
		if (localeID != null) {
			try {
				setLocale(parseLocale(localeID));
			} catch (MalformedLocaleException e) {
				throw new MalformedDRException(QsiError.BADDR_LOCALE, localeID);
			}
		}
		
		String receiptNo = (String) tok.nextElement();
		String acqResponse = (String) tok.nextElement();
		m_qsiResponse = (String) tok.nextElement();
		String authorizeID = (String) tok.nextElement();
		String transNo = (String) tok.nextElement();
		String batchNo = (String) tok.nextElement();

		/* The following is to prevent a new Exception during object reconstruction when the null String is sent to the setXXX */
		try { setReceiptNo(receiptNo); } catch (Exception allOrFailed) { }
		try { setAcqResponseCode(acqResponse); } catch(Exception allOrFailed) { }
		try { setAuthorizeID(authorizeID); } catch (Exception allOrFailed) { }
		try { setTransactionNo(Long.parseLong(transNo)); } catch (NumberFormatException allOrFailed) { }
		try { setBatchNo(Integer.parseInt(batchNo)); } catch (NumberFormatException allOrFailed) { }

		// The eleventh field holds the extra parameters.
		if (numTokens > 10) {
			// This marks extended fields as in use before decoding starts, so the flag stays set
			// even if the decoding below fails.
			setExtendedFields(null, null);
			// Any failure in this block is swallowed, including the MalformedDRException thrown
			// below. A bad extra-params field leaves the receipt without those fields but does not
			// reject it.
			try {
				String b64strex = (String) tok.nextElement();
				m_log.debug("Base64=" + b64strex);
				
				// the optional last field holds the serialized extra parameters
				byte[] buf = null;
				try {
					// This reverses the QsiUrlEncoder encoding that DigitalOrder.toString applies
					// to its serialized last field.
					buf = QsiUrlEncoder.decode(b64strex);
				} catch (Exception ex) {
					throw new MalformedDRException(QsiError.BADDR_EXTRAPARAMS,ex.toString());
				}
				
				setExtendedFields(readExtraParams(buf), null);
				
			} catch (Throwable e) {
			}
		}
		m_log.debug("ClientSideDigitalReceipt.toObject() - end");
	}

	/**
	 * Reads the serialized extra parameters table, which holds only
	 * String keys and String or byte[] values.
	 */
	private static Hashtable readExtraParams(byte[] buf) throws IOException, ClassNotFoundException {
		// Only Hashtable, String and byte[] (JVM name "[B") may be resolved. Any other class in
		// the stream throws InvalidClassException before it is loaded.
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(buf)) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!"java.util.Hashtable".equals(name)
						&& !"java.lang.String".equals(name)
						&& !"[B".equals(name)) {
					throw new InvalidClassException(name, "unexpected class in extra parameters");
				}
				return super.resolveClass(desc);
			}
		};
		try {
			// The top-level object must be a Hashtable; a lone String or byte[] passes
			// resolveClass but fails this cast.
			return (Hashtable) ois.readObject();
		} finally {
			// The stream is closed even when readObject throws.
			ois.close();
		}
	}
	
		
	/**
	 * sets the extended fields.
	 *
	 * @param extended An extra set of key/value pairs present in the DR.
	 */
	public void setExtendedFields(Hashtable extended, PCVersion version) {
	    try  {
		m_log.debug("Reached start of setExtendedFields() - ClientSideDigitalReceipt");
		m_useExtendedFields = true;
		// Converts the caller's table in place, and the else branch can adopt that same table as
		// the field table.
		Hashtable newExtendedFields = convertHashTableValuesToStr(extended);

		// Merges into the existing table: existing keys are kept, and any key present in the new
		// table overwrites the old value.
		if(m_extendedFields != null) {
            Enumeration e = newExtendedFields.keys();
			while(e.hasMoreElements()){
			    String key = (String)e.nextElement();
			    Object value = newExtendedFields.get(key);
			    if(value != null) {
			        m_extendedFields.put(key, value);
			    }
			}
		} else
		    m_extendedFields = newExtendedFields;

		if(m_extendedFields != null){
		    // Add keys in long format.
		    Hashtable cloneTable = (Hashtable) m_extendedFields.clone();
		    Enumeration enumeration = cloneTable.keys();

		    while(enumeration.hasMoreElements()){
			String key = (String) enumeration.nextElement();
			// Short keys are replaced by their full form; keys whose full form is unchanged stay
			// where they are.
			String newKey = DigitalReceiptField.getFullKey(key);
			if(!newKey.equals(key)){
			    m_extendedFields.put(newKey, m_extendedFields.get(key));
			    m_extendedFields.remove(key);
			}
		    }
		}
		m_log.debug("Reached end of setExtendedFields() - ClientSideDigitalReceipt");
	    } catch(RuntimeException e) {
		// Prints the stack trace and rethrows the same exception unchanged.
		e.printStackTrace();
		throw e;
	    }
	}

	private Hashtable convertHashTableValuesToStr(Hashtable inHt){
	    if(inHt == null)
		return null;

	    Enumeration en = inHt.keys();
	    while(en.hasMoreElements()){
		String key = (String) en.nextElement();
		Object obj = inHt.get(key);
		// Values must be String or byte[]; any other type throws ClassCastException. A byte[] is
		// decoded with the platform default charset.
		if((obj instanceof String)) continue;
		    m_log.debug("The extended parameters in DR are of datatype byte array Key : " + key);
		    String str = new String( (byte[]) obj );
		    inHt.put(key, str);
	    }
	    return inHt;
	}

	/**
	 * Tries to parse a stiring describing a locale as described in Locale.toString()
	 * into a valid locale.
	 * @throws MalformedLocaleException if the string could not be described as a Locale.
	 */
	public static Locale parseLocale(String str) throws MalformedLocaleException {
		// One to three "_" parts map to language, country and variant. For example, "en_GB" gives
		// language en and country GB. Any other part count throws MalformedLocaleException.
		QsiStringTokenizer tok = new QsiStringTokenizer(str, "_");
		Locale locale = null;
		try {
			switch (tok.countTokens()) {
			case 1:
				locale = new Locale((String) tok.nextElement(), "");
				break;
			case 2:
				locale =
					new Locale(
						(String) tok.nextElement(),
						(String) tok.nextElement());
				break;
			case 3:
				locale =
					new Locale(
						(String) tok.nextElement(),
						(String) tok.nextElement(),
						(String) tok.nextElement());
				break;
			default:
				throw new MalformedLocaleException(QsiError.BADLOCALE, str);
			}
		} catch (NoSuchElementException e) {
			// Each case reads no more tokens than countTokens reported, so running out of tokens
			// is not expected here.
			Assert.shouldNotReachHere();
		}
		return locale;
	}


	/**
	 * returns the QSI response code string, where the real QSI response
	 * code text is stored before masking.
	 */
	public String getQSIResponseCodeString() {
		return m_qsiResponse;
	}

	/// Factory method for creating an instance of the ClientSideDigitalReceipt object
	public static ClientSideDigitalReceipt newInstance(String DR) throws MalformedDRException {
		ClientSideDigitalReceipt receipt = new ClientSideDigitalReceipt(DR);
		receipt.setClientSide();
		// The receipt is marked client side before its fields are parsed.
		receipt.toObject();
		return receipt;
	}

	/// Factory method for creating an instance of an ecrypted ClientSideDigitalReceipt object
	public static ClientSideDigitalReceipt newEncryptedInstance(String encDR, int encFormat) throws MalformedDRException {
		ClientSideDigitalReceipt receipt = new ClientSideDigitalReceipt(encDR, true);
		receipt.setClientSide();
		receipt.setEncryptionFormat(encFormat);
		try {
			// The fields can only be parsed after decryption, and the signature is checked only
			// after parsing.
			receipt.decrypt();
			receipt.toObject();
			try {
				// The return value is ignored; the receipt is rejected only when isValid throws.
				receipt.isValid();      // will throw proper errors measure which one is thrown 
			} catch (SignatureException e) {
				throw new QsiException(QsiError.QSIBADJCE_KEY);
			} catch (NoSuchAlgorithmException e) {
				throw new QsiException(QsiError.QSIBADJCE_ALGORITHM);
			} catch (NoSuchProviderException e) {
				throw new QsiException(QsiError.QSIBADJCE_ALGORITHM);
			} catch (InvalidKeyException e) {
				throw new QsiException(QsiError.QSIBADJCE_KEY);
			} 
			return receipt;
		} catch (QsiException e) {
			e.printStackTrace();
			// Every QsiException, including the JCE errors mapped above, is rethrown as a
			// MalformedDRException with the same error code.
			throw new MalformedDRException(e.getError());
		}
	}

	/**
	 * Throws a MalformedDRException if there is a problem with formating the field.
	 */
	private String getField(QsiStringTokenizer tok, QsiError error)
		throws MalformedDRException {
		try {
			String str = (String) tok.nextElement();
			// A null token reports the caller's error code. Running out of tokens always reports
			// BADDR_NOTENUFFIELDS, whatever the field.
			if (str == null)
				throw new MalformedDRException(error, str);
			return str;
		} catch (NoSuchElementException e) {
			// Not able to find any more elements in the DR string
			throw new MalformedDRException(QsiError.BADDR_NOTENUFFIELDS);
		}
	}	


	/// unit test
	public static void main(String[] args) throws MalformedLocaleException, MalformedDRException {
		ClientSideDigitalReceipt receipt = new ClientSideDigitalReceipt("a|b|123|en|12345||0|0|1000|999");
		receipt.toObject();
		Assert.equals(receipt.getSessionId(), "a");
		Assert.equals(receipt.getMerchantId(), "b");
		Assert.equals(receipt.getPurchaseAmount(), 123L);
		Assert.equals(receipt.getLocale().toString(), "en");
		m_log.warn(receipt.toString());
		m_log.warn(String.valueOf(receipt.getTransactionNo()));
		m_log.warn(String.valueOf(receipt.getBatchNo()));
		Assert.equals(receipt.getTransactionNo(), 1000L);
		Assert.equals(receipt.getBatchNo(), 999L);
		
		receipt = new ClientSideDigitalReceipt("a|b|123|en|12345|f|0|0|1000|999");
		receipt.toObject();
		Assert.equals(receipt.getSessionId(), "a");
		Assert.equals(receipt.getMerchantId(), "b");
		Assert.equals(receipt.getPurchaseAmount(), 123L);
		Assert.equals(receipt.getLocale().toString(), "en");
		m_log.warn(receipt.toString());
		m_log.warn(String.valueOf(receipt.getTransactionNo()));
		m_log.warn(String.valueOf(receipt.getBatchNo()));
		Assert.equals(receipt.getTransactionNo(), 1000L);
		Assert.equals(receipt.getBatchNo(), 999L);
		
		Locale locale = ClientSideDigitalReceipt.parseLocale("it");
		Assert.equals(locale.toString(), "it");
		locale = ClientSideDigitalReceipt.parseLocale("en_GB");
		Assert.equals(locale.toString(), "en_GB");
		locale = ClientSideDigitalReceipt.parseLocale("no_NO_NY");
		Assert.equals(locale.toString(), "no_NO_NY");
		try {
			locale = ClientSideDigitalReceipt.parseLocale("no_NO_NY_xx");
			Assert.shouldNotReachHere();
		} catch (MalformedLocaleException e) {
			// ok
		}
		m_log.warn("UNIT TEST SUCCEEDED");
	}
}
