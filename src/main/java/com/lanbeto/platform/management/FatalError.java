/*
 * An unchecked error with a message and, optionally, either a cause or a status reported by a
 * node.
 */
package com.lanbeto.platform.management;

/**
 * Thrown by Output.fail; it ends the work of the thread that caught it, which usually puts its
 * node in ERROR.
 */
class FatalError extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    FatalError(String message)
    {
        super(message);
    }

    FatalError(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * @param exitCode The status that the node reported for the failure
     */
    FatalError(String message, int exitCode)
    {
        // The status is kept only in the message text: status 3 appends " (status 3)".
        super(message + " (status " + exitCode + ")");
    }
}
