/*
 * Asks the MediaRoom Backend web service for the import status of one asset and turns the answer
 * into a workflow reply. performOperation() checks that owner_uid and media_uid are present.
 * prepareRequest() copies their trimmed values into a GetImportStatusInformationById request, and
 * the web service client from the base class sends it. A call that returns yields an ACK carrying
 * import_status and import_err_message; any exception during the call yields a NACK holding the
 * exception message.
 */
package com.ericsson.watchpoint.cms.mediaroom.dispatcher;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import org.apache.log4j.Logger;

import vod.oss.tv2.microsoft.GetImportStatusInformationById;
import vod.oss.tv2.microsoft.GetImportStatusInformationByIdResponse;

/**
 * Dispatcher for GetImportStatusInformationById command exposed by the MediaRoom Backend WebService
 */
public class CheckImportStatusMessageDispatcher extends MediaRoomBackendMessageDispatcher {

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(CheckImportStatusMessageDispatcher.class));

    public CheckImportStatusMessageDispatcher(final IDispatcherConfiguration conf, final IDestination destination) {
        super(conf, destination);
    }

    /**
     * Perform GetImportStatusInformationById operation
     */
    @Override
    protected WorkflowMessage performOperation(final WorkflowMessage workflowMessage) {
        // Validation and request preparation sit outside the try block, so their exceptions leave
        // this method instead of becoming a NACK.
        Util.validateRequired(workflowMessage, new String[]{"owner_uid", "media_uid"});
        final GetImportStatusInformationById getImportStatusInformationByIdRequest = prepareRequest(workflowMessage);
        WorkflowMessage responseMessage = null;
        try {
            final GetImportStatusInformationByIdResponse getImportStatusInformationByIdResponse = getOssVodBackendWS()
                    .getImportStatusInformationById(getImportStatusInformationByIdRequest);
            // The ACK is created only after the remote call returns, so a call that throws never
            // produces one.
            responseMessage = WorkflowMessageFactory.createAckMessage(workflowMessage);
            if (null != getImportStatusInformationByIdResponse.getGetImportStatusInformationByIdResult()) {
                // Status and error message are copied as the service returned them; a result with
                // an error message still yields an ACK.
                responseMessage.putValue("import_status", getImportStatusInformationByIdResponse
                        .getGetImportStatusInformationByIdResult().getStatus());

                responseMessage.putValue("import_err_message", getImportStatusInformationByIdResponse
                        .getGetImportStatusInformationByIdResult().getErrorMessage());

            } else {

                // When the service returns no result, the reply still gets both keys as empty
                // strings, so readers of the ACK find them in either case.
                responseMessage.putValue("import_status", "");
                responseMessage.putValue("import_err_message", "");
            }

        } catch (Exception e) {
            logger.error("Error while importing asset from MediaRoom.", e);
            responseMessage = generateNackMessage(workflowMessage, e.getMessage());
        }

        return responseMessage;
    }

    /**
     * Prepare GetImportStatusInformationById request
     *
     * @param workflowMessage
     * @return GetImportStatusInformationById request
     */
    private GetImportStatusInformationById prepareRequest(final WorkflowMessage workflowMessage) {
        // media_uid becomes the asset id and owner_uid the provider id in the request; both are
        // trimmed first.
        final String mediaUid = Util.getStringValueTrimmed(workflowMessage, "media_uid");
        final String ownerUid = Util.getStringValueTrimmed(workflowMessage, "owner_uid");

        final GetImportStatusInformationById getImportStatusInformationByIdRequest = new GetImportStatusInformationById();
        getImportStatusInformationByIdRequest.setAssetId(mediaUid);
        getImportStatusInformationByIdRequest.setProviderId(ownerUid);
        return getImportStatusInformationByIdRequest;
    }
}
