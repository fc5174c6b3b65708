package PaymentClient.Command.sender;

import PaymentClient.messages.DigitalOrder;
import QSI.QSISecurity.SecureDocument;

/**
 * A generic class that can send messages to the server. This is an abstract
 * class because the mechanism to send the message is left to the implementing
 * class.
 */
public abstract class CommandSender
{

	/** Maximum allowable size of the server's response. */
	static final int MAX_ACK_RESPONSE_SIZE = 8912;


	/* These variables contain the path to the digital payment servlet.
	 * The servlet name depends on the command encryption format. */
	protected static final String PLAINTEXT_DPS_SERVLET = "pdps";
	/**
	 * NORMAL_DPS_SERVLET is also the fallback in getPaymentServlet for any format other than 0, 1
	 * or 2.
	 */
	protected static final String NORMAL_DPS_SERVLET = "dps";
	protected static final String FAST_DPS_SERVLET = "fdps";


	// member variables
	protected int m_encFormat; // encryption format of the Command to send
	/**
	 * Set only in the constructor. It is false exactly when the format is 0.
	 */
	protected boolean m_sendEncrypted;

	/**
	 * This constructor requires the an encryption format. 
	 * 
	 * @param encFormat
	 *            the encryption format type; 0 means plain text
	 */
	public CommandSender(int encFormat)
	{
		m_encFormat = encFormat;
		// Every non-zero format counts as encrypted, including negative or unrecognised values.
		// Only 0 turns encryption off.
		m_sendEncrypted = true;

		if (m_encFormat == SecureDocument.ENC_FORMAT_PLAIN)
		{
			m_sendEncrypted = false;
		}
	}

	/**
	 * Sends a DigitalOrder to the server.
	 * 
	 * @param o
	 *            the DigitalOrder to send to the server.
	 * @return a String representation of the server's response to the Command.
	 * @throws Exception
	 *             if an error occurred sending the message.
	 */
	public abstract String sendDigitalOrder(DigitalOrder o) throws Exception;

	/**
	 * This method finds the type of transaction servlet we are talking to.
	 * 
	 * @return the servlet name we should be using.
	 */
	public String getPaymentServlet()
	{
		// check for plain text format
		if (m_encFormat == SecureDocument.ENC_FORMAT_PLAIN)
		{
			return PLAINTEXT_DPS_SERVLET;
		}

		// check for non-fast encryption
		if (m_encFormat == SecureDocument.ENC_FORMAT_RSA)
		{
			return NORMAL_DPS_SERVLET;
		}

		// check for fast encryption
		if (m_encFormat == SecureDocument.ENC_FORMAT_ENVELOPED)
		{
			return FAST_DPS_SERVLET;
		}

		// return default servlet
		return NORMAL_DPS_SERVLET;
	}

}
