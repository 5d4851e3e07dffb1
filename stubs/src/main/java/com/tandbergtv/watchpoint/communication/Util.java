package com.tandbergtv.watchpoint.communication;

import com.tandbergtv.workflow.message.WorkflowMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the workflow engine's message value helpers, which no registry serves.
 */
public class Util {

    /**
     * Throws naming every key that is absent or blank.
     */
    public static void validateRequired(WorkflowMessage message, String[] keys) {
        List<String> missing = new ArrayList<String>();
        for (String key : keys) {
            String value = getStringValueTrimmed(message, key);
            if (value == null || value.isEmpty()) {
                missing.add(key);
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException("Missing required parameters: " + missing);
        }
    }

    /**
     * The trimmed string form of the value, or null when it is absent.
     */
    public static String getStringValueTrimmed(WorkflowMessage message, String key) {
        Object value = message.getParameterValue(key);
        return value == null ? null : value.toString().trim();
    }

    /**
     * Throws when the value is absent or not a number.
     */
    public static long getLongValue(WorkflowMessage message, String key) {
        String value = getStringValueTrimmed(message, key);
        if (value == null) {
            throw new IllegalArgumentException("Parameter " + key + " is missing");
        }
        return Long.parseLong(value);
    }

    public static boolean getBooleanValue(WorkflowMessage message, String key) {
        return Boolean.parseBoolean(getStringValueTrimmed(message, key));
    }
}
