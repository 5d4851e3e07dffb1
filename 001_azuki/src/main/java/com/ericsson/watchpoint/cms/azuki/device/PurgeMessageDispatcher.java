/*
 * Asks the remote media service to purge one media item and reports the outcome as an ack or nack
 * reply. performOperation builds the purge URL from the destination's base address and
 * per-destination property keys, POSTs a fixed empty purge element, and branches on how the
 * response text starts. A purge document gives an ack carrying the purged media uid. An error
 * document, any other response or a thrown exception gives a nack with an error-message.
 */
package com.ericsson.watchpoint.cms.azuki.device;

import com.ericsson.watchpoint.cms.azuki.util.AzukiProperties;
import com.ericsson.watchpoint.cms.azuki.util.XMLUtils;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessage.MessageType;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class PurgeMessageDispatcher extends AzukiMessageDispatcher {

    private static final Logger logger = Logger.getLogger(PurgeMessageDispatcher.class);

    public PurgeMessageDispatcher() {
    }

    public PurgeMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    @Override
    protected WorkflowMessage performOperation(WorkflowMessage workflowMessage) {
        Util.validateRequired(workflowMessage, new String[]{"owner_uid", "media_uid"});

        String mediaUid = Util.getStringValueTrimmed(workflowMessage, "media_uid");
        String ownerUid = Util.getStringValueTrimmed(workflowMessage, "owner_uid");
        String rname = getDestination().getName();
        logger.debug("Destination name: " + rname);

        WorkflowMessage message = WorkflowMessageFactory.createAckMessage(workflowMessage);

        String baseUrl = getDestination().toString();
        try {
            // Same query layout as the status dispatchers, but the path comes from media.purge;
            // both ids are trimmed and URL-encoded as UTF-8.
            String requestPath = baseUrl + AzukiProperties.getProperty(rname, "media.purge") + "?"
                    + AzukiProperties.getProperty(rname, "owner.uid") + "=" + URLEncoder.encode(ownerUid, "UTF-8") + "&"
                    + AzukiProperties.getProperty(rname, "media.uid") + "=" + URLEncoder.encode(mediaUid, "UTF-8") + "&latest=true";
            
            logger.debug("requestPath=" + requestPath);

            // The request body carries no fields; the media is identified only by the query
            // string.
            String payload = "<purge></purge>";
            String response = getHttpUtils().submitPostRequest(requestPath, payload);
            
            logger.debug("response = " + response);

            Document responseDoc = XMLUtils.getInstance().getDocument(response);

            // Matched on the lower-cased prefix, so case is ignored but leading whitespace or an
            // XML declaration is not, and such responses end in the "Wrong url" branch.
            if (response.toLowerCase().startsWith("<purge")) {
                // The uid put in the reply is the media_uid element from the service's response,
                // not the id that was sent.
                String uid = XMLUtils.getInstance().getElementValue(responseDoc, "media_uid");
                message.putValue("uid", uid);
                logger.info("[Azuki Purge Event: Media with media_uid '" + uid + "' has been purged on Azuki]");
            } else if (response.toLowerCase().startsWith("<error>")) {
                String errorMessage = XMLUtils.getInstance().getElementValue(responseDoc, "message");
                logger.fatal("Error: " + errorMessage);
                message.setType(MessageType.nack);
                message.putValue("error-message", errorMessage);
            } else {
                logger.fatal("Error: " + response);
                message.setType(MessageType.nack);
                message.putValue("error-message", "Wrong url");
            }
        } catch (Exception e) {
            logger.fatal("Error ", e);
            message.setType(MessageType.nack);
            // Any exception from encoding, the POST or parsing turns the already-built ack into a
            // nack.
            message.putValue("error-message", e.getMessage());
        }
        return message;
    }
}
