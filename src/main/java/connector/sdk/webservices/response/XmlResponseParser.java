/*
 * Turns an XML response body into a list of Resource maps by evaluating a root XPath to a node set
 * and then evaluating an XPath per attribute for each node. parseResources resolves namespace
 * prefixes from the configured mappings or, failing that, from the response itself, then
 * normalises the root path, parses the document and wraps any failure in
 * WebServicesSdkResponseException. getResourceObjects builds one Resource per node. With mappings
 * it evaluates each mapped XPath relative to the node; without them it copies every child element,
 * keyed by its name without prefix. prepareRO stores one text value, a list of texts, or a string
 * result when the expression is not a node set.
 */
package connector.sdk.webservices.response;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.XmlUtil;
import connector.sdk.webservices.SdkUtils;
import connector.sdk.webservices.exception.WebServicesSdkResponseException;
import connector.sdk.webservices.resource.Resource;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class XmlResponseParser.
 */
public class XmlResponseParser implements HttpResponseParser {
    
    /**
     * Source class passed to the static trace, debug and warn helpers.
     */
    private static final Class<XmlResponseParser> CLASS = XmlResponseParser.class;
    
    private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

    /**
     * Root path used when none is configured; "/" selects the document node, which
     * getResourceObjects handles through its document-node branch.
     */
    private static final String DEFAULT_PLACEHOLDER = "/";

    /**
     * Empty by default, so parsing falls back to the namespaces declared in each response until a
     * non-empty map is set.
     */
    private Map<String, String> namespaceMappings = Collections.emptyMap();

    /**
     * Instance state: a non-empty map here takes precedence over extracted namespaces for every
     * later parseResources call on this parser.
     */
    public void setNamespaceMappings(Map<String, String> namespaceMappings) {
        this.namespaceMappings = namespaceMappings;
    }

    public List<Resource> parseResources(final String rawResponse, String rootPath,
                                         final Map<String, String> attributeMappings) throws WebServicesSdkResponseException {
        LoggingUtil.entering(CLASS, "parseResources", rawResponse, rootPath, attributeMappings);
        // Start time for the summary logged after parsing.
        Date start = Calendar.getInstance().getTime();        
        // A blank body returns this empty list instead of null.
        List<Resource> resourceObjects = Collections.emptyList();
        if (null != rawResponse && !rawResponse.trim().isEmpty()) {
            // The local copy shadows the field, so prefixes extracted from one response never
            // replace the configured mappings.
            Map<String, String> namespaceMappings = !Util.isEmpty(this.namespaceMappings) ? this.namespaceMappings :
                SdkUtils.extractNamespaces(rawResponse);
            if (Util.isEmpty(namespaceMappings)) {
                LOGGER.debug("XML namespace information is not configured in the endpoint. This may lead to parsing errors.");
            }
            try {
				if (Util.isEmpty(rootPath)) {
                    LOGGER.debug("Root path not configured. Setting to default.");
					rootPath = DEFAULT_PLACEHOLDER;
				} 
                // A root path of exactly "//" is rewritten to "/", the same as the default.
                if (Util.isNotNullOrEmpty(rootPath) && rootPath.equals("//")){
                    LOGGER.debug("Root path found '//'. Overriding to '/'." );
					rootPath = DEFAULT_PLACEHOLDER;
				}
                LOGGER.debug("Extracting ROs using attribute mapping {0} from rawResponse: {1}", () -> attributeMappings,
                             () -> rawResponse);
                Document doc = XmlUtil.getDocument(rawResponse);
                // The root XPath must produce a node set; a different result type fails the cast
                // and ends up in the catch below.
                NodeList nodes = (NodeList) XmlUtil.evaluateXpath(doc, rootPath, namespaceMappings, XPathConstants.NODESET);
                resourceObjects = getResourceObjects(attributeMappings, nodes, namespaceMappings);
            } catch (Exception e) {
                String msg = MessageFormat.format("Error extracting response from XML: {0}", e.getMessage());
                LOGGER.error(() -> msg, e);
                // Exceptions that are already WebServicesSdkResponseException are rethrown as they
                // are; any other exception is wrapped with the original as its cause.
                throw e instanceof WebServicesSdkResponseException ? (WebServicesSdkResponseException) e :
                    new WebServicesSdkResponseException("Error extracting response from XML", e);
            }
            LoggingUtil.exiting(CLASS, "parseResources", new Object[] { rawResponse, rootPath, attributeMappings },
                                resourceObjects);
            // Duration is reported in whole minutes by integer division, so 90,000 ms logs 1 and
            // anything under 60,000 ms logs 0.
            Date end = Calendar.getInstance().getTime();
            List<Resource> finalResourceObjects = resourceObjects;
            LOGGER.debug("Resource parsing using XPath started at {0} and ended at {1}. "
                            + "Total {2} records processed in {3} minutes.",
                () -> start, () -> end, finalResourceObjects::size, () -> (end.getTime() - start.getTime()) / 60000);
        } else {
            // Reached for a null body or one that is only whitespace.
            LOGGER.debug("XML response is empty. Skipping resource parsing and returning...");
        }
        return resourceObjects;
    }
    
    /**
     * Gets the ROs from the parsed XML string.
     * 
     * @param attributeMappings
     *            the attribute mapping
     * @param nodeList
     *            the node list
     * @param namespaceMappings
     *            the namespace mappings
     * @return the resource objects
     */
    private static List<Resource> getResourceObjects(final Map<String, String> attributeMappings,
                                                     final NodeList nodeList, final Map<String, String> namespaceMappings) {
        // One Resource is added per node in the set, even when nothing is extracted for it, so the
        // list size always equals the node count.
        List<Resource> resources = new ArrayList<Resource>();
        if (nodeList == null || nodeList.getLength() == 0) {
            LoggingUtil.warn(CLASS, "Unable to find resource objects for provided root path", null);
        } else {
            int size = nodeList.getLength();
            // A single XPath object carrying the namespace mappings is reused for every node and
            // attribute.
            XPath xpath = XmlUtil.getXpath(namespaceMappings);
            for (int index = 0; index < size; index++) {
                Resource resourceObject = new Resource();
                Node node = nodeList.item(index);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // Without mappings each child element becomes an attribute. For example,
                    // <ns:name>Bob</ns:name> is evaluated with XPath "ns:name" and stored under
                    // key "name".
                    if (Util.isEmpty(attributeMappings)) {                           
                        NodeList childNodeList = node.getChildNodes();
                        int childNodeSize = node.getChildNodes().getLength();
                        for (int i = 0; i < childNodeSize; i++) {
                            // Text, whitespace and comment children are skipped so only elements
                            // become attributes.
                            if (childNodeList.item(i).getNodeType() != Node.ELEMENT_NODE) {
                                continue;
                            }
                            String path = childNodeList.item(i).getNodeName();
                            prepareRO(xpath, resourceObject, node, path, stripPrefix(path));
                        }
                    }
                    else {
                        extractROForAttributeMappings(attributeMappings, xpath, resourceObject, node); 
                    }
                } else if (node.getNodeType() == Node.DOCUMENT_NODE) {
                    // Document node selected by a "/" root. Without mappings it produces an empty
                    // Resource.
                    Document doc = (Document) nodeList.item(index);   
                    if (Util.isEmpty(attributeMappings)) {                           
                        LoggingUtil.debug(CLASS, "No attribute mapping found for document node", null);
                    }
                    else {
                        // Mapped paths are evaluated relative to the document element, so they are
                        // written relative to the root element, not the document.
                        node = doc.getDocumentElement();
                        extractROForAttributeMappings(attributeMappings, xpath, resourceObject, node); 
                    }
                }
                resources.add(resourceObject);
            }
        }
        return resources;
    }
    
    /**
     * Extract RO using the attribute mappings.
     * 
     * @param attributeMappings
     *            the attribute mapping
     * @param xpath
     *            the x path
     * @param resourceObject
     *            the resource object
     * @param node
     *            the node
     */
    private static void extractROForAttributeMappings(final Map<String, String> attributeMappings, final XPath xpath,
                                                      final Resource resourceObject, final Node node) {                    
        Iterator<Entry<String, String>> iterator = attributeMappings.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, String> attributeMapping = iterator.next();
            // The mapping value is unescaped twice, so a doubly escaped path such as "&amp;lt;"
            // becomes "&lt;" and then "<".
            String path = StringEscapeUtils.unescapeXml(StringEscapeUtils.unescapeXml(attributeMapping.getValue()));
            String attributeMappingKey = attributeMapping.getKey();
            prepareRO(xpath, resourceObject, node, path, attributeMappingKey);
        }
    }

    /**
     * Prepare RO for given node object using XPath.
     * 
     * @param xpath
     *            the XPath
     * @param resourceObject
     *            the resource object
     * @param node
     *            the node
     * @param path
     *            the path
     * @param attributeMappingKey
     *            the attribute mapping key
     */
    private static void prepareRO(final XPath xpath, final Resource resourceObject,
                                           final Node node, final String path,
                                           final String attributeMappingKey) {
        try {
            LoggingUtil.debug(CLASS, "Parsing value for attribute {0} using XPath {1}", 
                              new Object[] { attributeMappingKey, path });
            
            try {
                // Evaluated relative to the current node; when nothing matches, the attribute is
                // not set at all.
                NodeList childNodes = (NodeList) xpath.evaluate(path, node, XPathConstants.NODESET);
                // Several matches are stored as a list of their text contents, in document order.
                if (childNodes.getLength() > 1) {
                    List<String> childValues = new ArrayList<String>();
                    for (int childIndex = 0; childIndex < childNodes.getLength(); childIndex++) {
                        childValues.add(childNodes.item(childIndex).getTextContent());
                    }
                    resourceObject.put(attributeMappingKey, childValues);
                    
                    // For the exact path "sf:Id" (case-insensitive), the list is collapsed to its
                    // first value when the first two values are equal, so ["A1","A1"] becomes
                    // "A1". Only those two entries are compared.
                    if ("sf:Id".equalsIgnoreCase(path) && childValues.get(0).equalsIgnoreCase(childValues.get(1))) {
                        LoggingUtil.debug(CLASS, "skipping duplicate value", new Object[] { attributeMappingKey });
                        resourceObject.put(attributeMappingKey, childValues.get(0));
                    }
                } else if (childNodes.getLength() == 1) {
                    // A single match is stored as its text content.
                    Object value = childNodes.item(0).getTextContent();
                    resourceObject.put(attributeMappingKey, value);
                }
            } catch (XPathExpressionException e) {
                // the expression does not yield a node set, fall back to its string value
                String value = xpath.evaluate(path, node);
                // The string result is stored even when it is empty.
                resourceObject.put(attributeMappingKey, value);                
                LOGGER.warn("Error evaluating XPATH ''{0}'': {1}", () -> path, () -> e.getMessage());
            }
        } catch (XPathExpressionException e) {
            // A failure in the fallback string evaluation is logged, not thrown, and the attribute
            // stays unset.
            LOGGER.error(() -> "Error parsing XML resource object for XPATH: " + xpath, e);
        }
    }
    
    /**
     * Strip prefix by splitting with ":" and returning string after prefix.
     *
     * @param name the name
     * @return the string
     */
    private static String stripPrefix(String name) {
        // Keeps only the text after the first colon, so "ns:name" gives "name" and "a:b:c" gives
        // "b"; null and empty names are returned as they are.
        if (Util.isNotNullOrEmpty(name)) {            
            String[] nameParts = name.split(":");
            if (nameParts.length > 1) {
                return nameParts[1];
            }
            // A name without a colon is returned unchanged.
            return nameParts[0];
        }
        return name;
    }
    
}
