package com.brilatia.utility;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Unchecked counterpart of ChainedException with the same cause handling. Its methods are final,
 * so subclasses cannot change how the cause is reported.
 */
public abstract class ChainedRuntimeException extends RuntimeException implements Chainable{

  //----------------------------------------------------------------------------
  //        Attributes
  //----------------------------------------------------------------------------
  /**
   * @serial The Throwable cause (optional).
   */
  private Throwable m_cause = null;

  //----------------------------------------------------------------------------
  //        Constructors
  //----------------------------------------------------------------------------
  /**
   * Create exception without message.
   */
  public ChainedRuntimeException() {
    super(); // Let subclasses make a specific default message.
  }

  /**
   * Create exception with message.
   * @param theMessage the detail message.  The detail message is saved for
   *     later retrieval by the <code>getMessage()</code> method.
   */
  public ChainedRuntimeException(String theMessage) {
    super(theMessage);
  }


  /**
   * Create exception, and define the cause for this exception.
   * @param theMessage the detail message.  The detail message is saved for
   *     later retrieval by the <code>getMessage()</code> method.
   * @param theCause the cause (which is saved for
   *     later retrieval by the {@link #getCause()} method).  (A
   *     <tt>null</tt> value is allowed.)
   */
  public ChainedRuntimeException(String theMessage, Throwable theCause) {
    super(theMessage);
    // A null cause leaves the field empty, so a later initCause can still set it once.
    initCause(theCause);
  }




  //----------------------------------------------------------------------------
  //        Method definitions
  //----------------------------------------------------------------------------

  /**
   * Returns the Exception message for this exception.  Declared final to
   * prevent subclasses from adding cause messages to the message.
   * @return the Exception message for this exception.
   */
  public final String getMessage() {
    // Final; the cause text is never folded into getMessage.
    return super.getMessage();
  }


  /**
   * Print the stack trace.  If a cause Throwable is set, its stack trace follows, printed
   * by Throwable through getCause.
   */
  public final void printStackTrace() {
    super.printStackTrace();
  }

  /**
   * Print the stack trace.  If a cause Throwable is set, its stack trace follows, printed
   * by Throwable through getCause.
   * @param ps where to print the stack.
   */
  public final void printStackTrace(PrintStream ps) {
    super.printStackTrace(ps);
  }

  /**
   * Print the stack trace.  If a cause Throwable is set, its stack trace follows, printed
   * by Throwable through getCause.
   * @param pw where to print the stack.
   */
  public final void printStackTrace(PrintWriter pw) {
    super.printStackTrace(pw);
  }

  /**
   * @return A String containing a representation of this object's important fields.
   */
  public final String toString() {
    // Example: "MyRuntimeException: bad state [caused by: java.lang.NullPointerException]".
    String message = super.toString();

    if (m_cause != null) {
      StringBuffer exceptionMessage = new StringBuffer(message);
      exceptionMessage.append(" [caused by: ");
      exceptionMessage.append(m_cause.toString());
      exceptionMessage.append("]");
      return exceptionMessage.toString();
    } else {
      return message;
    }
  }


  //----------------------------------------------------------------------------
  //        Methods to Implement Chainable
  //----------------------------------------------------------------------------
  /**
   * Return the Throwable cause as indicated via the public initCause() method.
   *
   * @return The Throwable that caused this exception, or null if none.
   */
  public final Throwable getCause() {
    // Null when no cause was given.
    return m_cause;
  }

  /**
   * Sets the single cause instance to which this exception can delegate messages.
   *
   * @param cause The Throwable that caused this exception, or null to initialize.
   * @return A reference to this Throwable instance.
   * @throws IllegalStateException  if m_cause != null.
   * @throws IllegalArgumentException if 'cause' references this object.
   */
  public final synchronized Throwable initCause(final Throwable cause) {
    // A non-null cause can be set only once, and self-causation is rejected. The lock makes the
    // check and assignment atomic.
    if (m_cause != null) {
      throw new java.lang.IllegalStateException(ILLEGAL_STATE_EXCEPTION_MESSAGE);
    } else if (cause == this) {
      throw new java.lang.IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
    } else {
      m_cause = cause;
    }
    return this;
  }

} // End of ChainedRuntimeException
