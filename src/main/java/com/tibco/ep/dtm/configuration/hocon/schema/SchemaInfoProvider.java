package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.Set;

/**
 * A service that contributes schemas to the {@link SchemaRegistry}. Implementations are found
 * with {@link java.util.ServiceLoader}, so they are listed in
 * <code>META-INF/services/com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider</code>.
 */
public interface SchemaInfoProvider {

	/**
	 * Returns the class path resource paths of the contributed schemas.
	 *
	 * @return The resource paths, such as <code>com/example/type/Sample.schema</code>.
	 */
	Set<String> getSchemaResourcePaths();
}
