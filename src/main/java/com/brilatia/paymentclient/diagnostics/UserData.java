/*
 * Holds what the user chose for a test run, namely the test type, merchant id, card number and
 * card expiry, with plain accessors that do no checking.
 */
package com.brilatia.paymentclient.diagnostics;

public class UserData 
{
    /**
     * Names for the two test types; setTestType accepts any string, so nothing here limits it to
     * these.
     */
    public static final String MOTO_STRING = "MOTO";
    
    public static final String SSL_STRING = "SSL";
    
    private String m_testType;
    
    private String m_merchantId;
    
    private String m_cardNumber;
    
    private String m_cardExpiry;
    
    public String getTestType()
    {
        return m_testType;
    }
    
    public void setTestType(String testType)
    {
        m_testType = testType;
    }
    
    public String getMerchantId()
    {
    	return m_merchantId;
    }
    
    public void setMerchantId(String merchantId)
    {
    	m_merchantId = merchantId;
    }
    
    public String getCardNumber()
    {
        return m_cardNumber;
    }
    
    public void setCardNumber(String cardNumber)
    {
        m_cardNumber = cardNumber;
    }
    
    public String getCardExpiry()
    {
        return m_cardExpiry;
    }
    
    public void setCardExpiry(String cardExpiry)
    {
        m_cardExpiry = cardExpiry;
    }
}
