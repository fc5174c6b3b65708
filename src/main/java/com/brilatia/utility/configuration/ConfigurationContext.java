package com.brilatia.utility.configuration;

import java.util.Properties;

/**
 * One set of configuration values.
 */
public interface ConfigurationContext
{
	public Properties getAsProperties();
}
