/*
 * Holds the system details gathered by SystemDataCollector: a formatted timestamp, the classpath,
 * the payment server URL, proxy settings kept as strings, and a table of test cards. The setters
 * store values without any checks.
 */
package com.brilatia.paymentclient.diagnostics;

import java.util.Hashtable;

public class SystemData 
{
    private String m_dateTime;
    
    private String m_classpath;
    
    private String m_paymentServerURL;
    
    private String m_proxyType;
    
    private String m_proxyHost;
    
    private String m_proxyPort;
    
    private String m_proxyUser;
    
    /**
     * Maps the first element of each card array to the whole array; as a Hashtable, it throws
     * NullPointerException on a null key.
     */
    private Hashtable m_cardData = new Hashtable();
    
    public String getDateTime()
    {
        return m_dateTime;
    }
    
    public void setDateTime(String dateTime)
    {
        m_dateTime = dateTime;
    }
    
    public String getClasspath()
    {
        return m_classpath;
    }
    
    public void setClasspath(String classpath)
    {
        m_classpath = classpath;
    }
    
    public String getPaymentServerURL()
    {
        return m_paymentServerURL;
    }
    
    public void setPaymentServerURL(String paymentServerURL)
    {
        m_paymentServerURL = paymentServerURL;
    }
    
    public String getProxyType()
    {
        return m_proxyType;
    }
    
    public void setProxyType(String proxyType)
    {
        m_proxyType = proxyType;
    }
    
    public String getProxyHost()
    {
        return m_proxyHost;
    }
    
    public void setProxyHost(String proxyHost)
    {
        m_proxyHost = proxyHost;
    }
    
    public String getProxyPort()
    {
        return m_proxyPort;
    }
    
    public void setProxyPort(String proxyPort)
    {
        m_proxyPort = proxyPort;
    }
    
    public String getProxyUser()
    {
        return m_proxyUser;
    }
    
    public void setProxyUser(String proxyUser)
    {
        m_proxyUser = proxyUser;
    }
    
    /**
     * Returns the live table, so changes made by the caller show up here.
     */
    public Hashtable getCardHashtable()
    {
        return m_cardData;
    }
    
    /**
     * A card whose first element matches an existing key replaces that entry; SystemDataCollector
     * passes shortcut key, card type, number and expiry, in that order.
     */
    public void addCardData(String cardData[])
    {
        m_cardData.put(cardData[0], cardData);
    }
}
