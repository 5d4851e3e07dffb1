package standin;

import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.adaptor.dispatcher.AbstractDispatcher;
import com.tandbergtv.workflow.adaptor.util.XMLDocumentUtility;
import com.tandbergtv.workflow.comm.HTTPDevice;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.core.WorkflowProcess;
import com.tandbergtv.workflow.message.HTTPMessage;
import com.tandbergtv.workflow.message.HTTPPayload;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessage.MessageType;
import com.tandbergtv.workflow.message.util.Marshaller;
import com.tandbergtv.workflow.resourcemanager.entities.Resource;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.AbstractHeartBeatStrategy;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.HeartBeatListener;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEvent;

import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.jbpm.graph.def.ProcessDefinition;

/**
 * Stand-in for the workflow engine's part, which no registry serves: builds a plug-in the way the
 * engine does and calls it once.
 * <pre>
 * dispatch  DISPATCHER_CLASS RESOURCE_NAME URL [key=value ...]   prints the reply message
 * heartbeat STRATEGY_CLASS RESOURCE_NAME HEARTBEAT_URL           prints the heartbeat event
 * process   JPDL_FILE PRIORITY ALLOCATED_RESOURCE                prints the process variables
 * </pre>
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        if ("dispatch".equals(args[0])) {
            System.out.println(dispatch(args[1], new HTTPDevice(args[2], args[3]), Arrays.copyOfRange(args, 4, args.length)));
        } else if ("heartbeat".equals(args[0])) {
            for (String event : heartbeat(args[1], args[2], args[3])) {
                System.out.println("heartbeat " + event);
            }
        } else if ("process".equals(args[0])) {
            System.out.println(new TreeMap<Object, Object>(process(args[1], Integer.valueOf(args[2]), args[3])
                    .getContextInstance().getVariables()));
        } else {
            System.err.println("usage: dispatch|heartbeat|process ... (see the README)");
        }
    }

    /**
     * Sends the request made of the key=value values; returns the reply text.
     */
    public static String dispatch(String dispatcherClass, IDestination destination, String... values) throws Exception {
        WorkflowMessage request = new WorkflowMessage(dispatcherClass, MessageType.request);
        for (String value : values) {
            int eq = value.indexOf('=');
            request.putValue(value.substring(0, eq), value.substring(eq + 1));
        }
        AbstractDispatcher dispatcher = (AbstractDispatcher) Class.forName(dispatcherClass)
                .getConstructor(IDispatcherConfiguration.class, IDestination.class).newInstance(null, destination);
        String payload = XMLDocumentUtility.convertToString(Marshaller.newMarshaller().marshal(request));
        return dispatcher.send(new HTTPMessage(new HTTPPayload(payload))).getPayload().getContent();
    }

    /**
     * Runs the strategy's heartbeat once; returns the events it fired, "success: message" or
     * "failure: message".
     */
    public static List<String> heartbeat(String strategyClass, String resourceName, String url) throws Exception {
        final List<String> events = new ArrayList<String>();
        AbstractHeartBeatStrategy strategy = (AbstractHeartBeatStrategy) Class.forName(strategyClass).getConstructor().newInstance();
        Resource resource = new Resource(1, resourceName);
        resource.setConnectionString(url);
        strategy.setResource(resource);
        strategy.addHeartBeatListener(new HeartBeatListener() {
            public void heartbeatSuccess(ResourceHeartBeatEvent event) {
                events.add("success: " + event.getMessage());
            }

            public void heartbeatFailure(ResourceHeartBeatEvent event) {
                events.add("failure: " + event.getMessage());
            }
        });
        // the engine's scheduler lives beside the strategy and calls its protected command
        Method command = AbstractHeartBeatStrategy.class.getDeclaredMethod("getHeartBeatCommand");
        command.setAccessible(true);
        ((Runnable) command.invoke(strategy)).run();
        return events;
    }

    /**
     * Starts a work order on the definition with the resource the resource manager allocated to it.
     */
    public static WorkflowProcess process(String jpdlFile, Integer priority, String allocatedResource) throws Exception {
        WorkflowProcess process = new WorkflowProcess(ProcessDefinition.parseXmlReader(new FileReader(jpdlFile)), priority);
        process.getContextInstance().setTransientVariable("_allocated_resource_" + process.getRootToken().getId(), allocatedResource);
        process.signal();
        return process;
    }
}
