package com.tibco.ep.dtm.discovery;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A discovered service.
 */
public interface IService
{
    /**
     * Reserved property name for the service name.
     */
    String SERVICE_NAME_PROPERTY             = "name";
    
    /**
     * Reserved property name for the service type.
     */
    String SERVICE_TYPE_PROPERTY             = "type";
    
    /**
     * Reserved property name for the service address.
     */
    String SERVICE_ADDRESS_PROPERTY          = "address";
    
    /**
     * Reserved property value for a node service type.
     */
    String NODE_SERVICE_TYPE                 = "node";
    
    /**
     * Reserved property value for a cluster service type.
     */
    String CLUSTER_SERVICE_TYPE              = "cluster";

    /**
     * Reserved property value for the eventflow service type.
     */
    String EVENTFLOW_SERVICE_TYPE            = "eventflow";

    /**
     * Reserved property value for a liveview service type.
     */
    String LIVEVIEW_SERVICE_TYPE            = "liveview";

    /**
     * Service names should consist of labels separated by this character.
     */
    String SERVICE_NAME_LABEL_SEPARATOR      = ".";
    
    /**
     * Maximum property length.
     */
    int MAXIMUM_PROPERTY_LENGTH   = 255;

    /**
     * Return the name of this service.
     *
     * The formal id of the service.
     *
     * @return the name of this service
     */
    String getName();

    /**
     * Return the address of this service.
     *
     * For IPv4 network addresses, this is an IP address:port combination.
     *
     * @return the address of this service or empty if the service does not have
     * an address (service types with pre-defined well-known service addresses)
     */
    Optional<String> getAddress();

    /**
     * Return the service type of this service.
     *
     * @return the service type of this service
     */
    String getType();

    /**
     * Return the service's dynamic property names.
     *
     * @return the property names of the given service
     */
    Optional<List<String>> getPropertyNames()
            throws DiscoveryException;

    /**
     * Return one of the service's dynamic properties.
     *
     * @param propertyName the property to look for
     *
     * @return the value of this property of this service
     */
    Optional<String> getProperty(String propertyName)
            throws DiscoveryException;

    /**
     * Return the service's dynamic properties.
     *
     * @return the properties of the given service
     */
    Optional<Map<String, String>> getProperties()
            throws DiscoveryException;
}
