/*
 * Holds where a validated value came from, a source description plus an optional line, and turns
 * it into message text; a negative line means the line is unknown.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.text.MessageFormat;

/**
 * Where a validated value came from: a description of its source and, when known, its line.
 */
public class ValidatorOrigin {

	private final String description;
	private final int line;

	/**
	 * @param description Description of the source.
	 */
	public ValidatorOrigin(String description) {
		this(description, -1);
	}

	/**
	 * @param description Description of the source.
	 * @param line Line number, or -1 if unknown.
	 */
	public ValidatorOrigin(String description, int line) {
		this.description = description;
		this.line = line;
	}

	@Override
	public String toString() {
		return line < 0 ? description : MessageFormat.format(SchemaMessageBundle.VALIDATOR_ORIGIN_WITH_LINE, description, line);
	}
}
