/*
 * Checked exception that carries the text of the problems found when a configuration or schema
 * fails validation.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

/**
 * A configuration or schema failed validation.
 */
public class ValidationException extends Exception {
	private static final long serialVersionUID = 3012483362521409756L;

	/**
	 * @param message Description of the problems found.
	 */
	public ValidationException(String message) {
		super(message);
	}
}
