/*
 * Loads two properties resources from the class path when constructed, a usage file
 * (deploy.usage.properties by default or one the caller names) and the fixed version file, then
 * answers lookups from them. Missing or unreadable resources are reported through Output.fail. The
 * usage getters return whatever value the loaded usage file holds for their key, or null when the
 * key is absent.
 */
package com.lanbeto.platform.management;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Encapsulation of properties files
 */
class DeployProperties {
    /**
     * Construct deploy properties
     */
    DeployProperties(Output output) {
        m_output = output;
        // Loading happens in the constructor, so each getter can be called straight after
        // construction.
        loadProperties(_USAGE_PROPERTY_FILE);
    }

    DeployProperties(Output output, String propertiesFile) {
        m_output = output;
        loadProperties(propertiesFile);
    }

    /**
     * Get the version information
     */
    String getVersion() {
        // The assert only runs when assertions are enabled with -ea; otherwise a version file
        // lacking deploy.version makes this return null.
        String version = m_version.getProperty(_VERSION_PROPERTY);
        assert version != null : _VERSION_PROPERTY;
        return version;
    }

    /**
     * Get the target usage information
     */
    String getTargetUsage() {
        return m_usage.getProperty(_TARGET_USAGE_PROPERTY);
    }

    /**
     * Get the application parameters usage information
     */
    String getApplicationParametersUsage() {
        return m_usage.getProperty(_APP_PARAMETER_USAGE_PROPERTY);
    }

    /**
     * Get the target specific version information name
     */
    String getDeployProductClassName() {
        return m_usage.getProperty(_DEPLOY_PRODUCT_PROPERTY);
    }

    private void loadProperties(final String fileName) {
        // Add standard usage information
        try {
            // The try-with-resources closes the stream after loading; an IOException from that
            // close is caught by the outer catch and ignored, because the properties are already
            // loaded by then.
            try (InputStream usage = getClass().getClassLoader().
                 getResourceAsStream(fileName)) {
                if (usage == null) {
                    m_output.fail("Failed to load " + fileName + ".");
                }

                try {
                    m_usage.load(usage);
                } catch (IOException ex) {
                    m_output.fail("Failed to read " + fileName, ex);
                }
            }
        } catch (IOException ex) {
            // Good to go
        }

        // Add the version information
        try {
            // The version file is always the fixed resource, whichever usage file name was passed
            // in.
            try (InputStream version = getClass().getClassLoader().
                 getResourceAsStream(_VERSION_PROPERTY_FILE)) {
                if (version == null) {
                    m_output.fail("Failed to load " + _VERSION_PROPERTY_FILE + ".");
                }

                try {
                    m_version.load(version);
                } catch (IOException ex) {
                    m_output.fail("Failed to read " + _VERSION_PROPERTY_FILE,
                                  ex);
                }
            }
        } catch (IOException ex) {
            // Good to go
        }
    }

    /**
     * m_usage backs the target usage, application parameters usage and product class name getters,
     * while m_version holds only the version file and backs getVersion.
     */
    private final Properties m_usage = new Properties();
    private final Properties m_version = new Properties();
    private final Output m_output;

    private static final String _VERSION_PROPERTY = "deploy.version";
    private static final String _TARGET_USAGE_PROPERTY = "deploy.usage.target";
    private static final String _APP_PARAMETER_USAGE_PROPERTY = "deploy.usage.application.parameters";
    private static final String _DEPLOY_PRODUCT_PROPERTY = "deploy.product.class.name";
    private static final String _USAGE_PROPERTY_FILE = "deploy.usage.properties";
    private static final String _VERSION_PROPERTY_FILE = "deploy.version.properties";
}
