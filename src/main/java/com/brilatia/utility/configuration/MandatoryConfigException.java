package com.brilatia.utility.configuration;

/**
 * Thrown when a configuration that must exist is not available.
 */
public class MandatoryConfigException extends ConfigException
{
	public MandatoryConfigException(String message)
	{
		super(message);
	}
}
