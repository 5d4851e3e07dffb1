package com.tandbergtv.workflow.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the workflow engine's workflow message, which no registry serves: a named message
 * of a type, with named values.
 */
public class WorkflowMessage {

    public enum MessageType {
        request, ack, nack
    }

    private final String name;
    private MessageType type;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public WorkflowMessage(String name, MessageType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public Object getParameterValue(String key) {
        return values.get(key);
    }

    public void putValue(String key, Object value) {
        values.put(key, value);
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
