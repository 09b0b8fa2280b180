package com.tibco.ep.dtm.discovery;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Internal class used for discovery browsing.
 *
 *  It creates a thread that periodically discovers services through the supplied Lookup,
 *  filtering on the filters supplied when the browse was started. As it enumerates the
 *  returned services it checks whether the watched properties of each service have changed.
 *
 *  When changes are detected it makes calls to the IBrowseMonitor callback class that was
 *  attached when the Browse was created.
 *
 *  When stop() is called, the thread associated with the class terminates.
 *
 */
public class Browse implements Runnable {
    private final Lookup m_lookup;
    private final IBrowseMonitor m_browseMonitor;
    private final AtomicBoolean m_running = new AtomicBoolean(false);

    /**
     * Assigned in start() before m_thread.start(), so the browse thread sees it.
     */
    private Optional<Map<String, String>> m_filters = Optional.empty();
    private final ArrayList<String> m_watchedProperties = new ArrayList<>();

    /**
     * A Thread can be started only once, so a start() after stop() replaces it. The replaced
     * thread ends after its current pass.
     */
    private volatile Thread m_thread = new Thread(this);

    private final static Logger m_logger = LoggerFactory.getLogger(Browse.class);

    /**
     * Create an instance of Browse ready for operation.
     *
     * Note: This does not start it.
     *
     * @param lookup {@link Lookup}
     * @param browseMonitor {@link IBrowseMonitor}
     */
    public Browse(Lookup lookup,
                  IBrowseMonitor browseMonitor) {
        m_lookup = lookup;
        m_browseMonitor = browseMonitor;
    }

    /**
     * Start the browse operation
     *
     * @throws DiscoveryException Thrown if already running
     **/
    public void start(Optional<Map<String, String>> filters,
                      Optional<List<String>> watchedPropertyNames) throws DiscoveryException {

        if (m_running.get()) {
            throw new DiscoveryException(DiscoveryMessageBundle.BROWSE_ALREADY_RUNNING);
        }

        // The caller's map is kept by reference, not copied.
        m_filters = filters;

        m_watchedProperties.clear();
        if (watchedPropertyNames.isPresent()) {
            // Names are appended, so duplicates are kept.
            m_watchedProperties.addAll(watchedPropertyNames.get());
        }

        // If validation throws, the flag stays false and no thread starts, but the watched names
        // added above remain in the list until the next start.
        audit(); // Note this must be done after housekeeping which will affect it.

        // now set the flag so the run() function will start
        m_running.set(true);
        if (m_thread.getState() != Thread.State.NEW) {
            m_thread = new Thread(this);
        }
        // The flag is set before the thread starts, so run() does not find it false and exit at
        // once.
        m_thread.start();
    }

    /**
     * Stop the browse operation
     */
    public void stop() {

        if (m_running.get()) {
            // The thread is not interrupted or joined. It finishes its current pass, and the send
            // methods drop callbacks once the flag is false.
            m_running.set(false); // thread will stop when current action terminates.
        }
    }

    @Override
    public void run() {

        // The first pass compares against this empty map, so every service is reported as added.
        Map<String, ServiceWrapper> previousResults = new HashMap<>();

        m_logger.debug("discovery browse thread started");

        while (m_running.get() && Thread.currentThread() == m_thread) {

            // discover the currently available services

            try {
                // Successful passes run back to back; any wait between them comes from
                // discoverServices itself.
                Optional<List<IService>> discoverServicesResults = m_lookup.discoverServices(m_filters);

                Map<String, ServiceWrapper> currentResults = processDiscoveryResults(discoverServicesResults);

                compareDiscoveredServices(currentResults, previousResults);

                // Only reached on success, so after an error the next pass compares against the
                // last good results.
                previousResults = currentResults;

            } catch (DiscoveryException ex) {
                m_browseMonitor.error(ex);
                // Back off for the lookup timeout, but still notice stop() within about a second.
                nap(m_lookup.m_timeoutMilliseconds);
            }
        }

        m_logger.debug("discovery browse thread exiting");
    }

    /*
     * Helper functions
     */

    private void audit() throws DiscoveryException {

        /* Validate any filters */

        if (m_filters.isPresent()) {
            for (Map.Entry<String, String> filter : m_filters.get().entrySet()) {
                if ((filter.getKey() == null) || filter.getKey().isEmpty()) {
                    throw new DiscoveryException(DiscoveryMessageBundle.NULL_OR_EMPTY_BROWSE_FILTER_PROPERTY_NAME);
                } else if ((filter.getValue() == null) || filter.getValue().isEmpty()) {
                    throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.NULL_OR_EMPTY_BROWSE_FILTER_PROPERTY_VALUE, filter.getKey()));
                }
            }
        }

        /* Validate our watched properties list */

        for (String propertyName : m_watchedProperties) {
            if ((propertyName == null) || propertyName.isEmpty()) {
                throw new DiscoveryException(DiscoveryMessageBundle.NULL_OR_EMPTY_BROWSE_WATCHED_PROPERTY_NAME);
            }
        }

    }

    /**
     * Process discovery results to generate a map of "this pass" discovered services
     * Note: List may be empty if there are no discovered services
     *
     * @param discoverServicesResults {@link List<IService>}
     * @return Map of ServiceWrapper objects representing the discovered services
     */
    private Map<String, ServiceWrapper> processDiscoveryResults(Optional<List<IService>> discoverServicesResults) {

        HashMap<String, ServiceWrapper> serviceWrappers = new HashMap<>();

        // An empty result means no services, so every service from the previous pass is reported
        // removed.
        for (IService discoveredService : discoverServicesResults.orElse(new ArrayList<>())) {

            ServiceWrapper wrapper = new ServiceWrapper(discoveredService);

            m_logger.debug("browse thread saw service {}", discoveredService.getName());

            // Populate the watched properties
            try {
                for (String propertyName : m_watchedProperties) {
                    Optional<String> propertyResult = discoveredService.getProperty(propertyName);
                    propertyResult.ifPresent(s -> wrapper.addProperty(propertyName, s));
                }
            } catch (DiscoveryException ex) {
                m_browseMonitor.error(ex);
                // A service whose properties cannot be read is left out of this pass. If it was
                // seen before, it is reported removed, then added again when a later read
                // succeeds.
                continue;
            }
            // Services with the same key overwrite each other; the last one listed wins.
            serviceWrappers.put(wrapper.getServiceKey(), wrapper);
        }

        return serviceWrappers;
    }

    /**
     * Compare and generate added, removed or changed events
     *
     * Note: Services are matched by their name, type and address key
     **/
    private void compareDiscoveredServices(Map<String, ServiceWrapper> currentResults,
                                           Map<String, ServiceWrapper> previousResults) {

        // See what has been added or changed

        for (ServiceWrapper wrapper : currentResults.values() ) {

            // A change of name, type or address gives a new key, which is reported as a removal
            // plus an addition, never as a change.
            ServiceWrapper previous = previousResults.get(wrapper.getServiceKey());

            if (previous == null) {
                sendServiceAdded(wrapper);
            } else if (wrapper.propertiesChanged(previous.watchedProperties)) {
                sendServiceChanged(wrapper, previous.watchedProperties);
            }
        }

        // See what has been removed

        for (ServiceWrapper wrapper : previousResults.values() ) {

            if (currentResults.get(wrapper.getServiceKey()) == null) {
                sendServiceRemoved(wrapper);
            }
        }


    }

    private void sendServiceAdded(ServiceWrapper wrapper) {
        // Checked per event, so a pass still in progress when stop() is called sends nothing
        // further.
        if (m_running.get()) {
            m_browseMonitor.serviceAdded(wrapper.service, wrapper.watchedProperties);
        }
    }

    private void sendServiceRemoved(ServiceWrapper wrapper) {
        if (m_running.get()) {
            m_browseMonitor.serviceRemoved(wrapper.service);
        }
    }

    private void sendServiceChanged(ServiceWrapper current, Map<String, String> previousProperties) {
        if (m_running.get()) {
            m_browseMonitor.serviceChanged(current.service, current.watchedProperties, previousProperties);
        }
    }

    private void nap(long milliseconds) {

        long endTime = System.currentTimeMillis() + milliseconds;
        // Sleeps in whole seconds and may overrun: 2500 ms gives three sleeps, about 3000 ms. An
        // interrupt does not end the wait.
        while (System.currentTimeMillis() < endTime) {
            if (!m_running.get()) {
                return; // exit fast if requested
            }
            try {
                Thread.sleep(1000); // one second
            } catch (InterruptedException e) {
                // ignore it
            }
        }
    }

    private static class ServiceWrapper {

        private static final char KEY_FIELD_SEPARATOR = '|';

        IService service;
        HashMap<String, String> watchedProperties;

        ServiceWrapper(IService service) {
            this.service = service;
            watchedProperties = new HashMap<>();
        }

        void addProperty(String name, String value) {
            watchedProperties.put(name, value);
        }

        /**
         * A watched property the service lacks is absent from the map, so a property appearing or
         * disappearing counts as a change, as does a new value.
         */
        boolean propertiesChanged(Map<String, String> previousProperties) {

            // Check the presence and the values of the watched properties
            for (Map.Entry<String, String> entry : watchedProperties.entrySet()) {

                String previousValue = previousProperties.get(entry.getKey());
                if ((previousValue == null) || !previousValue.equals(entry.getValue())) {
                    return true;
                }
            }

            // Reverse check ensuring that any watched properties are present - in case any disappear
            for(String propertyName : previousProperties.keySet()) {
                if (!watchedProperties.containsKey(propertyName)) {
                    return true;
                }
            }

            return false;
        }

        String getServiceKey() {
            // Name A, type B and address C give the key "A|B|C".
            return service.getName() + KEY_FIELD_SEPARATOR + service.getType() + KEY_FIELD_SEPARATOR + service.getAddress();
        }
    }
}
