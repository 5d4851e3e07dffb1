package com.tandbergtv.workflow.message;

/**
 * Stand-in for the workflow engine's HTTP message, which no registry serves.
 */
public class HTTPMessage implements IMessage {

    private final HTTPPayload payload;

    public HTTPMessage(HTTPPayload payload) {
        this.payload = payload;
    }

    public HTTPPayload getPayload() {
        return payload;
    }
}
