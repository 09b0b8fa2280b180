package com.tibco.ep.dtm.discovery;

import java.util.Map;

/**
 * Receives what a browse sees, handed in by the caller that starts the browse. The maps hold the
 * watched properties of the service.
 */
public interface IBrowseMonitor {
    /**
     * A service was found.
     *
     * @param service    The service
     * @param properties Its watched properties
     */
    void serviceAdded(IService service, Map<String, String> properties);

    /**
     * A service is gone.
     *
     * @param service The service
     */
    void serviceRemoved(IService service);

    /**
     * A watched property of a service changed.
     *
     * @param service            The service
     * @param currentProperties  Its watched properties now
     * @param previousProperties Its watched properties before
     */
    void serviceChanged(IService service, Map<String, String> currentProperties,
                        Map<String, String> previousProperties);

    /**
     * A browse pass failed.
     *
     * @param exception The failure
     */
    void error(DiscoveryException exception);
}
