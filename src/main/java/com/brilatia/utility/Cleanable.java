package com.brilatia.utility;

/**
 * Interface to know if something is cleanable.
 */

public interface Cleanable {

	/**
	 * Clean the cleanable thing.
	 */
	public void clean();

}
