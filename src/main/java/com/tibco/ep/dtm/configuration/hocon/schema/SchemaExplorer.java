/*
 * Answers questions about a HOCON configuration schema: its types, description, id, title,
 * categories, enumerated values and default values, property-name completions, and whether a node
 * is an associative or heterogeneous array. Each query turns a path into a sub-schema through the
 * SchemaNavigator built in the constructor, then reads properties from that schema's config
 * object. The empty path stands for the root schema. Default values are built recursively by
 * creating a nested explorer for each object property; all levels share one visited set, so a
 * schema that is reached again yields null instead of recursing. Most queries return null rather
 * than an empty result when the path has no schema.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Property;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@SuppressWarnings("javadoc")

// public api layer

public class SchemaExplorer extends SchemaConsumer {

	/**
	 * An empty path passed to the navigator selects the root schema itself.
	 */
	private static final String ROOT_SCHEMA_PATH = "";
	/**
	 * Value-owner label passed to the Validator when a single enum entry or default value is
	 * checked against its own schema.
	 */
	private static final String ROOT_PROPERTY_VALUE_OWNER = "root";
	
	/**
	 * Resolves paths to sub-schemas and supplies the config type and class name when they are
	 * known from the text or the constructor.
	 */
	private final SchemaNavigator navigator;
	
	/**
	 * The root schema is found from the text's type property and the configuration class named in
	 * the path at the cursor offset.
	 */
	public SchemaExplorer(String hoconText, int cursor) {
		BasicUtils.assertNotNull("hoconText", hoconText);
		navigator = new SchemaNavigator(hoconText, cursor);
	}
	
	public SchemaExplorer(String hoconText, int cursor, ClassLoader classLoader) {
		super(classLoader);
		BasicUtils.assertNotNull("hoconText", hoconText);
		navigator = new SchemaNavigator(hoconText, cursor, classLoader);
	}
	
	public SchemaExplorer(String configType, String configClassName) {
		BasicUtils.assertNotNull("configType", configType);
		BasicUtils.assertNotNull("configClassName", configClassName);
		navigator = new SchemaNavigator(configType, configClassName);
	}
	
	public SchemaExplorer(String configType, String configClassName, ClassLoader classLoader) {
		super(classLoader);
		BasicUtils.assertNotNull("configType", configType);
		BasicUtils.assertNotNull("configClassName", configClassName);
		navigator = new SchemaNavigator(configType, configClassName, classLoader);
	}
	
	/**
	 * Used by getDefaultValue to explore a property sub-schema as its own root, sharing this
	 * explorer's schema loader.
	 */
	SchemaExplorer(Schema rootSchema, SchemaLoader schemaLoader) {
		super(schemaLoader);
		BasicUtils.assertNotNull("rootSchema", rootSchema);
		navigator = new SchemaNavigator(rootSchema, schemaLoader);
	}
	
	/**
	 * Takes the navigator's schema loader so that both objects resolve references through the same
	 * loader.
	 */
	public SchemaExplorer(SchemaNavigator navigator) {
		super(navigator.getSchemaLoader());
		this.navigator = navigator;
	}

	// public api follows
	
	/**
	 * Find the types associated with the current configuration element
	 * 
	 * @return List of known {@link Schema.Type}s
	 */
	public List<Type> getTypes() {
		return getTypes(ROOT_SCHEMA_PATH);
	}
	
	/**
	 * Find the types associated with the given configuration element path
	 * 
	 * @param path element path to find types for
	 * 
	 * @return List of known {@link Schema.Type}s
	 */
	public List<Type> getTypes(String path) {
		BasicUtils.assertNotNull("path", path);
		// A path with no schema yields null, not an empty list.
		Schema s = navigator.getSchemaForPath(path);
		return s == null? null: s.getTypes();
	}
	
	public String getDescription() {
		return getDescription(ROOT_SCHEMA_PATH);
	}
	
	public String getDescription(String path) {
		BasicUtils.assertNotNull("path", path);
		return getSchemaStringPropertyValue(navigator.getSchemaForPath(path), Property.DESCRIPTION);
	}
	
	public SchemaReference getID() {
		// An id that fails to parse as a SchemaReference yields null instead of propagating the
		// exception.
		String idStr = getSchemaStringPropertyValue(navigator.getRootSchema(), Property.ID);
		try {
			return idStr == null? null: new SchemaReference(idStr);
		} catch (ValidationException e) {
			return null;
		}
	}
	
	public String getTitle() {
		return getSchemaStringPropertyValue(navigator.getRootSchema(), Property.TITLE);
	}
	
	public String getConfigType() {
		// A type read from the text or passed to the constructor takes precedence over the root
		// schema's own property.
		if (navigator.getConfigType() != null)
			return navigator.getConfigType();
		return getSchemaStringPropertyValue(navigator.getRootSchema(), Property.CONFIG_TYPE);
	}
	
	public String getConfigClassName() {
		if (navigator.getConfigClassName() != null)
			return navigator.getConfigClassName();
		return getSchemaStringPropertyValue(navigator.getRootSchema(), Property.CONFIG_CLASS_NAME);
	}
	
	

	public String getPrimaryCategory() {
		return getSchemaStringPropertyValue(navigator.getRootSchema(),Property.PRIMARY_CATEGORY);
	}

	/**
	 * Returns a new mutable set on each call, with duplicates collapsed; it is empty when there is
	 * no root, no such property, or the value cannot be read as a string list.
	 */
	public Set<String> getOtherCategories() {
		String propStr = Property.OTHER_CATEGORIES.toString();
		Schema root = navigator.getRootSchema();
		ConfigValue cv;
		ValueDescriptor<List<String>> stringListDesc;
		if (root != null
				&& (cv = root.asConfigObject().get(propStr)) != null
				&& (stringListDesc = ValueDescriptorFactory.asStringList(propStr, cv)) != null)
		{
			return new HashSet<String>(stringListDesc.getValue());
		} else {
			return new HashSet<>();
		}
	}

	private String getSchemaStringPropertyValue(Schema schema, Property propertyName) {
		if (schema == null)
			return null;
		String val = getStringValue(schema.asConfigObject(), propertyName);
		// Empty strings are turned into null, so callers only need to test for null.
		return val != null && val.isEmpty()? null: val;
	}
	
	Schema getRootSchema() {
		return navigator.getRootSchema();
	}

	/**
	 * Find the enumerated values associated with the current configuration element
	 * 
	 * @return Set of known enumerated values, represented as {@link ConfigValue}s
	 */
	public Set<ConfigValue> getEnumeratedValues(String path) {
		BasicUtils.assertNotNull("path", path);
		Schema schema = navigator.getSchemaForPath(path);
		if (schema == null)
			return null;
		Config config = schema.asConfigObject().toConfig();
		Set<ConfigValue> enums = new HashSet<>();
		// Without an explicit enum, only a boolean type gets the implicit values true and false;
		// any other type returns null, not an empty set.
		if (!config.hasPath(Property.ENUM.toString())) {
			// implicit enumerations for booleans
			List<Type> types = schema.getTypes();
			if (types != null)
				for (Type type: types) {
				if (type.equals(Type.BOOLEAN)) {
					enums.add(ConfigValueFactory.fromAnyRef(true));
					enums.add(ConfigValueFactory.fromAnyRef(false));
					return enums;
				}
			}
			return null;
		}
		
		Validator enumValidator = new Validator(getSchemaLoader());
		// Only boolean, number and string entries are considered, and an entry is kept only if
		// validating it against this same schema reports no errors.
		for (ConfigValue cv: config.getList(Property.ENUM.toString())) {
			if (!cv.valueType().equals(ConfigValueType.BOOLEAN)
					&& !cv.valueType().equals(ConfigValueType.NUMBER)
					&& !cv.valueType().equals(ConfigValueType.STRING))
				continue;
			ValidationProblemList problems = new ValidationProblemList();
			enumValidator.validate(ROOT_PROPERTY_VALUE_OWNER, cv, schema, problems);
			if (!problems.hasErrors())
				enums.add(cv);
		}
		
		return enums;
	}

	/**
	 * Find the default value for the given path.
	 * 
	 * @param path to seek property value
	 * 
	 * @return {@link ConfigValue} wrapping the default value if one is present
	 */
	public ConfigValue getDefaultValue(String path) {
		BasicUtils.assertNotNull("path", path);
		// A fresh visited set is created for each public call and then shared through the whole
		// recursive descent.
		Set<CompositeSchemaKey> visited = new HashSet<>();
		return getDefaultValue(path, visited);
	}

	/**
	 * Key for the visited set; two keys are equal only when both the schema descriptions and the
	 * schemas themselves are equal, and the hash XORs the same two parts.
	 */
	private class CompositeSchemaKey {
		private final Schema schema;
		
		private CompositeSchemaKey(Schema schema) {
			this.schema = schema;
		}

		@Override
		public boolean equals(Object key) {
			if (key == this)
				return true;
			if (!(key instanceof CompositeSchemaKey))
				return false;
		    return schema.getDescription().equals(((CompositeSchemaKey)key).schema.getDescription())
		    		&& schema.equals(((CompositeSchemaKey)key).schema);
		}
		
		@Override
		public int hashCode() {
		    return schema.getDescription().hashCode() ^ schema.hashCode();
		}
	}

	private ConfigValue getDefaultValue(String path, Set<CompositeSchemaKey> visited) {
		Schema schema = navigator.getSchemaForPath(path);
		if (schema == null)
			return null;
		CompositeSchemaKey key = new CompositeSchemaKey(schema);
		// A schema already seen on this descent yields null, which stops cycles through
		// self-referencing object properties.
		if (visited.contains(key))
			return null;
		visited.add(key);
		List<Type> types = schema.getTypes();
		ConfigObject schemaConfigObject = schema.asConfigObject();
		ConfigValue defaultValue;
		// An explicit default is returned only if it validates against the schema; an invalid
		// default is ignored and a default is synthesized instead.
		if ((defaultValue = getValidValue(schema, schemaConfigObject, Property.DEFAULT)) != null)
			return defaultValue;
		if (types == null)
			return null;
		// For an object type, a default object is assembled from each property's own default, and
		// properties without one are omitted. For example, properties a (default 1) and b (no
		// default) give { a = 1 }; with no defaulted properties the result is an empty object, not
		// null.
		for (Type type: types) {
			if (type.equals(Type.OBJECT)) {
				ConfigObject objectDef = ConfigFactory.empty().root();
				for (Map.Entry<String, Schema> ent: new PropertiesPropertyHandler().handleProperty(schema).getPropertiesSchemas().entrySet()) {
					String propName = ent.getKey();
					Schema propSchema = ent.getValue();
					// The nested explorer treats the property schema as its root, and passing
					// visited keeps cycle detection working across levels.
					ConfigValue propDef = new SchemaExplorer(propSchema, getSchemaLoader()).getDefaultValue(ROOT_SCHEMA_PATH, visited);
					if (propDef != null)
						objectDef = objectDef.withValue(propName, propDef);
				}
				return objectDef;
			}
		}
		return null;
	}
	
	/**
	 * Returns null when the property is absent or cannot be read as a string.
	 */
	private String getStringValue(ConfigObject configObject, Property prop) {
		String propStr = prop.toString();
		ConfigValue cv;
		ValueDescriptor<String> stringDesc;
		if ((cv = configObject.get(propStr)) != null
				&& (stringDesc = ValueDescriptorFactory.asString(propStr, cv, true)) != null)
		{
			return stringDesc.getValue();
		} else {
			return null;
		}
	}
	
	/**
	 * The value is validated against the very schema that declares it; a new Validator is created
	 * for each call.
	 */
	private ConfigValue getValidValue(Schema schema, ConfigObject configObject, Property prop) {
		ConfigValue val = configObject.get(prop.toString());
		if (val != null) {
			ValidationProblemList problems = new ValidationProblemList();
			new Validator(getSchemaLoader()).validate(ROOT_PROPERTY_VALUE_OWNER, val, schema, problems);
			if (!problems.hasErrors()) {
				return val;
			}
		}
		return null;
	}

	public boolean isAssociativeArray(String path) {
		BasicUtils.assertNotNull("path", path);
		Schema schema = navigator.getSchemaForPath(path);
		if (schema != null) {
			PropertiesPropertyHandler.PropertiesResult res = new PropertiesPropertyHandler().handleProperty(schema);
			// True only when an additional-properties schema is present and non-empty.
			return res.getAdditionalPropertiesSchema() != null && !res.getAdditionalPropertiesSchema().isEmpty();
		}
		return false;
	}

	public boolean isPatternAssociativeArray(String path) {
		BasicUtils.assertNotNull("path", path);
		Schema schema = navigator.getSchemaForPath(path);
		if (schema != null) {
			PropertiesPropertyHandler.PropertiesResult res = new PropertiesPropertyHandler().handleProperty(schema);
			// True when at least one pattern-properties schema is declared.
			return res.getPatternPropertiesSchemas() != null && res.getPatternPropertiesSchemas().size() > 0;
		}
		return false;
	}
	
	public boolean isHeterogeneousArray(String path) {
		BasicUtils.assertNotNull("path", path);
		Schema schema = navigator.getSchemaForPath(path);
		if (schema != null) {
			ItemsPropertyHandler.ItemsResult res = new ItemsPropertyHandler().handleProperty(schema);
			// The array counts as heterogeneous when it has a non-empty additional-items schema or
			// lists more than one items schema.
			return (res.getAdditionalItemsSchema() != null && !res.getAdditionalItemsSchema().isEmpty())
					|| res.getItemsSchemas().size() > 1;
		}
		return false;
	}

	public TreeSet<String> getMatchingProperties(String path) {
		BasicUtils.assertNotNull("path", path);
		Schema schema = navigator.getSchemaForPath(path);
		if (schema != null) {
			// For a path that resolves to an object schema, all of its property names are returned
			// sorted; a resolved non-object schema returns null.
			List<Type> types = schema.getTypes();
			if (types != null)
				for (Type type: types) {
					if (type.equals(Type.OBJECT)) {
						// get property/sub-schema for this property name
						return new TreeSet<>(new PropertiesPropertyHandler().handleProperty(schema).getPropertiesSchemas().keySet());
					}
				}
			return null;
		}
		
		// When the path does not resolve, its last element is treated as a prefix typed so far and
		// completed against the parent object's properties. For example, "a.ti" with parent
		// properties title and type yields {title}.
		NavigatorPath np = new NavigatorPath(path);
		String last = np.lastPathElement();
		NavigatorPath start = np.startOfPath();
		// If the path cannot be split into a parent and a last element, there is no completion.
		if (last == null || start == null)
			return null;
		Schema parentSchema = navigator.getSchemaForPath(start.toString());
		if (parentSchema == null)
			return null;
		List<Type> types = parentSchema.getTypes();
		if (types != null)
			for (Type type: types) {
				if (type.equals(Type.OBJECT)) {
					TreeSet<String> matches = new TreeSet<>();
					for (String candidate: new PropertiesPropertyHandler().handleProperty(parentSchema).getPropertiesSchemas().keySet()) {
						if (candidate.startsWith(last)) {
							matches.add(candidate);
						}
					}
					return matches;
				}
			}
		return null;
	}

}
