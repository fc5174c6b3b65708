package PaymentClient.Command.sender;

import PaymentClient.Command.proxy.PaymentServerProxy;
import PaymentClient.messages.DigitalOrder;

import java.net.URLEncoder;

/**
 * Sends a DigitalOrder to the PaymentServer as an HTTP form post through the
 * PaymentServerProxy: the order's key ("DO=" or "QDR=") followed by its data,
 * encrypted, or for the plain text format the order text URL-encoded.
 */
public class HttpCommandSender extends CommandSender
{
	/** The proxy through which the order reaches the PaymentServer. */
	private final PaymentServerProxy m_proxy;

	public HttpCommandSender(PaymentServerProxy proxy, int encFormat)
	{
		super(encFormat);
		m_proxy = proxy;
	}

	public String sendDigitalOrder(DigitalOrder o) throws Exception
	{
		String data = m_sendEncrypted ? o.getEncryptedData()
				: URLEncoder.encode(o.getEncryptedData(), "UTF-8");
		return m_proxy.sendDigitalOrder((o.getDigitalOrderKey() + data).getBytes("US-ASCII"));
	}
}
