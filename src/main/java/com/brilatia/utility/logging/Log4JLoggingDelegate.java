/*
 * Every public logging call funnels into one synchronized log method, which applies the filters,
 * formats the text with LogMessageData, and then either hands it to log4j or prints and caches it.
 * The flags set through the static setters are read on each call. The normal-operation flag is the
 * exception: a delegate copies it only when it is built. Delegates created before
 * commenceNormalOperationForNewInstances therefore switch mode only through their own
 * commenceNormalOperationAndFlushCache.
 */
package com.brilatia.utility.logging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The LoggingDelegate that hands messages to a log4j Logger of the same name. Until normal
 * operation commences a delegate prints each message to standard out and keeps it; on
 * commenceNormalOperationAndFlushCache the kept messages go to log4j, and from then on messages go
 * to log4j only. Debug messages are logged only while extra debug is enabled; in quiet mode
 * (QSI.Log.Quiet) nothing is shown or kept before normal operation.
 */
class Log4JLoggingDelegate implements LoggingDelegate
{
	/**
	 * Passed to log4j as the caller's class name, so that location information skips this delegate
	 * and points at the code that called it.
	 */
	private static final String FQCN = Log4JLoggingDelegate.class.getName();

	private static boolean s_logStackTraces = false;

	private static boolean s_extraDebug = false;

	private static boolean s_normalOperation = false;

	private final Logger m_logger;

	/**
	 * Holds {Level, text} pairs while the delegate is not yet in normal operation. It is set to
	 * null by the flush, after which log only takes the normal-operation branch, so the cache is
	 * not touched again.
	 */
	private List m_cache = new ArrayList();

	private boolean m_normalOperation;

	public Log4JLoggingDelegate(String name)
	{
		m_logger = Logger.getLogger(name);
		// Copied once here, so a later commenceNormalOperationForNewInstances leaves this delegate
		// in its current mode.
		m_normalOperation = s_normalOperation;
	}

	public static void setLogStackTraces(boolean logStackTraces)
	{
		s_logStackTraces = logStackTraces;
	}

	public static void enableExtraDebug(boolean extraDebug)
	{
		s_extraDebug = extraDebug;
	}

	public static void commenceNormalOperationForNewInstances()
	{
		s_normalOperation = true;
	}

	/**
	 * Synchronized like log, so no message can be added to the cache while it is being replayed.
	 * The replay uses Logger.log, so the logger's level now decides which cached entries are
	 * written.
	 */
	public synchronized void commenceNormalOperationAndFlushCache()
	{
		m_normalOperation = true;
		for (Iterator it = m_cache.iterator(); it.hasNext(); )
		{
			Object[] entry = (Object[])it.next();
			m_logger.log(FQCN, (Level)entry[0], entry[1], null);
		}
		m_cache = null;
	}

	private synchronized void log(Level level, Object message, Throwable t, LogMessageType lmt, boolean forced)
	{
		// Three cases drop a message. Debug is dropped whenever extra debug is off. Before normal
		// operation, anything is dropped if the QSI.Log.Quiet system property is true, and that
		// property is read on every call. In normal operation, a message is dropped if the
		// logger's level rejects it and the call is not forced. For example, a forced INFO still
		// passes when the logger is set to ERROR.
		if ((level == Level.DEBUG && !s_extraDebug) || (!m_normalOperation && Boolean.getBoolean("QSI.Log.Quiet"))
				|| (m_normalOperation && !forced && !m_logger.isEnabledFor(level)))
			return;
		// A null message type becomes UNSPECIFIED_TYPE. The stack-trace flag is read now, so the
		// text is fixed at call time even if it is cached.
		String text = new LogMessageData(message, lmt == null ? NullMessageType.UNSPECIFIED_TYPE : lmt,
				t, s_logStackTraces).toString();
		if (m_normalOperation)
		{
			// Forced messages skip Logger.log's level check by going straight to the appenders
			// with an event built here.
			if (forced)
				m_logger.callAppenders(new LoggingEvent(FQCN, m_logger, level, text, null));
			else
				m_logger.log(FQCN, level, text, null);
		}
		else
		{
			// Before normal operation, the logger's level is not consulted: every message that
			// passed the filters is printed and kept for the flush.
			System.out.println(level + " " + m_logger.getName() + " - " + text);
			m_cache.add(new Object[] { level, text });
		}
	}

	public void debug(Object message) { log(Level.DEBUG, message, null, null, false); }
	public void info(Object message) { log(Level.INFO, message, null, null, false); }
	public void warn(Object message) { log(Level.WARN, message, null, null, false); }
	public void error(Object message) { log(Level.ERROR, message, null, null, false); }
	public void fatal(Object message) { log(Level.FATAL, message, null, null, false); }
	public void forcedInfo(Object message) { log(Level.INFO, message, null, null, true); }

	public void debug(Object message, Throwable t) { log(Level.DEBUG, message, t, null, false); }
	public void info(Object message, Throwable t) { log(Level.INFO, message, t, null, false); }
	public void warn(Object message, Throwable t) { log(Level.WARN, message, t, null, false); }
	public void error(Object message, Throwable t) { log(Level.ERROR, message, t, null, false); }
	public void fatal(Object message, Throwable t) { log(Level.FATAL, message, t, null, false); }
	public void forcedInfo(Object message, Throwable t) { log(Level.INFO, message, t, null, true); }

	public void debug(Object message, LogMessageType lmt) { log(Level.DEBUG, message, null, lmt, false); }
	public void info(Object message, LogMessageType lmt) { log(Level.INFO, message, null, lmt, false); }
	public void warn(Object message, LogMessageType lmt) { log(Level.WARN, message, null, lmt, false); }
	public void error(Object message, LogMessageType lmt) { log(Level.ERROR, message, null, lmt, false); }
	public void fatal(Object message, LogMessageType lmt) { log(Level.FATAL, message, null, lmt, false); }
	public void forcedInfo(Object message, LogMessageType lmt) { log(Level.INFO, message, null, lmt, true); }

	public void debug(Object message, Throwable t, LogMessageType lmt) { log(Level.DEBUG, message, t, lmt, false); }
	public void info(Object message, Throwable t, LogMessageType lmt) { log(Level.INFO, message, t, lmt, false); }
	public void warn(Object message, Throwable t, LogMessageType lmt) { log(Level.WARN, message, t, lmt, false); }
	public void error(Object message, Throwable t, LogMessageType lmt) { log(Level.ERROR, message, t, lmt, false); }
	public void fatal(Object message, Throwable t, LogMessageType lmt) { log(Level.FATAL, message, t, lmt, false); }
	public void forcedInfo(Object message, Throwable t, LogMessageType lmt) { log(Level.INFO, message, t, lmt, true); }

	/**
	 * Requires both extra debug and the logger's debug level, matching the filter that log applies
	 * to DEBUG.
	 */
	public boolean isDebugEnabled() { return s_extraDebug && m_logger.isDebugEnabled(); }
	public boolean isInfoEnabled() { return m_logger.isInfoEnabled(); }
	public boolean isWarnEnabled() { return m_logger.isEnabledFor(Level.WARN); }
	public boolean isErrorEnabled() { return m_logger.isEnabledFor(Level.ERROR); }
	public boolean isFatalEnabled() { return m_logger.isEnabledFor(Level.FATAL); }
	/**
	 * Level.toLevel maps an int that matches no level to DEBUG.
	 */
	public boolean isEnabledFor(int level) { return m_logger.isEnabledFor(Level.toLevel(level)); }
}
