/*
 * Turns name=value arguments into a discovery filter, runs one IPv4 lookup, and prints each
 * matching service with its properties. It also collects every property name it sees. It then
 * starts a Browse with the same lookup, filter and names, lets the monitor callbacks print
 * additions, changes, removals and errors for ten seconds, and stops it.
 */
import com.tibco.ep.dtm.discovery.Browse;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IBrowseMonitor;
import com.tibco.ep.dtm.discovery.IPv4Lookup;
import com.tibco.ep.dtm.discovery.IService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Example of the discovery library: lists the services that match the filters given as
 * name=value arguments (for example name=.cluster type=node engines=0) with their dynamic
 * properties, then browses for ten seconds, watching those properties, and prints each service
 * added, changed or removed. Discovery runs on the default port, 54321.
 */
public class Discover {

    /**
     * Hides the library's warnings about broadcast sends that the network refuses.
     */
    private static final Logger DISCOVERY_LOGGER = Logger.getLogger("com.tibco.ep.dtm.discovery");

    public static void main(String[] args) throws Exception {
        // Keeping the logger in a static field holds a strong reference to it, so
        // java.util.logging cannot drop the logger and lose this level.
        DISCOVERY_LOGGER.setLevel(Level.SEVERE);
        Map<String, String> filters = new HashMap<>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            // An argument without '=' gives indexOf -1, so its key is empty and its value is the
            // whole argument; type=node gives key type and value node. A repeated key keeps its
            // last value.
            filters.put(arg.substring(0, Math.max(equals, 0)), arg.substring(equals + 1));
        }
        IPv4Lookup lookup = new IPv4Lookup();

        List<String> watched = new ArrayList<>();
        // An empty result from the lookup is treated as no services.
        for (IService service : lookup.discoverServices(Optional.of(filters)).orElse(List.of())) {
            Map<String, String> properties = service.getProperties().orElse(Map.of());
            System.out.println(service.getName() + " " + service.getType() + " " +
                service.getAddress().orElse("") + " " + properties);
            // Builds the union of property names across all services, in first-seen order and
            // without duplicates; these are the properties that Browse is asked to watch.
            properties.keySet().stream().filter(name -> !watched.contains(name)).forEach(watched::add);
        }

        System.out.println("Browsing for 10 seconds, watching " + watched);
        Browse browse = new Browse(lookup, new IBrowseMonitor() {
            @Override
            public void serviceAdded(IService service, Map<String, String> properties) {
                System.out.println("added " + service + " " + properties);
            }

            @Override
            public void serviceRemoved(IService service) {
                System.out.println("removed " + service);
            }

            @Override
            public void serviceChanged(IService service, Map<String, String> currentProperties,
                                       Map<String, String> previousProperties) {
                System.out.println("changed " + service + " " + previousProperties + " -> " + currentProperties);
            }

            @Override
            public void error(DiscoveryException exception) {
                System.out.println("error " + exception.getMessage());
            }
        });
        // Browsing reuses the filter of the lookup; watched is empty when no listed service had
        // properties.
        browse.start(Optional.of(filters), Optional.of(watched));
        Thread.sleep(10000);
        browse.stop();
    }
}
