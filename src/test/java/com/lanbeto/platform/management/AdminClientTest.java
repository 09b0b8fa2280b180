/*
 * Exercises the deploy tool end to end. Five node processes start once from
 * stubs/node/StandInNode.java, each on its own admin port. Each test then runs AdminClient inside
 * this JVM, with exit turned into a thrown Exit, and checks the exit status and captured text. The
 * nodes, the temp directory, the system streams and the white-box settings in Utils are shared, so
 * a test that changes them must restore them. Tests that rely on state a node keeps between runs
 * use a node of their own.
 */
package com.lanbeto.platform.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lanbeto.platform.management.protocol.Message;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The deploy tool's jobs, run as main runs them with exits thrown instead of taken, against
 * stand-in nodes started from stubs/node.
 */
class AdminClientTest
{
    /**
     * The fragment class the nodes run, named on the tool's command line by its fully qualified
     * name.
     */
    private static final String FRAGMENT = FragmentMain.class.getName();
    /**
     * The class-path root holding FragmentMain, found from its code source; it is passed as -cp
     * and read again to build the jar.
     */
    private static final String CLASSES =
        new File(FragmentMain.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
    /**
     * Node A's admin port. Only that node gets a node directory and one cached engine.
     */
    private static final int PORT = 2201;
    private static final int DETACH_PORT = 2202;
    /**
     * The node on this port requires a user name and password.
     */
    private static final int SECURE_PORT = 2203;
    /**
     * This node listens on a different host name, which the certificate check uses.
     */
    private static final int OTHER_HOST_PORT = 2205;
    /**
     * Passed to every node first; D, S and H add a discoveryport of their own after it.
     */
    private static final String DISCOVERY_PORT = "54510";

    /**
     * Node processes, kept so that stopNodes can destroy them after all tests.
     */
    private static final List<Process> m_nodes = new ArrayList<>();

    /**
     * Static so that the shared setup can put node directories and logs in it; JUnit deletes the
     * directory after the class.
     */
    @TempDir
    static Path m_temp;

    @BeforeAll
    static void startNodes() throws IOException, InterruptedException
    {
        // Makes the tool's exits throw Exit instead of ending the JVM; deploy relies on this to
        // read the exit code.
        Utils.setWhiteBoxExit(true);
        // The directory and cached-engine settings are what the engine-directory and cached-engine
        // tests depend on.
        startNode("name=A.dtmtest", "adminport=" + PORT, "directory=" + m_temp.resolve("nodeA"),
            "cachedengines=1");
        startNode("name=B.dtmtest", "adminport=2204");
        startNode("name=D", "adminport=" + DETACH_PORT, "discoveryport=54511");
        startNode("name=S", "adminport=" + SECURE_PORT, "discoveryport=54512", "username=admin",
            "password=secret");
        startNode("name=H", "adminport=" + OTHER_HOST_PORT, "discoveryport=54513", "hostname=127.0.0.2");
        // All nodes start before any is waited on, so their startups overlap; the node on the
        // other host is checked at its own host name.
        for (int port : new int[] { PORT, 2204, DETACH_PORT, SECURE_PORT })
        {
            awaitPort("localhost", port);
        }
        awaitPort("127.0.0.2", OTHER_HOST_PORT);
    }

    @AfterAll
    static void stopNodes()
    {
        // destroy only asks each process to end; it does not wait for it.
        m_nodes.forEach(Process::destroy);
    }

    private static void startNode(String... settings) throws IOException
    {
        // Runs the node source file directly with this JVM's own launcher. The path is relative to
        // the working directory, so tests must run from the directory that holds stubs.
        List<String> command = new ArrayList<>(List.of(
            System.getProperty("java.home") + "/bin/java", "stubs/node/StandInNode.java",
            "discoveryport=" + DISCOVERY_PORT));
        command.addAll(List.of(settings));
        // Standard error joins standard output in one log file per node, named after its first
        // setting, such as name=A.dtmtest.log.
        m_nodes.add(new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(m_temp.resolve(settings[0] + ".log").toFile()).start());
    }

    private static void awaitPort(String host, int port) throws InterruptedException
    {
        // Polls up to 600 times, 100 ms apart, so about a minute, and returns at the first
        // accepted connection.
        for (int tries = 0; tries < 600; tries++)
        {
            try (Socket socket = new Socket(host, port))
            {
                return;
            }
            catch (IOException notYet)
            {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in node on port " + port + " did not start");
    }

    /**
     * What a run printed and its exit status.
     */
    static class Run
    {
        /**
         * Kept so that a test can call terminate on the same client after the run.
         */
        AdminClient client;
        /**
         * Stays 0 when run returns without throwing Exit.
         */
        int exitCode;
        String output;
    }

    /**
     * Run the tool as main does, capturing standard output and standard error.
     */
    static Run deploy(String... args)
    {
        Run run = new Run();
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Standard output and standard error share one buffer, so their lines interleave in the
        // order they were written.
        PrintStream capture = new PrintStream(captured, true);
        System.setOut(capture);
        System.setErr(capture);
        try
        {
            run.client = new AdminClient();
            run.client.run(args);
        }
        catch (Exit ex)
        {
            // An Exit is how the tool ends here, and its code becomes the run's status.
            run.exitCode = ex.getExitCode();
        }
        finally
        {
            // The streams are restored even when the tool throws something other than Exit, which
            // then fails the test.
            System.setOut(out);
            System.setErr(err);
        }
        run.output = captured.toString();
        return run;
    }

    @Test
    void helpPrintsTheManualWithTheTargetAndParameterParagraphs()
    {
        // Checks pieces of the manual rather than the whole text, including the target and
        // parameter paragraphs.
        Run run = deploy("help");
        assertEquals(0, run.exitCode);
        assertTrue(run.output.contains("<target> is the fragment to deploy"), run.output);
        assertTrue(run.output.contains("substitutionfile"), run.output);
        assertTrue(run.output.contains("Usage Examples:"), run.output);
    }

    @Test
    void versionPrintsTheBuildVersion()
    {
        Run run = deploy("version");
        assertEquals(0, run.exitCode);
        // After trimming the line break, the output must be exactly three dot-separated numbers,
        // such as 1.2.3.
        assertTrue(run.output.trim().matches("\\d+\\.\\d+\\.\\d+"), run.output);
    }

    @Test
    void classTargetRunsOnTheNodeAndItsDirectoryIsGoneOnExit() throws IOException
    {
        // Runs FragmentMain with the arguments 0 and a; every line it writes to output or error
        // comes back prefixed with the node's host and port.
        Run run = deploy("adminport=" + PORT, "-cp", CLASSES, FRAGMENT, "0", "a");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("[localhost:" + PORT + "] fragment ran with [0 a]"), run.output);
        assertTrue(run.output.contains("[localhost:" + PORT + "] fragment error output"), run.output);

        // The engine name printed at start finds that engine's directory under node A's directory,
        // which must exist before terminate and be gone after it.
        Matcher engine = Pattern.compile("started on JVM (\\S+)").matcher(run.output);
        assertTrue(engine.find(), run.output);
        assertTrue(Files.isDirectory(m_temp.resolve("nodeA").resolve(engine.group(1))));
        run.client.terminate();
        assertFalse(Files.exists(m_temp.resolve("nodeA").resolve(engine.group(1))));

        // The stand-in's certificate names localhost and 127.0.0.1 only.
        run = deploy("hostname=127.0.0.2", "adminport=" + OTHER_HOST_PORT, "-cp", CLASSES, FRAGMENT, "0");
        // The connection fails TLS host-name checking, so the tool exits with 1 and shows the TLS
        // library's message.
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("No subject alternative names matching"), run.output);
    }

    @Test
    void anErrorBeforeAnInfoInAReplyIsReported()
    {
        // Parses a reply that holds an error element before an info element; both come back, in
        // reply order.
        ArrayList<Message> messages = Utils.parseResponse(("<error><code>2</code><message>bad</message></error>"
            + "<info><code>0</code><message>ok</message></info>").getBytes());
        assertEquals(2, messages.size());
        // The first message keeps its ERROR status and text, so a later info does not hide the
        // error.
        assertEquals(Message.Status.ERROR, messages.get(0).status);
        assertEquals("bad", messages.get(0).message);
    }

    @Test
    void jarTargetRunsItsMainClassAndAFailingFragmentFailsTheTool() throws IOException
    {
        // Builds a jar that holds only FragmentMain and names it as Main-Class, so the target is a
        // jar instead of a class.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, FRAGMENT);
        Path jar = m_temp.resolve("fragment.jar");
        String entry = FRAGMENT.replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest))
        {
            out.putNextEntry(new JarEntry(entry));
            // Copies the compiled class file from the class-path root, so this test needs the
            // classes as a directory on disk.
            out.write(Files.readAllBytes(Path.of(CLASSES, entry)));
        }

        // The output must show the fragment's exit status [3], while the tool itself exits with 1.
        Run run = deploy("adminport=" + PORT, jar.toString(), "3");
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("[localhost:" + PORT + "] fragment ran with [3]"), run.output);
        assertTrue(run.output.contains("exited with status [3]"), run.output);
    }

    @Test
    void serviceNameRunsOnEveryNodeOfTheClusterAndAnUnknownNameFails()
    {
        // The service name dtmtest, looked up on the shared discovery port, must reach both
        // A.dtmtest and B.dtmtest; their output lines are prefixed with node names instead of host
        // and port.
        Run run = deploy("servicename=dtmtest", "discoveryport=" + DISCOVERY_PORT, "-cp", CLASSES,
            FRAGMENT, "0");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("[A.dtmtest] fragment ran with [0]"), run.output);
        assertTrue(run.output.contains("[B.dtmtest] fragment ran with [0]"), run.output);

        // A service name that matches no node makes discovery fail with the fatal
        // partially-qualified message.
        run = deploy("servicename=nosuchcluster", "discoveryport=" + DISCOVERY_PORT, FRAGMENT);
        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains(Constants.FatalPartiallyQualifiedDiscoveryFailed), run.output);
    }

    @Test
    void optionsFileInTheHomeDirectoryGivesOptions() throws IOException
    {
        // Points user.home at a temp home that holds a .dtm/options file; its comment line is
        // skipped and its settings act as options.
        Path home = m_temp.resolve("home");
        Files.createDirectories(home.resolve(".dtm"));
        Files.write(home.resolve(".dtm/options"), List.of("# deploy options", "adminport=" + PORT,
            "prefix=false"));
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try
        {
            Run run = deploy("-cp", CLASSES, FRAGMENT, "0");
            assertEquals(0, run.exitCode, run.output);
            // prefix=false from the file drops the host and port, so the line starts right after a
            // newline.
            assertTrue(run.output.contains("\nfragment ran with [0]"), run.output);

            // Skipping the file leaves neither servicename nor adminport, which is a usage error.
            run = deploy("ignoreoptionsfile=true", "-cp", CLASSES, FRAGMENT, "0");
            assertEquals(1, run.exitCode, run.output);
            assertTrue(run.output.contains("A [servicename] or [adminport]"), run.output);
        }
        finally
        {
            // Restored so that later tests do not read this options file.
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void resetAndCachedEngineFallBackToAStandardDeploy()
    {
        // Node A was started with cachedengines=1. The first run must not fall back, and the
        // identical second run must fall back and still run the fragment.
        Run run = deploy("adminport=" + PORT, "reset=true", "cachedengine=true", "-cp", CLASSES,
            FRAGMENT, "0");
        assertEquals(0, run.exitCode, run.output);
        assertFalse(run.output.contains("Falling back to standard deploy"), run.output);
        assertTrue(run.output.contains("fragment ran with [0]"), run.output);

        run = deploy("adminport=" + PORT, "reset=true", "cachedengine=true", "-cp", CLASSES,
            FRAGMENT, "0");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Falling back to standard deploy"), run.output);
        assertTrue(run.output.contains("fragment ran with [0]"), run.output);
    }

    @Test
    void detachLeavesTheFragmentRunningAndResetIsThenRefused()
    {
        // The sleep argument keeps the fragment running; the tool must still return 0 once it
        // reports detached mode.
        Run run = deploy("adminport=" + DETACH_PORT, "detach=true", "detachtimeout=1", "-cp",
            CLASSES, FRAGMENT, "sleep");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("started in detached mode"), run.output);

        // A reset on the node that still runs the detached fragment must fail. This node is
        // separate, so the fragment left running does not affect tests on node A.
        run = deploy("adminport=" + DETACH_PORT, "reset=true", "-cp", CLASSES, FRAGMENT, "0");
        assertEquals(1, run.exitCode, run.output);
    }

    @Test
    void credentialsAreCheckedAndAPasswordIsPromptedFor()
    {
        // A wrong password must fail with a FATAL message.
        Run run = deploy("adminport=" + SECURE_PORT, "username=admin", "password=wrong", "-cp",
            CLASSES, FRAGMENT, "0");
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("FATAL"), run.output);

        // With no password option the tool prompts for one; this white-box setting answers the
        // prompt, so the run must succeed.
        Utils.setWhiteBoxPassword("secret");
        run = deploy("adminport=" + SECURE_PORT, "username=admin", "-cp", CLASSES, FRAGMENT, "0");
        assertEquals(0, run.exitCode, run.output);
    }

    @Test
    void productTargetGetsTheEngineSettingsOfItsConfiguration() throws IOException
    {
        // Builds a module directory with one .sbapp file, an empty lib.jar, and an engine
        // configuration that sets JVM arguments, system properties, an external class path and a
        // native library path.
        Path modules = Files.createDirectories(m_temp.resolve("modules/com/example"));
        Files.writeString(modules.resolve("Top.sbapp"), "<application/>");
        Files.write(m_temp.resolve("lib.jar"), new byte[0]);
        Path conf = m_temp.resolve("engine.conf");
        // The first and most specific OS code, such as linux_x86_64, makes the native path key
        // match whatever machine runs the test.
        String os = com.tibco.ep.dtm.configuration.hocon.util.BasicUtils.getDTMOSCodes().get(0);
        Files.writeString(conf, "configuration { JavaEngine {\n"
            + "  jvmArgs = [ \"-Dfrom.jvmargs=yes\" ]\n"
            + "  systemProperties { greeting = \"${GREETING}\" }\n"
            + "  externalClassPath = [ \"" + m_temp.resolve("lib.jar") + "\" ]\n"
            + "  externalNativeLibraryPath { " + os + " = [ \"/opt/native\" ] }\n"
            + "} }\n");

        // The substitution parameter supplies GREETING, which must replace ${GREETING} in the
        // configuration; the checks then look for each engine setting in the printed output.
        Run run = deploy("adminport=" + PORT, "-cp", m_temp.resolve("modules").toString(),
            "com.example.Top", "configuration=" + conf, "substitution=\"GREETING=hi\"");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("greeting = hi"), run.output);
        assertTrue(run.output.contains("from.jvmargs = yes"), run.output);
        assertTrue(run.output.contains("/opt/native"), run.output);
        assertTrue(run.output.contains("lib.jar"), run.output);
        // The fragment-type system property must also reach the engine for this .sbapp module.
        assertTrue(run.output.contains("com.tibco.ep.dtm.fragment.type = ep-eventflow-fragment"),
            run.output);

        // The project parameter is refused for this target with its own usage message.
        run = deploy("adminport=" + PORT, "-cp", m_temp.resolve("modules").toString(),
            "com.example.Top", "project=" + m_temp);
        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains(com.tibco.ep.dtm.deploy.Deploy.USAGE_PROJECT_NOT_ALLOWED),
            run.output);
    }

    @Test
    void embeddedToolDeliversAllOutputToTheNotifier()
    {
        List<String> messages = new ArrayList<>();
        try
        {
            // Passing a notifier embeds the tool, so every message goes to the callback, tagged
            // with its type, instead of to the console.
            new AdminClient((type, message) -> messages.add(type + " " + message))
                .run(new String[] { "adminport=" + PORT, "-cp", CLASSES, FRAGMENT, "0" });
        }
        catch (Exit ex)
        {
            // Exit is still thrown in embedded use; its code must be 0, and the collected messages
            // are shown if it is not.
            assertEquals(0, ex.getExitCode(), messages.toString());
        }
        String all = String.join("\n", messages);
        assertTrue(all.contains("FRAGMENT_STDOUT [localhost:" + PORT + "] fragment ran with [0]"), all);
        assertTrue(all.contains("FRAGMENT_STDERR [localhost:" + PORT + "] fragment error output"), all);
        assertTrue(all.contains("DTM_OUTPUT INFO: Starting"), all);
    }

    /**
     * Every usage error must exit with 1 and print the expected text after the Usage error:
     * prefix.
     */
    private static void assertUsageError(String expected, String... args)
    {
        Run run = deploy(args);
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("Usage error: " + expected), run.output);
    }

    @Test
    void optionUsageErrors()
    {
        // Each case breaks one option rule: no target, both servicename and adminport, an unknown
        // or repeated option, a bad debug value, or options that conflict.
        assertUsageError("No target specified.", "adminport=" + PORT);
        assertUsageError(Constants.UsageServiceNameOrAdminPort, "servicename=x", "adminport=" + PORT,
            FRAGMENT);
        assertUsageError("Unrecognized option [bogus]", "adminport=" + PORT, "bogus=1", FRAGMENT);
        assertUsageError("Duplicate option specified.", "adminport=" + PORT, "adminport=1", FRAGMENT);
        assertUsageError("Invalid debug option [loud]", "adminport=" + PORT, "debug=loud", FRAGMENT);
        assertUsageError("The reset=true option is not allowed in combination", "adminport=" + PORT,
            "reset=true", "detach=true", FRAGMENT);
        // copytarget is refused with detach off, even for a jar target.
        assertUsageError("copytarget=true cannot be specified when detach=false",
            "adminport=" + PORT, "copytarget=true", "app.jar");
    }

    @Test
    void productParameterRules() throws IOException
    {
        // Mod has a single module file. Both has an .sbapp and an .ssql file with the same name,
        // which makes its module scope ambiguous.
        Path modules = Files.createDirectories(m_temp.resolve("rules/com/example"));
        Files.writeString(modules.resolve("Mod.sbapp"), "<application/>");
        Files.writeString(modules.resolve("Both.sbapp"), "<application/>");
        Files.writeString(modules.resolve("Both.ssql"), "select 1;");
        String cp = m_temp.resolve("rules").toString();
        String target = "com.example.Mod";

        // A configuration placed before the target is refused, because parameters are only taken
        // after it.
        assertUsageError("configuration parameter must appear after the deployment target.",
            "adminport=" + PORT, "-cp", cp, "configuration=a.conf", target);
        assertUsageError("The module scope name com.example.Both is ambiguous.", "adminport=" + PORT,
            "-cp", cp, "com.example.Both");
        // The parameters that follow the target are checked in turn: name=value form, an integer
        // port within range (70000 is above 65535), one value per name, the configuration file
        // suffix, no mixing of configuration kinds, one substitution source and a boolean suspend.
        assertUsageError("Parameters must be specified using <name>=<value> syntax: port",
            "adminport=" + PORT, "-cp", cp, target, "port");
        assertUsageError("The port parameter is not an integer value - ", "adminport=" + PORT,
            "-cp", cp, target, "port=abc");
        assertUsageError("The port parameter is out of range for a valid port number - ",
            "adminport=" + PORT, "-cp", cp, target, "port=70000");
        assertUsageError("port may only be specified once.", "adminport=" + PORT, "-cp", cp, target,
            "port=1", "port=2");
        assertUsageError(com.tibco.ep.dtm.deploy.Deploy.USAGE_UNSUPPORTED_CONFIGURATION_FILE_SUFFIX,
            "adminport=" + PORT, "-cp", cp, target, "configuration=a.txt");
        assertUsageError(com.tibco.ep.dtm.deploy.Deploy.USAGE_MIXED_CONFIGURATION_FILES,
            "adminport=" + PORT, "-cp", cp, target, "configuration=a.conf", "configuration=b.sbconf");
        assertUsageError(com.tibco.ep.dtm.deploy.Deploy.USAGE_ONLY_ONE_SUBSTITUTION,
            "adminport=" + PORT, "-cp", cp, target, "substitution=\"A=1\"", "substitutionfile=s.properties");
        assertUsageError("The suspend parameter does not have a value of true or false - maybe",
            "adminport=" + PORT, "-cp", cp, target, "suspend=maybe");
    }

    @Test
    void longOutputArrivesWholeThroughMultiPartReplies()
    {
        // The many argument makes the fragment print at least 3000 lines; prefix=false keeps each
        // line bare so whole lines can be matched.
        Run run = deploy("adminport=" + PORT, "prefix=false", "-cp", CLASSES, FRAGMENT, "many");
        assertEquals(0, run.exitCode, run.output);
        // Checks the first, a middle and the last checked line, each whole between newlines, so a
        // line split across reply parts would fail.
        for (int line : new int[] { 1, 1500, 3000 })
        {
            assertTrue(run.output.contains("\noutput line " + line + " of a long reply\n"), "line " + line);
        }
    }
}
