/*
 * An event holding its source and a message text.
 */
package com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat;

import com.tandbergtv.workflow.resourcemanager.entities.Resource;

import java.util.EventObject;

/**
 * Stand-in for the workflow engine's heartbeat event, which no registry serves.
 */
public class ResourceHeartBeatEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String message;

    public ResourceHeartBeatEvent(Object source, Resource resource, String message) {
        super(source);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
