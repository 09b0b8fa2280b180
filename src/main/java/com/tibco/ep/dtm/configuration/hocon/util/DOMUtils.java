package com.tibco.ep.dtm.configuration.hocon.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.MessageFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A collection of utility methods for dealing with DOM.
 *
 */
public class DOMUtils {
	/**
	 * Construct a new DOM <code>Document</code>.
	 * @return New document.
	 */
	public static Document newDocument() {
        // A new factory and builder are made on each call, so every returned Document is
        // independent of the others.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // The checked configuration failure becomes an unchecked exception, so callers need no
            // throws clause. The original exception is not attached as a cause.
            throw new InternalErrorException(UtilMessageBundle.DOM_UTILS_BUILDER_CREATE_ERROR);
        }
        
        // Create an empty DOM document
        return documentBuilder.newDocument();
	}
	
    /**
     * Create a new parameter definition.
     * @param document DOM document.
     * @param paramName Parameter name.
     * @param paramValue Parameter value elt.
     * @return Element - may or may not be added to a DOM tree by the caller.
     */
    public static Element createParam(Document document, String paramName, String paramValue) {
    	BasicUtils.assertNotNull("document", document);
    	BasicUtils.assertNotNull("paramName", paramName);
    	BasicUtils.assertNotNull("paramValue", paramValue);
    	Element elt = document.createElement("param");
    	elt.setAttribute("name", paramName);
    	elt.setAttribute("value", paramValue);
    	return elt;
    }
    
    /**
     * Create a new enciphered parameter definition.
     * @param document DOM document.
     * @param paramName Parameter name.
     * @param paramValue Parameter value elt.
     * @return Element - may or may not be added to a DOM tree by the caller.
     */
    public static Element createEncipheredParam(Document document, String paramName, String paramValue) {
    	BasicUtils.assertNotNull("document", document);
    	BasicUtils.assertNotNull("paramName", paramName);
    	BasicUtils.assertNotNull("paramValue", paramValue);
    	return createEncipheredElt(document, "param", paramName, paramValue);
    }
    
    /**
     * Create a new enciphered element (optionally with a name and enciphered value attribute).
     * @param document DOM document.
     * @param eltName Element name.
     * @param paramName Element name value (optional).
     * @param paramValue Element value.
     * @return Element - may or may not be added to a DOM tree by the caller.
     */
    public static Element createEncipheredElt(Document document, String eltName, String paramName, String paramValue) {
    	BasicUtils.assertNotNull("document", document);
    	BasicUtils.assertNotNull("eltName", eltName);
    	BasicUtils.assertNotNull("paramValue", paramValue);
    	// paramName may be null, and then no name attribute is added. The value is stored exactly
    	// as passed; this method only sets the enciphered="true" flag.
    	Element elt = document.createElement(eltName);
    	if (paramName != null) {
        	elt.setAttribute("name", paramName);
    	}
    	elt.setAttribute("value", paramValue);
    	elt.setAttribute("enciphered", "true");
    	return elt;
    }
    
    /**
     * Test if an element has any attributes or child elements.
     * @param elt Element to test
     * @return True if there is some child content.
     */
    public static boolean hasContent(Element elt) {
    	BasicUtils.assertNotNull("elt", elt);
    	// Comments and whitespace-only text are child nodes too, so an element holding only either
    	// of them still counts as having content.
    	return elt.hasChildNodes() || elt.hasAttributes();
    }
    
    /**
     * Dump the contents of an XML DOM document to an output stream.
     * 
     * @param root The root <code>Element</code> node.
     * @param out The output stream.
     * @throws IOException Failed to write to stream.
     */
    public static void writeDOM(Element root, OutputStream out) throws IOException {
		BasicUtils.assertNotNull("root", root);
		BasicUtils.assertNotNull("out", out);
    	// Closing the writers at the end of the try blocks also closes the caller's stream. The
    	// declaration says UTF-8 to match the writer's charset.
    	String indent = "";    	
		try (OutputStreamWriter osw = new OutputStreamWriter(out, Charset.forName("UTF-8"))) {
			try (BufferedWriter bw = new BufferedWriter(osw)) {
		    	bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		    	bw.newLine();
		    	writeElement(bw, root, indent);
			}
		}
    }
    
    private static void writeElement(BufferedWriter bw, Element elt, String indent)
    		throws IOException {
    	// Only an element with no child nodes at all is self-closed. One holding an empty text
    	// node is written as an open and close pair.
    	boolean selfTerminated = !elt.hasChildNodes();
    	bw.write(indent);
    	bw.write("<");
    	bw.write(elt.getTagName());
    	writeAttributes(bw, elt);
    	if (selfTerminated) {
    		bw.write("/>");
    		bw.newLine();
    	} else {
        	bw.write(">");
        	NodeList children = elt.getChildNodes();
        	// The line break after the opening tag is written once, before the first comment or
        	// element child. Elements with only text stay on one line, e.g. <a>x</a>, and text
        	// between elements is written with no indent.
        	boolean writtenNewline = false;
        	// Any other child type, such as a CDATA section or processing instruction, throws
        	// partway through, after the earlier output has already been written.
        	for (int i = 0; i < children.getLength(); ++i) {
        		Node child = children.item(i);
            	if (child.getNodeType() == Node.COMMENT_NODE) {
            		if (!writtenNewline) {
                		bw.newLine();
                		writtenNewline = true;
            		}
                	writeComment(bw, (Comment)child, indent + "  ");
            	} else if (child.getNodeType() == Node.ELEMENT_NODE) {
            		if (!writtenNewline) {
                		bw.newLine();
                		writtenNewline = true;
            		}
            		writeElement(bw, (Element)child, indent + "  ");
            	} else if (child.getNodeType() == Node.TEXT_NODE) {
            		bw.write(quoteValue(((Text)child).getData()));
            	} else {
        			// Unhandled DOM node type
        			throw new InternalErrorException(MessageFormat.format(UtilMessageBundle.DOM_UTILS_WRONG_CHILD_NODE_TYPE, elt.getTagName(), child.getNodeType()));
            	}
        	}
        	// The closing tag is indented only when the children went on their own lines;
        	// otherwise it follows the text directly.
        	if (writtenNewline) {
        		bw.write(indent);
        	}
        	bw.write("</");
        	bw.write(elt.getTagName());
        	bw.write(">");
        	bw.newLine();
    	}
    }
    
    private static void writeAttributes(BufferedWriter bw, Element elt) throws IOException {
    	NamedNodeMap attrs = elt.getAttributes();
    	for (int i = 0; i < attrs.getLength(); ++i) {
    		// DOM does not define an attribute order, so the output order is whatever the
    		// NamedNodeMap gives.
    		Attr attr = (Attr)attrs.item(i);
    		bw.write(" ");
    		bw.write(attr.getNodeName());
    		bw.write("=\"");
    		bw.write(quoteValue(attr.getNodeValue()));
    		bw.write("\"");
    	}
    }
    
    /**
     * Attribute values are always written inside double quotes, so '>' and apostrophes are left as
     * they are; text content is escaped the same way.
     * None of the patterns are regex metacharacters. Example: a"b&c becomes a&quot;b&amp;c.
     */
    private static String quoteValue(String v) {
    	// '&' must be escaped first so the entities added below are not escaped again
    	return v.replaceAll("&", "&amp;")
    			.replaceAll("\"", "&quot;")
    			.replaceAll("<", "&lt;");
    }
    
    private static void writeComment(BufferedWriter bw, Comment comment, String indent)
    		throws IOException {
    	bw.write(indent);
    	bw.write("<!--");
    	// Comment data is copied verbatim, with no escaping.
    	bw.write(comment.getData());
    	bw.write("-->");
    	bw.newLine();
    }
}
