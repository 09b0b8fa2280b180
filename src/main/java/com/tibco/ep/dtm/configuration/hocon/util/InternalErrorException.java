package com.tibco.ep.dtm.configuration.hocon.util;

/**
 * An <code>InternalErrorException</code> represents an unexpected internal error condition. It is
 * a <code>RuntimeException</code> that should be used in cases where
 * sanity-checks or consistency checks fail.
 *<p>
 * <b>Note</b>: This code should not be used by clients.
 */
@Deprecated
public class InternalErrorException extends RuntimeException {
	/**
	 * Keep this fixed unless the serialized form is meant to change.
	 */
	private static final long serialVersionUID = 5766626128488445239L;

	/**
     * Construct an <code>InternalErrorException</code> with a given message.
     * 
     * @param message The message detailing the internal problem that occurred
     */
    public InternalErrorException(String message) {
        this(message, null);
    }
    
    /**
     * Construct an <code>InternalErrorException</code> with a message and cause.
     * 
     * @param message The message detailing the internal problem that occurred
     * @param cause Optional root cause <code>Throwable</code>.
     */
    public InternalErrorException(String message, Throwable cause) {
        // Every message gets the "internal error: " prefix. The cause may be null, as it always is
        // from the one-argument constructor.
        super("internal error: " + message, cause);
    }
}
