/*
 * Parses reference text as a java.net.URI and keeps only relative forms: a resource path, a
 * fragment, or both. Resolution and the extraction of resource path and fragment all work on that
 * URI. Equality compares a normalized absolute form, so a.schema, /a.schema and a.schema# name the
 * same reference.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

/**
 * A reference to a schema: a class path resource, optionally followed by <code>#</code> and the
 * JSON pointer of a schema inside that document, such as <code>com/example/a.schema#/properties/b</code>.
 * A reference that starts with <code>#</code> stays in its own document.
 */
public class SchemaReference {

	private final URI uri;

	/**
	 * @param reference The reference text.
	 * @throws ValidationException if the text is not a reference.
	 */
	public SchemaReference(String reference) throws ValidationException {
		URI parsed = null;
		try {
			parsed = new URI(reference);
		} catch (URISyntaxException | NullPointerException e) {
			// reported below
		}
		// Rejected: null text, anything with a scheme or an authority such as //host/a, the empty
		// string, and a fragment that does not start with a slash such as a.schema#b; a lone #
		// passes with an empty fragment.
		if (parsed == null || parsed.isOpaque() || parsed.getScheme() != null || parsed.getAuthority() != null
				|| (parsed.getPath().isEmpty() && parsed.getFragment() == null)
				|| (parsed.getFragment() != null && !parsed.getFragment().isEmpty() && !parsed.getFragment().startsWith("/"))) {
			throw new ValidationException(MessageFormat.format(SchemaMessageBundle.SCHEMA_REFERENCE_MALFORMED, reference));
		}
		this.uri = parsed;
	}

	/**
	 * Resolve a reference found in the document of this one: a path resolves beside this
	 * document, a leading <code>/</code> starts at the class path root.
	 */
	SchemaReference resolve(SchemaReference reference) throws ValidationException {
		return new SchemaReference(uri.resolve(reference.uri).toString());
	}

	/**
	 * Returns the class path resource name of the document.
	 */
	String getResourcePath() {
		// normalize removes . and .. segments, so com/x/../y/b.schema gives com/y/b.schema; the
		// leading slash of an absolute path is dropped for the class loader.
		String path = uri.normalize().getPath();
		return path.startsWith("/") ? path.substring(1) : path;
	}

	/**
	 * Returns the reference to the document alone, without a fragment.
	 */
	SchemaReference getDocumentReference() throws ValidationException {
		return new SchemaReference(getResourcePath());
	}

	/**
	 * Returns the JSON pointer inside the document, "" for the whole document.
	 */
	String getFragment() {
		return uri.getFragment() == null ? "" : uri.getFragment();
	}

	/**
	 * Returns this reference in a form that resolves the same from any document.
	 */
	String toAbsoluteString() {
		// Uses the raw fragment so escapes stay as written, and drops an empty fragment.
		return "/" + getResourcePath() + (getFragment().isEmpty() ? "" : "#" + uri.getRawFragment());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SchemaReference && toAbsoluteString().equals(((SchemaReference)o).toAbsoluteString());
	}

	@Override
	public int hashCode() {
		return toAbsoluteString().hashCode();
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
