/*
 * Locates a root schema and resolves paths to sub-schemas within it. The root comes from a schema
 * reference, from a config type plus class name, or from HOCON text; in the text case the type
 * property value is unquoted, and the class name is the element after "configuration" in the path
 * at the cursor offset. getSchemaForPath strips that "configuration.<className>" prefix, resolves
 * references, and tries a type navigator for each declared type in order, returning the first
 * match. If no root is loaded, rootSchema stays null and every path lookup returns null.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

@SuppressWarnings("javadoc")
public class SchemaNavigator extends SchemaConsumer {

	/**
	 * Matches a value wrapped in double quotes with optional surrounding whitespace; group 1 is
	 * the inner text.
	 */
	private static final Pattern QUOTED_TYPE_PATTERN;
	
	static {
		try {
			QUOTED_TYPE_PATTERN = Pattern.compile("\\s*\"(.+)\"\\s*");
		} catch (PatternSyntaxException e) {
			throw new InternalErrorException(SchemaMessageBundle.SCHEMA_PATTERN_COMPILE_ERROR, e);
		}
	}

    /**
     * Stays null when no schema could be loaded.
     */
    private Schema rootSchema;
    private String configClassName;
    private String configType;
	
	public SchemaNavigator(String hoconText, int cursor) {
		BasicUtils.assertNotNull("hoconText", hoconText);
		setRootSchema(hoconText, cursor);
	}
	
	public SchemaNavigator(String hoconText, int cursor, ClassLoader classLoader) {
		super(classLoader);
		BasicUtils.assertNotNull("hoconText", hoconText);
		setRootSchema(hoconText, cursor);
	}
	
	public SchemaNavigator(String configType, String configClassName) {
        BasicUtils.assertNotNull("configType", configType);
        BasicUtils.assertNotNull("configClassName", configClassName);
		setRootSchema(configType, configClassName);
	}
	
	public SchemaNavigator(String configType, String configClassName, ClassLoader classLoader) {
		super(classLoader);
        BasicUtils.assertNotNull("configType", configType);
        BasicUtils.assertNotNull("configClassName", configClassName);
		setRootSchema(configType, configClassName);
	}
	
	/**
	 * Unlike the other constructors, this one throws on failure: load errors become an exception,
	 * and a missing schema gives a not-found ValidationException. configType stays null.
	 */
	public SchemaNavigator(SchemaReference schemaName, Validator validator, String configClassName) throws ValidationException {
		super(validator.getSchemaLoader());
		BasicUtils.assertNotNull("schemaName", schemaName);
		ValueDescriptor<SchemaReference> schemaLocDesc = ValueDescriptorFactory.asSchemaReference(null, schemaName, new ValidatorOrigin(SchemaMessageBundle.SCHEMA_LOADER_ENVIRONMENT));
		SchemaValidationResult schemaResult = validator.getSchemaLoader().load(schemaLocDesc);
		if (schemaResult != null) {
			if (schemaResult.hasErrors()) {
				throw schemaResult.toException();
			}
			rootSchema = schemaResult.getSchema();
			this.configClassName = configClassName;
		} else {
			throw new ValidationException(MessageFormat.format(SchemaMessageBundle.VALIDATOR_SCHEMA_NOT_FOUND, schemaLocDesc.getValueOwnerDescription(), schemaLocDesc.getValue()));
		}
	}
    
    SchemaNavigator(Schema rootSchema, SchemaLoader schemaLoader) {
		super(schemaLoader);
		BasicUtils.assertNotNull("rootSchema", rootSchema);
		this.rootSchema = rootSchema;
		configType = null;
        configClassName = null;
    }

    private void setRootSchema(String hoconText, int cursor) {
		PathGenerator pg = new PathGenerator(hoconText);
		
		// get type
		String configType = pg.getTypePropertyValue();
		// Without a type property, neither the type nor the schema is set.
		if (configType != null) {
			Matcher m = QUOTED_TYPE_PATTERN.matcher(configType);
			if (m.matches()) {
				// For example, the value  "myType"  with surrounding spaces becomes myType;
				// unquoted values pass through unchanged.
				configType = configType.substring(m.start(1), m.end(1));
			}
			
			// get configuration class name from the path at the cursor
			String configClassName = null;
			try {
				String path = pg.getPathAtOffset(cursor);
	        	// Array indices become path elements, so configuration.Foo[0] becomes
	        	// configuration.Foo.0, which splitPath can parse.
	        	String sanitizedPath = path.replace("[", ".").replace("]", "");
	        	List<String> pathElts = ConfigUtil.splitPath(sanitizedPath);
	        	// A class name is taken only when the cursor lies inside a "configuration" block
	        	// that has at least one further element.
	        	if (pathElts.size() >= 2 && pathElts.get(0).equals("configuration"))
	        		configClassName = pathElts.get(1); 
			} catch (ConfigException e) {
				// unparsable path: continue without a class name
	    	}
        	
			// find schema for type
			setRootSchema(configType, configClassName);
		}
    }
    
	/**
	 * Without a class name no schema is loaded, but configType is still recorded; a failed load
	 * leaves both rootSchema and configClassName unset.
	 */
	private void setRootSchema(String configType, String configClassName) {
    		
		// determine schema location from type
    	
		if (configClassName != null) {
			ValueDescriptor<String> configClassNameDesc = ValueDescriptorFactory.asString(null, configClassName, new ValidatorOrigin(SchemaMessageBundle.SCHEMA_LOADER_ENVIRONMENT));
			ValueDescriptor<SchemaReference> schemaLocDesc = getSchemaDesc(configType,configClassNameDesc);
			SchemaValidationResult schemaResult = getSchemaLoader().load(schemaLocDesc);
			if (schemaResult != null && !schemaResult.hasErrors()) {
				this.configClassName = configClassName;
				rootSchema = schemaResult.getSchema();
			}
		}
		
		this.configType = configType;
    }

    public Schema getRootSchema() {
		return rootSchema;
	}

	public String getConfigType() {
		return configType;
	}

	public String getConfigClassName() {
		return configClassName;
	}

	public Schema getSchemaForPath(String path) {
		BasicUtils.assertNotNull("path", path);
		return rootSchema == null? null: getSchemaForPath(rootSchema, normalizePath(path));
	}
	
	private NavigatorPath normalizePath(String path) {
		NavigatorPath np = new NavigatorPath(path);
		// With class name Foo, "configuration.Foo.a.b" becomes "a.b", while "configuration.Bar.a"
		// is kept whole; when no class name is known, only "configuration" is dropped.
		if ("configuration".equals(np.firstPathElement())) {
			if (configClassName == null)
				return np.restOfPath();
			NavigatorPath rest = np.restOfPath();
			if (rest != null && configClassName.equals(rest.firstPathElement())) {
				return rest.restOfPath();
			}
		}
		return np;
	}

	Schema getSchemaForPath(Schema schema, NavigatorPath path) {
		if (path == null)
			return null;
		ValidationProblemList problems = new ValidationProblemList();
		// References are resolved before navigating, and any resolution error makes the lookup
		// return null.
		Schema resolvedSchema = getSchemaLoader().resolveReference(schema, problems, new ArrayList<>());
		if (problems.hasErrors())
			return null;
		List<Type> types = resolvedSchema.getTypes();
		if (types == null) {
			// A schema without declared types is handed to the factory's untyped navigator.
			TypeNavigator tn = TypeNavigatorFactory.createNavigatorForType(null, resolvedSchema, this);
			return tn.getSchemaForPath(path);
		}
		// Types are tried in declaration order and the first non-null result wins, so with types
		// [object, array] a match through object hides any match through array.
		for (Type type: types) {
			TypeNavigator tn = TypeNavigatorFactory.createNavigatorForType(type, resolvedSchema, this);
			Schema result = tn.getSchemaForPath(path);
			if (result != null)
				return result;
		}
		return null;
    }
}
