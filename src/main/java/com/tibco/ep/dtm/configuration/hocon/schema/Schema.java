/*
 * Wraps one schema object together with the document reference and JSON pointer path it came from,
 * so messages can name where a keyword lives. Subschemas are made from keyword values by
 * getSubschema, which extends the path with escaped segments and turns true into an empty schema;
 * getSubschemaList applies it to list keywords. Keyword names come from the Property enum, whose
 * toString is the exact key looked up in the object, and type names come from the Type enum.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A schema, or a part of one: a HOCON object together with the document it was read from and its
 * path inside that document.
 */
public class Schema {

	/**
	 * The value types a schema names in its <code>type</code> keyword.
	 */
	public enum Type {
		ARRAY, BOOLEAN, INTEGER, NULL, NUMBER, OBJECT, STRING;

		@Override
		public String toString() {
			// Locale.ROOT keeps the lowering independent of the default locale, so INTEGER always
			// becomes integer and matches the keyword text.
			return name().toLowerCase(Locale.ROOT);
		}

		/**
		 * Returns the type named by a keyword value, or null for an unknown name.
		 */
		static Type fromString(String name) {
			// A linear scan over the seven constants; names compare case-sensitively, so String is
			// unknown and yields null.
			for (Type type : values()) {
				if (type.toString().equals(name))
					return type;
			}
			return null;
		}
	}

	/**
	 * The keywords of a schema.
	 */
	public enum Property {
		TYPE("type"), DESCRIPTION("description"), ID("id"), TITLE("title"), ENUM("enum"),
		DEFAULT("default"), PROPERTIES("properties"), REQUIRED("required"),
		PATTERN_PROPERTIES("patternProperties"), ADDITIONAL_PROPERTIES("additionalProperties"),
		ITEMS("items"), ADDITIONAL_ITEMS("additionalItems"), MIN_ITEMS("minItems"), MAX_ITEMS("maxItems"),
		MIN_PROPERTIES("minProperties"), MAX_PROPERTIES("maxProperties"), ANY_OF("anyOf"), ALL_OF("allOf"),
		ONE_OF("oneOf"), REF("$ref"), CONFIG_TYPE("configType"), CONFIG_CLASS_NAME("configClassName"),
		PRIMARY_CATEGORY("primaryCategory"), OTHER_CATEGORIES("otherCategories"), SAMPLE_VALUE("sampleValue"),
		MERGE("merge"), DEPRECATED("deprecated"),
		SAMPLE_PATTERN_PROPERTIES_TEMPLATES("samplePatternPropertiesTemplates"),
		SAMPLE_ADDITIONAL_PROPERTIES_TEMPLATE("sampleAdditionalPropertiesTemplate");

		/**
		 * The exact key looked up in a schema object, returned by toString.
		 */
		private final String keyword;

		Property(String keyword) {
			this.keyword = keyword;
		}

		@Override
		public String toString() {
			return keyword;
		}
	}

	private final ConfigObject object;
	private final SchemaReference rootSchemaReference;
	private final String path;

	/**
	 * @param object The schema's keywords.
	 * @param rootSchemaReference The document the schema was read from.
	 * @param path The JSON pointer of the schema inside that document, "" for the whole document.
	 */
	Schema(ConfigObject object, SchemaReference rootSchemaReference, String path) {
		this.object = object;
		this.rootSchemaReference = rootSchemaReference;
		this.path = path;
	}

	public ConfigObject asConfigObject() {
		return object;
	}

	/**
	 * Returns the types the schema allows, in their order, or null when it has no type keyword.
	 */
	public List<Type> getTypes() {
		ConfigValue value = object.get(Property.TYPE.toString());
		if (value == null)
			return null;
		List<Type> types = new ArrayList<>();
		// Accepts both a single name and a list of names: a list is unwrapped to its elements, and
		// a lone value is wrapped in a one-element list. String.valueOf turns any element that is
		// not a string into text, which then matches no type.
		for (Object name : value.valueType() == ConfigValueType.LIST ? (List<?>)value.unwrapped() : List.of(value.unwrapped())) {
			Type type = Type.fromString(String.valueOf(name));
			// Unknown names are dropped, so a keyword naming only unknown types gives an empty
			// list rather than null.
			if (type != null)
				types.add(type);
		}
		return types;
	}

	/**
	 * Names where the schema stands: its document and its path inside it.
	 */
	public String getDescription() {
		return MessageFormat.format(SchemaMessageBundle.SCHEMA_DESC, rootSchemaReference, path);
	}

	/**
	 * A schema without keywords accepts any value.
	 */
	public boolean isEmpty() {
		return object.isEmpty();
	}

	public SchemaReference getRootSchemaReference() {
		return rootSchemaReference;
	}

	/**
	 * Returns the schema held by a keyword value, or null if the value is not an object. A value
	 * of true stands for the empty schema.
	 */
	Schema getSubschema(ConfigValue value, String... pathElements) {
		// Each element is escaped as a JSON pointer segment, tilde first, so key a/b~c becomes
		// a~1b~0c; replacing the slash first would turn its ~1 into ~01.
		String subPath = path;
		for (String element : pathElements)
			subPath += "/" + element.replace("~", "~0").replace("/", "~1");
		// Only the boolean true stands for a schema; false, like any other value that is not an
		// object, falls through to null below.
		if (value != null && value.valueType() == ConfigValueType.BOOLEAN && Boolean.TRUE.equals(value.unwrapped()))
			return new Schema(ConfigFactory.empty().root(), rootSchemaReference, subPath);
		if (value == null || value.valueType() != ConfigValueType.OBJECT)
			return null;
		return new Schema((ConfigObject)value, rootSchemaReference, subPath);
	}

	/**
	 * Returns the schemas listed under a keyword; empty when it is absent.
	 */
	List<Schema> getSubschemaList(Property property) {
		List<Schema> schemas = new ArrayList<>();
		ConfigValue value = object.get(property.toString());
		if (value != null && value.valueType() == ConfigValueType.LIST) {
			List<?> list = (List<?>)value;
			for (int i = 0; i < list.size(); i++) {
				// The list index becomes the last path segment, so the second entry of oneOf gets
				// path /oneOf/1 even when an earlier entry was dropped.
				Schema schema = getSubschema((ConfigValue)list.get(i), property.toString(), Integer.toString(i));
				if (schema != null)
					schemas.add(schema);
			}
		}
		return schemas;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof Schema))
			return false;
		// The path is not compared, so the same keywords at two places in one document are equal;
		// hashCode uses the same two fields to stay consistent.
		return object.equals(((Schema)o).object) && Objects.equals(rootSchemaReference, ((Schema)o).rootSchemaReference);
	}

	@Override
	public int hashCode() {
		return Objects.hash(object, rootSchemaReference);
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
