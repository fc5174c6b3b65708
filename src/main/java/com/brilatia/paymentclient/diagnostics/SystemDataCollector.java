/*
 * Builds a SystemData object and logs each value as it is found: the current time, the classpath
 * from the system properties, the test cards from a profile file, and the server URL and proxy
 * settings from a properties file. Console output printed while the files load is captured and
 * logged using the same redirect, restore and print sequence as PaymentClientTest. It returns null
 * only when the failure text mentions the missing QSI root directory; any other failure returns
 * the object with whatever was filled in before it.
 */
package com.brilatia.paymentclient.diagnostics;

import com.brilatia.utility.ProfileFile;
import com.brilatia.utility.PropertyFile;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class SystemDataCollector implements DiagnosticMessage
{
    private static final PrintStream STDOUT = System.out;
    
    private static final PrintStream STDERR = System.err;
    
    /**
     * HH is the 24-hour field, so 2 a.m. prints as 02 and 2 p.m. as 14. Minutes and seconds are
     * separated by a dot.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy 'at' HH:mm.ss";
    
    /**
     * TargetURL is read without a default, unlike the proxy keys below, which fall back to the
     * DEFAULT_ values when missing.
     */
    private static final String SETUP_FILE = "setup.properties";

    private static final String SERVER_URL = "TargetURL";
    
    private static final String PROXY_TYPE = "ProxyType";
    
    private static final String PROXY_HOST = "ProxyHost";
    
    private static final String PROXY_PORT = "ProxyPort";
  
    private static final String PROXY_USER = "ProxyUser";
  
    private static final String DEFAULT_PROXY_TYPE = "none";
  
    private static final String DEFAULT_PROXY_HOST = "localhost";
  
    private static final String DEFAULT_PROXY_PORT = "1080";
  
    private static final String DEFAULT_PROXY_USER = "";
    
    private static final String TEST_CARDS_FILE = "CardNumbers.profile";

    /**
     * Keys read from each section of the card profile; the section name itself becomes the card
     * type.
     */
    private static final String CARD_NUMBER = "cardNumber";

    private static final String CARD_EXPIRY = "expiryDate";
    
    private static final String SHORTCUT_KEY = "shortcutKey";
    
    private Logger m_log;
    
    private ByteArrayOutputStream m_stdoutByte;
    
    private ByteArrayOutputStream m_stderrByte;
    
    public SystemDataCollector(Logger log)
    {
        m_log = log;
    }
    
    public SystemData getSystemData()
    {
        SystemData sysData = new SystemData();
        
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        
        // The time uses the JVM's default time zone, so 14:07:09 is written as 14:07.09 in the
        // time part.
        String dateTime = formatter.format(new Date());
        sysData.setDateTime(dateTime);   
        m_log.writeMessage(DATETIME, new String[]{dateTime});
        
        try
        {
            String cp = System.getProperty("java.class.path");
            sysData.setClasspath(cp);
            m_log.writeMessage(CLASSPATH, new String[]{cp});
        }
        catch (SecurityException ex)
        {
        	m_log.writeMessage(GET_CLASSPATH_ERROR);
        	m_log.writeMessage(ex);
        }
        
        try
        {
        	redirectOutput();
        	
            ProfileFile pf = new ProfileFile(TEST_CARDS_FILE);
            
            Enumeration en = pf.sections();
            while (en.hasMoreElements())
            {
                String cardType = (String)en.nextElement();
                
                String cardNumber = pf.getString(cardType, CARD_NUMBER);
                String cardExpiry = pf.getString(cardType, CARD_EXPIRY);
                String shortcutKey = pf.getString(cardType, SHORTCUT_KEY);
                
                // The shortcut key is placed first because SystemData keys its card table on
                // element 0.
                sysData.addCardData(new String[]
                                    {
                                        shortcutKey,
                                        cardType,
                                        cardNumber,
                        				cardExpiry
                                    });
            }
            
            PropertyFile prop = new PropertyFile(SETUP_FILE);
            
            sysData.setPaymentServerURL(prop.getString(SERVER_URL));
            sysData.setProxyType(prop.getString(PROXY_TYPE, DEFAULT_PROXY_TYPE));
            sysData.setProxyHost(prop.getString(PROXY_HOST, DEFAULT_PROXY_HOST));
            sysData.setProxyPort(prop.getString(PROXY_PORT, DEFAULT_PROXY_PORT));
            sysData.setProxyUser(prop.getString(PROXY_USER, DEFAULT_PROXY_USER));
            
            undoRedirect();
            
            printRedirect();
           
            return sysData;
        }
        catch (NoClassDefFoundError ex)
        {
        	undoRedirect();
        	
        	m_log.writeMessage(NO_CLASS_DEF_ERROR, new String[]{"SystemDataCollector"});
        	m_log.writeMessage(CHECK_CLASSPATH,
                               new String[]{sysData.getClasspath()});
        	m_log.writeMessage(ex);
        	
        	printRedirect();
        }
        catch (Throwable ex)
        {
            undoRedirect();
            
            String exString = ex.toString();
            // The marker is matched anywhere in toString, which includes the exception's class
            // name and message.
            if (exString.indexOf("cannot locate QSI root directory") >= 0)
            {
                m_log.writeMessage(exString + RETURN);
                
                printRedirect();
                
                m_log.writeMessage(QSI_PROPERTIES_ERROR);
                
                return null;
            }
            
            m_log.writeMessage(UNKNOWN_ERROR);
            
            m_log.writeMessage(ex);
            
            printRedirect();
        }
        
        // Reached only after a caught failure other than the QSI root case; the fields set before
        // the failure are kept and the rest stay null.
        return sysData;
    }    

    /**
     * Same capture logic as in PaymentClientTest: new buffers each call, both set to null if the
     * swap is refused.
     */
    private void redirectOutput() 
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
     * A refused restore is ignored.
     */
    private void undoRedirect() 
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
     * Only non-empty buffers are logged, stdout first.
     */
    private void printRedirect() 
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
