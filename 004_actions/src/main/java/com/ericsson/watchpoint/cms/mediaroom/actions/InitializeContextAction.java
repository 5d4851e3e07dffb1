/*
 * Prepares work-order variables on the process context before later steps run. It records the
 * process priority in oldJobPriority once and copies a resource allocated for this token into
 * resource. It then mirrors resource into a per-token host variable.
 */
package com.ericsson.watchpoint.cms.mediaroom.actions;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.tandbergtv.workflow.core.WorkflowProcess;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class InitializeContextAction implements ActionHandler {
	private static final long serialVersionUID = -5762408647829112507L;
	
	private static final String OLD_JOB_PRIORITY = "oldJobPriority";
	private static final String RESOURCE = "resource";
	
	private Logger logger = new TitleWoContextLogger(Logger.getLogger(InitializeContextAction.class));

	@Override
	public void execute(ExecutionContext context) throws Exception {
		String oldJobPriority = (String) context.getVariable(OLD_JOB_PRIORITY);
		// The priority is captured only when absent or blank, so a value stored on an earlier pass
		// is kept.
		if (oldJobPriority == null || oldJobPriority.trim().equals("")) {
			WorkflowProcess process = (WorkflowProcess) context.getToken().getProcessInstance();
			context.setVariable(OLD_JOB_PRIORITY, process.getPriority().toString());
		}

		// The name is keyed by token id, e.g. token 42 reads "_allocated_resource_42".
		String systemAllocatedResourceVariable = "_allocated_resource_" + context.getToken().getId();
		String systemAllocatedResource = (String) context.getProcessInstance().getContextInstance().getTransientVariable(systemAllocatedResourceVariable);
		logger.debug("Allocated resource for work order [" + context.getToken().getId() + "] = " + systemAllocatedResource);
		// An absent or blank allocation leaves any existing resource value unchanged.
		if (systemAllocatedResource != null && !systemAllocatedResource.trim().equals("")) {
			context.setVariable(RESOURCE, systemAllocatedResource);
		}
		String resourceHostVariable = "_resource_host_" + context.getToken().getId();
		// This copies whatever resource holds, which stays null if it was never set.
		context.setVariable(resourceHostVariable, context.getVariable(RESOURCE));
	}

}
