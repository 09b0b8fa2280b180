/*
 * Drives one remote node through the deploy lifecycle over a coordinator connection. The main
 * thread calls the stages in order: connect, an optional reset, a cached-engine attempt, then
 * generating and loading the deploy specification. The node object, as a thread, then starts the
 * engine and polls its output and exit status until it stops, detaches, fails or is asked to stop.
 * Each stage asserts the deploy state it expects and records a FatalError as ERROR instead of
 * rethrowing, so callers inspect getDeployState after each call. The deploy state and the stop
 * flag are shared between the main and node threads through synchronized accessors, and cleanup
 * joins the node thread before it unloads, removes artifacts and closes the connection.
 */
package com.lanbeto.platform.management;

import com.lanbeto.platform.management.protocol.Message;
import com.lanbeto.platform.management.protocol.Protocol;
import com.lanbeto.platform.management.protocol.Request;
import com.lanbeto.platform.management.protocol.Response;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
import com.tibco.ep.dtm.logging.LoggingCategories;
import com.tibco.ep.dtm.logging.LoggingHelpers;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that deploys and runs an application fragment on a
 * remote engine.  Each node is assigned its own thread that can execute
 * in parallel with other nodes.
 */

class Node extends Thread
{
    /**
     * Plugin command words for Requests: TARGET is always the first Request argument and one of
     * the others is the second.
     */
    enum Command
    {
        TARGET("jvm"),
        GENERATE_DEPLOY_SPECIFICATION("execute"),
        DEPLOY_CACHED("deploycached"),
        POLL("poll"),
        REMOVE("cleanup"),
        STOP("stop");

        /**
         * Returns the protocol word rather than the constant name, so Command.POLL.toString()
         * yields "poll", which is what the node expects.
         */
        @Override
        public String toString()
        {
            return m_value;
        }

        Command(String value)
        {
            m_value = value;
        }

        private final String m_value;
    }

    /**
     * Overall deploy state of the target
     */
    static enum DeployState
    {
        /**
         * Set by the constructor; the main-thread stages move the state towards DEPLOY_SPEC_LOADED
         * or DEPLOYED_TO_CACHED_ENGINE, and run moves it through RUNNING to STOPPED, DETACHED or
         * ERROR.
         */
        CONSTRUCTED,
        CONNECTED,  // Node is connected to a coordinator
        DEPLOY_SPEC_GENERATED, // application JVM exists and artifacts are generated
        DEPLOY_SPEC_LOADED, // deploy specification is loaded
        DEPLOYED_TO_CACHED_ENGINE, // application fragment deployed to cached engine
        STARTED, // Target running and being polled
        RUNNING,
        STOPPED, // Target stopped and output pulled
        DETACHED,
        ERROR
    }

    static final String NODE_STOPPED_STATE = "stopped";
    /**
     * getDeployParameters reports a failure unless the node returns this value for the nodestate
     * result.
     */
    static final String NODE_STARTED_STATE = "running";

    // Engine states returned by the node
    static final String ENGINE_STOPPED_STATE = "stopped";
    /**
     * engineStopped treats either this value or the stopped value as termination and then reads
     * the exit value.
     */
    static final String ENGINE_ERROR_STATE = "error";

    // Deploy protocol result names
    static final String DEPLOY_JVM_RESULT = "name";
    /**
     * Result keys read from deploy and cached-deploy responses by getDeployParameters.
     */
    static final String DEPLOY_ENGINE_RESULT = "engine";
    static final String DEPLOY_SPECIFICATION_RESULT = "deployspec";
    /**
     * These two sizes seed the stdout and stderr polling offsets, so the first poll skips output
     * the node already held at deploy time.
     */
    static final String DEPLOY_OUT_SIZE_RESULT = "stdoutsize";
    static final String DEPLOY_ERR_SIZE_RESULT = "stderrsize";
    static final String TIBCO_EP_HOME_RESULT = "swhome";
    static final String IMPORT_PATH_RESULT = "importpath";

    static final String NODE_STATE_RESULT = "nodestate";
    static final String ENGINE_STATE_RESULT = "state";

    /**
     * Keys read from poll responses (stdout, stderr) and from engine status replies (exitvalue).
     */
    static final String STDOUT_RESULT = "stdout";
    static final String STDERR_RESULT = "stderr";
    static final String EXIT_VALUE_RESULT = "exitvalue";

    /**
     * Used only by run, to log a Throwable that is neither a FatalError nor an
     * InternalErrorException.
     */
    private static final Logger DEPLOY_LOGGER =
        LoggerFactory.getLogger(LoggingCategories.DTM.Deploy.toString());

    private final GlobalContext m_context; // Overall deployment state
    private final Output m_output;         // Output handler
    private final Connection m_connection; // Coordinator connection
    private final NodeService m_service;   // Node we're deployed to
    private final Options m_options;       // Global deploy tool options struct
    /**
     * Null when output prefixing is off; displayOutput tests for null to choose between prefixed
     * and raw output.
     */
    private final String m_outputPrefix; // Prefix to apply to all application jvm stdout/stderr output

    // Deploy sequence data returned from the node:
    private String m_jvm;    // Name of the JVM the node knows about
    /**
     * Sent with the START_ENGINE and ENGINE_STATUS coordinator commands.
     */
    private String m_deployEngine; // Name of the engine deployed to
    private String m_deploySpec;   // Name of the deploy specification
    /**
     * Defined as the IMPORTPATH macro before each load or unload of the deploy specification.
     */
    private String m_importPath;   // IMPORTPATH the node thinks we should use
    /**
     * Read and written only through the synchronized accessors, because the main thread and the
     * node thread both change it.
     */
    private DeployState m_deployState; // Deploy state of the target

    /**
     * These two flags let cleanup decide what to undo after ERROR, since the state alone then no
     * longer shows how far the deploy got.
     */
    private boolean m_deploySpecGenerated; // true if deploy spec has been generated
    private boolean m_deploySpecLoaded; // True if deploy spec has been loaded
    /**
     * Set through setStopRequested by stopNodeThread on a non-node thread and read by the node
     * thread's poll loop, so both accesses are synchronized.
     */
    private boolean m_stopRequested;
    /**
     * True when Reset reports that the application JVM did the reset; setDeployParameters then
     * sends reset=true instead of replace=true.
     */
    private boolean m_resetDoneByApplicationJVM;

    // Exit value of application fragment. Retrieved from node.
    private int m_exitValue;

    // Output offsets for polling
    private int m_stdoutOffset;
    /**
     * Together with m_stdoutOffset: counts of characters already shown, sent as poll offsets and
     * advanced by displayOutput by the raw output length.
     */
    private int m_stderrOffset;

    /**
     * Sent as the version parameter on every cached and standard deploy request through
     * setDeployParameters.
     */
    private static final String _DEPLOY_PROTOCOL_VERSION = "2.2.0";
    private static final String _DEPLOY_VERSION_PARAMETER = "version";
    private static final String _STDOUT_OFFSET_PARAMETER = "stdoutoffset";
    private static final String _STDERR_OFFSET_PARAMETER = "stderroffset";
    private static final String _DEBUG_AGENT_PORT_RESULT = "debugagentport";
    private static final String _NODE_VERSION_RESULT = "nodeversion";
    /**
     * Sent as "true" on the stop request.
     */
    private static final String _QUEUED_PARAMETER = "queued";
    private static final String _NAME_PARAMETER = "name";

    /**
     * Composite JVM / Fragment options to send to the node.
     */
    private static final String _DEPLOY_TOOL_OPTIONS_PARAMETER = "deploytooloptions";
    /**
     * Added only when the context's target files are not empty.
     */
    private static final String _TARGET_DATA_PARAMETER = "targetdata";
    private static final String _OPTIONS_PARAMETER = "options";
    private static final String _REPLACE_PARAMETER = "replace";
    /**
     * Carries the merged VM options joined by "###".
     */
    private static final String _JVM_PARAMETERS = "vmoptions";
    /**
     * Sent as "true" with the REMOVE command, so the node deletes the generated artifacts.
     */
    private static final String _REMOVE_ARTIFACTS_PARAMETER = "removeartifacts";

    /**
     * Prepare for deployment.
     * @param context global deployment context
     * @param service node to be deployed to
     */
    Node(GlobalContext context, NodeService service)
    {
        m_context = context;
        m_output = context.getOutputHandler();
        m_options = context.getOptions();
        m_service = service;
        // The connection is only created here; connect() opens it.
        m_connection = context.createConnection(service);
        m_stdoutOffset = 0;
        m_stderrOffset = 0;

        m_stopRequested = false;

        if (m_options.getPrefixApplicationOutput()) {
            // Built from the service name through toString, e.g. a service named "A" gives the
            // prefix "[A] ".
            m_outputPrefix = '[' + this.toString() + "] ";
        } else {
            m_outputPrefix = null;
        }

        m_stopRequested = false;
        m_resetDoneByApplicationJVM = false;
        // As a daemon thread, a node still polling does not keep the JVM alive once the non-daemon
        // threads end.
        setDaemon(true);
        setDeployState(DeployState.CONSTRUCTED);
        m_deploySpecGenerated = false;
        m_deploySpecLoaded = false;
    }

    /**
     * Return the name that is used to identify
     * the node in verbose output.
     */
    @Override public String toString()
    {
        return m_service.name;
    }

    /**
     * Change the deployment state
     * @param state new deploy state
     */
    synchronized void setDeployState(DeployState state)
    {
        m_deployState = state;
    }

    /**
     * Return the current deploy state.
     */
    synchronized DeployState getDeployState()
    {
        return m_deployState;
    }

    /**
     * Connect to the node designated by the node service object.  If all goes
     * well the connection held by m_connection is established.
     */
    void connect()
    {
        // Must run first, on the main thread; a failed connect leaves state ERROR and the
        // connection unopened, so cleanup later skips all node requests.
        assert getDeployState() == DeployState.CONSTRUCTED : getDeployState();
        assert ThreadId.getType() == ThreadId.ThreadType.MAIN : ThreadId.getType();
        m_output.verbosePrint("Connecting " + m_service.name + " " + m_service.address);

        try {
            m_connection.connect();
            setDeployState(DeployState.CONNECTED);
        } catch (FatalError ex){
            setDeployState(DeployState.ERROR);
        }
    }

    /**
     * Optionally reset the node.
     */
    void reset()
    {
        assert getDeployState() == DeployState.CONNECTED : getDeployState();
        // Runs on a RESET-type thread after connect, and must finish before deploy requests are
        // built, because they read m_resetDoneByApplicationJVM.
        assert ThreadId.getType() == ThreadId.ThreadType.RESET : ThreadId.getType();
        Reset reset = new Reset(m_connection, m_output);
        try {
            reset.resetNode();
            m_resetDoneByApplicationJVM = reset.resetDoneByApplication();
        } catch (FatalError ex) {
            m_output.debugPrint("reset failed: " + ex);
            setDeployState(DeployState.ERROR);
        }
    }

    /**
     * Asks the coordinator whether a file is accessible; returns false when unconnected or when
     * any parsed reply message has a status other than OK.
     */
    boolean canReadFile(File file)
    {
        boolean accessable = true;

        if (!m_connection.isConnected()) {
            return false;
        }

        // The request reads "<FILE_ACCESS> filename=<absolute path> ", with the path encoded as
        // UTF-8.
        StringBuilder request = new StringBuilder();
        request.append(CoordinatorCommand.FILE_ACCESS);
        request.append(" filename=");
        request.append(file.getAbsolutePath());
        request.append(' ');

        byte[] requestBytes = request.toString().getBytes(Constants.UTF8_CHARSET);
        try {
            m_connection.sendMessage(requestBytes);
            byte[] response = m_connection.readMessage(true);
            ArrayList<Message> messages = Utils.parseResponse(response);
            for (Message m : messages) {
                if (m.status != Message.Status.OK) {
                    return false;
                }
            }
        } catch (FatalError ex) {
            accessable = true;
            m_output.fail("Failed sending file access request to " + m_jvm + ": " + ex.getMessage());
        }

        return accessable;
    }

    /**
     * Tries to reuse a cached engine. On success both flags and DEPLOYED_TO_CACHED_ENGINE are set,
     * so generateDeploySpec and loadDeploySpec return at once; on a recognised miss the state
     * stays CONNECTED so the standard stages run.
     */
    void deployToCachedEngine()
    {
        assert getDeployState() == DeployState.CONNECTED : getDeployState();
        assert ThreadId.getType() == ThreadId.ThreadType.MAIN : ThreadId.getType();

        m_output.verbosePrint("Attempting deploy to cached engine on  " + m_service.name + ' ' +
            m_service.address);

        // Prepare the deploy request:

        Request request = new Request(Command.TARGET.toString(), Command.DEPLOY_CACHED.toString(),
            Protocol.MessageType.Execute);
        setDeployParameters(request);
        try {
            Response response = m_connection.sendPluginRequest(request);
            // Validated before the status is read, so the miss check below sees a well-formed
            // response.
            response.validate();

            // A cached engine miss falls back to a standard deploy.
            if (response.getStatus() != 0 && isCachedEngineAuditFailure(response.getResponseMessage())) {
                m_output.infoPrint("Falling back to standard deploy on node " + m_service.name +
                                   ". " + response.getResponseMessage());
                return;
            }

            // Failures that are not a recognised miss reach this check; a FatalError from it or
            // from any earlier call sets ERROR below.
            m_connection.verifyRequestSucceeded(response);
            // Extract the various deploy properties
            getDeployParameters(response);
            // Marking both flags here means a later ERROR, with node cleanup enabled, still leads
            // to both unload and artifact removal; a plain DEPLOYED_TO_CACHED_ENGINE state gets
            // artifact removal but no unload.
            setDeployState(DeployState.DEPLOYED_TO_CACHED_ENGINE);
            m_deploySpecGenerated = true;
            m_deploySpecLoaded = true;
        } catch (FatalError ex) {
            m_output.debugPrint("deployToCachedEngine failed: " + ex);
            setDeployState(DeployState.ERROR);
        }
    }

    /**
     * Generate the deploy specification and artifacts.
     * Extracts important parameters from the response.
     */
    void generateDeploySpec()
    {
        // A cached deploy already generated and loaded the specification, so this stage does
        // nothing then.
        if(getDeployState() == DeployState.DEPLOYED_TO_CACHED_ENGINE) {
            // Node was deployed to cached engine, so artifacts were already generated and loaded by the node
            assert m_deploySpecGenerated;
            assert m_deploySpecLoaded;
            return;
        }

        assert getDeployState() == DeployState.CONNECTED : getDeployState();
        assert ThreadId.getType() == ThreadId.ThreadType.MAIN : ThreadId.getType();

        m_output.verbosePrint("Generating deploy spec on  " + m_service.name + ' ' +
            m_service.address);

        // Prepare the deploy request:

        Request request = new Request(Command.TARGET.toString(), Command.GENERATE_DEPLOY_SPECIFICATION.toString(),
            Protocol.MessageType.Execute);

        // Carries the same parameter set as the cached request.
        setDeployParameters(request);

        try {
            Response response = m_connection.sendPluginRequest(request);
            m_connection.verifyRequestSucceeded(response);

            // Records the JVM, engine, specification, import path and output offsets that
            // startEngine, polling and cleanup use later.
            getDeployParameters(response);
            setDeployState(DeployState.DEPLOY_SPEC_GENERATED);
            // Set only after success, so cleanup sends REMOVE after an ERROR only when artifacts
            // exist and node cleanup is enabled.
            m_deploySpecGenerated = true;
        } catch (FatalError ex){
            m_output.debugPrint("generateDeploySpec failed: " + ex);
            setDeployState(DeployState.ERROR);
        }
    }

    /**
     * Load the deploy specification.
     */
    void loadDeploySpec()
    {
        if(getDeployState() == DeployState.DEPLOYED_TO_CACHED_ENGINE) {
            // Node was deployed to cached engine, so artifacts were already generated and loaded by node
            assert m_deploySpecGenerated;
            assert m_deploySpecLoaded;
            return;
        }

        // Requires a successful generateDeploySpec, because the specification name and import path
        // come from its response.
        assert getDeployState() == DeployState.DEPLOY_SPEC_GENERATED : getDeployState();
        assert ThreadId.getType() == ThreadId.ThreadType.MAIN : ThreadId.getType();

        m_output.verbosePrint("Loading deploy spec " + m_deploySpec + " on " +
                              m_service.name + ' ' + m_service.address);

        try {
            // The loaded flag is set only after both coordinator messages have been processed.
            deploySpecCommand(CoordinatorCommand.LOAD_SPEC);
            setDeployState(DeployState.DEPLOY_SPEC_LOADED);
            m_deploySpecLoaded = true;
        } catch (FatalError ex) {
            m_output.debugPrint("loadDeploySpec failed: " + ex);
            setDeployState(DeployState.ERROR);
        }
    }

    /**
     * Cleanup.
     */
    void cleanup()
    {
        // Must not be called on the node thread: stopNodeThread joins this thread, and a thread
        // joining itself waits forever.
        assert ThreadId.getType() != ThreadId.ThreadType.NODE : ThreadId.getType();

        m_output.verbosePrint(
            "cleanup " + m_service.name + ' ' + m_service.address + " : " + getDeployState());

        boolean detached = m_options.getDetach();

        // A running, non-detached application is asked to stop, and then waits while the node
        // thread still reports RUNNING.
        if (getDeployState() == DeployState.RUNNING && !detached) {
            stopApplication();
            waitForApplicationStop();
        }

        // Sets the stop flag and joins the node thread; if the thread was never started, the join
        // returns at once.
        stopNodeThread();

        // Read after the join, so the node thread can no longer change the state during the checks
        // below.
        DeployState nodeState = getDeployState();

        // A detached JVM that is running or has stopped keeps its specification, artifacts and
        // connection.
        if (detached && (nodeState == DeployState.RUNNING || nodeState == DeployState.STOPPED)) {
            return; // Jvm still running
        }

        if (!m_connection.isConnected()) {
            // Failed connections skip all node requests, so nothing more is sent.
            return; // Could not establish a connection
        }

        // Unloads when the run reached load or stop, or after ERROR once a load has succeeded and
        // node cleanup is enabled; e.g. a failed load leaves m_deploySpecLoaded false, so nothing
        // is unloaded.
        if (nodeState == DeployState.DEPLOY_SPEC_LOADED
                || nodeState == DeployState.STOPPED
                || (nodeState == DeployState.ERROR && m_deploySpecLoaded
                    && m_options.getNodeCleanup())) {
            m_output.verbosePrint("cleanup: unloading deploy specs ...");
            deploySpecCommand(CoordinatorCommand.UNLOAD_SPEC);
            m_deploySpecLoaded = false;
        }

        // Removes artifacts for every state past generation; after ERROR only if generation
        // succeeded and node cleanup is enabled. A RUNNING state, left when the stop wait timed
        // out, matches neither check.
        if (nodeState == DeployState.STOPPED
                || nodeState == DeployState.DEPLOY_SPEC_GENERATED
                || nodeState == DeployState.DEPLOY_SPEC_LOADED
                || nodeState == DeployState.DEPLOYED_TO_CACHED_ENGINE
                || (nodeState == DeployState.ERROR && m_deploySpecGenerated
                    && m_options.getNodeCleanup())) {
            sendCleanup();
            m_deploySpecGenerated = false;
        }

        // Closed last, because the unload and REMOVE requests above use this connection.
        closeConnection();
    }

    /**
     * Sends REMOVE with the JVM name and removeartifacts=true; a FatalError is swallowed so
     * cleanup of the other nodes goes on.
     */
    private void sendCleanup()
    {
        if (!m_connection.isConnected()) {
            return;
        }

        m_output.verbosePrint("Sending cleanup for " + m_service.name + ' ' + m_service.address);

        // Prepare the cleanup request:

        Request request = new Request(Command.TARGET.toString(), Command.REMOVE.toString(), Protocol.MessageType.Execute);
        request.addCommandParameter(_NAME_PARAMETER, m_jvm);
        request.addCommandParameter(_REMOVE_ARTIFACTS_PARAMETER, Boolean.TRUE.toString());
        try {
            Response response = m_connection.sendPluginRequest(request);
            m_connection.verifyRequestSucceeded(response);
        } catch (FatalError ignored) {
            // The node may have been disconnected.
            // Keep trying to cleanup all nodes.
        }
    }

    /**
     * Node thread body; the caller must set STARTED before start(), as the assertion requires.
     */
    @Override public void run()
    {
        assert getDeployState() == DeployState.STARTED : getDeployState();

        // Marks this thread as NODE, which the thread-type assertions in cleanup check against.
        ThreadId.initialize("N:" + m_service.name, ThreadId.ThreadType.NODE);

        try {
            startEngine();
            // RUNNING is set only after the start command is processed; the poll loop and
            // waitForApplicationStop both depend on it.
            setDeployState(DeployState.RUNNING);
            pollForCompletion();
        } catch (FatalError ex) {
            setDeployState(DeployState.ERROR);
        } catch (InternalErrorException ex) {
            LoggingHelpers.internalError(ex);
            setDeployState(DeployState.ERROR);
        } catch (Throwable ex) {
            // Any other Throwable, such as a number format failure while parsing a reply, also
            // ends in ERROR, so the main thread is still woken below.
            LoggingHelpers.error(DEPLOY_LOGGER, ex);
            setDeployState(DeployState.ERROR);
        }

        // Wake up the main thread, ignore if we have errors.
        m_context.wakeup();
    }

    /**
     * Builds the parameters shared by the cached and standard deploy requests.
     */
    private void setDeployParameters(Request request)
    {
        TargetFiles targetFiles = m_context.getTargetFiles();

        request.addCommandParameter(_DEPLOY_VERSION_PARAMETER, _DEPLOY_PROTOCOL_VERSION);
        request.addCommandParameter("target", m_options.getDeployTarget());

        if (!targetFiles.isEmpty()) {
            request.addCommandParameter(_TARGET_DATA_PARAMETER, targetFiles.encodeTargetFiles());
        }

        // Node options are "|"-separated pairs, e.g. "a=b" with a reset requested but not done by
        // the application becomes "a=b|replace=true", and an empty string becomes "replace=true".
        String nodeOptions = m_options.getNodeOptions().trim();

        /*
         * If the application JVM already performed the reset, pass the 'reset'
         * option; otherwise a requested reset is passed as 'replace'.
         */
        if (m_resetDoneByApplicationJVM) {
            // The application JVM can only have done a reset if a reset was requested.
            assert m_options.getReset();
            if(nodeOptions.length() > 0) {
                nodeOptions +="|";
            }
            nodeOptions += "reset";
            nodeOptions += '=';
            nodeOptions += "true";
        } else if (m_options.getReset()) {
            if(nodeOptions.length() > 0) {
                nodeOptions +="|";
            }
            nodeOptions += _REPLACE_PARAMETER;
            nodeOptions += '=';
            nodeOptions += "true";
        }

        request.addCommandParameter(_OPTIONS_PARAMETER, nodeOptions);

        request.addCommandParameter(_DEPLOY_TOOL_OPTIONS_PARAMETER, m_options.getEncodedOptions());

        // Merges VM properties for the target with the user's VM options.
        List<String> vmOptions = m_options.getProductDeploy().mergeVMProperties(
            m_options.getTarget(), m_options.getVMOptions());

        // Each option is trimmed and joined by "###", e.g. [" -Xmx1g", "-Dx=y "] is sent as
        // "-Xmx1g###-Dx=y".
        if (vmOptions.size() > 0) {
            StringBuilder optstr = new StringBuilder();
            for (String o : vmOptions) {
                if (optstr.length() > 0) {
                    optstr.append("###");
                }
                optstr.append(o.trim());
            }
            request.addCommandParameter(_JVM_PARAMETERS, optstr.toString());
        }

        String appParams = m_options.getApplicationParametersAsString();
        // Application parameters are sent only when not empty.
        if (!appParams.equals("")) {
            request.addCommandParameter("applicationparameters",
                                                appParams);
        }

        if(m_options.getSkipMain()){
            request.addCommandParameter("skipmain",
                                                "true");
        }
    }

    /**
     * Sends START_ENGINE with the engine name from the deploy response and processes the
     * coordinator's reply before the started message is printed.
     */
    private void startEngine()
    {
        m_output.verbosePrint("Starting JVM " + m_jvm + " on " + m_service.name +
                              ' ' + m_service.address);

        m_output.infoPrint("Starting " + m_options.getTarget() + " on node " + m_service.name +
                           " ...");

        // Transmit start engine request and wait for response.
        String request = CoordinatorCommand.START_ENGINE + " " + m_deployEngine;
        m_connection.processMessage(request.getBytes());

        m_output.infoPrint(m_options.getTarget() + " started on JVM " + m_jvm +
                           " on node " + m_service.name + '.');
    }

    /**
     * Runs on the node thread. A FatalError from pollForOutput leaves this method and run records
     * ERROR; engine status errors are handled in checkEngineExit.
     */
    private void pollForCompletion()
    {
        assert getDeployState() == DeployState.RUNNING : getDeployState();

        // Detached mode only watches for a bounded time and then leaves the JVM running.
        if (m_options.getDetach()) {
            pollForOutputAndDetach();
            return;
        }

        while (getDeployState() == DeployState.RUNNING) {
            // Pull output from the application JVM
            pollForOutput();

            // Check if the engine has terminated
            checkEngineExit();

            // Check for changes in the stop state
            if (stopRequested()) {
                // Returns without a final poll, leaving the state as it is for cleanup to act on.
                return;
            }

            // Sleep for a second if no termination.
            if (getDeployState() == DeployState.RUNNING) {
                // Sleeps only while still running, so a detected exit does not delay the final
                // output poll.
                nap(1000);
            }
        }

        // One last call to grab output that was not picked up earlier
        try {
            // Collects output written between the last poll and the exit.
            pollForOutput();
        } catch (FatalError ignored) {
            // The node may have been disconnected, but the JVM completed so continue
        }

        m_output.debugPrint("Wait for completion returning");
    }

    /**
     * Watches the JVM for up to getDetachTimeout one-second rounds, e.g. a timeout of 5 means at
     * most 5 exit checks and polls, and then marks a JVM that is still running as DETACHED.
     */
    private void pollForOutputAndDetach()
    {
        assert m_options.getDetach();

        int secondsWaited;
        for (secondsWaited = 0; secondsWaited < m_options.getDetachTimeout(); ++secondsWaited) {
            // The exit check comes first in each round, so the loop ends as soon as
            // checkEngineExit moves the state off RUNNING.
            checkEngineExit();
            if (getDeployState() != DeployState.RUNNING) {
                break;
            }
            pollForOutput();
            nap(1000);
        }

        if (getDeployState() == DeployState.RUNNING) {
            m_output.infoPrint("JVM [" + m_options.getTarget() + "] started in detached mode.");
            setDeployState(DeployState.DETACHED);
        } else if (getDeployState() == DeployState.STOPPED) {
            m_output.infoPrint("JVM [" + m_options.getTarget() + "] exited succesfully in " +
                               " detached mode.");
        } else {
            assert getDeployState() == DeployState.ERROR : getDeployState();
        }
    }

    /**
     * Maps a terminated engine to STOPPED for exit value 0 and to ERROR otherwise, e.g. exit value
     * 1 gives ERROR and ends the poll loop; a failed status request also gives ERROR.
     */
    private void checkEngineExit()
    {
        try {
            if (engineStopped()) {
                m_output.debugPrint(m_jvm + " is no longer running");
                if (m_exitValue == 0) {
                    setDeployState(DeployState.STOPPED);
                } else {
                    setDeployState(DeployState.ERROR);
                }
                m_output.infoPrint("Engine " + m_jvm + " on node [" + m_service.name + "] exited with status" + " [" +
                                    m_exitValue + "]");
            }
        } catch (FatalError ex) {
            m_output.debugPrint("error checking for " + m_jvm + ": " + ex);
            setDeployState(DeployState.ERROR);
        }
    }

    /**
     * Check if the engine is no longer running.
     */
    private boolean engineStopped()
    {
        // Transmit engine status request and wait for response.
        String request = CoordinatorCommand.ENGINE_STATUS + " " + m_deployEngine;

        // The raw coordinator reply is wrapped in a Response so its result parser can read the
        // state and exit value keys.
        Response response = new Response(m_output);

        byte[] coordinatorResponse = m_connection.processMessage(request.getBytes());
        response.setResponseMessage(new String(coordinatorResponse));

        String state = response.parseResultMessage(ENGINE_STATE_RESULT);
        // Any state other than stopped or error counts as still running.
        if (!(state.equals(ENGINE_STOPPED_STATE) || state.equals(ENGINE_ERROR_STATE))) {
            return false; // Engine still running.
        }

        // Determine the exit value.
        String exitValue = response.parseResultMessage(EXIT_VALUE_RESULT);
        assert exitValue != null : response;
        // Integer.decode accepts a sign and a hex or octal prefix, e.g. "0x1" gives 1; a
        // non-numeric value throws and run records ERROR.
        m_exitValue = Integer.decode(exitValue);
        return true;
    }

    /**
     * Setting the stop flag lets the poll loop return; the join then waits for run to finish and
     * call wakeup.
     */
    private void stopNodeThread()
    {
        m_output.debugPrint("stop node thread for " + m_service.name + ' ' + m_service.address);

        // Request the node thread to stop work.
        setStopRequested();

        // Wait for the node thread to terminate
        try {
            this.join();
        } catch (InterruptedException ignored) {
            // Ignore interrupts
        }
    }

    /**
     * Stop the overall application
     */
    private void stopApplication()
    {
        // Queues a STOP for the JVM named at deploy time; the node thread sees the exit later
        // through the engine status poll.
        Request request = new Request(Command.TARGET.toString(), Command.STOP.toString(),
            Protocol.MessageType.Execute);
        request.addCommandParameter(_NAME_PARAMETER, m_jvm); // JVM name recorded at deploy time

        request.addCommandParameter(_QUEUED_PARAMETER, "true");

        Response response = m_connection.sendPluginRequest(request);
        m_connection.verifyRequestSucceeded(response);
    }

    private void waitForApplicationStop()
    {
        m_output.debugPrint(MessageFormat.format(
              "waiting for fragment to stop for {0} seconds ...",
              m_options.getShutdownTimeoutSeconds()));
        // Checks about once a second, for at most getShutdownTimeoutSeconds rounds, whether the
        // node thread has moved the state off RUNNING.
        int count = 0;
        while (count++ < m_options.getShutdownTimeoutSeconds() &&
               getDeployState() == DeployState.RUNNING) {
            try {
                m_output.verbosePrint("Fragment still running after " + count + " seconds ...");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Continue
            }
        }

        // Still RUNNING means no exit was seen in time; the node thread is then stopped by
        // stopNodeThread anyway.
        if (getDeployState() == DeployState.RUNNING) {
            m_output.print("ERROR: Failed to stop fragment [" + m_options.getTarget() + "]. " +
                           "The fragment will be removed by the host nodes.");
        } else {
            m_output.debugPrint("Fragment stopped after " + count + " seconds.");
        }
    }

    /**
     * Synchronized so the node thread sees the write made by the cleanup thread.
     */
    private synchronized void setStopRequested()
    {
        m_stopRequested = true;
    }

    private synchronized boolean stopRequested()
    {
        return m_stopRequested;
    }

    /**
     * Closes only an open connection, so a call after a failed connect does nothing.
     */
    private void closeConnection()
    {
        m_output.debugPrint("close connection to " + m_service.name + ' ' +
                            m_service.address);

        if (m_connection.isConnected()) {
            m_connection.close();
        }
    }

    /**
     * Swallows an interrupt, so the sleep can end early and the poll loop just carries on.
     */
    private void nap(int milliseconds)
    {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ignored) {
            // Ignore interrupts
        }
    }

    /**
     * Load or unload the deploy specification.
     * @param command specification load or unload command
     */
    private void deploySpecCommand(CoordinatorCommand command)
    {
        // Only load and unload are valid here.
        assert command == CoordinatorCommand.LOAD_SPEC ||
               command == CoordinatorCommand.UNLOAD_SPEC : command;

        // The first message defines the IMPORTPATH macro with the node's import path; the second,
        // "<command> <spec>", then loads or unloads the specification with that path in effect.
        StringBuilder request = new StringBuilder();
        request.append(CoordinatorCommand.DEFINE_MACRO);
        request.append(" IMPORTPATH ");
        request.append(m_importPath);

        if (!m_connection.isConnected()) {
            m_output.fail("deploySpecCommand: node not connected");
        }
        m_connection.processMessage(request.toString().getBytes());

        // Transmit load or unload specification protocol
        request.setLength(0);
        // The builder is cleared and reused for the second message.
        request.append(command);
        request.append(' ');
        request.append(m_deploySpec);
        m_connection.processMessage(request.toString().getBytes());
    }

    /**
     * Record various deploy parameters from the node
     * @param response deploy response
     */
    private void getDeployParameters(Response response)
    {
        // Extracts the values later stages need; epHome is only logged.
        m_jvm = response.parseResultMessage(DEPLOY_JVM_RESULT);
        m_deployEngine = response.parseResultMessage(DEPLOY_ENGINE_RESULT);
        m_deploySpec = response.parseResultMessage(DEPLOY_SPECIFICATION_RESULT);
        String epHome = response.parseResultMessage(TIBCO_EP_HOME_RESULT);
        m_importPath = response.parseResultMessage(IMPORT_PATH_RESULT);
        String nodeState = response.parseResultMessage(NODE_STATE_RESULT);
        // Offsets start at the node's reported output sizes, so polling shows only output written
        // after the deploy.
        m_stdoutOffset = Integer.parseInt(response.parseResultMessage(DEPLOY_OUT_SIZE_RESULT));
        m_stderrOffset = Integer.parseInt(response.parseResultMessage(DEPLOY_ERR_SIZE_RESULT));

        // Sanity check the results
        if (m_jvm == null || m_deployEngine == null || m_importPath == null ||
            m_deploySpec == null || nodeState == null) {
            m_output.fail("Invalid deploy response. " + response);
        }

        m_output.debugPrint("Node State:           " + nodeState);
        m_output.debugPrint("JVM Name:             " + m_jvm);
        m_output.debugPrint("Engine Name:          " + m_deployEngine);
        m_output.debugPrint("Deploy Specification: " + m_deploySpec);
        m_output.debugPrint("TIBCO_EP_HOME:        " + epHome);
        m_output.debugPrint("IMPORTPATH:           " + m_importPath);

        // The node must report the running state.
        if (!nodeState.equals(NODE_STARTED_STATE)) {
            m_output.fail("Node not started.  Current state is " + nodeState);
        }

        // A debug agent port result is optional and is only displayed.
        String portstr = response.parseResultMessage(_DEBUG_AGENT_PORT_RESULT);
        if (portstr != null) {
            m_output.infoPrint("JVM remote debugger agent running on [" +
                               m_options.getHostName() + ':' + portstr + "] ...");
        }

        String nodeVersion = response.parseResultMessage(_NODE_VERSION_RESULT);
        // The node version is shown only when both present and requested by the options.
        if (nodeVersion != null && m_options.getDisplayVersion()) {
            m_output.infoPrint("Node version: [" + nodeVersion + ']');
        }
    }

    /**
     * Obtain and display output from the application JVM.
     */
    private void pollForOutput()
    {
        // Asks the node for output past the current offsets of the JVM named at deploy time;
        // displayOutput then advances them.
        Request request = new Request(Command.TARGET.toString(), Command.POLL.toString(),
            Protocol.MessageType.Execute);
        request.addCommandParameter(_NAME_PARAMETER, m_jvm); // JVM name recorded at deploy time
        request.addCommandParameter(_STDOUT_OFFSET_PARAMETER, Integer.toString(m_stdoutOffset));
        request.addCommandParameter(_STDERR_OFFSET_PARAMETER, Integer.toString(m_stderrOffset));

        Response response = m_connection.sendPluginRequest(request);
        m_connection.verifyRequestSucceeded(response);

        displayOutput(IMessageNotifier.MessageType.FRAGMENT_STDOUT, response.parseResultMessage(STDOUT_RESULT));
        displayOutput(IMessageNotifier.MessageType.FRAGMENT_STDERR, response.parseResultMessage(STDERR_RESULT));
    }

    /**
     * Display the specified output.
     * @param type message type
     * @param output message to display.  May be null.
     */
    private void displayOutput(IMessageNotifier.MessageType type, String output)
    {
        // Handle null and empty strings
        if (output == null || output.length() == 0) {
            // Null or empty output leaves the offsets unchanged.
            return;
        }

        String prefixedOutput;
        
        if (m_outputPrefix != null) {
            prefixedOutput = m_outputPrefix;
            // The trailing newline is removed before every newline is prefixed, so no dangling
            // prefix ends the text, and then added back; e.g. "x\ny\n" with prefix "[A] " becomes
            // "[A] x\n[A] y\n".
            if (output.endsWith("\n")) {
                prefixedOutput += output.substring(0, output.length() - 1);
            } else {
                prefixedOutput += output;
            }

            prefixedOutput = prefixedOutput.replaceAll("\n", "\n" + m_outputPrefix);

            if (output.endsWith("\n")) {
                prefixedOutput += "\n";
            }
        } else {
            prefixedOutput = output;
        }

        if (type == IMessageNotifier.MessageType.FRAGMENT_STDOUT) {
            m_output.applicationPrint(type, prefixedOutput);
            // Advances by the raw output length, not the prefixed length, so the offset keeps
            // matching the node's character count.
            m_stdoutOffset += output.length();
        } else {
            assert type == IMessageNotifier.MessageType.FRAGMENT_STDERR : type;
            m_output.applicationPrint(type, prefixedOutput);
            m_stderrOffset += output.length();
        }
    }


    /**
     * True when the message starts with either of the two listed codes or equals the
     * no-cached-engine text; deployToCachedEngine then falls back to the standard deploy.
     */
    private boolean isCachedEngineAuditFailure(String message)
    {
        if (message.startsWith("TIBCO-EP-DTM-00800") || message.startsWith("TIBCO-EP-DTM-00801")
            || message.equals("No cached engine available")) {
            return true;
        }
        else {
            return false;
        }
    }
}
