/*
 * Deletes one asset and its media branch on the MediaRoom Backend through the
 * DeleteAssetFromBackendAndBranch operation and reports the outcome as a workflow reply.
 * performOperation() first requires owner_uid and media_uid. prepareRequest() copies their trimmed
 * values into the request, and the base class's web service client sends it. When the call
 * returns, the reply is an ACK with is_deleted as "true" or "false". When the call throws, the
 * reply is a NACK carrying the exception message.
 */
package com.ericsson.watchpoint.cms.mediaroom.dispatcher;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import org.apache.log4j.Logger;

import vod.oss.tv2.microsoft.DeleteAssetFromBackendAndBranch;
import vod.oss.tv2.microsoft.DeleteAssetFromBackendAndBranchResponse;

/**
 * Dispatcher for DeleteAssetFromBackendAndBranch command exposed by the MediaRoom Backend WebService used to Delete an Asset and media
 * branch
 */
public class DeleteMessageDispatcher extends MediaRoomBackendMessageDispatcher {

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(DeleteMessageDispatcher.class));

    public DeleteMessageDispatcher(final IDispatcherConfiguration conf, final IDestination destination) {
        super(conf, destination);
    }

    /**
     * Perform DeleteAssetFromBackendAndBranch operation
     */
    @Override
    protected WorkflowMessage performOperation(final WorkflowMessage workflowMessage) {
        // Validation and request building happen before the try block, so their exceptions are not
        // converted into a NACK.
        Util.validateRequired(workflowMessage, new String[]{"owner_uid", "media_uid"});
        final DeleteAssetFromBackendAndBranch deleteAssetFromBackendAndBranchRequest = prepareRequest(workflowMessage);
        WorkflowMessage responseMessage = null;
        try {
            final DeleteAssetFromBackendAndBranchResponse deleteAssetFromBackendAndBranchResponse = getOssVodBackendWS()
                    .deleteAssetFromBackendAndBranch(deleteAssetFromBackendAndBranchRequest);
            // An ACK here only means the call returned; whether anything was deleted is carried in
            // is_deleted.
            responseMessage = WorkflowMessageFactory.createAckMessage(workflowMessage);
            if (null != deleteAssetFromBackendAndBranchResponse.getDeleteAssetFromBackendAndBranchResult()) {
                responseMessage.putValue("is_deleted", Boolean.toString(deleteAssetFromBackendAndBranchResponse
                        .getDeleteAssetFromBackendAndBranchResult().getStatus()));
                // A true status logs a purge event naming the media_uid; a false status logs the
                // service's error message at fatal level and still leaves the reply as an ACK.
                if (deleteAssetFromBackendAndBranchResponse.getDeleteAssetFromBackendAndBranchResult().getStatus() == true) {
                    logger.info("[MediaRoom Purge Event: Media with media_uid '"
                            + Util.getStringValueTrimmed(workflowMessage, "media_uid") + "' has been purge from MediaRoom]");
                } else {
                    logger.fatal("Error: "
                            + deleteAssetFromBackendAndBranchResponse.getDeleteAssetFromBackendAndBranchResult().getErrorMessage());
                }
            } else {
                // No result object from the service is reported as is_deleted false.
                responseMessage.putValue("is_deleted", "false");
            }
        } catch (Exception e) {
            // Any exception from the remote call, including a failure while reading its result,
            // ends here and replaces the reply with a NACK.
            logger.fatal("Error ", e);
            responseMessage = generateNackMessage(workflowMessage, e.getMessage());
        }

        return responseMessage;
    }

    /**
     * Prepare DeleteAssetFromBackendAndBranch request
     *
     * @param workflowMessage
     * @return DeleteAssetFromBackendAndBranch request
     */
    private DeleteAssetFromBackendAndBranch prepareRequest(final WorkflowMessage workflowMessage) {
        // media_uid becomes the provider asset id and owner_uid the provider id, each trimmed.
        final String mediaUid = Util.getStringValueTrimmed(workflowMessage, "media_uid");
        final String ownerUid = Util.getStringValueTrimmed(workflowMessage, "owner_uid");

        final DeleteAssetFromBackendAndBranch deleteAssetFromBackendAndBranchRequest = new DeleteAssetFromBackendAndBranch();
        deleteAssetFromBackendAndBranchRequest.setProviderAssetId(mediaUid);
        deleteAssetFromBackendAndBranchRequest.setProviderId(ownerUid);
        return deleteAssetFromBackendAndBranchRequest;
    }
}
