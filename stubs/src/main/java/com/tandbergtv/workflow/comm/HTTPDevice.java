package com.tandbergtv.workflow.comm;

/**
 * Stand-in for the workflow engine's HTTP device, which no registry serves: a named resource
 * reached at a URL. Its string form is the URL, which the Azuki dispatchers use as base URL.
 */
public class HTTPDevice implements IDestination {

    private final String name;
    private final String url;

    public HTTPDevice(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }
}
