package com.brilatia.utility;

import java.util.Collection;
import java.util.Iterator;

/**
 * Assert is an assertion library in the style of JUnit, where methods in the static class "Assert" are
 * used to check the correctness of an execution at run time. A failed check throws an AssertionError.
 */
public class Assert {
	/**
	 * Checks to ensure the parameter is true. If it is not, the code is terminated with an exception.
	 */
	public static void isTrue(boolean condition) {
		if (!condition) {
			// This is the package's own AssertionError, which takes precedence over
			// java.lang.AssertionError inside this package.
			throw new AssertionError();
		}
	}

	/**
	 * Checks to ensure the parameter is true. If it is not, the code is terminated with an exception.
	 * A message is provided to explain the error.
	 */
	public static void isTrue(String message, boolean condition) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}

	/**
	 * Checks to ensure the two parameters are equal. If not, the code is terminated with an exception.
	 * The first parameter is the expected outcome.
	 */
	public static void equals(Object expected, Object actual) {
		// expected is the receiver of equals, so a null expected throws NullPointerException
		// instead of an AssertionError; actual may be null.
		if (!expected.equals(actual)) {
			throwNotEqualsError(null, expected, actual);
		}
	}

	/**
	 * Checks to ensure the two parameters are equal. If not, the code is terminated with an exception.
	 * The first parameter is the expected outcome. An informative message is also specified.
	 */
	public static void equals(String message, Object expected, Object actual) {
		// Same rule: expected must not be null.
		if (!expected.equals(actual)) {
			throwNotEqualsError(message, expected, actual);
		}
	}

	/**
	 * Checks to ensure the two booleans are equal, throwing an AssertionError if not.
	 * The first parameter is the expected outcome.
	 */
	public static void equals(boolean expected, boolean actual) {
		if (expected != actual) {
			// The primitives are boxed only so the shared message builder can print them.
			throwNotEqualsError(null, new Boolean(expected), new Boolean(
					actual));
		}
	}

	/**
	 * Checks to ensure the two booleans are equal, throwing an AssertionError if not.
	 * The first parameter is the expected outcome. An informative message is also specified.
	 */
	public static void equals(String message, boolean expected, boolean actual) {

		if (expected != actual) {
			throwNotEqualsError(message, new Boolean(expected), new Boolean(
					actual));
		}
	}

	/**
	 * Checks to ensure the two longs are equal, throwing an AssertionError if not.
	 * The first parameter is the expected outcome.
	 */
	public static void equals(long expected, long actual) {
		if (expected != actual) {
			throwNotEqualsError(null, new Long(expected), new Long(actual));
		}
	}

	/**
	 * Checks to ensure the two longs are equal, throwing an AssertionError if not.
	 * The first parameter is the expected outcome. An informative message is also specified.
	 */
	public static void equals(String message, long expected, long actual) {
		if (expected != actual) {
			throwNotEqualsError(message, new Long(expected), new Long(actual));
		}
	}

	/**
	 * Checks to ensure the two doubles are equal, throwing an AssertionError if not.
	 * The first parameter is the expected outcome. The parameters are equal if they differ by
	 * no more than the third parameter.
	 */
	public static void equals(double expected, double actual, double delta) {
		// A difference equal to delta passes. For example, expected 1.0 and actual 1.05 pass with
		// delta 0.1 but fail with delta 0.01.
		if (Math.abs(expected - actual) > delta) {
			throwNotEqualsError(null, new Double(expected), new Double(actual));
		}
	}

	/**
	 * Checks to ensure the two doubles are equal, throwing an AssertionError if not.
	 * The first parameter is the expected outcome. The parameters are equal if they differ by
	 * no more than the third parameter. An informative message is also specified.
	 */
	public static void equals(String message, double expected, double actual,
			double delta) {
		if (Math.abs(expected - actual) > delta) {
			throwNotEqualsError(message, new Double(expected), new Double(
					actual));
		}
	}

	/**
	 * Terminates the code with an exception.
	 */
	public static void shouldNotReachHere() {
		// Declared void, so a caller that needs a return value still needs its own return or throw
		// after this call.
		throw new AssertionError();
	}

	/**
	 * Terminates the code with an exception. An informative message is also specified.
	 */
	public static void shouldNotReachHere(String message) {
		throw new AssertionError(message);
	}

	/**
	 * Terminates the code with an exception. A Throwable is specified whose data is stored in the
	 * AssertionError.
	 */
	public static void shouldNotReachHere(Throwable error) {
		// The error keeps the cause as its root cause, and the cause's toString becomes the
		// message.
		throw new AssertionError(error);
	}

	/**
	 * Throws a NotYetImplementedException.
	 */
	public static void notYetImplemented() {
		throw new NotYetImplementedException();
	}

	/**
	 * Checks to ensure the parameter is null.
	 */
	public static void isNull(Object obj) {
		if (obj != null) {
			// Reports "expected [null] actual [non-null]"; the object itself is not printed.
			throwNotEqualsError(null, null, "non-null");
		}
	}

	/**
	 * Checks to ensure the parameter is null. An informative message is also
	 * specified.
	 */
	public static void isNull(String message, Object obj) {
		if (obj != null) {
			throwNotEqualsError(message, null, "non-null");
		}
	}

	/**
	 * Checks to ensure the parameter is not null.
	 */
	public static void isNotNull(Object obj) {
		if (obj == null) {
			throwNotEqualsError(null, "non-null", null);
		}
	}

	/**
	 * Checks to ensure the parameter is not null. An informative message is also specified.
	 */
	public static void isNotNull(String message, Object obj) {
		if (obj == null) {
			throwNotEqualsError(message, "non-null", null);
		}
	}

	/**
	 * Checks to ensure that the Collection parameter is a non-null, and that it contains only elements
	 * which are non-null and instances of the specified Class object.
	 */
	public static void contains(Collection collection, Class itemClass) {
		contains(null, collection, itemClass);
	}

	/**
	 * Checks to ensure that the Collection parameter is a non-null, and that it contains only elements
	 * which are non-null and instances of the specified Class object. An informative message is also
	 * specified.
	 */
	public static void contains(String message, Collection collection,
			Class itemClass) {
		// These two checks do not carry the caller's message.
		isNotNull(collection);
		isNotNull(itemClass);

		for (Iterator iter = collection.iterator(); iter.hasNext();) {
			Object item = iter.next();

			// isInstance is false for null, so a null element fails as well as one of the wrong
			// type. An empty collection passes.
			if (!itemClass.isInstance(item)) {
				String exceptionMessage = "";

				if (message != null) {
					exceptionMessage += message;
					exceptionMessage += " - ";
				}
				exceptionMessage += "Collection item is not of class ";
				exceptionMessage += itemClass;
				exceptionMessage += " - ";
				exceptionMessage += item;
				throw new AssertionError(exceptionMessage);
			}
		}
	}

	/**
	 * A helper method used by the other Assert methods to build and throw the exception.
	 */
	private static String throwNotEqualsError(String message, Object expected,
			Object actual) {

		// Always throws; the String return type is never used. Example message: "totals: expected
		// [3] actual [4]".
		StringBuffer msg = new StringBuffer();

		if (null != message) {
			msg.append(message);
			msg.append(": ");
		}

		msg.append("expected [").append(expected).append("] actual [").append(
				actual).append("]");

		throw new AssertionError(msg.toString());
	}
}
