/*
 * Parses a map file's binary content into a DOM and fills in the DITA class attributes that the
 * skipped DTD would have supplied. It then answers XPath queries against that prepared DOM.
 */
package com.adobe.fmdita.ditacore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A DITA map read from its repository file node. Its DTD is not loaded, so the elements that name a
 * topic or map without a class attribute get the class the DITA DTDs default for them.
 */
public class MapDocument {
    /**
     * Lookup is by exact tag name, so other spellings or prefixed names get no default. Each value
     * keeps the leading "-"/"+" and the trailing space of the DITA class format.
     */
    private static final Map<String, String> DEFAULT_CLASSES = Map.of(
            "topicref", "- map/topicref ",
            "mapref", "+ map/topicref mapgroup-d/mapref ",
            "topichead", "+ map/topicref mapgroup-d/topichead ",
            "topicgroup", "+ map/topicref mapgroup-d/topicgroup ",
            "chapter", "- map/topicref bookmap/chapter ",
            "part", "- map/topicref bookmap/part ",
            "appendix", "- map/topicref bookmap/appendix ");

    private final Document document;

    public MapDocument(Node mapNode) throws RepositoryException, IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With no DTD loaded, there are no DTD attribute defaults, which the loop below makes up
        // for. setFeature throws ParserConfigurationException if the parser does not support this
        // feature.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // A missing jcr:content node or jcr:data property throws a RepositoryException. The stream
        // is closed once parsing ends, even on failure.
        try (InputStream in = mapNode.getNode("jcr:content").getProperty("jcr:data").getBinary().getStream()) {
            document = factory.newDocumentBuilder().parse(in);
        }
        // "*" matches every element in document order, the root included.
        NodeList elements = document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            String defaultClass = DEFAULT_CLASSES.get(element.getTagName());
            // An existing class attribute is kept even when it is empty, because hasAttribute is
            // true for it.
            if (!element.hasAttribute("class") && defaultClass != null) {
                element.setAttribute("class", defaultClass);
            }
        }
    }

    public Object query(String xpath, QName returnType) throws XPathExpressionException {
        // A new XPath object is made for each call. The result type follows returnType; for
        // example, XPathConstants.NODESET yields a NodeList.
        return XPathFactory.newInstance().newXPath().evaluate(xpath, document, returnType);
    }
}
