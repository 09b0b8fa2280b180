/*
 * Deploys a fragment from the command line to one or more nodes found by service discovery, starts
 * it on each node, and waits for it to finish. A constructor builds the Output, Options and
 * GlobalContext that every later step shares. run then calls initialize, which merges the options
 * file with the command line and discovers services. After that, deployApplication takes each node
 * through connection, a local file-system check, optional reset, optional cached-engine deploy,
 * deploy spec generation and loading, and start. Each node's DeployState carries results between
 * steps: from the reset step on, a node in ERROR is skipped, and the number of nodes left in ERROR
 * becomes the exit status.
 */
package com.lanbeto.platform.management;

import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
import com.tibco.ep.dtm.logging.LoggingCategories;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.dtm.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages fragment deployment.
 *
 * AdminClient deploys fragments to nodes, starts their execution on the
 * nodes and waits until execution on every node has completed.
 */

public class AdminClient {
    /**
     * Private support classes.
     */
    private class ResetThread extends Thread {
        /**
         * Node to reset.
         */
        private final Node m_node;
        /**
         * Output handler to use.
         */
        private final Output m_output;

        /**
         * Construct and initialize.
         *
         * @param node Node to reset
         * @param output Output to use
         */
        ResetThread(final Node node, final Output output) {
            // Both values are only stored here; the reset work happens in run, on the new thread,
            // once start is called.
            m_node = node;
            m_output = output;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Thread#run()
         */
        @Override
        public void run() {
            // Labels this thread as a reset thread named "RS:" plus the node's string form, so
            // output from parallel resets can be told apart.
            ThreadId.initialize("RS:" + m_node, ThreadId.ThreadType.RESET);
            // Any failure marks the node ERROR, so startNodes, loadDeploySpecs and the other later
            // steps skip it and numberOfNodeFailures counts it. InternalErrorException is reported
            // through print and the internal-error log; any other Throwable is reported as a
            // warning and logged to the deploy logger.
            try {
                // Reset node
                m_node.reset();
            } catch (InternalErrorException ex) {
                // Internal errors go to the plain print channel, while the Throwable branch below
                // uses warningPrint; in both cases the node then moves to ERROR.
                m_output.print("Reset of " + m_node + " failed: " + ex);
                LoggingHelpers.internalError(ex);
                // Setting ERROR here, before joinNodeResetThreads returns, is what lets
                // deployToCachedEngines and generateDeploySpecs skip this node on the main thread.
                m_node.setDeployState(Node.DeployState.ERROR);
            } catch (Throwable ex) {
                m_output.warningPrint("Reset of " + m_node + " failed: " + ex);
                LoggingHelpers.warn(DEPLOY_LOGGER, ex);
                m_node.setDeployState(Node.DeployState.ERROR);
            }
        }
    }

    /**
     * Private support classes.
     */
    private class CleanupThread extends Thread {
        /**
         * Node to clean up.
         */
        private final Node m_node;
        /**
         * Output handler to use.
         */
        private final Output m_output;

        /**
         * Constructor.
         *
         * @param node Node to clean
         * @param output Output handler
         */
        CleanupThread(final Node node, final Output output) {
            // Only stored; cleanup runs in run once terminate starts the thread.
            m_node = node;
            m_output = output;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Thread#run()
         */
        @Override
        public void run() {
            // Labels the thread "C:" plus the node, so each node's cleanup output can be told
            // apart when terminate runs them in parallel.
            ThreadId.initialize("C:" + m_node, ThreadId.ThreadType.CLEANUP);
            m_output.debugPrint("CleanupThread: starting up ...");
            // Unlike a reset failure, a cleanup failure never changes the node's DeployState; it
            // is only reported, because terminate just waits for cleanup and does not read a
            // result.
            try {
                // Clean up the node.
                m_node.cleanup();
            } catch (FatalError ex) {
                // A FatalError is shown only at debug level, and its full stack trace, built by
                // throwableToString, is written at trace level to the deploy logger.
                m_output.debugPrint("cleanup failed: " + ex);
                DEPLOY_LOGGER.trace(LoggingHelpers.throwableToString(ex, true, null));
            } catch (InternalErrorException ex) {
                // InternalErrorException is the one cleanup failure printed at normal output
                // level, then routed to the internal-error log.
                m_output.print("cleanup failed: " + ex);
                LoggingHelpers.internalError(ex);
            } catch (Throwable ex) {
                // Any other Throwable is kept to debug output and debug logging, so cleanup during
                // shutdown stays quiet unless debugging is enabled.
                m_output.debugPrint("cleanup failed: " + ex);
                LoggingHelpers.debug(DEPLOY_LOGGER, ex);
            }
        }
    }

    /**
     * Shutdown hook body registered by addShutdownHook; the JVM runs it on its own thread at exit,
     * and it cleans up every node by calling terminate.
     */
    private class OnExit extends Thread {
        /**
         * Thread label passed to ThreadId for the shutdown thread.
         */
        private static final String CLEANUP_ID = "cleanup";

        @Override
        public void run() {
            // Labels the JVM's shutdown thread before anything is printed from it.
            ThreadId.initialize(CLEANUP_ID, ThreadId.ThreadType.CLEANUP);
            m_output.debugPrint("OnExit: starting up ...");
            // Every Throwable from terminate is caught and logged here so the hook finishes and
            // still prints its closing message rather than ending with an exception.
            try {
                terminate();
            } catch (InternalErrorException ex) {
                LoggingHelpers.internalError(ex);
            } catch (Throwable ex) {
                LoggingHelpers.error(DEPLOY_LOGGER, ex);
            }

            // Reached after terminate returns or throws, since both catch blocks only log.
            m_output.verbosePrint("OnExit: all done.");
        }
    }

    /**
     * Shared by the inner thread classes and main for deploy logging; the category name comes from
     * the LoggingCategories deploy entry.
     */
    private static final Logger DEPLOY_LOGGER = LoggerFactory.getLogger(LoggingCategories.DTM.Deploy.toString());

    /**
     * Shared context built from the same Output and Options as the fields below; it supplies node
     * services, target files and the nap used while polling.
     */
    GlobalContext m_context;

    /**
     * Array of node objects which represent the target nodes.
     */
    private Node[] m_nodes;

    /**
     * Contains handling details for output-related methods.
     */
    private final Output m_output;

    /**
     * Contains handling details for deployment options.
     */
    private final Options m_options;

    /**
     * Target value that prints usage and exits through Utils.exitSuccess instead of deploying.
     */
    private final static String _HELP_COMMAND = "help";
    /**
     * Thread label used for the main thread by every constructor and by run.
     */
    private final static String _ADMIN_CLIENT_ID = "Main";

    /**
     * Target value that prints only the version string; package-visible, unlike the help name.
     */
    static final String VERSION_COMMAND = "version";

    /**
     * Constructor.
     *
     * @param notifier Message notifier used for output
     */
    public AdminClient(final IMessageNotifier notifier) {
        // Labels the constructing thread before anything is printed. The objects must be built in
        // this order: Options takes the Output, and GlobalContext takes both.
        ThreadId.initialize(_ADMIN_CLIENT_ID, ThreadId.ThreadType.MAIN);
        // Create output object
        m_output = new Output(notifier);
        // Create options store
        m_options = new Options(m_output);
        // Create global context
        m_context = new GlobalContext(m_output, m_options);
    }

    /**
     * Constructor.
     */
    AdminClient() {
        // Same setup as the public constructor, but Output is built without a notifier.
        ThreadId.initialize(_ADMIN_CLIENT_ID, ThreadId.ThreadType.MAIN);
        // Create output object
        m_output = new Output();
        // Create options store
        m_options = new Options(m_output);
        // Create global context
        m_context = new GlobalContext(m_output, m_options);
    }

    /**
     * Constructor.
     *
     * @param notifier Message notifier used for output
     * @param propertiesFile Properties passed to the options store
     */
    AdminClient(final IMessageNotifier notifier,
            final String propertiesFile) {
        // Same setup, except that Options also receives the properties file argument.
        ThreadId.initialize(_ADMIN_CLIENT_ID, ThreadId.ThreadType.MAIN);
        // Create output object
        m_output = new Output(notifier);
        // Create options store
        m_options = new Options(m_output, propertiesFile);
        // Create global context
        m_context = new GlobalContext(m_output, m_options);
    }

    /**
     * Starting point for deploy tool.
     *
     * @param args
     *            Command line arguments
     */
    public static void main(final String[] args) throws Throwable {
        // Logging is initialized before the client is built, because the constructors and the
        // catch blocks below both log.
        LoggingManager.initLogging();
        // Each failure is logged, internal errors through the internal-error helper and everything
        // else at error level on the deploy logger, then rethrown, so main still ends abnormally.
        try {
            AdminClient deployTool = new AdminClient();
            deployTool.run(args);
        } catch (InternalErrorException ex) {
            LoggingHelpers.internalError(ex);
            throw ex;
        } catch (Throwable ex) {
            LoggingHelpers.error(DEPLOY_LOGGER, ex);
            throw ex;
        }
    }

    /**
     * Full tool run: initialize, then deploy and wait. A nonzero result is the number of failed
     * nodes and is passed to Utils.exit; zero simply returns.
     */
    public void run(String[] args) {
        // Labels the thread that calls run, which need not be the one that built this client.
        ThreadId.initialize(_ADMIN_CLIENT_ID, ThreadId.ThreadType.MAIN);

        // Initialize from saved options and command line.
        initialize(args);

        // Deploy fragment
        int result = deployApplication();
        // Execution is complete.
        m_output.debugPrint("fragment complete");

        // For example, if one of three nodes ends in ERROR, deployApplication returns 1 and
        // Utils.exit(1) is called; when all succeed nothing is called.
        if (0 != result) {
            Utils.exit(result);
        }
    }

    /**
     * Create and initialize objects for fragment deployment.
     * 
     * Default user home location used.
     *
     * @param args
     *            Command line arguments.
     *
     */
    void initialize(final String[] args) {
        // Uses the user.home system property as the directory passed to readOptionsFile.
        initialize(System.getProperty("user.home"), args);
    }

    /**
     * Create and initialize objects for fragment deployment.
     * 
     * @param homeDirectory
     *            Directory from which the options file is read.
     * @param args
     *            Command line arguments.
     *
     */
    void initialize(final String homeDirectory, final String[] args) {
        // Check for exclusion of options file.
        m_options.checkForIgnoreOptionsFile(args);

        // Read saved deploy options from user's home directory.
        m_options.readOptionsFile(homeDirectory);

        // Parse command line arguments.
        m_options.parseArgs(args);

        // Check for help
        if (m_options.getTarget().equals(_HELP_COMMAND)) {
            // Help and version are checked after parsing but before processParameters and
            // discoverServices are called.
            displayHelp();
            Utils.exitSuccess();
        }

        // Check for version
        if (m_options.getTarget().equals(VERSION_COMMAND)) {
            // The target equals "version" here, and only the version string from Options is
            // printed.
            displayVersion();
            Utils.exitSuccess();
        }

        // The order above matters. The ignore flag is checked in args before the file is read, so
        // it can suppress reading; the file is read before the command line is parsed, so
        // arguments are applied after file values. Parameters are then processed and services
        // discovered for createNodes to use.
        m_options.processParameters();

        // Fills the context's node service list, which createNodes reads; with an assert-enabled
        // JVM, an empty list fails the assert there.
        m_context.discoverServices();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Arrays.toString gives "null" when m_nodes is not yet set, for instance before
        // createNodes runs.
        return "AdminClient [m_context="
                + m_context + ", m_nodes=" + Arrays.toString(m_nodes)
                + ", m_output=" + m_output + ", m_options=" + m_options + "]";
    }

    /**
     * Deploy fragment on designated nodes. All deployment methods called from
     * here.
     *
     * @return Number of nodes that failed
     */
    private int deployApplication() {
        // When displayVersion is enabled, an info banner is printed with the tool version and the
        // local time at start, taken from Calendar.getInstance().
        if (m_options.getDisplayVersion()) {
            Calendar now = Calendar.getInstance();
            String nowStr = now.getTime().toString();
            m_output.infoPrint("Deploy tool version: [" + m_options.getVersion() + "] starting at [" + nowStr + "]");
        }

        // The target property is a required parameter.
        assert m_options
                .isVmOptionSet("-Dcom.lanbeto.platform.component.target.name=") : m_options;

        // Runs after the version banner; prints nothing when the debug level is NONE.
        debugPrintParameters();

        // Set the exit handling
        addShutdownHook();

        // Create nodes for the discovered services
        createNodes();

        // Connect to each node.
        connectNodes();

        // Ensure nodes are running locally on the same file system
        validateNodesAreLocal();

        // Process application parameters.
        processApplicationParameters();

        // Load target files
        loadTargetFiles();

        // Reset nodes (if requested).
        nodeReset();

        // Deploy to cached engines
        deployToCachedEngines();

        // Generate deploy spec
        generateDeploySpecs();

        // Load deploy spec on nodes.
        loadDeploySpecs();

        // Tell nodes to start fragment.
        startNodes();

        // Wait until nodes complete running the fragment.
        return waitForCompletion();
    }

    /**
     * Process the application parameters.
     */
    private void processApplicationParameters() {
        // Runs after validateNodesAreLocal and before loadTargetFiles in deployApplication.
        m_options.processApplicationParameters();
    }

    /**
     * Load the target files.
     */
    void loadTargetFiles() {
        // Delegates to the context's TargetFiles, the same object returned by getTargetFiles.
        m_context.getTargetFiles().loadTargetFiles();
    }

    /**
     * Add shutdown hook, which gets called when tool is killed.
     */
    void addShutdownHook() {
        // A new OnExit is registered on each call; at JVM exit it runs terminate, which cleans up
        // every node in m_nodes.
        Runtime.getRuntime().addShutdownHook(new OnExit());
    }

    /**
     * Create node objects for target.
     *
     * Creates a Node object for each discovered node service.
     */
    private void createNodes() {
        // One Node is built per discovered service, in list order, so m_nodes[i] corresponds to
        // services.get(i).
        ArrayList<NodeService> services = m_context.getNodeServices();

        int numServices = services.size();
        // With assertions enabled, an empty discovery result stops here and the client state is
        // shown in the message; otherwise m_nodes becomes a zero-length array.
        assert numServices != 0 : this;

        // Replaces any earlier array; every later step iterates this array.
        m_nodes = new Node[numServices];

        for (int i = 0; i < numServices; i++) {
            NodeService service = services.get(i);
            m_output.verbosePrint("Create node class for "
                    + service.name
                    + ", "
                    + service.address);
            // Each node gets the shared context, so all nodes use the same Output and Options.
            m_nodes[i] = new Node(m_context, service);
        }
    }

    /**
     * Connect to each node.
     */
    private void connectNodes() {
        // Every node is connected in array order, with no ERROR check, because every node is newly
        // created here.
        for (Node node : m_nodes) {
            node.connect();
        }
    }

    /**
     * Requires every node to share the client's file system: a temporary file is created locally,
     * and each node is asked whether it can read it. The first node that cannot ends the run
     * through die, as does a failure to create the file.
     */
    private void validateNodesAreLocal() {
        // Declared outside the try so the finally block can delete the file even after die or an
        // IOException.
        File tmpFile = null;
        try {
            tmpFile = createTempFile();
            for (Node node : m_nodes) {
                // Runs after connectNodes, since canReadFile asks the connected node.
                if (!node.canReadFile(tmpFile)) {
                    m_output.die("Node " + node
                            + " can not see the local file system."
                            + " Deploy to remote nodes is not supported.");
                }
            }
        } catch (IOException e) {
            // Reached when neither the system temp directory nor the working directory accepts the
            // file.
            m_output.die("Initialization failure " + e);
        } finally {
            // The file is deleted as soon as the check ends; the deleteOnExit registered in
            // createTempFile only matters if this delete does not run.
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
    }

    /**
     * Create a tmp file which can be used to test if the node is
     * running on the local file system.
     * 
     * @return The file created. This file is marked for deletion on exit.
     * @throws IOException
     */
    private File createTempFile() throws IOException {
        /*
         * The JVM's default tmp directory is used. If this is not writeable,
         * instead try the cwd.
         */
        File tmpFile = null;
        // A random UUID string is used as the prefix, so concurrent runs get distinct names. A
        // null suffix makes File.createTempFile use ".tmp".
        try {
            tmpFile = File.createTempFile(UUID.randomUUID().toString(), null);
        } catch (IOException ex) {
            m_output.debugPrint("Trying cwd, couldn't create tmpFile in system"
                    + " tmp dir: " + ex);
            // Fallback to the current working directory; if this also fails, its IOException
            // reaches validateNodesAreLocal, which reports it through die.
            tmpFile = File.createTempFile(UUID.randomUUID().toString(), null, new File("."));
        }
        // Registered for deletion at JVM exit as a second route in case the caller's delete does
        // not run.
        tmpFile.deleteOnExit();
        return tmpFile;
    }

    /**
     * Reset the node if the user has requested it.
     */
    private void nodeReset() {
        // Initiate node reset, if requested.
        if (!m_options.getReset()) {
            // Without the reset option, nodes go straight to cached-engine deploy and spec
            // generation.
            return;
        }

        // Holds reset thread object for each node.
        ArrayList<ResetThread> resetThreads = new ArrayList<ResetThread>();

        // Prepare to reset nodes.
        startNodeResetThreads(resetThreads);

        // Wait for reset to complete on nodes.
        joinNodeResetThreads(resetThreads);
    }

    /**
     * Start the reset threads for the nodes.
     *
     * @param resetThreads
     *            List to which the started reset threads are added.
     */
    private void startNodeResetThreads(final ArrayList<ResetThread> resetThreads) {
        // A thread is started for each node not already in ERROR, so resets run in parallel; only
        // started threads are added to the list that joinNodeResetThreads waits on.
        for (Node node : m_nodes) {
            if (node.getDeployState() == Node.DeployState.ERROR) {
                m_output.verbosePrint("Node "
                        + node.getName()
                        + " in ERROR state,"
                        + " skipping reset");
            } else {
                // Each thread gets the shared Output; a failed reset marks its own node ERROR from
                // that thread.
                ResetThread resetThread = new ResetThread(node, m_output);
                resetThread.start();
                resetThreads.add(resetThread);
            }
        }
    }

    /**
     * Join the node reset threads.
     *
     * @param resetThreads
     *            Threads to join.
     */
    private void joinNodeResetThreads(final ArrayList<ResetThread> resetThreads) {

        // Joins in list order, so this returns only when every reset thread has ended. An
        // interrupted join moves on to the next thread without waiting for that one.
        for (ResetThread resetThread : resetThreads) {
            try {
                resetThread.join();
            } catch (InterruptedException ex) {
                /* ignore */
            }
        }
    }

    /**
     * Start the nodes.
     */
    private void startNodes() {
        // Runs after loadDeploySpecs, and starts each node not in ERROR.
        for (Node node : m_nodes) {
            if (node.getDeployState() == Node.DeployState.ERROR) {
                m_output.verbosePrint("Node "
                        + node.getName()
                        + " in ERROR state,"
                        + " skipping JVM start");
            } else {
                // Mark the node as started
                node.setDeployState(Node.DeployState.STARTED);
                // STARTED is set before start() is called, so any state start() itself records,
                // such as ERROR, is not overwritten afterwards. waitForNodes treats STARTED as
                // still running.
                node.start();
            }
        }
    }

    /**
     * Deploy to each node's cached engine if the user has requested it.
     */
    private void deployToCachedEngines() {
        // Deploy to cached engines, if requested.
        if (!m_options.getCachedEngine()) {
            // Without the cached-engine option this step is skipped entirely.
            return;
        }
        // Nodes that failed reset are in ERROR and are skipped here, as in each later per-node
        // step.
        for (Node node : m_nodes) {
            if (node.getDeployState() == Node.DeployState.ERROR) {
                m_output.verbosePrint("Node "
                        + node.getName()
                        + " in ERROR state,"
                        + " skipping deploy to cached engines");
            } else {
                node.deployToCachedEngine();
            }
        }
    }

    /**
     * Builds a deploy spec on each node not in ERROR; loadDeploySpecs then loads it on the same
     * nodes, unless generation moves a node to ERROR.
     */
    private void generateDeploySpecs() {
        for (Node node : m_nodes) {
            if (node.getDeployState() == Node.DeployState.ERROR) {
                m_output.verbosePrint("Node "
                        + node.getName()
                        + " in ERROR state,"
                        + " skipping deploy spec generation");
            } else {
                // Runs after any reset and cached-engine deploy have finished on all nodes, since
                // nodeReset joins its threads first.
                node.generateDeploySpec();
            }
        }
    }

    /**
     * Wait for the fragment to complete.
     */
    private int waitForCompletion() {
        // Wait for nodes to complete running the fragment.
        waitForNodes();

        // Return the code to be used as the exit status.
        return numberOfNodeFailures();
    }

    /**
     * Wait for nodes to complete running the fragment.
     */
    private void waitForNodes() {
        // The array is copied into a list so finished nodes can be removed while m_nodes keeps
        // every node for numberOfNodeFailures.
        ArrayList<Node> nodes = new ArrayList<Node>();
        Collections.addAll(nodes, m_nodes);

        // Monitor each node until it has completed.
        while (nodes.size() != 0) {
            // Removal goes through the iterator, which is the only way to remove from the list
            // during iteration without a ConcurrentModificationException.
            Iterator<Node> nodeIterator = nodes.iterator();
            while (nodeIterator.hasNext()) {
                Node node = nodeIterator.next();
                // Nodes skipped earlier because of ERROR count as completed on the first pass.
                if (nodeCompleted(node)) {
                    m_output.verbosePrint("Node " + node + " completed.");
                    nodeIterator.remove();
                    // If exitOnFailure, check for fragment error on node and
                    // exit early
                    if (node.getDeployState() == Node.DeployState.ERROR && m_options.getExitOnFailure()) {
                        return;
                    }
                }
            }

            // Yield before checking the status of the node again
            if (nodes.size() != 0) {
                // Pauses between passes through the context's nap with 500, but only while some
                // node is still running, so the last pass returns without sleeping.
                m_context.nap(500);
            }
        }
    }

    /**
     * Determine how many nodes encountered errors during execution.
     */
    private int numberOfNodeFailures() {

        // Counts only nodes in ERROR at the moment it is called. For example, states STOPPED,
        // ERROR and DETACHED give 1, which run passes to Utils.exit.
        int numErrors = 0;
        for (Node node : m_nodes) {
            Node.DeployState state = node.getDeployState();
            if (state == Node.DeployState.ERROR) {
                numErrors++;
            }
        }

        return numErrors;
    }

    /**
     * Determine if the node has halted due to an error, has detached, or
     * has otherwise stopped.
     *
     * @param node
     *            Node to check
     * @return True if node execution has completed, false if execution is
     *         still in progress
     */
    private boolean nodeCompleted(final Node node) {
        // STOPPED, DETACHED and ERROR are the end states; any other state, including STARTED,
        // keeps the node in the polling list.
        boolean completed = false;
        Node.DeployState state = node.getDeployState();

        if ((state == Node.DeployState.STOPPED)
                || (state == Node.DeployState.DETACHED)
                || (state == Node.DeployState.ERROR)) {
            completed = true;
        }

        return completed;
    }

    /**
     * Instructs each node to load the previously created deploy spec
     */
    private void loadDeploySpecs() {
        // Only nodes not in ERROR load their spec; start follows only after every node has been
        // handled here.
        for (Node node : m_nodes) {
            if (node.getDeployState() == Node.DeployState.ERROR) {
                m_output.verbosePrint("Node "
                        + node.getName()
                        + " in ERROR state,"
                        + " skipping deploy spec loading");
            } else {
                node.loadDeploySpec();
            }
        }
    }

    /**
     * Perform node cleanup on all nodes and wait for it to complete.
     */
    public void terminate() {
        // Cleans up every node in m_nodes, whatever its DeployState, with one thread per node so
        // the cleanups run in parallel.
        ArrayList<CleanupThread> cleanupThreads = new ArrayList<CleanupThread>();

        m_output.verbosePrint("terminate called");

        // Clean up each node.
        for (Node node : m_nodes) {
            // Nodes in ERROR are cleaned too; cleanup failures are only reported by the thread and
            // change no state.
            CleanupThread cleanupThread = new CleanupThread(node, m_output);
            cleanupThread.start();
            cleanupThreads.add(cleanupThread);
        }

        // Waits for each cleanup thread in start order; an interrupted join moves on without
        // waiting for that thread.
        for (CleanupThread cleanupThread : cleanupThreads) {
            try {
                cleanupThread.join();
            } catch (InterruptedException ex) {
                // ignore
            }
        }

        // Printed after every join has returned or been interrupted.
        m_output.verbosePrint("terminate complete");
    }

    /**
     * Reads the options through the context rather than the m_options field.
     */
    Options getOptions() {
        return m_context.getOptions();
    }

    /**
     * Reads the output handler through the context rather than the m_output field.
     */
    Output getOutputHandler() {
        return m_context.getOutputHandler();
    }

    /**
     * Package-visible access to the same TargetFiles that loadTargetFiles loads.
     */
    TargetFiles getTargetFiles() {
        return m_context.getTargetFiles();
    }

    /**
     * Display usage information.
     */
    private void displayHelp() {
        // Usage is printed in three parts: the fixed header with the target usage from Options
        // appended, then the application parameters usage from Options, then the fixed option
        // reference and examples.
        m_output.print("\n"
                + "\tFragment deploy tool.\n"
                + "\n"
                + "\t\tjava [local JVM options] -jar deploy.jar \\\n"
                + "\t\t\t[options] <target> [fragment parameters]\n"
                + "\n"
                + "\t\tjava [local JVM options] -jar deploy.jar help\n"
                + "\n"
                + "\t\tjava [local JVM options] -jar deploy.jar version\n"
                + "\n"
                + "\tWhere [options] consist of Java options and node"
                + " options, and\n"
                + "\t<target> " + m_options.getTargetUsage());
        // Second of the three usage parts, supplied by Options.
        m_output.print(m_options.getApplicationParametersUsage());
        // Third usage part: option reference, TrustManagerFactory notes, examples and the options
        // file format.
        m_output.print(""
                + "\tAll [local JVM options] (options which begin with '-'"
                + " that are\n"
                + "\tspecified before the -jar flag) are applied to the local"
                + " JVM\n"
                + "\tthat executes the client. Any JVM options which appear"
                + " after the\n"
                + "\t-jar flag are sent to the node and are applied to the \n"
                + "\tJVM which hosts the fragment.\n"
                + "\n"
                + "\tJava options are prefixed by '-', and are applied to the\n"
                + "\tJava Virtual Machine used to execute the fragment.\n"
                + "\n"
                + "\tNode command-line options are of form 'name'='value'.\n"
                + "\n"
                + "\tThe supported node command-line options are:\n"
                + "\n"
                + "\tOption Name\tDescription\n"
                + "\t-----------\t--------------------------------------------\n"
                + "\tadminport\tThe [adminport] of the node that should\n"
                + "\t\t\tbe used to run the fragment.\n"
                + "\n"
                + "\tbuildtype\tThe type of binaries to use in the JVM deployed\n"
                + "\t\t\tto run the fragment. May be PRODUCTION or DEVELOPMENT\n"
                + "\t\t\tIf not specified the binaries will be the same as the\n"
                + "\t\t\tdeployment node.\n"
                + "\n"
                + "\tdebug\t\tThe level of diagnostic output required. One of\n"
                + "\t\t\tthe following values:\n"
                + "\t\t\tenable: High-level description of client activity.\n"
                + "\t\t\tverbose: Detailed description of client activity.\n"
                + "\t\t\tdisable: No diagnostic output required (default).\n"
                + "\n"
                + "\tdiscoveryport\tPort to use for service discovery (default: 54321).\n"
                + "\n"
                + "\tdiscoveryhosts\tA comma separated list of host names to use\n"
                + "\t\t\tto select which network + interfaces gets used for\n"
                + "\t\t\tsending the discovery request.\n"
                + "\t\t\tThe default uses the system's host name.\n"
                + "\n"
                + "\tdiscoverytimeout  The number of seconds to wait while\n"
                + "\t\t\tresolving [servicename] with discovery. Sub-second\n"
                + "\t\t\tprecision is supported (example 1.25). Default: 1\n"
                + "\n"
                + "\tdisplayversion\tA boolean flag indicating whether the\n"
                + "\t\t\tversion information should be displayed (default: true).\n"
                + "\n"
                + "\tenginename\tThe name to assign to the engine which hosts\n"
                + "\t\t\tthe fragment.  Engine names can only include the\n"
                + "\t\t\tcharacters a-zA-Z0-9_-.$. Deployment of the fragment\n"
                + "\t\t\tfails if an engine already exists with this name\n"
                + "\t\t\t(default: a unique generated name).\n"
                + "\n"
                + "\texitonfailure\tExit if the fragment fails on any node\n"
                + "\t\t\thosting the fragment (default: false).\n"
                + "\n"
                + "\thostname\tThe [hostname] hosting the node that should\n"
                + "\t\t\tbe used to run the fragment (default: localhost).\n"
                + "\n"
                + "\tignoreoptionsfile A boolean flag which can override the\n"
                + "\t\t\treading of the client configuration file\n"
                + "\t\t\t(default: false).\n"
                + "\n"
                + "\tkeepaliveseconds The number of seconds that the node should\n"
                + "\t\t\twait before terminating a deployed fragment when\n"
                + "\t\t\tconnectivity between the node and the deploy\n"
                + "\t\t\ttool is lost (default: 60).\n"
                + "\n"
                + "\tnodecleanup\tA boolean flag indicating whether the generated\n"
                + "\t\t\tfiles for this JVM should be removed and whether full\n"
                + "\t\t\tcleanup should occur after a failure (default: true).\n"
                + "\n"
                + "\tnodedebug\tThe level of node diagnostic output\n"
                + "\t\t\trequired. One of the following values:\n"
                + "\t\t\tenable: Enable tracing of node activity.\n"
                + "\t\t\tdisable: No diagnostics required (default).\n"
                + "\n"
                + "\tnodedebugfilter\tInternal. Hexadecimal value.\n"
                + "\n"
                + "\tnodedebugpause\tInternal. Boolean value.\n"
                + "\n"
                + "\tpassword\tThe [password] to use when authenticating the\n"
                + "\t\t\t[username] during the connection to the node.\n"
                + "\n"
                + "\tprefix\t\tA boolean flag indicating whether fragment\n"
                + "\t\t\toutput should be prefixed with [node.name]\n"
                + "\t\t\t(default: true).\n"
                + "\n"
                + "\tremotedebug\tIf <value> is 'true', require the JVM hosting the\n"
                + "\t\t\tfragment to enable remote debugging (default:\n"
                + "\t\t\tfalse for PRODUCTION nodes, true for DEVELOPMENT nodes).\n"
                + "\n"
                + "\tremotedebugport\tThe debugger agent port, to be used by the\n"
                + "\t\t\tJVM to listen for remote debugger clients (default:\n"
                + "\t\t\trandomly chosen by the JVM).\n"
                + "\n"
                + "\treset\t\tThis option, when given a value of 'true', requests\n"
                + "\t\t\tthat all Java objects on the node be deleted before\n"
                + "\t\t\tthe fragment begins execution (default: false).\n"
                + "\n"
                + "\tschedulerpolicy\tThe Scheduling policy and priority for\n"
                + "\t\t\tthe JVM process. The syntax is \"policy:priority\". The\n"
                + "\t\t\tvalid values for the policy are SCHED_FIFO, SCHED_RR,\n"
                + "\t\t\tand SCHED_OTHER. The valid range for priority depends\n"
                + "\t\t\ton the policy; for Linux the valid values for\n"
                + "\t\t\tSCHED_FIFO and SCHED_RR are 1 - 99. See the man page\n"
                + "\t\t\tpage for sched_setscheduler(2) for more information.\n"
                + "\n"
                + "\tservicename\tThe [servicename] of the target nodes to be\n"
                + "\t\t\tused to run the fragment. This option may be used\n"
                + "\t\t\tinstead of [adminport] and [hostname].\n"
                + "\n"
                + "\tshutdowntimeoutseconds\tThe maximum number of seconds to\n"
                + "\t\t\twait for the JVM to shutdown after a shutdown has\n"
                + "\t\t\tbeen initiated (default: 60).\n"
                + "\n"
                + "\tsuspend\t\tIf <value> is 'true', require the JVM to suspend\n"
                + "\t\t\texecution before main() is called during remote\n"
                + "\t\t\tdebugging. This option only applies if remotedebug=true\n"
                + "\t\t\tis specified (default:false).\n"
                + "\n"
                + "\tusername\tThe [username] to use when connecting to the\n"
                + "\t\t\tnode. The specified value must identify a\n"
                + "\t\t\tprincipal with administrative privileges on the\n"
                + "\t\t\tgiven node.\n"
                + "\n"
                + "\tThe node which is to host the fragment must be specified\n"
                + "\tvia either the [servicename] or [hostname]/[adminport] options.\n"
                + "\tAll other parameters are optional.\n"
                + "\n"
                + "\tThe fragment executes in a new JVM created on the\n"
                + "\tnode. The deploy tool monitors the execution of the fragment,\n"
                + "\tand displays any standard output or error emitted by the fragment.\n"
                + "\tThe fragment resources are copied to the node\n"
                + "\tso they can execute locally on the node.\n"
                + "\n"
                + "\tWhen the fragment completes execution, the deploy tool displays\n"
                + "\tthe exit code of the fragment, and terminates.\n"
                + "\n"
                + "\tThe deploy tool uses SSL connections to nodes,\n"
                + "\tand consequently requires an SSL TrustManagerFactory. By default,\n"
                + "\tthe client uses a 'SunX509' TrustManagerFactory. If that algorithm\n"
                + "\tis not supported by your JRE, you may specify an alternate one via\n"
                + "\tthe following system property:\n"
                + "\t\n"
                + "\t\tssl.TrustManagerFactory.algorithm\n"
                + "\t\n"
                + "\tThe algorithm specified via the above property must reference a\n"
                + "\tTrustManagerFactory which exists in your JRE, and supports\n"
                + "\tstorage and management of X.509v3 credentials.\n"
                + "\t\n"
                + "\tUsage Examples:\n"
                + "\n"
                + "\tThe following command executes a class named 'test.myclass' in a\n"
                + "\tnode named 'dino', searching for the 'test.myclass' \n"
                + "\tclass in the /my/classes directory:\n"
                + "\n"
                + "\t\tjava -jar deploy.jar -cp /my/classes \\\n"
                + "\t\t\tservicename=dino test.myclass\n"
                + "\n"
                + "\tThe following command executes the fragment contained\n"
                + "\tin the JAR file 'myapp.jar' in a node named 'dino':\n"
                + "\n"
                + "\t\tjava -jar deploy.jar servicename=dino myapp.jar\n"
                + "\n"
                + "\tThe following command executes the same fragment,\n"
                + "\tand requests that remote debugging be enabled for that\n"
                + "\tfragment:\n"
                + "\n"
                + "\t\tjava -jar deploy.jar servicename=dino \\\n"
                + "\t\t\tremotedebug=true myapp.jar\n"
                + "\n"
                + "\tThe JVM hosting the above fragment will start a Java\n"
                + "\tVirtual Machine Tools Interface (JVMTI) debugger agent\n"
                + "\twhich will listen for remote debugger (jdb) clients.\n"
                + "\n"
                + "\tThe following command deploys an fragment where the node\n"
                + "\thas the same working directory and classpath as the client:\n"
                + "\n"
                + "\t\tjava -jar deploy.jar servicename=dino \\\n"
                + "\t\t\t-cp /path1:/path2 myapp.jar\n"
                + "\n"
                + "\tThe above command will insure the node JVM that is started\n"
                + "\thas the same working directory as the client. It also has\n"
                + "\tnode directly search for classes using /path1:/path2 instead of\n"
                + "\tasking for the client to copy the classes to the node.\n"
                + "\tThis allows Java test fragments that reference relative paths\n"
                + "\tfor files and resources to run without code changes.\n"
                + "\n"
                + "\tThe following command specifies an alternate TrustManagerFactory\n"
                + "\tto be used by the client:\n"
                + "\n"
                + "\t\tjava -Dssl.TrustManagerFactory.algorithm=PKIX \\\n"
                + "\t\t\t-jar deploy.jar servicename=dino myapp.jar\n"
                + "\n"
                + "\tOption File Support\n"
                + "\t-------------------\n"
                + "\tThe deploy tool supports a user-specific option file, which\n"
                + "\tis read at startup time. The contents of the file may be used\n"
                + "\tto specify deploy tool options.\n"
                + "\n"
                + "\tThe name and location of the file is as follows:\n"
                + "\n"
                + "\t\t<user home directory>/.dtm/options\n"
                + "\n"
                + "\tThe client makes no assumptions as to the existence of the \n"
                + "\tabove directory/file.\n"
                + "\n"
                + "\tIt is recommended that file permissions on the options\n"
                + "\tfile grant read/write access only to the file owner,\n"
                + "\tto ensure user-specific confidentiality of its contents.\n"
                + "\n"
                + "\tThe contents of the file must consist of platform-independent\n"
                + "\tline-based ASCII text, using the following syntax:\n"
                + "\n"
                + "\t\t#\n"
                + "\t\t# any line starting with '#' is ignored\n"
                + "\t\t#\n"
                + "\t\t# each option is specified on a separate line, as follows:\n"
                + "\t\t#\n"
                + "\t\t<option name> = <option value>[newline]\n"
                + "\n"
                + "\tThe options may be any of the command-line options \n"
                + "\tdescribed above. Setting an option in the options file\n"
                + "\tis equivalent to specifying the option on the command-line.\n"
                + "\n"
                + "\tIn addition to all the command-line options, the option\n"
                + "\tfile may also contain the following options:\n"
                + "\n"
                + "\t\tjvmoptions = <JVM options>\n"
                + "\n"
                + "\tThe option value is treated as a set of JVM options which are\n"
                + "\tapplied to the JVM which will host the fragment.\n"
                + "\n"
                + "\tThe following example file specifies options used to\n"
                + "\ttarget a given user's client requests to a specific node:\n"
                + "\n"
                + "\t\t#\n"
                + "\t\t# options - my options\n"
                + "\t\t#\n"
                + "\t\tservicename = sandbox\n"
                + "\t\tusername = fred\n"
                + "\t\tpassword = dino\n"
                + "\t\tjvmoptions = -Duser.country=US\n"
                + "\n"
                + "\tWith the above file in a given user's home directory, the user\n"
                + "\tmay invoke the deployment tool with no parameters, as follows:\n"
                + "\n"
                + "\t\tjava -jar deploy.jar\n"
                + "\n"
                + "\tThe deployment tool will connect to the [sandbox] node, and\n"
                + "\tauthenticate the connection using principal [fred] with a\n"
                + "\ttext credential value of [dino].\n");
    }

    /**
     * Prints only the version string from Options, with no banner or timestamp, unlike the
     * displayVersion banner in deployApplication.
     */
    private void displayVersion() {
        // Called from initialize when the target is "version", before discovery runs.
        m_output.print(m_options.getVersion());
    }

    /**
     * Print fragment deployment parameters.
     */
    private void debugPrintParameters() {

        // Short-circuit if output disabled
        if (m_options.getDebugLevel() == Output.DebugLevel.NONE) {
            // Returns before anything is printed when the debug level is NONE.
            return;
        }

        // Reports the java.version system property of the JVM running the client, which may differ
        // from the JVM started on the node.
        m_output.debugPrint("Deploy tool JVM version: ["
                + System.getProperty("java.version") + "]");

        // Then Options prints its own values, after the client JVM version line.
        m_options.debugPrintOptions();
    }

}
