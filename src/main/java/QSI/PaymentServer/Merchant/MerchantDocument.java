package QSI.PaymentServer.Merchant;

import QSI.QSISecurity.SecureDocument;

/**
 * An MerchantDocument is a SecureDocument, which also contains fields containing
 * additional merchant specific data.
 *
 */
public abstract class MerchantDocument extends SecureDocument {
    /// the Merchant Id field, which shall be encoded in some way
    private String m_merchantId = null;

	/**
	 * Subclasses read this field directly, because getKeyId does not expose it.
	 */
	protected String m_keyId = null;

    /// constructor
    protected MerchantDocument() {
        /* nop */
    }

	/// returns the merchant Id field
	public String getMerchantId() {
		return m_merchantId;
	}

	// returns the Key ID
	protected String getKeyId() {
		// Always returns this fixed text; the value stored by setKeyId is never returned here.
		return "Not required for PaymentClient";// for merchant document kid is not mandatory
	}

	/// Sets the key id
	public void setKeyId(String kId) {
	    m_keyId  = kId;
	}

	/// sets the merchant Id field
	public void setMerchantId(String merchantId) {
	    m_merchantId = merchantId;
	}
}
