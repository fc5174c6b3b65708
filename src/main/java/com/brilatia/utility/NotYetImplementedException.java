package com.brilatia.utility;

/**
 * Thrown by code that has not been written yet.
 */
public class NotYetImplementedException extends ChainedRuntimeException
{
	public NotYetImplementedException()
	{
		super("Not yet implemented");
	}
}
