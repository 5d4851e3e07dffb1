package com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat;

/**
 * Stand-in for the workflow engine's heartbeat listener, which no registry serves.
 */
public interface HeartBeatListener {

    void heartbeatSuccess(ResourceHeartBeatEvent event);

    void heartbeatFailure(ResourceHeartBeatEvent event);
}
