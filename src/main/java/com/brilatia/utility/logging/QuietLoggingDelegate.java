/*
 * No-op LoggingDelegate that Logging hands out for every name in quiet mode. Each logging overload
 * ignores its arguments, null ones included, and each enabled check returns false.
 */
package com.brilatia.utility.logging;

//implementation of the logging delegate that does nothing so the real
//log4j system cannot even initialise - this is to allow a quiet mode when
//running tests or many command line apps.
class QuietLoggingDelegate implements LoggingDelegate
{
	public QuietLoggingDelegate()
	{
	}

	/**
	 * Returning false lets callers that guard with these checks skip building messages at all.
	 */
	public boolean isDebugEnabled()
	{
		return false;
	}


	public boolean isInfoEnabled()
	{
		return false;
	}
	
	public boolean isWarnEnabled()
	{
	    return false;
	}
	    
	public boolean isErrorEnabled()
	{
	    return false;
	}
	    
	public boolean isFatalEnabled()
	{
	    return false;
	}

	/**
	 * The level number is ignored, and no level is ever enabled.
	 */
	public boolean isEnabledFor(int priority)
	{
		return false;
	}
	/**
	 * Each overload from here on discards its message, throwable and type without reading them, so
	 * nothing is formatted and no throwable's toString is called.
	 */
	public void warn(Object message)
	{
	}
	
	public void fatal(Object message)
	{
	}
  
	public void debug(Object message, Throwable t) 
	{
	}


	public void debug(Object message) 
	{
	}

	public void debug(Object message, LogMessageType lmt)
	{
	}

	public void debug(Object message, Throwable t, LogMessageType lmt)
	{
	}

 
	public void info(Object message) 
	{
	}


	public void info(Object message, Throwable t) 
	{
	}

	public void info(Object message, LogMessageType lmt)
	{
	}

	public void info(Object message, Throwable t, LogMessageType lmt)
	{
	}


	public void fatal(Object message, Throwable t) 
	{
	}

	public void fatal(Object message, LogMessageType lmt) 
	{
	}

	public void fatal(Object message, Throwable t, LogMessageType lmt) 
	{
	}

	public void warn(Object message, Throwable t) 
	{
	}

	public void warn(Object message, LogMessageType lmt) 
	{
	}

	public void warn(Object message, Throwable t, LogMessageType lmt) 
	{
	}


	public void error(Object message, Throwable t) 
	{
	}


	public void error(Object message) 
	{
	}

	public void error(Object message, LogMessageType lmt) 
	{
	}

	public void error(Object message, Throwable t, LogMessageType lmt) 
	{
	}
 
	/**
	 * forcedInfo is silenced as well; quiet mode makes no exception for it.
	 */
	public void forcedInfo(Object message) 
	{
	}


	public void forcedInfo(Object message, Throwable t) 
	{
	}

	public void forcedInfo(Object message, LogMessageType lmt)
	{
	}

	public void forcedInfo(Object message, Throwable t, LogMessageType lmt)
	{
	}
}
