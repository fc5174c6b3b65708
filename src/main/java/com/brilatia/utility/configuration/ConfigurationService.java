package com.brilatia.utility.configuration;

/**
 * Hands out the configuration context registered under a key.
 */
public interface ConfigurationService
{
	public ConfigurationContext getConfiguration(String configKey) throws MandatoryConfigException;

	public ConfigurationContext getConfiguration(String configKey, boolean reload)
				throws MandatoryConfigException, InvalidConfigException;
}
