/*
 * Holds every text template the diagnostic utility shows or logs, as constants that Logger
 * implements and the tests and main class reference. Logger first replaces each {lf} marker with
 * the platform line separator. When a caller passes an argument array, MessageFormat then fills
 * the numbered placeholders such as {0}. Progress messages carry no line break, so the OK or
 * FAILED suffix written after them lands on the same line.
 */
package com.brilatia.paymentclient.diagnostics;

/**
 * This interface defines all the messages that are used throughout 
 * the diagnostic utility.  The messages are marked up in such a way
 * that can be used by the MessageFormat class.
 */
public interface DiagnosticMessage
{
/*
*************************************************************************************************************************
 * MESSAGES
*************************************************************************************************************************
 */
    // Diagnostic structure messages
	public static final String RETURN = "{lf}";
	/**
	 * Expects four values, where {0} is what the user types to choose the card named by the other
	 * three.
	 */
	public static final String CARD_DETAILS = "type {0} for {1} {2} {3} {lf}";
	
	public static final String ENTER_CARD = "{lf}Please select a card: {lf}";
	public static final String ENTER_CARD_NUMBER = "{lf}Please enter a card number: {lf}";
	public static final String ENTER_CARD_EXPIRY = "{lf}Please enter the card expiry date (YYMM): {lf}";
	/**
	 * {0} is the entry the user types to supply a card of their own instead of a listed one.
	 */
	public static final String ENTER_OWN_CARD = "or to enter another card type {0} {lf}";
	public static final String ENTER_MERCHANT_ID = "{lf}Please enter a merchant id: {lf}";
	/**
	 * createPCTest builds a MotoTest only when the collected test type equals
	 * UserData.MOTO_STRING, ignoring case. Any other value gets an SSLTest.
	 */
	public static final String ENTER_TESTS_TYPE =  "{lf}Please select a transaction type: {lf}"
												 + "    type 1 for MOTO {lf}"
												 + "    type 2 for SSL {lf}";

	/**
	 * These step messages end without {lf}. For example, SEND_MOTO_DO followed by OK prints
	 * "Testing sending of MOTO digital order object ... OK" and only then breaks the line.
	 */
	public static final String CHECK_RESULTS = "Checking the results from the PaymentServer";
    public static final String CONNECT_PS = "Attempting to make a connection to the PaymentServer"; 

	public static final String CREATE_PC = "Testing creation of PaymentClient object";
	public static final String CREATE_SSL_DO = "Testing creation of SSL digital order object";
	public static final String DECRYPT_DR = "Decrypting digital receipt";
	/**
	 * The leading " ... " continues the step line opened by the message written just before it.
	 */
	public static final String FAILED = " ... Failure {lf}";
	public static final String OK = " ... OK {lf}";
	public static final String SEND_MOTO_DO = "Testing sending of MOTO digital order object";

	/**
	 * createPCTest fills {0} with SystemData.getClasspath() after it catches a
	 * NoClassDefFoundError.
	 */
	public static final String CHECK_CLASSPATH =
		  "Please check the PaymentClientTest.sh/bat script, and ensure that the classpath is set to contain the PaymentClient.jar file."
		+ "{lf}The classpath used by test program is: {lf} {0}{lf}";
	/**
	 * MessageFormat treats single quotes as escape marks. The quoted names here and in
	 * COPY_DR_AGAIN keep their quotes only when written without an argument array, because only
	 * the two-argument Logger methods call MessageFormat.
	 */
	public static final String CHECK_PROPERTIES =
	      "Please ensure that the properties file 'setup.properties' is in the config directory and that the TargetURL is valid."
		+ "{lf}";
	public static final String CLASSPATH = "classpath: {0} {lf}";
	/**
	 * Four values in order: test type, merchant id, card number, card expiry.
	 */
	public static final String COLLECTED_USER_DATA = "The following user data has been collected: {lf}"
						   + "   test type: {0} {lf}"
						   + "   merchant id: {1} {lf}"
						   + "   card number: {2} {lf}"
						   + "   card expiry: {3} {lf}";
	public static final String COPY_DO = "Failed to load browser.{lf}"
						   + "Please copy the digial order below into a browser and perform the SSL transaction.{lf}";
	public static final String COPY_DR = "Please copy the browser address here.{lf}";
	public static final String COPY_DR_AGAIN = "Unable to find 'DR=' in the address string supplied.{lf}"
							   + "Do you wish to enter the address string again (Y/N)?{lf}";
	public static final String DR_NOT_CHECKED = "The Digital Receipt has NOT been checked for the SSL transaction.{lf}";
	public static final String DATETIME = "date stamp: {0} {lf}";
	/**
	 * MotoTest's fallback connection test passes five values in this order: server URL, proxy
	 * type, host, port and user.
	 */
	public static final String FALLBACK_TEST_DATA = "The fallback test will be run with the following information: {lf}"
										+ "   payment server url: {0} {lf}"
										+ "   proxy type: {1} {lf}"
										+ "   proxy host: {2} {lf}"
										+ "   proxy port: {3} {lf}"
										+ "   proxy user id: {4} {lf}";
	/**
	 * main writes this before collecting any data, so it opens both the console output and the
	 * saved log.
	 */
	public static final String HEADER_MESSAGE =
		  "******************************{lf}"
		+ "QSI Payments, Inc.{lf}"
		+ "Payment Client 3.0 Diagnostics{lf}"
		+ "******************************{lf}";
	/**
	 * Takes two values, a name for {0} and its value for {1}.
	 */
	public static final String KEY_VALUE_PAIR = "   {0}: {1}{lf}";
	public static final String LOAD_BROWSER = "Loaded a brower with the digital order.{lf}"
							  + "Please perform SSL transaction.{lf}";
	public static final String LOAD_FILE = "Please load the file {0} in your web browser and perform the SSL transaction. The file will be located in the directory which you are running this test from.{lf}";
	public static final String MOTO_TEST_FAILED = "The MOTO test has been completed with errors.{lf}";
	/**
	 * Needs all nine values in this order. MessageFormat prints a placeholder such as "{8}"
	 * literally when the array is too short.
	 */
	public static final String MOTO_RESULTS = "The following results where returned from the PaymentServer: {lf}"
						 + "   merchant id: {0} {lf}"
						 + "   session id: {1} {lf}"
						 + "   purchase amount: {2} {lf}"
						 + "   locale: {3} {lf}"
						 + "   receipt number: {4} {lf}"
						 + "   transaction number: {5} {lf}"
						 + "   batch number: {6} {lf}"
						 + "   acquirer response: {7} {lf}"
						 + "   qsi response: {8} {lf}";
	public static final String MOTO_TEST_SUCCEEDED = "The MOTO test has been completed successfully.{lf}";
	/**
	 * MotoTest passes the card number masked by Logger.maskCardNumber, so "1234567890123456" shows
	 * as "************3456". The dr url line prints empty because DiagnosticData's default is an
	 * empty string.
	 */
	public static final String MOTO_TEST_DATA = "The MOTO test will be executed with the following data: {lf}"
						  + "   merchant id: {0} {lf}"
						  + "   session id: {1} {lf}"
						  + "   card number: {2} {lf}"
						  + "   card expiry: {3} {lf}"
						  + "   purchase amount: {4} {lf}"
						  + "   locale id: {5} {lf}"
						  + "   dr url: {6} {lf}";
	public static final String PC_ERROR_MESSAGE = "Error message returned to the payment client: {lf}{0}{lf}";
	/**
	 * {1} is followed directly by the end marker with no separator, so the captured text must
	 * supply its own final line break.
	 */
	public static final String REDIRECTED_OUTPUT =  " --- Printing redirected messages from {0}: {lf}{1} --- End of message{lf}";
	public static final String SSL_COMPLETE = "When the transaction is completed please copy the browser address here.{lf}";
	public static final String SSL_DO = "Digital order from PaymentClient: {lf}{0}{lf}";
	public static final String SSL_TEST_FAILED = "The SSL test has been completed with errors.{lf}";
	public static final String SSL_TEST_SUCCEEDED = "The SSL test has been completed successfully.{lf}";
	/**
	 * Takes five values and has no card fields, unlike the MOTO data message.
	 */
	public static final String SSL_TEST_DATA = "The SSL test will be executed with the following data: {lf}"
						 + "   merchant id: {0} {lf}"
						 + "   session id: {1} {lf}"
						 + "   purchase amount: {2} {lf}"
						 + "   locale id: {3} {lf}"
						 + "   dr url: {4} {lf}";
	/**
	 * {0} becomes the link target. The markup has no {lf} markers, so Logger's line-break
	 * substitution leaves it unchanged.
	 */
	public static final String SSL_HTML_FILE = "<html><head><title>Payment Client Diagnostic Utility</title></head>"
							 + "<body><h1><center>Payment Client Diagnostic Utility</center></h1>"
							 + "<p>The Payment Client Diagnostic Utility will now attempt to process a "
							 + "3 party SSL transaction using your test account, to verify that the Payment Client is installed correctly. "
							 + "<br><br><a href=\"{0}\">Please click here to continue</a>";

	// Exception messages
    public static final String CHECK_RESULTS_ERROR = "Error in results from the PaymentServer.  Printing results to explain. {lf}";
    /**
     * {0} is Logger's file name: "PaymentClientDiagnostics", then a timestamp in the
     * ddMMyyyyHHmmss pattern, then ".log". It is logged through writeMessage, so it waits in the
     * list for the next writeToFile.
     */
    public static final String FILE_ERROR = "An error occured while writing to the file {0}.{lf}";
    public static final String GET_CLASSPATH_ERROR = "Error retrieving the classpath from the system.{lf}";
    public static final String USER_INPUT_ERROR = "Error retrieving user input.{lf}Terminating Program.{lf}";
    /**
     * createPCTest passes "PaymentClientDiagnostics" as {0}.
     */
    public static final String NO_CLASS_DEF_ERROR = "NoClassDefFoundError thrown in {0}.{lf}";
    public static final String NO_RESULTS_RETURNED = "No results returned from the PaymentServer.{lf}";
    public static final String PROXY_SETUP_ERROR = "An error occurred while setting the Proxy Setting.  We will attempt to continue.{lf}";
    public static final String PS_URL_INVALID = "Invalid PaymentServer URL specified in 'setup.properties'.{lf}";
    /**
     * {0} names the field, {1} is the expected value and {2} is the value actually returned.
     */
    public static final String RESULTS_NO_MATCH = "The expected result for {0} was \"{1}\". \"{2}\" was returned instead.{lf}";
    public static final String RESULTS_NULL_ERROR = "The result for {0} should not be null, but was.{lf}";
    public static final String QSI_PROPERTIES_ERROR = "The properties file 'QSI.properties' could not be found.{lf}Terminating Program.{lf}";
    public static final String UNABLE_TO_CONNECT = "Unable to connect to Payment Server.{lf}";
    public static final String UNABLE_TO_GET_DR = "Unable to retrieve the digital receipt from the given String.{lf}Terminating Program.{lf}";
    public static final String UNKNOWN_ERROR = "An unknown error has been caught.{lf}";
}
