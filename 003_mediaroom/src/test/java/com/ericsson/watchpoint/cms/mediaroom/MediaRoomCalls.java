package com.ericsson.watchpoint.cms.mediaroom;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.tandbergtv.workflow.adaptor.util.XMLDocumentUtility;
import com.tandbergtv.workflow.comm.HTTPDevice;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.util.Unmarshaller;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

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

    /**
     * Sends the values to the dispatcher once for each resource in turn, at a server that asks for
     * NTLM and refuses every account, and returns who signed in each time, as CORP\alice, or none.
     * The resource ntlm has that account.
     */
    public static List<String> signIns(String dispatcherClass, String[] resourceNames, String... values) throws Exception {
        File account = new File(MediaRoomCalls.class.getResource("/properties/").getFile(), "ntlm.properties");
        Files.write(account.toPath(), "mediaroom.username=alice\nmediaroom.password=secret\nmediaroom.domain=CORP\n".getBytes("UTF-8"));
        account.deleteOnExit();
        List<String> users = new ArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] token = authorization == null ? null : Base64.decode(authorization.substring("NTLM ".length()));
            if (token == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
            } else if (token[8] == 1) {
                Type2Message challenge = new Type2Message(new Type1Message(token), new byte[]{ 1, 2, 3, 4, 5, 6, 7, 8 }, "CORP");
                exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM " + Base64.encode(challenge.toByteArray()));
            } else {
                Type3Message answer = new Type3Message(token);
                users.set(users.size() - 1, answer.getDomain() + "\\" + answer.getUser());
            }
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        try {
            for (String resourceName : resourceNames) {
                users.add("none");
                dispatch(dispatcherClass, resourceName, "http://127.0.0.1:" + server.getAddress().getPort() + "/", values);
            }
        } finally {
            server.stop(0);
        }
        return users;
    }
}
