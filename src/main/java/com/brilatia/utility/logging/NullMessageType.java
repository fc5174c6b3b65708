/*
 * Message types used when no real type is given. The two shared constants are the only instances,
 * since the constructor is private, and both print with the "XX" key.
 */
package com.brilatia.utility.logging;

public class NullMessageType extends LogMessageType
{

    public static final String LAYER_KEY = "XX";
    
	public static final NullMessageType UNSPECIFIED_TYPE = new NullMessageType("0000", "Unspecified Message Type");

	public static final NullMessageType MISSING_TYPE = new NullMessageType("9999", "Missing Message Type");
	
	private NullMessageType(String code, String message)
	{
		super(code, message);
	}
	
	public String getComponentKey()
	{
		return LAYER_KEY;
	}
}
