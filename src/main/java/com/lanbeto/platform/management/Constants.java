/*
 * Holds the fixed strings and numbers of the fragment deploy tool: option names given as
 * name=value pairs on the command line or in the options file, their default values, JVM
 * system-property prefixes, usage and fatal error messages, exit codes and the help text. Every
 * member is static final and there are no methods, so nothing here changes at run time. All
 * members are package-private except UsageDetachedJarTarget, which is public and so readable
 * outside this package. GlobalContext in this package builds its discovery failure messages by
 * appending a service name and a closing bracket to the fatal prefixes below.
 */
package com.lanbeto.platform.management;

import java.nio.charset.Charset;

/**
 * Definitions
 */
public class Constants {
    /**
     * Both suffixes include the leading dot, so a suffix test against a name such as myapp.jar or
     * test/myclass.class matches without adding a separator.
     */
    static final String JARSuffix = ".jar";
    static final String ClassSuffix = ".class";

    /**
     * Option names are all lower case and form the left side of name=value options on the command
     * line and of option = value lines in the options file. The help footer spells many of the
     * same names out again as literal text, so renaming one here also means editing that text.
     */
    static final String IgnoreOptionsFileParameter = "ignoreoptionsfile";
    static final String ServiceNameParameter = "servicename";
    static final String CachedEngineParameter = "cachedengine";
    /**
     * The help text documents this value in seconds with sub-second precision, for example 1.25;
     * its default is DefaultDiscoveryTimeoutSeconds.
     */
    static final String DiscoveryTimeoutParameter = "discoverytimeout";
    static final String DiscoveryPortParameter = "discoveryport";
    static final String DiscoveryHostsParameter = "discoveryhosts";
    static final String HostNameParameter = "hostname";
    static final String AdminPortParameter = "adminport";
    static final String UserNameParameter = "username";
    static final String PasswordParameter = "password";
    static final String TargetParameter = "target";
    /**
     * The usage messages below state the rules tied to this option: copytarget=true with
     * detach=false gives UsageCopyTargetWithoutDetach, copytarget=true with a class rather than a
     * JAR target gives UsageCopyTargetWithClass, and detach=true for the given target without
     * copytarget=true gives UsageDetachedJarTarget.
     */
    static final String CopyTargetParameter = "copytarget";
    /**
     * Per UsageResetJVMRunning and UsageResetDetach, reset=true is refused while other engines are
     * running and when combined with detach=true.
     */
    static final String ResetParameter = "reset";
    static final String ExitOnFailureParameter = "exitonfailure";
    static final String DebugParameter = "debug";
    static final String NodeDebugParameter = "nodedebug";
    /**
     * The help text calls this value hexadecimal; UsageInvalidHexValue requires the 0x prefix, so
     * 0x1f is valid and 1f is not.
     */
    static final String NodeDebugFilterParameter = "nodedebugfilter";
    static final String KeepAliveSecondsParameter = "keepaliveseconds";
    /**
     * Values for the debug and nodedebug levels; the help text lists enable, verbose and disable,
     * with disable as the default.
     */
    static final String DebugNoneParameter = "none";
    static final String DebugDisableParameter = "disable";
    static final String DebugEnableParameter = "enable";
    static final String DebugVerboseParameter = "verbose";
    static final String BuildTypeParameter = "buildtype";
    /**
     * The help text gives the value syntax as policy:priority, for example SCHED_FIFO:10, where
     * the policy is SCHED_FIFO, SCHED_RR or SCHED_OTHER.
     */
    static final String SchedulerPolicyParameter = "schedulerpolicy";
    /**
     * Build type values are upper case, unlike the option names, and are the two values the help
     * text allows for buildtype; UsageInvalidBuildType is the message for any other value.
     */
    static final String BuildTypeDevelopment = "DEVELOPMENT";
    static final String BuildTypeProduction = "PRODUCTION";
    static final String RemoteDebugParameter = "remotedebug";
    static final String RemoteDebugPortParameter = "remotedebugport";
    static final String SuspendParameter = "suspend";
    static final String DisplayVersionParameter = "displayversion";
    static final String ApplicationParameters = "applicationparameters";
    /**
     * The option text ends in "seconds" even though the constant name does not, so users type
     * shutdowntimeoutseconds=30.
     */
    static final String ShutdownTimeoutParameter = "shutdowntimeoutseconds";
    /**
     * Matches the default of 60 stated for shutdowntimeoutseconds in the help footer; changing one
     * requires changing the other.
     */
    static final int DefaultShutdownTimeoutSeconds = 60;
    /**
     * Held as a String rather than an int, unlike the neighbouring defaults, and matches "Default:
     * 1" in the help text for discoverytimeout.
     */
    static final String DefaultDiscoveryTimeoutSeconds = "1";
    /**
     * Matches the default of 60 stated for keepaliveseconds in the help footer.
     */
    static final int DefaultKeepAliveSeconds = 60;
    static final int DefaultDetachTimeout = 10;
    /**
     * Matches the default of localhost stated for hostname in the help footer.
     */
    static final String DefaultHostName = "localhost";
    static final String DetachParameter = "detach";
    static final String DetachTimeoutParameter = "detachtimeout";
    static final String EngineNameParameter = "enginename";
    static final String NodeCleanupParameter = "nodecleanup";
    /**
     * The help text describes prefix as a boolean that adds [node.name] before each line of
     * fragment output, defaulting to true.
     */
    static final String PrefixOutputParameter = "prefix";
    static final String BaseNodeParameter = "basenode";
    static final String NoClassPathParameter = "noclasspath";

    /**
     * Charset.forName throws for an unsupported name, but every Java platform must support UTF-8,
     * so this initializer cannot fail when the class loads.
     */
    static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Both are -D system-property prefixes ending in '=', so appending a value yields one complete
     * JVM option; appending myapp.jar to TARGET_OPTION gives
     * -Dcom.lanbeto.platform.component.target.name=myapp.jar.
     */
    static final String TARGET_OPTION = "-Dcom.lanbeto.platform.component.target.name=";
    static final String TARGET_PARAMETERS_OPTION = "-Dcom.lanbeto.platform.component.target.parameters=";

    /**
     * The help footer documents jvmoptions as allowed in the options file in addition to the
     * command-line options, with its value treated as JVM options for the JVM that hosts the
     * fragment.
     */
    static final String JVM_OPTIONS_PARAMETER = "jvmoptions";
    static final String SKIP_MAIN_PARAMETER = "skipmain";

    /**
     * Usage messages are plain text without the option values they refer to.
     */
    static final String UsageNoParameters = "No parameters provided.";
    static final String UsageNoTarget = "No target specified.";
    static final String UsageCopyTargetWithoutDetach =
            "copytarget=true cannot be specified when detach=false";
    static final String UsageCopyTargetWithClass =
        "copytarget=true can only be used with a JAR file target";
    static public final String UsageDetachedJarTarget = "Must set copytarget=true " +
        "when detach=true for specified target.";
    static final String UsageUnrecognizedOption =
            "Unrecognized option";
    /**
     * Ends with a trailing space, so text appended directly after it reads as a continuation of
     * the sentence.
     */
    static final String UsageInvalidTarget =
        "The specified target is not valid. Please specify an alphanumeric target name ";
    /**
     * Starts in lower case and has no subject, so an option name must be placed before it for the
     * message to read as a sentence.
     */
    static final String UsageParameterRequiresValue =
            "requires a value.";
    /**
     * Each option may be given once, whether on the command line or through the options file.
     */
    static final String UsageDuplicateOption =
            "Duplicate option specified. Each option may only be specified once";
    static final String UsageInvalidBuildType =
            "Invalid value for the [buildtype] option";
    /**
     * The 0x prefix is part of the required form.
     */
    static final String UsageInvalidHexValue =
            "Value must be hexadecimal and start with 0x.";
    /**
     * Zero and negative numbers are rejected; the help text for discoverytimeout allows fractional
     * values such as 1.25.
     */
    static final String UsageInvalidTimeoutValue =
            "Value must be a decimal number greater than 0.";
    /**
     * Explains the alternatives when no system console is available to prompt for a password: give
     * it on the command line or in the options file.
     */
    static final String UsageConsoleNotAvailable =
            "The deploy tool cannot prompt for the password because " +
            "the system console is not available. Please set the " +
            "password on the command-line or in the deploy tool " +
            "properties file.";
    /**
     * Per the help text, the node is chosen either by servicename or by hostname and adminport,
     * never both.
     */
    static final String UsageServiceNameOrAdminPort =
            "The servicename option cannot be used with adminport or hostname options";
    static final String UsageResetJVMRunning = "The reset=true " +
            "option is not allowed when other engines are running.";
    static final String UsageResetDetach = "The reset=true " +
            "option is not allowed in combination with the detach=true " +
            "option.";

    // Fatal prefix
    static final String FatalLoadFailed = "Failed to load resource file [";
    /**
     * Prefixes ending in '[' expect the caller to append a value and a closing ']';
     * GlobalContext.doDiscovery does this, so service name dino gives "Failed to resolve
     * servicename [dino]". FatalConnectionFailed has no bracket and takes a plain suffix.
     */
    static final String FatalTargetLoadFailed = "Failed to find requested target [";
    static final String FatalConnectionFailed = "Connection failed to ";
    static final String FatalDiscoveryFailed = "Failed to resolve servicename [";
    /**
     * GlobalContext selects this message over FatalDiscoveryFailed when the service name starts
     * with '.' or contains no '.' at all, for example dino or .dino.
     */
    static final String FatalPartiallyQualifiedDiscoveryFailed =
        "No nodes were found for partially qualified servicename [";

    static final String FatalSendFailed = "Send failure to node.";
    static final String FATAL_INVALID_RESPONSE = "Invalid deploy response.";
    /**
     * Ends with two sentences and a trailing space so the node's state can be appended directly.
     */
    static final String FATAL_NODE_NOT_STARTED =
        "Node not started.  Current state is ";

    /**
     * Both end in '[', so a version string and a closing ']' are expected to follow.
     */
    static final String DeployToolVersion = "Deploy tool version: [";
    static final String DeployToolJVMVersion = "Deploy tool JVM version: [";

    static final String NOTIFIER_TIMEOUT_MESSAGE =
        "notifier not available: not found";
    /**
     * Ends with a trailing space so a node name can be appended directly.
     */
    static final String FALLBACK_DEPLOY =
            "Falling back to standard deploy on node ";

    // Exit values
    static final int ExitSuccess = 0;
    /**
     * Zero for success and one for failure follow the usual process exit status convention.
     */
    static final int ExitFail = 1;

    /**
     * Ends mid-line with a trailing space after "<target>" and no newline, so whatever is printed
     * right after it continues the same sentence.
     */
    static final String HelpTextHeader =
"\n" +
"\tFragment deploy tool.\n" +
"\n" +
"\t\tjava [local JVM options] -jar deploy.jar \\\n" +
"\t\t\t[options] <target> [fragment parameters]\n" +
"\n" +
"\t\tjava [local JVM options] -jar deploy.jar help\n" +
"\n" +
"\t\tjava [local JVM options] -jar deploy.jar version\n" +
"\n" +
"\tWhere [options] consist of Java options and node options, and\n" +
"\t<target> ";
 
    /**
     * States defaults that repeat constants in this class (keepaliveseconds and
     * shutdowntimeoutseconds 60, hostname localhost, discoverytimeout 1), so changing one of those
     * constants means editing this text too. It also documents the options file at <user home
     * directory>/.dtm/options, with lines starting with '#' ignored and one option = value pair
     * per line.
     */
    static final String HelpTextFooter =
"\tAll [local JVM options] (options which begin with '-' that are\n" +
"\tspecified before the -jar flag) are applied to the local JVM\n" +
"\tthat executes the client. Any JVM options which appear after the\n" +
"\t-jar flag are sent to the node and are applied to the \n" +
"\tJVM which hosts the fragment.\n" +
"\n" +
"\tJava options are prefixed by '-', and are applied to the\n" +
"\tJava Virtual Machine used to execute the fragment.\n" +
"\n" +
"\tNode command-line options are of form 'name'='value'.\n" +
"\n" +
"\tThe supported node command-line options are:\n" +
"\n" +
"\tOption Name\tDescription\n" +
"\t-----------\t--------------------------------------------\n" +
"\tadminport\tThe [adminport] of the node that should\n" +
"\t\t\tbe used to run the fragment.\n" +
"\n" +
"\tbuildtype\tThe type of binaries to use in the JVM deployed\n" +
"\t\t\tto run the fragment. May be PRODUCTION or DEVELOPMENT\n" +
"\t\t\tIf not specified the binaries will be the same as the\n" +
"\t\t\tdeployment node.\n" +
"\n" +
"\tdebug\t\tThe level of diagnostic output required. One of\n" +
"\t\t\tthe following values:\n" +
"\t\t\tenable: High-level description of client activity.\n" +
"\t\t\tverbose: Detailed description of client activity.\n" +
"\t\t\tdisable: No diagnostic output required (default).\n" +
"\n" +
"\tdiscoveryport\tPort to use for service discovery (default: 54321).\n" +
"\n" +
"\tdiscoveryhosts\tA comma separated list of host names to use\n" +
"\t\t\tto select which network + interfaces gets used for\n" +
"\t\t\tsending the discovery request.\n" +
"\t\t\tThe default uses the system's host name.\n" +
"\n" +
"\tdiscoverytimeout  The number of seconds to wait while\n" +
"\t\t\tresolving [servicename] with discovery. Sub-second\n" +
"\t\t\tprecision is supported (example 1.25). Default: 1\n" +
"\n" +
"\tdisplayversion\tA boolean flag indicating whether the\n" +
"\t\t\tversion information should be displayed (default: true).\n" +
"\n" +
"\tenginename\tThe name to assign to the engine which hosts\n" +
"\t\t\tthe fragment.  Engine names can only include the\n" +
"\t\t\tcharacters a-zA-Z0-9_-.$. Deployment of the fragment\n" +
"\t\t\tfails if an engine already exists with this name\n" +
"\t\t\t(default: a unique generated name).\n" +
"\n" +
"\texitonfailure\tExit if the fragment fails on any node\n" +
"\t\t\thosting the fragment (default: false).\n" +
"\n" +
"\thostname\tThe [hostname] hosting the node that should\n" +
"\t\t\tbe used to run the fragment (default: localhost).\n" +
"\n" +
"\tignoreoptionsfile A boolean flag which can override the\n" +
"\t\t\treading of the client configuration file\n" +
"\t\t\t(default: false).\n" +
"\n" +
"\tkeepaliveseconds The number of seconds that the node should\n" +
"\t\t\twait before terminating a deployed fragment when\n" +
"\t\t\tconnectivity between the node and the deploy\n" +
"\t\t\ttool is lost (default: 60).\n" +
"\n" +
"\tnodecleanup\tA boolean flag indicating whether the generated\n" +
"\t\t\tfiles for this JVM should be removed and whether full\n" +
"\t\t\tcleanup should occur after a failure (default: true).\n" +
"\n" +
"\tnodedebug\tThe level of node diagnostic output\n" +
"\t\t\trequired. One of the following values:\n" +
"\t\t\tenable: Enable tracing of node activity.\n" +
"\t\t\tdisable: No diagnostics required (default).\n" +
"\n" +
"\tnodedebugfilter\tInternal. Hexadecimal value.\n" +
"\n" +
"\tnodedebugpause\tInternal. Boolean value.\n" +
"\n" +
"\tpassword\tThe [password] to use when authenticating the\n" +
"\t\t\t[username] during the connection to the node.\n" +
"\n" +
"\tprefix\t\tA boolean flag indicating whether fragment\n" +
"\t\t\toutput should be prefixed with [node.name]\n" +
"\t\t\t(default: true).\n" +
"\n" +
"\tremotedebug\tIf <value> is 'true', require the JVM hosting the\n" +
"\t\t\tfragment to enable remote debugging (default:\n" +
"\t\t\tfalse for PRODUCTION nodes, true for DEVELOPMENT nodes).\n" +
"\n" +
"\tremotedebugport\tThe debugger agent port, to be used by the\n" +
"\t\t\tJVM to listen for remote debugger clients (default:\n" +
"\t\t\trandomly chosen by the JVM).\n" +
"\n" +

"\treset\t\tThis option, when given a value of 'true', requests\n" +
"\t\t\tthat all Java objects on the node be deleted before\n" +
"\t\t\tthe fragment begins execution (default: false).\n" +
"\n" +
"\tschedulerpolicy\tThe Scheduling policy and priority for\n" +
"\t\t\tthe JVM process. The syntax is \"policy:priority\". The\n" +
"\t\t\tvalid values for the policy are SCHED_FIFO, SCHED_RR,\n" +
"\t\t\tand SCHED_OTHER. The valid range for priority depends\n" +
"\t\t\ton the policy; for Linux the valid values for\n" +
"\t\t\tSCHED_FIFO and SCHED_RR are 1 - 99. See the man page\n" +
"\t\t\tpage for sched_setscheduler(2) for more information.\n" +
"\n" +
"\tservicename\tThe [servicename] of the target nodes to be\n" +
"\t\t\tused to run the fragment. This option may be used\n" +
"\t\t\tinstead of [adminport] and [hostname].\n" +
"\n" +
"\tshutdowntimeoutseconds\tThe maximum number of seconds to\n" +
"\t\t\twait for the JVM to shutdown after a shutdown has\n" +
"\t\t\tbeen initiated (default: 60).\n" +
"\n" +
"\tsuspend\t\tIf <value> is 'true', require the JVM to suspend\n" +
"\t\t\texecution before main() is called during remote\n" +
"\t\t\tdebugging. This option only applies if remotedebug=true\n" +
"\t\t\tis specified (default:false).\n" +
"\n" +
"\tusername\tThe [username] to use when connecting to the\n" +
"\t\t\tnode. The specified value must identify a\n" +
"\t\t\tprincipal with administrative privileges on the\n" +
"\t\t\tgiven node.\n" +
"\n" +
"\tThe node which is to host the fragment must be specified\n" +
"\tvia either the [servicename] or [hostname]/[adminport] options.\n" +
"\tAll other parameters are optional.\n" +
"\n" +
"\tThe fragment executes in a new JVM created on the\n" +
"\tnode. The deploy tool monitors the execution of the fragment,\n" +
"\tand displays any standard output or error emitted by the fragment.\n" +
"\tThe fragment resources are copied to the node\n" +
"\tso they can execute locally on the node.\n" +
"\n" +
"\tWhen the fragment completes execution, the deploy tool displays\n" +
"\tthe exit code of the fragment, and terminates.\n" +
"\n" +
"\tThe deploy tool uses SSL connections to nodes,\n" +
"\tand consequently requires an SSL TrustManagerFactory. By default,\n" +
"\tthe client uses a 'SunX509' TrustManagerFactory. If that algorithm\n" +
"\tis not supported by your JRE, you may specify an alternate one via\n" +
"\tthe following system property:\n" +
"\t\n" +
"\t\tssl.TrustManagerFactory.algorithm\n" +
"\t\n" +
"\tThe algorithm specified via the above property must reference a\n" +
"\tTrustManagerFactory which exists in your JRE, and supports\n" +
"\tstorage and management of X.509v3 credentials.\n" +
"\t\n" +
"\tUsage Examples:\n" +
"\n" +
"\tThe following command executes a class named 'test.myclass' in a\n" +
"\tnode named 'dino', searching for the 'test.myclass' \n" +
"\tclass in the /my/classes directory:\n" +
"\n" +
"\t\tjava -jar deploy.jar -cp /my/classes \\\n" +
"\t\t\tservicename=dino test.myclass\n" +
"\n" +
"\tThe following command executes the fragment contained\n" +
"\tin the JAR file 'myapp.jar' in a node named 'dino':\n" +
"\n" +
"\t\tjava -jar deploy.jar servicename=dino myapp.jar\n" +
"\n" +
"\tThe following command executes the same fragment,\n" +
"\tand requests that remote debugging be enabled for that\n" +
"\tfragment:\n" +
"\n" +
"\t\tjava -jar deploy.jar servicename=dino \\\n" +
"\t\t\tremotedebug=true myapp.jar\n" +
"\n" +
"\tThe JVM hosting the above fragment will start a Java\n" +
"\tVirtual Machine Tools Interface (JVMTI) debugger agent\n" +
"\twhich will listen for remote debugger (jdb) clients.\n" +
"\n" +
"\tThe following command deploys an fragment where the node\n" +
"\thas the same working directory and classpath as the client:\n" +
"\n" +
"\t\tjava -jar deploy.jar servicename=dino \\\n" +
"\t\t\t-cp /path1:/path2 myapp.jar\n" +
"\n" +
"\tThe above command will insure the node JVM that is started\n" +
"\thas the same working directory as the client. It also has\n" +
"\tnode directly search for classes using /path1:/path2 instead of\n" +
"\tasking for the client to copy the classes to the node.\n" +
"\tThis allows Java test fragments that reference relative paths\n" +
"\tfor files and resources to run without code changes.\n" +
"\n" +
"\tThe following command specifies an alternate TrustManagerFactory\n" +
"\tto be used by the client:\n" +
"\n" +
"\t\tjava -Dssl.TrustManagerFactory.algorithm=PKIX \\\n" +
"\t\t\t-jar deploy.jar servicename=dino myapp.jar\n" +
"\n" +
"\tOption File Support\n" +
"\t-------------------\n" +
"\tThe deploy tool supports a user-specific option file, which\n" +
"\tis read at startup time. The contents of the file may be used\n" +
"\tto specify deploy tool options.\n" +
"\n" +
"\tThe name and location of the file is as follows:\n" +
"\n" +
"\t\t<user home directory>/.dtm/options\n" +
"\n" +
"\tThe client makes no assumptions as to the existence of the \n" +
"\tabove directory/file.\n" +
"\n" +
"\tIt is recommended that file permissions on the options\n" +
"\tfile grant read/write access only to the file owner,\n" +
"\tto ensure user-specific confidentiality of its contents.\n" +
"\n" +
"\tThe contents of the file must consist of platform-independent\n" +
"\tline-based ASCII text, using the following syntax:\n" +
"\n" +
"\t\t#\n" +
"\t\t# any line starting with '#' is ignored\n" +
"\t\t#\n" +
"\t\t# each option is specified on a separate line, as follows:\n" +
"\t\t#\n" +
"\t\t<option name> = <option value>[newline]\n" +
"\n" +
"\tThe options may be any of the command-line options \n" +
"\tdescribed above. Setting an option in the options file\n" +
"\tis equivalent to specifying the option on the command-line.\n" +
"\n" +
"\tIn addition to all the command-line options, the option\n" +
"\tfile may also contain the following options:\n" +
"\n" +
"\t\tjvmoptions = <JVM options>\n" +
"\n" +
"\tThe option value is treated as a set of JVM options which are\n" +
"\tapplied to the JVM which will host the fragment.\n" +
"\n" +
"\tThe following example file specifies options used to\n" +
"\ttarget a given user's client requests to a specific node:\n" +
"\n" +
"\t\t#\n" +
"\t\t# options - my options\n" +
"\t\t#\n" +
"\t\tservicename = sandbox\n" +
"\t\tusername = fred\n" +
"\t\tpassword = dino\n" +
"\t\tjvmoptions = -Duser.country=US\n" +
"\n" +
"\tWith the above file in a given user's home directory, the user\n" +
"\tmay invoke the deployment tool with no parameters, as follows:\n" +
"\n" +
"\t\tjava -jar deploy.jar\n" +
"\n" +
"\tThe deployment tool will connect to the [sandbox] node, and\n" +
"\tauthenticate the connection using principal [fred] with a\n" +
"\ttext credential value of [dino].\n" +
"";
}
