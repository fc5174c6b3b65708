/*
 * Singleton that hands out named logging delegates and configures log4j. Delegates are cached by
 * name, so each name yields one shared instance. Those requested before initialise are switched to
 * normal operation, and their cached output is flushed, once log4j has been configured. If the
 * system property QSI.Log.Quiet is true, every later request returns one shared no-op delegate
 * instead. A string-to-string context map is also held here.
 */
package com.brilatia.utility.logging;

import com.brilatia.utility.configuration.Configurable;
import com.brilatia.utility.configuration.ConfigurationContext;
import com.brilatia.utility.configuration.ConfigurationService;
import com.brilatia.utility.configuration.MandatoryConfigException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class Logging implements Configurable 
{

	public static final String CONFIGURATION_KEY = "Logging";
	
	private static final String QUIET_LOG = "QSI.Log.Quiet";
	
	private static final String LOG_STACK_TRACE = "enable.stacktrace";
	
  private static final String LOG_EXTRA_DEBUG = "logExtraDebug";
  
	private static Logging s_logger = new Logging();
	
	/**
	 * Maps each delegate name to the Log4JLoggingDelegate created for it; only getLogDelegate adds
	 * entries, which is why initialise can cast every value.
	 */
	private final Hashtable m_allDelegates = new Hashtable();
	
	private LoggingDelegate m_log;
	
	private boolean m_initialised = false;
	
	private boolean m_quiet = false;
	
	private LoggingDelegate m_quietLogger = new QuietLoggingDelegate();
	
	// remember configuration keys
	private String m_configKey;
	
	private ConfigurationService m_configService;
	
	/**
	 * One map shared by all threads, whatever the accessor's name; the get, set, remove and clear
	 * context methods all use this same object.
	 */
	private Hashtable m_contextMap = new Hashtable();
	
	private Logging()
	{
	}
	
	public void clearContext()
	{
		m_contextMap.clear();
	}
	
	public Hashtable getContext()
	{
		return getCurrentThreadContext();
	}
	
	public String removeContextValue(String key)
	{
		return (String) m_contextMap.remove(key);
	}
	
	public void setContextValue(String key, String value)
	{
		Hashtable currentThreadContext = getCurrentThreadContext();
		currentThreadContext.put(key, value);
	}
	
	public static Logging getInstance()
	{			
		return s_logger;
	}
	
	public LoggingDelegate getDelegate(Class delegateClass)
	{
		return getLogDelegate(delegateClass.getName());
	}
	
	/**
	 * Example: class com.a.Foo with modifier "db" gets the delegate named "com.a.Foo_db"; a null
	 * modifier falls back to the plain class name.
	 */
	public LoggingDelegate getDelegate(Class delegateClass, String classModifier)
	{
		LoggingDelegate result;
		if (classModifier != null)
		{
			String className = delegateClass.getName();
			StringBuffer modifiedName = new StringBuffer(className.length() + classModifier.length() + 1);

			modifiedName.append(className);
			modifiedName.append("_");
			modifiedName.append(classModifier);
			
			result = getLogDelegate(modifiedName.toString());
		}
		else
		{
			result = getDelegate(delegateClass);
		}
		
		return result;
	}
	
	/**
	 * The service and key are stored on every call, but setup runs only once; later calls just
	 * fetch this class's delegate and log the completion message. In quiet mode the method returns
	 * early, so m_log stays unset and nothing is logged.
	 */
	public synchronized void initialise(ConfigurationService service, String configKey)
	{
		System.out.println("Logging initialise starting");
		m_configKey = configKey;
		m_configService = service;
		if (!m_initialised)
		{
			ConfigurationContext context = null;

			try
			{
				context = service.getConfiguration(configKey);
			}
			catch (MandatoryConfigException e)
			{
				// A failed lookup leaves context null, so log4j is then configured from empty
				// properties.
				e.printStackTrace();
			}
					
			// special property available which triggers the silent logger
			if (Boolean.getBoolean(QUIET_LOG))
			{
				m_initialised = true;
				m_quiet = true;
				return;
			}
			
			System.out.println("...Logging system initialising");
			System.out.println("...Log messages will temporarily display to standard out");
			// Without a configuration log4j starts with none, as with an unreadable file.
			Properties config = (context != null) ? context.getAsProperties() : new Properties();
              
			// set the logger stacktrace property
			String logStackTrace = config.getProperty(Logging.LOG_STACK_TRACE);
			// Only a value equal to "true", ignoring case, turns stack traces on; any other value
			// turns them off, and a missing key leaves the current setting alone.
			if (logStackTrace != null)
			{
				if (logStackTrace.toLowerCase().equals("true"))
				{
					Log4JLoggingDelegate.setLogStackTraces(true);
				}
				else
				{
					Log4JLoggingDelegate.setLogStackTraces(false);
				}
			}
              
              // set the extra debug logging property
              String logExtraDebug = config.getProperty(Logging.LOG_EXTRA_DEBUG);
              // The same rule as above applies to extra debug logging.
              if (logExtraDebug != null)
              {
                      if (logExtraDebug.toLowerCase().equals("true"))
                      {
                              Log4JLoggingDelegate.enableExtraDebug(true);
                      }
                      else
                      {
                              Log4JLoggingDelegate.enableExtraDebug(false);
                      }
              }
              
              PropertyConfigurator.configure(config);
			
			// Runs after log4j is configured and before the loop below; getLogDelegate takes the
			// same lock, so no delegate can be added while the cache is walked.
			Log4JLoggingDelegate.commenceNormalOperationForNewInstances();

			Enumeration keys = m_allDelegates.keys();
			
			while(keys.hasMoreElements())
			{
				String name = (String)(keys.nextElement());
				
				Log4JLoggingDelegate delegate = (Log4JLoggingDelegate)(m_allDelegates.get(name));
				
				delegate.commenceNormalOperationAndFlushCache();
			}
      
			m_initialised = true;
			System.out.println("...Logging system initialised");
			System.out.println("...Log messages will no longer appear on standard out");
		}
		
		m_log = getInstance().getDelegate(Logging.class);
		
		m_log.info("Logging initialisation complete");
	}
	
	// obtain the specified logger for a given class
	private synchronized LoggingDelegate getLogDelegate(String delegateName)
	{
		// if the quiet logger is set, do not use real Log4J
		if (m_quiet)
		{
			return m_quietLogger;
		}
		LoggingDelegate result = (LoggingDelegate)(m_allDelegates.get(delegateName));
		if (result == null)
		{
			result = new Log4JLoggingDelegate(delegateName);
			m_allDelegates.put(delegateName, result);
		}

		return result;
	}
	
	private synchronized Hashtable getCurrentThreadContext()
	{		
		return m_contextMap;
	}
}
