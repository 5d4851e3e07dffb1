package com.ericsson.watchpoint.cms.mediaroom;

import static org.junit.Assert.assertEquals;

import com.tandbergtv.workflow.adaptor.util.XMLDocumentUtility;
import com.tandbergtv.workflow.comm.HTTPDevice;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.util.Unmarshaller;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.HostExample;
import standin.MediaRoomService;

/**
 * The MediaRoom stand-in on a free port with a content folder, and the host's calls to the
 * MediaRoom plug-ins.
 */
public class MediaRoomCalls {

    public static final String CLUSTER_A = "11111111-2222-3333-4444-555555555555";
    public static final String CLUSTER_B = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee";
    private static final String DISPATCHER = "com.ericsson.watchpoint.cms.mediaroom.dispatcher.";

    private final MediaRoomService service;
    final File content;
    final String branchUrl;
    final String backendUrl;

    public MediaRoomCalls(File content) throws Exception {
        this.content = content;
        service = new MediaRoomService(0, content, Arrays.asList(CLUSTER_A, CLUSTER_B));
        int port = service.start();
        branchUrl = "http://127.0.0.1:" + port + MediaRoomService.BRANCH_PATH;
        backendUrl = "http://127.0.0.1:" + port + MediaRoomService.BACKEND_PATH;
    }

    public void stop() {
        service.stop();
    }

    File asset(String providerId, String assetId, String text) throws Exception {
        File file = new File(new File(content, providerId), assetId);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * Sends the key=value values to the dispatcher as the host does and returns its reply.
     */
    public static WorkflowMessage dispatch(String dispatcherClass, String resourceName, String url, String... values) throws Exception {
        String reply = HostExample.dispatch(dispatcherClass, new HTTPDevice(resourceName, url), values);
        return Unmarshaller.unmarshal(XMLDocumentUtility.loadXml(reply));
    }

    WorkflowMessage backend(String dispatcher, String... values) throws Exception {
        return dispatch(DISPATCHER + dispatcher, "mediaroom", backendUrl, values);
    }

    WorkflowMessage branch(String dispatcher, String... values) throws Exception {
        return dispatch(DISPATCHER + dispatcher, "mediaroom", branchUrl, values);
    }

    /**
     * Imports the asset and waits until the backend has imported it.
     */
    void importAsset(String providerId, String assetId) throws Exception {
        backend("ImportMessageDispatcher", "owner_uid=" + providerId, "media_uid=" + assetId);
        WorkflowMessage reply = backend("WaitForImportStatusMessageDispatcher", "owner_uid=" + providerId, "media_uid=" + assetId,
                "wait_statuses=Imported", "error_statuses=Failed", "delay_seconds=1");
        assertEquals("Imported", reply.getParameterValue("import_status"));
    }

    /**
     * Runs the strategy's heartbeat once as the host does and returns the kind of the one event it
     * fired, success or failure.
     */
    public static String heartbeat(Class<?> strategyClass, String url) throws Exception {
        List<String> events = HostExample.heartbeat(strategyClass.getName(), "mediaroom", url);
        assertEquals(1, events.size());
        return events.get(0).substring(0, events.get(0).indexOf(':'));
    }
}
