package com.tandbergtv.workflow.resourcemanager.entities;

/**
 * Stand-in for the workflow engine's resource, which no registry serves. The connection string is
 * the one the heartbeat reaches.
 */
public class Resource {

    private long id;
    private String name;
    private String connectionString;

    public Resource() {
    }

    public Resource(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getHeartbeatConnectionString() {
        return connectionString;
    }
}
