/*
 * Finds the clusters from which a given asset would need undeploying, according to the MediaRoom
 * branch service. prepareRequest() identifies the asset by media_uid and owner_uid, and the
 * service returns its per-cluster job records. getUndeployable() keeps the ids of clusters still
 * holding the asset. On success the ack carries undeploy_cluster_list, possibly empty, and any
 * exception after validation gives a nack.
 */
package com.ericsson.watchpoint.cms.mediaroom.dispatcher;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.microsoft.www.tv2.server.vod.AssetInfo;
import com.microsoft.www.tv2.server.vod.JobStatusCode;
import com.microsoft.www.tv2.server.vod.JobType;
import com.microsoft.www.tv2.server.vod.VODExternalId;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import vod.oss.tv2.microsoft.GetAssetDeployed;
import vod.oss.tv2.microsoft.GetAssetDeployedResponse;

public class GetDeployedAssetMessageDispatcher extends MediaRoomBranchMessageDispatcher {

	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(GetDeployedAssetMessageDispatcher.class));

	public GetDeployedAssetMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}

	@Override
	protected WorkflowMessage performOperation(WorkflowMessage workflowMessage) {

		// Checked outside the try, so a failure here leaves performOperation() rather than
		// becoming a nack.
		Util.validateRequired(workflowMessage, new String[] { "media_uid", "owner_uid" });

		GetAssetDeployed getAssetDeployed = prepareRequest(workflowMessage);

		WorkflowMessage responseMessage = null;
		try {
			GetAssetDeployedResponse getAssetDeployedResponse = getOssVodBranchWS().getAssetDeployed(getAssetDeployed);

			responseMessage = WorkflowMessageFactory.createAckMessage(workflowMessage);

			// The ids are stored as a List object, not joined into a single string.
			responseMessage.putValue("undeploy_cluster_list", getUndeployable(workflowMessage, getAssetDeployedResponse));
		} catch (Exception e) {
			logger.error("Error while gettign deployable assets from MediaRoom", e);
			responseMessage = generateNackMessage(workflowMessage, e.getMessage());
		}

		return responseMessage;
	}

	private GetAssetDeployed prepareRequest(WorkflowMessage workflowMessage) {
		GetAssetDeployed getAssetDeployedRequest = new GetAssetDeployed();

		String mediaUid = Util.getStringValueTrimmed(workflowMessage, "media_uid");
		String ownerUid = Util.getStringValueTrimmed(workflowMessage, "owner_uid");

		VODExternalId vodExternalId = new VODExternalId();
		// Both trimmed ids go into one VODExternalId, which is the only lookup key the request
		// carries.
		vodExternalId.setProviderAssetId(mediaUid);
		vodExternalId.setProviderId(ownerUid);

		getAssetDeployedRequest.setVodExternalId(vodExternalId);

		return getAssetDeployedRequest;
	}

	private List<String> getUndeployable(WorkflowMessage workflowMessage, GetAssetDeployedResponse getAssetDeployedResponse) {

		// No asset records means no cluster to undeploy, so an empty list is returned instead of
		// null.
		if (null == getAssetDeployedResponse.getGetAssetDeployedResult().getAssetInfo()) {
			return new ArrayList<String>();
		}

		List<AssetInfo> infoList = Arrays.asList(getAssetDeployedResponse.getGetAssetDeployedResult().getAssetInfo());

		// Clusters with a successful copy or a failed delete still hold the asset
		List<String> undeployableCluster = new ArrayList<String>();
		// Each record is judged on its own and the list is not de-duplicated. For example, records
		// Copy/Succeeded on A, Delete/Succeeded on A and Delete/Failed on B give [A, B], and two
		// Copy/Succeeded records on C would list C twice.
		for (AssetInfo info : infoList) {
			if (info.getJobType() == JobType.Copy && info.getStatus() == JobStatusCode.Succeeded) {
				undeployableCluster.add(info.getClusterId().toString());
			} else if (info.getJobType() == JobType.Delete && info.getStatus() == JobStatusCode.Failed) {
				undeployableCluster.add(info.getClusterId().toString());
			}
		}
		return undeployableCluster;
	}

}
