/*
 * Formats one log record as text from a message type, an optional message object and an optional
 * throwable. toString appends the type's key and code, then the type's description, then the
 * message text, then the throwable, joining the parts with " - ". Every piece is set at
 * construction and never changed, so each call returns the same string.
 */
package com.brilatia.utility.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class LogMessageData 
{

	private static final String SPACE = " ";

	private static final String DASHED_SPACE = " - ";

	private static final String OPEN_CONTEXT = "[";

	private static final String CLOSE_CONTEXT = "] ";

	private static final String CONTEXT_SEPARATOR = ", ";

	private static final int MINIMUM_MESSAGE_LENGTH = 73;

	private boolean m_logStackTrace = false;

	private Object m_message = null;
	private LogMessageType m_logMessageType = null;
	private Throwable m_throwable = null;

	public LogMessageData(Object message, LogMessageType logMessageType,
			Throwable throwable, boolean logStackTrace)
	{
		m_message = message;
		m_logMessageType = logMessageType;
		m_throwable = throwable;
		m_logStackTrace = logStackTrace;
	}

	/**
	 * Needs a non-null message type, which is used before anything else. Example: a base type with
	 * code "0001" and message "Disk full", message "x" and no throwable gives "??0001 Disk full -
	 * x".
	 */
	public String toString()
	{
		String messageStr = null;
		String standardMessage = m_logMessageType.getMessage();
		int messageStrLength = 0;
		if (m_message != null)
		{
			messageStr = m_message.toString();
			messageStrLength = messageStr.length();
		}
		
		// The capacity only sets the starting size; the buffer grows if the throwable or stack
		// trace is longer.
		StringBuffer logMessage = new StringBuffer(messageStrLength + standardMessage.length() + MINIMUM_MESSAGE_LENGTH);
		
		boolean addDashedSpace = false;
		if (messageStr != null)
		{
			addDashedSpace = true;
		}
		
		addLogMessageType(logMessage, addDashedSpace);

		addMessage(messageStr, logMessage);

		addThrowable(logMessage);

		return logMessage.toString();
	}

	private void addMessage(String messageStr, StringBuffer logMessage)
	{
		if (messageStr != null)
		{
			logMessage.append(messageStr);
		}
	}

	private void addLogMessageType(StringBuffer logMessage, boolean addEndDashedSpace)
	{
		m_logMessageType.toString(logMessage);
		// A null type prints only its key and code, so the example above with UNSPECIFIED_TYPE
		// gives "XX0000 - x".
		if (!(m_logMessageType instanceof NullMessageType))
		{
			logMessage.append(SPACE);
			logMessage.append(m_logMessageType.getMessage());
		}
		
		if (addEndDashedSpace)
		{
			logMessage.append(DASHED_SPACE);
		}
	}

	private void addThrowable(StringBuffer logMessage)
	{
		if (m_throwable != null)
		{
			logMessage.append(DASHED_SPACE);
			logMessage.append(m_throwable.toString());
	
			if (m_logStackTrace == true)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				PrintWriter pw = new PrintWriter(bos);
				m_throwable.printStackTrace(pw);
				logMessage.append("\n");
				// PrintWriter buffers what it writes, so without this flush the byte stream could
				// still be empty or partial when read below.
				pw.flush();
				logMessage.append(bos.toString());
			} 
		}
	}
}
