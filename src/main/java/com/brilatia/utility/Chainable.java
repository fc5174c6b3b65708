package com.brilatia.utility;

/**
 * Interface for Exceptions and Errors that can maintain an instance
 * of the Throwable that caused them.
 */
public interface Chainable {
  //----------------------------------------------------------------------------
  //        Constants
  //----------------------------------------------------------------------------
  /** Exception message if caller tries to overwrite cause reference. */
  public static final String ILLEGAL_STATE_EXCEPTION_MESSAGE
                               = "Can't overwrite cause";
  /** Exception message if caller tries a self-reference. */
  public static final String ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE
                               = "Self-causation not permitted";

  //----------------------------------------------------------------------------
  //        Methods
  //----------------------------------------------------------------------------
  /**
   * Return the Throwable cause as indicated via the public initCause() method.
   *
   * @return The Throwable that caused this exception, or null if none.
   */
  public Throwable getCause();

  /**
   * Sets the single cause instance to which this exception can delegate messages.
   *
   * @param cause The Throwable that caused this exception, or null
   *              to indicate that the cause is non-existent or unknown.
   * @return A reference to this Throwable instance.
   * @throws IllegalStateException  if this method has already been invoked
   *                                on this object (thereby setting an internal
   *                                "cause" value).
   * @throws IllegalArgumentException if 'cause' references this object
   *                                (that is, no self-causation).
   */
  public Throwable initCause(final Throwable cause);

} // End of Chainable
