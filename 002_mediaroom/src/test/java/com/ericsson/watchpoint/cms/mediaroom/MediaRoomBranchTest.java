/*
 * Drives the MediaRoom branch dispatchers end to end through MediaRoomCalls, which runs a local
 * MediaRoomService with two clusters over a temporary content folder. startService writes two
 * assets for provider p2, imports only movie, and leaves notImported unimported. runJob adds a
 * deploy or undeploy job, waits, and then reads the job's status, so cluster lists checked
 * afterwards reflect the jobs run so far. The deploy test relies on its steps running in order
 * within one method.
 */
package com.ericsson.watchpoint.cms.mediaroom;

import static com.ericsson.watchpoint.cms.mediaroom.MediaRoomCalls.CLUSTER_A;
import static com.ericsson.watchpoint.cms.mediaroom.MediaRoomCalls.CLUSTER_B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessage.MessageType;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every MediaRoom Branch job through send() on a dispatcher built as the host builds it, against
 * the stand-in MediaRoom service.
 */
public class MediaRoomBranchTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * All tests share this one instance, so jobs run by one test stay visible to the others; a
     * test that needs a clean asset writes its own.
     */
    private static MediaRoomCalls calls;
    private static File movie;

    @BeforeClass
    public static void startService() throws Exception {
        calls = new MediaRoomCalls(folder.getRoot());
        movie = calls.asset("p2", "movie", "movie");
        // the stand-in imports every new asset with the modified time of the status item
        calls.asset("p2", "notImported", "movie").setLastModified(movie.lastModified() - 5000);
        // Only movie is imported; notImported serves the cases of an asset that cannot be deployed
        // and a job that fails.
        calls.importAsset("p2", "movie");
    }

    @AfterClass
    public static void stopService() {
        calls.stop();
    }

    /**
     * Adds a cluster job and returns its status once it has run.
     */
    private static WorkflowMessage runJob(String clusterUid, boolean undeploy, String assetId) throws Exception {
        // The job gets the backend, source and modified time that GetDeployableAsset reports for
        // movie; is_undeploy chooses between deploy and undeploy.
        WorkflowMessage reply = calls.branch("DeployMessageDispatcher", "owner_uid=p2", "media_uid=" + assetId,
                "backend_name=StandInBackend", "cluster_uid=" + clusterUid, "source_location=" + movie, "is_undeploy=" + undeploy,
                "modified_date_millis=" + movie.lastModified());
        assertEquals(MessageType.ack, reply.getType());
        Thread.sleep(1500);
        // The job id taken from the ack is how the status check finds the job.
        return calls.branch("CheckJobStatusMessageDispatcher", "mediaroom_job_id=" + reply.getParameterValue("mediaroom_job_id"));
    }

    private static Object clustersToUndeploy() throws Exception {
        // undeploy_cluster_list holds the clusters that an undeploy would still have to take the
        // asset off.
        return calls.branch("GetDeployedAssetMessageDispatcher", "owner_uid=p2", "media_uid=movie").getParameterValue("undeploy_cluster_list");
    }

    @Test
    public void clusterListNamesEveryCluster() throws Exception {
        // The clusters come back in the order they were given to the service.
        assertEquals(Arrays.asList(CLUSTER_A, CLUSTER_B), calls.branch("GetClustersInfoMessageDispatcher").getParameterValue("cluster_list"));
    }

    @Test
    public void deployableAssetGivesWhatADeployNeeds() throws Exception {
        WorkflowMessage reply = calls.branch("GetDeployableAssetMessageDispatcher", "owner_uid=p2", "media_uid=movie");
        assertEquals("true", reply.getParameterValue("asset_deployable"));
        assertEquals("StandInBackend", reply.getParameterValue("backend_name"));
        assertEquals(movie.getAbsolutePath(), reply.getParameterValue("source_location"));
        // The modified time comes back as decimal milliseconds, the same value that runJob passes
        // as modified_date_millis.
        assertEquals(String.valueOf(movie.lastModified()), reply.getParameterValue("modified_date_millis"));
        assertEquals("false", calls.branch("GetDeployableAssetMessageDispatcher", "owner_uid=p2", "media_uid=notImported")
                .getParameterValue("asset_deployable"));
    }

    @Test
    public void deployThenUndeployChangesTheClustersToUndeploy() throws Exception {
        // The three jobs run in order, and each list check sees the list left by the jobs before
        // it.
        WorkflowMessage status = runJob(CLUSTER_A, false, "movie");
        assertEquals("Succeeded", status.getParameterValue("mediaroom_job_status"));
        assertEquals(CLUSTER_A, status.getParameterValue("cluster_uid"));
        assertEquals(Arrays.asList(CLUSTER_A), clustersToUndeploy());

        // a failed delete leaves the cluster to undeploy, a succeeded one takes it off
        assertEquals("Failed", runJob(CLUSTER_B, true, "movie").getParameterValue("mediaroom_job_status"));
        assertEquals(Arrays.asList(CLUSTER_A, CLUSTER_B), clustersToUndeploy());
        assertEquals("Succeeded", runJob(CLUSTER_A, true, "movie").getParameterValue("mediaroom_job_status"));
        assertEquals(Arrays.asList(CLUSTER_B), clustersToUndeploy());
    }

    @Test
    public void jobStatusErrorPaths() throws Exception {
        // A deploy of an asset that was never imported is acked but ends Failed.
        assertEquals("Failed", runJob(CLUSTER_A, false, "notImported").getParameterValue("mediaroom_job_status"));
        // A job id that is not a GUID is rejected with an XSD restriction error.
        WorkflowMessage reply = calls.branch("CheckJobStatusMessageDispatcher", "mediaroom_job_id=not-a-guid");
        assertEquals(MessageType.nack, reply.getType());
        assertTrue(reply.getParameterValue("error-message").toString().contains("XSD restrictions"));
        // A well-formed GUID that names no job gets the No result return nack.
        reply = calls.branch("CheckJobStatusMessageDispatcher", "mediaroom_job_id=99999999-2222-3333-4444-555555555555");
        assertEquals(MessageType.nack, reply.getType());
        assertEquals("No result return", reply.getParameterValue("error-message"));
        // Without cluster_uid and the other job fields, the deploy nacks with a message naming
        // cluster_uid.
        reply = calls.branch("DeployMessageDispatcher", "owner_uid=p2", "media_uid=movie");
        assertEquals(MessageType.nack, reply.getType());
        assertTrue(reply.getParameterValue("error-message").toString().contains("cluster_uid"));
    }

    @Test
    public void deleteFromBackendAndBranchTakesTheAssetOffEveryCluster() throws Exception {
        // A fresh asset keeps this test apart from the cluster lists that movie has built up.
        calls.asset("p2", "short", "movie");
        calls.importAsset("p2", "short");
        runJob(CLUSTER_B, false, "short");
        // The backend's combined delete also clears the asset's clusters, so the undeploy list
        // comes back empty.
        assertEquals("true", calls.backend("DeleteMessageDispatcher", "owner_uid=p2", "media_uid=short").getParameterValue("is_deleted"));
        assertEquals(Collections.emptyList(), calls.branch("GetDeployedAssetMessageDispatcher", "owner_uid=p2", "media_uid=short")
                .getParameterValue("undeploy_cluster_list"));
        // the undeploy now fails: the asset is on no cluster any more
        assertEquals("Failed", runJob(CLUSTER_B, true, "short").getParameterValue("mediaroom_job_status"));
    }

    @Test
    public void eachResourceSignsInWithItsOwnAccountOrNone() throws Exception {
        // Two resource names are tried in turn against a server that demands NTLM: ntlm answers
        // with its configured domain and user, and mediaroom sends no NTLM answer.
        assertEquals(Arrays.asList("CORP\\alice", "none"), MediaRoomCalls.signIns("com.ericsson.watchpoint.cms.mediaroom.dispatcher.GetClustersInfoMessageDispatcher",
                new String[]{ "ntlm", "mediaroom" }));
    }

    @Test
    public void heartbeatFiresSuccessOrFailure() throws Exception {
        // A refused port makes the heartbeat fire failure.
        assertEquals("success", MediaRoomCalls.heartbeat(MediaRoomBranchAdapterHBS.class, calls.branchUrl));
        assertEquals("failure", MediaRoomCalls.heartbeat(MediaRoomBranchAdapterHBS.class, "http://127.0.0.1:1/"));
    }
}
