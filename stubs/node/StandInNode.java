/*
 * Stand-in for the runtime node: the host program that the deploy tool deploys to, which cannot
 * be had here. Written from what the tool sends and expects, it answers discovery over UDP,
 * serves the admin port over TLS with the key in stubs/node/node.p12, unpacks each fragment
 * into a directory of its own, really runs the fragment JVM and reports its output and exit
 * value. It needs only the JDK:
 *
 *   java stubs/node/StandInNode.java name=A.cluster adminport=2000 [discoveryport=54321]
 *       [username=u password=p] [hostname=localhost] [directory=dir] [keystore=file]
 *       [cachedengines=0]
 *
 * Nodes on one host share the discovery port: the first binds it and hands each request on to
 * the others, which register with it and answer the requester themselves.
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * After parsing name=value settings, run opens a TLS admin listener and a daemon discovery thread,
 * then serves each accepted connection on its own Session thread. A Session reads length-prefixed
 * frames: plain text drives authentication, macros and the loadspec-then-startengine order, while
 * frames that begin with the request header deploy, poll, stop, clean up or reset fragments. Each
 * deploy unzips the sent files into a new directory, writes a specification holding the Java
 * command, and registers a Fragment in the shared concurrent map, which discovery also reads to
 * count running engines. An engine starts only once its specification is loaded.
 */
public class StandInNode
{
    public static void main(String[] args) throws Exception
    {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (equals <= 0 || !_SETTINGS.contains(arg.substring(0, equals))) {
                usage("Unknown setting [" + arg + "]");
            }
            settings.put(arg.substring(0, equals), arg.substring(equals + 1));
        }
        if (!settings.containsKey("name") || !settings.containsKey("adminport")) {
            usage("name and adminport are required");
        }
        new StandInNode(settings).run();
    }

    private static void usage(String message)
    {
        System.err.println(message + "\nusage: java StandInNode.java name=<service name> adminport=<port> " +
            "[discoveryport=54321] [username=<u> password=<p>] [hostname=] [directory=] [keystore=] " +
            "[cachedengines=0]");
        System.exit(2);
    }

    StandInNode(Map<String, String> settings) throws IOException
    {
        m_name = settings.get("name");
        m_adminPort = Integer.parseInt(settings.get("adminport"));
        m_discoveryPort = Integer.parseInt(settings.getOrDefault("discoveryport", "54321"));
        m_userName = settings.get("username");
        m_password = settings.get("password");
        m_hostName = settings.getOrDefault("hostname", "localhost");
        m_keyStore = settings.getOrDefault("keystore", "stubs/node/node.p12");
        m_cachedEngines = new AtomicInteger(Integer.parseInt(settings.getOrDefault("cachedengines", "0")));
        m_directory = settings.containsKey("directory") ?
            Files.createDirectories(Paths.get(settings.get("directory")).toAbsolutePath()) :
            Files.createTempDirectory("node-" + m_name + "-");
    }

    private void run() throws Exception
    {
        InetAddress address = InetAddress.getByName(m_hostName);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(m_keyStore)) {
            keyStore.load(in, _KEY_PASSWORD);
        }
        KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyFactory.init(keyStore, _KEY_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyFactory.getKeyManagers(), null, null);
        ServerSocket server = context.getServerSocketFactory().createServerSocket(m_adminPort, 50, address);

        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));

        Thread discovery = new Thread(() -> runDiscovery(address), "discovery");
        discovery.setDaemon(true);
        discovery.start();

        log("listening on " + m_hostName + ':' + m_adminPort + ", discovery port " + m_discoveryPort +
            ", directory " + m_directory);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> new Session(socket).serve(), "session").start();
        }
    }

    private void shutdown()
    {
        for (Fragment fragment : m_fragments.values()) {
            fragment.kill();
            delete(fragment.m_directory);
        }
        m_directory.toFile().delete();
    }

    private void log(String message)
    {
        System.out.println('[' + m_name + "] " + message);
    }

    // Discovery

    /**
     * Answers discovery requests. The node that holds the discovery port hands each request on
     * to the registered nodes, with the requester's address appended; the others register with
     * it every second and take the port over when it is free.
     */
    private void runDiscovery(InetAddress address)
    {
        InetSocketAddress discoveryAddress = new InetSocketAddress(address, m_discoveryPort);
        Map<SocketAddress, Long> peers = new HashMap<>();
        DatagramSocket socket = null;
        boolean owner = false;
        long registered = 0;
        byte[] buffer = new byte[_PDU_SIZE + _FORWARD_SIZE];

        while (true) {
            try {
                long now = System.currentTimeMillis();
                if (!owner && now - registered >= 1000) {
                    registered = now;
                    try {
                        DatagramSocket bound = new DatagramSocket(discoveryAddress);
                        if (socket != null) {
                            socket.close();
                        }
                        socket = bound;
                        owner = true;
                    } catch (BindException ex) {
                        if (socket == null) {
                            socket = new DatagramSocket(new InetSocketAddress(address, 0));
                        }
                        socket.send(new DatagramPacket(_REGISTER, _REGISTER.length, discoveryAddress));
                    }
                    socket.setSoTimeout(1000);
                }

                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException ex) {
                    continue;
                }

                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                if (packet.getLength() == _REGISTER.length) {
                    peers.put(packet.getSocketAddress(), now);
                } else if (packet.getLength() == _PDU_SIZE + _FORWARD_SIZE) {
                    InetAddress ip = InetAddress.getByAddress(Arrays.copyOfRange(data, _PDU_SIZE, _PDU_SIZE + 4));
                    int port = ByteBuffer.wrap(data).getShort(_PDU_SIZE + 4) & 0xffff;
                    answer(socket, data, new InetSocketAddress(ip, port));
                } else if (packet.getLength() == _PDU_SIZE) {
                    InetSocketAddress requester = (InetSocketAddress) packet.getSocketAddress();
                    peers.values().removeIf(seen -> now - seen > 3000);
                    if (owner && requester.getAddress() instanceof Inet4Address && !peers.isEmpty()) {
                        ByteBuffer forward = ByteBuffer.allocate(_PDU_SIZE + _FORWARD_SIZE);
                        forward.put(data).put(requester.getAddress().getAddress());
                        forward.putShort((short) requester.getPort());
                        for (SocketAddress peer : peers.keySet()) {
                            socket.send(new DatagramPacket(forward.array(), forward.capacity(), peer));
                        }
                    }
                    answer(socket, data, requester);
                }
            } catch (IOException | RuntimeException ex) {
                log("discovery: " + ex);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                    // Try again
                }
            }
        }
    }

    /**
     * Reply to one request PDU when its filters match this node.
     */
    private void answer(DatagramSocket socket, byte[] pdu, SocketAddress requester) throws IOException
    {
        byte command = pdu[2];
        if ((pdu[0] & 0xff) != 0xa5 || command < _DISCOVER_SERVICES || command > _GET_PROPERTY) {
            return;
        }
        String[] builtin = new String[_REQUEST_ID + 1];
        Map<String, String> filters = new HashMap<>();
        ByteBuffer in = ByteBuffer.wrap(pdu, pdu[4], _PDU_SIZE - pdu[4]);
        for (int i = 0; i < (pdu[3] & 0xff); i++) {
            if (in.get() == _BUILTIN) {
                builtin[in.get()] = getProperty(in);
            } else {
                filters.put(getProperty(in), getProperty(in));
            }
        }

        Map<String, String> properties = getDynamicProperties();
        String address = m_hostName + ':' + m_adminPort;
        if (!nameMatches(builtin[_NAME]) || (builtin[_TYPE] != null && !builtin[_TYPE].equals(_SERVICE_TYPE)) ||
            (builtin[_ADDRESS] != null && !builtin[_ADDRESS].equals(address))) {
            return;
        }
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            if (!filter.getValue().equals(properties.get(filter.getKey()))) {
                return;
            }
        }

        ByteBuffer out = ByteBuffer.allocate(_PDU_SIZE);
        out.put(new byte[] { (byte) 0xa5, 2, (byte) (command + 3), 0, 5 });
        int count = 0;
        String[] values = { null, m_name, _SERVICE_TYPE, address, null, builtin[_REQUEST_ID] };
        for (byte tag = _NAME; tag <= _REQUEST_ID; tag++) {
            if (values[tag] != null) {
                putProperty(out.put(_BUILTIN).put(tag), values[tag]);
                count++;
            }
        }
        for (Map.Entry<String, String> property : properties.entrySet()) {
            if (command == _DISCOVER_PROPERTY_NAMES ||
                (command == _GET_PROPERTY && property.getKey().equals(builtin[_REQUESTED_PROPERTY]))) {
                putProperty(putProperty(out.put(_DYNAMIC), property.getKey()), property.getValue());
                count++;
            }
        }
        out.put(3, (byte) count);
        socket.send(new DatagramPacket(out.array(), _PDU_SIZE, requester));
    }

    private static String getProperty(ByteBuffer in)
    {
        byte[] bytes = new byte[in.get() & 0xff];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static ByteBuffer putProperty(ByteBuffer out, String value)
    {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        return out.put((byte) bytes.length).put(bytes);
    }

    /**
     * A name filter matches when equal, or when it starts with a dot and the name ends with it
     * or equals it without the dot.
     */
    private boolean nameMatches(String filter)
    {
        return filter == null || filter.equals(m_name) ||
            (filter.startsWith(".") && (m_name.endsWith(filter) || m_name.equals(filter.substring(1))));
    }

    /**
     * The dynamic properties reflect the node's state.
     */
    private Map<String, String> getDynamicProperties()
    {
        Map<String, String> properties = new HashMap<>();
        properties.put("nodestate", _NODE_STARTED_STATE);
        properties.put("engines", Integer.toString(runningEngines()));
        return properties;
    }

    private int runningEngines()
    {
        int running = 0;
        for (Fragment fragment : m_fragments.values()) {
            if (fragment.isRunning()) {
                running++;
            }
        }
        return running;
    }

    // Admin port

    /**
     * One client connection. Every message is an 8-byte big-endian length and the bytes; every
     * reply is one such frame that ends with a ready element.
     */
    private final class Session
    {
        Session(Socket socket)
        {
            m_socket = socket;
            m_authenticated = m_userName == null;
        }

        void serve()
        {
            try (Socket socket = m_socket) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                m_out = socket.getOutputStream();
                while (true) {
                    long length;
                    try {
                        length = in.readLong();
                    } catch (EOFException ex) {
                        return;
                    }
                    byte[] data = new byte[(int) length];
                    in.readFully(data);
                    String text = new String(data, StandardCharsets.UTF_8);
                    if (text.startsWith(_HEADER)) {
                        handleRequest(ByteBuffer.wrap(data, _HEADER.length(), data.length - _HEADER.length()));
                    } else {
                        handleCommand(text);
                    }
                }
            } catch (IOException | RuntimeException ex) {
                log("connection closed: " + ex);
            }
        }

        private void send(String text) throws IOException
        {
            send(text.getBytes(StandardCharsets.UTF_8));
        }

        private void send(byte[] reply) throws IOException
        {
            byte[] ready = _READY.getBytes(StandardCharsets.UTF_8);
            m_out.write(ByteBuffer.allocate(8).putLong(reply.length + ready.length).array());
            m_out.write(reply);
            m_out.write(ready);
            m_out.flush();
        }

        // Text commands

        private void handleCommand(String command) throws IOException
        {
            int space = command.indexOf(' ');
            String word = space < 0 ? command : command.substring(0, space);
            String argument = space < 0 ? "" : command.substring(space + 1);

            if (word.equals("authenticate")) {
                String[] credentials = argument.split(Pattern.quote("|#|"), 2);
                m_authenticated = m_userName == null ||
                    (credentials.length == 2 && credentials[0].equals(m_userName) &&
                     credentials[1].equals(m_password));
                send(m_authenticated ? info("Authenticated " + credentials[0]) :
                    error("Authentication failed for user " + credentials[0]));
            } else if (!m_authenticated) {
                send(error("Not authenticated"));
            } else if (word.equals("fileaccess") && argument.startsWith("filename=")) {
                File file = new File(argument.substring("filename=".length()).strip());
                send(file.canRead() ? info("Can read " + file) : error("Cannot read " + file));
            } else if (word.equals("definemacro")) {
                String[] macro = argument.split(" ", 2);
                m_macros.put(macro[0], macro.length > 1 ? macro[1] : "");
                send(info("Defined " + macro[0]));
            } else if (word.equals("loadspec") || word.equals("unloadspec")) {
                Fragment fragment = findBySpecification(argument);
                if (fragment == null) {
                    send(error("Unknown deploy specification [" + argument + "]"));
                } else {
                    fragment.load(word.equals("loadspec"));
                    send(info((word.equals("loadspec") ? "Loaded " : "Unloaded ") + argument));
                }
            } else if (word.equals("startengine")) {
                Fragment fragment = m_fragments.get(argument);
                String failure = fragment == null ? "Unknown engine [" + argument + "]" : fragment.start();
                send(failure == null ? info("Started engine " + argument) : error(failure));
            } else if (word.equals("enginestatus")) {
                Fragment fragment = m_fragments.get(argument);
                send(fragment == null ? error("Unknown engine [" + argument + "]") :
                    info("Engine " + argument) + fragment.getStatus());
            } else {
                send(error("Unknown command [" + word + "]"));
            }
        }

        /**
         * The specification is read from the directory that the IMPORTPATH macro names.
         */
        private Fragment findBySpecification(String specification) throws IOException
        {
            Path path = Paths.get(m_macros.getOrDefault("IMPORTPATH", ""), specification);
            for (Fragment fragment : m_fragments.values()) {
                if (path.equals(fragment.m_specification) && Files.isReadable(path)) {
                    return fragment;
                }
            }
            return null;
        }

        private String info(String message)
        {
            return "<info><code>0</code><message>" + message + "</message></info>";
        }

        private String error(String message)
        {
            return "<error><code>1</code><message>" + message + "</message></error>";
        }

        // Requests

        private void handleRequest(ByteBuffer request) throws IOException
        {
            readPairs(request);
            byte kind = request.get();
            if (kind == _POLL) {
                readPairs(request);
                String identifier = readString(request);
                if (!identifier.equals(m_pendingIdentifier) || m_pendingParts.isEmpty()) {
                    sendResponse(1, "Unknown command identifier [" + identifier + "]");
                } else {
                    sendPart();
                }
                return;
            }
            if (kind != _EXECUTE) {
                sendResponse(1, "Unsupported request kind " + kind);
                return;
            }
            String target = readString(request);
            String command = readString(request);
            readPairs(request);
            Map<String, byte[]> parameters = readPairs(request);
            readPairs(request);

            if (!target.equals("jvm")) {
                sendResponse(1, "Unknown target [" + target + "]");
                return;
            }
            String name = text(parameters, "name");
            Fragment fragment = name == null ? null : m_fragments.get(name);
            switch (command) {
                case "execute":
                    deploy(parameters, false);
                    break;
                case "deploycached":
                    if (m_cachedEngines.getAndUpdate(left -> Math.max(0, left - 1)) > 0) {
                        deploy(parameters, true);
                    } else {
                        sendResponse(1, "No cached engine available");
                    }
                    break;
                case "reset":
                    reset();
                    break;
                case "poll":
                case "stop":
                case "cleanup":
                    if (fragment == null) {
                        sendResponse(1, "Unknown engine [" + name + "]");
                    } else if (command.equals("poll")) {
                        sendResponse(0, fragment.poll(Integer.parseInt(text(parameters, "stdoutoffset")),
                            Integer.parseInt(text(parameters, "stderroffset"))));
                    } else if (command.equals("stop")) {
                        fragment.stop();
                        sendResponse(0, "Stopping " + name);
                    } else {
                        fragment.kill();
                        m_fragments.remove(name);
                        delete(fragment.m_directory);
                        log("removed " + name);
                        sendResponse(0, "Removed " + name);
                    }
                    break;
                default:
                    sendResponse(1, "Unknown command [" + command + "]");
            }
        }

        /**
         * A deploy to a cached engine also loads the deploy specification at once.
         */
        private void deploy(Map<String, byte[]> parameters, boolean cached) throws IOException
        {
            String name = "fragment-" + m_counter.incrementAndGet();
            Path directory = Files.createDirectories(m_directory.resolve(name));
            if (parameters.containsKey("targetdata")) {
                unzip(parameters.get("targetdata"), directory);
            }

            List<String> command = new ArrayList<>();
            command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
            StringBuilder classPath = new StringBuilder(directory.toString());
            String debugPort = null;
            String vmOptions = text(parameters, "vmoptions");
            for (String option : vmOptions == null ? new String[0] : vmOptions.split("###")) {
                option = option.replace("\\\\", "\\");
                Matcher cp = Pattern.compile("-(?:cp|classpath)\\s+(.*)").matcher(option);
                Matcher debug = Pattern.compile("-agentlib:jdwp=.*address=(?:[^,]*:)?(\\d+).*").matcher(option);
                if (cp.matches()) {
                    classPath.append(File.pathSeparator).append(cp.group(1));
                    continue;
                }
                if (debug.matches()) {
                    debugPort = debug.group(1);
                }
                command.add(option);
            }

            String target = text(parameters, "target");
            String mainClass = target;
            if ("true".equals(text(parameters, "skipmain"))) {
                mainClass = null;
            } else if (target.endsWith(".jar")) {
                Path jar = findFile(directory, Paths.get(target).getFileName().toString());
                try (JarFile jarFile = jar == null ? null : new JarFile(jar.toFile())) {
                    mainClass = jarFile == null || jarFile.getManifest() == null ? null :
                        jarFile.getManifest().getMainAttributes().getValue("Main-Class");
                }
                if (mainClass == null) {
                    delete(directory);
                    sendResponse(1, "No Main-Class found in target [" + target + "]");
                    return;
                }
                classPath.insert(0, jar + File.pathSeparator);
            }
            command.add("-cp");
            command.add(classPath.toString());
            if (mainClass == null) {
                command.add("-XshowSettings:properties");
                command.add("-version");
            } else {
                command.add(mainClass);
                String applicationParameters = text(parameters, "applicationparameters");
                Matcher parameter = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(
                    applicationParameters == null ? "" : applicationParameters);
                while (parameter.find()) {
                    command.add((parameter.group(1) != null ? parameter.group(1) : parameter.group(2))
                        .replace("\\\\", "\\"));
                }
            }

            // The deploy specification records the options and the engine command, one
            // argument a line; loadspec reads it back.
            Path specification = directory.resolve(name + ".spec");
            List<String> lines = new ArrayList<>();
            lines.add("# options=" + text(parameters, "options"));
            lines.add("# deploytooloptions=" + text(parameters, "deploytooloptions"));
            lines.addAll(command);
            Files.write(specification, lines, StandardCharsets.UTF_8);
            Fragment fragment = new Fragment(name, directory, specification);
            if (cached) {
                fragment.load(true);
            }
            m_fragments.put(name, fragment);
            log((cached ? "deployed to a cached engine " : "deployed ") + name + " for target " + target);

            sendResponse(0, element("name", name) + element("engine", name) +
                element("deployspec", specification.getFileName()) + element("swhome", m_directory) +
                element("importpath", directory) + element("nodestate", _NODE_STARTED_STATE) +
                element("stdoutsize", 0) + element("stderrsize", 0) + element("nodeversion", _NODE_VERSION) +
                (debugPort == null ? "" : element("debugagentport", debugPort)));
        }

        /**
         * Reset is refused while engines run; otherwise the node drops its fragments at once.
         */
        private void reset() throws IOException
        {
            int running = runningEngines();
            if (running > 0) {
                sendResponse(1, running + " engine(s) running on node " + m_name);
                return;
            }
            for (Fragment fragment : m_fragments.values()) {
                m_fragments.remove(fragment.m_name);
                delete(fragment.m_directory);
            }
            log("reset");
            sendResponse(0, element("resetdoneby", "node"));
        }

        /**
         * A long message goes out in parts: each part but the last has a completion flag of 0,
         * and the client polls for the next one with the command identifier.
         */
        private void sendResponse(int status, String message) throws IOException
        {
            m_pendingParts.clear();
            m_pendingIdentifier = "command-" + m_commands.incrementAndGet();
            m_pendingStatus = status;
            for (int start = 0; start < message.length() || start == 0; start += _PART_SIZE) {
                m_pendingParts.add(message.substring(start, Math.min(message.length(), start + _PART_SIZE)));
            }
            sendPart();
        }

        private void sendPart() throws IOException
        {
            String part = m_pendingParts.remove(0);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(_HEADER.getBytes(StandardCharsets.UTF_8));
            reply.write(ByteBuffer.allocate(8).putLong(1).array());
            writeString(reply, "version");
            writeString(reply, "2");
            reply.write(ByteBuffer.allocate(8).putLong(m_pendingStatus).array());
            reply.write(m_pendingParts.isEmpty() ? 1 : 0);
            writeString(reply, m_pendingIdentifier);
            writeString(reply, part);
            send(reply.toByteArray());
        }

        private final Socket m_socket;
        private OutputStream m_out;
        private boolean m_authenticated;
        private final Map<String, String> m_macros = new HashMap<>();
        private String m_pendingIdentifier;
        private int m_pendingStatus;
        private final List<String> m_pendingParts = new ArrayList<>();
    }

    private static Map<String, byte[]> readPairs(ByteBuffer buffer)
    {
        Map<String, byte[]> pairs = new HashMap<>();
        for (long count = buffer.getLong(); count > 0; count--) {
            pairs.put(readString(buffer), readBytes(buffer));
        }
        return pairs;
    }

    private static byte[] readBytes(ByteBuffer buffer)
    {
        byte[] bytes = new byte[(int) buffer.getLong()];
        buffer.get(bytes);
        return bytes;
    }

    private static String readString(ByteBuffer buffer)
    {
        return new String(readBytes(buffer), StandardCharsets.UTF_8);
    }

    private static void writeString(ByteArrayOutputStream out, String value) throws IOException
    {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(8).putLong(bytes.length).array());
        out.write(bytes);
    }

    private static String element(String name, Object value)
    {
        return '<' + name + '>' + value + "</" + name + '>';
    }

    private static String text(Map<String, byte[]> parameters, String name)
    {
        byte[] value = parameters.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    // Fragments

    /**
     * Unpack the fragment files. An entry that would land outside the directory is put in it
     * under its file name.
     */
    private static void unzip(byte[] data, Path directory) throws IOException
    {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Path path = directory.resolve(entry.getName()).normalize();
                if (!path.startsWith(directory)) {
                    path = directory.resolve(path.getFileName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                } else {
                    Files.createDirectories(path.getParent());
                    Files.copy(zip, path, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static Path findFile(Path directory, String fileName) throws IOException
    {
        try (Stream<Path> files = Files.walk(directory)) {
            return files.filter(f -> f.getFileName().toString().equals(fileName)).findFirst().orElse(null);
        }
    }

    private static void delete(Path directory)
    {
        try (Stream<Path> files = Files.walk(directory)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
            // Already gone
        }
    }

    /**
     * A deployed fragment: its directory, its deploy specification and its engine JVM.
     */
    private final class Fragment
    {
        Fragment(String name, Path directory, Path specification)
        {
            m_name = name;
            m_directory = directory;
            m_specification = specification;
            m_stdout = directory.resolve(name + ".stdout");
            m_stderr = directory.resolve(name + ".stderr");
        }

        synchronized void load(boolean load) throws IOException
        {
            m_command = null;
            if (load) {
                m_command = new ArrayList<>();
                for (String line : Files.readAllLines(m_specification, StandardCharsets.UTF_8)) {
                    if (!line.startsWith("#")) {
                        m_command.add(line);
                    }
                }
            }
        }

        /**
         * @return null when the engine started, else why it did not
         */
        synchronized String start()
        {
            if (m_command == null) {
                return "Deploy specification for engine " + m_name + " is not loaded";
            }
            if (m_process != null) {
                return "Engine " + m_name + " was already started";
            }
            try {
                m_process = new ProcessBuilder(m_command).directory(m_directory.toFile())
                    .redirectOutput(m_stdout.toFile()).redirectError(m_stderr.toFile()).start();
                log("started " + m_name + ": " + String.join(" ", m_command));
                return null;
            } catch (IOException ex) {
                return "Cannot start engine " + m_name + ": " + ex.getMessage();
            }
        }

        synchronized boolean isRunning()
        {
            return m_process != null && m_process.isAlive();
        }

        synchronized String getStatus()
        {
            if (m_process == null || m_process.isAlive()) {
                return element("state", m_process == null ? "loaded" : "running");
            }
            return element("state", "stopped") + element("exitvalue", m_process.exitValue());
        }

        /**
         * Output from the given offsets. While the engine runs, only whole lines are returned.
         */
        String poll(int stdoutOffset, int stderrOffset) throws IOException
        {
            boolean running = isRunning();
            return element("stdout", read(m_stdout, stdoutOffset, running)) +
                element("stderr", read(m_stderr, stderrOffset, running));
        }

        private String read(Path file, int offset, boolean running) throws IOException
        {
            String text = Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
            text = offset >= text.length() ? "" : text.substring(offset);
            return running ? text.substring(0, text.lastIndexOf('\n') + 1) : text;
        }

        synchronized void stop()
        {
            if (m_process != null) {
                m_process.destroy();
            }
        }

        synchronized void kill()
        {
            if (m_process != null) {
                m_process.destroyForcibly();
                try {
                    m_process.waitFor();
                } catch (InterruptedException ignored) {
                    // Gone soon
                }
            }
        }

        final String m_name;
        final Path m_directory;
        final Path m_specification;
        private final Path m_stdout;
        private final Path m_stderr;
        private List<String> m_command;
        private Process m_process;
    }

    private final String m_name;
    private final int m_adminPort;
    private final int m_discoveryPort;
    private final String m_userName;
    private final String m_password;
    private final String m_hostName;
    private final String m_keyStore;
    private final Path m_directory;
    private final AtomicInteger m_cachedEngines;
    private final Map<String, Fragment> m_fragments = new ConcurrentHashMap<>();
    private final AtomicInteger m_counter = new AtomicInteger();
    private final AtomicInteger m_commands = new AtomicInteger();

    private static final List<String> _SETTINGS = List.of("name", "adminport", "discoveryport",
        "username", "password", "hostname", "directory", "keystore", "cachedengines");
    private static final char[] _KEY_PASSWORD = "changeit".toCharArray();
    private static final String _HEADER = "switchadmin:";
    private static final String _READY = "<ready/>";
    private static final String _NODE_STARTED_STATE = "running";
    private static final String _NODE_VERSION = "stand-in 1.0";
    private static final String _SERVICE_TYPE = "node";
    private static final int _PART_SIZE = 16384;
    private static final byte _EXECUTE = 2;
    private static final byte _POLL = 9;

    // Discovery PDU layout
    private static final int _PDU_SIZE = 512;
    private static final int _FORWARD_SIZE = 6;
    private static final byte[] _REGISTER = "register".getBytes(StandardCharsets.UTF_8);
    private static final byte _DISCOVER_SERVICES = 1;
    private static final byte _DISCOVER_PROPERTY_NAMES = 2;
    private static final byte _GET_PROPERTY = 3;
    private static final byte _BUILTIN = 1;
    private static final byte _DYNAMIC = 2;
    private static final byte _NAME = 1;
    private static final byte _TYPE = 2;
    private static final byte _ADDRESS = 3;
    private static final byte _REQUESTED_PROPERTY = 4;
    private static final byte _REQUEST_ID = 5;
}
