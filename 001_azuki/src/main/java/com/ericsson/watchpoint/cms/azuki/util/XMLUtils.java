package com.ericsson.watchpoint.cms.azuki.util;

import com.tandbergtv.workflow.adaptor.util.XMLDocumentUtility;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Parses the XML replies of the Azuki platform.
 */
public class XMLUtils {

    private static final Logger logger = Logger.getLogger(XMLUtils.class);

    private static final XMLUtils instance = new XMLUtils();

    public static XMLUtils getInstance() {
        return instance;
    }

    /**
     * Returns null when the text is not XML, so the callers still reach their branch for an
     * unexpected reply.
     */
    public Document getDocument(String xml) {
        try {
            return XMLDocumentUtility.loadXml(xml);
        } catch (Exception e) {
            logger.debug("Not an XML document: " + xml);
            return null;
        }
    }

    /**
     * Returns the text of the first element with the given name, or null when there is none.
     */
    public String getElementValue(Document doc, String elementName) {
        if (doc == null) {
            return null;
        }
        NodeList nodes = doc.getElementsByTagName(elementName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
