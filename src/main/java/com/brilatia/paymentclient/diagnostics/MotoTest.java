/*
 * Runs the MOTO diagnostic. It logs the test data with the card number masked, builds a payment
 * client through the inherited helper, and sends a MOTO digital order carrying the card number and
 * expiry. If the send succeeds it checks the Payment Server results. If the send fails it falls
 * back to opening a plain URL connection to the server. The final success or failure message
 * reflects both stages.
 */
package com.brilatia.paymentclient.diagnostics;

import PaymentClient.PaymentClientException;
import PaymentClient.PaymentClientImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class MotoTest extends PaymentClientTest
{

	public MotoTest(Logger log)
	{
		super(log);
	}

	public void executeTest(DiagnosticData data)
	{
		boolean success;

		// display a message any data being used during the test
		getLogger().writeMessage(MOTO_TEST_DATA,
								 new String[]{
										 data.getMerchantId(),
										 data.getSessionId(),
										 Logger.maskCardNumber(data.getCardNumber()),
										 data.getCardExpiry(),
										 data.getAmountString(),
										 data.getLocale(),
										 data.getDRurl()
								 });

		// create a payment client object
		PaymentClientImpl paymentClient = createPaymentClient();
		if (paymentClient == null)
		{
			getLogger().writeMessage(MOTO_TEST_FAILED);
			return;
		}

		// send the digital order for a MOTO transaction
		success = sendMoto(paymentClient, data);
		// The fallback connection test never changes success. A failed send therefore always ends
		// in MOTO_TEST_FAILED, even when the server proves reachable.
		if (success)
		{
			// check the results returned from Payment Server
			success = checkResults(paymentClient, data);
		}
		else
		{
			// test whether the Payment Server can be reached at all
			testConnectionToPaymentServer(data);
		}

		if (success)
		{
			getLogger().writeMessage(MOTO_TEST_SUCCEEDED);
		}
		else
		{
			getLogger().writeMessage(MOTO_TEST_FAILED);
		}
	}

	private boolean sendMoto(PaymentClientImpl paymentClient, DiagnosticData data)
	{

		try
		{
			getLogger().writeMessage(SEND_MOTO_DO);

			// Redirection covers only the payment client calls. undoRedirect runs before OK is
			// written, and printRedirect runs after it.
			redirectOutput();

			// The card fields are added before the send so that they travel with this digital
			// order.
			paymentClient.addDigitalOrderField("CardNum", data.getCardNumber());
			paymentClient.addDigitalOrderField("CardExp", data.getCardExpiry());

			paymentClient.sendMOTODigitalOrder(
					data.getSessionId(),
					data.getMerchantId(),
					data.getAmount(),
					data.getLocale(),
					data.getDRurl());

			undoRedirect();
			getLogger().writeMessage(OK);
			printRedirect();
			return true;

		}
		catch (PaymentClientException ex)
		{
			// For a payment client failure, the client's own error string is logged as well. Any
			// other Throwable is reported as an unknown error. Both paths return false.
			handleException(ex, new String[]{FAILED});
			logErrorString(paymentClient, true);
		}
		catch (Throwable ex)
		{
			handleException(ex, new String[]{FAILED, UNKNOWN_ERROR});
		}

		return false;
	}

	private void testConnectionToPaymentServer(DiagnosticData data)
	{
		URL url;
		URLConnection urlConn;

		getLogger().writeMessage(FALLBACK_TEST_DATA,
								 new String[]{
										 data.getPaymentServerURL(),
										 data.getProxyType(),
										 data.getProxyHost(),
										 data.getProxyPort(),
										 data.getProxyUser()
									});

		getLogger().writeMessage(CONNECT_PS);

		try
		{
			url = new URL(data.getPaymentServerURL());
		}
		catch (MalformedURLException ex)
		{
			getLogger().writeMessage(FAILED);
			getLogger().writeMessage(PS_URL_INVALID);
			return;
		}

		// set the proxy for the connection (if set)
		String proxySet = "";
		// "http" maps to the proxySet, proxyHost and proxyPort system properties, and "socks" maps
		// to the socksProxy variants, ignoring case. Any other type leaves the proxy settings
		// alone.
		if (data.getProxyType().equalsIgnoreCase("http"))
		{
			proxySet = "proxy";
		}
		else if (data.getProxyType().equalsIgnoreCase("socks"))
		{
			proxySet = "socksProxy";
		}

		if (!proxySet.equals(""))
		{
			try
			{
				// These system properties are JVM-wide and stay set for the rest of the run. If
				// setting them is refused, the test still attempts the connection.
				System.getProperties().put(proxySet + "Set", "true");
				System.getProperties().put(proxySet + "Host", data.getProxyHost());
				System.getProperties().put(proxySet + "Port", data.getProxyPort());
			}
			catch (SecurityException ex)
			{
				getLogger().writeMessage(PROXY_SETUP_ERROR);
			}
		}

		// check the connection to the url
		try
		{
			// perform basic error testing.
			urlConn = url.openConnection();
			// Success means only that a connection opened. No request body is sent and no response
			// is read.
			urlConn.connect();

			getLogger().writeMessage(OK);
		}
		catch (IOException ex)
		{
			getLogger().writeMessage(FAILED);
			getLogger().writeMessage(UNABLE_TO_CONNECT);
		}

	}

}
