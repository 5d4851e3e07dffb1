package com.ericsson.watchpoint.cms.mediaroom;

import static org.junit.Assert.assertEquals;

import com.tandbergtv.workflow.adaptor.util.XMLDocumentUtility;
import com.tandbergtv.workflow.comm.HTTPDevice;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.util.Unmarshaller;
import com.tandbergtv.workflow.resourcemanager.entities.Resource;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.AbstractHeartBeatStrategy;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.HeartBeatListener;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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

    WorkflowMessage send(String url, String dispatcher, String... values) throws Exception {
        String[] args = new String[4 + values.length];
        System.arraycopy(values, 0, args, 4, values.length);
        String reply = HostExample.dispatch("com.ericsson.watchpoint.cms.mediaroom.dispatcher." + dispatcher,
                new HTTPDevice("mediaroom", url), args);
        return Unmarshaller.unmarshal(XMLDocumentUtility.loadXml(reply));
    }

    WorkflowMessage backend(String dispatcher, String... values) throws Exception {
        return send(backendUrl, dispatcher, values);
    }

    WorkflowMessage branch(String dispatcher, String... values) throws Exception {
        return send(branchUrl, dispatcher, values);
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
     * Runs the strategy's heartbeat once and returns the event it fired.
     */
    public static String heartbeat(AbstractHeartBeatStrategy strategy, Runnable command, String url) {
        final List<String> events = new ArrayList<String>();
        Resource resource = new Resource(2, "mediaroom");
        resource.setConnectionString(url);
        strategy.setResource(resource);
        strategy.addHeartBeatListener(new HeartBeatListener() {
            public void heartbeatSuccess(ResourceHeartBeatEvent event) {
                events.add("success");
            }

            public void heartbeatFailure(ResourceHeartBeatEvent event) {
                events.add("failure");
            }
        });
        command.run();
        assertEquals(1, events.size());
        return events.get(0);
    }
}
