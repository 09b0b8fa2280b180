package com.tibco.ep.dtm.discovery;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service discovery utility for finding services over a local network using IPv4 addresses.
 * <p>
 * Refer to the documentation on the discoverService method.
 * 
 */

public final class IPv4Lookup extends Lookup
{
    /**
     * SLF4J Logger.
     */
    private static final Logger m_logger = LoggerFactory.getLogger(IPv4Lookup.class);

    /**
     * If true, use broadcast address (255.255.255.255),
     * if false, use network address.
     * We will always use the broadcast address on Windows platforms.
     */
    private final boolean m_windows = System.getProperty("os.name").startsWith("Windows");

    /**
     * Loopback address used to discover local services.
     */
    private static final String LOCAL_HOST_ADDRESS = "127.0.0.1";

    /**
     * Port to use for looking up services.
     */
    private final int m_discoveryPort;

    /**
     * If Hostnames or IP addresses have been provided, create a broadcast address
     * for each of them and discover services by sending to each of them.
     * If no hostnames or IP addresses are provided, the local host name
     * and the loopback address are used.
     */
    private ArrayList<String>             m_discoveryHosts;

    /**
     * Broadcast addresses to use for this service lookup,
     * one per discovery host, plus the loopback address
     * if no discovery hosts were provided.
     */
    private final ArrayList<InetSocketAddress> m_broadcastAddresses = new ArrayList<>();

    /**
     * Base text used to create the unique request ID for each discovery.
     *
     * Includes the local host and the runtime name.
     */
    private String                       m_requestIdBase;

    /**
     * Used when generating request IDs.
     */
    private static final AtomicInteger m_requestCounter = new AtomicInteger(0);

    /**
     * Used for advanced testing.
     */
    private LookupWhiteBox               m_whiteBox;

    /**
     * Constructs an instance using defaults explained in the class
     * javadoc {@linkplain IPv4Lookup}.
     * 
     * @throws DiscoveryException if there is a problem with the parameters used
     */
    public IPv4Lookup() throws DiscoveryException
    {
        // Defaults: port 54321, no hosts (so the local host name and loopback are used), and the
        // inherited 1 second timeout.
        m_discoveryPort = 54321;
        m_discoveryHosts = new ArrayList<>();
        initialize();
    }

    /**
     * Constructs an instance using defaults explained in the class
     * javadoc {@linkplain IPv4Lookup}.
     *
     * @param timeoutMilliseconds the service lookup timeout in milliseconds
     * @param discoveryPort the discovery port to use
     * @param discoveryHosts the list of hosts to discover over
     * @throws DiscoveryException if there is a problem with the parameters used
     */
    public IPv4Lookup(Optional<Long> timeoutMilliseconds,
                   Optional<Integer> discoveryPort,
                   Optional<List<String>> discoveryHosts)
            throws DiscoveryException
    {
        // The superclass rejects a timeout of zero or less before the port or hosts are examined.
        super(timeoutMilliseconds);
        m_discoveryPort = discoveryPort.isPresent() ?
		discoveryPort.get() :
		54321;
        // The hosts are copied into a new list, so adding the local host name later never touches
        // the caller's list.
        m_discoveryHosts = discoveryHosts.map(ArrayList::new).orElseGet(ArrayList::new);
        initialize();
    }

    /**
     * Discover services matching the given filters.
     *
     * The lookup is executed over UDP/IP to the set of configured hosts (or subnets or local host).
     *
     * @param filters criteria used to include or exclude services from the returned list.
     * For details, refer to the {@link IService} documentation.
     *
     * @return an Optional list of services, empty if no services match the filters.
     *
     * @throws DiscoveryException in the event of an illegal filter value
     */
    @Override
    public Optional<List<IService>> discoverServices(
            Optional<Map<String, String>> filters)
            throws DiscoveryException
    {
        Selector selector = null;

        try
        {
            List<IService> services = null;

            selector = initializeChannels();

            // Each request gets its own ID. The returned flag is true only when the filters carry
            // a fully qualified service name.
            boolean fullyQualified = sendDiscoveryRequests(selector, DiscoveryPDU.DiscoveryCommand.DISCOVER_SERVICES,
                    filters);

            // A fully qualified name can match only one service, so the first reply ends the wait
            // instead of running the full timeout.
            if (fullyQualified)
            {
                DiscoveryPDU pdu = waitForFirstResponse(selector);

                if (pdu != null)
                {
                    services = new ArrayList<>();

                    final IService service = new IPv4Service(this, pdu.getServiceName(),
                                                             pdu.getServiceType(),
                                                             pdu.getServiceAddress());
                    services.add(service);
                }

                // Test hook that tells the white box the single-reply path was taken.
                if (m_whiteBox != null)
                    m_whiteBox.discoverServicesOptimized();
            }
            else
            {
                // This path always waits out the whole timeout to collect replies from every
                // responder.
                List<DiscoveryPDU> pdus = waitForResponses(selector);

                if (pdus != null)
                {
                    services = new ArrayList<>();

                    for (DiscoveryPDU pdu : pdus)
                    {
                        final IService service = new IPv4Service(this, pdu.getServiceName(),
                                                                 pdu.getServiceType(),
                                                                 pdu.getServiceAddress());
                        services.add(service);
                    }
                }
            }

            // When nothing arrives, services is still null, which becomes an empty Optional rather
            // than an empty list.
            return Optional.ofNullable(services);
        }
        catch (IOException ex)
        {
            throw new DiscoveryException(ex);
        }
        finally
        {
            // Runs on success, on IOException and on an invalid filter. Selector is null if
            // initializeChannels threw.
            cleanupChannels(selector);
        }
    }

    /**
     * Discover any service matching these filters.
     *
     * The lookup is executed over UDP/IP to the set of configured hosts (or subnets or local host).
     *
     * @param filters criteria used to include or exclude services from the returned list.
     * For details, refer to the {@link IService} documentation.
     *
     * @return the first service encountered that matches the filters, empty if no service matches the filters.
     *
     * @throws DiscoveryException in the event of an illegal filter value
     */
    @Override
    public Optional<IService> discoverService(Optional<Map<String, String>> filters)
            throws DiscoveryException
    {
        Selector selector = null;

        try
        {
            selector = initializeChannels();

            // The fully-qualified flag is ignored here because this method always stops at the
            // first reply.
            sendDiscoveryRequests(selector, DiscoveryPDU.DiscoveryCommand.DISCOVER_SERVICES, filters);

            DiscoveryPDU pdu = waitForFirstResponse(selector);

            IService service = null;

            if (pdu != null)
            {
                service = new IPv4Service(this, pdu.getServiceName(),
                                       pdu.getServiceType(),
                                       pdu.getServiceAddress());
            }

            return Optional.ofNullable(service);
        }
        catch (IOException ex)
        {
            throw new DiscoveryException(ex);
        }
        finally
        {
            cleanupChannels(selector);
        }
    }

    /**
     * Package visible, called by IService instances.
     *
     * @param service the service being queried
     *
     * @return the dynamic property names of the given service, null if the service has no dynamic properties
     *
     * @throws DiscoveryException in the event of an illegal filter value
     */
    Optional<List<String>> discoverPropertyNames(IService service)
            throws DiscoveryException
    {
        // The name, type and address filters narrow the query to this one service, so the first
        // reply is taken as its answer.
        HashMap<String, String> filters = new HashMap<>();
        filters.put(IService.SERVICE_NAME_PROPERTY, service.getName());
        filters.put(IService.SERVICE_TYPE_PROPERTY, service.getType());

        // Address is added only when present. Without it, any service with the same name and type
        // may answer.
        if (service.getAddress().isPresent())
            filters.put(IService.SERVICE_ADDRESS_PROPERTY, service.getAddress().get());

        Selector selector = null;

        try
        {
            selector = initializeChannels();

            sendDiscoveryRequests(selector, DiscoveryPDU.DiscoveryCommand.DISCOVER_PROPERTY_NAMES,
                    Optional.of(filters));

            DiscoveryPDU pdu = waitForFirstResponse(selector);

            List<String> propertyNames = null;

            if (pdu != null)
                propertyNames = pdu.getDynamicPropertyNames();

            // Empty when no reply arrived within the timeout.
            return Optional.ofNullable(propertyNames);
        }
        catch (IOException ex)
        {
            throw new DiscoveryException(ex);
        }
        finally
        {
            cleanupChannels(selector);
        }
    }

    /**
     * Package visible, called by IService instances.
     *
     * @param service the service being queried
     * @param propertyName the property to look for
     *
     * @return the value of a property from a service
     *
     * @throws DiscoveryException in the event of an illegal filter value
     */
    Optional<String> discoverProperty(IService service, String propertyName)
            throws DiscoveryException
    {
        HashMap<String, String> filters = new HashMap<>();
        filters.put(IService.SERVICE_NAME_PROPERTY, service.getName());
        filters.put(IService.SERVICE_TYPE_PROPERTY, service.getType());

        if (service.getAddress().isPresent())
            filters.put(IService.SERVICE_ADDRESS_PROPERTY, service.getAddress().get());

        Selector selector = null;

        try
        {
            selector = initializeChannels();

            sendGetPropertyRequests(selector, Optional.of(filters), propertyName);

            DiscoveryPDU pdu = waitForFirstResponse(selector);

            String propertyValue = null;

            if (pdu != null)
                propertyValue = pdu.getDynamicProperty(propertyName);

            return Optional.ofNullable(propertyValue);
        }
        catch (IOException ex)
        {
            throw new DiscoveryException(ex);
        }
        finally
        {
            cleanupChannels(selector);
        }
    }

    /**
     * Package visible, called by IService instances.
     *
     * @param service the service being queried
     *
     * @return the dynamic properties of the given service, empty if the service property names could not be discovered
     *
     * @throws DiscoveryException in the event of an illegal filter value
     */
    Optional<Map<String, String>> discoverProperties(IService service)
            throws DiscoveryException
    {
        // This is itself a network lookup. Each name below costs one more round trip, each bounded
        // by the timeout.
        final Optional<List<String>> propertyNamesResult = service.getPropertyNames();

        // Names that could not be discovered give empty, not an empty map.
        if (!propertyNamesResult.isPresent()) {
            return Optional.empty();
        }

        final HashMap<String, String> properties = new HashMap<>();

        for (String propertyName : propertyNamesResult.get())
        {
            final Optional<String> propertyResult = discoverProperty(service, propertyName);
            // A property whose value lookup times out is left out of the map rather than failing
            // the whole call.
            propertyResult.ifPresent(s -> properties.put(propertyName, s));
        }

        return Optional.of(properties);
    }

    void setWhiteBox(LookupWhiteBox whiteBox)
    {
        m_whiteBox = whiteBox;
    }

    /**
     * Order matters: the port is checked before it is put into the broadcast socket addresses.
     */
    private void initialize()
            throws DiscoveryException
    {
        auditDiscoveryPort();

        getBroadcastAddresses();

        initializeRequestId();
    }

    private void auditDiscoveryPort()
            throws DiscoveryException
    {
        try
        {
            // InetSocketAddress rejects ports outside 0..65535 with IllegalArgumentException. Port
            // 0 passes.
            new InetSocketAddress(m_discoveryPort);
        }
        catch (IllegalArgumentException ex)
        {
            final String message = MessageFormat.format(DiscoveryMessageBundle.INVALID_DISCOVERY_PORT,
                                                        m_discoveryPort);
            throw new DiscoveryException(message, ex);
        }
    }

    /**
     * Set m_broadcastAddresses with the broadcast addresses to be used for this query.
     *
     * @throws DiscoveryException if no broadcast address could be determined.
     */
    private void getBroadcastAddresses()
            throws DiscoveryException
    {
        // Per-host failures are gathered here and reported only if every host failed.
        String errors = "";

        // If no network addresses were provided, we'll simply
        // use the local host name and the loopback address.
        if (m_discoveryHosts.isEmpty())
        {
            // Get the host name of this host.
            // It should show up as the machine's name.
            try
            {
                // If the host name cannot be resolved, discovery still goes on through the
                // loopback entries.
                m_discoveryHosts.add(InetAddress.getLocalHost().getHostName());
            }
            catch (UnknownHostException ex)
            {
                m_logger.debug("getHostName() failed", ex);
            }

            // Discover local services.
            m_discoveryHosts.add(IPv4Lookup.LOCAL_HOST_ADDRESS);

            // Also send directly to the loopback address.
            try
            {
                m_broadcastAddresses.add(new InetSocketAddress(InetAddress.getByName(IPv4Lookup.LOCAL_HOST_ADDRESS),
                                                             m_discoveryPort));
            }
            catch (UnknownHostException e)
            {
                errors += e.getMessage();
                errors += '\n';
                m_logger.debug("getByName() failed", e);
            }

        }

        // For each host address in the list,
        // calculate the broadcast address.
        // On windows, we do not compute the network address:
        // we use the global 255.255.255.255 broadcast address
        // regardless of which interface we are sending the request.
        for (String hostName : m_discoveryHosts)
        {
            try
            {
                // A host that fails to convert is logged and skipped. The remaining hosts are
                // still used.
                m_broadcastAddresses.add(convertHostToBroadcastAddress(hostName));
            }
            catch (SocketException|UnknownHostException ex)
            {
                errors += ex.getMessage();
                errors += '\n';
                m_logger.debug("Could not convert host " + hostName);
            }
        }

        // At least one destination is required, else construction fails with all gathered
        // messages.
        if (m_broadcastAddresses.size() == 0)
        {
            throw new DiscoveryException(errors);
        }
    }

    /**
     * Maps a host to the broadcast address of its local interface, using the discovery port. The
     * host must resolve to an address of this machine, except on Windows or for loopback.
     */
    private InetSocketAddress convertHostToBroadcastAddress(String hostName)
            throws SocketException, UnknownHostException
    {
        InetAddress broadcastAddress = null;
        InetAddress inetAddr = InetAddress.getByName(hostName);

        // If running on windows or sending to a loopback address,
        // just return the global broadcast address.
        // Otherwise, compute the broadcast address of the host's interface.
        if (m_windows || inetAddr.isLoopbackAddress())
        {
            // Loopback and Windows hosts all map to the same address, so the same destination can
            // appear more than once.
            broadcastAddress = InetAddress.getByName("255.255.255.255");
        }
        else
        {
            // Returns null when no local interface owns this address, which ends in the
            // UnknownHostException below.
            NetworkInterface netIf = NetworkInterface.getByInetAddress(inetAddr);

            if (netIf != null)
            {
                for (InterfaceAddress ifAddr : netIf.getInterfaceAddresses())
                {
                    // Only the interface address equal to the host's address is used, because its
                    // prefix length gives the subnet.
                    if (ifAddr.getAddress().equals(inetAddr))
                    {
                        broadcastAddress = getBroadcastAddress(ifAddr);
                        break;
                    }
                }
            }
        }

        if (broadcastAddress == null)
        {
            throw new UnknownHostException("Cannot find broadcast address for host " + hostName);
        }
        m_logger.trace("Discovery matched host " + hostName + " to " + broadcastAddress);

        return new InetSocketAddress(broadcastAddress, m_discoveryPort);
    }

    /**
     * Get the broadcast address given an interface address.
     *
     * @param ifAddr InterfaceAddress structure to get the broadcast address for
     * @return the broadcast address for a given interface address
     */
    private InetAddress getBroadcastAddress(InterfaceAddress ifAddr)
            throws UnknownHostException
    {
        // Get the address prefix.
        short netMaskBits = ifAddr.getNetworkPrefixLength();

        // Then get the address.
        byte[] bytes = ifAddr.getAddress().getAddress();

        // Build an integer representation.
        int val = 0;
        for(int i = 0; i < bytes.length; i++)
        {
            val <<= 8;
            val |=  bytes[i] & 0xff;
        }

        // Produce a mask with the requested network bits.
        long mask = 0;
        // Sets the top netMaskBits bits. A prefix of 24 gives low 32 bits 0xFFFFFF00.
        for(long i = 0; i < netMaskBits; i++)
        {
            mask |= (1 << (31 - i));
        }

        // Compute the broadcast address as an integer.
        val &= mask;
        val |= ~mask;

        // Convert integer to bytes array.
        bytes = new byte[] {
                                (byte)((val >>> 24) & 0xFF),
                                (byte)((val >>> 16) & 0xFF),
                                (byte)((val >>> 8) & 0xFF),
                                (byte)(val & 0xFF)
                           };

        // Build the corresponding IPv4 address.
        return InetAddress.getByAddress(bytes);
    }

    private Selector initializeChannels()
            throws DiscoveryException
    {
        try
        {
            // A fresh selector and channels are made for every query and closed by cleanupChannels
            // afterwards.
            final Selector selector = Selector.open();

            // Now make one datagram channel for each broadcast address.
            for (InetSocketAddress broadcastAddr : m_broadcastAddresses)
            {
                // One unbound channel per destination. The first send binds it to an ephemeral
                // port, and replies to that port are read on this same channel.
                DatagramChannel channel = DatagramChannel.open();
                // Required so datagrams may be sent to broadcast addresses.
                channel.socket().setBroadcast(true);

                // Non-blocking mode is required before register(). It also lets receive() return
                // null instead of waiting.
                channel.configureBlocking(false);

                SelectionKey selectionKey = channel.register(selector, SelectionKey.OP_READ);
                // The context links this channel to its destination and, once sending starts, to
                // the request ID its replies must carry.
                selectionKey.attach(new RequestContext(broadcastAddr));
            }

            return selector;
        }
        catch (IOException ex)
        {
            throw new DiscoveryException(ex);
        }
    }

    private void cleanupChannels(Selector selector)
    {
        // Channels are closed before the selector. Close failures are ignored so they never hide
        // the query's result or exception.
        if (selector != null && selector.isOpen())
        {
            for (SelectionKey selectionKey : selector.keys())
            {
                Channel channel = selectionKey.channel();
                try
                {
                    channel.close();
                }
                catch (IOException ignore) {}
            }

            try
            {
                selector.close();
            }
            catch (IOException ignore) {}
        }
    }

    /**
     * Initialize the m_requestIdBase with the local host and the runtime name.
     */
    private void initializeRequestId()
    {
        try
        {
            InetAddress localHost = InetAddress.getLocalHost();
            m_requestIdBase = localHost.toString();
        }
        catch (UnknownHostException ignore)
        {
            m_requestIdBase = "Unknown local host";
        }
        // The runtime name keeps IDs from different JVMs on the same host apart.
        String beanName = ManagementFactory.getRuntimeMXBean().getName();

        // The result looks like "<host>/<address>-<runtime name>-", and the counter value is
        // appended per request.
        m_requestIdBase += '-';
        m_requestIdBase += beanName;
        m_requestIdBase += '-';
    }

    /**
     * Create a unique per-request ID.
     *
     * @return the request ID
     */
    private String generateRequestId()
    {
        // The counter is static, so IDs stay unique across all instances in this JVM. For example,
        // "<base>7" and then "<base>8".
        return m_requestIdBase + m_requestCounter.incrementAndGet();
    }

    /**
     * Send the discover request.
     *
     * @throws IOException in the event of an IO error
     * @throws DiscoveryException in the event of an illegal filter value
     */
    private boolean sendDiscoveryRequests(Selector selector,
                                       DiscoveryPDU.DiscoveryCommand command,
                                       Optional<Map<String, String>> filters)
            throws IOException, DiscoveryException
    {
        // Send a datagram with this unique ID on each configured channel.
        boolean fullyQualified = false;

        // Each channel gets its own request ID, so replies are matched per channel.
        for (SelectionKey selectionKey : selector.keys())
        {
            DatagramChannel channel = (DatagramChannel) selectionKey.channel();

            String requestId = generateRequestId();
            RequestContext requestContext = (RequestContext) selectionKey.attachment();
            requestContext.requestId = requestId;

            DiscoveryPDU pdu = new DiscoveryPDU(command);
            pdu.setRequestID(requestId);

            // The same filters give the same flag on every pass. An invalid filter throws on the
            // first channel, before any datagram is sent.
            fullyQualified = addFilters(filters, pdu);

            // put() throws BufferOverflowException if the encoded PDU exceeds 512 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(DiscoveryPDU.PDU_SIZE);
            buffer.put(pdu.getPDU());
            // rewind() rather than flip() keeps the limit at 512, so every request goes out as a
            // full 512-byte datagram padded with zeros.
            buffer.rewind();

            m_logger.debug("Discovery sending " + pdu + " to " + requestContext.broadcastAddress);

            try
            {
                // A failed send is only logged. The other destinations are still tried, and the
                // wait simply gets no reply from this one.
                channel.send(buffer, requestContext.broadcastAddress);
            }
            catch (IOException ex)
            {
                m_logger.warn("Sending lookup request to " + requestContext.broadcastAddress + " failed: " + ex.getMessage());
            }
        }

        // False when no filters were given or the name filter is not fully qualified.
        return fullyQualified;
    }

    /**
     * Send the get property request.
     *
     * @throws IOException in the event of an IO error
     * @throws DiscoveryException in the event of an illegal filter value
     */
    private void sendGetPropertyRequests(Selector selector,
                                        Optional<Map<String, String>> filters,
                                        String propertyName)
            throws IOException, DiscoveryException
    {
        // Send a datagram with this unique ID on each configured channel.
        for (SelectionKey selectionKey : selector.keys())
        {
            DatagramChannel channel = (DatagramChannel) selectionKey.channel();

            // As in sendDiscoveryRequests, the ID is stored on the channel's context so processPDU
            // can match replies.
            String requestId = generateRequestId();
            RequestContext requestContext = (RequestContext) selectionKey.attachment();
            requestContext.requestId = requestId;

            DiscoveryPDU pdu = new DiscoveryPDU(DiscoveryPDU.DiscoveryCommand.GET_PROPERTY);
            pdu.setRequestID(requestId);
            pdu.setRequestedPropertyName(propertyName);

            // The flag is not needed here because property requests always take the first reply.
            addFilters(filters, pdu);

            ByteBuffer buffer = ByteBuffer.allocate(DiscoveryPDU.PDU_SIZE);
            buffer.put(pdu.getPDU());
            buffer.rewind();

            m_logger.debug("Discovery sending " + pdu + " to " + requestContext.broadcastAddress);

            try
            {
                channel.send(buffer, requestContext.broadcastAddress);
            }
            catch (IOException ex)
            {
                m_logger.warn("Sending getProperty request to " + requestContext.broadcastAddress + " failed: " + ex.getMessage());
            }
        }
    }

    private boolean addFilters(Optional<Map<String, String>> filters,
                               DiscoveryPDU pdu)
            throws DiscoveryException
    {
        // Absent filters mean no constraints, and never a fully qualified name.
        if (!filters.isPresent()) {
            return false;
        }

        boolean fullyQualifiedServiceName = false;

        // Apply the filters.
        for (Map.Entry<String, String> property : filters.get().entrySet())
        {
            final String propertyName = property.getKey();
            final String propertyValue = property.getValue();

            // Null or empty names and values are rejected with a DiscoveryException.
            if (propertyName == null || propertyName.isEmpty())
            {
                throw new DiscoveryException(DiscoveryMessageBundle.NULL_OR_EMPTY_FILTER_PROPERTY_NAME);
            }
            else if (propertyValue == null || propertyValue.isEmpty())
            {
                final String message = MessageFormat.format(DiscoveryMessageBundle.NULL_OR_EMPTY_FILTER_PROPERTY_VALUE,
                                                            propertyName);
                throw new DiscoveryException(message);
            }

            // The three reserved names go into built-in PDU slots. Any other name is sent as a
            // dynamic property filter.
            switch (propertyName)
            {
                case IService.SERVICE_NAME_PROPERTY: {
                    pdu.setBuiltinProperty(DiscoveryPDU.PROPERTY_SERVICE_NAME,
                                    propertyValue);
                    // Only the name filter sets the flag. The type and address filters have no
                    // effect on it.
                    fullyQualifiedServiceName = isFullyQualified(propertyValue);
                    break;
                }
                case IService.SERVICE_TYPE_PROPERTY: {
                    pdu.setBuiltinProperty(DiscoveryPDU.PROPERTY_SERVICE_TYPE,
                                    propertyValue);
                    break;
                }
                case IService.SERVICE_ADDRESS_PROPERTY: {
                    pdu.setBuiltinProperty(DiscoveryPDU.PROPERTY_SERVICE_ADDRESS,
                                    propertyValue);
                    break;
                }
                default: {
                    pdu.setDynamicProperty(propertyName, propertyValue);
                    break;
                }
            }
        }

        return fullyQualifiedServiceName;
    }

    /**
     * True when the name contains the separator but does not start with it. So "a.b" and "a." are
     * qualified, while "a" and ".b" are not.
     */
    private boolean isFullyQualified(String serviceName)
    {
        // A name starting with the separator, such as .foo, is not fully qualified.
        if (!serviceName.startsWith(IService.SERVICE_NAME_LABEL_SEPARATOR) &&
            serviceName.contains(IService.SERVICE_NAME_LABEL_SEPARATOR))
        {
            return true;
        }
        return false;
    }

    /**
     * Wait for the discover response.
     *
     * @throws IOException in the event of an IO error
     */
    private List<DiscoveryPDU> waitForResponses(Selector selector)
            throws IOException
    {
        // We will return using a hash table.
        // Make sure only one answer per service is created:
        // the service name, type and IP address give us
        // a unique vector allowing us to eliminate duplicates.
        HashMap<String,DiscoveryPDU> results = new HashMap<>();

        // nanoTime is monotonic, so wall-clock changes do not stretch or cut the wait. With the
        // default timeout, endTime is now + 1,000,000,000 ns.
        final long endTime = System.nanoTime() + TimeUnit.NANOSECONDS.convert(m_timeoutMilliseconds,
                                                                              TimeUnit.MILLISECONDS);

        while (System.nanoTime() < endTime)
        {
            // The 50 ms cap makes the loop recheck the deadline, so the wait can overshoot the
            // timeout by up to about 50 ms.
            selector.select(50L);

            final Set<SelectionKey> selectionKeys = selector.selectedKeys();
            final Iterator<SelectionKey> iterator = selectionKeys.iterator();

            while (iterator.hasNext())
            {
                SelectionKey selectionKey = iterator.next();

                assert selectionKey.isReadable(); // Otherwise registration failed.

                try
                {
                    DiscoveryPDU pdu = receivePDU(selectionKey);

                    if (pdu != null)
                    {
                        final String key = pdu.getServiceName() +
                            pdu.getServiceType() +
                            pdu.getServiceAddress();
                        results.put(key, pdu);
                    }
                }
                finally
                {
                    // The selector never clears its selected-key set. Without removal, a handled
                    // key would be reported again on the next pass.
                    iterator.remove();
                }
            }
        }

        // Null rather than an empty list when nothing matched. The caller relies on this to return
        // an empty Optional.
        return results.isEmpty() ? null : new ArrayList<>(results.values());
    }

    /**
     * Wait for the discover response.
     *
     * @throws IOException in the event of an IO error
     */
    private DiscoveryPDU waitForFirstResponse(Selector selector)
            throws IOException
    {
        final long endTime = System.nanoTime() + TimeUnit.NANOSECONDS.convert(m_timeoutMilliseconds,
                                                                              TimeUnit.MILLISECONDS);

        while (System.nanoTime() < endTime)
        {
            selector.select(50L);

            final Set<SelectionKey> selectionKeys = selector.selectedKeys();
            final Iterator<SelectionKey> iterator = selectionKeys.iterator();

            while (iterator.hasNext())
            {
                SelectionKey selectionKey = iterator.next();

                assert selectionKey.isReadable(); // Otherwise registration failed.

                try
                {
                    DiscoveryPDU pdu = receivePDU(selectionKey);

                    // Returns at the first valid reply. Datagrams still queued are dropped when
                    // cleanupChannels closes the channels.
                    if (pdu != null)
                        return pdu;
                }
                finally
                {
                    iterator.remove();
                }
            }
        }

        // Null when the timeout expired with no matching reply.
        return null;
    }

    private DiscoveryPDU receivePDU(SelectionKey selectionKey)
            throws IOException
    {
        DatagramChannel channel = (DatagramChannel) selectionKey.channel();

        // Replies are read into a 512-byte buffer. A longer datagram is cut to 512 bytes by
        // receive().
        final ByteBuffer buffer = ByteBuffer.allocate(DiscoveryPDU.PDU_SIZE);

        // This should be a non-blocking socket so we can just loop, it will return null if no data.
        SocketAddress sourceAddress = channel.receive(buffer);

        // A non-blocking receive can return null even after select reported the key, so the key is
        // just skipped.
        if (sourceAddress == null)
        {
            m_logger.debug("Discovery: no data found reading " + channel.getLocalAddress());
            return null;
        }

        // The Selector for readability has told us it's ready to read, so we can do this:
        buffer.flip();

        m_logger.debug("Discovery received packet on " + channel.getLocalAddress() +
                       " from " + sourceAddress + " : " + buffer);

        // Ignore invalid sized packets.
        if (buffer.remaining() != DiscoveryPDU.PDU_SIZE)
        {
            m_logger.debug("Discarding PDU, invalid size " + buffer.remaining() +
                           " received from " + sourceAddress + " on " +
                           channel.getLocalAddress());

            return null;
        }

        m_logger.trace("Received discovery packet on " + channel.getLocalAddress() +
                       " from " + sourceAddress);

        RequestContext requestContext = (RequestContext) selectionKey.attachment();
        // The channel's own request ID is used, so a reply that arrives on another channel does
        // not match.
        return processPDU(sourceAddress, buffer, requestContext.requestId);
    }

    private DiscoveryPDU processPDU(SocketAddress sourceAddress,
                                 ByteBuffer pdu,
                                 String requestId)
    {
        DiscoveryPDU discoveryPDU;

        try
        {
            discoveryPDU = new DiscoveryPDU(sourceAddress, pdu);
            m_logger.debug("Received discovery pdu from " + sourceAddress + " " + discoveryPDU);
        }
        catch (DiscoveryException ex)
        {
            // Discard invalid packets the best we can
            m_logger.warn(ex.getMessage());
            return null;
        }

        // If the unique request ID doesn't match, it wasn't for us.
        if (!discoveryPDU.getRequestId().equals(requestId))
        {
            m_logger.trace("Received PDU that didn't match request ID. Discarding: " + discoveryPDU);
            return null;
        }

        // If it wasn't a response, we don't want it.
        if (!discoveryPDU.isResponse())
        {
            m_logger.trace("Received non-response discovery PDU. Discarding: " + discoveryPDU);
            return null;
        }

        return discoveryPDU;
    }

    /**
     * For each channel we need to keep track of a request ID and related data.
     */
    private static class RequestContext
    {
        /**
         * Null until the first send on this channel sets it.
         */
        String requestId = null;
        final InetSocketAddress broadcastAddress;

        RequestContext(InetSocketAddress broadcastAddress)
        {
            this.broadcastAddress = broadcastAddress;
        }
    }
}
