/*
 * Shows three schema services: it lists the registry entries that match a keyword, prints the
 * sample document of one registered schema, and explores a small HOCON text. For that text it
 * computes the path at two cursor offsets and asks an explorer for the description, types,
 * enumerated values, default and matching properties at each path. StoreSchemas is the provider
 * that contributes the schema being printed.
 */
import com.tibco.ep.dtm.configuration.hocon.schema.PathGenerator;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaExplorer;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaRegistry;

import java.util.Set;

/**
 * Example of the configuration library: searches the schema registry for a keyword, prints a
 * sample document of the store schema, and explores a HOCON text at a cursor.
 */
public class ConfigExample {

    /**
     * Contributes the store schema; registered in META-INF/services beside this file.
     */
    public static class StoreSchemas implements SchemaInfoProvider {
        @Override
        public Set<String> getSchemaResourcePaths() {
            return Set.of("com/example/shop/Store.schema");
        }
    }

    public static void main(String[] args) {
        // Without an argument, the search keyword is port.
        String keyword = args.length > 0 ? args[0] : "port";
        SchemaRegistry registry = new SchemaRegistry(ConfigExample.class.getClassLoader());
        System.out.println("Schemas matching \"" + keyword + "\":");
        for (SchemaRegistry.MatchDescriptor match : registry.getSchemaInfoMatchingKeywordPattern(keyword)) {
            SchemaRegistry.SchemaInfo info = match.getSchemaInfo();
            System.out.println("  " + info.getConfigType() + " " + info.getConfigClassName() + ", " + match.getHowMatched());
        }

        System.out.println();
        System.out.println(registry.getSchemaInfo("com.example.shop", "Store").getSampleDocument(false));

        // The text ends with a lone o inside Store, an incomplete entry that shows what the
        // explorer returns at a partly typed name.
        String text = "name = \"my-store\"\ntype = \"com.example.shop\"\nversion = \"1.0.0\"\n"
            + "configuration = {\n  Store = {\n    currency = EUR\n    o\n  }\n}\n";
        for (String word : new String[] { "currency", "o\n" }) {
            // indexOf finds the first occurrence. The search for o includes the newline, so it
            // lands on the lone o rather than on an o inside another word.
            int cursor = text.indexOf(word);
            String path = new PathGenerator(text).getPathAtOffset(cursor);
            SchemaExplorer explorer = new SchemaExplorer(text, cursor);
            System.out.println("At offset " + cursor + ": " + path);
            System.out.println("  description: " + explorer.getDescription(path));
            System.out.println("  types: " + explorer.getTypes(path));
            System.out.println("  enumerated values: " + explorer.getEnumeratedValues(path));
            System.out.println("  default: " + explorer.getDefaultValue(path));
            System.out.println("  matching properties: " + explorer.getMatchingProperties(path));
        }
    }
}
