/*
 * Elements follow the values' insertion order; list items use String.valueOf, so a null item
 * writes "null", while a null value writes empty text.
 */
package com.tandbergtv.workflow.message.util;

import com.tandbergtv.workflow.message.WorkflowMessage;

import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the workflow engine's message marshaller, which no registry serves. Writes a
 * message as {@code <message name=".." type=".."><value name="..">..</value>
 * <list name=".."><item>..</item></list></message>}, each value by its toString().
 */
public class Marshaller {

    public static Marshaller newMarshaller() {
        return new Marshaller();
    }

    public Document marshal(WorkflowMessage message) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("message");
        root.setAttribute("name", message.getName());
        root.setAttribute("type", message.getType().name());
        doc.appendChild(root);
        for (Map.Entry<String, Object> entry : message.getValues().entrySet()) {
            Object value = entry.getValue();
            Element element;
            if (value instanceof List) {
                element = doc.createElement("list");
                for (Object item : (List<?>) value) {
                    Element itemElement = doc.createElement("item");
                    itemElement.setTextContent(String.valueOf(item));
                    element.appendChild(itemElement);
                }
            } else {
                element = doc.createElement("value");
                element.setTextContent(value == null ? "" : value.toString());
            }
            element.setAttribute("name", entry.getKey());
            root.appendChild(element);
        }
        return doc;
    }
}
