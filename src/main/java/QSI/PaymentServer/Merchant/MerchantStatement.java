package QSI.PaymentServer.Merchant;

import com.brilatia.utility.QsiLocale;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.util.Locale;

/**
 * A MerchantStatement is a Statement but of which the additional fields are
 * encoded for privacy.
 *
  */
public abstract class MerchantStatement extends MerchantDocument {
	private static final LoggingDelegate m_log =
	    Logging.getInstance().getDelegate(MerchantStatement.class);

	/// the session Id field, which shall be encoded in some way
	private String m_sessionId = null;

	/// the purchase amount field, which shall be encoded in some way
	private int m_purchaseAmount = 0;

	/// the Locale field, which shall be encoded in some way
	private QsiLocale m_localeID = QsiLocale.ENGLISH;

	/// constructor
	protected MerchantStatement() {
		/* nop */
	}

	/// adds statement specific fields to a trace
	public void dump() {
		// Logs this class's fields first, then the base class fields through super.dump().
		// Everything is logged at warn level.
		m_log.warn("Locale          : " + m_localeID);
		m_log.warn("Session Id      : " + m_sessionId);
		m_log.warn("Purchase Amount : " + m_purchaseAmount);
		super.dump();
	}

	/// returns the sessionId field
	public String getSessionId() {
		return m_sessionId;
	}

	/// returns the purchaseAmount field
	public int getPurchaseAmount() {
		return m_purchaseAmount;
	}

	/// returns the locale field
	public Locale getLocale() {
		return m_localeID.getLocale();
	}

	/// returns the locale field as a QsiLocale
	public QsiLocale getQsiLocale() {
		return m_localeID;
	}

	/// sets the sessionId field
	public void setSessionId(String sessionId) {
	    m_sessionId = sessionId;
	}

	/// sets the purchaseAmount field
	public void setPurchaseAmount(int amount) {
	    m_purchaseAmount = amount;
	}

	/// sets the locale field
	public void setLocale(QsiLocale locale) {
	    m_localeID = locale;
	}

	/// sets the locale field as a QsiLocale
	public void setLocale(Locale locale) {
	    // Wraps the plain Locale in a new QsiLocale; the other overload stores the QsiLocale as
	    // given.
	    m_localeID = new QsiLocale(locale);
	}
}
