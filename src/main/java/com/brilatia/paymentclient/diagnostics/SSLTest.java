/*
 * Runs an SSL payment test: logs the test inputs, creates a client, asks it for a digital order,
 * writes that order into an HTML file built from a template and tries to open the file in a
 * browser. The user then pastes back the line containing "DR=", which is decrypted and checked
 * through checkResults. The test succeeds only if order creation and the receipt check both
 * succeed; failing to write the file or launch the browser is reported, but the test still goes
 * on.
 */
package com.brilatia.paymentclient.diagnostics;

import PaymentClient.PaymentClientException;
import PaymentClient.PaymentClientImpl;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;

public class SSLTest extends PaymentClientTest 
{
    /**
     * The OS markers are matched as case-sensitive substrings of the os.name property.
     */
    private static final String WINDOWS_OS = "Win";
    
    private static final String WINDOWS_BROWSER = "rundll32 url.dll,FileProtocolHandler ";
    
    private static final String UNIX_OS = "nix";
    
    private static final String UNIX_BROWSER = "netscape ";
    
    /**
     * Relative name, so the file is written to the working directory and replaced on every run,
     * because the FileWriter is opened with append set to false.
     */
    private static final String SSL_HTML_FILE = "SSL_Transaction.htm";
    
    public SSLTest(Logger log)
    {
        super(log);
    }
        
    /**
     * Stops after logging a failure when no client could be created; the receipt step runs only if
     * sending the order succeeded.
     */
    public void executeTest(DiagnosticData data) 
    {
        getLogger().writeMessage(SSL_TEST_DATA,
                                 new String[]{data.getMerchantId(), data.getSessionId(), data.getAmountString(), data.getLocale(), data.getDRurl()});
        
        PaymentClientImpl paymentClient = createPaymentClient();
        if (paymentClient == null)
        {
            getLogger().writeMessage(SSL_TEST_FAILED);
            return;
        }
        
        boolean success = sendSSL(paymentClient, data);
        if (success)
        {
            success = processDigitalReceipt(paymentClient, data);
        }
                
        if (success)
        {
            getLogger().writeMessage(SSL_TEST_SUCCEEDED);
        }
        else
        {
            getLogger().writeMessage(SSL_TEST_FAILED);
        }
    }
    
    /**
     * Returns false only when getDigitalOrder throws; problems writing the file or starting the
     * browser are logged and still return true.
     */
    private boolean sendSSL(PaymentClientImpl paymentClient, DiagnosticData data) 
    {
        String digitalOrder = "";
        try
        {
            getLogger().writeMessage(CREATE_SSL_DO);
            
            redirectOutput();
            
            digitalOrder = paymentClient.getDigitalOrder(data.getSessionId(),
                                              		 	 data.getMerchantId(),
                                              		 	 data.getAmount(),
                                              		 	 data.getLocale(),
                                              		 	 data.getDRurl());
                                                         
            undoRedirect();
            
            getLogger().writeMessage(OK);
            
            printRedirect();
        }
        catch (PaymentClientException ex)
        {
            handleException(ex, new String[]{FAILED});
            // True makes logErrorString call nextResult first, since no result has been read yet.
            logErrorString(paymentClient, true);
            
            return false;
        }
        catch (Throwable ex)
        {
            handleException(ex, new String[]{FAILED, UNKNOWN_ERROR});
        	return false;
        }
        
        try
        {
           writeHTMLFileToDisk(digitalOrder);
           
           String browserStr = getBrowserExecString();
           
           // An empty command means the OS was not recognised, so the user is told to open the
           // file by hand.
           if (browserStr.equals(""))
           {
               getLogger().writeMessage(LOAD_FILE,
                                        new String[]{SSL_HTML_FILE});
               
               return true;
           }
           
           try
           {
               // exec splits the command on whitespace; on Windows it runs "rundll32
               // url.dll,FileProtocolHandler SSL_Transaction.htm". waitFor blocks until the
               // launcher exits, and a non-zero exit code or any exception falls back to asking
               // the user to open the file.
               Process loadBrowser = Runtime.getRuntime().exec(browserStr);
               
               int exitCode = loadBrowser.waitFor();
               
               if (exitCode == 0)
               {
                   getLogger().writeMessage(LOAD_BROWSER);
               }
               else
               {
                   getLogger().writeMessage(LOAD_FILE,
                                            new String[]{SSL_HTML_FILE});
               }
           }
           catch (Exception ex)
           {
               getLogger().writeMessage(LOAD_FILE,
                                        new String[]{SSL_HTML_FILE});
           }
        }
        catch (IOException ex)
        {
            // Reached only when writing the file fails, because the inner catch takes every
            // exception from launching the browser; the order itself is logged so it can be copied
            // by hand.
            getLogger().writeMessage(FILE_ERROR,
                                     new String[]{SSL_HTML_FILE});
            getLogger().writeMessage(COPY_DO);
            getLogger().writeMessage(SSL_DO, new String[]{digitalOrder});
        }
        
        return true;
    }
    
    /**
     * Windows is checked first; an OS matching neither marker gives an empty string.
     */
    private String getBrowserExecString()
    {
        String osName = System.getProperty("os.name");
        
        if (osName.indexOf(WINDOWS_OS) >= 0)
        {
            return WINDOWS_BROWSER + SSL_HTML_FILE;
        }
        
        if (osName.indexOf(UNIX_OS) >= 0)
        {
            return UNIX_BROWSER + SSL_HTML_FILE;
        }
        
        return "";
    }
    
    private void writeHTMLFileToDisk(String digitalOrder)
    throws IOException
    {
        // try-with-resources closes the writer even when formatting or writing throws;
        // MessageFormat fills the template's placeholder with the digital order.
        try (FileWriter fileWriter = new FileWriter(SSL_HTML_FILE, false))
        {
            String messageStr = MessageFormat.format(
                DiagnosticMessage.SSL_HTML_FILE,
                new String[]{digitalOrder});
                
            fileWriter.write(messageStr);
        }
    }
    
    /**
     * Reads lines until one contains "DR=". After a bad line the user is asked whether to try
     * again: Y reads a new line, N logs that the receipt was not checked and returns false, and
     * any other answer repeats the question.
     */
    private boolean processDigitalReceipt(PaymentClientImpl paymentClient, DiagnosticData data)
    {
        String encDR = "";
        try
        {
            BufferedReader br = UserDataCollector.newInputReader();
            getLogger().writeConversation(SSL_COMPLETE);
            
            String drString = br.readLine().trim();
            while (drString.equals("") || drString.indexOf("DR=") == -1)
            {
                getLogger().writeConversation(COPY_DR_AGAIN);
                
                String again = br.readLine().trim();
                
                if (again.equalsIgnoreCase("Y"))
                {
                    getLogger().writeConversation(COPY_DR);
                    drString = br.readLine().trim();
                }
                else if (again.equalsIgnoreCase("N"))
                {
                    getLogger().writeMessage(DR_NOT_CHECKED);
                    return false;
                }
            }
            
            // Keeps everything after the first "DR=", so a pasted line "x?DR=abc" gives "abc".
            encDR = drString.substring(drString.indexOf("DR=") + 3);
        }
        catch (IOException ex)
        {
            // An input failure ends the whole program with status 1 instead of returning false.
            getLogger().writeConversation(USER_INPUT_ERROR);
            System.exit(1);
        }
        catch (IndexOutOfBoundsException ex)
        {
            getLogger().writeConversation(UNABLE_TO_GET_DR);
            System.exit(1);
        }
        
        try
        {
        	getLogger().writeMessage(DECRYPT_DR);
            
            redirectOutput();
            
            paymentClient.decryptDigitalReceipt(encDR);
            
            undoRedirect();
            
            getLogger().writeMessage(OK);
            
            printRedirect();
            
            // The receipt fields are checked only after decryption has succeeded and the captured
            // output has been logged.
            return checkResults(paymentClient, data);
        }
        catch (PaymentClientException ex)
        {
            handleException(ex, new String[]{FAILED});
            logErrorString(paymentClient, true);
            
            return false;
        }
        catch (Throwable ex)
        {
            handleException(ex, new String[]{FAILED, UNKNOWN_ERROR});
            return false;
        }
    }
}
