package com.brilatia.utility.configuration;

import com.brilatia.utility.ChainedException;

/**
 * Thrown when a part of the application or the JVM is not configured so that it can be used.
 */
public class ConfigException extends ChainedException
{
	public ConfigException(String message)
	{
		super(message);
	}

	public ConfigException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
