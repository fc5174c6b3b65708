/*
 * Checked exception carrying a QsiError, an optional context object and its creation time, which
 * logs the error at error level whenever it is built with an error. The Exception constructor
 * takes over another QsiErrorException's error and context, so wrapping keeps the original error
 * code.
 */
package com.brilatia.utility;

import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.util.Calendar;

public class QsiException extends Exception implements QsiErrorException {
	
	private final static LoggingDelegate s_log = Logging.getInstance().getDelegate(QsiException.class);
	
	private Object			m_obj;
	
	private Calendar		m_timestamp;
	
	private QsiError m_error;
	
	public QsiException() {
		this(QsiError.UNDEFINED, null);
	}
	
	/**
	 * Sets only the message: error, context and timestamp stay null and nothing is logged, so
	 * getError returns null and wrapping such an exception yields UNDEFINED.
	 */
	public QsiException(String s) {
		super(s);
	}
	
	/**
	 * A foreign exception, or one without an error, becomes UNDEFINED with itself as context. The
	 * message is always the error's text.
	 */
	public QsiException(Exception e) {
		this(QsiException.extractError(e),
				QsiException.extractContext(e));
	}
	
	public QsiException(QsiError error) {
		this(error, null);
	}
	
	public QsiException(QsiError error, Object context) {
		super(error.toString());
		
		m_obj = context;
		m_timestamp = Calendar.getInstance();
		m_error = error;
		
		if (context != null) {
			s_log.error(error.toString() + ": " + context.toString());
		} else {
			s_log.error(error.toString());
			
		}
		
	}
	
	public QsiError getError() {
		return m_error;
	}
	
	public Object getContext() {
		return m_obj;
	}
	
	private static QsiError extractError(Exception e) {
		if (e instanceof QsiErrorException && ((QsiErrorException)e).getError() != null) {
			return ((QsiErrorException)e).getError();
		} else {
			return QsiError.UNDEFINED;
		}
	}
	
	private static Object extractContext(Exception e) {
		if (e instanceof QsiErrorException && ((QsiErrorException)e).getError() != null) {
			return ((QsiErrorException)e).getContext();
		} else {
			return e;
		}
	}
	
}
