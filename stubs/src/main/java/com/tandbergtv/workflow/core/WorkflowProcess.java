package com.tandbergtv.workflow.core;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Stand-in for the workflow engine's process, which no registry serves: a jBPM process instance
 * with the priority of its work order.
 */
public class WorkflowProcess extends ProcessInstance {

    private static final long serialVersionUID = 1L;

    private Integer priority;

    public WorkflowProcess(ProcessDefinition processDefinition, Integer priority) {
        super(processDefinition);
        this.priority = priority;
    }

    public Integer getPriority() {
        return priority;
    }
}
