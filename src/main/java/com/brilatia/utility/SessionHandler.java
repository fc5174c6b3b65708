/*
 * Declares one callback, sessionExpired, taking no arguments and returning nothing.
 */
package com.brilatia.utility;

public interface SessionHandler {
    public void
    sessionExpired();
}
