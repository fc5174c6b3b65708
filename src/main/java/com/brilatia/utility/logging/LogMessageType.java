/*
 * Describes a kind of log message as a code plus a description, and both must be non-null.
 * toString writes the component key and then the code; subclasses change that prefix by overriding
 * getComponentKey, and LogMessageData builds its text through this method.
 */
package com.brilatia.utility.logging;

import com.brilatia.utility.Assert;

public class LogMessageType
{
	
	protected static final String LAYER_KEY = "??";

	protected final String m_code;

	protected final String m_message;

	protected LogMessageType(String code, String message)
	{
		Assert.isNotNull(
			"LogMessageType(String, String) constructor passed null value in 'code'", 
			code);
		Assert.isNotNull(
			"LogMessageType(String, String) constructor passed null value in 'message'", 
			message);

		m_code = code;
		m_message = message;
	}

	public String getMessage()
	{
		return m_message;
	}
	
	public String getComponentKey()
	{
		return LAYER_KEY;
	}

	public void toString(StringBuffer str)
	{
		str.append(getComponentKey());
		str.append(m_code);
	}
}
