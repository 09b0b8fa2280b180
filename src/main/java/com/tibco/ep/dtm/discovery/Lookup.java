package com.tibco.ep.dtm.discovery;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Base for discovery implementations. It holds the timeout that bounds each wait for replies.
 */
public abstract class Lookup
{
    /**
     * The default value for the service discovery timeout: 1 second.
     */
    public static final long DEFAULT_TIMEOUT_MILLISECONDS =
                                                TimeUnit.SECONDS.toMillis(1L);

    /**
     * The service lookup timeout in milliseconds.
     */
    protected final long                 m_timeoutMilliseconds;

    /**
     * Construct the Lookup.
     */
    Lookup()
    {
        // This constructor skips validation because the default is always positive.
        m_timeoutMilliseconds = Lookup.DEFAULT_TIMEOUT_MILLISECONDS;
    }

    /**
     * Construct the Lookup.
     *
     * @param timeoutMilliseconds the service lookup timeout
     *
     * @throws DiscoveryException if the timeout is invalid
     */
    Lookup(Optional<Long> timeoutMilliseconds)
            throws DiscoveryException
    {
        // An absent value falls back to 1000 ms.
        m_timeoutMilliseconds = timeoutMilliseconds.isPresent() ?
		timeoutMilliseconds.get() :
		Lookup.DEFAULT_TIMEOUT_MILLISECONDS;

        // Zero or negative timeouts are rejected, since the reply loops would end before waiting
        // at all.
        if (m_timeoutMilliseconds <= 0)
        {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.INVALID_TIMEOUT,
                                                              m_timeoutMilliseconds));
        }
    }

    /**
     * Discover services matching the given filters.
     *
     * @param filters criteria used to include or exclude services from the returned list.
     * For details, refer to the {@link IService} documentation.
     *
     * @return an Optional list of services, empty if no services match the filters.
     *
     * @throws DiscoveryException in the event of an illegal filter value
     */
    public abstract Optional<List<IService>> discoverServices(Optional<Map<String, String>> filters)
            throws DiscoveryException;

    /**
     * Discover a service matching the given filters.
     *
     * @param filters criteria used to include or exclude services from the returned list.
     * For details, refer to the {@link IService} documentation.
     *
     * @return the first service encountered that matches the filters, empty if no service matches the filters.
     *
     * @throws DiscoveryException in the event of an illegal filter value
     */
    public abstract Optional<IService> discoverService(Optional<Map<String, String>> filters)
            throws DiscoveryException;

}
