/*
 * Builds a ChainedException subtype from a message, or from a cause whose message it reuses.
 */
package com.brilatia.utility;

public class VersionNumberException extends ChainedException
{
    public VersionNumberException(String message) {
        super(message);
    }

    public VersionNumberException(Exception cause) {
        super(cause.getMessage(), cause);
    }

}
