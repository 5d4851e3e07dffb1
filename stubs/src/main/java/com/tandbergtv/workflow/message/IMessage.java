package com.tandbergtv.workflow.message;

/**
 * Stand-in for the workflow engine's message, which no registry serves.
 */
public interface IMessage {

    HTTPPayload getPayload();
}
