package com.brilatia.utility;

/**
 * Thrown when a response cannot be parsed.
 */
public class ParserException extends ChainedException
{
	public ParserException(String message)
	{
		super(message);
	}
}
