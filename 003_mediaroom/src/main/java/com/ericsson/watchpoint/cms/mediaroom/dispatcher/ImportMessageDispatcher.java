/*
 * Triggers an import of one asset on the MediaRoom Backend with two web service calls made in
 * order. performOperation() validates owner_uid and media_uid. getImportStatusInformationById()
 * then fetches the asset's status information through a request built by
 * prepareCheckImportStatusRequest(). prepareRequest() wraps the returned status record as the
 * single item of an ImportAssets request, which is sent next. The reply is an ACK when both calls
 * return and a NACK carrying the exception message when either throws.
 */
package com.ericsson.watchpoint.cms.mediaroom.dispatcher;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import org.apache.log4j.Logger;

import vod.oss.tv2.microsoft.ArrayOfStatusInformation;
import vod.oss.tv2.microsoft.GetImportStatusInformationById;
import vod.oss.tv2.microsoft.GetImportStatusInformationByIdResponse;
import vod.oss.tv2.microsoft.ImportAssets;

/**
 * Dispatcher for ImportAssets command exposed by the MediaRoom Backend WebService
 */
public class ImportMessageDispatcher extends MediaRoomBackendMessageDispatcher {

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(ImportMessageDispatcher.class));

    public ImportMessageDispatcher(final IDispatcherConfiguration conf, final IDestination destination) {
        super(conf, destination);
    }

    /**
     * Perform ImportAssets operation
     */
    @Override
    protected WorkflowMessage performOperation(final WorkflowMessage workflowMessage) {
        // Validation happens outside the try block, so its exceptions propagate instead of
        // becoming a NACK.
        Util.validateRequired(workflowMessage, new String[]{"owner_uid", "media_uid"});
        WorkflowMessage responseMessage = null;

        try {
            // The status lookup must come first, because its result record is the payload of the
            // import request.
            final GetImportStatusInformationByIdResponse importStatusInformation = getImportStatusInformationById(workflowMessage,
                    "media_uid", "owner_uid");

            final ImportAssets importAssetsRequest = prepareRequest(importStatusInformation);
            // The returned value is discarded, so the ACK only means the import call completed
            // without throwing.
            getOssVodBackendWS().importAssets(importAssetsRequest);
            responseMessage = WorkflowMessageFactory.createAckMessage(workflowMessage);
        } catch (Exception e) {
            logger.error("Error while importing asset on MediaRoom.", e);
            responseMessage = generateNackMessage(workflowMessage, e.getMessage());
        }

        return responseMessage;
    }

    /**
     * Prepare ImportAssets request
     *
     * @param importStatusInformation
     * @return ImportAssets request
     */
    private ImportAssets prepareRequest(final GetImportStatusInformationByIdResponse importStatusInformation) {
        final ImportAssets importAssetsRequest = new ImportAssets();
        // The status items array holds one entry: the record returned by the lookup, taken from
        // the response without changes here.
        final ArrayOfStatusInformation arrayOfInformation = new ArrayOfStatusInformation();

        arrayOfInformation.addStatusInformation(importStatusInformation.getGetImportStatusInformationByIdResult());

        importAssetsRequest.setStatusItems(arrayOfInformation);

        return importAssetsRequest;
    }

    /**
     * Retrieve the import status information of the asset
     *
     * @param workflowMessage
     * @param media_uid
     * @param owner_uid
     * @return GetImportStatusInformationByIdResponse
     * @throws Exception
     */
    private GetImportStatusInformationByIdResponse getImportStatusInformationById(final WorkflowMessage workflowMessage,
            final String media_uid, final String owner_uid) throws Exception {
        // Any exception from the web service call is declared and left to performOperation(),
        // which turns it into a NACK.
        final GetImportStatusInformationById getImportStatusInformationByIdRequest = prepareCheckImportStatusRequest(workflowMessage);

        final GetImportStatusInformationByIdResponse getImportStatusInformationByIdResponse = getOssVodBackendWS()
                .getImportStatusInformationById(getImportStatusInformationByIdRequest);
        return getImportStatusInformationByIdResponse;
    }

    /**
     * Prepare GetImportStatusInformationById request
     *
     * @param workflowMessage
     * @return GetImportStatusInformationById
     */
    private GetImportStatusInformationById prepareCheckImportStatusRequest(final WorkflowMessage workflowMessage) {
        // media_uid becomes the asset id and owner_uid the provider id, each trimmed before use.
        final String mediaUid = Util.getStringValueTrimmed(workflowMessage, "media_uid");
        final String ownerUid = Util.getStringValueTrimmed(workflowMessage, "owner_uid");

        final GetImportStatusInformationById getImportStatusInformationByIdRequest = new GetImportStatusInformationById();
        getImportStatusInformationByIdRequest.setAssetId(mediaUid);
        getImportStatusInformationByIdRequest.setProviderId(ownerUid);
        return getImportStatusInformationByIdRequest;

    }
}
