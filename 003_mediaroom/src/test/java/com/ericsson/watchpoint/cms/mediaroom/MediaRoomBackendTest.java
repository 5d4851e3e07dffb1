/*
 * Drives the MediaRoom backend dispatchers end to end against a local MediaRoomService over a
 * temporary content folder, for provider p1. Each test writes its own asset file through
 * calls.asset and then imports, deletes or waits on it. The import runs in the background, so
 * outcomes are checked through WaitForImportStatus, which polls every delay_seconds until a wait
 * status or an error status appears. Distinct asset ids keep the tests apart on the shared
 * service.
 */
package com.ericsson.watchpoint.cms.mediaroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessage.MessageType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every MediaRoom Backend job through send() on a dispatcher built as the host builds it, against
 * the stand-in MediaRoom service.
 */
public class MediaRoomBackendTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static MediaRoomCalls calls;

    @BeforeClass
    public static void startService() throws Exception {
        calls = new MediaRoomCalls(folder.getRoot());
    }

    @AfterClass
    public static void stopService() {
        calls.stop();
    }

    /**
     * Puts owner p1, the media uid and a one-second poll delay ahead of the extra values; for
     * example, waitFor("a1", "wait_statuses=Imported") sends four values in that order.
     */
    private static WorkflowMessage waitFor(String assetId, String... values) throws Exception {
        String[] args = new String[values.length + 3];
        args[0] = "owner_uid=p1";
        args[1] = "media_uid=" + assetId;
        args[2] = "delay_seconds=1";
        System.arraycopy(values, 0, args, 3, values.length);
        return calls.backend("WaitForImportStatusMessageDispatcher", args);
    }

    @Test
    public void checkImportStatusFollowsTheImport() throws Exception {
        calls.asset("p1", "a1", "movie");
        // An asset that is written but not imported is New; right after the import ack it is
        // Importing.
        assertEquals("New", calls.backend("CheckImportStatusMessageDispatcher", "owner_uid=p1", "media_uid=a1").getParameterValue("import_status"));
        assertEquals(MessageType.ack, calls.backend("ImportMessageDispatcher", "owner_uid=p1", "media_uid=a1").getType());
        assertEquals("Importing", calls.backend("CheckImportStatusMessageDispatcher", "owner_uid=p1", "media_uid=a1").getParameterValue("import_status"));

        WorkflowMessage reply = waitFor("a1", "wait_statuses=Imported", "error_statuses=Failed");
        assertEquals("Imported", reply.getParameterValue("import_status"));
        assertEquals("true", reply.getParameterValue("succeed"));
        // latest_pickup_time is a yyyy-MM-dd HH:mm:ss time stamp, the same form that a later test
        // passes back as previous_pickup_time.
        assertTrue(reply.getParameterValue("latest_pickup_time").toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // An unknown asset gives an empty import_status.
        assertEquals("", calls.backend("CheckImportStatusMessageDispatcher", "owner_uid=p1", "media_uid=unknown").getParameterValue("import_status"));
    }

    @Test
    public void waitForImportStatusEndsOnAnErrorStatus() throws Exception {
        // Empty content makes the import fail, and the error status Failed ends the wait with
        // succeed false.
        calls.asset("p1", "empty1", "");
        calls.backend("ImportMessageDispatcher", "owner_uid=p1", "media_uid=empty1");
        WorkflowMessage reply = waitFor("empty1", "wait_statuses=Imported", "error_statuses=Failed");
        assertEquals("Failed", reply.getParameterValue("import_status"));
        assertEquals("false", reply.getParameterValue("succeed"));
        assertTrue(reply.getParameterValue("import_err_message").toString().endsWith("is empty"));
    }

    @Test
    public void waitForImportStatusSkipsAStatusNotNewerThanThePreviousPickup() throws Exception {
        File file = calls.asset("p1", "old1", "movie");
        // The file is dated a minute back, and previous holds that time to the second; it is
        // passed to the wait as previous_pickup_time.
        file.setLastModified(System.currentTimeMillis() - 60000);
        String previous = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified()));
        // The import starts half a second into the wait, so the wait can end only on a status that
        // comes after the import begins.
        Thread importer = new Thread(() -> {
            try {
                Thread.sleep(500);
                calls.backend("ImportMessageDispatcher", "owner_uid=p1", "media_uid=old1");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        importer.start();
        // New is picked up no more: the wait ends on the next status
        WorkflowMessage reply = waitFor("old1", "wait_statuses=New,Importing,Imported", "previous_pickup_time=" + previous);
        importer.join();
        // Either Importing or Imported may be seen, so only the prefix is checked. The fixed-width
        // date format lets the new pickup time be compared with previous as plain text.
        assertTrue(reply.getParameterValue("import_status").toString().startsWith("Import"));
        assertTrue(reply.getParameterValue("latest_pickup_time").toString().compareTo(previous) > 0);
    }

    @Test
    public void deleteFromBackendRemovesTheAssetAndTheWaitSeesItDeleted() throws Exception {
        calls.asset("p1", "del1", "movie");
        assertEquals("true", calls.backend("DeleteFromBackendMessageDispatcher", "owner_uid=p1", "media_uid=del1").getParameterValue("is_deleted"));
        // A second delete of the same asset reports false.
        assertEquals("false", calls.backend("DeleteFromBackendMessageDispatcher", "owner_uid=p1", "media_uid=del1").getParameterValue("is_deleted"));
        // A deleted asset reports the status DELETED, which ends the wait because it is listed in
        // wait_statuses.
        WorkflowMessage reply = waitFor("del1", "wait_statuses=DELETED");
        assertEquals("DELETED", reply.getParameterValue("import_status"));
        assertEquals("true", reply.getParameterValue("succeed"));
    }

    @Test
    public void deleteFromBackendAndBranchRemovesTheAsset() throws Exception {
        calls.asset("p1", "del2", "movie");
        // The combined backend-and-branch delete behaves the same way: true once, then false.
        assertEquals("true", calls.backend("DeleteMessageDispatcher", "owner_uid=p1", "media_uid=del2").getParameterValue("is_deleted"));
        assertEquals("false", calls.backend("DeleteMessageDispatcher", "owner_uid=p1", "media_uid=del2").getParameterValue("is_deleted"));
    }

    @Test
    public void eachResourceSignsInWithItsOwnAccountOrNone() throws Exception {
        // The ntlm resource answers the NTLM challenge with its configured account; the mediaroom
        // resource sends no answer.
        assertEquals(Arrays.asList("CORP\\alice", "none"), MediaRoomCalls.signIns("com.ericsson.watchpoint.cms.mediaroom.dispatcher.CheckImportStatusMessageDispatcher",
                new String[]{ "ntlm", "mediaroom" }, "owner_uid=p1", "media_uid=a1"));
    }

    @Test
    public void aMissingRequiredFieldNacks() throws Exception {
        // Without delay_seconds the wait nacks, and its message names the missing field.
        WorkflowMessage reply = calls.backend("WaitForImportStatusMessageDispatcher", "owner_uid=p1", "media_uid=a1", "wait_statuses=Imported");
        assertEquals(MessageType.nack, reply.getType());
        assertTrue(reply.getParameterValue("error-message").toString().contains("delay_seconds"));
    }

    @Test
    public void heartbeatFiresSuccessOrFailure() throws Exception {
        assertEquals("success", MediaRoomCalls.heartbeat(MediaRoomBackendAdapterHBS.class, calls.backendUrl));
        // Replacing Backend.asmx with none points at a path the service does not serve, so the
        // heartbeat fires failure.
        assertEquals("failure", MediaRoomCalls.heartbeat(MediaRoomBackendAdapterHBS.class, calls.backendUrl.replace("Backend.asmx", "none")));
    }
}
