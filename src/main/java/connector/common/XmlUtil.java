/*
 * Parses XML text into a namespace-aware DOM document and evaluates XPath expressions whose
 * prefixes resolve through a caller-supplied map. `evaluateXpath` builds a new XPath with that
 * namespace context on each call and evaluates the expression against any node, such as a parsed
 * document.
 */
package connector.common;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML parsing and XPath evaluation with namespace prefixes.
 */
public final class XmlUtil {

	private XmlUtil() {
	}

	/**
	 * Parses an XML text into a namespace-aware document. Doctypes and external
	 * entities are refused.
	 */
	public static Document getDocument(String xml) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, prefixed XPath expressions built by `getXpath` would not
		// match namespaced elements.
		factory.setNamespaceAware(true);
		// With this feature on, parsing any text that has a DOCTYPE declaration fails with a
		// `SAXException`.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Creates an XPath that resolves the given prefix to namespace URI mappings.
	 */
	public static XPath getXpath(Map<String, String> namespaces) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		// A null map is treated as empty, so every prefix then resolves to no namespace.
		Map<String, String> prefixes = null == namespaces ? Collections.emptyMap() : namespaces;
		xpath.setNamespaceContext(new NamespaceContext() {
			@Override
			public String getNamespaceURI(String prefix) {
				// An unbound prefix gives `NULL_NS_URI`, the empty string, rather than null, as
				// `NamespaceContext` requires.
				return prefixes.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
			}

			@Override
			public String getPrefix(String namespaceURI) {
				// When several prefixes map to one URI, which one is returned depends on the map's
				// iteration order.
				return prefixes.entrySet().stream().filter(e -> e.getValue().equals(namespaceURI))
						.map(Map.Entry::getKey).findFirst().orElse(null);
			}

			@Override
			public Iterator<String> getPrefixes(String namespaceURI) {
				String prefix = getPrefix(namespaceURI);
				// At most one prefix is reported for a URI, even when the map holds more.
				return null == prefix ? Collections.emptyIterator() : Collections.singleton(prefix).iterator();
			}
		});
		return xpath;
	}

	public static Object evaluateXpath(Node node, String expression, Map<String, String> namespaces, QName returnType)
			throws XPathExpressionException {
		return getXpath(namespaces).evaluate(expression, node, returnType);
	}
}
