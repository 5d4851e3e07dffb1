/*
 * A missing type attribute gives a request and an unknown one throws; values and list items all
 * come back as Strings.
 */
package com.tandbergtv.workflow.message.util;

import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessage.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the workflow engine's message unmarshaller, which no registry serves. Reads the
 * form that {@link Marshaller} writes: a value element gives a String, a list element a List.
 */
public class Unmarshaller {

    public static WorkflowMessage unmarshal(Document doc) {
        Element root = doc.getDocumentElement();
        String type = root.getAttribute("type");
        WorkflowMessage message = new WorkflowMessage(root.getAttribute("name"),
                type.isEmpty() ? MessageType.request : MessageType.valueOf(type));
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) children.item(i);
            if ("list".equals(element.getTagName())) {
                List<String> items = new ArrayList<String>();
                NodeList itemNodes = element.getElementsByTagName("item");
                for (int j = 0; j < itemNodes.getLength(); j++) {
                    items.add(itemNodes.item(j).getTextContent());
                }
                message.putValue(element.getAttribute("name"), items);
            } else {
                message.putValue(element.getAttribute("name"), element.getTextContent());
            }
        }
        return message;
    }
}
