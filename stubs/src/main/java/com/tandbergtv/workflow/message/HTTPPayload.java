package com.tandbergtv.workflow.message;

/**
 * Stand-in for the workflow engine's HTTP payload, which no registry serves: the message text.
 */
public class HTTPPayload {

    private final String content;

    public HTTPPayload(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
