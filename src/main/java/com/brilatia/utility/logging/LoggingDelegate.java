/*
 * Logging interface with six levels, each in four overloads: a message alone, with a throwable,
 * with a LogMessageType, or with both. It also has checks for whether each level is enabled.
 * Logging returns implementations of it, either a log4j-backed delegate or the quiet no-op one.
 */
package com.brilatia.utility.logging;

public interface LoggingDelegate 
{
	public void debug(Object message);
	public void info(Object message);
	public void warn(Object message);
	public void error(Object message);
	public void fatal(Object message);
	public void forcedInfo(Object message);

	public void debug(Object message, Throwable t);
	public void info(Object message, Throwable t);
	public void warn(Object message, Throwable t);
	public void error(Object message, Throwable t);
	public void fatal(Object message, Throwable t);
	public void forcedInfo(Object message, Throwable t);

	public void debug(Object message, LogMessageType lmt);
	public void info(Object message, LogMessageType lmt);
	public void warn(Object message, LogMessageType lmt);
	public void error(Object message, LogMessageType lmt);
	public void fatal(Object message, LogMessageType lmt);
	public void forcedInfo(Object message, LogMessageType lmt);

	public void debug(Object message, Throwable t, LogMessageType lmt);
	public void info(Object message, Throwable t, LogMessageType lmt);
	public void warn(Object message, Throwable t, LogMessageType lmt);
	public void error(Object message, Throwable t, LogMessageType lmt);
	public void fatal(Object message, Throwable t, LogMessageType lmt);
	public void forcedInfo(Object message, Throwable t, LogMessageType lmt);
	
	/**
	 * Callers can check these before building costly messages; the quiet delegate returns false to
	 * every one.
	 */
	public boolean isDebugEnabled();
	public boolean isInfoEnabled();
	public boolean isWarnEnabled();
	public boolean isErrorEnabled();
	public boolean isFatalEnabled();
	/**
	 * What the level number means is left to each implementation; the quiet delegate ignores it.
	 */
	public boolean isEnabledFor(int level);
}
