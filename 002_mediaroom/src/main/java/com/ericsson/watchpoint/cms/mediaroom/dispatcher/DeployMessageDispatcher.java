/*
 * Asks the MediaRoom branch service to copy an asset to a cluster, or delete it from one, and
 * returns the id of the job it creates. performOperation() checks seven required fields,
 * prepareRequest() maps them onto an AddClusterJob, and the call goes through the SOAP 1.1 stub
 * from the base dispatcher, whose transport is released afterwards. Success gives an ack with
 * mediaroom_job_id, and any exception after validation gives a nack with its message.
 */
package com.ericsson.watchpoint.cms.mediaroom.dispatcher;

import com.ericsson.cms.mediaroom.branch.ws.OssVodBranchWSStub;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.microsoft.wsdl.types.Guid;
import com.microsoft.www.tv2.server.vod.JobType;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.util.Calendar;

import org.apache.log4j.Logger;

import vod.oss.tv2.microsoft.AddClusterJob;
import vod.oss.tv2.microsoft.AddClusterJobResponse;

public class DeployMessageDispatcher extends MediaRoomBranchMessageDispatcher {

	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(DeployMessageDispatcher.class));

	public DeployMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}

	@Override
	protected WorkflowMessage performOperation(WorkflowMessage workflowMessage) {

		// Validation sits outside the try, so whatever it throws is not converted into a nack.
		Util.validateRequired(workflowMessage, new String[] { "owner_uid", "media_uid", "backend_name", "cluster_uid", "source_location",
				"is_undeploy", "modified_date_millis" });

		AddClusterJob addClusterJobRequest = prepareRequest(workflowMessage);

		WorkflowMessage responseMessage = null;
		try {
			// The cast gives access to the stub's service client, so its transport can be released
			// after the call, whether it succeeds or fails.
			OssVodBranchWSStub ossVodBranchWS = (OssVodBranchWSStub) getOssVodBranchWSSoap11();			
			
			AddClusterJobResponse addClusterJobResponse;
			try {
				addClusterJobResponse = ossVodBranchWS.addClusterJob(addClusterJobRequest);			
			} finally {
				// Runs even when addClusterJob throws; if the cleanup itself throws, that
				// exception replaces the call's and is the one the nack reports.
				ossVodBranchWS._getServiceClient().cleanupTransport();
			}

			responseMessage = WorkflowMessageFactory.createAckMessage(workflowMessage);
			// The job id is returned as text under mediaroom_job_id, the same key
			// CheckJobStatusMessageDispatcher requires as its input.
			responseMessage.putValue("mediaroom_job_id", addClusterJobResponse.getAddClusterJobResult().toString());
		} catch (Exception e) {
			// is_undeploy is read again here only to word the log entry.
			logger.error("Error while " + (Util.getBooleanValue(workflowMessage, "is_undeploy") ? "undeplying" : "deploying") + " asset on MediaRoom ", e);
			responseMessage = generateNackMessage(workflowMessage, e.getMessage());
		}

		return responseMessage;
	}

	private AddClusterJob prepareRequest(WorkflowMessage workflowMessage) {

		String mediaUid = Util.getStringValueTrimmed(workflowMessage, "media_uid");
		String ownerUid = Util.getStringValueTrimmed(workflowMessage, "owner_uid");
		String backendName = Util.getStringValueTrimmed(workflowMessage, "backend_name");
		String clusterUid = Util.getStringValueTrimmed(workflowMessage, "cluster_uid");
		String sourceLocation = Util.getStringValueTrimmed(workflowMessage, "source_location");
		long modified_date = Util.getLongValue(workflowMessage, "modified_date_millis");

		AddClusterJob addClusterJobRequest = new AddClusterJob();
		addClusterJobRequest.setProviderAssetId(mediaUid);
		addClusterJobRequest.setProviderId(ownerUid);
		addClusterJobRequest.setBackendName(backendName);

		Calendar cal = Calendar.getInstance();
		// The millisecond value fixes the instant, so the default time zone of
		// Calendar.getInstance() does not shift it; for example, 0 schedules the job at the epoch.
		cal.setTimeInMillis(modified_date);
		addClusterJobRequest.setScheduleTime(cal);
		Guid guid = new Guid();
		guid.setGuid(clusterUid);

		addClusterJobRequest.setClusterId(guid);
		addClusterJobRequest.setSourceLocation(sourceLocation);
		// Example: is_undeploy true gives JobType.Delete, and a false value gives JobType.Copy.
		addClusterJobRequest.setJobType(Util.getBooleanValue(workflowMessage, "is_undeploy") ? JobType.Delete : JobType.Copy);

		return addClusterJobRequest;
	}

}
