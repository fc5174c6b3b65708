package com.brilatia.utility;

/**
 * Thrown when text cannot be read as a locale.
 */
public class MalformedLocaleException extends QsiException
{
	public MalformedLocaleException(QsiError error, Object context)
	{
		super(error, context);
	}
}
