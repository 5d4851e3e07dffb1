package com.tandbergtv.workflow.message;

import com.tandbergtv.workflow.message.WorkflowMessage.MessageType;

/**
 * Stand-in for the workflow engine's message factory, which no registry serves: the ack or nack
 * reply to a request, under the request's name.
 */
public class WorkflowMessageFactory {

    public static WorkflowMessage createAckMessage(WorkflowMessage request) {
        return new WorkflowMessage(request.getName(), MessageType.ack);
    }

    public static WorkflowMessage createNackMessage(WorkflowMessage request) {
        return new WorkflowMessage(request.getName(), MessageType.nack);
    }
}
