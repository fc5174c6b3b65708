package PaymentClient.Command;

import com.brilatia.utility.ChainedException;
import com.brilatia.utility.QsiError;

/**
 * A general exception thrown by commands.
 * 
 */

public class CommandException extends ChainedException {

	/**
	 * Creates a new CommandException
	 */
	public CommandException() {
		super();
	}

	/**
	 * Creates a new CommandException with the specified detail message.
	 */
	public CommandException(String message) {
		super(message);
	}

	/**
	 * Creates a new CommandException that is wrapped around the specified exception.
	 */
	public CommandException(Exception e) {
		// e must not be null, since its message is read here.
		super(e.getMessage(), e);
	}

	/**
	 * Creates a new CommandException with the specified detail message.
	 * 
	 * @param error
	 *            the QsiError to take the message from.
	 */
	public CommandException(QsiError error) {
		super(error.getLogString());
	}

	/**
	 * Creates a new CommandException with the specified QSIError.
	 * 
	 * @param error
	 *            the QsiError to take the Error code from.
	 */
	public CommandException(QsiError error, Object obj) {
		// obj must not be null; its toString is added after the log string.
		super(error.getLogString() + ": " + obj.toString());
	}

	/**
	 * Creates a new CommandException whose detail message is taken from the given error and of which the specified exception is the cause.
	 * 
	 * @param error
	 *            the QsiError to take the message from.
	 * @param e
	 *            the exception that caused this one.
	 */
	public CommandException(QsiError error, Exception e) {
		// Uses error.toString(), not getLogString(), so the message differs from the other
		// QsiError constructors.
		super(error.toString(), e);
	}

} // end CommandException
