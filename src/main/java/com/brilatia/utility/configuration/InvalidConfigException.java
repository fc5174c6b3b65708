package com.brilatia.utility.configuration;

/**
 * Thrown when a configuration exists but cannot be used.
 */
public class InvalidConfigException extends ConfigException
{
	public InvalidConfigException(String message)
	{
		super(message);
	}
}
