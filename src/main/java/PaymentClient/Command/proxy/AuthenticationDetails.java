package PaymentClient.Command.proxy;

import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

//---------------------------------------------------------------------------
/**
 * Data type to store HTTP Authentication for proxy authentication.
 */
public class AuthenticationDetails extends Authenticator
{

	//-----------------------------------------------------------------------
	/**
	 * System logger for this class.
	 */
	private static final LoggingDelegate s_log =
		Logging.getInstance().getDelegate(AuthenticationDetails.class);

	//-----------------------------------------------------------------------
	/**
	 * Stored username for the HTTP basic authentication.
	 */
	private String m_username;
	/**
	 * Stored password for the HTTP basic authentication.
	 */
	private String m_password;

	//-----------------------------------------------------------------------
	/**
	 * Store the authentication details for authenticating with an HTTP proxy.
	 *
	 * @param u_username Username in clear text to send to the proxy server.
	 * @param u_password Password in clear text to send to the proxy server.
	 */
	public AuthenticationDetails(String u_username, String u_password)
	{
		// Both values are stored as given with no check, so a null password only fails later, when
		// getPasswordAuthentication calls toCharArray.
		m_username = u_username;
		m_password = u_password;
	}

	//-----------------------------------------------------------------------
	/**
	 * Returns the name for the authentication.
	 *
	 * @return The name of the username for authentication.
	 */
	public String getUsername()
	{
		return m_username;
	}

	//-----------------------------------------------------------------------
	/**
	 * Returns the password for the authentication.
	 *
	 * @return The password for the user providing authentication.
	 */
	public String getPassword()
	{
		return m_password;
	}

	//-----------------------------------------------------------------------
	/**
	 * Returns the datastring used for basic proxy authentication.
	 *
	 * @return A string of the form <tt>username:password</tt>.
	 */
	public String getUsernamePassword()
	{
		// For username "user" and password "pw" this gives "user:pw". A null field appears as the
		// text "null". HttpProxy Base64-encodes this string for its Proxy-Authorization header.
		return m_username + ':' + m_password;
	}

	//----------------------------------------------------------------------
	/**
	 * Return the username, and provide the password information when required.
	 *
	 * @return With no other information available, return username/password.
	 */
	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		// The guard keeps the five getRequesting calls and the string building off the normal
		// path.
		if (s_log.isDebugEnabled())
		{
			s_log.debug("Performing proxy authentication for site '"
				+ this.getRequestingSite() + "' using scheme '"
				+ this.getRequestingScheme() + "' and protocol '"
				+ this.getRequestingProtocol() + "' on port '"
				+ this.getRequestingPort() + "' with prompt '"
				+ this.getRequestingPrompt() + "'");
		}
		
		// The same stored credentials answer every request, whatever site, scheme or prompt is
		// asking. m_password must not be null here.
		return new PasswordAuthentication(
			m_username, m_password.toCharArray());
	}
}
