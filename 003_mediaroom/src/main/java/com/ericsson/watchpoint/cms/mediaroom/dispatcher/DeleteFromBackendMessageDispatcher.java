/*
 * Removes one asset from the MediaRoom Backend through the DeleteAssetFromBackend web service
 * operation and reports the result as a workflow reply. performOperation() requires owner_uid and
 * media_uid, and prepareRequest() maps them into the request. The web service client from the base
 * class then sends it. A call that returns yields an ACK whose is_deleted value is the text form
 * of the returned status. Only an exception from the call yields a NACK, with the exception
 * message.
 */
package com.ericsson.watchpoint.cms.mediaroom.dispatcher;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import org.apache.log4j.Logger;

import vod.oss.tv2.microsoft.DeleteAssetFromBackend;
import vod.oss.tv2.microsoft.DeleteAssetFromBackendResponse;

/**
 * Dispatcher for DeleteAssetFromBackend command exposed by the MediaRoom Backend WebService used to Delete an Asset from the Backend
 */
public class DeleteFromBackendMessageDispatcher extends MediaRoomBackendMessageDispatcher {

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(DeleteFromBackendMessageDispatcher.class));

    public DeleteFromBackendMessageDispatcher(final IDispatcherConfiguration conf, final IDestination destination) {
        super(conf, destination);
    }

    /**
     * Perform DeleteAssetFromBackend operation
     */
    @Override
    protected WorkflowMessage performOperation(final WorkflowMessage workflowMessage) {
        // Runs before the try block, so a validation failure propagates to the caller rather than
        // producing a NACK.
        Util.validateRequired(workflowMessage, new String[]{"owner_uid", "media_uid"});
        final DeleteAssetFromBackend deleteAssetFromBackendRequest = prepareRequest(workflowMessage);
        WorkflowMessage responseMessage = null;
        try {
            final DeleteAssetFromBackendResponse deleteAssetFromBackendResponse = getOssVodBackendWS()
                    .deleteAssetFromBackend(deleteAssetFromBackendRequest);
            responseMessage = WorkflowMessageFactory.createAckMessage(workflowMessage);
            if (null != deleteAssetFromBackendResponse.getDeleteAssetFromBackendResult()) {
                // is_deleted holds "true" or "false" as text because Boolean.toString renders the
                // returned status.
                responseMessage.putValue("is_deleted", Boolean.toString(deleteAssetFromBackendResponse.getDeleteAssetFromBackendResult()
                        .getStatus()));
                // A false status is logged at fatal level with the service's error message, but
                // the reply stays an ACK with is_deleted set to false.
                if (deleteAssetFromBackendResponse.getDeleteAssetFromBackendResult().getStatus() == true) {
                    logger.info("[MediaRoom Purge Event: Media with media_uid '"
                            + Util.getStringValueTrimmed(workflowMessage, "media_uid") + "' has been purge from MediaRoom Backend]");
                } else {
                    logger.fatal("Error: " + deleteAssetFromBackendResponse.getDeleteAssetFromBackendResult().getErrorMessage());
                }
            } else {
                // A missing result object is reported as not deleted, still under an ACK.
                responseMessage.putValue("is_deleted", "false");
            }
        } catch (Exception e) {
            logger.fatal("Error ", e);
            responseMessage = generateNackMessage(workflowMessage, e.getMessage());
        }

        return responseMessage;
    }

    /**
     * Prepare DeleteAssetFromBackend request
     *
     * @param workflowMessage
     * @return DeleteAssetFromBackend request
     */
    private DeleteAssetFromBackend prepareRequest(final WorkflowMessage workflowMessage) {
        // media_uid maps to the provider asset id and owner_uid to the provider id, both trimmed.
        final String mediaUid = Util.getStringValueTrimmed(workflowMessage, "media_uid");
        final String ownerUid = Util.getStringValueTrimmed(workflowMessage, "owner_uid");

        final DeleteAssetFromBackend deleteAssetFromBackend = new DeleteAssetFromBackend();
        deleteAssetFromBackend.setProviderAssetId(mediaUid);
        deleteAssetFromBackend.setProviderId(ownerUid);
        return deleteAssetFromBackend;
    }
}
