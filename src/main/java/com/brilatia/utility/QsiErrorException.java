/*
 * Lets exception types expose a QsiError and its context object.
 */
package com.brilatia.utility;

public interface QsiErrorException {
	
	QsiError getError();
	
	Object getContext();
	
} // QsiErrorException
