package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.ConfigRenderer.RenderOptions;
import com.tibco.ep.dtm.configuration.hocon.schema.ItemsPropertyHandler.ItemsResult;
import com.tibco.ep.dtm.configuration.hocon.schema.PropertiesPropertyHandler.PropertiesResult;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Property;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Produces a sample configuration object for a schema.  Sample configuration generation is a best-effort
 * operation.  A valid configuration is not guaranteed, but is highly likely if the schema does not include
 * recursion or complex schema definitions or use features not supported by this class.  Some of these features
 * and limitations include:
 * <ul>
 *     <li>Recursive schema definitions are not supported.</li>
 *     <li>Complex keyed object property definitions that use pattern properties and additional properties are
 *     not supported and may result in invalid sample test data.</li>
 *     <li>In an array with multiple elements, the schema for each position is used to define the sample object
 *     at that array position.  The schema for the array elements is not used to determine the contents of the
 *     array, and any items schema that includes sample test data or default values is ignored.</li>
 * </ul>
 */
public class SampleGenerator extends SchemaConsumer {

    /**
     * Tells the generator how to behave when determining which parts of a schema
     * to include when generating sample or default configuration data.
     *
     */
    public enum GenerateBehavior {
        REQUIRED_ONLY,     // only generate items that are required by the schema, followed by default values
        DEFAULT_ONLY,      // only generate default values and sub-objects that include default values
        FULL              // attempt to generate a complete configuration object
    };

    private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(SampleGenerator.class);

    private static final String DEFAULT_ADDITIONAL_PROPERTY_SAMPLE_TEMPLATE = "sample-property-name-";
    private static final String SAMPLE_UNTYPED_PROPERTY_VALUE = "sample-value";
    private static final String ROOT_SCHEMA_PATH = "";
    private static final String ROOT_PROPERTY_VALUE_OWNER = "root";

    private final SchemaNavigator navigator;
    private final String configClassName;

    /**
     * Constructs a new instance of SampleGenerator for the root schema of the
     * named configType.
     * @param configType The name of the configType.  Cannot be null.
     * @param configClassName The class name of the configType, wrapping the
     *                        generated configuration data.  Cannot be null.
     */
    public SampleGenerator(
            String configType,
            String configClassName) {
        super();
        BasicUtils.assertNotNull("configType", configType);
        BasicUtils.assertNotNull("configClassName", configClassName);
        this.navigator = new SchemaNavigator(configType, configClassName);
        this.configClassName = configClassName;
    }

    /**
     * Constructs a new instance of SampleGenerator for the root schema of the
     * named configType.
     * @param configType The name of the configType.  Cannot be null.
     * @param configClassName The class name of the configType, wrapping the
     *                        generated configuration data.  Cannot be null.
     * @param loader The ClassLoader for loading configuration schema resources.
     */
    public SampleGenerator(
            String configType,
            String configClassName,
            ClassLoader loader) {
        super(loader);
        BasicUtils.assertNotNull("configType", configType);
        BasicUtils.assertNotNull("configClassName", configClassName);
        this.navigator = new SchemaNavigator(configType, configClassName, loader);
        this.configClassName = configClassName;
    }

    /**
     * Constructs a new instance of SampleGenerator for the root schema.
     * @param rootSchema The root schema, cannot be null
     * @param loader Loads any referenced schema definitions
     */
    SampleGenerator(
            Schema rootSchema,
            SchemaLoader loader) {
        super(loader);
        BasicUtils.assertNotNull("rootSchema", rootSchema);
        this.navigator = new SchemaNavigator(rootSchema, loader);
        this.configClassName = null;
    }

    /**
     * Constructs a new instance of SampleGenerator in an internal operation for processing schema children.
     * @param navigator The schema navigator, cannot be null
     * @param configClassName The class name of the configType, or null if the class name is
     *                        not known and there is no wrapping class in the
     *                        generated configuration data.
     * @throws NullPointerException if navigator is null
     */
    public SampleGenerator(
            SchemaNavigator navigator,
            String configClassName) {
        super(navigator.getSchemaLoader());
        this.navigator = navigator;
        this.configClassName = configClassName;
    }

    /**
     * Gets the schema navigator used by this generator.
     * @return The schema navigator
     */
    public SchemaNavigator getNavigator() {
        return navigator;
    }

    /**
     * Gets a string representation of the generated sample configuration data.
     *
     * @param requiredOnly true if only required items should be included in the sample
     *                     data, false to include all items where possible
     * @param options Rendering options to use when generating the sample content.
     *                The navigator of this generator is set on these options.
     * @return The generated sample string, an empty string if no sample data could be constructed.
     */
    public String getSampleConfig(boolean requiredOnly, RenderOptions options) {
        BasicUtils.assertNotNull("options", options);
        options.setNavigator(navigator);
        Config cfg = getSampleConfig(requiredOnly);
        return cfg == null ? "" : new ConfigRenderer().render(cfg, options);    // config can be null for a configType with no sample
    }

    /**
     * Gets a string representation of the generated sample configuration data.
     *
     * @param requiredOnly true if only required items should be included in the sample
     *                     data, false to include all items where possible
     * @param options The rendering options
     * @param writer Writer used for output, must not be null
     * @throws IOException if an error occurs during the operation
     */
    public void getSampleConfig(boolean requiredOnly, RenderOptions options, Writer writer) throws IOException {
        BasicUtils.assertNotNull("options", options);
        BasicUtils.assertNotNull("writer", writer);
        options.setNavigator(navigator);
        Config cfg = getSampleConfig(requiredOnly);
        if (cfg == null) {
            throw new IOException(SchemaMessageBundle.SAMPLE_GENERATE_ERROR);
        }
        new ConfigRenderer().render(cfg, options, writer);
    }

    /**
     * Gets the generated sample configuration object.  Prefer {@link #getSampleConfig(com.tibco.ep.dtm.configuration.hocon.schema.SampleGenerator.GenerateBehavior)}
     * in favor of this deprecated method.
     * @param requiredOnly true if only required items should be included in the sample
     *                     data, false to include all items where possible
     * @return The generated sample configuration object, or null if a sample could not be
     * generated
     */
    @Deprecated
    public Config getSampleConfig(boolean requiredOnly) {
        return getSampleConfig(requiredOnly ? GenerateBehavior.REQUIRED_ONLY : GenerateBehavior.FULL);
    }

    /**
     * Gets the generated sample configuration object.
     * @param generateBehavior Specifies which items to include in the generated configuration data; cannot be null
     * @return The generated sample configuration object, or null if a sample could not be
     * generated
     */
    public Config getSampleConfig(GenerateBehavior generateBehavior) {
        BasicUtils.assertNotNull("generateBehavior", generateBehavior);
        // A fresh cycle-detection set is started for each call, so references seen in an earlier
        // generation never suppress properties in this one.
        ConfigValue contents = getSampleValue(true, generateBehavior, new HashSet<>());
        if (contents == null) {
            DEBUG_LOGGER.trace("no sample could be generated");
            return null;
        }
        // Wrap with a root config key that is the class name for the schema config type
        if (configClassName == null) {
            DEBUG_LOGGER.trace("unknown config class name, class name will not wrap the generated sample");
        } else {
            DEBUG_LOGGER.trace("config class name is {}, adding to sample root", configClassName);
            String desc = null;
            if (generateBehavior.equals(GenerateBehavior.DEFAULT_ONLY)) {
                desc = MessageFormat.format(SchemaMessageBundle.SAMPLE_GENERATE_DEFAULT_CONFIG_DESC, navigator.getRootSchema().getRootSchemaReference());
            } else {
                desc = MessageFormat.format(SchemaMessageBundle.SAMPLE_GENERATE_SAMPLE_CONFIG_DESC, navigator.getRootSchema().getRootSchemaReference());
            }
            // Config.withValue takes a path expression, so a dotted class name such as a.b.C nests
            // the sample as a { b { C = ... } } rather than using one quoted key. The description
            // becomes the origin comment of the wrapping object.
            contents = ConfigFactory.empty(desc).withValue(configClassName, contents).root();
        }
        DEBUG_LOGGER.trace("generated sample is {}", contents);
        // A null-typed value cannot become a Config, so it yields an empty config instead. When a
        // class name is set, contents is the wrapping object built above and is never null-typed
        // here.
        if (contents.valueType().equals(ConfigValueType.NULL)) {
            return ConfigFactory.empty();
        }
        // Without a class name the generated value itself must be an object for this cast to hold.
        return ((ConfigObject)contents).toConfig();
    }

    /*
     * Gets the generated sample value for an individual schema object.
     */
    private ConfigValue getSampleValue(boolean required, GenerateBehavior generateBehavior, Set<SchemaReference> cycleDetect) {
        // Sample values from the schema and sub-objects can behave differently depending on the generate behavior
        // For REQUIRED_ONLY, the sample data generated consists only of properties/array elements that are marked required
        //     In the case of default values, the default values are substituted post-validation if they are valid
        // For DEFAULT_ONLY, the sample data consists only of portions that include default values.
        //     Required portions are used only when they have default values
        // For FULL, the sample data should consist of everything possible from the schema
        Schema schema = navigator.getSchemaForPath(ROOT_SCHEMA_PATH);
        if (schema == null) {
            DEBUG_LOGGER.trace("generating sample value {} in {}, no schema found, returning null", ROOT_SCHEMA_PATH, navigator.getRootSchema());
            return null;
        }
        List<Type> types = schema.getTypes();
        ConfigObject schemaObj = schema.asConfigObject();

        // This check runs before any sample or default lookup, so in required-only mode an
        // optional property is dropped even when it has a default.
        if (! required && generateBehavior.equals(GenerateBehavior.REQUIRED_ONLY)) {
            DEBUG_LOGGER.trace("generating sample value for {}, item not required and generating required only, ignoring", schema);
            return null;
        }
        // if the schema says the property is deprecated, do not provide any sample value even if one exists
        if (NoTypeValidator.getDeprecatedIndicator(schema) != null) {
            DEBUG_LOGGER.trace("generating sample value for {}, item is deprecated, ignoring", schema);
            return null;
        }
        // check loaded schema validation, validate the value against it, and use if OK
        // prefers an O/S specific sample over generic
        ConfigValue sampleValue;
        // Default-only generation skips schema samples entirely, so only default values can appear
        // at the leaves.
        if (! generateBehavior.equals(GenerateBehavior.DEFAULT_ONLY)) {
            if ((sampleValue = getValidSampleValue(schema, schemaObj)) != null) {
                return sampleValue;
            }
        }
        // check loaded schema default, using default value per spec if it is present and OK
        ConfigValue defaultValue;
        // Defaults come after samples, so a valid sample wins over a valid default in
        // REQUIRED_ONLY and FULL modes.
        if ((defaultValue = getValidDefaultValue(schema, schemaObj)) != null) {
            return defaultValue;
        }
        // no sample, no default value
        if (types != null) {
            // check if this is an object or array type and iterate through sub-objects if possible
            boolean objectType = false;
            boolean arrayType = false;
            for (Type t : types) {
                if (t.equals(Type.OBJECT)) {
                    objectType = true;
                } else if (t.equals(Type.ARRAY)) {
                    arrayType = true;
                }
            }
            // When the type list names both object and array, object wins. A typed schema whose
            // types are neither object nor array, with no valid sample or default, contributes
            // nothing.
            if (objectType) {
                return getSampleObjectValue(schema, generateBehavior, cycleDetect);
            } else if (arrayType) {
                return getSampleArrayValue(schema, generateBehavior, cycleDetect);
            }
            // single-type with no default or sample
            DEBUG_LOGGER.trace("generating sample value for {}, typed item, no sample, no default, ignoring", schema);
            return null;
        } else {
            if (generateBehavior.equals(GenerateBehavior.DEFAULT_ONLY)) {
                DEBUG_LOGGER.trace("generating sample value for {}, untyped item, no sample, no default, default-only behavior, returning null", schema);
                return null;
            }
            // untyped with no default or sample, so use a generic value
            DEBUG_LOGGER.trace("generating sample value for {}, untyped item, no sample, no default, returning fixed string", schema);
            // Only schemas with no type get this placeholder, since any string passes them.
            return ConfigValueFactory.fromAnyRef(SAMPLE_UNTYPED_PROPERTY_VALUE);
        }
    }

    /*
     * Get a generated sample value for an object schema type
     */
    private ConfigValue getSampleObjectValue(Schema schema, GenerateBehavior generateBehavior, Set<SchemaReference> cycleDetect) {
        PropertiesResult propData = new PropertiesPropertyHandler().handleProperty(schema);
        List<String> requiredProps = propData.getRequiredProperties();
        String desc = null;
        if (generateBehavior.equals(GenerateBehavior.DEFAULT_ONLY)) {
            desc = MessageFormat.format(SchemaMessageBundle.SAMPLE_GENERATE_DEFAULT_CONFIG_DESC, navigator.getRootSchema().getRootSchemaReference());
        } else {
            desc = MessageFormat.format(SchemaMessageBundle.SAMPLE_GENERATE_SAMPLE_CONFIG_DESC, navigator.getRootSchema().getRootSchemaReference());
        }
        ConfigObject retValue = ConfigFactory.empty(desc).root();
        // the minimum number of properties we can generate depends on the behavior and schema constraints
        long minProps = generateBehavior.equals(GenerateBehavior.REQUIRED_ONLY) ? 0 : 1;
        ConfigValue sampleProp;
        ValueDescriptor<Long> minDesc;
        // either maxProps will be set to min-properties, or to a different value from max-properties
        if ((sampleProp = schema.asConfigObject().get(Property.MIN_PROPERTIES.toString())) != null) {
            if ((minDesc = ValueDescriptorFactory.asLong(Property.MIN_PROPERTIES.toString(), sampleProp)) != null) {
                minProps = minDesc.getValue();
            }
        }
        // maxProps starts at minProps, so the filling loops below never go past min-properties; a
        // larger max-properties does not add more.
        long maxProps = minProps;
        ValueDescriptor<Long> maxDesc;
        if ((sampleProp = schema.asConfigObject().get(Property.MAX_PROPERTIES.toString())) != null) {
            if ((maxDesc = ValueDescriptorFactory.asLong(Property.MAX_PROPERTIES.toString(), sampleProp)) != null) {
                maxProps = maxDesc.getValue();
            }
        }
        int propCount = 0;
        // use properties schema
        if (propData.getPropertiesSchemas().size() > 0) {
            DEBUG_LOGGER.trace("generating sample value for {}, object type, min properties {}, max properties {}, iterating property schemas", schema, minProps, maxProps);
            for (Entry<String, Schema> ent : propData.getPropertiesSchemas().entrySet()) {
                // Cycle tracking is per path. Each property gets its own copy of the set, so the
                // same reference used by two sibling properties is not treated as a cycle. The
                // same reference under its own subtree is treated as one.
                SchemaReference propSchemaRef = getPossibleSchemaReference(ent.getValue());
                // check for cycles
                if (propSchemaRef != null && cycleDetect.contains(propSchemaRef)) {
                    DEBUG_LOGGER.debug("cycle detected with {}, ignoring property", propSchemaRef);
                    continue;
                }
                Set<SchemaReference> usedCycleDetect = new HashSet<>(cycleDetect);
                if (propSchemaRef != null) {
                    usedCycleDetect.add(propSchemaRef);
                }
                // use a sub-generator to generate the value for this property
                SampleGenerator propGen = new SampleGenerator(ent.getValue(), getSchemaLoader());
                // Only properties listed as required keep the required flag, which in
                // REQUIRED_ONLY mode decides whether the property is generated at all. Named
                // properties are all tried regardless of minProps and maxProps, and each one that
                // produces a value adds to propCount.
                ConfigValue propValue = propGen.getSampleValue(requiredProps.contains(ent.getKey()), generateBehavior, usedCycleDetect);
                if (propValue != null) {
                    retValue = retValue.withValue(ent.getKey(), propValue);
                    ++propCount;
                }
            }
        }

        // use patternProperties
        // for patterns, use the template to generate sample names until either min/max satisfied or no progress made
        if (propData.getPatternPropertiesSchemas().size() > 0 &&
                ! generateBehavior.equals(GenerateBehavior.DEFAULT_ONLY)) {
            DEBUG_LOGGER.trace("generating sample value {}, object type, min properties {}, max properties {}, iterating pattern properties schemas", schema, minProps, maxProps);
            boolean progressMade = false;
            // Each outer pass tries every pattern once, in a stable order, and the loop ends on a
            // pass that adds nothing. Without that check, a pattern whose values always come back
            // null would loop forever.
            while (propCount < minProps && propCount < maxProps) {
                progressMade = false;
                for (Entry<String, Schema> ent : BasicUtils.predictableOrder(propData.getPatternPropertiesSchemas()).entrySet()) {
                    String rex = ent.getKey();
                    Schema rexSchema = ent.getValue();
                    String rexTemplate = propData.getSamplePatternPropertiesTemplates().get(rex);
                    if (rexTemplate == null) {
                        continue;
                    }
                    // propCount is the suffix, so names stay distinct across passes and across the
                    // later additional-properties step. Example: template "item-" with two named
                    // properties already present gives "item-2".
                    String samplePropName = rexTemplate + propCount;
                    // sanity check that the regex actually matches the property name
                    if (! propData.getCompiledPatterns().get(rex).matcher(samplePropName).matches()) {
                        continue;
                    }
                    SchemaReference propSchemaRef = getPossibleSchemaReference(ent.getValue());
                    // check for cycles
                    if (propSchemaRef != null && cycleDetect.contains(propSchemaRef)) {
                        DEBUG_LOGGER.debug("cycle detected with {}, ignoring property", propSchemaRef);
                        continue;
                    }
                    Set<SchemaReference> usedCycleDetect = new HashSet<>(cycleDetect);
                    if (propSchemaRef != null) {
                        usedCycleDetect.add(propSchemaRef);
                    }
                    // use a sub-generator to generate the value for this property
                    SampleGenerator propGen = new SampleGenerator(rexSchema, getSchemaLoader());
                    // Generated pattern entries are passed as required, so REQUIRED_ONLY mode
                    // still fills them when min-properties asks for them.
                    ConfigValue propValue = propGen.getSampleValue(true, generateBehavior, usedCycleDetect);
                    if (propValue != null) {
                        retValue = retValue.withValue(rexTemplate + propCount, propValue);
                        ++propCount;
                        progressMade = true;
                        // This stops the current pass as soon as the lower bound is reached. The
                        // while condition then ends the outer loop.
                        if (propCount >= minProps) {
                            break;
                        }
                        if (propCount >= maxProps) {
                            break;
                        }
                    }
                }
                if (! progressMade) {
                    break;
                }
            }
        }
        // use additionalProperties
        // use the template to generate sample names until either min/max satisfied or no progress made
        if (propData.getAdditionalPropertiesSchema() != null &&
                ! generateBehavior.equals(GenerateBehavior.DEFAULT_ONLY)) {
            DEBUG_LOGGER.trace("generating sample value for {}, object type, min properties {}, max properties {}, using additional-properties schema", schema, minProps, maxProps);
            String nameTemplate;
            if (propData.getSampleAdditionalPropertiesTemplate() != null) {
                nameTemplate = propData.getSampleAdditionalPropertiesTemplate();
            } else {
                // Example: with no template in the schema, the first generated name with no
                // earlier properties is "sample-property-name-0".
                nameTemplate = DEFAULT_ADDITIONAL_PROPERTY_SAMPLE_TEMPLATE;
            }
            boolean progressMade = false;
            // A do-while is used so the bounds are checked at the top of every round, including
            // the first.
            do {
                if (propCount >= minProps) {
                    break;
                }
                if (propCount >= maxProps) {
                    break;
                }
                progressMade = false;
                String samplePropName = nameTemplate + propCount;
                SchemaReference propSchemaRef = getPossibleSchemaReference(propData.getAdditionalPropertiesSchema());
                // check for cycles
                if (propSchemaRef != null && cycleDetect.contains(propSchemaRef)) {
                    DEBUG_LOGGER.debug("cycle detected with {}, ignoring property", propSchemaRef);
                    // continue in a do-while jumps to the condition. progressMade is false at this
                    // point, so a cyclic additional-properties schema ends the loop with nothing
                    // added.
                    continue;
                }
                Set<SchemaReference> usedCycleDetect = new HashSet<>(cycleDetect);
                if (propSchemaRef != null) {
                    usedCycleDetect.add(propSchemaRef);
                }
                // use a sub-generator to generate the value for this property
                SampleGenerator propGen = new SampleGenerator(propData.getAdditionalPropertiesSchema(), getSchemaLoader());
                ConfigValue propValue = propGen.getSampleValue(true, generateBehavior, usedCycleDetect);
                if (propValue != null) {
                    retValue = retValue.withValue(samplePropName, propValue);
                    ++propCount;
                    progressMade = true;
                }
            } while (progressMade);
        }
        return retValue;
    }

    /*
     * Gets a generated sample value for an array schema type
     */
    private ConfigValue getSampleArrayValue(Schema schema, GenerateBehavior generateBehavior, Set<SchemaReference> cycleDetect) {
        List<ConfigValue> arrValues = new ArrayList<>();
        // The number of elements that will be generated.
        // Depends on the behavior and schema constraints
        int minElements = generateBehavior.equals(GenerateBehavior.REQUIRED_ONLY) ? 0 : 1;
        ConfigValue sampleProp;
        ValueDescriptor<Long> minDesc;
        // either maxElements will be set to min-items, or to a different value from max-items
        if ((sampleProp = schema.asConfigObject().get(Property.MIN_ITEMS.toString())) != null) {
            if ((minDesc = ValueDescriptorFactory.asLong(Property.MIN_ITEMS.toString(), sampleProp)) != null) {
                minElements = minDesc.getValue().intValue();
            }
        }
        // As with objects, maxElements defaults to minElements, so at most min-items elements are
        // generated.
        int maxElements = minElements;
        ValueDescriptor<Long> maxDesc;
        if ((sampleProp = schema.asConfigObject().get(Property.MAX_ITEMS.toString())) != null) {
            if ((maxDesc = ValueDescriptorFactory.asLong(Property.MAX_ITEMS.toString(), sampleProp)) != null) {
                maxElements = maxDesc.getValue().intValue();
            }
        }
        // In REQUIRED_ONLY mode, an array is generated only when min-items forces elements into
        // it.
        if (minElements == 0 && generateBehavior.equals(GenerateBehavior.REQUIRED_ONLY)) {
            DEBUG_LOGGER.trace("generating sample value for {}, array type, no minimum and not required when required-only generate, ignoring", schema);
            return null;
        }
        DEBUG_LOGGER.trace("generating sample value for {}, array type, min elements {}, max elements {}", schema, minElements, maxElements);
        ItemsResult itemsData = new ItemsPropertyHandler().handleProperty(schema);
        List<Schema> itemsSchemas = itemsData.getItemsSchemas();
        Schema additionalItems = itemsData.getAdditionalItemsSchema();
        // Example: with min-items 3 and two item schemas, elements 0 and 1 use their own schemas
        // and element 2 uses the additionalItems schema. With exactly one item schema, every
        // element uses it.
        for (int i = 0; i < minElements && i < maxElements; ++i) {
            // use the sub schema for this element, if one is available, or the
            // additionalItems schema if this element index is greater than the
            // number of defined schemas for elements
            Schema useItemsSchema = null;
            if (itemsSchemas == null) {
                ;   // no schemas defined
            } else if (itemsSchemas.size() == 1) {
                useItemsSchema = itemsSchemas.get(0);
            } else if (i < itemsSchemas.size()) {
                useItemsSchema = itemsSchemas.get(i);
            } else {
                useItemsSchema = additionalItems;
            }
            // An element with no schema to generate it from is skipped.
            if (useItemsSchema == null) {
                continue;
            }
            SchemaReference eltSchemaRef = getPossibleSchemaReference(useItemsSchema);
            // check for cycles
            if (eltSchemaRef != null && cycleDetect.contains(eltSchemaRef)) {
                DEBUG_LOGGER.debug("cycle detected with {}, ignoring element", eltSchemaRef);
                // A skipped element leaves no gap, so the array can end up shorter than min-items.
                // The same happens when an element generator returns null.
                continue;
            }
            Set<SchemaReference> usedCycleDetect = new HashSet<>(cycleDetect);
            if (eltSchemaRef != null) {
                usedCycleDetect.add(eltSchemaRef);
            }
            // use a sub-generator to generate the value for this array element
            SampleGenerator eltGen = new SampleGenerator(useItemsSchema, getSchemaLoader());
            // Elements are passed as required so that REQUIRED_ONLY mode does not drop elements
            // that min-items demands.
            ConfigValue eltValue = eltGen.getSampleValue(true, generateBehavior, usedCycleDetect);
            if (eltValue != null) {
                arrValues.add(eltValue);
            }
        }
        return ConfigValueFactory.fromIterable(arrValues); 
    }

    /*
     * Gets the true schema reference for a schema if possible, ignoring errors
     */
    private SchemaReference getPossibleSchemaReference(Schema schema) {
        // Problems found while resolving the reference are collected into a local list that is
        // then discarded. Any failure just means no cycle tracking for this schema.
        ValidationProblemList problems = new ValidationProblemList();
        ValueDescriptor<SchemaReference> ref = getSchemaLoader().getReference(schema, problems);
        return ref == null ? null : ref.getValue();
    }

    /*
     * Gets a sample value that is provided by the schema if it provides
     * one and it is a valid value per the schema
     */
    private ConfigValue getValidSampleValue(Schema schema, ConfigObject schemaObj) {
        ConfigValue sampleValue;
        // check o/s specific sample first
        if ((sampleValue = schemaObj.get(Property.SAMPLE_VALUE.toString())) != null) {
            ValueDescriptor<ConfigObject> desc;
            if ((desc = ValueDescriptorFactory.asConfigObject(Property.SAMPLE_VALUE.toString(), sampleValue)) != null) {
                for (String t : BasicUtils.getDTMOSCodes()) {
                    ConfigValue midValue = desc.getValue().get(t);
                    if (midValue != null) {
                        ValidationProblemList problems = new ValidationProblemList();
                        // Every candidate is validated against the schema before use, so an
                        // invalid sample never reaches the output.
                        new Validator(getSchemaLoader()).validate(ROOT_PROPERTY_VALUE_OWNER, midValue, schema, problems);
                        if (! problems.hasErrors()) {
                            DEBUG_LOGGER.trace("generating sample value for {}, using O/S-specific sample value {}", schema, midValue);
                            return midValue;
                        }
                        DEBUG_LOGGER.trace("generating sample value for {}, found invalid O/S-specific sample value, ignoring", schema);
                        // An invalid O/S-specific sample returns null without falling back to the
                        // generic sample. If no O/S code key is present, the whole sample value is
                        // validated below as a generic sample.
                        return null;
                    }
                }
            }
            ValidationProblemList problems = new ValidationProblemList();
            // An object-valued sample with no matching O/S keys is itself validated here. It is
            // used as-is if the schema accepts it.
            new Validator(getSchemaLoader()).validate(ROOT_PROPERTY_VALUE_OWNER, sampleValue, schema, problems);
            if (! problems.hasErrors()) {
                DEBUG_LOGGER.trace("generating sample value for {}, using generic sample value {}", schema, sampleValue);
                return sampleValue;
            }
            DEBUG_LOGGER.trace("generating sample value for {}, found invalid generic sample value, ignoring", schema);
        }
        return null;
    }

    /*
     * Gets a default value that is provided by the schema if it provides one
     * and it is a valid value per the schema
     */
    private ConfigValue getValidDefaultValue(Schema schema, ConfigObject schemaObj) {
        ConfigValue val;
        if ((val = schemaObj.get(Property.DEFAULT.toString())) != null) {
            // validate the value against this schema
            ValidationProblemList problems = new ValidationProblemList();
            // An invalid default is ignored rather than reported, and the caller falls through to
            // structural generation.
            new Validator(getSchemaLoader()).validate(ROOT_PROPERTY_VALUE_OWNER, val, schema, problems);
            if (! problems.hasErrors()) {
                DEBUG_LOGGER.trace("generating sample value for {}, using default value {}", schema, val);
                return val;
            }
            DEBUG_LOGGER.trace("generating sample value for {}, found invalid default value, ignoring", schema);
        }
        return null;

    }

}
