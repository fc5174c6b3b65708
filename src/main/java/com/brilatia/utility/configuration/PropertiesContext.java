package com.brilatia.utility.configuration;

import com.brilatia.utility.PropertyFile;

import java.util.Properties;

/**
 * A configuration context read from a properties file in a directory. A file that can't be read
 * gives an empty context, as PropertyFile does.
 */
public class PropertiesContext implements ConfigurationContext
{
	private final PropertyFile m_properties;

	public PropertiesContext(String fileName, String directory)
	{
		m_properties = new PropertyFile(directory, fileName);
	}

	public Properties getAsProperties()
	{
		return m_properties;
	}
}
