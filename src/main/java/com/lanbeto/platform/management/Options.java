/*
 * Collects deployment settings from built-in defaults, a per-user options file and the command
 * line, checks them for conflicts, and turns them into JVM options, a SEPARATOR-joined node option
 * string and an encoded summary of name=value pairs. Options-file lines and command-line words
 * share applyParameter, each source with its own duplicate list, while m_vmOptions and
 * m_nodeOptions are appended to by many methods. Product-specific answers, such as archive
 * detection, the copy-target default, skip-main and the external class path, come from a
 * ProductDeploy loaded by class name at construction. checkForIgnoreOptionsFile must run before
 * readOptionsFile for the ignore flag to count, processParameters needs the target set by
 * parseArgs, and processApplicationParameters needs the "-cp " JVM option that processParameters
 * adds through setupMirrorClient.
 */
package com.lanbeto.platform.management;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

class Options {

    final static String USER_OPTIONS_FILE_NAME = "options";
    final static String USER_OPTIONS_FILE_DIRECTORY = ".dtm";
    final static String USER_OPTIONS_FILE_COMMENT = "#";
    /**
     * Joins the pairs built by getEncodedOptions and the entries built by addNodeOption; values
     * are appended as they are, with no escaping of this character.
     */
    final static String SEPARATOR = "|";

    /**
     * Splits and joins the value of the component target parameters system property, so "a,b"
     * becomes the list [a, b].
     */
    final static String APPLICATION_PARAMETER_SEPARATOR = ",";

    /**
     * Shared by applyParameter and getEncodedOptions so that the nodedebugpause name is spelled
     * the same in both places.
     */
    final static String NODE_DEBUG_PAUSE_PARAMETER = "nodedebugpause";

    private ProductDeploy m_productDeploy;

    private String m_serviceName;

    private boolean m_cachedEngine;

    /**
     * Kept as the text the user gave so getEncodedOptions can echo it back;
     * m_discoveryTimeoutMilliseconds is recomputed from it every time it is set.
     */
    private String m_discoveryTimeoutSeconds;

    private int m_discoveryTimeoutMilliseconds;

    private int m_discoveryPort;

    private String m_discoveryHosts;

    private int m_keepAliveSeconds;

    private String m_hostName;

    private int m_adminPort;

    private String m_userName;

    private String m_password;

    private String m_target;

    private String m_effectiveTarget;

    /**
     * JVM options in the order they were gathered; entries added through parseVMOption or
     * addVMOption have each backslash doubled, and the class path entry has the form "-cp <path>".
     */
    private final ArrayList<String> m_vmOptions;

    private Output.DebugLevel m_debug;

    private Output.DebugLevel m_nodeDebug;

    private String m_nodeDebugFilter;

    private boolean m_remoteDebug;

    private int m_remoteDebugPort;

    private int m_shutdownTimeoutSeconds;

    private boolean m_suspend;

    private boolean m_reset;

    private boolean m_nodeDebugPause;

    private boolean m_baseNode;

    private boolean m_detach;

    /**
     * Boxed so that null can mean "not given"; validateCopyTarget replaces null with the product
     * default, so after processParameters it is non-null.
     */
    private Boolean m_copyTarget;

    private int m_detachTimeout;

    private boolean m_nodeCleanup;

    private boolean m_displayVersion;

    private boolean m_exitOnFailure;

    private boolean m_skipMain;

    private boolean m_ignoreOptionsFile;

    private String m_engineName;

    private String m_buildType;

    private String m_schedulerPolicy;

    private boolean m_prefixApplicationOutput;

    private boolean m_noClassPath;

    /**
     * Node options joined as name=value with SEPARATOR, e.g. "detach=true|enginename=e1"; filled
     * only through addNodeOption.
     */
    private final StringBuilder m_nodeOptions;

    private String m_classPath;

    /**
     * Every command-line word that follows the target, in order, whatever it looks like, including
     * words that start with "-" or contain "=".
     */
    private final ArrayList<String> m_applicationParameters;

    /**
     * Stays null unless the component target parameters system property is given as a JVM option;
     * getEffectiveApplicationParameters then prefers it over m_applicationParameters.
     */
    private ArrayList<String> m_effectiveApplicationParameters;

    private final DeployProperties m_deployProperties;

    private final Output m_output;

    /**
     * Prefix of the JDWP agent option; parseVMOption rejects any user JVM option starting with it,
     * and processParameters builds the only one that is allowed.
     */
    private static final String _REMOTE_DEBUG_TRANSPORT =
        "-agentlib:jdwp=transport=dt_socket,address=";
    private static final String _REMOTE_DEBUG_SERVER =
        ",server=y,";
    private static final String _REMOTE_DEBUG_SUSPEND = "suspend=y";
    private static final String _REMOTE_DEBUG_DO_NOT_SUSPEND = "suspend=n";

    /**
     * Second place readOptionsFile looks when the options file under USER_OPTIONS_FILE_DIRECTORY
     * cannot be opened.
     */
    final private static String _LEGACY_OPTIONS_FILE_DIRECTORY = ".ast";

    private static final String _VM_OPTION_PREFIX = "-";

    /**
     * The order is required: DeployProperties must exist before createProductDeploy reads the
     * product class name from it.
     */
    Options(final Output output)
    {
        m_output = output;
        m_nodeOptions = new StringBuilder();
        m_vmOptions = new ArrayList<String>();
        m_applicationParameters = new ArrayList<String>();
        m_deployProperties = new DeployProperties(output);
        createProductDeploy();
        setDefaultValues();
    }

    /**
     * Same steps as the other constructor, except that DeployProperties is built from the given
     * property file.
     */
    Options(final Output output, final String propertyFile)
    {
        m_output = output;
        m_nodeOptions = new StringBuilder();
        m_vmOptions = new ArrayList<String>();
        m_applicationParameters = new ArrayList<String>();
        m_deployProperties = new DeployProperties(output, propertyFile);
        createProductDeploy();
        setDefaultValues();
    }

    /**
     * Loads the ProductDeploy class by the name stored in the deploy properties and instantiates
     * it reflectively, so Class.newInstance needs an accessible no-argument constructor. The
     * instance receives this Options object before setDefaultValues runs, so at that moment the
     * fields still hold Java's zero, false and null values.
     */
    private void createProductDeploy()
    {
        String className = m_deployProperties.getDeployProductClassName();
        assert className != null;
        try {
            Class<?> cls = Class.forName(className);
            assert(ProductDeploy.class.isAssignableFrom(cls));
            m_productDeploy = (ProductDeploy)cls.newInstance();
            m_productDeploy.setOutput(m_output);
            m_productDeploy.setOptions(this);
        } catch (ClassNotFoundException ex) {
            m_output.fail("Could not find ProductDeploy class " + className);
        } catch (InstantiationException | IllegalAccessException ex) {
            m_output.fail("Could not instantiate ProductDeploy class " + className, ex);
        }
    }

    /**
     * Defaults applied before any file or argument is read; applyParameter overwrites them later.
     * Fields not listed here, such as target, class path and user name, stay null until set.
     */
    private void setDefaultValues()
    {
        m_debug = Output.DebugLevel.NONE;
        m_nodeDebug = Output.DebugLevel.NONE;
        m_remoteDebug = false;
        m_reset = false;
        m_detach = false;
        m_detachTimeout = Constants.DefaultDetachTimeout;
        m_nodeCleanup = true;
        m_suspend = false;
        m_nodeDebugPause = false;
        m_baseNode = false;
        m_skipMain = false;
        m_remoteDebugPort = 0;
        m_shutdownTimeoutSeconds = Constants.DefaultShutdownTimeoutSeconds;
        m_adminPort = 0;
        m_discoveryTimeoutSeconds = Constants.DefaultDiscoveryTimeoutSeconds;
        // Keeps the milliseconds in step with the seconds text: a default of "1.5" would give 1.5
        // * 1000 = 1500 ms, truncated toward zero by the int cast.
        m_discoveryTimeoutMilliseconds =
            (int)(Float.parseFloat(m_discoveryTimeoutSeconds) *
                  TimeUnit.SECONDS.toMillis(1));
        m_discoveryPort = 54321;
        m_discoveryHosts = "";
        m_keepAliveSeconds = Constants.DefaultKeepAliveSeconds;
        m_displayVersion = true;
        m_exitOnFailure = false;
        m_ignoreOptionsFile = false;
        m_prefixApplicationOutput = true;
        m_cachedEngine = false;
        m_noClassPath = false;
    }

    /**
     * Scans the raw arguments ahead of the full parse so readOptionsFile knows whether to skip the
     * file. Only the first argument starting with "ignoreoptionsfile" is looked at, and only an
     * exact "=true" ending sets the flag; "ignoreoptionsfile=false" returns without changing
     * anything.
     */
    void checkForIgnoreOptionsFile(final String args[])
    {
        for (String arg : args) {
            if (arg.startsWith("ignoreoptionsfile")) {
                if (arg.endsWith("=true")) {
                    m_ignoreOptionsFile = true;
                }
                return;
            }
        }
    }

    /**
     * Logs every setting through getters, printing null where a value was never set; the password
     * is not printed.
     */
    void debugPrintOptions()
    {
        m_output.debugPrint("Deployment parameters:");
        m_output.debugPrint("\tadminport: [" + getAdminPort() + "]");
        m_output.debugPrint("\tbaseNode: [" + getBaseNode() + "]");
        m_output.debugPrint("\tbuildtype: [" + getBuildType() + "]");
        m_output.debugPrint("\tcachedengine: [" + getCachedEngine() + "]");
        m_output.debugPrint("\tcopytarget: [" + getCopyTarget() + "]");
        m_output.debugPrint("\tdebug: [" + getDebugLevel() + "]");
        m_output.debugPrint("\tdetach: [" + getDetach() + "]");
        m_output.debugPrint("\tdetachtimeout: [" + getDetachTimeout() + "]");
        m_output.debugPrint("\tdiscoveryhosts: [" + getDiscoveryHosts() + "]");
        m_output.debugPrint("\tdiscoveryport: [" + getDiscoveryPort() + "]");
        m_output.debugPrint("\tdiscoverytimeout: " +
                            "[" + getDiscoveryTimeoutSeconds() + "]");
        m_output.debugPrint("\teffective target: " +
                            "[" + getEffectiveTarget() + "]");
        m_output.debugPrint("\tenginename: [" + getEngineName() + "]");
        m_output.debugPrint("\texitonfailure: [" + getExitOnFailure() + "]");
        m_output.debugPrint("\thostname: [" + getHostName() + "]");
        m_output.debugPrint("\tignoreoptionsfile: " +
                            "[" + getIgnoreOptionsFile() + "]");
        m_output.debugPrint("\tkeepaliveseconds: [" + getKeepAliveSeconds() + "]");
        m_output.debugPrint("\tnoclasspath: [" + getNoClassPath() + "]");
        m_output.debugPrint("\tnodecleanup: [" + getNodeCleanup() + "]");
        m_output.debugPrint("\tremotedebug: [" + getRemoteDebug() + "]");
        m_output.debugPrint("\tremotedebugport: [" + getRemoteDebugPort() + "]");
        m_output.debugPrint("\treset: [" + getReset() + "]");
        m_output.debugPrint("\tschedulerpolicy: [" + getSchedulerPolicy() + "]");
        m_output.debugPrint("\tskipmain: [" + getSkipMain() + "]");
        m_output.debugPrint("\tnodedebug: [" + getNodeDebugLevel() + "]");
        m_output.debugPrint("\tnodedebugfilter: [" + getNodeDebugFilter() + "]");
        m_output.debugPrint("\tnodedebugpause: [" + getNodeDebugPause() + "]");
        m_output.debugPrint("\tservicename: [" + getServiceName() + "]");
        m_output.debugPrint("\tshutdownTimeoutSeconds: [" + getShutdownTimeoutSeconds() + "]");
        m_output.debugPrint("\tsuspend: [" + getSuspend() + "]");
        m_output.debugPrint("\ttarget: [" + getTarget() + "]");
        m_output.debugPrint("\tusername: [" + getUserName() + "]");
        // Joins the JVM options with spaces and trims the trailing space, e.g. ["-ea", "-Xmx1g"]
        // prints as "-ea -Xmx1g".
        StringBuilder tmpstr = new StringBuilder();
        for (String o : m_vmOptions) {
            tmpstr.append(o);
            tmpstr.append(" ");
        }
        m_output.debugPrint("\tJVM options: [" + tmpstr.toString().trim() + "]");
        m_output.debugPrint("\tNode options: [" + getNodeOptions() + "]");
        m_output.debugPrint("\tclasspath: [" + getClassPath() + "]");
        m_output.debugPrint("\tfragment parameters: [" + getApplicationParametersAsString() + "]");
    }

    ProductDeploy getProductDeploy()
    {
        return m_productDeploy;
    }

    /**
     * Every pair ends with SEPARATOR, including the last, e.g.
     * "target=app.jar|basenode=false|...|prefix=true|". Null strings and a zero adminport are left
     * out, the password is never written, and copytarget appears only when detach is true.
     */
    String getEncodedOptions()
    {
          /*
           * Encode the deployment options as name=value pairs
           * separated by SEPARATOR.
           */
        final StringBuilder options = new StringBuilder();
        options.append("target");
        options.append('=');
        options.append(getTarget());
        options.append(SEPARATOR);

        // Left out when there are no application parameters, because
        // getApplicationParametersAsString returns "" for an empty list.
        String appParams = getApplicationParametersAsString();
        if (!appParams.equals("")) {
            options.append("applicationparameters");
            options.append('=');
            options.append(appParams);
            options.append(SEPARATOR);
        }

        if (getEngineName() != null) {
            options.append("enginename");
            options.append('=');
            options.append(getEngineName());
            options.append(SEPARATOR);
        }
        options.append("basenode");
        options.append('=');
        options.append(getBaseNode());
        options.append(SEPARATOR);

        if (getBuildType() != null) {
            options.append("buildtype");
            options.append('=');
            options.append(getBuildType());
            options.append(SEPARATOR);
        }

        // The key for this pair contains spaces, unlike the other keys.
        options.append("deploy tool classpath=");
        options.append(getClassPath());
        options.append(SEPARATOR);

        options.append("debug");
        options.append('=');
        options.append(getDebugLevel());
        options.append(SEPARATOR);

        options.append("nodedebug");
        options.append('=');
        options.append(getNodeDebugLevel());
        options.append(SEPARATOR);

        options.append("shutdowntimeoutseconds");
        options.append('=');
        options.append(getShutdownTimeoutSeconds());
        options.append(SEPARATOR);

        if (getNodeDebugFilter() != null) {
            options.append("nodedebugfilter");
            options.append('=');
            options.append(getNodeDebugFilter());
            options.append(SEPARATOR);
        }

        if (getUserName() != null) {
            options.append("username");
            options.append('=');
            options.append(getUserName());
            options.append(SEPARATOR);
        }

        if (getServiceName() != null) {
            options.append("servicename");
            options.append('=');
            options.append(getServiceName());
            options.append(SEPARATOR);
        }

        options.append("discoverytimeout");
        options.append('=');
        options.append(getDiscoveryTimeoutSeconds());
        options.append(SEPARATOR);


        // m_discoveryHosts starts as "" and is only reassigned from a parsed value, so this pair
        // is always written, as "discoveryhosts=" when no hosts were given.
        if (getDiscoveryHosts() != null) {
            options.append("discoveryhosts");
            options.append('=');
            options.append(getDiscoveryHosts());
            options.append(SEPARATOR);
        }

        options.append("discoveryport");
        options.append('=');
        options.append(getDiscoveryPort());
        options.append(SEPARATOR);

        if (getHostName() != null) {
            options.append("hostname");
            options.append('=');
            options.append(getHostName());
            options.append(SEPARATOR);
        }

        if (getAdminPort() != 0) {
            options.append("adminport");
            options.append('=');
            options.append(getAdminPort());
            options.append(SEPARATOR);
        }

        options.append("reset");
        options.append('=');
        options.append(getReset());
        options.append(SEPARATOR);

        options.append("detach");
        options.append('=');
        options.append(getDetach());
        options.append(SEPARATOR);

        if (getDetach()) {
            options.append("copytarget");
            options.append('=');
            options.append(getCopyTarget());
            options.append(SEPARATOR);
        }

        options.append("detachtimeout");
        options.append('=');
        options.append(getDetachTimeout());
        options.append(SEPARATOR);

        options.append("nodecleanup");
        options.append('=');
        options.append(getNodeCleanup());
        options.append(SEPARATOR);

        options.append("suspend");
        options.append('=');
        options.append(getSuspend());
        options.append(SEPARATOR);

        options.append("remotedebug");
        options.append('=');
        options.append(getRemoteDebug());
        options.append(SEPARATOR);

        options.append("remotedebugport");
        options.append('=');
        options.append(getRemoteDebugPort());
        options.append(SEPARATOR);

        if (getNodeDebugPause()) {
            options.append(NODE_DEBUG_PAUSE_PARAMETER);
            options.append('=');
            options.append("true");
            options.append(SEPARATOR);
        }

        if (getSchedulerPolicy() != null) {
            options.append("schedulerpolicy");
            options.append('=');
            options.append(getSchedulerPolicy());
            options.append(SEPARATOR);
        }

        options.append("keepaliveseconds");
        options.append('=');
        options.append(getKeepAliveSeconds());
        options.append(SEPARATOR);

        options.append("exitonfailure");
        options.append('=');
        options.append(getExitOnFailure());
        options.append(SEPARATOR);

        options.append("ignoreoptionsfile");
        options.append('=');
        options.append(getIgnoreOptionsFile());
        options.append(SEPARATOR);

        options.append("prefix");
        options.append('=');
        options.append(getPrefixApplicationOutput());
        options.append(SEPARATOR);

        return options.toString();
    }

    /**
     * Reads name=value lines from home/.dtm/options, or from home/.ast/options when the first
     * cannot be opened, and applies each line through applyParameter. If neither file opens, it
     * returns without changes. Every line must contain "=", so a target or application parameter
     * cannot be given in this file.
     */
    void readOptionsFile(final String home)
    {
        if (getIgnoreOptionsFile()) {
            m_output.verbosePrint("Ignoring user options file");
            return;
        }

        m_output.verbosePrint("Looking for user options file ...");

        if (home == null) {
            m_output.verbosePrint("Failed to get user.home property!");
            return;
        }
        BufferedReader in = null;
        String path = null;
        try {
            // With home "/home/u" and "/" as the separator this becomes "/home/u/.dtm/options".
            path = home + File.separatorChar +
                USER_OPTIONS_FILE_DIRECTORY + File.separatorChar +
                USER_OPTIONS_FILE_NAME;
            m_output.verbosePrint("Opening user options file ["
                                + path + "]");
            in = new BufferedReader(new FileReader(path));
        } catch (FileNotFoundException ex) {
            m_output.verbosePrint("User options file [" + path + "] " +
                    "does not exist.");
        }
        if (in == null) {
            try {
                path = home + File.separatorChar +
                    _LEGACY_OPTIONS_FILE_DIRECTORY + File.separatorChar +
                    USER_OPTIONS_FILE_NAME;
                m_output.verbosePrint("Opening old user options file ["
                                    + path + "]");
                in = new BufferedReader(new FileReader(path));
            } catch (FileNotFoundException ex) {
                m_output.verbosePrint("Old user options file [" + path + "] " +
                        "does not exist.");
                return;
            }
        }

        // A fresh duplicate list for the file alone, so an option may appear once here and once on
        // the command line; whichever is applied later overwrites the field.
        ArrayList<String> ktpOptions = new ArrayList<String>();

        while (true) {
            String line;
            try {
                // This is allowed to return null (end of file)
                line = in.readLine();
            } catch (IOException ex) {
                m_output.die("Failed to read user options file contents: " + ex);
                break;
            }
            if (line == null) {
                break;
            }

            line = line.trim();
            // Lines are trimmed first, so an indented "#" still marks a comment, and blank lines
            // are skipped.
            if (line.startsWith(USER_OPTIONS_FILE_COMMENT) || (line.length() == 0)) {
                // Comment
                continue;
            }

            m_output.verbosePrint("Found options file entry [" + line + "].");
            // applyParameter returns false only for a line without "=", which is reported as
            // unrecognized together with the path of the file it came from.
            if (!applyParameter(ktpOptions, line)) {
                m_output.dieUsage("Unrecognized option [" + line + "] " +
                                  "found in [" + path + "].");
            }
        }
        try {
            in.close();
        } catch (IOException ex) {
            // The file was already read to its end.
        }

        m_output.verbosePrint("Done reading user options file ...");
    }

    /**
     * Walks the arguments left to right: "-cp"/"-classpath" takes the next argument as the class
     * path, other words starting with "-" are JVM options, words with "=" are tool options, and
     * the first word without "=" becomes the target. From then on every word goes to
     * m_applicationParameters. Example: "adminport=2000 app.jar -x a=b" gives adminport 2000,
     * target "app.jar" and parameters ["-x", "a=b"].
     */
    void parseArgs(final String[] arguments)
    {
        if (arguments.length == 0) {
            m_output.dieUsage("No parameters provided.");
        }

        ArrayList<String> ktpOptions = new ArrayList<String>();

        for (int i = 0; i < arguments.length; i++) {
            String p = arguments[i];

            if (p == null) {
                m_output.dieUsage("\tNull parameter specified.");
            }

            // Once the target has been found, all other parameters
            // are for the fragment.
            if (getTarget() != null) {
                m_applicationParameters.add(p);
                continue;
            }

            assert p != null;
            if (p.equals("-classpath") || p.equals("-cp")) {
                // Consumes the following argument as the class path value, so that value is never
                // treated as a target or option.
                i++;
                if (i >= arguments.length) {
                    m_output.dieUsage("No class path given after " + p + ".");
                }
                assert i < arguments.length;
                p = arguments[i];
                m_output.verbosePrint("Got command-line classpath [" + p + "] ...");
                m_classPath = p;
                continue;
            }

            if (p.startsWith(_VM_OPTION_PREFIX)) {
                parseVMOption(p);
            } else {
                // Check whether the parameter represents a known product option
                if (!applyParameter(ktpOptions, p)) {
                    // Found the target
                    m_target = p;
                }
            }
        }

        // Turn on assertions based the options set
        if (getDebugLevel() != Output.DebugLevel.NONE) {
            m_output.debugPrint("Enabling assertions ...");
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            cl.setDefaultAssertionStatus(true);
        }

        // Reached when every argument was an option, e.g. "adminport=2000" alone.
        if (getTarget() == null) {
            m_output.dieUsage("No target specified.");
        }
    }

    /**
     * Records a JVM option, noting the component target name or parameters when they are given as
     * system properties so getEffectiveTarget and getEffectiveApplicationParameters report them.
     * The option is stored with each backslash doubled, and checkComponentTargetProperty later
     * sees it through isVmOptionSet and does not add its own.
     */
    private void parseVMOption(final String option)
    {
        if (option.startsWith(_REMOTE_DEBUG_TRANSPORT)) {
            m_output.die("Use the [remotedebug] and [remotedebugport] " +
                         "options instead of JVM properties to enable " +
                         "remote debugging.");
        }

        // Note the effective target and its parameters when they are
        // given as system properties.
        if (option.startsWith("-Dcom.lanbeto.platform.component.target.name=")) {
            setEffectiveTarget(option.substring(
                        "-Dcom.lanbeto.platform.component.target.name=".length(),
                        option.length()));
        }
        else if (option.startsWith("-Dcom.lanbeto.platform.component.target.parameters=")) {
            // "-Dcom.lanbeto.platform.component.target.parameters=a,b" gives effective parameters
            // [a, b].
            m_effectiveApplicationParameters = new ArrayList<String>();
            final String params =
                option.substring(
                    "-Dcom.lanbeto.platform.component.target.parameters=".length(),
                    option.length());
            // String.split drops trailing empty strings, so "a,b," gives [a, b]; the parameters
            // are not trimmed here but are trimmed later by
            // checkComponentApplicationParameterProperty.
            m_effectiveApplicationParameters.addAll(
                                                Arrays.asList(
                                                params.split(APPLICATION_PARAMETER_SEPARATOR)));
        }
        m_vmOptions.add(option.replace("\\", "\\\\"));
    }

    /**
     * Runs after parseArgs. The class path is settled first; then the target is checked, then
     * option combinations. hostname is defaulted only after the servicename check, so that check
     * sees only a user-given host name, and user.name is filled in only after the password check,
     * so a default user never triggers a password prompt. setupMirrorClient runs last, so its
     * "-cp" option uses the merged class path.
     */
    void processParameters()
    {
        setupClassPath();

        //
        // Now process the options, checking for inconsistencies
        //
        auditTarget();
        validateCopyTarget();
        checkForSkipMain();
        checkComponentTargetProperty();

        // servicename excludes both adminport and hostname, and one of servicename or adminport is
        // required; adminport 0 counts as not given.
        if (getServiceName() != null && (getAdminPort() != 0 || getHostName() != null)) {
            m_output.dieUsage("The servicename option cannot be used with adminport or hostname options");
        }

        if ((getServiceName() == null) && (getAdminPort() == 0)) {
            m_output.dieUsage("A [servicename] or [adminport] " +
                              "parameter is required and must be specified " +
                              "before <target>.");
        }

        if (m_hostName == null) {
            m_hostName = "localhost";
        }

        if (getSuspend() && !getRemoteDebug()) {
            m_output.dieUsage("The suspend=true option requires that the " +
                    "remotedebug=true option also be specified, to " +
                    "enable remote debugging.");
        }

        // A user name given without a password makes the tool read one from the console; a null
        // result means no console is available, and an empty entry is rejected.
        if ((getUserName() != null) && (getPassword() == null)) {
            char[] password = Utils.readPassword();
            if (password == null) {
                m_output.dieUsage("The deploy tool cannot prompt for the password because the system console is not available. Please set the password on the command-line or in the deploy tool properties file.");
            }
            assert(password != null);
            if ((password.length == 0)) {
                m_output.die("password requires a value.");
            }
            m_password = String.copyValueOf(password);
        }

        if (getUserName() == null) {
            m_userName = System.getProperty("user.name");
            assert m_userName != null;
        }

        if (getSuspend()) {
            m_output.infoPrint("Running with " +
                               "suspend=true" +
                               " - the fragment will suspend execution before " +
                               "main() is called ...");
        }

        // Only PRODUCTION or DEVELOPMENT are accepted, in any case, and the node option receives
        // the upper-case form, e.g. "development" becomes "buildtype=DEVELOPMENT".
        if (getBuildType() != null) {
            if (getBuildType().equalsIgnoreCase("PRODUCTION") ||
                    getBuildType().equalsIgnoreCase("DEVELOPMENT")) {
                addNodeOption("buildtype", getBuildType().toUpperCase());
            } else{
                m_output.dieUsage("Invalid value for the [buildtype] option " +
                        "[" + getBuildType() + "]. " +
                        "Allowed values are " + "PRODUCTION" +
                        " or " + "DEVELOPMENT");
            }
        }

        // With remotedebugport=5005 and suspend=false the option becomes
        // "-agentlib:jdwp=transport=dt_socket,address=5005,server=y,suspend=n". suspend=true was
        // already required to come with remotedebug=true above.
        if (getRemoteDebug()) {
            // Build the JDWP agent option for remote debugging
            String s = _REMOTE_DEBUG_TRANSPORT
                     + getRemoteDebugPort()
                     + _REMOTE_DEBUG_SERVER;
            if (getSuspend()) {
                s += _REMOTE_DEBUG_SUSPEND;
            } else {
                s += _REMOTE_DEBUG_DO_NOT_SUSPEND;
            }

            m_output.debugPrint("Enabling remote JVM debugging with " +
                    "JVM property [" + s + "] ...");
            addVMOption(s);
        }

        if (getReset() && getDetach()) {
            m_output.dieUsage("The reset=true option is not allowed in combination" +
                    " with the detach=true option.");
        }

        setupMirrorClient();
    }

    /**
     * Passes the effective target and parameters to the product, then adds the product's external
     * class path entries and the component parameters property. Must follow processParameters,
     * because addJarToClassPath looks for the "-cp " option that setupMirrorClient adds.
     */
    void processApplicationParameters()
    {
        getProductDeploy().processApplicationParameters(
                                            getEffectiveTarget(),
                                            getEffectiveApplicationParameters());
        addExternalClassPathElements();
        checkComponentApplicationParameterProperty();
    }

    /**
     * Adds a single "-cp <path>" JVM option in which every class path element is made absolute
     * against the current directory, e.g. "lib/a.jar" run from "/w" becomes "/w/lib/a.jar".
     * Nothing is added when noclasspath=true or the class path is empty.
     */
    void setupMirrorClient()
    {
        if (m_noClassPath) {
            return;
        }
        String classPath = getClassPath();
        if (classPath != null && classPath.length() > 0) {
            final String pathSeparator = Utils.getPathSeparator();
            final StringBuilder serverPath = new StringBuilder();
            // String.split treats the separator as a regular expression.
            for (String np : classPath.split(pathSeparator)) {
                if (serverPath.length() > 0) {
                    serverPath.append(pathSeparator);
                }
                serverPath.append(new File(np).getAbsolutePath());
            }
            classPath = serverPath.toString();
            addVMOption("-cp " + classPath);
        }
    }

    /**
     * Replaces the target with its absolute path only when the file is readable; otherwise the
     * target is left as given and only a debug message is written.
     */
    void convertJarTargetToAbsolutePath()
    {
         String target = getTarget();
         assert target != null;

         File jarFile = new File(target);
         if (!jarFile.canRead()) {
             m_output.debugPrint("Cannot read target jar file " + target);
             return;
         }

         m_target = jarFile.getAbsolutePath();
         m_output.debugPrint("Converting mirrorclient jar target path to: " + m_target);
    }

    /**
     * Appends the absolute path of a readable file to the first JVM option starting with "-cp ",
     * e.g. "-cp /w/a.jar" becomes "-cp /w/a.jar<sep>/x/b.jar". Precondition: such an option
     * exists, which setupMirrorClient guarantees unless noclasspath is set or the class path is
     * empty; unreadable files are skipped.
     */
    void addJarToClassPath(final String jarName)
    {
         File jarFile = new File(jarName);
         if (!jarFile.canRead()) {
             m_output.debugPrint("Cannot read target file " + jarName);
             return;
         }

         // Append the jar to the existing "-cp" VM option.
         int index = 0;
         String cpOption = null;

         for (index = 0; index < m_vmOptions.size(); index++) {
             cpOption = m_vmOptions.get(index);
             if (cpOption.startsWith("-cp ")) {
                 break;
             }
         }

         assert index != m_vmOptions.size() : index;
         assert cpOption != null;

         cpOption = cpOption + Utils.getPathSeparator();
         cpOption = cpOption + jarFile.getAbsolutePath();

         m_vmOptions.set(index, cpOption);
    }

    /**
     * Each external element from the product is added both to m_classPath and, through
     * addJarToClassPath, to the "-cp " JVM option; duplicates are then removed from m_classPath
     * only. The elements are looked up for the target as given, not the effective target.
     */
    private void addExternalClassPathElements()
    {
        final String pathSeparator = Utils.getPathSeparator();
        final StringBuilder sb = new StringBuilder();
        sb.append(getClassPath());

        for (String elt : getProductDeploy().getEngineExternalClassPath(getTarget())) {
            sb.append(pathSeparator);
            sb.append(elt);

            // Make sure the elt exists in the VM options
            addJarToClassPath(elt);
        }

        m_classPath = suppressDuplicateClassPathElements(sb.toString());
        Utils.buildSearchPath(m_output, m_classPath);
    }


    /**
     * A one-character target must be a letter or digit, so "." or "-" is rejected while "a"
     * passes. Targets not recognised as archives may not contain "/" or "\", so "lib/app" fails
     * but "lib/app.jar" passes.
     */
    private void auditTarget()
    {
        final String target = getTarget();
        if (target == null) {
            m_output.dieUsage("A [target] parameter is required.");
        }
        assert target != null;
        if (target.length() == 1) {
            final char c = getTarget().charAt(0);
            if (!Character.isLetter(c) && !Character.isDigit(c)) {
                m_output.dieUsage("The specified target is not valid. " +
                         "Please specify an alphanumeric target name  [ " + target + " ]");
            }
        }
        if (!isArchiveTarget(target)) {
            if (target.contains("/") || target.contains("\\")) {
                m_output.dieUsage("The specified target is not valid. " +
                                  "Please specify an alphanumeric target name  [ " + target + " ]");
            }
        }
    }

    /**
     * Handles three cases. Unset: the product default is stored, except that a detached archive
     * target with a false default is rejected with the product's message. Set true: detach=true
     * and an archive target are both required. Set false: accepted as is. Example: detach=true,
     * target "app.jar", no copytarget and default false gives a usage error.
     */
    private void validateCopyTarget()
    {
        String target = getTarget();
        boolean isArchive = isArchiveTarget(target);
        boolean defaultCopyValue = m_productDeploy.getCopyTargetDefault();
        boolean detach = getDetach();
        if (getCopyTarget() == null) {
            if (detach && isArchive && !defaultCopyValue) {
                m_output.dieUsage(m_productDeploy.detatchedArchiveTargetUsageMessage());
            }
            m_copyTarget = Boolean.valueOf(defaultCopyValue);
            return;
        }
        if (getCopyTarget()) {
            if (!detach) {
                m_output.dieUsage("copytarget=true cannot be specified when detach=false");
            }
            if (!isArchive) {
                m_output.dieUsage("copytarget=true can only be used with a JAR file target");
            }
        }
    }

    /**
     * Can only turn skipmain on; a skipmain=true given by the user is never cleared here.
     */
    private void checkForSkipMain()
    {
        String target = getTarget();
        assert target != null;
        if (m_productDeploy.skipMain(target)) {
            m_skipMain = true;
        }
    }

    /**
     * Adds the component target name property only when the user did not give it as a JVM option,
     * using the effective target if one was recorded, with each backslash doubled, e.g. "C:\app"
     * becomes "C:\\app".
     */
    private void checkComponentTargetProperty()
    {
         if (isVmOptionSet("-Dcom.lanbeto.platform.component.target.name=")) {
             return;
         }

         String target;
         if (m_effectiveTarget == null) {
             target = getTarget();
         } else {
             target = getEffectiveTarget();
         }

         // Both patterns go through quoteReplacement, so the regular expression matches a single
         // backslash and the replacement writes two.
         m_vmOptions.add("-Dcom.lanbeto.platform.component.target.name=" +
                         target.replaceAll(Matcher.quoteReplacement("\\"),
                                           Matcher.quoteReplacement("\\\\")));
    }

    /**
     * Joins the effective parameters, each trimmed, with ",", e.g. [" a", "b "] becomes "a,b", and
     * adds them as the component parameters property; nothing is added for an empty list.
     */
    private void checkComponentApplicationParameterProperty()
    {
        final ArrayList<String> appParams = getEffectiveApplicationParameters();
        if (appParams.isEmpty()) {
            return;
        }

        StringBuilder encodedParams = null;
        for (String param : appParams) {
            if (encodedParams == null) {
                encodedParams = new StringBuilder();
            } else {
                encodedParams.append(APPLICATION_PARAMETER_SEPARATOR);
            }
            encodedParams.append(param.trim());
        }

        assert encodedParams != null;
        m_vmOptions.add("-Dcom.lanbeto.platform.component.target.parameters=" +
            encodedParams.toString().replaceAll(Matcher.quoteReplacement("\\"),
                                                Matcher.quoteReplacement("\\\\")));
    }

    /**
     * Matches by prefix, so passing a property name ending in "=" finds that property whatever
     * value it was given.
     */
    boolean isVmOptionSet(final String vmOption)
    {
        for (String s : m_vmOptions) {
            if (s.startsWith(vmOption)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false only when the word has no "="; every other word is either applied or reported
     * as unrecognized. The option name is the text before the first "=", trimmed, so "a=b=c" names
     * option "a" with value "b=c". The duplicate check runs before the value is applied, and the
     * name is recorded only after that.
     */
    private boolean applyParameter(final ArrayList<String> options,
                                   final String p)
    {
        final int idx = p.indexOf("=");
        if (idx == -1) {
            return false;
        }
        final String option = p.substring(0, idx).trim();
        String value = getParameterValue(p);
        checkForDuplicateOption(options, option);

        // Strip leading and trailing quotation marks from value
        if (value.startsWith("\"")) {
            value = value.substring(1);
        }
        if (value.endsWith("\"")) {
            value = value.substring(0, value.length() - 1);
        }

        if (option.equals("servicename")) {
            m_serviceName = value;
        } else if (option.equals("cachedengine")) {
            // Boolean.valueOf yields true only for "true" in any case; every other value, such as
            // "yes" or "1", gives false.
            m_cachedEngine = Boolean.valueOf(value);
        } else if (option.equals("discoverytimeout")) {
            m_discoveryTimeoutSeconds = value;
            // A non-numeric value makes Float.parseFloat throw NumberFormatException; "2" gives
            // 2000 ms and "0.25" gives 250 ms.
            m_discoveryTimeoutMilliseconds = (int)
                (Float.parseFloat(m_discoveryTimeoutSeconds) *
                 TimeUnit.SECONDS.toMillis(1));
        } else if (option.equals("discoveryport")) {
            // Integer.decode accepts decimal, "0x" hex and leading-zero octal, so "0x1F" gives 31
            // and "010" gives 8; the same holds for remotedebugport, adminport and detachtimeout.
            m_discoveryPort = Integer.decode(value);
        } else if (option.equals("discoveryhosts")) {
            m_discoveryHosts = value;
        } else if (option.equals("debug")) {
            applyDebugParameter(value);
        } else if (option.equals("noclasspath")) {
            m_noClassPath = Boolean.valueOf(value);
        } else if (option.equals("nodedebug")) {
            applyServerDebugParameter(value);
        } else if (option.equals("nodedebugfilter")) {
            applyNodeDebugFilterParameter(value);
        } else if (option.equals("nodedebugpause")) {
            m_nodeDebugPause = Boolean.valueOf(value);
            addNodeOption(option, value);
        } else if (option.equals("ignoreoptionsfile")) {
            m_ignoreOptionsFile = Boolean.valueOf(value);
        } else if (option.equals("hostname")) {
            m_hostName = value;
        } else if (option.equals("remotedebugport")) {
            m_remoteDebugPort = Integer.decode(value);
        } else if (option.equals("remotedebug")) {
            m_remoteDebug = Boolean.valueOf(value);
        } else if (option.equals("suspend")) {
            m_suspend = Boolean.valueOf(value);
        } else if (option.equals("displayversion")) {
            m_displayVersion = Boolean.valueOf(value);
        } else if (option.equals("adminport")) {
            m_adminPort = Integer.decode(value);
        } else if (option.equals("username")) {
            m_userName = value;
        } else if (option.equals("password")) {
            m_password = value;
        } else if (option.equals("reset")) {
            m_reset = Boolean.valueOf(value);
        } else if (option.equals("basenode")) {
            m_baseNode = Boolean.valueOf(value);
            addNodeOption(option, value);
        } else if (option.equals("detach")) {
            m_detach = Boolean.valueOf(value);
            addNodeOption(option, value);
        } else if (option.equals("detachtimeout")) {
            m_detachTimeout = Integer.decode(value);
        } else if (option.equals("copytarget")) {
            m_copyTarget = Boolean.valueOf(value);
        } else if (option.equals("nodecleanup")) {
            m_nodeCleanup = Boolean.valueOf(value);
            addNodeOption(option, value);
        } else if (option.equals("enginename")) {
            m_engineName = value;
            addNodeOption(option, value);
        } else if (option.equals("skipmain")) {
            m_skipMain = Boolean.valueOf(value);
        } else if (option.equals("shutdowntimeoutseconds")) {
            applyShutdownTimeoutParameter(value);
        } else if (option.equals("exitonfailure")) {
            m_exitOnFailure = Boolean.valueOf(value);
        } else if (option.equals("jvmoptions")) {
            // Splits on single spaces and rejoins a "-cp"/"-classpath" word with the word after
            // it, so "-Xmx1g -cp a.jar -ea" adds "-Xmx1g", "-cp a.jar" and "-ea". The joined form
            // matches the "-cp " prefix that addJarToClassPath searches for. These entries do not
            // have their backslashes doubled.
            final StringBuilder cpstr = new StringBuilder();
            boolean buildClasspath = false;
            for (String v: value.split(" ")) {
                if (v.equals("-cp") || v.equals("-classpath")) {
                    cpstr.append(v);
                    cpstr.append(" ");
                    buildClasspath = true;
                } else {
                    if (buildClasspath) {
                        cpstr.append(v);
                        v = cpstr.toString();
                        buildClasspath = false;
                    }
                    m_vmOptions.add(v);
                }
            }
        } else if (option.equals("buildtype")) {
            m_buildType = value;
        } else if (option.equals("schedulerpolicy")) {
            m_schedulerPolicy = value;
            addNodeOption(option, value);
        } else if (option.equals("keepaliveseconds")) {
            // Unlike the ports, this uses Integer.valueOf, which accepts decimal only, so "0x10"
            // throws NumberFormatException.
            m_keepAliveSeconds = Integer.valueOf(value);
            addNodeOption(option, value);
        } else if (option.equals("prefix")) {
            m_prefixApplicationOutput = Boolean.valueOf(value);
        } else {
            // Check to see if this belongs to the application
            assert getTarget() == null;
            // Lets the product report an option meant for the application before the generic
            // unrecognized-option message.
            m_productDeploy.misplacedApplicationParameterAudit(option, value);

            // Unknown parameter
            m_output.dieUsage("Unrecognized option [" + option + "].");
        }

        /*
         * Add the processed option to the list. This list is used to verify
         * that no option is specified more than once.
         */
        options.add(option);

        return true;
    }

    /**
     * Returns the trimmed text after the first "="; a word ending in "=", such as "debug=", is
     * reported as needing a value. A value of only spaces, such as "debug= ", passes this check
     * and returns "".
     */
    private String getParameterValue(final String param)
    {
        final int idx = param.indexOf("=");
        if (idx != -1) {
            if (idx+1 != param.length()) {
                return param.substring(idx+1).trim();
            }
        }

        m_output.die("Parameter [" + param + "] requires a value.");

        // A return value is still required by the compiler after die()
        return param.substring(idx+1).trim();
    }

    /**
     * Linear scan of the names applied so far from the same source; the list is small, one entry
     * per option given.
     */
    private void checkForDuplicateOption(final ArrayList<String> options,
                                         final String option)
    {
        for (String s : options) {
            if (option.equals(s)) {
                m_output.dieUsage("Duplicate option specified. " +
                                  "Each option may only be specified once [ " + option + "].");
            }
        }
    }

    /**
     * Trims both parts and puts SEPARATOR only between entries, so adding "detach"/"true" to an
     * empty builder gives "detach=true" with no leading separator.
     */
    private void addNodeOption(final String name, final String value)
    {
        if (m_nodeOptions.length() > 0) {
            m_nodeOptions.append(SEPARATOR);
        }
        m_nodeOptions.append(name.trim());
        m_nodeOptions.append("=");
        m_nodeOptions.append(value.trim());
    }

    final String getServiceName()
    {
        return m_serviceName;
    }

    String getDiscoveryTimeoutSeconds()
    {
        return m_discoveryTimeoutSeconds;
    }

    int getDiscoveryTimeoutMilliseconds()
    {
        return m_discoveryTimeoutMilliseconds;
    }

    final String getDiscoveryHosts()
    {
        return m_discoveryHosts;
    }

    int getDiscoveryPort()
    {
        return m_discoveryPort;
    }

    int getKeepAliveSeconds()
    {
        return m_keepAliveSeconds;
    }

    final String getHostName()
    {
        return m_hostName;
    }

    int getAdminPort()
    {
        return m_adminPort;
    }

    final String getUserName()
    {
        return m_userName;
    }

    final String getPassword()
    {
        return m_password;
    }

    final boolean getPrefixApplicationOutput()
    {
        return m_prefixApplicationOutput;
    }

    public final String getTarget()
    {
        return m_target;
    }

    /*
     * Returns the target name that is used to identify
     * this fragment.
     */
    public final String getDeployTarget()
    {
        String targetName = getTarget();
        if (isArchiveTarget(targetName)) {
            final File file = new File(targetName);
            targetName = file.getName();
        }
        return targetName;
    }

   /**
    * Prefers the name given through the component target name JVM property over the command-line
    * target.
    */
   public final String getEffectiveTarget()
   {
        if (m_effectiveTarget != null) {
            return m_effectiveTarget;
        }
        return getTarget();
   }

   public final void setEffectiveTarget(final String effectiveTargetName)
   {
        assert effectiveTargetName != null;
        m_effectiveTarget = effectiveTargetName;
   }

   /**
    * Returns the live list, not a copy, so callers that change it change the stored parameters.
    */
   ArrayList<String> getEffectiveApplicationParameters()
   {
        if (m_effectiveApplicationParameters != null) {
            return m_effectiveApplicationParameters;
        }
        return getApplicationParameters();
   }

    final ArrayList<String> getProductFullPathDeployFiles()
    {
        return m_productDeploy.getFullPathTargetFileList();
    }

    final Path getRootPath()
    {
        return m_productDeploy.getRootPath();
    }

    final ArrayList<String> getProductStripPathDeployFiles()
    {
        return m_productDeploy.getStripPathTargetFileList();
    }

    /**
     * Returns the live list; callers see later additions and can change it.
     */
    final ArrayList<String> getVMOptions()
    {
        return m_vmOptions;
    }

    /**
     * Doubles each backslash, e.g. "C:\dir" is stored as "C:\\dir".
     */
    private void addVMOption(final String vmOption)
    {
        m_vmOptions.add(vmOption.replace("\\", "\\\\"));
    }

    Output.DebugLevel getDebugLevel()
    {
        return m_debug;
    }

    Output.DebugLevel getNodeDebugLevel()
    {
        return m_nodeDebug;
    }

    final String getNodeDebugFilter()
    {
        return m_nodeDebugFilter;
    }

    boolean getRemoteDebug()
    {
        return m_remoteDebug;
    }

    boolean getIgnoreOptionsFile()
    {
        return m_ignoreOptionsFile;
    }

    int getRemoteDebugPort()
    {
        return m_remoteDebugPort;
    }

    int getShutdownTimeoutSeconds()
    {
        return m_shutdownTimeoutSeconds;
    }

    boolean getSuspend()
    {
        return m_suspend;
    }

    boolean getReset()
    {
        return m_reset;
    }

    boolean getSkipMain()
    {
        return m_skipMain;
    }

    boolean getBaseNode()
    {
        return m_baseNode;
    }

    boolean getDetach()
    {
        return m_detach;
    }

    Boolean getCopyTarget()
    {
        return m_copyTarget;
    }

    int getDetachTimeout()
    {
        return m_detachTimeout;
    }

    boolean getNoClassPath()
    {
        return m_noClassPath;
    }

    boolean getNodeCleanup()
    {
        return m_nodeCleanup;
    }

    boolean getNodeDebugPause()
    {
        return m_nodeDebugPause;
    }

    boolean getDisplayVersion()
    {
        return m_displayVersion;
    }

    boolean getExitOnFailure()
    {
        return m_exitOnFailure;
    }

    final String getEngineName()
    {
        return m_engineName;
    }

    boolean getCachedEngine()
    {
        return m_cachedEngine;
    }

    /**
     * Joins the fragment parameters with single spaces, wraps any parameter containing a space in
     * double quotes and doubles each backslash, e.g. ["x", "a b", "c\d"] gives x "a b" c\\d.
     * Returns "" for an empty list.
     */
    String getApplicationParametersAsString()
    {
        if (m_applicationParameters.isEmpty()) {
            return "";
        }

        final StringBuilder strBuilder = new StringBuilder();
        for (String param : m_applicationParameters) {
            if (strBuilder.length() > 0) {
                strBuilder.append(" ");
            }
            if (param.contains(" ")) {
                strBuilder.append("\"");
                strBuilder.append(param);
                strBuilder.append("\"");
            } else {
                strBuilder.append(param);
            }
        }

        return strBuilder.toString().replaceAll(Matcher.quoteReplacement("\\"),
                                                Matcher.quoteReplacement("\\\\"));
    }

    final String getNodeOptions()
    {
        return m_nodeOptions.toString();
    }

    final String getClassPath()
    {
        return m_classPath;
    }

    final String getBuildType()
    {
        return m_buildType;
    }

    final String getVersion()
    {
        return m_deployProperties.getVersion();
    }

    final String getTargetUsage()
    {
        return m_deployProperties.getTargetUsage();
    }

    final String getApplicationParametersUsage()
    {
        return m_deployProperties.getApplicationParametersUsage();
    }

    /**
     * The product is asked first; otherwise only a case-sensitive ".jar" ending counts, so
     * "APP.JAR" is an archive only if the product says so.
     */
    boolean isArchiveTarget(final String targetName)
    {
       if (m_productDeploy.isArchiveTarget(targetName)) {
           return true;
       }
       return targetName.endsWith(".jar");
    }

    private String getSchedulerPolicy()
    {
        return m_schedulerPolicy;
    }

    private ArrayList<String> getApplicationParameters()
    {
        return m_applicationParameters;
    }

    /**
     * "none" is accepted as a synonym for "disable"; the chosen level is passed to m_output at
     * once, so messages printed while the rest of the options are parsed already follow it.
     */
    private void applyDebugParameter(final String value)
    {
        if (value.equals("none") ||
            value.equals("disable")) {
            m_debug = Output.DebugLevel.NONE;
        } else if (value.equals("enable")) {
            m_debug = Output.DebugLevel.ENABLE;
        } else if (value.equals("verbose")) {
            m_debug = Output.DebugLevel.VERBOSE;
        } else {
            m_output.dieUsage("Invalid debug option [" +  value + "]. " +
                              "Allowed values are " +
                              "enable" + ", " +
                              "disable" +
                              ", and " + "verbose");
        }

        m_output.setDebugLevel(m_debug);
    }

    /**
     * Only "enable" adds a node option, "debug=true"; "none" or "disable" change the field and add
     * nothing.
     */
    private void applyServerDebugParameter(final String value)
    {
        if (value.equals("none") || value.equals("disable")) {
            m_nodeDebug = Output.DebugLevel.NONE;
        } else if (value.equals("enable")) {
            m_nodeDebug = Output.DebugLevel.ENABLE;
            addNodeOption("debug", "true");
        } else {
            m_output.dieUsage("Invalid nodedebug option [" + value + "].  " +
                              "Allowed values are " + "enable" +
                              " or " + "disable");
        }
    }

    /**
     * The value must start with "0x" in any case, and the rest must parse as a signed 64-bit hex
     * number: "0xFF" passes, "FF" and "0x" fail, and "0xFFFFFFFFFFFFFFFF" fails because it exceeds
     * Long.MAX_VALUE. The value is stored and passed to the node unchanged.
     */
    private void applyNodeDebugFilterParameter(final String value)
    {
        boolean invalidValue = false;

        if (!value.toLowerCase().startsWith("0x")) {
            invalidValue = true;
        }
        else {
            try {
                Long.parseLong(value.substring(2), 16);
            }
            catch (NumberFormatException ex) {
                invalidValue = true;
            }
        }

        if (invalidValue) {
            m_output.dieUsage("Invalid nodedebugfilter option [" + value + "]. " +
                              "Value must be hexadecimal and start with 0x.");
        }

        m_nodeDebugFilter = value;
        addNodeOption("nodedebugfilter", value);
    }

    /**
     * Accepts decimal integers above zero only: "30" sets 30 seconds and adds
     * "shutdowntimeoutseconds=30", while "0", "-5" and "0x1E" are rejected.
     */
    private void applyShutdownTimeoutParameter(final String value)
    {
        boolean invalidValue = false;

        int timeoutSeconds = 0;

        try {
            timeoutSeconds = Integer.parseInt(value);
        }
        catch (NumberFormatException ex) {
            m_output.print("EX: " + ex);
            invalidValue = true;
        }

        if ((invalidValue) || (timeoutSeconds <= 0)) {
            m_output.dieUsage("Invalid shutdowntimeoutseconds option [" + value + "]. " +
                              "Value must be a decimal number greater than 0.");
        }

        m_shutdownTimeoutSeconds = timeoutSeconds;
        addNodeOption("shutdowntimeoutseconds", value);
    }

    /**
     * Class path precedence is the -cp/-classpath argument, then the CLASSPATH environment
     * variable, then ".". The tool's own java.class.path is appended after it, so user entries
     * come first. For example, user "a.jar" with java.class.path "deploy.jar:b.jar" becomes
     * "a.jar:deploy.jar:b.jar" before duplicates and the lanbeto deploy.jar entry are removed.
     */
    void setupClassPath()
    {
        // Ensure that the CLASSPATH is set
        if (getClassPath() == null) {
            // Used only when no -cp/-classpath argument was given; the environment variable is
            // taken as it is.
            String classPath = System.getenv("CLASSPATH");
            if (classPath == null) {
                m_output.debugPrint("Defaulting classpath to . ");
                classPath = ".";
            } else {
                m_output.debugPrint("Found CLASSPATH environment variable [" + classPath + "] ...");
            }
            m_classPath = classPath;
        }

        final String pathSeparator = Utils.getPathSeparator();

        // Prepend the classpath to the existing java.class.path.
        final String cp = System.getProperty("java.class.path");
        // Skipped when java.class.path is missing or empty, leaving only the user class path.
        if ((cp != null) && (!cp.equals(""))) {
            m_output.verbosePrint("Prepending classpath [" + getClassPath() + "] " +
                    "to existing java.class.path [" + cp + "] ...");
            m_classPath = getClassPath() + pathSeparator + cp;
        }

        // Duplicates are removed after merging, so an entry given by the user and also present in
        // java.class.path appears once, in the user's position.
        m_classPath = suppressDuplicateClassPathElements(m_classPath);
        m_output.verbosePrint("Deploy tool classpath [" + getClassPath() + "]");
        Utils.buildSearchPath(m_output, getClassPath());
    }

    /**
     * Keeps the first occurrence of each element, in order, so "a:b:a" becomes "a:b". Any element
     * containing both "lanbeto" and "deploy.jar" is dropped.
     */
    private String suppressDuplicateClassPathElements(String classPath)
    {
        LinkedHashSet<String> set = new LinkedHashSet<String>();
        final String pathSeparator = Utils.getPathSeparator();
        // The set keeps insertion order, so the first occurrence decides each element's position;
        // split treats the separator as a regular expression.
        set.addAll(Arrays.asList(classPath.split(pathSeparator)));

        final StringBuilder newpath = new StringBuilder();
        for (String np : set) {
            // Leave out the lanbeto deploy.jar entry
            if (np.contains("lanbeto") && np.contains("deploy.jar")) {
                continue;
            }
            if (newpath.length() > 0) {
                newpath.append(pathSeparator);
            }
            newpath.append(np);
        }
        return newpath.toString();
    }
}
