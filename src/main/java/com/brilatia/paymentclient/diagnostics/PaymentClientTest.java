/*
 * Base class for diagnostic tests that drive a PaymentClientImpl and report each step to a Logger.
 * A subclass implements executeTest, gets a client from createPaymentClient and, once a receipt is
 * loaded, calls checkResults to compare its fields with the test data. Console output printed by
 * client calls is captured: redirectOutput swaps System.out and System.err for in-memory buffers,
 * undoRedirect puts back the streams saved at class load, and printRedirect logs what was
 * captured. The buffers are instance fields shared by these three calls, so they must run in that
 * order, and handleException follows the same restore, log, print sequence.
 */
package com.brilatia.paymentclient.diagnostics;

import PaymentClient.PaymentClientException;
import PaymentClient.PaymentClientImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

public abstract class PaymentClientTest implements DiagnosticMessage
{
    /**
     * Saved when the class is first initialised, so undoRedirect always returns to the streams
     * installed at that moment.
     */
    private static final PrintStream STDOUT = System.out;
        
    private static final PrintStream STDERR = System.err;

    private Logger m_log;
    
    /**
     * Replaced by each redirectOutput call, and set to null when the stream swap is refused, which
     * printRedirect checks before reading it.
     */
    private ByteArrayOutputStream m_stdoutByte;
    
    private ByteArrayOutputStream m_stderrByte;
    
    public PaymentClientTest(Logger log)
    {
        m_log = log;
    }
    
    public abstract void executeTest(DiagnosticData data);
    
    /**
     * Returns a new client, or null after logging the failure; a PaymentClientException adds a
     * hint to check the properties, while any other throwable is logged as an unknown error, so
     * callers must test for null.
     */
    protected PaymentClientImpl createPaymentClient()
    {
        PaymentClientImpl paymentClient = null;
        try
        {
            m_log.writeMessage(CREATE_PC);
            
            redirectOutput();
            
            paymentClient = new PaymentClientImpl();
            
            // Streams are restored before the OK message so that, if the logger writes to the
            // console, its text is not captured along with the client's output.
            undoRedirect();
                        
            m_log.writeMessage(OK);
            
            printRedirect();
            
            return paymentClient;
        }
        catch (PaymentClientException ex)
        {
            handleException(ex, new String[]{FAILED, CHECK_PROPERTIES});
        }
        catch (Throwable ex)
        {
            handleException(ex, new String[]{FAILED, UNKNOWN_ERROR});
        }
        return null;
    }
    
    /**
     * Moves to the first result with nextResult and returns false if there is none; otherwise
     * checks three fields against the test data, requires four to be non-null and requires
     * QSIResponseCode to be "0", returning true only when all eight checks pass.
     */
    protected boolean checkResults(PaymentClientImpl paymentClient, DiagnosticData data)
    {
        // One slot per check below, indexes 0 to 7, filled by the helper methods whatever the
        // field's value.
        String resultStringArray[] = new String[8];
        try
        {
            m_log.writeMessage(CHECK_RESULTS);
            
            if (paymentClient.nextResult())
            {
            	boolean success = true;
                // The non-short-circuit & runs every check even after one fails, so each bad field
                // logs its own message; if MerchantId differs and ReceiptNo is null, both are
                // reported.
                success = success & testResultIsEqual(paymentClient, "DigitalReceipt.MerchantId", data.getMerchantId(),                resultStringArray, 0);
                success = success & testResultIsEqual(paymentClient, "DigitalReceipt.SessionId", data.getSessionId(),                  resultStringArray, 1); 
                success = success & testResultIsEqual(paymentClient, "DigitalReceipt.PurchaseAmountInteger", data.getAmountString(),   resultStringArray, 2);
                success = success & testResultNotNull(paymentClient, "DigitalReceipt.ReceiptNo", resultStringArray, 3);
                success = success & testResultNotNull(paymentClient, "DigitalReceipt.TransactionNo", resultStringArray, 4);
                success = success & testResultNotNull(paymentClient, "DigitalReceipt.BatchNo", resultStringArray, 5);
                success = success & testResultNotNull(paymentClient, "DigitalReceipt.AcqResponseCode", resultStringArray, 6);
                success = success & testResultIsEqual(paymentClient, "DigitalReceipt.QSIResponseCode", "0", resultStringArray, 7);
               
                
                if (!success)
                {
                    m_log.writeMessage(FAILED);
                    m_log.writeMessage(CHECK_RESULTS_ERROR);
                    
                    // On failure every available field is logged as a key and value pair, except
                    // DigitalReceipt.DR, which is skipped; the key list is comma separated.
                    String digitalReceiptFieldKeys = paymentClient.getAvailableFieldKeys();
                    StringTokenizer tok = new StringTokenizer(digitalReceiptFieldKeys, ",");
                    while (tok.hasMoreTokens())
                    {
                        String key = tok.nextToken();
                        if (key.equals("DigitalReceipt.DR"))
                        {
                            continue;
                        }
                        else
                        {
                            String val = paymentClient.getResultField(key);
                            m_log.writeMessage(KEY_VALUE_PAIR, new String[]{key, val});
                        }
                    }
                    
                    // False because nextResult has already moved onto this result; calling it
                    // again would move past it.
                    logErrorString(paymentClient, false);
                    
                    return success;
                }
                
                m_log.writeMessage(OK);
                
                return success;
            }
            
            m_log.writeMessage(FAILED);
            m_log.writeMessage(NO_RESULTS_RETURNED);
            
            return false;
        }
        catch (Throwable ex)
        {
            handleException(ex, new String[]{FAILED, UNKNOWN_ERROR});
                               
            return false;
        }
    }
    
    /**
     * Stores the field's value in results[index] and returns true when it is non-null, otherwise
     * logs which field was missing.
     */
    private boolean testResultNotNull(PaymentClientImpl paymentClient, String resultField, String results[], int index)
    {
        String result = paymentClient.getResultField(resultField);
        
        results[index] = result;
        
        if (result != null)
        {
            return true;
        }
        
        m_log.writeMessage(RETURN);
        m_log.writeMessage(RESULTS_NULL_ERROR, new String[]{resultField});
        
        return false;
    }
    
    /**
     * Both values null counts as a match, and the comparison ignores case, so expected "abc"
     * matches a result of "ABC".
     */
    private boolean testResultIsEqual(PaymentClientImpl paymentClient, String resultField, String expectedValue, String results[], int index)
    {
        String result = paymentClient.getResultField(resultField);
        
        results[index] = result;
        
        if (expectedValue == null && result == null)
        {
            return true;
        }
        
        if (expectedValue.equalsIgnoreCase(result))
        {
            return true;
        }
        
        m_log.writeMessage(RETURN);
        m_log.writeMessage(RESULTS_NO_MATCH, new String[]{resultField, expectedValue, result});
        
        return false;
    }
    
    /**
     * Logs PaymentClient.Error when it is non-null and non-empty; callNextResult is true after an
     * exception, before any result has been read, and if nextResult then finds nothing the message
     * stays empty and nothing is logged.
     */
    protected void logErrorString(PaymentClientImpl paymentClient, boolean callNextResult)
    {
        String errorMessage = "";
        
        if (callNextResult)
        {
            if (paymentClient.nextResult())
            {
                errorMessage = paymentClient.getResultField("PaymentClient.Error");
            }
        }
        else
        {
            errorMessage = paymentClient.getResultField("PaymentClient.Error");
        }
        
        if (errorMessage != null && !errorMessage.equals(""))
        {
            m_log.writeMessage(PC_ERROR_MESSAGE,
                               new String[]{errorMessage});
        }
    }

    /**
     * Restores the console streams first so the failure messages are not captured, logs each
     * message in array order, then the throwable, then any captured output.
     */
    protected void handleException(Throwable ex, String messages[])
    {   
        undoRedirect();
        
        for (int i = 0; i < messages.length; i++)
        {   
            m_log.writeMessage(messages[i]);
        }
        
        m_log.writeMessage(ex);
        
        printRedirect();
    }
      
    protected Logger getLogger()
    {
        return m_log;
    }
    
    /**
     * Fresh buffers each call keep text captured by an earlier step from being logged again; if
     * the swap throws SecurityException, both buffers become null so printRedirect logs nothing.
     */
    protected void redirectOutput() 
    {        
        m_stdoutByte = new ByteArrayOutputStream();
        m_stderrByte = new ByteArrayOutputStream();

        try 
        {
            System.setOut(new PrintStream(m_stdoutByte));
            System.setErr(new PrintStream(m_stderrByte));
        } 
        catch(SecurityException se) 
        {
            m_stdoutByte = null;
            m_stderrByte = null;
        }
    }

    /**
     * A SecurityException is ignored, leaving whichever streams are current.
     */
    protected void undoRedirect() 
    {
        try 
        {
            System.setOut(STDOUT);
            System.setErr(STDERR);
        } 
        catch(SecurityException se) 
        {
        }     
    }

    /**
     * Logs stdout before stderr and only non-empty buffers; ByteArrayOutputStream.toString decodes
     * the bytes with the platform default charset.
     */
    protected void printRedirect() 
    {   
        if (m_stdoutByte != null && m_stdoutByte.size() > 0)
        {
            m_log.writeMessage(REDIRECTED_OUTPUT,
                               new String[]{"stdout", m_stdoutByte.toString()});
        }
        
        if (m_stderrByte != null && m_stderrByte.size() > 0)
        {
            m_log.writeMessage(REDIRECTED_OUTPUT,
                               new String[]{"stderr", m_stderrByte.toString()});
        }
    }
}
