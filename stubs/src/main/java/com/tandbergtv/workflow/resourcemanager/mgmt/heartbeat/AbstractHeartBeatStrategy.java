package com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat;

import com.tandbergtv.workflow.resourcemanager.entities.Resource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the workflow engine's heartbeat strategy, which no registry serves. The engine sets
 * the resource, adds its listeners and runs the heartbeat command on a schedule.
 */
public abstract class AbstractHeartBeatStrategy {

    private Resource resource;
    private final List<HeartBeatListener> listeners = new CopyOnWriteArrayList<HeartBeatListener>();

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public void addHeartBeatListener(HeartBeatListener listener) {
        listeners.add(listener);
    }

    protected void fireHeartBeatSuccessEvent(ResourceHeartBeatEvent event) {
        for (HeartBeatListener listener : listeners) {
            listener.heartbeatSuccess(event);
        }
    }

    protected void fireHeartBeatFailureEvent(ResourceHeartBeatEvent event) {
        for (HeartBeatListener listener : listeners) {
            listener.heartbeatFailure(event);
        }
    }

    protected abstract Runnable getHeartBeatCommand();
}
