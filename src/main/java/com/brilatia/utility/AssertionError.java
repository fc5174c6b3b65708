/*
 * An Error subclass that can hold an earlier Throwable as its root cause and prints that cause's
 * stack trace after its own.
 */
package com.brilatia.utility;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * AssertionError provides functionality similar to java.lang.Error. Used to allow
 * assertion errors to be distinguished from exception errors.
 */

public class AssertionError extends Error {

	/**
	 * serial version id
	 */
	static final long serialVersionUID = -1336045436044366746L;

  private Throwable m_rootCause = null;

	public AssertionError() {
		super();
	}

	public AssertionError(String message) {
		super(message);
	}

  public AssertionError(Throwable rootCause) {
		// The cause must not be null, since its toString builds the message.
		super("Root Cause: " + rootCause.toString() );
		m_rootCause = rootCause;
	}

  public Throwable getRootCause() {
    return m_rootCause;
  }

  /**
   * Goes through the PrintStream overload, so the root cause is also printed to standard error.
   */
  public void printStackTrace() {
			printStackTrace( System.err );
	}

	public void printStackTrace(PrintStream out) {
		super.printStackTrace(out);
		if (m_rootCause != null) {
      out.print("--> Root Cause: ");
      m_rootCause.printStackTrace(out);
    }
	}

	public void printStackTrace(PrintWriter out) {
		super.printStackTrace(out);
		if (m_rootCause != null) {
      out.print("--> Root Cause: ");
      m_rootCause.printStackTrace(out);
    }
	}

}
