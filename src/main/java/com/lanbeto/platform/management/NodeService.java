package com.lanbeto.platform.management;

import com.tibco.ep.dtm.discovery.DiscoveryException;

/**
 * Representation of a service advertised by a node.
 *
 */
class NodeService {
    /**
     * The service name.
     */
    final String          name;

    /**
     * The service type.
     */
    final String          type;

    /**
     * The flat service address as <host>:<port>
     */
    final String address;

    /**
     * The name of the host running the service.
     */
    final String host;

    /**
     * The port the service is listening on.
     */
    final int port;

    /**
     * Construct service entry.
     *
     * @param name the service name
     * @param type the service type
     * @param address of the format <host>:<port>
     * @throws DiscoveryException if the address cannot be split into host and port
     */
    NodeService(String name, String type, String address)
    throws DiscoveryException {
        this.name = name;
        this.type = type;
        this.address = address;

        // Exactly one colon is accepted: "node1:2000" gives host "node1" and port 2000. No colon,
        // a second colon, or an empty port ("node1:" splits to one field) is rejected.
        String[] serviceAddressFields = address.split(":");
        if (serviceAddressFields.length != 2) {
            // host and port are not assigned yet, so this message shows host=null and port=0.
            throw new DiscoveryException("Unable to decode service address for " + this);
        }
        this.host = serviceAddressFields[0];
        this.port = Integer.parseInt(serviceAddressFields[1]);
    }

    @Override
    public String toString() {
        return "NodeService [name=" + name + ", type=" + type + ", address=" + address
                + ", host=" + host + ", port=" + port + "]";
    }
}
