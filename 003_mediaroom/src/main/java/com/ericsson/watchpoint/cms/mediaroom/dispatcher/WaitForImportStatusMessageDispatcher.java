/*
 * Polls the backend web service for the import status of one asset, identified by media_uid and
 * owner_uid, sleeping delay_seconds between calls. A status listed in wait_statuses returns an ACK
 * with succeed true, and a status in error_statuses returns succeed false. A missing status record
 * returns success when wait_statuses is DELETED. When previous_pickup_time is set, statuses not
 * modified after it are ignored, and each reply carries latest_pickup_time for the next call. The
 * loop has no attempt limit: only a matching status, an exception or an interrupt ends it.
 */
package com.ericsson.watchpoint.cms.mediaroom.dispatcher;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.microsoft.www.tv2.server.vod.StatusInformation;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;

import vod.oss.tv2.microsoft.GetImportStatusInformationById;

/**
 *
 * Dispatcher that polls the MediaRoom Backend until the import status of an asset reaches one of the
 * wait or error statuses.
 *
 */
public class WaitForImportStatusMessageDispatcher extends MediaRoomBackendMessageDispatcher {

    /**
     * Used both to write latest_pickup_time and to parse previous_pickup_time, so comparisons are
     * made to the second.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String WAIT_STATUS_DELETED = "DELETED";

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(WaitForImportStatusMessageDispatcher.class));

    /**
     * Dispatcher constructor.
     *
     * @param conf
     * @param destination
     */
    public WaitForImportStatusMessageDispatcher(final IDispatcherConfiguration conf, final IDestination destination) {
        super(conf, destination);
    }

    @Override
    protected WorkflowMessage performOperation(final WorkflowMessage workflowMessage) {
        // error_statuses and previous_pickup_time are optional and may be absent.
        Util.validateRequired(workflowMessage, new String[]{"owner_uid",
                "media_uid", "wait_statuses",
                "delay_seconds"});
        String mediaUid = Util.getStringValueTrimmed(workflowMessage, "media_uid");
        String ownerUid = Util.getStringValueTrimmed(workflowMessage, "owner_uid");
        String waitStatuses = Util.getStringValueTrimmed(workflowMessage, "wait_statuses");
        String errorStatuses = Util.getStringValueTrimmed(workflowMessage, "error_statuses");
        Long delaySecs = Util.getLongValue(workflowMessage, "delay_seconds");
        String previousPickuptime = Util.getStringValueTrimmed(workflowMessage, "previous_pickup_time");
        // Stays empty when the matching status carries no modified time.
        String latestPickuptime = "";
        // Built once and reused for every poll.
        GetImportStatusInformationById getImportStatusInformationByIdRequest = prepareRequest(workflowMessage);
        // Created up front and filled in when a status matches; exceptions replace it with a NACK.
        WorkflowMessage responseMessage = WorkflowMessageFactory.createAckMessage(workflowMessage);
        try {
            while (true) {
                // A fresh stub is built on each poll, which re-reads the destination's credentials
                // each time.
                StatusInformation stateInfo = getOssVodBackendWS()
                        .getImportStatusInformationById(getImportStatusInformationByIdRequest)
                        .getGetImportStatusInformationByIdResult();
                if (null != stateInfo) {
                    Calendar latestModifiedTime = stateInfo.getModifiedDateTime();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Media Uid: " + mediaUid + ", Owner Uid: " + ownerUid + ", Import status: "
                                + stateInfo.getStatus().getValue() + ", message: " + stateInfo.getErrorMessage() + ", ModifiedTime: "
                                + (null == latestModifiedTime ? "" : DateFormatUtils.format(latestModifiedTime, DATE_TIME_FORMAT)));
                    }
                    // A status whose modified time equals the previous pickup time to the second
                    // is not after it, so it is ignored and polling continues.
                    if (isLatestPickup(previousPickuptime, latestModifiedTime)) {
                        if (null != latestModifiedTime) {
                            latestPickuptime = DateFormatUtils.format(latestModifiedTime, DATE_TIME_FORMAT);
                        }
                        String status = stateInfo.getStatus().getValue();
                        String message = stateInfo.getErrorMessage();
                        // Wait statuses are checked first, so a status in both lists counts as
                        // success.
                        if (isStatusInList(status, waitStatuses)) {
                            fillResponse(responseMessage, status, message, true);
                            responseMessage.putValue("latest_pickup_time", latestPickuptime);
                            return responseMessage;
                        } else if (isStatusInList(status, errorStatuses)) {
                            fillResponse(responseMessage, status, message, false);
                            responseMessage.putValue("latest_pickup_time", latestPickuptime);
                            return responseMessage;
                        }
                    }
                } else {
                    // No status record counts as success only when wait_statuses is the single
                    // value DELETED in any case; a list such as "DELETED,READY" does not match
                    // here.
                    if (WAIT_STATUS_DELETED.equalsIgnoreCase(waitStatuses)) {
                        fillResponse(responseMessage, WAIT_STATUS_DELETED, "", true);
                        responseMessage.putValue("latest_pickup_time", latestPickuptime);
                        return responseMessage;
                    }
                    logger.debug("Media Uid: " + mediaUid + ", Owner Uid: " + ownerUid + ", No status fetched");
                }

                // delay_seconds is turned into milliseconds, so 5 sleeps 5000 ms and 0 polls again
                // at once.
                Thread.sleep(delaySecs.longValue() * 1000L);
            }

        } catch (InterruptedException e) {
            String errorMessage = "The thread was interrupted during waiting for the import status,  The node message timeout may cause this interruption!";
            logger.error(errorMessage, e);
            responseMessage = generateNackMessage(workflowMessage, errorMessage);
        } catch (Exception e) {
            logger.error("Error while importing asset from MediaRoom.", e);
            responseMessage = generateNackMessage(workflowMessage, e.getMessage());
        }
        return responseMessage;
    }

    /**
     * The Calendar is formatted and re-parsed so both sides drop milliseconds; no previous time
     * accepts any status, and a missing modified time rejects it.
     */
    private boolean isLatestPickup(String previousPickuptime, Calendar latestPickupTime) throws ParseException {
        if (StringUtils.isEmpty(previousPickuptime)) {
            return true;
        }
        if (null != latestPickupTime) {
            String latestPickuptime = DateFormatUtils.format(latestPickupTime, DATE_TIME_FORMAT);
            Date previousTime = DateUtils.parseDate(previousPickuptime, new String[]{DATE_TIME_FORMAT});
            Date latestTime = DateUtils.parseDate(latestPickuptime, new String[]{DATE_TIME_FORMAT});
            return latestTime.after(previousTime);
        }
        return false;

    }

    private boolean isStatusInList(String status, String statusList) {
        if (null != statusList) {
            // Entries are split on commas and trimmed, then matched case-sensitively, so "READY,
            // FAILED" matches "FAILED" but not "failed"; a null list matches nothing.
            for (String statusInList : statusList.split(",")) {
                if (statusInList.trim().equals(status)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * succeed is stored as a Boolean; import_err_message may be null when the backend gives none.
     */
    private void fillResponse(WorkflowMessage responseMessage, String importStatus, String errorMessage, boolean succeed) {
        responseMessage.putValue("import_status", importStatus);
        responseMessage.putValue("import_err_message", errorMessage);
        responseMessage.putValue("succeed", Boolean.valueOf(succeed));
    }

    /**
     * Reads the same trimmed keys as performOperation and maps media_uid to the asset id and
     * owner_uid to the provider id.
     */
    private GetImportStatusInformationById prepareRequest(WorkflowMessage workflowMessage) {
        String mediaUid = Util.getStringValueTrimmed(workflowMessage, "media_uid");
        String ownerUid = Util.getStringValueTrimmed(workflowMessage, "owner_uid");
        GetImportStatusInformationById getImportStatusInformationByIdRequest = new GetImportStatusInformationById();
        getImportStatusInformationByIdRequest.setAssetId(mediaUid);
        getImportStatusInformationByIdRequest.setProviderId(ownerUid);
        return getImportStatusInformationByIdRequest;
    }

}
