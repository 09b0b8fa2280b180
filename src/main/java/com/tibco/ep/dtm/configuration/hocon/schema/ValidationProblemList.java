/*
 * Accumulates error messages in the order they are found. Callers add to one list across nested
 * checks and merge lists with addAll. toException turns the whole list into one
 * ValidationException whose message joins the errors with the platform line separator.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.util.ArrayList;
import java.util.List;

/**
 * The problems found while loading a schema or validating a value against one.
 */
public class ValidationProblemList {

	private final List<String> errors = new ArrayList<>();

	void addError(String message) {
		errors.add(message);
	}

	void addAll(ValidationProblemList other) {
		errors.addAll(other.errors);
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	/**
	 * Returns an exception whose message lists the problems, one a line.
	 */
	public ValidationException toException() {
		return new ValidationException(String.join(System.lineSeparator(), errors));
	}
}
