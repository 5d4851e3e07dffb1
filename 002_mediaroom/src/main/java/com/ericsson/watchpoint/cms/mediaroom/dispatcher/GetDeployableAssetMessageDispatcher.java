/*
 * Reports whether the MediaRoom branch service lists a given asset as deployable and, if so, where
 * and when to deploy it. The service is asked for all deployable backend assets with an empty
 * request. getDeployable() then picks the entry whose provider and asset ids equal owner_uid and
 * media_uid. On a match the ack adds backend_name, source_location and modified_date_millis, which
 * are keys that DeployMessageDispatcher requires.
 */
package com.ericsson.watchpoint.cms.mediaroom.dispatcher;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.microsoft.www.tv2.server.vod.DeployInformation;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import vod.oss.tv2.microsoft.GetDeployableBackendAssets;
import vod.oss.tv2.microsoft.GetDeployableBackendAssetsResponse;

public class GetDeployableAssetMessageDispatcher extends MediaRoomBranchMessageDispatcher {

	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(GetDeployableAssetMessageDispatcher.class));

	public GetDeployableAssetMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}

	@Override
	protected WorkflowMessage performOperation(WorkflowMessage workflowMessage) {

		// Both ids are checked before any call and outside the try, since the local match below
		// depends on them.
		Util.validateRequired(workflowMessage, new String[] { "media_uid", "owner_uid" });

		GetDeployableBackendAssets getDeployableBackendAssetsRequest = prepareRequest(workflowMessage);

		WorkflowMessage responseMessage = null;
		try {
			GetDeployableBackendAssetsResponse getDeployableBackendAssetsResponse = getOssVodBranchWS().getDeployableBackendAssets(
					getDeployableBackendAssetsRequest);

			// The ack is built before matching; if matching throws, the catch replaces it with a
			// nack.
			responseMessage = WorkflowMessageFactory.createAckMessage(workflowMessage);

			DeployInformation deployInformation = getDeployable(workflowMessage, getDeployableBackendAssetsResponse);

			if (null != deployInformation) {

				// asset_deployable is stored as the string "true" or "false", not as a boolean.
				responseMessage.putValue("asset_deployable", "true");
				responseMessage.putValue("backend_name", deployInformation.getBackendName());
				responseMessage.putValue("source_location", deployInformation.getSourcePath());
				// Stored as epoch milliseconds, the form DeployMessageDispatcher turns back into a
				// schedule time.
				responseMessage.putValue("modified_date_millis", deployInformation.getLastModifiedDate().getTimeInMillis());
				logger.info("[MediaRoom Deploy Event: Media with media_uid '" + Util.getStringValueTrimmed(workflowMessage, "media_uid")
						+ "' has been deploy to VOD store]");

			}else{
				responseMessage.putValue("asset_deployable", "false");
			}
		} catch (Exception e) {
			logger.error("Error while gettign deployable assets from MediaRoom.", e);
			responseMessage = generateNackMessage(workflowMessage, e.getMessage());
		}

		return responseMessage;
	}

	private GetDeployableBackendAssets prepareRequest(WorkflowMessage workflowMessage) {
		// No filter is sent; all deployable assets come back and the match happens locally in
		// getDeployable().
		GetDeployableBackendAssets getDeployableBackendAssetsRequest = new GetDeployableBackendAssets();

		return getDeployableBackendAssetsRequest;
	}

	private DeployInformation getDeployable(WorkflowMessage workflowMessage,
			GetDeployableBackendAssetsResponse getDeployableBackendAssetsResponse) {

		// A null list means no entry can match, which performOperation() reports as
		// asset_deployable "false".
		if (null == getDeployableBackendAssetsResponse.getGetDeployableBackendAssetsResult().getDeployInformation()) {
			return null;
		}

		String mediaUid = Util.getStringValueTrimmed(workflowMessage, "media_uid");
		String ownerUid = Util.getStringValueTrimmed(workflowMessage, "owner_uid");

		List<DeployInformation> infoList = Arrays.asList(getDeployableBackendAssetsResponse.getGetDeployableBackendAssetsResult()
				.getDeployInformation());

		DeployInformation deployInformation = null;
		for (DeployInformation info : infoList) {
			// Compares exactly against the trimmed message values, and the first match wins, so
			// later entries with the same pair are ignored; an entry with a null provider id
			// throws and the caller turns that into a nack.
			if (info.getProviderID().equals(ownerUid) && info.getAssetID().equals(mediaUid)) {
				deployInformation = info;
				break;
			}
		}
		return deployInformation;
	}

}
