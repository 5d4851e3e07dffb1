/*
 * Each test builds a fresh process through run and reads back the variables the action left.
 * Priority 7 and the transient allocated resource are the inputs InitializeContextAction turns
 * into oldJobPriority, resource and _resource_host_0. AddElemToList appends the value of the
 * variable named in elem to the list variable named in list.
 */
package com.ericsson.watchpoint.cms.mediaroom.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tandbergtv.workflow.core.WorkflowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.DelegationException;
import org.jbpm.graph.def.ProcessDefinition;
import org.junit.Test;

/**
 * Both actions run by jBPM in a work order, as the engine runs them.
 */
public class ActionsTest {

    private static final String ADD = "<action class='" + AddElemToList.class.getName() + "'><elem>item</elem><list>items</list></action>";
    private static final String INITIALIZE = "<action class='" + InitializeContextAction.class.getName() + "'/>";

    /**
     * Runs the action on the start transition of a work order with the given variables.
     */
    private static ContextInstance run(String action, String allocatedResource, Object... variables) {
        ProcessDefinition definition = ProcessDefinition.parseXmlString("<process-definition name='test'>"
                + "<start-state name='start'><transition to='end'>" + action + "</transition></start-state>"
                + "<end-state name='end'/></process-definition>");
        WorkflowProcess process = new WorkflowProcess(definition, 7);
        ContextInstance context = process.getContextInstance();
        // Variables come as name, value pairs; an odd count reads past the end of the array and
        // throws.
        for (int i = 0; i < variables.length; i += 2) {
            context.setVariable((String) variables[i], variables[i + 1]);
        }
        context.setTransientVariable("_allocated_resource_" + process.getRootToken().getId(), allocatedResource);
        // One signal leaves the start state, so the transition's action runs exactly once before
        // the end state is reached.
        process.signal();
        return context;
    }

    @Test
    public void addElemToListAppendsTheElemValue() {
        assertEquals(Arrays.asList("a"), run(ADD, null, "item", "a").getVariable("items"));
        List<String> existing = new ArrayList<String>(Arrays.asList("a"));
        assertEquals(Arrays.asList("a", "b"), run(ADD, null, "item", "b", "items", existing).getVariable("items"));
    }

    @Test
    public void addElemToListFailsTheNodeWithoutElem() {
        try {
            run(ADD, null);
            fail("a missing elem variable must fail the node");
        } catch (DelegationException e) {
            // jBPM wraps the exception thrown by the action, so the message naming the missing
            // variable is on the cause.
            assertTrue(e.getCause().getMessage().contains("elem"));
        }
    }

    @Test
    public void initializeContextSetsPriorityAndResource() {
        ContextInstance context = run(INITIALIZE, "branch1");
        // The Integer priority 7 given to the process is expected back as the String "7".
        assertEquals("7", context.getVariable("oldJobPriority"));
        assertEquals("branch1", context.getVariable("resource"));
        assertEquals("branch1", context.getVariable("_resource_host_0"));
    }

    @Test
    public void initializeContextKeepsWhatIsAlreadySet() {
        // A blank allocated resource, with both variables already set, must leave them as they
        // are, while the host variable still follows resource.
        ContextInstance context = run(INITIALIZE, " ", "oldJobPriority", "3", "resource", "backend1");
        assertEquals("3", context.getVariable("oldJobPriority"));
        assertEquals("backend1", context.getVariable("resource"));
        assertEquals("backend1", context.getVariable("_resource_host_0"));
    }
}
