package PaymentClient.Command.proxy;

import PaymentClient.PaymentClientException;

import com.brilatia.utility.QsiError;
import com.brilatia.utility.configuration.ConfigException;
import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.net.InetAddress;
import java.net.UnknownHostException;

//---------------------------------------------------------------------------
/**
 * Factory class for creating proxies. Delegates to the constructor for the
 * required protocol to send the messages.
 */
public class ProxyFactory
{
	//-----------------------------------------------------------------------
	/**
	 * Proxy type definition for HTTP proxies.
	 */
	public static final String PROXY_TYPE_HTTP = "http";

	/**
	 * Proxy type definition for SOCKS4 proxies.
	 */
	public static final String PROXY_TYPE_SOCKS4 = "socks4";

	/**
	 * Proxy type definition for SOCKS5 proxies.
	 */
	public static final String PROXY_TYPE_SOCKS5 = "socks5";

	/**
	 * Proxy type definition for no proxy. In this case the client
	 * software will attempt to connect directly to the appropriate
	 * PaymentServer.
	 */
	public static final String PROXY_TYPE_NONE = "none";

	//-----------------------------------------------------------------------
	/**
	 * System logger for sending debug information to the client.
	 */
	private static final LoggingDelegate s_log =
		Logging.getInstance().getDelegate(ProxyFactory.class);

	//---------------------------------------------------------------------------
    /**
	 * Create a proxy that connects directly to the PaymentServer.
	 *
	 * @param paymentServerURL URL of the PaymentServer
	 * @return Class to use for transmitting digital orders directly
	 * @throws PaymentClientException If the URL is not valid
     */
	public static PaymentServerProxy createNoProxy(String paymentServerURL)
		throws PaymentClientException
	{
		try
		{
			return new NoProxy(paymentServerURL);
		}
		catch( ConfigException exc )
		{
			// ConfigException here means the PaymentServer URL was malformed or its protocol was
			// not http or https.
			throw new PaymentClientException(QsiError.PCINIT, exc );
		}
	}

	//-----------------------------------------------------------------------
	/**
	 * Factory method to create the proxy for the given proxy type. Unknown
	 * types and unknown proxy hosts fall back to a direct connection.
	 *
	 * @return new proxy referenced by the abstract type.
	 * @throws PaymentClientException If the PaymentServer URL is not valid
	 */
	public static PaymentServerProxy createProxy(String proxyType,
			String proxyHost,
			int proxyPort,
			AuthenticationDetails proxyAuthentication,
			String paymentServerURL)
		throws PaymentClientException
	{
		try
		{
			// Type names match regardless of case, so "HTTP" works. A null proxyType matches no
			// branch and ends in a direct connection.
			if (PROXY_TYPE_HTTP.equalsIgnoreCase(proxyType))
			{
				// The proxy host is resolved once, here. A name that cannot be resolved throws
				// UnknownHostException, which is handled below by connecting directly.
				return new HttpProxy(
					InetAddress.getByName(proxyHost), proxyPort,
					paymentServerURL, proxyAuthentication);
			}
			else if (PROXY_TYPE_SOCKS4.equalsIgnoreCase(proxyType))
			{
				return new Socks4Proxy(
					InetAddress.getByName(proxyHost), proxyPort,
					paymentServerURL, proxyAuthentication);
			}
			else if (PROXY_TYPE_SOCKS5.equalsIgnoreCase(proxyType))
			{
				return new Socks5Proxy(
					InetAddress.getByName(proxyHost), proxyPort,
					paymentServerURL, proxyAuthentication);
			}
			else if (PROXY_TYPE_NONE.equalsIgnoreCase(proxyType))
			{
				return new NoProxy(paymentServerURL);
			}

			// After this warning, control falls through to the direct connection at the end.
			s_log.warn("Unknown proxy type selected '" + proxyType + "', will assume 'none'");
		}
		catch (UnknownHostException ex)
		{
			// Orders are then sent without the configured proxy. This warning is the only sign of
			// that.
			s_log.warn("Cannot find proxyHost '" + proxyHost + "', will attempt to "
				+ "connect to the PaymentServer without a proxy.", ex);
		}
		catch (ConfigException exc)
		{
			// A bad PaymentServer URL is not retried without a proxy, because the direct
			// connection would fail the same way.
			throw new PaymentClientException(QsiError.PCINIT, exc );
		}

		// Reached only for an unknown type or an unresolved proxy host. The URL is parsed again
		// and can still raise PaymentClientException.
		return createNoProxy(paymentServerURL);
	}
}
