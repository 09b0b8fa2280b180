package com.lanbeto.platform.management;

import com.lanbeto.platform.management.protocol.Message;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 *
 * Static utility methods.
 *
 *
 */
public
class Utils {

    /*
     * Small utility class used to ferry resources.
     *
     */
    static
    class DataResource {
        @Override
        public String toString() {
            return "DataResource [fileName=" + fileName + "]";
        }

        String fileName;  // resource name
        byte[] data;      // resource data
    }

    /*
     * Exit success.
     */
    static
    void exitSuccess() {
        // In white-box mode, an Exit carrying the code is thrown instead of stopping the JVM, so
        // the caller can observe the exit.
        if (m_whiteBoxExit) {
            throw new Exit(Constants.ExitSuccess);
        }

        System.exit(Constants.ExitSuccess);
    }

    /*
     * Exit with the given exit code.
     */
    static
    void exit(int exitCode) {
        if (m_whiteBoxExit) {
            throw new Exit(exitCode);
        }

        System.exit(exitCode);
    }
    /*
     * Exit fail.
     */
    static
    void exitFail() {
        exit(Constants.ExitFail);
    }

    /**
     * @param value If true, exits throw an Exit instead of calling System.exit()
     */
    public static
    void setWhiteBoxExit(boolean value) {
        m_whiteBoxExit = value;
    }

    static
    void setWhiteBoxPassword(String password) {
        m_whiteBoxPassword = password;
    }

    /**
     * Change the path separator from the OS default path separator.
     * @param pathSeparator
     */
    static
    void setPathSeparator(String pathSeparator) {
        m_pathSeparator = pathSeparator;
    }

    /**
     * @return path separator - by default the OS path separator.
     */
    static
    String getPathSeparator() {
        return m_pathSeparator;
    }

    /*
     * Parse a response buffer into its info, warning and error messages.
     *
     * @param buf a character buffer.
     * @return a valid list of Message objects will be returned.
     * an empty list will be returned if garbage was passed.
     */
    public static
    ArrayList<Message> parseResponse(byte[] buf) {
        ArrayList<Message> list = new ArrayList<>();
        // Decoded with the platform default charset.
        String response = new String(buf);

        int idx = 0;
        while (idx < response.length()) {
            int locidx;

            // Determine the message status
            //
            Message.Status status;

            // The earliest of the info, warning and error tags from idx onward comes next.
            int warnidx = response.indexOf("<warning>", idx);
            int erroridx = response.indexOf("<error>", idx);
            if ((locidx = response.indexOf("<info>", idx)) != -1
                && (warnidx == -1 || locidx < warnidx) && (erroridx == -1 || locidx < erroridx)) {
                status = Message.Status.OK;
            } else if ((locidx = warnidx) != -1 && (erroridx == -1 || locidx < erroridx)) {
                status = Message.Status.WARNING;
            } else if ((locidx = erroridx) != -1) {
                status = Message.Status.ERROR;
            } else {
                break;
            }

            // create a new message
            Message msg = new Message();
            msg.status = status;
            // A message without a code element keeps code 0.
            msg.code = 0;

            idx = locidx;

            // extract code
            String codestr = parseValueString(response.substring(idx), "code");

            if (codestr != null) {
                // Integer.decode also accepts hex and octal: "0x10" gives 16, and "010" gives 8.
                msg.code = Integer.decode(codestr);
                idx += _CODE_FIELD.length();
            }

            // extract message
            msg.message = parseValueString(response.substring(idx), "message");

            // idx must move past the start of the matched tag, or the same tag is found again and
            // the loop never ends. It advances by the field names' lengths: 4 for "code" when
            // present plus 7 for "message", so 11 or 7 characters from the tag start.
            idx += _MESSAGE_FIELD.length();

            // Add the message to the list
            list.add(msg);
        }

        return list;
    }

    /*
     * Load a resource using the provided context.
     * Discriminates between directory, JAR and file resources.
     *
     * @param context
     * @return Returns a resource filled with the resource data.
     */
    static
    DataResource loadResource(GlobalContext context, String name) {
        Output output = context.getOutputHandler();
        Options options = context.getOptions();
        output.verbosePrint("loadResource ["+ name + "]");
        // Archive targets are read straight from the file system under their canonical name; if
        // the file is missing or unreadable, the search path is tried instead.
        if (options.isArchiveTarget(name)) {
            File targetFile = new File(name);
            if (targetFile.isFile() && targetFile.canRead()){
                return loadFile(context, name, new File(name), true);
            } else {
                output.verbosePrint("Could not read file [" + name + "]");
            }
        }

        File resource = m_searchPath.getResource(name);
        // null means the name is neither a readable archive target nor on the search path.
        if (resource == null) {
            output.verbosePrint(name + " not found");
            return null;
        }

        String fileName = resource.getName();

        if (resource.isDirectory()) {
            output.verbosePrint("Found directory resource ["
                + fileName
                + "] ..."
            );

            // A directory is returned with no data; the trailing separator in the name marks it as
            // a directory.
            DataResource dr = new DataResource();
            dr.data = new byte[0];
            dr.fileName = resource.getPath() + File.separator;
            return dr;
        } else if (fileName.endsWith(".jar")) {
            output.verbosePrint("Found resource ["
                + name
                + "] in JAR file ["
                + fileName
                + "]"
            );

            // The whole JAR file is loaded, not just the entry that matched.
            return loadFile(context, resource.getPath(), resource, true);
        } else {
            output.verbosePrint("Found resource ["
                + name
                + "] in file ["
                + resource.getPath()
                + "]"
            );

            DataResource res = loadFile(
                context, resource.getPath(), resource, false
            );

            // A class file found under a directory keeps its package-relative name, e.g.
            // "com/x/A.class", instead of the full file path.
            if (name.endsWith(".class")) {
                res.fileName = name;
            }

            return res;
        }
    }

    public static
    Boolean resourceInClassPath(String name) {
        assert m_searchPath != null;
        return m_searchPath.getResource(name) != null;
    }

    /**
     * Load all resources matching name
     *
     * @param context
     * @return List of Resources
     */
    static
    ArrayList<DataResource> loadResources(GlobalContext context, String name) {
        Output output = context.getOutputHandler();
        Options options = context.getOptions();
        output.verbosePrint("loadResources ["+ name + "]");

        ArrayList<DataResource> rl = new ArrayList<>();

        if (options.isArchiveTarget(name)) {
            File targetFile = new File(name);
            if (targetFile.isFile() && targetFile.canRead()){
                rl.add(loadFile(context, name, new File(name), true));
            }
            // For an archive target, at most that one file is returned and the search path is not
            // consulted.
            return rl;
        }

        ArrayList<File> resources = m_searchPath.getResources(name);
        if (resources == null) {
            output.verbosePrint(name + " not found");
            return rl;
        }

        for (File resource : resources) {
            String fileName = resource.getName();
            output.verbosePrint("found " + fileName);

            if (resource.isDirectory()) {
                output.verbosePrint("Found directory resource ["
                    + fileName
                    + "] ..."
                );

                DataResource dr = new DataResource();
                dr.data = new byte[0];
                dr.fileName = resource.getPath() + File.separator;
                rl.add(dr);
            } else if (fileName.endsWith(".jar")) {
                output.verbosePrint("Found resource ["
                    + name
                    + "] in JAR file ["
                    + fileName
                    + "]"
                );

                rl.add(loadFile(context, resource.getPath(), resource, true));
            } else {
                output.verbosePrint("Found resource ["
                    + name
                    + "] in file ["
                    + resource.getPath()
                    + "]"
                );

                DataResource res = loadFile(
                    context, resource.getPath(), resource, false
                );

                if (name.endsWith(".class")) {
                    res.fileName = name;
                }

                rl.add(res);
            }
        }
        return rl;
    }


    /*
     * Loads a data resource from a regular file.
     *
     * @param file
     */
    static
    DataResource loadFile(
            GlobalContext context,
            String filename,
            File file,
            boolean absolutePath) {
        Output output = context.getOutputHandler();

        DataResource dr = new DataResource();
        // The array is sized from file.length() before the file is opened; readFully must then
        // fill exactly that many bytes.
        dr.data = new byte[(int)file.length()];

        try {
            if (absolutePath) {
                dr.fileName = file.getCanonicalPath();
            } else {
                dr.fileName = filename;
            }

            try (DataInputStream dis
                = new DataInputStream(new FileInputStream(file)))
            {
                dis.readFully(dr.data);
            }
        } catch (IOException ex) {
            // fail always throws, so the mapping below runs only after a successful read, when
            // fileName is set.
            output.fail(
                "Failed to load resource file ["
                + file.getName()
                + "]",
                ex
            );
        }

        /*
         * Map Windows style paths: '\\' becomes '/', ' ' becomes '_'
         * and any drive prefix up to the first ':' is dropped.
         */
        String lp = dr.fileName;
        // Example: "C:\Program Files\a.jar" becomes "/Program_Files/a.jar". A colon at position 0
        // is kept, since only idx > 0 strips.
        if (lp.contains("\\") || lp.contains(":") || lp.contains(" ")) {
            lp = lp.replace('\\', '/');
            lp = lp.replace(' ', '_');
            int idx = lp.indexOf(":");
            if (idx > 0 /* if found */) {
                lp = lp.substring(idx+1);
            }
            /*
             *  new path for resource
             */
            output.verbosePrint(
                "Mapping windows resource path ["
                + dr.fileName
                + "] to ["
                + lp
                + "]"
            );

            dr.fileName = lp;
        }

        output.verbosePrint("Read resource file [" + dr.fileName + "] ok");

        return dr;
    }

    static
    void stripPath(DataResource dataResource) {
        assert dataResource.fileName != null;
        assert !dataResource.fileName.isEmpty() : dataResource.fileName;

        // '/tmp/foo.txt' -> 'foo.txt'
        dataResource.fileName = new File(dataResource.fileName).getName();
    }

    /**
     * Read the node administrator password from the console
     * @return password
     */
    static
    char[] readPassword() {
        char[] password = null;

        Console console = getConsole();
        if (console != null) {
            password = console.readPassword();
        }
        // null when no console is available.
        return password;
    }

    /**
     * @return Console implementation
     */
    private static
    Console getConsole() {
        Console console;
        // White-box mode also replaces the console, so the password given to setWhiteBoxPassword
        // is returned without a prompt.
        if (m_whiteBoxExit) {
            console = new WhiteBoxConsole(m_whiteBoxPassword);
        } else {
            console = new Console();
        }
        return console;
    }

    private static
    class Console {
        char[] readPassword() {
            java.io.Console console = System.console();

            // System.console() is null when the JVM has no interactive console, e.g. with
            // redirected input.
            return console == null
                ? null
                : console.readPassword(PASSWORD_PROMPT);
        }
    }

    static
    class WhiteBoxConsole extends Console {
        WhiteBoxConsole(String password) {
            m_password = password;
        }

        @Override
        char[] readPassword() {
            return m_password == null ? null : m_password.toCharArray();
        }

        private final String m_password;
    }

    /*
     * Build the search path.
     *
     * @input searchPath
     * Search path delimited by the path separator.
     */
    static
    void buildSearchPath(Output output, String searchPath) {
        m_searchPath = new SearchPath(output, searchPath);
    }

    /*
     * Obtain the search path as a string.
     */
    static
    String getSearchPath() {
        // Empty until buildSearchPath has run.
        return m_searchPath == null ? "" : m_searchPath.toString();
    }

    /*
     * Obtain the nested search path as a string.
     */
    static
    String getNestedSearchPath() {
        return m_searchPath == null ? "" : m_searchPath.nestedPathToString();
    }

    /*
     * parse the value string associated with a name.
     *
     * @param value names XML data
     * @param name the name identifier.
     * @return the substring
     * @return null on failure
     */
    public static
    String parseValueString(String value, String name) {
        String beginstr = "<" + name + ">";
        String endstr = "</" + name + ">";
        String result = null;
        int begin;

        if ((begin = value.indexOf(beginstr, 0)) != -1) {
            // The end tag is searched from the begin tag, so only the first element is read:
            // "<code>42</code>" gives "42". A missing end tag gives null.
            int end = value.indexOf(endstr, begin);
            if (end != -1) {
                assert end > begin;
                begin += beginstr.length();
                result = value.substring(begin, end);
            }
        }

        return result;
    }

    /**
     * Convert an element found in a JAR manifest Class-Path entry to a File.
     * @param output Displays debugs messages.
     * @param jarDirectory The base directory containing the jar
     * @param element A single element from a Class-Path entry
     * @return The Java File represented by the string, or null if it cannot be represented
     */
    static
    File convertJarClassPathElementToFile(final Output output, final String jarDirectory, final String element) {
        // Treat '\\' as a path separator.
        final String adjustedElement = element.replace("\\", "/");
        File file;
        // file: URLs are percent-decoded, e.g. "file:/opt/my%20lib/a.jar" gives "/opt/my
        // lib/a.jar"; a '+' stays a '+'.
        if (adjustedElement.startsWith(FILE_PROTOCOL)) {
            try {
                URL url = new URL(adjustedElement);
                file = new File(URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8"));
            } catch (UnsupportedEncodingException | MalformedURLException e) {
                output.debugPrint("Invalid URL: " + element + ": " + e);
                return null;
            }
        } else {
            file = new File(adjustedElement);
        }
        // Try to make the element relative to the jar's directory
        // if the file doesn't exist and it isn't absolute
        if (!file.exists() && !adjustedElement.startsWith("/")) {
            final String newAdjustedElement = jarDirectory + "/" + adjustedElement;
            file = new File(newAdjustedElement);
        }
        return file;
    }

    /*
     * private constants:
     */
    private static final String _MESSAGE_FIELD = "message";
    private static final String _CODE_FIELD = "code";
    private static final String _ERROR_START_TAG = "<error>";
    private static final String _WARNING_START_TAG = "<warning>";
    private static final String _INFO_START_TAG = "<info>";
    private static final String PASSWORD_PROMPT = "Node Administrator Password: ";
    private static final String FILE_PROTOCOL = "file:";

    /*
     * private data:
     */
    private static SearchPath m_searchPath = null;
    /**
     * Static state, shared by every caller in the JVM.
     */
    private static boolean m_whiteBoxExit;
    private static String m_whiteBoxPassword;
    /**
     * Defaults to the platform separator, ':' or ';'.
     */
    private static String m_pathSeparator = File.pathSeparator;
}
