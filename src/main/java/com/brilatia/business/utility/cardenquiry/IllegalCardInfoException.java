package com.brilatia.business.utility.cardenquiry;

import com.brilatia.utility.QsiError;
import com.brilatia.utility.QsiException;

/**
 * Carries a QsiError code and optional extra info to the matching QsiException constructor. The
 * no-argument form passes neither.
 */
public class IllegalCardInfoException extends QsiException
{
	/** Constructs a new <code>IllegalCardInfoException</code>.*/
    public IllegalCardInfoException ()
    {
    }

    /** Constructs a new <code>IllegalCardInfoException</code>.
	 @param	err	The error code. */
    public IllegalCardInfoException (QsiError err)
    {
        super (err);
    }

    /** Constructs a new <code>IllegalCardInfoException</code>.
	 @param	err	The error code.
	 @param	info Additional information about the error.*/
    public IllegalCardInfoException (QsiError err, Object info)
    {
        super (err, info);
    }
}
