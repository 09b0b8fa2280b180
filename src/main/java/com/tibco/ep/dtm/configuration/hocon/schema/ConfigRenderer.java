package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * This utility class renders a Config object as a readable, well-indented HOCON
 * document, with optional client-provided doc-comments derived from a Schema
 * navigator for the configuration type.
 * <p>
 * In all cases, the rendered document is not minified; the document is
 * indented, with an optionally configurable indentation unit and initial level,
 * and the HOCON file is optionally wrapped in fields identifying the document.
 * <p>
 * Where available, doc-comments describing the meaning of each rendered field
 * are provided based on the property descriptions found through the schema.
 * <p>
 * Note that it is the responsibility of the caller to ensure compatibility
 * between the Config object and the provided navigator.
 */
public class ConfigRenderer {

    /**
     * Result value for the default setting for <code>headerComment</code>
     * rendering option.
     */
    static final String UNSET_HEADER_COMMENT = "***NONE***";

    private static final int MIN_LINE_WIDTH = 40;

    /**
     * Caps scalar elements per output line; see writeArrayDelimiter.
     */
    private static final int ARRAY_ELEMENTS_MAX_PER_LINE = 5;

    /**
     * When all values are commented, this is written after the indentation, so commented lines
     * keep their layout.
     */
    private static final String COMMENT_SEQUENCE = "//";

    private static final String DEFAULT_INDENTATION = "  ";

    private static final String DEFAULT_INITIAL_INDENTATION = "";

    /**
     * This is also the replacement for line breaks inside multi-line strings, so "\r\n" input is
     * normalized to it.
     */
    private static final String DEFAULT_NEWLINE_SEQUENCE = System.getProperty("line.separator");

    /** Default envelope name. */
    private static final String SAMPLE_NAME_PROPERTY_VALUE = "sample-document";

    /** Default envelope type, if one cannot be determined from navigator. */
    private static final String SAMPLE_TYPE_PROPERTY_VALUE = "com.example.type";

    /** Default envelope version. */
    private static final String SAMPLE_VERSION_PROPERTY_VALUE = "1.0.0";

    /**
     * Default comment line width for word wrapping of doc-comments.
     */
    private static final int DEFAULT_COMMENT_LINE_WIDTH = 120;

    private static final String ENVELOPE_NAME_PROPERTY = "name";

    private static final String ENVELOPE_TYPE_PROPERTY = "type";

    private static final String ENVELOPE_VERSION_PROPERTY = "version";

    private static final String ENVELOPE_CONFIG_PROPERTY = "configuration";

    private static final String ROOT_SCHEMA_PATH = "";

    private static final String ROOT_PROPERTY_VALUE_OWNER = "root";

    /**
     * This class defines a set of options shared between renderer methods.
     * <p>
     * All property settings are optional, but will override defaults.
     */
    public static class RenderOptions {

        private String initialIndentation = DEFAULT_INITIAL_INDENTATION;

        private boolean withEnvelope = true;

        private boolean propertyComments = false;

        private int commentLineWidth = DEFAULT_COMMENT_LINE_WIDTH;

        /**
         * The sentinel means "no header". Setting null or an empty string has the same effect.
         */
        private String headerComment = UNSET_HEADER_COMMENT;

        private boolean commentAllValues = false;

        private String envelopeName = SAMPLE_NAME_PROPERTY_VALUE;

        /**
         * Null means the type is decided at render time, from the navigator if there is one,
         * otherwise from the sample type.
         */
        private String envelopeType = null;

        private String envelopeVersion = SAMPLE_VERSION_PROPERTY_VALUE;

        private String indentationUnit = DEFAULT_INDENTATION;

        private String newlineSequence = DEFAULT_NEWLINE_SEQUENCE;

        private SchemaNavigator navigator;

        /**
         * Mandatory for property doc-comments, optional otherwise.
         *
         * @param navigator the SchemaNavigator to use to navigate the
         *        configuration type schema; note that it is the responsibility of
         *        the caller to ensure compatibility between the provided Config
         *        object and Schema navigator
         * @return a reference to this object
         */
        public RenderOptions setNavigator(final SchemaNavigator navigator) {
            this.navigator = navigator;
            return this;
        }

        /**
         * Result value is the navigator in use.
         *
         * @return the SchemaNavigator to use
         */
        public SchemaNavigator getNavigator() {
            return navigator;
        }

        /**
         * Optional. Default is <code>false</code>.
         * <p>
         * If enabled, property descriptions extracted from the schema will be
         * output as doc-comments associated with each property.
         *
         * @param propertyComments <code>true</code> to enable property doc-comment
         *        descriptions, <code>false</code> to disable them
         * @return a reference to this object
         */
        public RenderOptions setPropertyComments(final boolean propertyComments) {
            this.propertyComments = propertyComments;
            return this;
        }

        /**
         * Result value indicates if property doc-comments are written.
         *
         * @return <code>true</code> if property doc-comments are written
         */
        public boolean isPropertyComments() {
            return propertyComments;
        }

        /**
         * Optional. Default is <code>false</code>.
         * <p>
         * If enabled, the rendered property and element values are written as
         * comments.
         *
         * @param commentAllValues <code>true</code> to comment out all property and
         *        element values, <code>false</code> otherwise
         * @return a reference to this object
         */
        public RenderOptions setCommentAllValues(final boolean commentAllValues) {
            this.commentAllValues = commentAllValues;
            return this;
        }

        /**
         * Result value indicates if commented values are included.
         *
         * @return <code>true</code> if commented values are included
         */
        public boolean isCommentAllValues() {
            return commentAllValues;
        }

        /**
         * Optional. Default is <code>true</code>.
         * <p>
         * If enabled, the HOCON file is wrapped in field identifying the document.
         *
         * @param withEnvelope <code>true</code> to wrap the document in an envelope,
         *        <code>false</code> otherwise
         * @return a reference to this object
         */
        public RenderOptions setWithEnvelope(final boolean withEnvelope) {
            this.withEnvelope = withEnvelope;
            return this;
        }

        /**
         * Result value indicates if rendered output should be in an envelope.
         *
         * @return <code>true</code> if the rendered output should be in an
         *         envelope
         */
        public boolean isWithEnvelope() {
            return withEnvelope;
        }

        /**
         * Optional.
         * <p>
         * Line width used for doc-comments. Does not apply to rendered values.
         *
         * If the comment length is too small, the comment line width will be reverted
         * to the default setting.
         *
         * @param commentLineWidth how wide a line can be before being wrapped, as a
         *        value of at least 40
         * @return a reference to this object
         */
        public RenderOptions setCommentLineWidth(final int commentLineWidth) {
            // Values below 40 revert to 120 rather than being clamped to 40; for example, 30
            // becomes 120.
            if (commentLineWidth < MIN_LINE_WIDTH) {
                this.commentLineWidth = DEFAULT_COMMENT_LINE_WIDTH;
            } else {
                this.commentLineWidth = commentLineWidth;
            }
            return this;
        }

        /**
         * Result value is an integer of at least 40.
         *
         * @return the maximum length of a comment line, beyond which it will be
         *         wrapped
         */
        public int getCommentLineWidth() {
            return commentLineWidth;
        }

        /**
         * Optional. Default is {@link ConfigRenderer#UNSET_HEADER_COMMENT
         * <code>"***NONE***"</code>}.
         * <p>
         * Set to <code>null</code> or an empty String to omit the top level document
         * header comment, even if the envelope is included.
         * <p>
         *
         * @param headerComment text of the header comment to be added to the top of
         *        the rendered output, or <code>null</code> to omit
         * @return a reference to this object
         *
         */
        public RenderOptions setHeaderComment(final String headerComment) {
            this.headerComment = headerComment;
            return this;
        }

        /**
         * Result value provides the set header comment string.
         *
         * @return the header comment used in the rendered output
         */
        public String getHeaderComment() {
            return headerComment;
        }

        /**
         * Optional. Default is {@link ConfigRenderer#SAMPLE_NAME_PROPERTY_VALUE}.
         *
         * @param envelopeName the string to output in the "name" field of the generated
         *        envelope, or <code>null</code> to use the default value.
         * @return a reference to this object
         */
        public RenderOptions setEnvelopeName(final String envelopeName) {
            if (envelopeName == null) {
                this.envelopeName = SAMPLE_NAME_PROPERTY_VALUE;
            } else {
                this.envelopeName = envelopeName;
            }
            return this;
        }

        /**
         * Result value provides the set envelope name
         *
         * @return the envelope name used in output
         */
        public String getEnvelopeName() {
            return envelopeName;
        }

        /**
         * Optional. Default is derived from the navigator, if supplied, or
         * {@link ConfigRenderer#SAMPLE_TYPE_PROPERTY_VALUE}.
         *
         * @param envelopeType the string to output in the "type" field of the
         *        generated envelope, or <code>null</code> to use either the
         *        navigator derived value, or the default value, if no navigator was
         *        provided.
         * @return a reference to this object
         */
        public RenderOptions setEnvelopeType(final String envelopeType) {
            this.envelopeType = envelopeType;
            return this;
        }

        /**
         * Result value provides the set envelope type
         *
         * @return the explicitly set envelope type, or <code>null</code> if none
         *         was set
         */
        public String getEnvelopeType() {
            return envelopeType;
        }

        /**
         * Optional. Default is {@link ConfigRenderer#SAMPLE_VERSION_PROPERTY_VALUE}.
         *
         * @param envelopeVersion the string to output in the "version" field of the
         *        generated envelope, or <code>null</code> to use the default value.
         * @return a reference to this object
         */
        public RenderOptions setEnvelopeVersion(final String envelopeVersion) {
            if (envelopeVersion == null) {
                this.envelopeVersion = SAMPLE_VERSION_PROPERTY_VALUE;
            } else {
                this.envelopeVersion = envelopeVersion;
            }
            return this;
        }

        /**
         * Result value provides the set envelope version
         *
         * @return the envelope version used in output
         */
        public String getEnvelopeVersion() {
            return envelopeVersion;
        }

        /**
         * Optional. Default is {@link ConfigRenderer#DEFAULT_INDENTATION} (two spaces
         * per level).
         *
         * @param indentationUnit the string to output for each indentation level, or
         *        <code>null</code> to use the default
         * @return a reference to this object
         */
        public RenderOptions setIndentationUnit(final String indentationUnit) {
            if (indentationUnit == null) {
                this.indentationUnit = DEFAULT_INDENTATION;
            } else {
                this.indentationUnit = indentationUnit;
            }
            return this;
        }

        /**
         * Result value provides the set indentation string
         *
         * @return the indentation string used in output
         */
        public String getIndentationUnit() {
            return indentationUnit;
        }

        /**
         * Optional. Default is the empty string
         * ({@link ConfigRenderer#DEFAULT_INITIAL_INDENTATION}).
         *
         * @param initialIndentation the string to output before each line, or
         *        <code>null</code> to use the default value
         * @return a reference to this object
         */
        public RenderOptions setInitialIndentation(final String initialIndentation) {
            if (initialIndentation == null) {
                this.initialIndentation = DEFAULT_INITIAL_INDENTATION;
            } else {
                this.initialIndentation = initialIndentation;
            }
            return this;
        }

        /**
         * Result value provides the set initial indentation string
         *
         * @return the initial indentation string used in output
         */
        public String getInitialIndentation() {
            return initialIndentation;
        }

        /**
         * Optional. Default is the platform dependent line separator for the OS in use;
         * see {@link ConfigRenderer#DEFAULT_NEWLINE_SEQUENCE}.
         *
         * @param newlineSequence the string to output as a newline, or
         *        <code>null</code> to use the default
         * @return a reference to this object
         */
        public RenderOptions setNewlineSequence(final String newlineSequence) {
            if (newlineSequence == null) {
                this.newlineSequence = DEFAULT_NEWLINE_SEQUENCE;
            } else {
                this.newlineSequence = newlineSequence;
            }
            return this;
        }

        /**
         * Result value provides the set line separator string
         *
         * @return the line separator string used in output
         */
        public String getNewlineSequence() {
            return newlineSequence;
        }

        /**
         * Provides a copy of a RenderOptions instance; the navigator is shared
         *
         * @return a new RenderOptions instance identical to this instance
         */
        public RenderOptions copyOf() {
            // Every field copied here is a primitive or an immutable String, so the copy can be
            // changed independently. Only the navigator instance is shared.
            final RenderOptions copy = new RenderOptions();
            copy.initialIndentation = this.initialIndentation;
            copy.withEnvelope = this.withEnvelope;
            copy.propertyComments = this.propertyComments;
            copy.commentLineWidth = this.commentLineWidth;
            copy.headerComment = this.headerComment;
            copy.commentAllValues = this.commentAllValues;
            copy.envelopeName = this.envelopeName;
            copy.envelopeType = this.envelopeType;
            copy.envelopeVersion = this.envelopeVersion;
            copy.indentationUnit = this.indentationUnit;
            copy.newlineSequence = this.newlineSequence;
            copy.navigator = this.navigator;
            return copy;
        }
    }

    /**
     * Renders a Config object as a readable, well-indented HOCON document,
     * optionally adding an envelope and schema-dependent doc-comments in a
     * <code>String</code>.
     *
     * @param config the configuration object to render, containing the
     *        configuration of a single entity, with or without an envelope as
     *        supported and generated by this class
     * @param options the defined RenderOptions to determine how the configuration
     *        is rendered
     * @return the resulting HOCON document, using the line delimiters given in
     *         the options
     */
    public String render(final Config config, final RenderOptions options) {
        BasicUtils.assertNotNull("config", config);
        BasicUtils.assertNotNull("options", options);

        // Closing a StringWriter has no effect, so its content can still be read after the inner
        // render closes it through the BufferedWriter.
        try (StringWriter sw = new StringWriter()) {
            render(config, options, sw);
            return sw.toString();
        } catch (IOException e) {
            // This cannot occur
            return "";
        }
    }

    /**
     * Renders a Config object as a readable, well-indented HOCON document,
     * optionally adding an envelope and schema-dependent doc-comments in a provided
     * <code>Writer</code>.
     *
     * @param config the configuration object to render, containing the
     *        configuration of a single entity, with or without an envelope as
     *        supported and generated by this class
     * @param options the defined RenderOptions to determine how the configuration
     *        is rendered
     * @param writer a Writer instance into which the HOCON document will be
     *        written; the writer is closed when the method completes
     *
     * @throws IOException the writer throws an IOException during this method;
     *         partial document output is possible.
     */
    public void render(final Config config, final RenderOptions options, final Writer writer) throws IOException {
        BasicUtils.assertNotNull("config", config);
        BasicUtils.assertNotNull("options", options);
        BasicUtils.assertNotNull("writer", writer);

        // look for name/type/version/configuration members to detect presence of
        // envelope
        boolean hasEnvelope = false;
        String configName = null;
        String configType = null;
        String configVersion = null;
        ConfigObject configContent = config.root();
        // All four envelope keys must be present before any conversion is attempted. When an
        // envelope is detected, the document's own name, type and version win over the options.
        // The envelope is also rendered again even when withEnvelope is false.
        if (config.root().containsKey(ENVELOPE_NAME_PROPERTY) && config.root().containsKey(ENVELOPE_TYPE_PROPERTY)
                && config.root().containsKey(ENVELOPE_VERSION_PROPERTY)
                && config.root().containsKey(ENVELOPE_CONFIG_PROPERTY)) {

            final ValueDescriptor<String> configNameDesc = ValueDescriptorFactory.asString(ROOT_PROPERTY_VALUE_OWNER,
                    config.root().get(ENVELOPE_NAME_PROPERTY), false);
            final ValueDescriptor<String> configTypeDesc = ValueDescriptorFactory.asString(ROOT_PROPERTY_VALUE_OWNER,
                    config.root().get(ENVELOPE_TYPE_PROPERTY), false);
            final ValueDescriptor<String> configVersionDesc = ValueDescriptorFactory
                    .asString(ROOT_PROPERTY_VALUE_OWNER, config.root().get(ENVELOPE_VERSION_PROPERTY), false);

            final ValueDescriptor<ConfigObject> configDesc = ValueDescriptorFactory
                    .asConfigObject(ROOT_PROPERTY_VALUE_OWNER, config.root().get(ENVELOPE_CONFIG_PROPERTY));

            // A null descriptor means that field does not count as an envelope field. Then
            // hasEnvelope stays false, and the whole root, including any name/type/version keys,
            // is rendered as content.
            if (configNameDesc != null && configTypeDesc != null && configVersionDesc != null && configDesc != null) {
                hasEnvelope = true;

                configName = configNameDesc.getValue();
                configType = configTypeDesc.getValue();
                configVersion = configVersionDesc.getValue();
                configContent = configDesc.getValue();
            }
        }

        /*
         * If no envelope was detected, and our options indicate one should be rendered,
         * set up the envelope values
         */
        if (!hasEnvelope && options.isWithEnvelope()) {
            configName = options.getEnvelopeName();
            configVersion = options.getEnvelopeVersion();
            // Type precedence is the explicit option first, then the navigator's config type, then
            // the sample type.
            if (options.getEnvelopeType() != null) {
                configType = options.getEnvelopeType();
            } else if (options.getNavigator() != null) {
                configType = options.getNavigator().getConfigType();
            } else {
                configType = SAMPLE_TYPE_PROPERTY_VALUE;
            }
        }

        // Closing the BufferedWriter flushes it and also closes the caller's writer, as
        // documented. An IOException can leave partial output behind.
        try (BufferedWriter bw = new BufferedWriter(writer)) {

            /*
             * Configuration document exists within {} if an envelope is rendered,
             * otherwise it is written at the top level
             */
            String contentIndent = options.getInitialIndentation();

            // The header is written only when explicitly set to non-empty text other than the
            // sentinel; the default omits it. It is word-wrapped like doc-comments, followed by a
            // blank line, and written with or without an envelope.
            if (options.getHeaderComment() != null && !options.getHeaderComment().equals(UNSET_HEADER_COMMENT)
                    && options.getHeaderComment().length() != 0) {
                writeFilledComment(bw, options.getHeaderComment(), options, options.getInitialIndentation());
                bw.write(options.getNewlineSequence());
            }

            if (hasEnvelope || options.isWithEnvelope()) {
                bw.write(options.getInitialIndentation());
                bw.write(ENVELOPE_NAME_PROPERTY);
                bw.write(" = \"");
                bw.write(configName);
                bw.write("\"");
                bw.write(options.getNewlineSequence());
                bw.write(options.getInitialIndentation());
                bw.write(ENVELOPE_TYPE_PROPERTY);
                bw.write(" = \"");
                bw.write(configType);
                bw.write("\"");
                bw.write(options.getNewlineSequence());
                bw.write(options.getInitialIndentation());
                bw.write(ENVELOPE_VERSION_PROPERTY);
                bw.write(" = \"");
                bw.write(configVersion);
                bw.write("\"");
                bw.write(options.getNewlineSequence());
                bw.write(options.getInitialIndentation());
                bw.write(ENVELOPE_CONFIG_PROPERTY);
                bw.write(" = {");
                bw.write(options.getNewlineSequence());

                /*
                 * Do not pass the navigator; each top level property gets its own
                 * explorer built from the configuration type.
                 */
                final Map<String, SchemaExplorer> explorers = new HashMap<>();
                for (String key : configContent.keySet()) {
                    explorers.put(key, new SchemaExplorer(configType, key));
                }
                // Content sits one indentation unit deeper than the envelope fields. The closing
                // brace returns to the initial indentation.
                render(configContent, options, explorers, contentIndent + options.getIndentationUnit(), bw);

                bw.write(options.getInitialIndentation());
                bw.write("}");
                bw.write(options.getNewlineSequence());
            } else {
                /*
                 * No envelope means the indented object value
                 */

                // Create a schema explorer only if the navigator is provided
                final SchemaExplorer explorer = options.getNavigator() == null ? null
                        : new SchemaExplorer(options.getNavigator());
                render(configContent, options, explorer, contentIndent, bw);
            }
        }
    }

    /**
     * Render the values in a configuration object.<br />
     *
     * @param cfg the configuration to render; not <code>null</code>
     * @param options options to use for rendering; not <code>null</code>
     * @param explorers a map from property names to explorers; never <code>null</code>
     * @param indent an indent to use as a prefix; not <code>null</code>
     * @param bw an output stream writer; not <code>null</code>
     * @throws IOException if there is an I/O error
     */
    private void render(final ConfigObject cfg, final RenderOptions options, final Map<String, SchemaExplorer> explorers,
            final String indent, final BufferedWriter bw) throws IOException {
        // Copying into a TreeMap emits keys in sorted String order, so the output does not depend
        // on the ConfigObject's iteration order. Each key looks up its own explorer, and a key
        // without one gets no doc-comment. Top-level key lines never get "//".
        for (Map.Entry<String, ConfigValue> ent : new TreeMap<String, ConfigValue>(cfg).entrySet()) {
            final SchemaExplorer explorer = explorers.get(ent.getKey());
            maybeWritePropertyComment(bw, options, explorer, indent, ROOT_SCHEMA_PATH);
            bw.write(indent);
            bw.write(maybeQuotePropertyName(ent.getKey()));
            bw.write(" = ");
            renderConfigValue(ent.getValue(), bw, options, explorer, indent, ROOT_SCHEMA_PATH);
        }
    }

    /**
     * Render the values in a configuration object, using one explorer for all
     * properties.
     *
     * @param cfg the configuration to render; not <code>null</code>
     * @param options options to use for rendering; not <code>null</code>
     * @param explorer the schema explorer, or <code>null</code> if there is none
     * @param indent an indent to use as a prefix; not <code>null</code>
     * @param bw an output stream writer; not <code>null</code>
     * @throws IOException if there is an I/O error
     */
    private void render(final ConfigObject cfg, final RenderOptions options, final SchemaExplorer explorer, final String indent,
            final BufferedWriter bw) throws IOException {
        // Same layout as the map-based overload, but one explorer serves every top-level key. Each
        // key is queried at ROOT_SCHEMA_PATH.
        for (Map.Entry<String, ConfigValue> ent : new TreeMap<String, ConfigValue>(cfg).entrySet()) {
            maybeWritePropertyComment(bw, options, explorer, indent, ROOT_SCHEMA_PATH);
            bw.write(indent);
            bw.write(maybeQuotePropertyName(ent.getKey()));
            bw.write(" = ");
            renderConfigValue(ent.getValue(), bw, options, explorer, indent, ROOT_SCHEMA_PATH);
        }
    }

    /**
     * Render one node in the configuration tree.<br />
     * This method will recurse on more complex object types (object and
     * list).<br />
     *
     * This always writes a final <code>&lt;newline&gt;</code> to the output
     * stream.<br />
     *
     * @param cv the value being rendered; not <code>null</code>
     * @param bw the output stream writer; not <code>null</code>
     * @param options rendering options; not <code>null</code>
     * @param explorer the schema explorer for the property, or <code>null</code> if
     *        there is none
     * @param currentIndent indent to use for this level; not <code>null</code>
     * @param path the path of the property being rendered
     * @throws IOException if there is an I/O error
     */
    private void renderConfigValue(final ConfigValue cv, final BufferedWriter bw, final RenderOptions options,
            final SchemaExplorer explorer, final String currentIndent, final String path) throws IOException {

        if (cv.valueType().equals(ConfigValueType.NULL)) {
            bw.write("null");
        } else if (cv.valueType().equals(ConfigValueType.BOOLEAN) || cv.valueType().equals(ConfigValueType.NUMBER)) {
            // Write the string form of the unwrapped value
            bw.write(cv.unwrapped().toString());
        } else if (cv.valueType().equals(ConfigValueType.STRING)) {
            String s = cv.unwrapped().toString();
            // Only "\n" triggers triple quotes. A string containing "\r" but no "\n" stays
            // double-quoted on one line, with embedded backslashes and double quotes escaped.
            if (s.contains("\n")) {
                writeMultiLine(bw, options, currentIndent, s);
            } else {
                bw.write("\"");
                bw.write(s.replace("\\", "\\\\").replace("\"", "\\\""));
                bw.write("\"");
            }
        } else if (cv.valueType().equals(ConfigValueType.LIST)) {
            bw.write("[ ");
            boolean first = true;
            boolean previousElementEndedWithLineBreak = false;
            int count = 0;
            for (ConfigValue listValue : (ConfigList) cv) {

                if (listValue.valueType().equals(ConfigValueType.NULL)) {
                    if (first) {
                        first = false;
                    } else if (!previousElementEndedWithLineBreak) {
                        writeArrayDelimiter(bw, options, currentIndent, count);
                    }
                    bw.write("null");
                    previousElementEndedWithLineBreak = false;
                } else if (listValue.valueType().equals(ConfigValueType.BOOLEAN)
                        || listValue.valueType().equals(ConfigValueType.NUMBER)) {
                    if (first) {
                        first = false;
                    } else if (!previousElementEndedWithLineBreak) {
                        writeArrayDelimiter(bw, options, currentIndent, count);
                    }
                    bw.write(listValue.unwrapped().toString());
                    previousElementEndedWithLineBreak = false;
                } else if (listValue.valueType().equals(ConfigValueType.STRING)) {
                    String s = listValue.unwrapped().toString();
                    if (s.contains("\n")) {
                        // A multi-line string element always starts on a line of its own, one unit
                        // deeper, and ends that line. The next element therefore starts on a new
                        // line without a comma.
                        if (!previousElementEndedWithLineBreak) {
                            bw.write(options.getNewlineSequence());
                        }
                        bw.write(currentIndent + options.getIndentationUnit());
                        if (options.isCommentAllValues()) {
                            bw.write(COMMENT_SEQUENCE);
                        }
                        writeMultiLine(bw, options, currentIndent, s);
                        bw.write(options.getNewlineSequence());
                        previousElementEndedWithLineBreak = true;
                    } else {
                        if (!first && !previousElementEndedWithLineBreak) {
                            writeArrayDelimiter(bw, options, currentIndent, count);
                        }
                        bw.write("\"");
                        bw.write(s.replace("\\", "\\\\").replace("\"", "\\\""));
                        bw.write("\"");
                        previousElementEndedWithLineBreak = false;
                    }
                    // first is cleared after either string form so that the next element gets a
                    // delimiter.
                    if (first) {
                        first = false;
                    }
                } else if (listValue.valueType().equals(ConfigValueType.LIST)) {
                    if (first) {
                        first = false;
                    }

                    if (!previousElementEndedWithLineBreak) {
                        bw.write(options.getNewlineSequence());
                    }
                    bw.write(currentIndent + options.getIndentationUnit());
                    if (options.isCommentAllValues()) {
                        bw.write(COMMENT_SEQUENCE);
                    }

                    // Descend into a list of lists
                    final String childPath;
                    if (explorer == null) {
                        childPath = null;
                    } else {
                        // The index path looks like "servers[3]". count covers elements of every
                        // type, so indices match positions in the list.
                        childPath = String.format("%s[%d]", path, count);
                    }

                    renderConfigValue(listValue, bw, options, explorer, currentIndent + options.getIndentationUnit(),
                            childPath);
                    previousElementEndedWithLineBreak = true;
                } else if (listValue.valueType().equals(ConfigValueType.OBJECT)) {
                    if (first) {
                        first = false;
                    }

                    if (!previousElementEndedWithLineBreak) {
                        bw.write(options.getNewlineSequence());
                    }

                    final String childPath;
                    if (explorer == null) {
                        childPath = null;
                    } else {
                        childPath = String.format("%s[%d]", path, count);
                    }

                    // An object element is described at its indexed path. Its braces sit one unit
                    // deeper than the list.
                    maybeWritePropertyComment(bw, options, explorer, currentIndent + options.getIndentationUnit(), childPath);

                    bw.write(currentIndent + options.getIndentationUnit());
                    if (options.isCommentAllValues()) {
                        bw.write(COMMENT_SEQUENCE);
                    }
                    bw.write("{");
                    bw.write(options.getNewlineSequence());
                    for (Map.Entry<String, ConfigValue> ent : new TreeMap<String, ConfigValue>((ConfigObject) listValue)
                            .entrySet()) {
                        // Properties of an object element sit two units below the list, which is
                        // one unit inside the element's braces.
                        final String propertyIndent = currentIndent + options.getIndentationUnit()
                                + options.getIndentationUnit();

                        final String propertyPath = appendPropertyToPath(childPath, ent.getKey());
                        maybeWritePropertyComment(bw, options, explorer, propertyIndent, propertyPath);

                        bw.write(propertyIndent);
                        if (options.isCommentAllValues()) {
                            bw.write(COMMENT_SEQUENCE);
                        }
                        bw.write(maybeQuotePropertyName(ent.getKey()));
                        bw.write(" = ");
                        renderConfigValue(ent.getValue(), bw, options, explorer, propertyIndent, propertyPath);
                    }
                    bw.write(currentIndent + options.getIndentationUnit());
                    if (options.isCommentAllValues()) {
                        bw.write(COMMENT_SEQUENCE);
                    }
                    bw.write("}");
                    bw.write(options.getNewlineSequence());
                    previousElementEndedWithLineBreak = true;
                }

                count++;
            }

            // If the line was terminated, put the terminator on a separate line
            if (!previousElementEndedWithLineBreak) {
                bw.write(" ");
            } else {
                bw.write(currentIndent);
                if (options.isCommentAllValues()) {
                    bw.write(COMMENT_SEQUENCE);
                }
            }
            bw.write("]");
        } else if (cv.valueType().equals(ConfigValueType.OBJECT)) {
            bw.write("{");
            bw.write(options.getNewlineSequence());
            for (Map.Entry<String, ConfigValue> ent : new TreeMap<String, ConfigValue>((ConfigObject) cv).entrySet()) {
                final String childPath;
                if (explorer == null) {
                    childPath = null;
                } else {
                    childPath = appendPropertyToPath(path, ent.getKey());
                }

                maybeWritePropertyComment(bw, options, explorer, currentIndent + options.getIndentationUnit(), childPath);

                bw.write(currentIndent + options.getIndentationUnit());
                if (options.isCommentAllValues()) {
                    bw.write(COMMENT_SEQUENCE);
                }
                bw.write(maybeQuotePropertyName(ent.getKey()));
                bw.write(" = ");
                renderConfigValue(ent.getValue(), bw, options, explorer, currentIndent + options.getIndentationUnit(),
                        childPath);
            }
            bw.write(currentIndent);
            // The root path is excluded because render writes the top-level "key = {" line without
            // "//". Commenting only its closing brace would leave that opening brace unmatched.
            // Deeper object keys are commented, so their closing braces are commented too.
            if (options.isCommentAllValues() && !ROOT_SCHEMA_PATH.equals(path)) {
                bw.write(COMMENT_SEQUENCE);
            }
            bw.write("}");
        }

        // Every value ends with a newline. Nested list elements rely on this when setting
        // previousElementEndedWithLineBreak, and callers never add their own newline after a
        // value.
        bw.write(options.getNewlineSequence());
    }

    /**
     * Write a multi-line text block in triple quotes.<br />
     * No trailing line terminator is written.
     *
     * @param w the writer to use; not <code>null</code>
     * @param options options; not <code>null</code>
     * @param indentation the indentation of the parent level; not <code>null</code>
     * @param s the string to write; not <code>null</code>
     * @throws IOException if there is an I/O error
     */
    private void writeMultiLine(
            final Writer w,
            final RenderOptions options,
            final String indentation,
            final String s
            ) throws IOException {
        /*
         * This will normalize the incoming multi-line string.<br/>
         *
         * 1. First compute the minimum indentation of any line in the string [MIN_INDENT
         * = smallest N such that there exist newlines followed by N spaces followed by a
         * non-space character].<br/>
         *
         * 2. Each line break and the first MIN_INDENT spaces following it are replaced
         * by a line break followed by the parent indentation plus one level.
         */

        int currIndent = 0;
        boolean counting = false;
        // Sentinel for "no line after a newline has a non-space character". It is passed unchanged
        // into the regex count below.
        int minIndent = 99999999;

        // Only spaces that follow a newline are counted. The first line, tabs, and lines that are
        // empty or hold only spaces never set minIndent, because a '\n' resets the count before
        // any non-space character is seen.
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == '\n') {
                currIndent = 0;
                counting = true;
            } else if (counting) {
                if (s.charAt(i) == ' ') {
                    ++currIndent;
                } else {
                    counting = false;
                    if (currIndent < minIndent) {
                        minIndent = currIndent;
                    }
                }
            }
        }

        w.write("\"\"\"");
        // Each CRLF or LF, plus exactly minIndent spaces after it if present ("{n}+" is a
        // possessive exact count), becomes the option newline, then the parent indentation, then
        // one more unit, then "//" when all values are commented. For example, with minIndent 2, a
        // parent indentation of two spaces and a two-space unit, "a\n    b\n  c" renders "b" after
        // six spaces and "c" after four. If minIndent is still the sentinel, in practice no
        // leading spaces are stripped.
        w.write(s.replaceAll(
                "\r?\n( {" + minIndent + "}+)?",
                options.getNewlineSequence()
                    + indentation
                    + options.getIndentationUnit()
                    + (options.isCommentAllValues() ? COMMENT_SEQUENCE : "")));
        w.write("\"\"\"");
    }

    /**
     * Writes an array element delimiter depending on how many elements have
     * currently been output.<br />
     *
     * This writes a comma followed by either a space or a line break.
     *
     * @param w the writer to use; not <code>null</code>
     * @param options options; not <code>null</code>
     * @param indentation the current indentation (a series of spaces) used to line
     *        list values up properly, if a line break is needed
     * @param count the number of elements already written
     * @throws IOException if there is an I/O error
     */
    private void writeArrayDelimiter(final Writer w, final RenderOptions options, final String indentation,
            final int count) throws IOException {
        w.write(",");
        // count is the number of elements already written, so a line break comes before the 6th,
        // 11th, and so on. That gives at most five scalars per line. count also includes nested
        // and multi-line elements, so after one of those the grouping shifts. Continuation lines
        // use the list's own indentation, not one unit deeper.
        if (count % ARRAY_ELEMENTS_MAX_PER_LINE == 0) {
            w.write(options.getNewlineSequence());
            w.write(indentation);
            if (options.isCommentAllValues()) {
                w.write(COMMENT_SEQUENCE);
            }
        } else {
            w.write(" ");
        }
    }

    /**
     * Emits a property comment, if possible and appropriate, based on the property
     * description extracted from the schema for the property.
     * <p>
     * The description may be written as many lines of text, word wrapped to the
     * output line width if required.
     * <p>
     * If no description is available, no comment is written.
     *
     * @param w the writer to use; not <code>null</code>
     * @param options rendering options in use; not <code>null</code>
     * @param explorer the type exploring helper for the parent of this property
     * @param indentation the current indentation for this property
     * @param path the path to this property in the document
     * @throws IOException if there is an I/O error
     */
    private void maybeWritePropertyComment(
            final Writer w,
            final RenderOptions options,
            final SchemaExplorer explorer,
            final String indentation,
            final String path) throws IOException {

        if (explorer != null && options.isPropertyComments()) {
            final String description = explorer.getDescription(path);

            if (description != null) {
                // This leading newline leaves a blank line above each described property. A
                // comment appears only with an explorer, property comments enabled, and a non-null
                // description.
                w.write(options.getNewlineSequence());
                writeFilledComment(w, description, options, indentation);
            }
        }
    }

    /**
     * Fill a description with new line delimiters, using the configured comment
     * line width.
     *
     * @param w the writer to use; not <code>null</code>
     * @param description the free text to write as a comment; not <code>null</code>
     * @param options rendering options in use; not <code>null</code>
     * @param indentation the current indentation for this property
     * @throws IOException if there is an I/O error
     */
    private void writeFilledComment(
            final Writer w,
            final String description,
            final RenderOptions options,
            final String indentation
            ) throws IOException {
        final StringBuilder sb = new StringBuilder();

        sb.append(indentation);
        sb.append(COMMENT_SEQUENCE);

        boolean atLeastOneWord = false;

        // Leading whitespace in a description produces an empty first word, which adds one extra
        // space after "//". An empty description writes just "// ".
        for (String word : description.split("\\s+")) {
            if (atLeastOneWord) {
                // The width includes the indentation and "//". With two spaces of indentation and
                // width 40, 36 characters remain for words and their leading spaces. A word longer
                // than the remaining room is never split; it gets a line of its own, which may
                // exceed the width.
                if (sb.length() + 1 + word.length() > options.getCommentLineWidth()) {
                    w.write(sb.toString());
                    w.write(options.getNewlineSequence());
                    sb.setLength(0);
                    sb.append(indentation);
                    sb.append(COMMENT_SEQUENCE);
                }
            }
            sb.append(' ');
            sb.append(word);
            atLeastOneWord = true;
        }

        w.write(sb.toString());
        w.write(options.getNewlineSequence());
    }

    /**
     * Append a property name to a configuration path, possibly with quoting.
     *
     * @param parent the path to which the property should be appended
     * @param childProperty the property name to append
     * @return the appended path
     */
    private String appendPropertyToPath(final String parent, final String childProperty) {
        // A null parent means there is no explorer; keeping it null gives the children no path
        // either. An empty parent is the explorer's own node, so the child path gets no leading
        // dot.
        if (parent == null) {
            return null;
        }

        if (parent.length() == 0) {
            return maybeQuotePropertyName(childProperty);
        } else {
            // For example, parent "a[0]" and child "x.y" give a[0]."x.y".
            return String.format("%s.%s", parent, maybeQuotePropertyName(childProperty));
        }
    }

    /**
     * Quotes a property name as required. Currently will quote any name that
     * contains dot.
     *
     * @param propName the property name to quote
     * @return the quoted or unquoted name
     */
    private String maybeQuotePropertyName(final String propName) {
        // A dot inside a HOCON key acts as a path separator, so quoting keeps "a.b" a single key.
        // Dots are the only trigger for quoting.
        if (propName.indexOf('.') != -1) {
            return String.format("\"%s\"", propName);
        } else {
            return propName;
        }
    }
}
