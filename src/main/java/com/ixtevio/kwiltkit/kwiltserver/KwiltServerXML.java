package com.ixtevio.kwiltkit.kwiltserver;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers for the XML documents exchanged with the cloud server: building request documents,
 * writing them out, and walking the elements of an answer.
 */
public class KwiltServerXML {

    public static Document createXmlDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getXmlString(Document document) {
        StringWriter writer = new StringWriter();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }

    /**
     * Creates an element named tagName and appends it to parent.
     */
    public static Element appendElement(Document document, Element parent, String tagName) {
        Element element = document.createElement(tagName);
        parent.appendChild(element);
        return element;
    }

    public static String getAttributeOrNull(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public static String getAttributeOrDefault(Element element, String name, String defaultValue) {
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    public static Element firstChildElement(Element parent) {
        return elementFrom(parent.getFirstChild(), null);
    }

    public static Element nextSiblingElement(Element element) {
        return elementFrom(element.getNextSibling(), null);
    }

    public static Element firstChildElementWithTagName(Element parent, String tagName) {
        return elementFrom(parent.getFirstChild(), tagName);
    }

    public static Element nextSiblingElementWithTagName(Element element, String tagName) {
        return elementFrom(element.getNextSibling(), tagName);
    }

    /**
     * The text of the first child element named tagName, or null when there is none.
     */
    public static String getElementContent(Element parent, String tagName) {
        Element element = firstChildElementWithTagName(parent, tagName);
        return element == null ? null : element.getTextContent();
    }

    /** The first element from node on among its siblings, with the given tag name unless null. */
    private static Element elementFrom(Node node, String tagName) {
        for (; node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && (tagName == null || tagName.equals(((Element) node).getTagName()))) {
                return (Element) node;
            }
        }
        return null;
    }
}
