/*
 * Gives subclasses one SchemaLoader, built from a class loader when none is supplied, and maps a
 * configuration type and class name to the schema resource they name. The no-argument constructor
 * captures the context class loader of the thread that constructs the object, not of later
 * callers.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

/**
 * Base of the classes that read schemas through a {@link SchemaLoader}.
 */
public abstract class SchemaConsumer {

	private static final String SCHEMA_SUFFIX = ".schema";

	private final SchemaLoader schemaLoader;

	/**
	 * Load schemas through the current thread's context class loader.
	 */
	protected SchemaConsumer() {
		this(Thread.currentThread().getContextClassLoader());
	}

	protected SchemaConsumer(ClassLoader classLoader) {
		this(new SchemaLoader(classLoader));
	}

	protected SchemaConsumer(SchemaLoader schemaLoader) {
		BasicUtils.assertNotNull("schemaLoader", schemaLoader);
		this.schemaLoader = schemaLoader;
	}

	public SchemaLoader getSchemaLoader() {
		return schemaLoader;
	}

	/**
	 * Names the schema of a configuration class: type <code>com.example.type</code> and class
	 * <code>Sample</code> give <code>com/example/type/Sample.schema</code>.
	 *
	 * @param configType The configuration type.
	 * @param configClassNameDesc The configuration class name.
	 * @return The schema reference, or null if the names do not form one.
	 */
	public ValueDescriptor<SchemaReference> getSchemaDesc(String configType, ValueDescriptor<String> configClassNameDesc) {
		try {
			// When the built text cannot be parsed as a reference, the SchemaReference constructor
			// throws and the method answers null instead.
			SchemaReference ref = new SchemaReference(configType.replace('.', '/') + "/" + configClassNameDesc.getValue() + SCHEMA_SUFFIX);
			return ValueDescriptorFactory.asSchemaReference(configClassNameDesc.getValueOwnerDescription(), ref, configClassNameDesc.getOrigin());
		} catch (ValidationException e) {
			return null;
		}
	}
}
