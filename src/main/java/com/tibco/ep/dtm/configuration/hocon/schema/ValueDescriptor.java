/*
 * Pairs a value with the name of what holds it and with its origin, so that validation messages
 * can say where the value sits.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.text.MessageFormat;

/**
 * A value together with a description of what holds it, for messages about the value.
 *
 * @param <T> The value's type.
 */
public class ValueDescriptor<T> {

	private final T value;
	private final String owner;
	private final ValidatorOrigin origin;

	ValueDescriptor(T value, String owner, ValidatorOrigin origin) {
		this.value = value;
		this.owner = owner;
		this.origin = origin;
	}

	public T getValue() {
		return value;
	}

	ValidatorOrigin getOrigin() {
		return origin;
	}

	/**
	 * Describes what holds the value: its owner, if there is one, and where it came from.
	 */
	public String getValueOwnerDescription() {
		// With no owner, the text is just the origin. Otherwise the bundle pattern gets the owner
		// as {0} and the origin, through its toString, as {1}.
		return owner == null ? origin.toString() : MessageFormat.format(SchemaMessageBundle.VALUE_OWNER_DESC, owner, origin);
	}
}
