/*
 * Drives each Azuki dispatcher end to end. A local AzukiService is started once on a free port,
 * and metadata files are written into a temporary folder. Each test sends key=value parameters
 * through MediaRoomCalls.dispatch and checks whether the reply is an ack or a nack, and what
 * parameters it carries. The service moves an ingested media from processing to ready or failed in
 * the background, so several tests sleep or poll before they check. All tests share the one
 * service and use distinct media uids so that they do not see each other's media.
 */
package com.ericsson.watchpoint.cms.azuki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ericsson.watchpoint.cms.mediaroom.MediaRoomCalls;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessage.MessageType;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.AzukiService;

/**
 * Every Azuki job through send() on a dispatcher built as the host builds it, against the
 * stand-in media service.
 */
public class AzukiJobsTest {

    /**
     * sendTo appends a dispatcher's simple class name to this package prefix to get the class that
     * is dispatched.
     */
    private static final String DEVICE = "com.ericsson.watchpoint.cms.azuki.device.";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static AzukiService service;
    private static String baseUrl;
    /**
     * These are paths of the metadata files written in startService: withUrl points at a readable
     * content file, brokenUrl at a file that is never written, and withoutUrl carries a title and
     * no url element.
     */
    private static String withUrl;
    private static String brokenUrl;
    private static String withoutUrl;
    private static String rights;

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the service pick a free port; start() returns the port it bound, and the
        // base URL is built from it.
        service = new AzukiService(0);
        baseUrl = "http://127.0.0.1:" + service.start();
        File content = write("content.mp4", "movie");
        withUrl = write("with-url.xml", "<media><title>t</title><url>" + content + "</url></media>").getPath();
        // missing.mp4 is never created, so ingesting this metadata leaves the media failed, which
        // the failure tests rely on.
        brokenUrl = write("broken-url.xml", "<media><url>" + new File(folder.getRoot(), "missing.mp4") + "</url></media>").getPath();
        withoutUrl = write("without-url.xml", "<media><title>new title</title></media>").getPath();
        rights = write("rights.xml", "<rights><right><client>tablet</client></right></rights>").getPath();
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    /**
     * Writes UTF-8 text into the class's temporary folder and replaces any earlier file of that
     * name.
     */
    private static File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * Every call goes out under the resource name azuki to the given URL, with the values passed
     * on unchanged.
     */
    private static WorkflowMessage sendTo(String url, String dispatcher, String... values) throws Exception {
        return MediaRoomCalls.dispatch(DEVICE + dispatcher, "azuki", url, values);
    }

    private static WorkflowMessage send(String dispatcher, String... values) throws Exception {
        return sendTo(baseUrl, dispatcher, values);
    }

    /**
     * Ingest acks at once while the service works in the background; the sleep gives the media
     * time to reach ready or failed before the caller checks it.
     */
    private static void ingestAndWait(String mediaUid, String metadata) throws Exception {
        send("IngestMessageDispatcher", "owner_uid=o1", "media_uid=" + mediaUid, "filepath=" + metadata);
        Thread.sleep(1500);
    }

    private static void assertNack(WorkflowMessage reply, String errorMessage) {
        assertEquals(MessageType.nack, reply.getType());
        assertEquals(errorMessage, reply.getParameterValue("error-message"));
    }

    @Test
    public void ingestAcksWithTheUidAndTheMediaBecomesReady() throws Exception {
        WorkflowMessage reply = send("IngestMessageDispatcher", "owner_uid=o1", "media_uid=ingest1", "filepath=" + withUrl);
        assertEquals(MessageType.ack, reply.getType());
        assertEquals("ingest1", reply.getParameterValue("uid"));
        // Right after the ack the media is still processing and not enabled; after the wait it is
        // ready and enabled.
        assertEquals("processing", send("RetrieveStatusMessageDispatcher", "owner_uid=o1", "media_uid=ingest1").getParameterValue("status"));
        assertEquals("false", send("IsMediaEnabledMessageDispatcher", "owner_uid=o1", "media_uid=ingest1").getParameterValue("enabled"));
        Thread.sleep(1500);
        assertEquals("ready", send("RetrieveStatusMessageDispatcher", "owner_uid=o1", "media_uid=ingest1").getParameterValue("status"));
        assertEquals("true", send("IsMediaEnabledMessageDispatcher", "owner_uid=o1", "media_uid=ingest1").getParameterValue("enabled"));
    }

    @Test
    public void isMediaEnabledNacksAFailedIngestWithItsReason() throws Exception {
        ingestAndWait("broken1", brokenUrl);
        WorkflowMessage reply = send("IsMediaEnabledMessageDispatcher", "owner_uid=o1", "media_uid=broken1");
        assertEquals(MessageType.nack, reply.getType());
        // Only the prefix is compared; whatever follows "Cannot read " is left unchecked.
        assertTrue(reply.getParameterValue("error-message").toString().startsWith("Ingest failed: Cannot read "));
    }

    @Test
    public void deleteMarksTheMediaDeletedAndPurgeRemovesIt() throws Exception {
        ingestAndWait("gone1", withUrl);
        // Delete keeps the media with the status deleted. Only purge removes it, after which both
        // the status query and a second purge nack as not found.
        assertEquals("gone1", send("DeleteMessageDispatcher", "owner_uid=o1", "media_uid=gone1").getParameterValue("uid"));
        assertEquals("deleted", send("RetrieveStatusMessageDispatcher", "owner_uid=o1", "media_uid=gone1").getParameterValue("status"));
        assertEquals("gone1", send("PurgeMessageDispatcher", "owner_uid=o1", "media_uid=gone1").getParameterValue("uid"));
        assertNack(send("RetrieveStatusMessageDispatcher", "owner_uid=o1", "media_uid=gone1"), "Media o1/gone1 not found");
        assertNack(send("PurgeMessageDispatcher", "owner_uid=o1", "media_uid=gone1"), "Media o1/gone1 not found");
    }

    @Test
    public void errorPathsNack() throws Exception {
        // Leaving out media_uid gives a nack whose message names that field.
        WorkflowMessage missing = send("DeleteMessageDispatcher", "owner_uid=o1");
        assertEquals(MessageType.nack, missing.getType());
        assertTrue(missing.getParameterValue("error-message").toString().contains("media_uid"));
        // A path the service does not serve gives the Wrong url nack, for a status query and an
        // ingest alike.
        assertNack(sendTo(baseUrl + "/wrong", "RetrieveStatusMessageDispatcher", "owner_uid=o1", "media_uid=m"), "Wrong url");
        assertNack(sendTo(baseUrl + "/wrong", "IngestMessageDispatcher", "owner_uid=o1", "media_uid=m", "filepath=" + withUrl), "Wrong url");
        assertNack(send("IsMediaEnabledMessageDispatcher", "owner_uid=o1", "media_uid=unknown"), "Media o1/unknown not found");
        // The test expects port 1 on the loopback to refuse the connection, and the exception text
        // becomes the error message.
        assertNack(sendTo("http://127.0.0.1:1", "PurgeMessageDispatcher", "owner_uid=o1", "media_uid=m"), "Connection refused");
    }

    @Test
    public void mduOrStatusChangedTellsTheScenario() throws Exception {
        ingestAndWait("mdu1", withUrl);
        // With no inputStatus given, sending new metadata for a media that is ready is reported as
        // MDU_SCENARIO.
        assertEquals("MDU_SCENARIO", send("MDUOrStatusChangedMessageDispatcher", "owner_uid=o1", "media_uid=mdu1",
                "metadataFilePath=" + withoutUrl).getParameterValue("scenario"));

        // the status changes from processing to ready while the dispatcher polls
        send("IngestMessageDispatcher", "owner_uid=o1", "media_uid=poll1", "filepath=" + withUrl);
        // With inputStatus=processing and delay=1 the dispatcher keeps polling while the status is
        // processing. Once the status turns ready, the scenario names the old and the new status
        // in brackets.
        assertEquals("STATUS_CHANGED_SCENARIO_[processing]_[ready]", send("MDUOrStatusChangedMessageDispatcher", "owner_uid=o1",
                "media_uid=poll1", "metadataFilePath=" + withUrl, "inputStatus=processing", "delay=1").getParameterValue("scenario"));
    }

    @Test
    public void mduOrStatusChangedRetriesOnceAfterAnUnknownMedia() throws Exception {
        // The media is ingested only after half a second, so the dispatcher's first check finds no
        // media. The test expects one retry to find it, and then the broken ingest fails.
        Thread ingest = new Thread(() -> {
            try {
                Thread.sleep(500);
                send("IngestMessageDispatcher", "owner_uid=o1", "media_uid=late1", "filepath=" + brokenUrl);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ingest.start();
        WorkflowMessage reply = send("MDUOrStatusChangedMessageDispatcher", "owner_uid=o1", "media_uid=late1",
                "metadataFilePath=" + withUrl, "inputStatus=processing", "delay=1");
        ingest.join();
        assertEquals("STATUS_CHANGED_SCENARIO_[processing]_[failed]", reply.getParameterValue("scenario"));
        // A media that never appears nacks as not found.
        assertNack(send("MDUOrStatusChangedMessageDispatcher", "owner_uid=o1", "media_uid=never1", "metadataFilePath=" + withUrl),
                "Media o1/never1 not found");
    }

    @Test
    public void mduOrStatusChangedStopsPollingWhenInterrupted() throws Exception {
        ingestAndWait("stay1", withUrl);
        // A one-slot array lets the lambda hand its reply back to the test thread.
        WorkflowMessage[] reply = new WorkflowMessage[1];
        Thread poll = new Thread(() -> {
            try {
                // The media stays ready and inputStatus is ready, so the dispatcher keeps polling
                // until this thread is interrupted.
                reply[0] = send("MDUOrStatusChangedMessageDispatcher", "owner_uid=o1", "media_uid=stay1", "metadataFilePath=" + withUrl,
                        "inputStatus=ready", "delay=1");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // As a daemon thread, a poll that ignored the interrupt would not keep the JVM alive; join
        // waits at most five seconds before the thread is checked for being alive.
        poll.setDaemon(true);
        poll.start();
        Thread.sleep(1500);
        poll.interrupt();
        poll.join(5000);
        assertFalse(poll.isAlive());
        // The interrupt breaks the dispatcher's Thread.sleep, and the InterruptedException message
        // comes back in the nack.
        assertNack(reply[0], "sleep interrupted");
    }

    @Test
    public void createClientRightTargetsTheMediaGroupBeforeTheMediaUid() throws Exception {
        ingestAndWait("rights1", withUrl);
        // Rights for a known media give an ack with result true; for an unknown uid the nack still
        // carries result false.
        WorkflowMessage reply = send("CreateClientRightMessageDispatcher", "owner_uid=o1", "media_uid=rights1", "filepath=" + rights);
        assertEquals(MessageType.ack, reply.getType());
        assertEquals("true", reply.getParameterValue("result"));
        reply = send("CreateClientRightMessageDispatcher", "owner_uid=o1", "media_uid=unknown", "filepath=" + rights);
        assertNack(reply, "Media o1/unknown not found");
        assertEquals("false", reply.getParameterValue("result"));
        // with a media group the unknown media uid is not sent
        reply = send("CreateClientRightMessageDispatcher", "owner_uid=o1", "media_uid=unknown", "media_group=g1", "filepath=" + rights);
        // Result true shows that the request goes through when a group is given, even though the
        // uid is unknown.
        assertEquals("true", reply.getParameterValue("result"));
    }

    @Test
    public void heartbeatFiresSuccessOrFailure() throws Exception {
        // The AzukiAdapterHBS strategy runs once and returns the kind of the single event it
        // fired; a wrong path and a refused port both count as failure.
        assertEquals("success", heartbeat(baseUrl));
        assertEquals("failure", heartbeat(baseUrl + "/wrong"));
        assertEquals("failure", heartbeat("http://127.0.0.1:1"));
    }

    private static String heartbeat(String url) throws Exception {
        return MediaRoomCalls.heartbeat(AzukiAdapterHBS.class, url);
    }
}
