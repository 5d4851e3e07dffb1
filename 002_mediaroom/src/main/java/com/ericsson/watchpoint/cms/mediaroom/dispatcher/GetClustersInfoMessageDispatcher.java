/*
 * Fetches every cluster known to the MediaRoom branch service and returns their ids as a list of
 * strings in an ack, or a nack on error. No input fields are required, and the request built by
 * prepareRequest() carries nothing from the message.
 */
package com.ericsson.watchpoint.cms.mediaroom.dispatcher;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.microsoft.www.tv2.server.vod.Cluster;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import vod.oss.tv2.microsoft.GetAllClusterInfo;
import vod.oss.tv2.microsoft.GetAllClusterInfoResponse;

public class GetClustersInfoMessageDispatcher extends MediaRoomBranchMessageDispatcher {

	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(GetClustersInfoMessageDispatcher.class));

	public GetClustersInfoMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}

	@Override
	protected WorkflowMessage performOperation(WorkflowMessage workflowMessage) {

		GetAllClusterInfo getAllClusterInfoRequest = prepareRequest(workflowMessage);

		WorkflowMessage responseMessage = null;
		try {
			GetAllClusterInfoResponse getAllClusterInfoResponse = getOssVodBranchWS().getAllClusterInfo(getAllClusterInfoRequest);

			// A null cluster array leaves this list empty, so the ack still carries cluster_list,
			// just with no ids.
			List<String> clusterIdList = new ArrayList<String>();
			Cluster[] clusters = getAllClusterInfoResponse.getGetAllClusterInfoResult().getCluster();
			if (null != clusters) {
				for (Cluster cluster : clusters) {
					// Each Guid is stored through toString(), so later steps get plain string ids
					// in the order the service returned them.
					clusterIdList.add(cluster.getClusterId().toString());
				}
			}
			responseMessage = WorkflowMessageFactory.createAckMessage(workflowMessage);
			responseMessage.putValue("cluster_list", clusterIdList);
		} catch (Exception e) {
			logger.error("Error while getting cluster info from MediaRoom.", e);
			// A null result or a cluster without an id throws inside the try and ends here as a
			// nack with the exception message.
			responseMessage = generateNackMessage(workflowMessage, e.getMessage());
		}

		return responseMessage;
	}

	/**
	 * The message is not read; GetAllClusterInfo is sent with no fields set.
	 */
	private GetAllClusterInfo prepareRequest(WorkflowMessage workflowMessage) {
		GetAllClusterInfo getAllClusterInfoRequest = new GetAllClusterInfo();

		return getAllClusterInfoRequest;
	}

}
