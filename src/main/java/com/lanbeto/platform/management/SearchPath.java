package com.lanbeto.platform.management;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Search path representation.
 *
 * Maintains the abstraction of the search path to allow
 * the search for resources.
 */
class SearchPath {
    /*
     * An element - abstract class representing
     * the elements in the search path to be searched
     * by getResource() below.
     */
    private static
    abstract
    class Element {
        protected final Output m_output;

        Element(Output output) {
            m_output = output;
        }

        /*
         * Fetch an element in the search path.
         */
        final File getResource(String resourceName) {
            return findResource(resourceName);
        }

        /*
         * Find a specific resource in the search path element
         *
         * @param resourceName
         */
        protected abstract File findResource(String resourceName);

        /*
         * The top level element
         */
        protected abstract String getPath();
        /*
         * A flat representation of the entire search path for display.
         */
        protected abstract String getNestedPath();
    }

    /*
     * A JAR file - an element in the search path.
     */
    private static
    class JarElement extends Element {
        JarElement(Output output, String jarPath)
        throws IOException {
            // A top-level JAR starts its own visited set, which is shared down the whole manifest
            // Class-Path recursion below it.
            this(output, jarPath, new HashSet<>());
        }

        JarElement(
                Output output,
                String jarPath,
                Set<String> fileList)
        throws IOException {
            super(output);
            m_jarPath = jarPath;
            m_searchPath = new LinkedList<>();

            // Marked visited before its manifest is read, so a Class-Path that leads back to this
            // JAR is skipped instead of recursing forever.
            fileList.add(jarPath);

            // Nested JARs are loaded before this one is scanned; an IOException from either leaves
            // no element.
            readClassPath(jarPath, fileList);
            scanJar();
        }

        @Override
        protected File findResource(String resourceName) {
            // This JAR's own entries win over nested ones; nested JARs are searched depth-first in
            // manifest order.
            if (m_entries.contains(resourceName)) {
                // The containing JAR is returned, not the entry inside it.
                return new File(m_jarPath);
            }

            for (Element e: m_searchPath) {
                File retVal = e.getResource(resourceName);
                if (retVal != null) {
                    return retVal;
                }
            }

            return null;
        }

        @Override
        protected String getPath() {
            return m_jarPath;
        }

        @Override
        protected String getNestedPath() {
            // Every nested path and nested subpath is followed by a separator, so a JAR holding
            // one leaf b.jar gives "b.jar::" with ':' as separator.
            StringBuilder strBuilder = new StringBuilder();
            for (Element element : m_searchPath) {
                strBuilder.append(element.getPath());
                strBuilder.append(Utils.getPathSeparator());
                strBuilder.append(element.getNestedPath());
                strBuilder.append(Utils.getPathSeparator());
            }
            return strBuilder.toString();
        }

        @Override
        public String toString() {
            return "jar:" + m_jarPath;
        }

        private void readClassPath(
                String jarPath,
                Set<String> fileList)
        throws IOException {

            Manifest manifest;
            try (JarFile jar = new JarFile(jarPath)) {
                manifest = jar.getManifest();
            }

            if (manifest == null) {
                return;
            }

            // Manifest attribute names compare case-insensitively, so this also matches the
            // standard Class-Path header.
            String entry = manifest.getMainAttributes().getValue("Class-path");

            if (entry == null || entry.isEmpty()) {
                return;
            }

            final String baseDir = dirname(jarPath);

            // Class-Path components are separated by single spaces.
            for (String classPathComponent : entry.split(" ")) {
                final File file = Utils.convertJarClassPathElementToFile(m_output, baseDir, classPathComponent);
                if (file == null) {
                    m_output.debugPrint("Invalid Class-Path element [" + classPathComponent + "] in jar file " + jarPath);
                    continue;
                }
                // Skip jars that are already on the path.
                if (fileList.add(file.getAbsolutePath())) {
                    try {
                        JarElement embed = new JarElement(m_output, file.getAbsolutePath(), fileList);
                        m_searchPath.add(embed);
                    } catch (IOException ioe) {
                        m_output.debugPrint("Invalid Class-Path element [" +
                                file.getAbsolutePath() + "] in jar file " + jarPath +
                                "; IOException [" + ioe.getMessage() + "].");
                    }
                }
            }
        }

        /*
         * Args:
         * filename
         * An absolute file name
         */
        private String dirname(String filename) {
            assert new File(filename).exists();
            String retval = new File(filename).getParent();
            if (retval != null) {
                return retval;
            } else {
                // A bare file name has no parent, so the current directory is used.
                return ".";
            }
        }

        private void scanJar()
        throws IOException {
            try (JarFile jarFile = new JarFile(m_jarPath))
            {
                Enumeration<JarEntry> contents = jarFile.entries();
                m_output.verbosePrint("Scanning JAR file [" + m_jarPath + "]");
                // m_entries is only set here, so it stays null until the scan completes.
                m_entries = new HashSet<>();
                while (contents.hasMoreElements()) {
                    String entryName = contents.nextElement().getName();
                    m_entries.add(entryName);
                    // Also record directory entries without the trailing '/'
                    if (entryName.endsWith("/")) {
                        // "com/foo/" is also stored as "com/foo", so a directory resource matches
                        // with or without the slash.
                        m_entries.add(entryName.substring(0, (entryName.length() - 1)));
                    }
                }
            }
        }

        private final String m_jarPath;
        private final Queue<Element> m_searchPath;
        private Set<String> m_entries;
    }

    /*
     * A directory - an element in the search path.
     */
    private
    class Directory extends Element {
        Directory(Output output, String path) {
            super(output);
            m_path = path;
        }

        @Override
        protected File findResource(String resourceName) {
            // Resolved relative to this directory; a matching subdirectory counts as found.
            File file = new File(m_path, resourceName);
            if (file.exists()) {
                return file;
            }

            return null;
        }

        @Override
        protected String getPath() {
            return m_path;
        }

        @Override
        protected String getNestedPath() {
            // Directories have no manifest, so they add nothing to the nested path.
            return "";
        }

        @Override
        public String toString() {
            return "dir:" + m_path;
        }

        private final String m_path;
    }

    private final Output m_output;
    private final Queue<Element> m_elements = new LinkedList<>();
    private final HashSet<String> m_canonicalPaths = new HashSet<>();

    /*
     * Construct the search path.
     *
     * @param searchPath - search path delimited by the path separator.
     */
    SearchPath(Output output, String searchPath) {
        m_output = output;

        // split treats the separator as a regular expression; the platform defaults ':' and ';'
        // match literally.
        for (String path : searchPath.split(Utils.getPathSeparator())) {
            addElement(path);
        }
    }

    /*
     * Return the flat top level search path.
     */
    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        // Only top-level elements are listed, each followed by a separator, including the last.
        for (Element element : m_elements) {
            strBuilder.append(element.getPath());
            strBuilder.append(Utils.getPathSeparator());
        }
        return strBuilder.toString();
    }

    /*
     * Return the flat nested path.
     */
    String nestedPathToString() {
        StringBuilder strBuilder = new StringBuilder();
        for (Element element : m_elements) {
            strBuilder.append(element.getNestedPath());
            strBuilder.append(Utils.getPathSeparator());
        }
        return strBuilder.toString();
    }

    /*
     * Obtain the path of the resource if found.
     * Null is returned if the resource could not be found.
     *
     * @param resourceName
     * @return
     * The complete path to the resource (could be a JAR file or directory)
     */
    File getResource(String resourceName) {
        // The first element in path order wins.
        for (Element element: m_elements) {
            File retVal = element.getResource(resourceName);
            if (retVal != null) {
                return retVal;
            }
        }
        return null;
    }

    /*
     * Obtain the all paths to the resources found in the search path. An empty
     * list is returned if no match found.
     *
     * @param resourceName
     * @return The complete path to the resources (could be a JAR file or directory)
     */
    ArrayList<File> getResources(String resourceName) {
        ArrayList<File> files = new ArrayList<>();
        // At most one hit per top-level element; within an element, the same first-match rule
        // applies.
        for (Element element: m_elements) {
            File retVal = element.getResource(resourceName);
            if (retVal != null) {
                files.add(retVal);
            }
        }
        return files;
    }

    /*
     * Add an element to the search path, depending on where specified
     *
     * @param resourcePath - the filename, idea is to determine if
     * it's a directory or file.
     */
    private void addElement(String resourcePath) {
        File tester = new File(resourcePath);
        // The duplicate check comes first, so a path repeated later in the list is never opened
        // again.
        if (duplicateElement(tester)) {
            return;
        }

        // Anything that is not a directory is tried as a JAR.
        if (tester.isDirectory()) {
            m_elements.add(new Directory(m_output, resourcePath));
        } else {
            try {
                Element newElement = new JarElement(m_output, resourcePath);
                m_elements.add(newElement);
            } catch (IOException ioe) {
                // An entry that cannot be opened is dropped with a debug message, not an error.
                m_output.debugPrint(
                    "Failed to open JAR file ["
                    + resourcePath
                    + "] : "
                    + ioe.getMessage()
                );
            }
        }
    }

    /**
     * Check for duplicate elements in the class path.
     * @param element to check for duplicate
     * @return true if this is a duplicate
     */
    private boolean duplicateElement(File element) {
        final String canonicalPath;
        try {
            canonicalPath = element.getCanonicalPath();
        } catch (IOException ex) {
            m_output.debugPrint(
                "getCanonicalPath() failed for ["
                + element
                + "] : "
                + ex.getMessage()
            );
            // A path that cannot be canonicalized is treated as a duplicate and dropped.
            return true;
        }

        assert canonicalPath != null;
        // Record the canonical path
        // and show duplicate message if it was already present
        if (!m_canonicalPaths.add(canonicalPath)) {
            m_output.debugPrint(
                "Skipping duplicate entry in class path ["
                + element.getName()
                + "]"
            );
            return true;
        }
        return false;
    }
}
