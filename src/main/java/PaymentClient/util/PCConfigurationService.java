/*
 * Supplies configuration contexts to the configuration framework from the directory given at
 * construction. Only the key "PaymentClient" is answered, with a properties context for the
 * logging class; any other key throws MandatoryConfigException. The one-argument lookup calls the
 * two-argument one with reload false.
 */
package PaymentClient.util;

import com.brilatia.utility.Assert;
import com.brilatia.utility.configuration.ConfigurationContext;
import com.brilatia.utility.configuration.ConfigurationService;
import com.brilatia.utility.configuration.InvalidConfigException;
import com.brilatia.utility.configuration.MandatoryConfigException;
import com.brilatia.utility.configuration.PropertiesContext;
import com.brilatia.utility.logging.Logging;

public class PCConfigurationService implements ConfigurationService
{	
	public static final String LOGGING_CONFIG_KEY = "PaymentClient";
	
	private String m_configDir;
	
	public PCConfigurationService(String configDirectory)
	{
		m_configDir = configDirectory;
	}
	
	public ConfigurationContext getConfiguration(String configKey) throws MandatoryConfigException
	{
		try
		{
			return this.getConfiguration(configKey,false);
		}
		catch(InvalidConfigException ice)
		{
			// The two-argument call above passes reload false, so this branch is treated as
			// unreachable; the null return exists only because the method must return a value.
			Assert.shouldNotReachHere("InvalidConfigException can only be thrown on reload");
			return null;
		}
	}
	
	public ConfigurationContext getConfiguration(String configKey, boolean reload)
				throws MandatoryConfigException, InvalidConfigException
	{
		// The reload flag is not read, so each call builds a new PropertiesContext; a null
		// configKey throws NullPointerException here.
		if(configKey.equals(LOGGING_CONFIG_KEY))
		{		
			// The file name is the class name plus ".properties", e.g. "com.brilatia.utility.logging.Logging.properties", read
			// from m_configDir.
			String contextName = Logging.class.getName();
			return new PropertiesContext(contextName + ".properties", m_configDir);
		}
		else
		{
			throw new MandatoryConfigException("No context associated with the configKey: " + configKey);
		}
	}
	
}
