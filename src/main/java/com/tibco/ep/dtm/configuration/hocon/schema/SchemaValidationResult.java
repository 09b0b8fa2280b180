/*
 * Holds the outcome of SchemaLoader.load: on every error path the schema is null and the list
 * holds the problem, while a successful load has a schema and no errors.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

/**
 * A loaded schema and the problems found while loading it.
 */
public class SchemaValidationResult {

	private final Schema schema;
	private final ValidationProblemList problems;

	SchemaValidationResult(Schema schema, ValidationProblemList problems) {
		this.schema = schema;
		this.problems = problems;
	}

	public boolean hasErrors() {
		return problems.hasErrors();
	}

	/**
	 * Returns the schema, null when it could not be loaded.
	 */
	public Schema getSchema() {
		return schema;
	}

	public ValidationException toException() {
		return problems.toException();
	}
}
