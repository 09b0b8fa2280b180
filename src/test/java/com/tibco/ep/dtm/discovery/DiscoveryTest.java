/*
 * Starts two node processes that answer discovery on port 54400 and waits until a lookup sees both
 * of them. The tests then check filtered lookups, the dynamic properties of one service, a browse
 * that reports a node being added, changed and removed, and the messages for bad filters,
 * timeouts, ports and browses. All tests share the static lookup and the NODES list. stopNodes
 * ends every process that startNode launched, including the one the browse test starts.
 */
package com.tibco.ep.dtm.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Lookups, properties and browsing against stand-in nodes, inside the test JVM's loopback-only
 * network namespace, on discovery port 54400.
 */
public class DiscoveryTest
{
    /**
     * The nodes are launched with this port, and both IPv4Lookup instances use it, so the lookups
     * and the nodes meet on it.
     */
    private static final int DISCOVERY_PORT = 54400;

    /**
     * The lookups warn about every broadcast send, which the namespace refuses.
     */
    private static final Logger DISCOVERY_LOGGER = Logger.getLogger("com.tibco.ep.dtm.discovery");

    /**
     * The launcher of the JVM that runs the tests, so every child process uses the same Java.
     */
    private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    /**
     * Every process started by startNode, kept so that stopNodes can end it, even when a test
     * started it.
     */
    private static final List<Process> NODES = new ArrayList<>();

    /**
     * Created in startNodes with a 500 ms timeout and shared by all tests except the browse test,
     * which builds its own.
     */
    private static IPv4Lookup lookup;

    /**
     * A fragment whose engine runs for the given milliseconds.
     */
    public static class Sleep
    {
        /**
         * Sleeps for args[0] milliseconds, then returns. The browse test passes 2000, so the node
         * has one running engine for about two seconds.
         */
        public static void main(String[] args) throws InterruptedException
        {
            Thread.sleep(Long.parseLong(args[0]));
        }
    }

    /**
     * Launches the source file directly with the java launcher, relative to the working directory,
     * giving it a name, an admin port and the shared discovery port. Output and errors are
     * discarded, so nothing has to read them.
     */
    private static Process startNode(String name, int adminPort) throws Exception
    {
        Process node = new ProcessBuilder(JAVA, "stubs/node/StandInNode.java", "name=" + name, "adminport=" + adminPort,
            "discoveryport=" + DISCOVERY_PORT).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        NODES.add(node);
        return node;
    }

    /**
     * Reduces a lookup result to a sorted set of names. An empty Optional counts as no services,
     * so both an empty result and an absent one compare equal to Set.of().
     */
    private static Set<String> names(Optional<List<IService>> services)
    {
        Set<String> names = new TreeSet<>();
        services.orElse(List.of()).forEach(service -> names.add(service.getName()));
        return names;
    }

    private static Set<String> discover(Map<String, String> filters) throws DiscoveryException
    {
        return names(lookup.discoverServices(Optional.of(filters)));
    }

    /**
     * Quiets the discovery logger before any lookup, then polls every 200 ms until a ".disc"
     * lookup sees both nodes. If the deadline passes first, the loop just ends, and the tests that
     * follow fail instead.
     */
    @BeforeAll
    static void startNodes() throws Exception
    {
        DISCOVERY_LOGGER.setLevel(Level.SEVERE);
        lookup = new IPv4Lookup(Optional.of(500L), Optional.of(DISCOVERY_PORT), Optional.empty());
        startNode("A.disc", 2101);
        startNode("B.disc", 2102);
        // A 30 second deadline. A node that never answers costs at most about 30 s plus one
        // lookup.
        long end = System.currentTimeMillis() + 30000;
        while (discover(Map.of("name", ".disc")).size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
    }

    /**
     * Asks each process to end, waits up to 10 s, and only then forces it.
     */
    @AfterAll
    static void stopNodes() throws InterruptedException
    {
        for (Process node : NODES) {
            node.destroy();
            if (!node.waitFor(10, TimeUnit.SECONDS)) {
                node.destroyForcibly();
            }
        }
    }

    @Test
    void lookupWithFilters() throws Exception
    {
        boolean[] optimized = { false };
        // The hook only records that it ran. The exact-name lookup must trigger it, and the
        // suffix-plus-type lookup that follows must not.
        lookup.setWhiteBox(() -> optimized[0] = true);
        assertEquals(Set.of("A.disc"), discover(Map.of("name", "A.disc")));
        assertTrue(optimized[0]);

        optimized[0] = false;
        // The filter ".disc" matches both A.disc and B.disc, and both have the node service type.
        assertEquals(Set.of("A.disc", "B.disc"), discover(Map.of("name", ".disc", "type", IService.NODE_SERVICE_TYPE)));
        assertFalse(optimized[0]);
        // The address filter keeps only B.disc, whose admin port is 2102.
        assertEquals(Set.of("B.disc"), discover(Map.of("name", ".disc", "address", "localhost:2102")));
        // A cluster type or a stopped nodestate matches neither node, which gives an empty set
        // rather than an error.
        assertEquals(Set.of(), discover(Map.of("name", ".disc", "type", IService.CLUSTER_SERVICE_TYPE)));
        assertEquals(Set.of(), discover(Map.of("name", ".disc", "nodestate", "stopped")));
        // Without filters, any other service on the port may answer as well, so only inclusion is
        // checked.
        assertTrue(names(lookup.discoverServices(Optional.empty())).containsAll(Set.of("A.disc", "B.disc")));

        // Either node can be the single service returned, so only the suffix and the type are
        // checked.
        IService service = lookup.discoverService(Optional.of(Map.of("name", ".disc", "nodestate", "running"))).get();
        assertTrue(service.getName().endsWith(".disc"));
        assertEquals(IService.NODE_SERVICE_TYPE, service.getType());
        // A name that matches nothing gives an empty Optional, not an exception.
        assertFalse(lookup.discoverService(Optional.of(Map.of("name", "C.disc"))).isPresent());
    }

    @Test
    void dynamicPropertiesOfAFoundService() throws Exception
    {
        IService service = lookup.discoverService(Optional.of(Map.of("name", "B.disc"))).get();
        assertEquals(Optional.of("localhost:2102"), service.getAddress());
        // B.disc has exactly two dynamic properties. engines is "0" because nothing has been
        // deployed to it.
        assertEquals(Set.of("nodestate", "engines"), Set.copyOf(service.getPropertyNames().get()));
        assertEquals(Optional.of("running"), service.getProperty("nodestate"));
        // An unknown property name gives an empty Optional.
        assertEquals(Optional.empty(), service.getProperty("absent"));
        assertEquals(Map.of("nodestate", "running", "engines", "0"), service.getProperties().get());
    }

    @Test
    void browseReportsAddedChangedAndRemoved() throws Exception
    {
        // Each monitor callback turns its event into a string on this queue, so awaitEvent can
        // match the events in order by prefix.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        Browse browse = new Browse(new IPv4Lookup(Optional.of(500L), Optional.of(DISCOVERY_PORT), Optional.empty()),
            new IBrowseMonitor()
            {
                @Override
                public void serviceAdded(IService service, Map<String, String> properties)
                {
                    events.add("added " + service.getName() + " " + properties);
                }

                @Override
                public void serviceRemoved(IService service)
                {
                    events.add("removed " + service.getName());
                }

                @Override
                public void serviceChanged(IService service, Map<String, String> currentProperties,
                                           Map<String, String> previousProperties)
                {
                    events.add("changed " + service.getName() + " " + currentProperties + " was " + previousProperties);
                }

                @Override
                public void error(DiscoveryException exception)
                {
                    events.add("error " + exception.getMessage());
                }
            });
        // The ".browse" filter keeps A.disc and B.disc out of the events. Watching only engines
        // makes the added event show {engines=0}.
        browse.start(Optional.of(Map.of("name", ".browse")), Optional.of(List.of("engines")));
        Process tool = null;
        try {
            // C.browse starts after the browse is running, so it must arrive as an added event.
            Process node = startNode("C.browse", 2103);
            awaitEvent(events, "added C.browse {engines=0}");

            String classPath = System.getProperty("java.class.path");
            // Runs the admin client in its own JVM with the test class path against admin port
            // 2103, with the options file ignored. It passes the same class path and Sleep with
            // 2000 as the program the engine runs.
            tool = new ProcessBuilder(JAVA, "-cp", classPath, "com.lanbeto.platform.management.AdminClient",
                "adminport=2103", "ignoreoptionsfile=true", "-cp", classPath, Sleep.class.getName(), "2000")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // The prefix leaves out the " was ..." part, so only the new engine count, 1, must
            // match.
            awaitEvent(events, "changed C.browse {engines=1}");
            // The client must finish within 30 seconds, or the test fails here.
            assertTrue(tool.waitFor(30, TimeUnit.SECONDS));

            // Destroying the node must make the browse report it as removed.
            node.destroy();
            awaitEvent(events, "removed C.browse");
        } finally {
            // Stops the browse and forces the client down if it is still running. The node itself
            // stays in NODES for stopNodes.
            browse.stop();
            if (tool != null) {
                tool.destroyForcibly();
            }
        }
    }

    /**
     * Takes events until one starts with expected, skipping any others in between. Each poll waits
     * only for what is left of a 30 s deadline. After the deadline, poll returns null at once on
     * an empty queue, and assertNotNull fails with the expected text.
     */
    private static void awaitEvent(BlockingQueue<String> events, String expected) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        String event;
        do {
            event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertNotNull(event, "no event [" + expected + "]");
        } while (!event.startsWith(expected));
    }

    @Test
    void invalidFiltersTimeoutsAndPorts()
    {
        // Filters are checked before any request is sent: an empty key and an empty value each
        // have their own message.
        assertEquals("A filter property name is null or empty.", assertThrows(DiscoveryException.class,
            () -> lookup.discoverServices(Optional.of(Map.of("", "x")))).getMessage());
        assertEquals("The value of filter property [name] is null or empty.", assertThrows(DiscoveryException.class,
            () -> lookup.discoverService(Optional.of(Map.of("name", "")))).getMessage());
        // The constructor checks its arguments at once. A zero timeout and a negative port are
        // both refused before any lookup.
        assertEquals("Invalid timeout [0] milliseconds: it must be greater than 0.", assertThrows(DiscoveryException.class,
            () -> new IPv4Lookup(Optional.of(0L), Optional.empty(), Optional.empty())).getMessage());
        assertEquals("Invalid discovery port [-1].", assertThrows(DiscoveryException.class,
            () -> new IPv4Lookup(Optional.empty(), Optional.of(-1), Optional.empty())).getMessage());
    }

    @Test
    void invalidBrowses() throws Exception
    {
        IBrowseMonitor monitor = new IBrowseMonitor()
        {
            public void serviceAdded(IService service, Map<String, String> properties) {}
            public void serviceRemoved(IService service) {}
            public void serviceChanged(IService service, Map<String, String> current, Map<String, String> previous) {}
            public void error(DiscoveryException exception) {}
        };
        // Browse checks its filters and watched names in start, not in the constructor, so each
        // case needs a fresh Browse.
        assertEquals("A browse filter property name is null or empty.", assertThrows(DiscoveryException.class,
            () -> new Browse(lookup, monitor).start(Optional.of(Map.of("", "x")), Optional.empty())).getMessage());
        assertEquals("The value of browse filter property [type] is null or empty.", assertThrows(DiscoveryException.class,
            () -> new Browse(lookup, monitor).start(Optional.of(Map.of("type", "")), Optional.empty())).getMessage());
        assertEquals("A watched property name is null or empty.", assertThrows(DiscoveryException.class,
            () -> new Browse(lookup, monitor).start(Optional.empty(), Optional.of(List.of("")))).getMessage());

        Browse browse = new Browse(lookup, monitor);
        // No node is named nobody.disc, so this browse runs with nothing to report, and only the
        // second start is under test.
        browse.start(Optional.of(Map.of("name", "nobody.disc")), Optional.empty());
        try {
            // A second start on a running browse is refused. The finally block still stops the
            // first one.
            assertEquals("The browse is already running.", assertThrows(DiscoveryException.class,
                () -> browse.start(Optional.empty(), Optional.empty())).getMessage());
        } finally {
            browse.stop();
        }
    }
}
