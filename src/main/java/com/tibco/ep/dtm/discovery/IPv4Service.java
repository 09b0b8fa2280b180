/*
 * Holds the name, type and address taken from one discovery response and answers every property
 * query by calling back into the IPv4Lookup that created it. Nothing is cached: each
 * getPropertyNames or getProperty call sends new UDP requests and waits up to the lookup timeout.
 * getProperties costs one names query plus one query per name.
 */
package com.tibco.ep.dtm.discovery;

import java.util.List;
import java.util.Map;
import java.util.Optional;

final class IPv4Service implements IService
{
    private final String    m_name;
    private final String    m_address;
    private final String    m_type;
    private final IPv4Lookup m_lookup;

    IPv4Service(IPv4Lookup lookup, String name, String type, String address)
    {
        m_lookup = lookup;
        m_name = name;
        m_type = type;
        m_address = address;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return m_name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String> getAddress()
    {
        // An empty address string becomes an empty Optional; m_address must not be null, or this
        // throws.
        if (m_address.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(m_address);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType()
    {
        return m_type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<List<String>> getPropertyNames()
            throws DiscoveryException
    {
        // The lookup filters on this service's name, type and address when present, and uses the
        // first matching response.
        return m_lookup.discoverPropertyNames(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String> getProperty(String propertyName)
            throws DiscoveryException
    {
        return m_lookup.discoverProperty(this, propertyName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<Map<String, String>> getProperties()
            throws DiscoveryException
    {
        return m_lookup.discoverProperties(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return m_name + ", " + m_type + ", " + m_address;
    }
}
