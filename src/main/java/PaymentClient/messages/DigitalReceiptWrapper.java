package PaymentClient.messages;

import QSI.PaymentServer.SSL.ClientSideDigitalReceipt;
import QSI.PaymentServer.SSL.MalformedDRException;
import QSI.QSISecurity.QSISecureBadKeyFile;

import com.brilatia.utility.QsiException;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Wrapper class to encapsulated the QSI implementation of a digital receipt.
 * Provides access to the digital receipt's fields and functionality.
 */
public class DigitalReceiptWrapper implements DigitalReceipt
{

    /**
     * This logger is used only when encrypting the receipt fails.
     */
    private static final LoggingDelegate s_log =
        Logging.getInstance().getDelegate(DigitalReceiptWrapper.class);

    /** Instance of QSI ClientSideDigitalReceipt that this wrapper class is implemented over */
    private final ClientSideDigitalReceipt m_receipt;

    /**
     * Constructor to build a DigitalReceiptWrapper from the given String.
     * Decrypts the String if needed.
     *
     * @param receipt a String containing either a plain text DigitalReceipt or
     * an encrypted and Base64 encoded DigitalReceiptWrapper, with the encoding set to the
     * correct one according to the encrypted parameter.
     * @param encrypted true if a bi-directional encryption format is used.
     * @param encFormat The encryption format used in the received message from the server.
     * @exception MalformedDRException if this string does not contain all of the elements
     * required to create a DigitalReceipt. 
     */
    public DigitalReceiptWrapper(String receipt, boolean encrypted, int encFormat)
        throws MalformedDRException
    {
        // The encrypted flag alone selects the parsing path. encFormat is used only on the
        // encrypted path and is ignored for plain-text receipts.
        if (encrypted)
        {
            // Parse failures from either factory method leave the constructor as
            // MalformedDRException. No wrapper is created, so m_receipt is never left unset.
            m_receipt = ClientSideDigitalReceipt.newEncryptedInstance(receipt, 
	        encFormat);
        }
        else
        {
            m_receipt = ClientSideDigitalReceipt.newInstance(receipt);
        }
    }

    /**
     * Implementation of the DigitalDocument method.
     * Returns this DigitalReceipt in a decrypted format.
     *
     * @return unencrypted String for this DigitalReceipt.
     */
    public String getDecryptedData()
    {
        return m_receipt.getDecryptedData();
    }

    /**
     * @see PaymentClient.messages.DigitalDocument#getEncryptedData().
     */
    public String getEncryptedData()
    {
        try
        {
            return m_receipt.getEncryptedData();
        }
        catch (QsiException e)
        {
            // As with the digital order, the checked QsiException is logged and rethrown as
            // IllegalArgumentException to fit the interface. Only e's text goes into the new
            // exception.
            s_log.error("Cannot encrypt data, unable to create digital receipt", e);
            throw new IllegalArgumentException("Cannot encrypt digital receipt: "+e);
        }

    }

    

    /**
     * Returns the extended fields for this digital receipt.
     *
     * @return a java.util.Hashtable containing the extended fields of this
     * DigitalReceipt.
     */
    public Hashtable getExtendedFields()
    {
        return m_receipt.getExtendedFields();
    }

    /**
     * Returns the merchant id given from the last payment page submission.
     * The merchant id is a unique token identifying the merchant.
     *
     * @return a String representing the merchant's id.
     */
    public String getMerchantId()
    {
        return m_receipt.getMerchantId();
    }

    /**
     * Returns the Merchant transaction number from the last payment
     * page submission.
     *
     * @return a String containing the merchant's transaction number.
     **/
    public String getTransactionNoString()
    {
        return m_receipt.getTransactionNoString();
    }

    /**
     * Returns the merchant's session id from the last payment
     * page submission.  The session id is a value that uniquely identifies
     * this session.
     *
     * @return a String representing the merchant's session id.
     */
    public String getSessionId()
    {
        return m_receipt.getSessionId();
    }

    /**
     * Returns the acquiring institution response code for this attempted
     * transaction.
     *
     * @return a String representing the acquirer's response code.
     */
    public String getAcqResponseCodeString()
    {
        return m_receipt.getAcqResponseCodeString();
    }

    /**
     * Returns the authorize id for this transaction.
     *
     * @return the authorize id.
     */
    public String getAuthorizeID()
    {
        return m_receipt.getAuthorizeID();
    }

    /**
     * Returns the total purchase amount for this transaction.
     * The purchase amount value is in the smallest increments of money (cents for US dollars).
     *
     * @return an int representing the cents value for this transaction's monetary total.
     */
    public int getPurchaseAmount()
    {
        // The value is in minor units. For example, 2599 is 25.99 in a currency with cents. As an
        // int, it tops out at 2147483647 minor units.
        return m_receipt.getPurchaseAmount();
    }

    /**
     * Returns the QSI Response Code for this attemped transaction.
     *
     * @return a String representing the QSI response code for this transaction.
     */
    public String getQSIResponseCodeString()
    {
        return m_receipt.getQSIResponseCodeString();
    }

    /**
     * Returns the receipt number for this transaction.
     *
     * @return the String receipt number.
     */
    public String getReceiptNoString()
    {
        return m_receipt.getReceiptNoString();
    }

    /**
     * Returns the locale object that was used in the users
     * initial DigitalOrder request.
     *
     * @return a Locale object that contains the language to be used.
     */
    public Locale getLocale() 
    {
        return m_receipt.getLocale();
    }

    /**
     * Returns the batch number for this transaction.
     *
     * @return an String representing the batch number.
     */    
    public String getBatchNoString()
    {
        return m_receipt.getBatchNoString();
    }

    /**
     * Returns a Base64 String representing the Hash message digest of this
     * DigitalReceipt.
     *
     * @return a String containing the Hash digest value.
     */        
    public String toQSIBase64Digest()
        throws NoSuchAlgorithmException, QSISecureBadKeyFile
    {
        // Unlike getEncryptedData, the digest's checked exceptions pass straight through to the
        // caller.
        return m_receipt.toQSIBase64Digest();
    }

    /**
     * Obtain a String representation of this DigitalReceipt.
     *
     * @return a String containing this DigitalReceipts internal data.
     */
    public String toString()
    {
        return m_receipt.toString();
    }

}
