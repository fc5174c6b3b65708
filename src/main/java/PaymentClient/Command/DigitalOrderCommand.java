package PaymentClient.Command;

import PaymentClient.Command.proxy.PaymentServerProxy;
import PaymentClient.messages.DigitalOrder;
import PaymentClient.messages.DigitalReceipt;
import PaymentClient.messages.DigitalReceiptWrapper;
import PaymentClient.messages.MessageFactory;

import QSI.PaymentServer.SSL.DOParameterException;
import QSI.PaymentServer.SSL.MalformedDRException;
import QSI.QSISecurity.SecureDocument;

import com.brilatia.utility.MalformedLocaleException;
import com.brilatia.utility.QsiLocale;
import com.brilatia.utility.Version;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;
import com.brilatia.utility.logging.NullMessageType;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

//------------------------------------------------------------------------------
/**
 * This is the command object for the dealing when a DigitalOrder command
 * is instigated.<BR />
 */
public class DigitalOrderCommand extends CommandBase
{
    /**
     * The descriptor for the type of processing in operation for the
     * response.
     */
    public static final int ORDER = 1;
    public static final int RECEIPT = 2;

    /** The logging delegate is keyed by this class. */
    private static final LoggingDelegate s_log =
    Logging.getInstance().getDelegate(DigitalOrderCommand.class);

    /**
     * Constructor for the command, which prepares the command for use.
     * 
     * @param  version       The version to base this request on.
     * @param  resultHolder  The results to load variables into.
     * @param  psp           The server proxy used to connect the queries to
     *                       the specific payment server.
     * @param  encFormat     The encryption format used for the messages.
     */
    public DigitalOrderCommand(
        Version version, Hashtable resultHolder, PaymentServerProxy psp,
        int encFormat)
    {
        super(version, resultHolder, psp, encFormat);

    }  //  DigitalOrderCommand()

    /**
     * Constructs a digital order as a URL to the payment server, carrying
     * the URL-encoded order (encrypted when ciphering is in use).
     * <BR />
     * <BR />
     * Remaining parameters are optional and are added to the digital order
     * message when sent.  They must be entered before calling this.
     * 
     * @param sessionID  The session ID for the transaction.
     * @param merchantID The merchant identification.
     * @param purchaseAmount The amount of the sale to be processed.
     * @param localeID The linguistic and geographic identifier used to
     * determine the message strings to be given to the user.
     * @param dr_url The location at which the Payment Server can direct the
     * DR result if it is to be returned.
     * @return true if the order was constructed.
     * @exception CommandException Thrown when the locale is malformed or the
     * order parameters are invalid.
     * @see PaymentClient.messages.DigitalOrder
     */
    public boolean doDigitalOrder(
        String sessionID, String merchantID, 
        int purchaseAmount, String localeID, String dr_url)
        throws CommandException
    {
        s_log.debug("doDigitalOrder() Start "
                ,NullMessageType.UNSPECIFIED_TYPE);

        try{
            String digitalOrderString = "";

            // The count is zeroed first, so if the factory, validate or encoding throws, no result
            // from an earlier call is reported as available.
            setResultsCount(0);
            DigitalOrder order = null;
            // The two factory overloads differ only in whether the optional parameters set
            // beforehand are passed. When none were set, the shorter overload is used.
            if (getParams().isEmpty()) {
                order = MessageFactory.getInstance().createDigitalOrder(
                    VERSION,
                    sessionID, merchantID, purchaseAmount,
                    new QsiLocale(localeID), dr_url, "");
            } else {
                order = MessageFactory.getInstance().createDigitalOrder(
                    VERSION,
                    sessionID, merchantID, purchaseAmount,
                    new QsiLocale(localeID), dr_url, "", getParams());
            }
            // Validation happens before encoding, so a bad parameter surfaces as a
            // CommandException wrapping DOParameterException and no order string is stored.
            order.validate();
            // The order data, encrypted or plain as isCiphered decides, is URL-encoded and
            // appended as the DO query parameter. For example, the target URL plus "?DO=" plus the
            // encoded data. The one-argument URLEncoder.encode uses the platform default charset.
            digitalOrderString =
                getTargetPayURL() + "?DO=" +
                URLEncoder.encode(isCiphered()
                      ? order.getEncryptedData()
                      : order.getDecryptedData());

            // When a CardNum field is present, the full order string is not logged, because in
            // plain mode it carries the order fields. Only the identifying values are logged.
            if (this.getField("CardNum") == null) {
                s_log.debug("doDigitalOrder() return("
                        + digitalOrderString + ")");
            } else {
                // for PCI, prohibit card info logging
                s_log.debug("doDigitialOrder() sending digital order - "
                            + "sessionID: '" + sessionID + "'"
                            + ", merchantID: '" + merchantID + "'"
                            + ", purchaseAmount: '" + purchaseAmount + "'"
                            + ", locale: '" + localeID + "'");
            }
                
            // The result vector holds exactly one entry, the order string, which nextResult later
            // exposes as DigitalOrder.DO. The enumeration is reset so that entry is read from the
            // start.
            getResultVector().removeAllElements();
            getResultVector().addElement(digitalOrderString);

            resetResultEnumeration();

            // ORDER tells nextResult to treat the stored entry as a string rather than a receipt.
            setType(ORDER);
            setResultsCount(1);
        } catch (MalformedLocaleException mex) {
            throw new CommandException(mex);
        } catch (DOParameterException doEx) {
            throw new CommandException(doEx);
        }

        s_log.debug("doDigitalOrder() End"
                ,NullMessageType.UNSPECIFIED_TYPE);
        return(true);
    }  //  doDigitalOrder()

    /**
     * Constructs a digital order as a URL-encoded string (encrypted when
     * ciphering is in use), without a payment server URL or DR URL.
     * <BR />
     * <BR />
     * Remaining parameters are optional and are added to the digital order
     * message when sent.  They must be entered before calling this.
     * 
     * @param sessionID  The session ID for the transaction.
     * @param merchantID The merchant identification.
     * @param purchaseAmount The amount of the sale to be processed.
     * @param localeID The linguistic and geographic identifier used to
     * determine the message strings to be given to the user.
     * @return true if the order was constructed.
     * @exception CommandException Thrown when the locale is malformed or the
     * order parameters are invalid.
     * @see PaymentClient.messages.DigitalOrder
     */
    public boolean doDigitalOrderNonURL(
        String sessionID, String merchantID, 
        int purchaseAmount, String localeID)
        throws CommandException
    {
        s_log.debug("doDigitalOrderNonURL() Start "
                ,NullMessageType.UNSPECIFIED_TYPE);

        try{
            String digitalOrderString = "";

            setResultsCount(0);
            DigitalOrder order = null;
            // This is the same as doDigitalOrder, but the DR URL is passed as empty and the result
            // is only the encoded order, with no payment URL in front.
            if (getParams().isEmpty()) {
                order = MessageFactory.getInstance().createDigitalOrder(
                    VERSION,
                    sessionID, merchantID, purchaseAmount,
                    new QsiLocale(localeID), "", "");
            } else {
                order = MessageFactory.getInstance().createDigitalOrder(
                    VERSION,
                    sessionID, merchantID, purchaseAmount,
                    new QsiLocale(localeID), "", "", getParams());
            }
            order.validate();
            digitalOrderString = URLEncoder.encode(isCiphered()
                      ? order.getEncryptedData()
                      : order.getDecryptedData());

            if (this.getField("CardNum") == null) {
                s_log.debug("doDigitalOrderNonURL() return("
                        + digitalOrderString + ")");
            } else {
                // for PCI, prohibit card info logging
                s_log.debug("doDigitialOrder() sending digital order - "
                            + "sessionID: '" + sessionID + "'"
                            + ", merchantID: '" + merchantID + "'"
                            + ", purchaseAmount: '" + purchaseAmount + "'"
                            + ", locale: '" + localeID + "'");
            }
                
            getResultVector().removeAllElements();
            getResultVector().addElement(digitalOrderString);

            resetResultEnumeration();

            setType(ORDER);
            setResultsCount(1);
        } catch (MalformedLocaleException mex) {
            throw new CommandException(mex);
        } catch (DOParameterException doEx) {
            throw new CommandException(doEx);
        }

        s_log.debug("doDigitalOrderNonURL() End"
                ,NullMessageType.UNSPECIFIED_TYPE);
        return(true);
    }  //  doDigitalOrderNonURL()

    /**
     * Sends a digital order to the payment server and loads the returned
     * Digital Receipt as the result.
     * <BR />
     * <BR />
     * Remaining parameters are optional and are added to the digital order
     * message when sent.  They must be entered before calling this.
     * 
     * @param sessionID  The session ID for the transaction.
     * @param merchantID The merchant identification.
     * @param purchaseAmount The amount of the sale to be processed.
     * @param localeID The locale identifier; it is only logged, the order
     * itself uses English.
     * @param dr_url The DR URL for the order; null is treated as empty.
     * @return true if the command completed.
     * @exception CommandException Thrown when the order parameters are
     * invalid or the returned receipt is malformed.
     * @see PaymentClient.messages.DigitalOrder
     */
    public boolean doExtendedDigitalOrder(
        String sessionID, String merchantID, 
        int purchaseAmount, String localeID, String dr_url)
        throws CommandException
    {
        s_log.debug("doExtendedDigitalOrder() Start"
                ,NullMessageType.UNSPECIFIED_TYPE);

        try{
            setResultsCount(0);
            // These entries go into the shared parameter table and overwrite any caller values
            // under the same keys. Nothing here removes them afterwards.
            getParams().put("command","DigitalOrder");
            getParams().put("param","1");
            // A null DR URL becomes empty before the factory call. The order locale is always
            // English, whatever localeID holds.
            if (dr_url == null) {
                    dr_url = "";
            }
            DigitalOrder order = 
                    MessageFactory.getInstance().createDigitalOrder(
                      VERSION, 
                    sessionID, merchantID, purchaseAmount,
                    QsiLocale.ENGLISH, dr_url, "", getParams());
            // Only this order method sets the encryption format on the order. The two methods
            // above do not.
            order.setEncryptionFormat(m_encFormat);

            order.validate();

            s_log.debug("doDigitialOrder() sending digital order - "
                        + "sessionID: '" + sessionID + "'"
                        + ", merchantID: '" + merchantID + "'"
                        + ", purchaseAmount: '" + purchaseAmount + "'"
                        + ", locale: '" + localeID + "'");
                
            // On a false return, the result vector is left untouched and the method still returns
            // true. The count stays at the zero set above in either case.
            if (getDigitalReceipt(order)) {

                // The server reply from getResult is parsed with the same cipher setting and
                // encryption format that the order was sent with.
                DigitalReceipt dr = new DigitalReceiptWrapper(getResult(),
                                               isCiphered(), 
                                               m_encFormat);
                logDRFields(dr);
                setType(RECEIPT);
                getResultVector().removeAllElements();
                getResultVector().addElement(dr);
                resetResultEnumeration();
            }
        }catch (DOParameterException doEx){
            throw new CommandException(doEx);
        } catch (MalformedDRException drEx) {
            drEx.printStackTrace();
            throw new CommandException(drEx);
        }
        
        s_log.debug("doExtendedDigitalOrder() End"
                ,NullMessageType.UNSPECIFIED_TYPE);

        return(true);
    }  //  doExtendedDigitalOrder()

    /**
     * Consumes one entry from the result enumeration per call and loads its fields into the result
     * holder. Returns false when there is no enumeration or no entry left. An entry of any other
     * type is consumed without loading anything.
     */
    public boolean nextResult()
    {
        Enumeration results = getResultEnumeration();

        if ((results != null) && results.hasMoreElements()) {
            Object result = results.nextElement();

            switch(getType()){
            case ORDER:
                addFieldToResults("DigitalOrder.DO", result);
                break;

            case RECEIPT:
                addDigitalReceiptResults((DigitalReceipt)result);
                break;

            default:

                break;
            }

            
            return(true);
        }else{
            return(false);
        }
        

    }

    /**
     * Parses a receipt supplied by the caller rather than fetched from the server, and stores it
     * as the single result. A MalformedDRException becomes a CommandException.
     */
    public boolean processDigitalReceipt(String aCryptedReceipt)
        throws CommandException
    {
        String plainString = "";
        s_log.debug("processDigitalReceipt() Start"
                ,NullMessageType.UNSPECIFIED_TYPE);

        try {
            setResultsCount(0);
            // When ciphered, the receipt is first decrypted with encryption format 1, then parsed
            // again from the plain text. The stored receipt is therefore always an unciphered
            // wrapper.
            if (this.isCiphered()) {
                DigitalReceipt receipt = new DigitalReceiptWrapper(
                                   aCryptedReceipt, true, SecureDocument.ENC_FORMAT_RSA);
                plainString  = receipt.getDecryptedData();
            } else {
                plainString = aCryptedReceipt;
            }
            DigitalReceipt dr = new DigitalReceiptWrapper(plainString,
                                                false, m_encFormat);
            logDRFields(dr);

            setType(RECEIPT);
            getResultVector().removeAllElements();
            getResultVector().addElement(dr);
            resetResultEnumeration();
        } catch (MalformedDRException drEx) {
            throw new CommandException(drEx);
        }
        
        s_log.debug("processDigitalReceipt() End"
                ,NullMessageType.UNSPECIFIED_TYPE);
        return true;
    }

    /**
     * Clears the holder, then copies any extended fields followed by the fixed receipt fields. Any
     * exception is logged and swallowed, which can leave the holder partly filled with the count
     * unchanged.
     */
    void addDigitalReceiptResults(DigitalReceipt aDigitalReceipt)
    {
        try {
        
            clearResults();
            Hashtable extendedFields = aDigitalReceipt.getExtendedFields();
            if (null != extendedFields)
            {
                // Keys and values are advanced together, so each key is paired with its value by
                // position.
                Enumeration elements = extendedFields.elements();
                Enumeration keys = extendedFields.keys();
                while (keys.hasMoreElements())
                {
                    addFieldToResults(keys.nextElement(),
                                      elements.nextElement());
                }
            }

        addFieldToResults("DigitalReceipt.SessionId",
            aDigitalReceipt.getSessionId());
        addFieldToResults("DigitalReceipt.OrderInfo",
            aDigitalReceipt.getSessionId());
        addFieldToResults("DigitalReceipt.MerchantId",
            aDigitalReceipt.getMerchantId());
        addFieldToResults("DigitalReceipt.AcqResponseCode",
            aDigitalReceipt.getAcqResponseCodeString());
        addFieldToResults("DigitalReceipt.AuthorizeId",
            aDigitalReceipt.getAuthorizeID());
        
        // The amount is written as decimal text, so 1250 becomes "1250".
        addFieldToResults("DigitalReceipt.PurchaseAmountInteger",
            Long.toString(aDigitalReceipt.getPurchaseAmount()));
        
        addFieldToResults("DigitalReceipt.QSIResponseCode",
            aDigitalReceipt.getQSIResponseCodeString());
        
        addFieldToResults("DigitalReceipt.ReceiptNo",
            aDigitalReceipt.getReceiptNoString());
        addFieldToResults("DigitalReceipt.Locale",
            aDigitalReceipt.getLocale().toString());
        addFieldToResults("DigitalReceipt.TransactionNo", 
            aDigitalReceipt.getTransactionNoString());
        addFieldToResults("DigitalReceipt.BatchNo", 
            aDigitalReceipt.getBatchNoString());
        // The count becomes 1 only after every field is added, so an exception part way through
        // leaves it unchanged.
        setResultsCount(1);
        }
        catch(Exception ex)
        {
            s_log.error("addDigitalReceiptResults:" + ex
                        ,NullMessageType.UNSPECIFIED_TYPE);
        }
        
    }

    /**
     * Logs the receipt's identifying and response fields at debug level. Both receipt paths call
     * this before the receipt is stored as a result.
     */
    private void logDRFields(DigitalReceipt dr)
    {
        s_log.debug("DigitalReceipt fields - "
                     + "session ID: " + dr.getSessionId()
                     + " merchant ID: " + dr.getMerchantId()
                     + ", purchase amount: " + dr.getPurchaseAmount()
                     + ", receipt number: " + dr.getReceiptNoString()
                     + ", acquirer response: " + dr.getAcqResponseCodeString()
                     + ", QSI response: " + dr.getQSIResponseCodeString()
                     + ", authorise ID: " + dr.getAuthorizeID()
                     + ", transaction number: " + dr.getTransactionNoString()
                     + ", batch number:" + dr.getBatchNoString()
                ,NullMessageType.UNSPECIFIED_TYPE);

    }


}  //  DigitalOrderCommand
//------------------------------------------------------------------------------
