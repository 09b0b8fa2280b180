package com.tibco.ep.dtm.configuration.hocon.schema;

import static com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle.SCHEMA_REGISTRY_CONFIG_HEADER_TEMPLATE_ALL;
import static com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle.SCHEMA_REGISTRY_CONFIG_HEADER_TEMPLATE_REQUIRED_ONLY;
import static com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_CATEGORY;
import static com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_CONFIG_CLASS_NAME;
import static com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_CONFIG_TYPE;
import static com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_LABEL;
import static com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_PROPERTY;
import static com.tibco.ep.dtm.configuration.hocon.util.BasicUtils.assertNotNull;
import static com.tibco.ep.dtm.configuration.hocon.util.BasicUtils.isEmpty;

import com.tibco.ep.dtm.configuration.hocon.schema.ConfigRenderer.RenderOptions;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a registry of schemas that can be searched on configuration type, class name, category, or keyword.
 */
public class SchemaRegistry
    implements
    Iterable<SchemaRegistry.SchemaInfo>
{

    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(SchemaRegistry.class);
    /**
     * Inline case-insensitive group wrapped around every search pattern; for example "node.*"
     * becomes "(?i:node.*)".
     */
    private static final String INSENSITIVE_PREFIX = "(?i:";
    private static final String INSENSITIVE_SUFFIX = ")";

    /**
     * Keyed by the lowercased "type.class" string, so a later schema with the same pair replaces
     * the earlier one here. Only schemas with both a type and a class name are held in this map,
     * and it alone backs iteration.
     */
    private final Map<String, SchemaInfo> byConfigTypeAndConfigClassName;
    /**
     * The set-valued maps keep their keys in original case and use SchemaInfo equality (type plus
     * class name). Within one key, the first schema added for a given pair is kept and later ones
     * are dropped.
     */
    private final Map<String, Set<SchemaInfo>> byConfigType;
    private final Map<String, Set<SchemaInfo>> byConfigClassName;
    private final Map<String, Set<SchemaInfo>> byCategory;
    /**
     * Keyword index covering class name, type, categories, label and every property name. Each
     * entry is paired with a description of how it matched.
     */
    private final Map<String, Set<MatchDescriptor>> byKeyword;

    /**
     * Constructs the registry from the current thread context class loader.
     */
    public SchemaRegistry() {

        // The context class loader must not be null, because the other constructor rejects it.
        this( Thread.currentThread().getContextClassLoader() );
    }

    /**
     * Constructs the registry from the specified class loader.
     *
     * @param classLoader The class loader used to scan for schemas and their references.
     */
    public SchemaRegistry(
        ClassLoader classLoader )
    {

        this.byConfigTypeAndConfigClassName = new HashMap<>();
        this.byConfigType = new HashMap<>();
        this.byConfigClassName = new HashMap<>();
        this.byCategory = new HashMap<>();
        this.byKeyword = new HashMap<>();

        assertNotNull( "classLoader", classLoader );
        DEBUG_LOGGER.debug( "initializing schema registry from class loader {}", classLoader );
        SchemaLoader schemaLoader = new SchemaLoader( classLoader );
        // Each provider found by the service loader contributes resource paths. A schema that
        // fails at any step is logged at debug level and skipped, so construction does not fail on
        // bad schemas.
        for( SchemaInfoProvider provider : ServiceLoader.load( SchemaInfoProvider.class, classLoader ) ) {
            DEBUG_LOGGER.debug( "found schema info provider {}", provider );
            Set<String> schemaResourcePaths = provider.getSchemaResourcePaths();
            // A provider returning null or no paths is ignored.
            if( null == schemaResourcePaths || 0 == schemaResourcePaths.size() ) {
                DEBUG_LOGGER.debug( "schema info provider {} returns no schema resource paths, ignoring", provider );
                continue;
            }
            for( String schemaResourcePath : provider.getSchemaResourcePaths() ) {
                DEBUG_LOGGER.debug( "loading information from schema at {}", schemaResourcePath );
                SchemaReference ref;
                // A path that cannot form a schema reference is skipped.
                try {
                    ref = new SchemaReference( schemaResourcePath );
                }
                catch( ValidationException e ) {
                    LoggingHelpers.debug( DEBUG_LOGGER, e );
                    continue;
                }
                ValueDescriptor<SchemaReference> refDesc = ValueDescriptorFactory.asSchemaReference( null, ref, 
                    new ValidatorOrigin( SchemaMessageBundle.VALIDATOR_EXTERNAL_SCHEMA_DESC, -1 ) );
                SchemaValidationResult res = schemaLoader.load( refDesc );
                // Null from the loader means the resource was not found. This is distinct from a
                // schema that loads with errors, which is handled next.
                if( null == res ) {
                    DEBUG_LOGGER.debug( "schema load of {} returns null, schema not found", schemaResourcePath );
                    continue;
                }
                if( res.hasErrors() ) {
                    LoggingHelpers.debug( DEBUG_LOGGER, res.toException() );
                    continue;
                }
                DEBUG_LOGGER.debug( "successfully loaded schema from {}", schemaResourcePath );
                SchemaInfo info = new SchemaInfo( schemaResourcePath, res.getSchema(), schemaLoader );
                // Both type and class name must be non-empty for the combined key. Example: type
                // "com.example.type" and class "SampleConfig" give key
                // "com.example.type.sampleconfig", which getSchemaInfo rebuilds the same way.
                if( !isEmpty( info.getConfigClassName() ) && !isEmpty( info.getConfigType() ) ) {
                    String key = info.getConfigType() + '.' + info.getConfigClassName();
                    this.byConfigTypeAndConfigClassName.put( key.toLowerCase(), info );
                    DEBUG_LOGGER.trace( "added schema at {} to type/class map with key {}", schemaResourcePath, key );
                }
                else {
                    DEBUG_LOGGER.debug( "not adding schema at {} to type/class map, missing type and/or class", schemaResourcePath );
                }
                // Each remaining index is filled independently, so a schema missing its type still
                // appears under its class name and categories.
                if( !isEmpty( info.getConfigClassName() ) ) {
                    addToMap( info.getConfigClassName(), info, this.byConfigClassName );
                    DEBUG_LOGGER.trace( "added schema at {} to config class name map with key {}", 
                        schemaResourcePath, info.getConfigClassName() );
                }
                else {
                    DEBUG_LOGGER.debug( "not adding schema at {} to class map, missing class", schemaResourcePath );
                }
                if( !isEmpty( info.getConfigType() ) ) {
                    addToMap( info.getConfigType(), info, this.byConfigType );
                    DEBUG_LOGGER.trace( "added schema at {} to config type map with key {}", 
                        schemaResourcePath, info.getConfigType() );
                }
                else {
                    DEBUG_LOGGER.debug( "not adding schema at {} to type map, missing type", schemaResourcePath );
                }
                if( !isEmpty( info.getPrimaryCategory() ) ) {
                    addToMap( info.getPrimaryCategory(), info, this.byCategory );
                    DEBUG_LOGGER.trace( "added schema at {} to category map with key \"{}\"",
                        schemaResourcePath, info.getPrimaryCategory() );
                }
                else {
                    DEBUG_LOGGER.debug( "not adding schema at {} to category map by primary category, missing primary category",
                        schemaResourcePath );
                }
                // Other categories share the category map with the primary one, and empty entries
                // are skipped.
                for( String category : info.getOtherCategories() ) {
                    if( !isEmpty( category ) ) {
                        addToMap( category, info, this.byCategory );
                    }
                    DEBUG_LOGGER.trace( "added schema at {} to category map with key \"{}\"",
                        schemaResourcePath, category );
                }
                // Keyword indexing runs for every loaded schema, including those left out of the
                // type/class map.
                setupKeyMap( info, this.byKeyword );
            }
        }
        DEBUG_LOGGER.debug( "schema registry load complete, {} config class names, {} config types, {} categories, {} keys",
            this.byConfigTypeAndConfigClassName.size(),
            this.byConfigType.size(),
            this.byCategory.size(),
            this.byKeyword.size() );
    }

    /**
     * Adds info to the set under key, creating the set on first use. An element equal to one
     * already present is not added, and the existing one stays.
     */
    private <T> void addToMap(
        String key,
        T info,
        Map<String, Set<T>> map )
    {

        Set<T> value = map.get( key );
        if( null == value ) {
            value = new HashSet<>();
            map.put( key, value );
        }
        value.add( info );
    }

    /**
     * Indexes one schema under every keyword it offers. The same string may be, for example, both
     * class name and label; each yields its own descriptor because the descriptions differ.
     */
    private void setupKeyMap(
        SchemaInfo info,
        Map<String, Set<MatchDescriptor>> map )
    {

        DEBUG_LOGGER.trace( "indexing schema at {} by class name, type, category, label, and properties", info.getSchemaResourcePath() );
        if( !isEmpty( info.getConfigClassName() ) ) {
            addToMap( info.getConfigClassName(), new MatchDescriptor( info, 
                MessageFormat.format( SCHEMA_REGISTRY_DESC_WITH_CONFIG_CLASS_NAME, info.getConfigClassName() ) ), map );
        }
        if( !isEmpty( info.getConfigType() ) ) {
            addToMap( info.getConfigType(), new MatchDescriptor( info, 
                MessageFormat.format( SCHEMA_REGISTRY_DESC_WITH_CONFIG_TYPE, info.getConfigType() ) ), map );
        }
        if( !isEmpty( info.getPrimaryCategory() ) ) {
            addToMap( info.getPrimaryCategory(), new MatchDescriptor( info, 
                MessageFormat.format( SCHEMA_REGISTRY_DESC_WITH_CATEGORY, info.getPrimaryCategory() ) ), map );
        }
        for( String category : info.getOtherCategories() ) {
            if( !isEmpty( category ) ) {
                addToMap( category, new MatchDescriptor( info, 
                    MessageFormat.format( SCHEMA_REGISTRY_DESC_WITH_CATEGORY, category ) ), map );
            }
        }
        if( !isEmpty( info.getLabel() ) ) {
            addToMap( info.getLabel(), new MatchDescriptor( info, 
                MessageFormat.format( SCHEMA_REGISTRY_DESC_WITH_LABEL, info.getLabel() ) ), map );
        }
        // Property names come from the raw schema object, walked to any depth.
        setupPropertyMap( info.getSchema().asConfigObject(), info, map );
    }

    /**
     * Walks the object tree; under every key equal to the PROPERTIES name, each child key becomes
     * a keyword. The value there must be an object or the cast throws ClassCastException. The walk
     * then also descends into that object, so nested property definitions are indexed too.
     */
    private void setupPropertyMap(
        ConfigObject configObject,
        SchemaInfo info,
        Map<String, Set<MatchDescriptor>> map )
    {

        for( Map.Entry<String, ConfigValue> ent : configObject.entrySet() ) {
            if( ent.getKey().equals( Schema.Property.PROPERTIES.toString() ) ) {
                for( String propName : ((ConfigObject) ent.getValue()).keySet() ) {
                    addToMap( propName, new MatchDescriptor( info, 
                        MessageFormat.format( SCHEMA_REGISTRY_DESC_WITH_PROPERTY, propName ) ), map );
                }
            }
            if( ent.getValue().valueType().equals( ConfigValueType.OBJECT ) ) {
                setupPropertyMap( (ConfigObject) ent.getValue(), info, map );
            }
        }
    }

    /**
     * Returns an iterator of schema information objects representing the contents of the registry.
     * 
     * @return An iterator of schema information objects representing the contents of this registry.
     */
    @Override
    public Iterator<SchemaInfo> iterator() {

        // Iterates only schemas with both type and class name, one per lowercased pair. Order is
        // the hash map's, not sorted.
        return this.byConfigTypeAndConfigClassName.values().iterator();
    }

    /**
     * Returns the known primary and alternate categories for the schemas in the registry.
     * May return an empty set but not {@code null}.
     * 
     * @return The known primary and alternate categories for this registry. May be empty but will not be {@code null}.
     */
    public Set<String> allCategories() {

        // Returns the live key set of the category map, not a copy; keys are in original case.
        return this.byCategory.keySet();
    }

    /**
     * Returns the known configuration types for the schemas in this registry.
     * May return an empty set but not {@code null}.
     * 
     * @return The known configuration types for this registry. May be empty but will not be {@code null}.
     */
    public Set<String> allConfigTypes() {

        // Returns the live key set of the type map, not a copy; keys are in original case.
        return this.byConfigType.keySet();
    }

    /**
     * Returns the known configuration class names for the schemas in this registry, for
     * the specified configuration type.
     * May return an empty set but not {@code null}.
     * 
     * @param configType The configuration type to look up in the registry.
     * @return The known configuration class names for this registry, for the specified configuration type.
     * May be empty but will not be {@code null}.
     */
    public Set<String> allConfigClassNamesInType(
        String configType )
    {

        // The type lookup is exact and case-sensitive, unlike getSchemaInfo. The result may hold
        // null or empty strings, since schemas are indexed by type even when their class name is
        // missing.
        assertNotNull( "configType", configType );
        Set<String> result = new HashSet<>();
        Set<SchemaInfo> typeSchemas = this.byConfigType.get( configType );
        if( null != typeSchemas ) {
            for( SchemaInfo info : typeSchemas ) {
                result.add( info.getConfigClassName() );
            }
        }
        return result;
    }

    /**
     * Returns the schema information for the specified configuration type and configuration class name.
     * If no schema information with those values is known, returns {@code null}.
     * 
     * @param configType The configuration type for which schema information is desired.
     * @param configClassName The configuration class name for which schema information is desired.
     * @return The schema information for the specified configuration type and configuration class name, or {@code null} if no schema information with those values is known.
     */
    public SchemaInfo getSchemaInfo(
        String configType,
        String configClassName )
    {

        assertNotNull( "configType", configType );
        assertNotNull( "configClassName", configClassName );
        // Lowercasing the key makes this lookup case-insensitive for both arguments.
        return this.byConfigTypeAndConfigClassName.get( (configType + '.' + configClassName).toLowerCase() );
    }

    /**
     * Returns the schemas matched by the configuration class name pattern.
     * 
     * @param configClassNamePattern A regular expression pattern matched against the known config class names associated with schemas 
     * in the registry. Returns schemas associated with any class name matched. The search is NOT case sensitive, meaning that the pattern
     * is implicitly bracketed by {@code (?i:} and {@code )}.
     * @return The schemas matched by that pattern.
     * @throws PatternSyntaxException if the pattern does not compile.
     */
    public Set<SchemaInfo> getSchemaInfoMatchingConfigClassNamePattern(
        String configClassNamePattern )
        throws PatternSyntaxException
    {

        assertNotNull( "configClassNamePattern", configClassNamePattern );
        return getSchemaInfoMatchingPattern( configClassNamePattern, this.byConfigClassName );
    }

    /**
     * Returns the schemas matched by the configuration type pattern.
     * 
     * @param configTypePattern A regular expression pattern matched against the known configuration types associated with schemas 
     * in the registry. Returns schemas associated with any configuration type matched. The search is NOT case sensitive, meaning that the pattern
     * is implicitly bracketed by {@code (?i:} and {@code )}.
     * @return The schemas matched by that pattern.
     * @throws PatternSyntaxException if the pattern does not compile.
     */
    public Set<SchemaInfo> getSchemaInfoMatchingConfigTypePattern(
        String configTypePattern )
        throws PatternSyntaxException
    {

        assertNotNull( "configTypePattern", configTypePattern );
        return getSchemaInfoMatchingPattern( configTypePattern, this.byConfigType );
    }

    /**
     * Returns the schemas matched by the category pattern.
     * 
     * @param categoryPattern A regular expression pattern matched against the known categories associated with schemas 
     * in the registry. Returns schemas associated with any category matched. The search is NOT case sensitive, meaning that the pattern
     * is implicitly bracketed by {@code (?i:} and {@code )}.
     * @return The schemas matched by that pattern.
     * @throws PatternSyntaxException if the pattern does not compile.
     */
    public Set<SchemaInfo> getSchemaInfoMatchingCategoryPattern(
        String categoryPattern )
        throws PatternSyntaxException
    {

        assertNotNull( "categoryPattern", categoryPattern );
        return getSchemaInfoMatchingPattern( categoryPattern, this.byCategory );
    }

    /**
     * Returns the schemas matched by the keyword pattern,
     * along with a description of which pattern the match was made on.
     * 
     * @param keywordPattern A regular expression pattern matched against the known keywords associated with schemas
     * in the registry. Returns schemas associated with any keyword matched. The search is NOT case sensitive, meaning that the pattern
     * is implicitly bracketed by {@code (?i:} and {@code )}.
     * @return The schemas info matched by that pattern, with descriptions of the specific matches. May be empty but will not be {@code null}.
     * @throws PatternSyntaxException if the pattern does not compile.
     */
    public Set<MatchDescriptor> getSchemaInfoMatchingKeywordPattern(
        String keywordPattern )
        throws PatternSyntaxException
    {

        assertNotNull( "keywordPattern", keywordPattern );
        return getSchemaInfoMatchingPattern( keywordPattern, this.byKeyword );
    }

    /**
     * Shared search. matches() must cover the whole key, so "node" does not find "NodeConfig" but
     * ".*node.*" does. Sets from every matching key are merged, with duplicates dropped by equals,
     * and the result is empty when nothing matches.
     */
    private <T> Set<T> getSchemaInfoMatchingPattern(
        String pattern,
        Map<String, Set<T>> map )
        throws PatternSyntaxException
    {

        try {
            // A pattern already starting with "(?i:" and ending with ")" is used as is, so it is
            // not wrapped twice.
            String insensitivePattern = (pattern.startsWith( INSENSITIVE_PREFIX ) && pattern.endsWith( INSENSITIVE_SUFFIX )
                ? pattern
                : INSENSITIVE_PREFIX + pattern + INSENSITIVE_SUFFIX);
            Pattern p = Pattern.compile( insensitivePattern );
            Set<T> results = new HashSet<>();
            for( Map.Entry<String, Set<T>> ent : map.entrySet() ) {
                // Each key is tried both as stored and lowercased.
                if( p.matcher( ent.getKey() ).matches() || p.matcher( ent.getKey().toLowerCase() ).matches() ) {
                    results.addAll( ent.getValue() );
                }
            }
            return results;
        }
        catch( PatternSyntaxException e ) {
            // Trigger the exception with the original pattern
            Pattern.compile( pattern );
            // The caller's pattern compiles but the wrapped one does not, so that error is thrown.
            throw e;
        }
    }

    /**
     * Collects the information needed to identify a schema, from config type, to keywords, to ways to make a sample of a configuration.
     */
    public static class SchemaInfo
        implements
        Comparable<SchemaInfo>
    {

        /**
         * Envelope name template; class name "SampleConfig" gives "sample-SampleConfig-document".
         */
        private static final String CONFIG_NAME_TEMPLATE = "sample-%s-document";
        /**
         * Display fallbacks used only in sample documents when the schema gives no type or class
         * name; they never enter the registry indexes.
         */
        private static final String DEFAULT_CONFIG_TYPE = "com.example.type";
        private static final String DEFAULT_CONFIG_CLASS_NAME = "SampleConfig";

        private final Schema schema;
        private final String configClassName;
        private final String configType;
        private final String label;
        private final String description;
        private final String primaryCategory;
        private final Set<String> otherCategories;
        private final String schemaResourcePath;
        private final SampleGenerator sampleGenerator;

        SchemaInfo(
            String schemaResourcePath,
            Schema schema,
            SchemaLoader schemaLoader )
        {

            // One navigator is shared by the explorer that reads the metadata and by the sample
            // generator.
            SchemaNavigator nav = new SchemaNavigator( schema, schemaLoader );
            SchemaExplorer explorer = new SchemaExplorer( nav );
            this.description = explorer.getDescription();
            this.configType = explorer.getConfigType();
            this.configClassName = explorer.getConfigClassName();
            this.label = explorer.getTitle();
            this.primaryCategory = explorer.getPrimaryCategory();
            this.otherCategories = explorer.getOtherCategories();
            this.schemaResourcePath = schemaResourcePath;
            this.schema = schema;
            // The generator receives the class name as read, possibly null; the display fallbacks
            // apply only in getSampleDocument.
            this.sampleGenerator = new SampleGenerator( nav, this.configClassName );
        }

        /**
         * Returns the resource path from which the schema was loaded.
         * 
         * @return The resource path from which the schema was loaded.
         */
        public String getSchemaResourcePath() {

            return this.schemaResourcePath;
        }

        /**
         * Returns the schema associated with this schema information.
         * 
         * @return The schema.
         */
        public Schema getSchema() {

            return this.schema;
        }

        /**
         * Returns the configuration class name identified by the schema.
         * 
         * @return The configuration class name.
         */
        public String getConfigClassName() {

            return this.configClassName;
        }

        /**
         * Returns the label of the schema.
         * 
         * @return The label.
         */
        public String getLabel() {

            return this.label;
        }

        /**
         * Returns the brief description of the contents and purpose of the schema.
         * 
         * @return Brief description of the contents and purpose of the schema.
         */
        public String getDescription() {

            return this.description;
        }

        /**
         * Returns the configuration type for which the configuration is valid.
         * 
         * @return The configuration type for which the configuration is valid.
         */
        public String getConfigType() {

            return this.configType;
        }

        /**
         * Returns the primary category, if any, of the schema.
         * @return The primary category, if any, of the schema.
         */
        public String getPrimaryCategory() {

            return this.primaryCategory;
        }

        /**
         * Returns the non-primary categories, if any, of the schema.
         * @return The non-primary categories, if any, of the schema.
         */
        public Set<String> getOtherCategories() {

            // Returns a copy, so callers cannot change this info's categories.
            return new HashSet<>( this.otherCategories );
        }


        /**
         * Generates a sample configuration based on the schema.
         * 
         * @param requiredOnly If {@code true}, the sample will include only required properties at each level.
         * If {@code false}, all properties at each level will be included.
         * @return A sample configuration based on the schema.
         */
        @Deprecated
        public Config getSampleConfig(
            boolean requiredOnly )
        {

            return this.sampleGenerator.getSampleConfig( requiredOnly );
        }

        /**
         * Generates a sample configuration based on the schema.
         * 
         * @param generateBehavior What values to generate.
         * @return A sample configuration based on the schema.
         */
        public Config getSampleConfig(
            SampleGenerator.GenerateBehavior generateBehavior )
        {

            return this.sampleGenerator.getSampleConfig( generateBehavior );
        }

        /**
         * Generates a sample configuration document in HOCON format  based on the schema.
         * 
         * @param requiredOnly If {@code true}, the sample will include only required properties at each level.
         * If {@code false}, all properties at each level will be included.
         * @return A sample configuration based on the schema.
         */
        public String getSampleDocument(
            boolean requiredOnly )
        {

            return getSampleDocument( new RenderOptions(), requiredOnly );
        }

        /**
         * Generates a sample configuration document in HOCON format  based on the schema.
         * 
         * @param options The render options used to draw the document. Cannot be {@code null};
         * @param requiredOnly If {@code true}, the sample will include only required properties at each level.
         * If {@code false}, all properties at each level will be included.
         * @return A sample configuration based on the schema.
         */
        public String getSampleDocument(
            RenderOptions options,
            boolean requiredOnly )
        {

            assertNotNull( "options", options );
            try( StringWriter sw = new StringWriter() ) {
                getSampleDocument( options, requiredOnly, sw );
                return sw.toString();
            }
            catch( IOException e ) {
                // shouldn't happen with StringWriter
                return "";
            }
        }

        /**
         * Generates a sample configuration document in HOCON format  based on the schema.
         * 
         * @param requiredOnly If {@code true}, the sample will include only required properties at each level.
         * If {@code false}, all properties at each level will be included.
         * @param writer The writer to which the document is sent. Cannot be {@code null};
         * @throws IOException if there is a failure to write to the writer.
         */
        public void getSampleDocument(
            boolean requiredOnly,
            Writer writer )
            throws IOException
        {

            getSampleDocument( new RenderOptions(), requiredOnly, writer );
        }

        /**
         * Generates a sample configuration document in HOCON format  based on the schema.
         * 
         * @param options The render options used to draw the document. Cannot be {@code null};
         * @param requiredOnly If {@code true}, the sample will include only required properties at each level.
         * If {@code false}, all properties at each level will be included.
         * @param writer The writer to which the document is sent. Cannot be {@code null};
         * @throws IOException if there is a failure to write to the writer.
         */
        public void getSampleDocument(
            RenderOptions options,
            boolean requiredOnly,
            Writer writer )
            throws IOException
        {

            assertNotNull( "options", options );
            assertNotNull( "writer", writer );
            // Work on a copy so the caller's options are not changed by the header and envelope
            // settings below.
            RenderOptions localOptions = options.copyOf();
            String displayConfigType;
            // Only null falls back to the default; an empty type or class name is shown as is.
            if( null != this.configType ) {
                displayConfigType = this.configType;
            }
            else {
                displayConfigType = DEFAULT_CONFIG_TYPE;
            }
            String displayConfigClassName;
            if( null != this.configClassName ) {
                displayConfigClassName = this.configClassName;
            }
            else {
                displayConfigClassName = DEFAULT_CONFIG_CLASS_NAME;
            }
            // "***NONE***" means the caller set no header, so a generated one is used; any other
            // value, including empty, is kept. getHeaderComment must not return null here.
            if( options.getHeaderComment().equals( ConfigRenderer.UNSET_HEADER_COMMENT ) ) {
                if( requiredOnly ) {
                    localOptions.setHeaderComment( 
                        MessageFormat.format( SCHEMA_REGISTRY_CONFIG_HEADER_TEMPLATE_REQUIRED_ONLY, 
                            displayConfigType, displayConfigClassName ) );
                }
                else {
                    localOptions.setHeaderComment( 
                        MessageFormat.format( SCHEMA_REGISTRY_CONFIG_HEADER_TEMPLATE_ALL, 
                            displayConfigType, displayConfigClassName ) );
                }
            }
            // The envelope, value comments and property comments are always enabled, overriding
            // whatever the caller's options held.
            localOptions.setWithEnvelope( true )
                .setEnvelopeType( displayConfigType )
                .setEnvelopeName( String.format( CONFIG_NAME_TEMPLATE, displayConfigClassName ) )
                .setCommentAllValues( true )
                .setPropertyComments( true );
            this.sampleGenerator.getSampleConfig( requiredOnly, localOptions, writer );
        }

        /**
         * Equal when config type and class name match, even if loaded from different resource
         * paths; two infos with neither value are equal. hashCode uses the same two fields.
         */
        @Override
        public boolean equals(
            Object o )
        {
            if( o == this ) {
                return true;
            }
            if( !(o instanceof SchemaInfo) ) {
                return false;
            }
            return Objects.equals( ((SchemaInfo) o).configType, this.configType ) && Objects.equals( ((SchemaInfo) o).configClassName,
                this.configClassName );
        }

        @Override
        public int hashCode() {
            return Objects.hash( this.configType, this.configClassName );
        }

        /**
         * Ordering uses the resource path rather than the fields used by equals, so a sorted set
         * and a hash set can disagree about which infos are duplicates.
         */
        @Override
        public int compareTo(
            SchemaInfo to )
        {
            return this.schemaResourcePath.compareTo( to.schemaResourcePath );
        }
    }

    /**
     * Descriptor of a schema entry in the registry plus a description of what the match was made on.
     */
    public class MatchDescriptor
        implements
        Comparable<MatchDescriptor>

    {

        private final SchemaInfo schemaInfo;
        private final String howMatched;

        /**
         * Private, so only the enclosing registry creates descriptors; both arguments are
         * required.
         */
        private MatchDescriptor(
            SchemaInfo schemaInfo,
            String howMatched )
        {

            assertNotNull( "schemaInfo", schemaInfo );
            assertNotNull( "howMatched", howMatched );
            this.schemaInfo = schemaInfo;
            this.howMatched = howMatched;
        }

        /**
         * Returns the schema information for the keyword match.
         * 
         * @return The schema information for the keyword match.
         */
        public SchemaInfo getSchemaInfo() {

            return this.schemaInfo;
        }

        /**
         * Returns a string identifying what kind of match was made.
         * 
         * @return A string identifying what kind of match was made.
         */
        public String getHowMatched() {

            return this.howMatched;
        }

        /**
         * Equal when the description text and the schema info (compared by type and class) both
         * match.
         */
        @Override
        public boolean equals(
            Object o )
        {
            if( o == this ) {
                return true;
            }
            if( !(o instanceof MatchDescriptor) ) {
                return false;
            }
            return Objects.equals( ((MatchDescriptor) o).howMatched, this.howMatched ) && Objects
                .equals( ((MatchDescriptor) o).schemaInfo, this.schemaInfo );
        }

        @Override
        public int hashCode() {

            return Objects.hash( this.howMatched, this.schemaInfo );
        }

        @Override
        public int compareTo(
            MatchDescriptor to )
        {

            // Orders by resource path, then by description text.
            int res = this.schemaInfo.getSchemaResourcePath().compareTo( to.schemaInfo.getSchemaResourcePath() );
            if( 0 != res ) {
                return res;
            }
            return this.howMatched.compareTo( to.howMatched );
        }

    }
}
