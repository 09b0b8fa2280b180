/*
 * Holds the per-session state that the deploy tool's parts share: the output handler, the parsed
 * options, the target files and the list of node services to deploy to. discoverServices fills
 * that list, either by a discovery lookup when a service name is set or from one
 * hostname:adminport address, so it must run before the list is read through getNodeServices. nap
 * and wakeup use this object's monitor so that one thread can sleep for a bounded time and another
 * can wake it early.
 */
package com.lanbeto.platform.management;

import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IPv4Lookup;
import com.tibco.ep.dtm.discovery.IService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

/**
 * Class to maintain "global" context for the deployment agent.
 *
 */
class GlobalContext {
    /**
     * Constructor
     */
    GlobalContext(Output output, Options options) {
        m_output = output;
        m_options = options;
        // TargetFiles receives this object before m_nodeServices is assigned on the next line, so
        // TargetFiles must not read the node services from its constructor.
        m_targetFiles = new TargetFiles(this);
        m_nodeServices = new ArrayList<>();
    }


    /**
     * Returns the output handler.
     */
    Output getOutputHandler() {
        return m_output;
    }

    /**
     * Returns the current options.
     */
    Options getOptions() {
        return m_options;
    }

    /**
     * Returns the TargetFiles object for this session.
     */
    TargetFiles getTargetFiles() {
        return m_targetFiles;
    }

    /**
     * Returns the list of discovered node services for this session.
     */
    protected ArrayList<NodeService> getNodeServices() {
        // Returns the live list rather than a copy; a later doDiscovery clears and refills the
        // same list.
        return m_nodeServices;
    }

    /**
     * Create an appropriate connection for the given node service.
     */
    Connection createConnection(NodeService nodeService) {
        return new Connection(this, nodeService);
    }

    /**
     * Perform the necessary initializations to execute against an engine.
     * This includes determining the server address.
     */
    void discoverServices() {
        String serviceName = m_options.getServiceName();
        if (serviceName != null) {
            doDiscovery(serviceName);
        } else {
            // With hostname localhost and adminport 2000 the address is localhost:2000, used as
            // both the service name and the address, with type node.
            assert (m_options.getAdminPort() != 0) : m_options.getAdminPort();
            String address = m_options.getHostName();
            address += ":";
            address += m_options.getAdminPort();
            try {
                m_nodeServices.add(new NodeService(address, "node", address));
            } catch (DiscoveryException ex) {
                m_output.die("Couldn't construct node service " + address + ": " + ex);
            }
        }
    }

    // Helper routine for performing discovery, given the service name
    protected void doDiscovery(String serviceName) {
        // Initiate discovery
        m_output.verbosePrint("Resolving service name [" + serviceName
                              + "] with timeout [" + m_options.getDiscoveryTimeoutSeconds() + "] ...");

        String serviceNameTarget = serviceName;
        // A name without a dot gets one in front, so dino becomes .dino, while a.dino is passed
        // unchanged; the same dot test later picks the error message.
        if (!serviceNameTarget.contains(".")) {
            serviceNameTarget = "." + serviceName;
        }

        HashMap<String,String> filters = new HashMap<String,String>();
        filters.put("name", serviceNameTarget);
        filters.put("type", "node");

        long timeoutMilliseconds = m_options.getDiscoveryTimeoutMilliseconds();
        int discoveryPort = m_options.getDiscoveryPort();

        ArrayList<String> discoveryHosts = new ArrayList<String>();
        // The emptiness check matters because splitting an empty string yields one empty entry.
        // The limit of -1 keeps trailing empty strings, so h1,h2, gives three entries with the
        // last one empty.
        if (!m_options.getDiscoveryHosts().isEmpty()) {
            for (String hostName : m_options.getDiscoveryHosts().split(",", -1)) {
                discoveryHosts.add(hostName);
            }
        }

        // Clearing first makes a repeated discovery replace the earlier results instead of adding
        // to them.
        m_nodeServices.clear();
        try {
            IPv4Lookup lookup = new IPv4Lookup(Optional.of(timeoutMilliseconds),
                                               Optional.of(discoveryPort),
                                               Optional.of(discoveryHosts));
            Optional<List<IService>> discoverServicesResult = lookup.discoverServices(Optional.of(filters));
            // An empty result adds nothing and falls through to the empty-list check below, which
            // ends the run.
            if (discoverServicesResult.isPresent()) {
                for (IService service : discoverServicesResult.get()) {
                    assert(service.getAddress().isPresent());
                    m_nodeServices.add(new NodeService(service.getName(),
                                                       service.getType(),
                                                       service.getAddress().get()));
                }
            }
        } catch (DiscoveryException ex) {
            m_output.die("Failed to resolve servicename [" + serviceName + "] : " + ex);
        }

        // No node found ends the run; a service name like dino or .dino gets the partially
        // qualified message, while a.dino gets the plain failure message.
        if (m_nodeServices.size() == 0) {
            if (serviceName.startsWith(".") || !serviceName.contains(".")) {
                m_output.die(Constants.FatalPartiallyQualifiedDiscoveryFailed
                             + serviceName + "]");
            } else {
                m_output.die(Constants.FatalDiscoveryFailed
                             + serviceName + "]");
            }
        }
    }

    /**
     * Nap for up to [milliseconds] milliseconds, or until notified
     */
    synchronized void nap(int milliseconds) {
        try {
            // wait returns on timeout, on notify or spuriously, and an interrupt is swallowed, so
            // callers see a normal return in every case. A value of 0 waits until notified with no
            // time limit, and a negative value makes wait throw IllegalArgumentException.
            wait(milliseconds);
        } catch (InterruptedException e) {
            // Good to go
        }
    }

    /**
     * Wake up the nap()ing thread
     */
    synchronized void wakeup() {
        // notifyAll wakes every thread currently napping on this context, not just one.
        notifyAll();
    }

    private final Output m_output;
    private final Options m_options;
    private final TargetFiles m_targetFiles;
    private final ArrayList<NodeService> m_nodeServices;
}
