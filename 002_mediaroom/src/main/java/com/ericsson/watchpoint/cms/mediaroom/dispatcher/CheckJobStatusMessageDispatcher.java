/*
 * Turns a workflow request carrying a MediaRoom job id into a GetAssetInfoByJobId call and answers
 * with an ack holding the job's status and cluster, or with a nack. performOperation() validates
 * the input, has prepareRequest() wrap the trimmed id in a Guid, calls the branch web service
 * obtained from the base dispatcher, and maps the result onto the reply.
 */
package com.ericsson.watchpoint.cms.mediaroom.dispatcher;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.microsoft.wsdl.types.Guid;
import com.microsoft.www.tv2.server.vod.JobStatusCode;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import org.apache.log4j.Logger;

import vod.oss.tv2.microsoft.GetAssetInfoByJobId;
import vod.oss.tv2.microsoft.GetAssetInfoByJobIdResponse;

public class CheckJobStatusMessageDispatcher extends MediaRoomBranchMessageDispatcher {

	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(CheckJobStatusMessageDispatcher.class));

	public CheckJobStatusMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}

	@Override
	protected WorkflowMessage performOperation(WorkflowMessage workflowMessage) {

		// This sits outside the try below, so anything it throws leaves performOperation() instead
		// of becoming a nack.
		Util.validateRequired(workflowMessage, new String[] { "mediaroom_job_id" });

		GetAssetInfoByJobId getAssetInfoByJobId = prepareRequest(workflowMessage);

		WorkflowMessage responseMessage = null;
		try {
			GetAssetInfoByJobIdResponse getAssetInfoByJobResponse = getOssVodBranchWS().getAssetInfoByJobId(getAssetInfoByJobId);

			// A response with no result becomes a nack with the text "No result return" rather
			// than an ack with empty fields.
			if (null != getAssetInfoByJobResponse.getGetAssetInfoByJobIdResult()) {
				JobStatusCode jobStatusCode = getAssetInfoByJobResponse.getGetAssetInfoByJobIdResult().getStatus();

				responseMessage = WorkflowMessageFactory.createAckMessage(workflowMessage);
				// Stores the status code's value rather than the enum object; a null status throws
				// here and the catch reports it as a nack.
				responseMessage.putValue("mediaroom_job_status", jobStatusCode.getValue());
				responseMessage.putValue("cluster_uid", getAssetInfoByJobResponse.getGetAssetInfoByJobIdResult().getClusterId());
			} else {
				responseMessage = generateNackMessage(workflowMessage, "No result return");
			}

		} catch (Exception e) {

			logger.error("Error while checking job status on MediaRoom.", e);

			// Any failure of the call or of reading its result becomes a nack carrying the
			// exception message.
			responseMessage = generateNackMessage(workflowMessage, e.getMessage());

		}

		return responseMessage;
	}

	private GetAssetInfoByJobId prepareRequest(WorkflowMessage workflowMessage) {
		GetAssetInfoByJobId getAssetInfoByJobIdRequest = new GetAssetInfoByJobId();

		Guid guid = new Guid();
		// The id is trimmed before wrapping, so surrounding spaces in the message never reach the
		// service.
		guid.setGuid(Util.getStringValueTrimmed(workflowMessage, "mediaroom_job_id"));
		getAssetInfoByJobIdRequest.setJobId(guid);

		return getAssetInfoByJobIdRequest;
	}

}
