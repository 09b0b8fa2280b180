/*
 * Fills the message fields of a bundle class by reflection, from a properties resource beside the
 * class. Each bundle must call initializeMessages from its own static block. Fields that are not
 * public, static, non-final Strings are left alone. A missing resource or key gives placeholder
 * text instead of failing.
 */
package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Base of the message bundles. A bundle declares a public static String field for each message
 * and calls {@link #initializeMessages(Class)} from its static block; the texts are read from the
 * properties resource named after the class, beside it.
 */
public abstract class MessageBundle {

    /**
     * Fill each public static String field of a bundle class from its properties resource. A
     * field without a text gets a note naming the missing key.
     *
     * @param bundleClass the bundle class
     */
    protected static void initializeMessages(Class<?> bundleClass) {
        Properties texts = new Properties();
        // The name is relative to the class's package, so UtilMessageBundle reads
        // UtilMessageBundle.properties from its own package directory.
        String resource = bundleClass.getSimpleName() + ".properties";
        try (InputStream in = bundleClass.getResourceAsStream(resource)) {
            if (in != null) {
                texts.load(in);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read " + resource, ex);
        }
        for (Field field : bundleClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Final fields are skipped because reflection cannot set a static final field, so a
            // message declared final stays unfilled.
            if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers)
                    || Modifier.isFinal(modifiers) || field.getType() != String.class) {
                continue;
            }
            // With no resource at all, every field gets the missing-message note, so a bad name
            // shows up in the text rather than as an error.
            String text = texts.getProperty(field.getName(),
                    "Missing message " + field.getName() + " in " + resource);
            try {
                field.set(null, text);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(field.toString(), ex);
            }
        }
    }
}
