package QSI.PaymentServer.SSL;

import QSI.PaymentServer.Merchant.MerchantStatement;

import com.brilatia.business.utility.QsiResponse;
import com.brilatia.utility.QsiUrlEncoder;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * The DigitalReceipts are classes that define the actual information to be transferred from the
 * client to the server regarding a receipt in a payment transaction. The information on
 * the DigitalReceipt must be properly serialized by the <code>toString</code> function.
 */
public abstract class DigitalReceipt
    extends MerchantStatement
{
    ///////////////////////////////////////////////////////////
    // Class level static fields and methods                 //
    ///////////////////////////////////////////////////////////

    public static final String PARAMETER_ID     = "DR";

    /**
     * Separator character used for marshalling.
     */
    public static final String SEP = "|";

    /** Value used in the serialization. */
    public static final String NULL = "null";

    ///////////////////////////////////////////////////////////
    // Marshalled field names                                //
    ///////////////////////////////////////////////////////////
    public static final String SESSION_ID_NAME         = "DigitalReceipt.SessionId";
    public static final String ORDER_INFO_NAME         = "DigitalReceipt.OrderInfo";
    public static final String MERCHANT_ID_NAME        = "DigitalReceipt.MerchantId";

    /** Purchase amount used in e-commerce merchants */
    public static final String PURCHASE_AMOUNT_NAME    = "DigitalReceipt.PurchaseAmount";

    /** Purchase amount used in e-commerce merchants of integer type */
    public static final String PURCHASE_AMOUNT_INTEGER  = "DigitalReceipt.PurchaseAmountInteger";

    public static final String LOCALE_ID_NAME          = "DigitalReceipt.Locale";
    public static final String RECEIPT_NO_NAME         = "DigitalReceipt.ReceiptNo";
    public static final String ACQ_RESPONSE_CODE_NAME  = "DigitalReceipt.AcqResponseCode";
    public static final String QSI_RESPONSE_CODE_NAME  = "DigitalReceipt.QSIResponseCode";
    public static final String AUTHORIZE_ID_NAME       = "DigitalReceipt.AuthorizeId";
    public static final String BATCH_NO_NAME           = "DigitalReceipt.BatchNo";
    public static final String TRANSACTION_NO_NAME     = "DigitalReceipt.TransactionNo";
    public static final String DR_NAME                 = "DigitalReceipt.DR";
    public static final String ID_NAME                 = "DigitalReceipt.ID";
    public static final String TRANS_TYPE_NAME         = "DigitalReceipt.TransType";
    public static final String ERROR                   = "DigitalReceipt.ERROR";
    public static final String RESULT                  = "DigitalReceipt.Result";
    public static final String REWARD_POINTS           = "DigitalReceipt.RewardPoints";
    public static final String TOPUP_AMOUNT            = "DigitalReceipt.TopUpAmount";
    public static final String CARD_TYPE               = "DigitalReceipt.CardType";
    public static final String MERCHANT_TXN_REF        = "DigitalReceipt.MerchTxnRef";
    public static final String FOUND_MULTIPLE_DRS      = "QueryDR.FoundMultipleDRs";
    public static final String DR_EXISTS               = "QueryDR.DRExists";

    /** Digital Receipt purchase card elements **/
    public static final String PURCHASECARD_COMODITY_CODE = "DigitalReceipt.PurchaseCardCommodityCode";
    public static final String PURCHASECARD_PURCH_IDENT = "DigitalReceipt.PurchaseCardPurchaseIdentifier";
    public static final String PURCHASECARD_CUST_REF_NO = "DigitalReceipt.PurchaseCardCustRefNo";

    /** Digital Receipt AVS results fields **/
    public static final String ACQ_AVS_RESPONSE_CODE_NAME = "DigitalReceipt.AcqAVSRespCode";
    public static final String AVS_RESPONSE_CODE_NAME = "DigitalReceipt.AVSResultCode";

    /** CSC Results fields **/
    public static final String ACQ_CSC_RESPONSE_CODE_NAME = "DigitalReceipt.AcqCSCRespCode";
    public static final String CSC_RESPONSE_CODE_NAME = "DigitalReceipt.CSCResultCode";

    /** Card Security Requests Fields */
    public static final String AVS_REQUEST_LEVEL_NAME = "DigitalReceipt.AVSRequestCode";
    public static final String CSC_REQUEST_LEVEL_NAME = "DigitalReceipt.CSCRequestCode";
    public static final String AVS_STREET_NAME        = "DigitalReceipt.AVS_Street01";
    public static final String AVS_CITY_NAME          = "DigitalReceipt.AVS_City";
    public static final String AVS_STATE_NAME         = "DigitalReceipt.AVS_StateProv";
    public static final String AVS_POSTCODE_NAME      = "DigitalReceipt.AVS_PostCode";
    public static final String AVS_COUNTRY_NAME       = "DigitalReceipt.AVS_Country";

    /** 3-D Secure Declarations */
    public static final String THREEDSECURE_ACQ_ECI = "DigitalReceipt.ACQECI";
    public static final String THREEDSECURE_CAVV   = "DigitalReceipt.CAVV";
    public static final String THREEDSECURE_XID    = "DigitalReceipt.3DSXID";
    public static final String ATHN_UNDETERMINED_CODE  = "DigitalReceipt.AthnUndeterminedCode";

    /** Secure Code Fields */
    public static final String SECURE_CODE_VER_TYPE = "DigitalReceipt.VerType";
    public static final String SECURE_CODE_VER_STATUS = "DigitalReceipt.VerStatus";
    public static final String SECURE_CODE_VER_TOKEN = "DigitalReceipt.VerToken";
    public static final String SECURE_CODE_VER_SEC_LEVEL = "DigitalReceipt.VerSecurityLevel";
    public static final String SECURE_CODE_3DS_ECI = "DigitalReceipt.3DSECI";
    public static final String SECURE_CODE_3DS_STATUS = "DigitalReceipt.3DSstatus";
    public static final String SECURE_CODE_3DS_ENROLLED = "DigitalReceipt.3DSenrolled";


    ///////////////////////////////////////////////////////////
    // DR types
    ///////////////////////////////////////////////////////////

    /**
     * The name for the specification in an s-type DR.
     * Shows the DR is generated from an SSL transaction
     */
    public final static String SSL_TYPE    = "SSL";

    /**
     * The name for the specification in a mo-type DR.
     * Shows the DR is generated from a MOTO transaction
     */
    public final static String MOTO_TYPE   = "MOTO";

    /** String to indicate a field is not supported by the requested version of PaymentClient */
    public static final String UNSUPPORTED_FIELD = "Unsupported";

    /** The library logger. */
    private static final LoggingDelegate m_log =
             Logging.getInstance().getDelegate(DigitalReceipt.class);

    public static final String PLAN_TYPE   = "PLAN";

    /** PaymentClient versions from which byte arrays and short key translation are handled. */
    public static final PCVersion PC_VERSION_HANDLES_BYTE_ARRAY = new PCVersion("2051");
    /**
     * Under PCVersion's older encoding, 2051 is 2 * 1024 + 3, version 2.3, and 3072 is 3 * 1024,
     * version 3.0. Both fall below the long format threshold.
     */
    public static final PCVersion PC_VERSION_HANDLES_SHORT_TRANSLATE = new PCVersion("3072");


    ///////////////////////////////////////////////////////////
    // Object level fields and methods                       //
    ///////////////////////////////////////////////////////////

    /** The String version of the receipt number. */
    private String m_receiptNo;

    /**
     * The String version (and int for use with older clients) of the
     * copy of the transaction response code (from the acquirer).
     */
    private String m_acqResponseCode;

    /**
     * The QSIResponseCode enum version of the response code for the purpose of creating
     * a response to the client
     */
    private QsiResponse m_qsiResponse;

    /**
     * The String version of the approval identifier (AuthID) (basically an
     * uninterpreted String dictated from the acquirer).
     */
    private String m_authorizeID;

    /** A 64-bit transaction number */
    private long m_transactionNo;

    /** The Batch Number */
    private int  m_batchNo;

    /**
     * The site identifier of the site that this DigitalReceipt
     * record was generated. Not part of the marshalled DigitalReceipt.
     */
    private String m_siteID;

    /** Flag used to determine what data to transmit/receive over the PaymentClient API */
    protected boolean m_useExtendedFields = false;

    /** Extended fields to be passed over to the MerchantClient */
    protected Hashtable m_extendedFields = null;


    /** internal flag to indicate if Server is talking to Pre3.0 Client. Defaults to newest Pc version */
    private boolean m_isOlderPaymentClient = false;

    /**
     * Only subclasses create receipts. All fields start unset, so toString writes "null" for the
     * string slots and 0 for the transaction and batch numbers until values are put.
     */
    protected DigitalReceipt()
    {
        super();
    }

    /**
     * Sets the response element of the receipt.
     *
     * @param receiptNo           the String version of the receipt number.
     * @param acqResponseCode            the String version of the copy of the transaction
     *                            response code (from the acquirer).
     * @param qsiResponse         the QSI Response code
     * @param authorizeID         the String version of the approval
     *                            identifier (AuthID) (basically an uninterpreted
     *                            String dictated from the acquirer).
     * @param transactionNo           A 64-bit transaction number.
     * @param batchNo                 The batch number assigned.
     */
    public void putResponseElement(
        String      receiptNo,
        String      acqResponseCode,
        QsiResponse qsiResponse,
        String      authorizeID,
        long        transactionNo,
        int         batchNo)
    {
        // All six response values are replaced together. A null string here makes toString write
        // the literal "null" in that slot.
        m_receiptNo      = receiptNo;
        m_acqResponseCode       = acqResponseCode;
        m_qsiResponse    = qsiResponse;
        m_authorizeID    = authorizeID;
        m_transactionNo  = transactionNo;
        m_batchNo        = batchNo;
    }

    /**
     * The String version of the receipt number.
     */
    public String getReceiptNoString()
    {
        return m_receiptNo;
    }

    /**
     * The int version of the receipt number [it is converted from String to an
     * int].
     */
    public int getReceiptNo()
    {
        // Throws NumberFormatException when the receipt number is null or not a decimal int. Use
        // getReceiptNoString for the raw value.
        return(Integer.parseInt(m_receiptNo));
    }

    /**
     * The String version of the copy of the transaction response code (from the
     * acquirer).
     */
    public String getAcqResponseCodeString()
    {
        return m_acqResponseCode;
    }

    /**
     * The int version of the copy of the transaction response code (from the
     * acquirer) [it is converted from String to an int].
     */
    public int getAcqResponseCode()
    {
        // Throws NumberFormatException when the acquirer code is null or not a decimal int. Use
        // getAcqResponseCodeString for the raw value.
        return(Integer.parseInt(m_acqResponseCode));
    }

    /**
     * The String version of the QSI response code for the purpose of creating
     * a response to the client
     */
    public String getQSIResponseCodeString()
    {
        // With no QSI response set this returns null instead of throwing.
        if (m_qsiResponse != null)
            return m_qsiResponse.toString();
        else
            return null;
    }

    /**
     * The QSIResponseCode version of the response code for the purpose of creating
     * a response to the client
     */
    public QsiResponse getQsiResponse()
    {
        return m_qsiResponse;
    }

    /**
     * The String version of the approval identifier (AuthID)
     * [basically an uninterpreted String dictated from the acquirer].
     */
    public String getAuthorizeID()
    {
        return m_authorizeID;
    }

    /** The transaction number as a long. */
    public long getTransactionNo()
    {
        return m_transactionNo;
    }

    /** The transaction number to be returned to client as String. */
    public String getTransactionNoString()
    {
        // An unset transaction number comes back as "0", not null.
        return Long.toString(m_transactionNo);
    }

    /** The Batch number assigned to this transaction. */
    public int getBatchNo()
    {
        return m_batchNo;
    }

    /** The site ID to be saved. */
    public String getSiteID()
    {
        return m_siteID;
    }

    /** The batch number to be returned to client as String [converted from the int]. */
    public String getBatchNoString()
    {
        return Integer.toString(m_batchNo);
    }

    /** Return the extended fields if they were set */
    public Hashtable getExtendedFields()
    {
        // May be null until setExtendedFields runs. The caller gets the same table this receipt
        // holds, so changes to it show up in toString.
        return m_extendedFields;
    }

    /**
     * Return the value of an extended field with specified String key if extended fields were set
     */
    public String getExtendedFieldValueAsString(String key)
    {
        // Hashtable.get throws on a null key, so a null key is turned away first.
        if (key == null)
            return null;

        if (m_extendedFields == null)
            return null;

        Object obj = m_extendedFields.get(key);

        if (obj == null)
            return null;

        // Byte arrays are decoded with the platform default charset. A value that is neither
        // byte[] nor String throws ClassCastException.
        if (obj instanceof byte[])
            return new String( (byte[]) obj);
        else
            return(String) obj;
    }

    /** perform initial check on version to set internal version flag appropriately */
    public void checkVersion(
        String pcVersion)
    {
        // A null or empty version leaves the flag at its default, so the receipt is marshalled for
        // a current client.
        if (pcVersion == null)
            return; // no pcVersion to check
        if (pcVersion.equals(""))  // no pcVersion to check
            return;

        // The raw number is compared with 30; it is not parsed as a PCVersion. 30 or below marks a
        // pre-3.0 client. Nothing here ever resets the flag to false.
        try
        {
            // parse the version into an integer for comparison
            int version = Integer.parseInt(pcVersion);
            // older than 3.0 client
            if (version <= 30)
                 m_isOlderPaymentClient = true;
        }
        catch (NumberFormatException nfex)
          {
             // An unparseable version is only logged and leaves the flag unchanged.
             m_log.error("DigitalReceipt.checkVersion(): Number Format Exception");
          }
    }

    /** Marshal DigitalReceipt contents into a String format. */
    public String toString()
    {
        // Values are positional between SEP characters, so reordering them changes what each slot
        // means. The order is session id, merchant id, purchase amount, locale, receipt number,
        // acquirer code, QSI response and authorize id. Transaction and batch numbers follow for
        // newer clients, then the extended fields. A missing string is written as the literal
        // "null".
        StringBuffer buff = new StringBuffer();
        if (getSessionId() != null)
             buff.append(getSessionId());
        else
             buff.append(NULL);

        buff.append(SEP);
        if (getMerchantId() != null)
             buff.append(getMerchantId());
        else
             buff.append(NULL);

        buff.append(SEP);
        buff.append(getPurchaseAmount());

        buff.append(SEP);
        if (getLocale() != null)
             buff.append(getLocale());
        else
             buff.append(NULL);

        buff.append(SEP);
        if (m_receiptNo != null)
             buff.append(m_receiptNo);
        else
             buff.append(NULL);

        buff.append(SEP);
        if (m_acqResponseCode != null)
             buff.append(m_acqResponseCode);
        else
             buff.append(NULL);

        buff.append(SEP);
        if (m_qsiResponse != null)
            buff.append(m_qsiResponse);
        else
            buff.append(NULL);

        buff.append(SEP);
        if (m_authorizeID != null)
             buff.append(m_authorizeID);
        else
             buff.append(NULL);

        // assign the values for newer client versions
        if (!m_isOlderPaymentClient)
        {
            // Only clients not flagged as pre-3.0 by checkVersion get the transaction and batch
            // numbers. Older clients receive eight slots, newer ones ten before any extended
            // fields.
            buff.append(SEP);
            buff.append(m_transactionNo);

            buff.append(SEP);
            buff.append(m_batchNo);
        }

        // if there were extended fields in the request (correct version etc..),
        // append them to the DR response as well
        if (m_useExtendedFields)
        {
            // The separator is written before serialization. If serialization fails, the output
            // ends with a bare SEP.
            buff.append(SEP);

            // serialize the extended fields hash and URL-encode the bytes
            try
            {
                ByteArrayOutputStream sw = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(sw);
                // ObjectOutputStream writes its stream header when constructed. So this slot is
                // not empty even when m_extendedFields is null.
                ObjectOutputStream oos = new ObjectOutputStream(dos);
                if (m_extendedFields != null)
                    oos.writeObject(m_extendedFields);
                // The serialized bytes are binary, so they are URL-encoded before being joined
                // into the text.
                buff.append(QsiUrlEncoder.encode(sw.toByteArray()));
            }
            catch (Exception e)
            {
                // Serialization errors are only logged. The receipt is still returned without
                // extended data.
                m_log.error ("DR.toString() e:"+ e);
            }
        }

        return new String(buff);
    }

    /**
     * Stores the marshalled data to the extended fields hash.
     *
     * @param extendedFields   the extended fields value from the PayementServer
     * @param pcVersionFromSite this sites pc comparison version
     */
    public abstract void setExtendedFields(Hashtable extendedFields, PCVersion pcVersionFromSite);

    /** Set the receipt number. */
    public void setReceiptNo(
        String receiptNo)
    {
        m_receiptNo = receiptNo;
    }

    /** Set the acquirer's reply code. */
    public void setAcqResponseCode(
        String acqResponseCode)
    {
        m_acqResponseCode = acqResponseCode;
    }

    /** set the QSI Result code */
    public void setQsiResponse(
            QsiResponse qsiResponse)
    {
        m_qsiResponse = qsiResponse;
    }

    /** Set the authorization ID. */
    public void setAuthorizeID(
        String authorizeID)
    {
        m_authorizeID = authorizeID;
    }

    /** Set the Transaction Number
     */
    public void setTransactionNo(
        long transactionNo)
    {
        m_transactionNo = transactionNo;
    }

    /** Set the Batch Number
     */
    public void setBatchNo(
        int batchNo)
    {
        m_batchNo = batchNo;
    }

    /** Set the siteID of this response - this is not echoed to the client returning the result */
    public void setSiteID(
        String siteID)
    {
        m_siteID = siteID;
        // The site id is also passed to setKeyId. It never appears in the toString output.
        setKeyId(siteID);
    }

    public boolean isOlderPaymentClient()
    {
        return m_isOlderPaymentClient;
    }

    public boolean useExtendedFields()
    {
        return m_useExtendedFields;
    }
}
