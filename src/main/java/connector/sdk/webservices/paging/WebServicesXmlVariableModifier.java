/*
 * Rewrites the XML request body held in the endpoint's request config at a path given by a
 * variable key: updateRequestBody replaces the value of the first matching node, and
 * removeFromRequestBody deletes it. Both methods follow the same flow: require a key starting with
 * "request" (in any case), skip a null or Map body, build an XPath "//a/b" from the remaining key
 * elements, parse the body, query it with namespaces taken from the body text, change the DOM,
 * serialize it back to a string and store it as the new body. Parse, XPath and serialization
 * failures are rethrown as WebServicesSdkException.
 */
package connector.sdk.webservices.paging;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.XmlUtil;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.SdkUtils;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class WebServicesXmlVariableModifier extends VariableModifier {

	private static final Class<WebServicesXmlVariableModifier> CLASS = WebServicesXmlVariableModifier.class;

	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	public WebServicesXmlVariableModifier(EndpointConfig endpointConfig) {
		super(endpointConfig);
	}

	@Override
	public void updateRequestBody(String[] variableElements, Object value) {

		if (Util.isEmpty(variableElements)
				|| !"request".equalsIgnoreCase(variableElements[0])) {

			LOGGER.debug("updateRequestBody: Variable key does not begin with keyword ''{0}'': {1}",
					() -> "request", () -> variableElements[0]);

			return;
		}

		// get the request body
		Object body = endpointConfig.getRequestConfig().getBody();
		
		// no body to update, or form data, which cannot be handled as XML
		if (null == body || body instanceof Map) {
			LOGGER.debug("updateRequestBody: No body, or form data, which is not supported for XML requests");
			return;
		}

		try {
			/*
			 * Build an XPath from the variable elements, skipping the leading "request"
			 * keyword. The namespaces extracted from the body are used when querying
			 * for the node.
			 */
			StringBuilder stringBuilder = new StringBuilder("//");

			// Joins elements after index 0 with "/", so {"request", "a", "b"} yields "//a/b",
			// matching a/b at any depth.
			for (int i = 1; i < variableElements.length; i++) {
				stringBuilder.append(variableElements[i]);
				if (i != (variableElements.length - 1)) {
					stringBuilder.append("/");
				}
			}

			Document doc = XmlUtil.getDocument(body.toString());

			NodeList nodes = (NodeList) XmlUtil.evaluateXpath(doc, stringBuilder.toString(),
					SdkUtils.extractNamespaces(body.toString()), XPathConstants.NODESET);

			// Only the first match in document order is changed; any other matches keep their old
			// values.
			Node node = nodes.item(0);

			// A path that matches nothing is an error here, whereas removeFromRequestBody returns
			// quietly in the same case.
			if (null == node) {
				throw new WebServicesSdkException("Unable to update request body: no node found for " + stringBuilder);
			}

			switch (node.getNodeType()) {
				// Every child is removed, nested elements included, so the element ends up holding
				// a single text node with the new value.
				case Node.ELEMENT_NODE:
					// clear all contents of the element if it contains any data
					if (node.hasChildNodes()) {
						Node child = node.getFirstChild();
						while (child != null) {
							Node nextChild = child.getNextSibling();
							node.removeChild(child);
							child = nextChild;
						}
					}
					// The value is unescaped first because the serializer escapes text again;
					// "a&amp;b" is stored as "a&b" and written back as "a&amp;b", not
					// "a&amp;amp;b". A null value becomes an empty string.
					Text textNode = node.getOwnerDocument().createTextNode(StringEscapeUtils.unescapeXml(Objects.toString(value, "")));
					node.appendChild(textNode);
					break;

				// Reached when the key element selects an attribute, e.g. "@size" in the last
				// position gives "//page/@size".
				case Node.ATTRIBUTE_NODE:
					node.setNodeValue(StringEscapeUtils.unescapeXml(Objects.toString(value, "")));
					break;

				case Node.TEXT_NODE:
					CharacterData characterData = (CharacterData) node;
					characterData.setData(StringEscapeUtils.unescapeXml(Objects.toString(value, "")));
					break;

				// Other node types are left as they are, but the body is still re-serialized and
				// stored below.
				default:
					LOGGER.debug("updateRequestBody: Unable to update value of node type: {0}", () -> node.getNodeType());
			}

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// Under JAXP an empty string allows no protocol, so neither external DTDs nor external
			// stylesheets are fetched while transforming.
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			// With no stylesheet this is an identity transformer that copies the changed DOM into
			// the string writer.
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new StringWriter());
			transformer.transform(source, result);
			String updatedBody = result.getWriter().toString();

			LOGGER.debug("updateRequestBody: Request body updated with value ''{0}'' for: {1}"
				, () -> value
				, () -> variableElements[0]);

			// The body is stored as a string, so every later update or removal parses this new
			// text again.
			endpointConfig.getRequestConfig().setBody(updatedBody);

		} catch (SAXException | IOException |
				ParserConfigurationException | XPathExpressionException | TransformerException e) {

			throw new WebServicesSdkException("Unable to update request body: " + e.getMessage(), e);
		}
	}

	@Override
	public void removeFromRequestBody(String[] variableElements) {

		if (Util.isEmpty(variableElements)
				|| !"request".equalsIgnoreCase(variableElements[0])) {

			LOGGER.debug("removeFromRequestBody: Variable key does not begin with keyword ''{0}'': {1}",
					() -> "request", () -> variableElements[0]);

			return;
		}

		// get the request body
		Object body = endpointConfig.getRequestConfig().getBody();
		
		// no body to update, or form data, which cannot be handled as XML
		if (null == body || body instanceof Map) {
			LOGGER.debug("removeFromRequestBody: No body, or form data, which is not supported for XML requests");
			return;
		}

		try {
			/*
			 * Build an XPath from the variable elements, skipping the leading "request"
			 * keyword. The namespaces extracted from the body are used when querying
			 * for the node.
			 */
			StringBuilder stringBuilder = new StringBuilder("//");

			for (int i = 1; i < variableElements.length; i++) {
				stringBuilder.append(variableElements[i]);
				if (i != (variableElements.length - 1)) {
					stringBuilder.append("/");
				}
			}

			Document doc = XmlUtil.getDocument(body.toString());

			NodeList nodes = (NodeList) XmlUtil.evaluateXpath(doc, stringBuilder.toString(),
					SdkUtils.extractNamespaces(body.toString()), XPathConstants.NODESET);
			Node node = nodes.item(0);

			// An attribute has no parent node in the DOM, so it must be detached through its owner
			// element; any other node is removed through its parent.
			if (null == node) {
				return;
			} else if (node instanceof Attr) {
				((Attr) node).getOwnerElement().removeAttributeNode((Attr) node);
			} else {
				node.getParentNode().removeChild(node);
			}

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new StringWriter());
			transformer.transform(source, result);
			String updatedBody = result.getWriter().toString();

			LOGGER.debug("removeFromRequestBody: Attribute ''{0}'' removed from request body."
				, () -> variableElements[0]);

			endpointConfig.getRequestConfig().setBody(updatedBody);

		} catch (SAXException | IOException |
				ParserConfigurationException | XPathExpressionException
				| TransformerException e) {

			throw new WebServicesSdkException("Unable to remove ''{0}'' from request body: " + e.getMessage(), e);
		}
	}
}
