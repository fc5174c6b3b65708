package com.brilatia.paymentclient.diagnostics;

/**
 * This class holds the data that will be used during the diagnostics.
 */
public class DiagnosticData
{
	/* Constants */
	private static final String DEFAULT_SESSION_ID = "session-id";
	/**
	 * This is kept as a string so getAmountString can print it unchanged and getAmount can parse
	 * it. It must remain a valid int; for example, "100" parses to 100.
	 */
	private static final String DEFAULT_AMOUNT_STR = "100";
	private static final String DEFAULT_LOCALE = "en_AU";
	private static final String DEFAULT_DR_URL = "";

	/* Instance Variables */
	private SystemData m_systemData;
	private UserData m_userData;


	/**
	 * Neither argument is checked here. The user-data and system-data getters dereference them on
	 * every call.
	 */
	public DiagnosticData(SystemData systemData, UserData userData)
	{
		m_systemData = systemData;
		m_userData = userData;
	}

	// Getters for the test data
	public String getMerchantId() {return m_userData.getMerchantId();}
	public String getCardNumber() {return m_userData.getCardNumber();}
	public String getCardExpiry() {return m_userData.getCardExpiry();}

	// Getters for the defaulted test data
	public String getSessionId() {return DEFAULT_SESSION_ID;}
	public int getAmount() {return Integer.parseInt(DEFAULT_AMOUNT_STR);}
	public String getAmountString() {return DEFAULT_AMOUNT_STR;}
	public String getLocale() {return DEFAULT_LOCALE;}
	public String getDRurl() {return DEFAULT_DR_URL;}

	// Getters for the test system data
	public String getPaymentServerURL() {return m_systemData.getPaymentServerURL();}
    public  String getProxyType() {return m_systemData.getProxyType();} 
    public  String getProxyHost() {return m_systemData.getProxyHost();}
    public  String getProxyPort() {return m_systemData.getProxyPort();}
    public  String getProxyUser() {return m_systemData.getProxyUser();}
}
