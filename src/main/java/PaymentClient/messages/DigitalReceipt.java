/*
 * Declares the read-only view of a receipt returned by the payment server: besides the encrypted
 * and plain text forms from DigitalDocument, it exposes merchant, session, amount, codes, numbers,
 * locale and extra fields.
 */
package PaymentClient.messages;

import QSI.QSISecurity.QSISecureBadKeyFile;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Locale;

/**
 * The interface reprenting the required functionality for all QSI
 * implemented digital receipt objects.
 */
public interface DigitalReceipt extends DigitalDocument
{

    public Hashtable getExtendedFields();

    public String getMerchantId();
    
    public String getTransactionNoString();
    
    public String getSessionId();
    
    public String getAcqResponseCodeString();
    

    
    public String getAuthorizeID();
    
    public int getPurchaseAmount();
    
    public String getQSIResponseCodeString();
    
    public String getReceiptNoString();

    public Locale getLocale();
    
    public String getBatchNoString();
    

    /**
     * Callers must handle a missing digest algorithm, reported as NoSuchAlgorithmException.
     */
    public String toQSIBase64Digest() throws NoSuchAlgorithmException, 
        QSISecureBadKeyFile;
}
