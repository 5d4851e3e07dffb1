/*
 * Asks Azuki to delete one media item by posting an empty delete element to the configured delete
 * path, with owner and media uid query parameters. The reply is then mapped to an ack or nack. A
 * reply starting with "<delete" puts the reported media_uid under "uid", while error replies,
 * unrecognised replies and exceptions produce nacks.
 */
package com.ericsson.watchpoint.cms.azuki.device;

import com.ericsson.watchpoint.cms.azuki.util.AzukiProperties;
import com.ericsson.watchpoint.cms.azuki.util.XMLUtils;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Dispatches the delete message to the Azuki platform.
 *
 */

public class DeleteMessageDispatcher extends AzukiMessageDispatcher {

    private static final Logger logger = Logger.getLogger(DeleteMessageDispatcher.class);

    public DeleteMessageDispatcher() {
        super();
    }

    public DeleteMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    @Override
    protected WorkflowMessage performOperation(WorkflowMessage workflowMessage) {

        Util.validateRequired(workflowMessage, new String[]{ "owner_uid", "media_uid" });
        String mediaUid = Util.getStringValueTrimmed(workflowMessage, "media_uid");
        String ownerUid = Util.getStringValueTrimmed(workflowMessage, "owner_uid");

        String rname = getDestination().getName();
        logger.debug("Destination name: " + rname);

        // Starts as an ack; failure branches below downgrade it with setType.
        WorkflowMessage message = WorkflowMessageFactory.createAckMessage(workflowMessage);


        String baseUrl = getDestination().toString();

        // With media.delete "/del", owner.uid "owner_uid" and media.uid "media_uid", owner "o1"
        // and media "m1" give base + "/del?owner_uid=o1&media_uid=m1&latest=true".
        try {

            // The delete request is a POST with an empty delete element as body
            String requestPath = baseUrl + AzukiProperties.getProperty(rname, "media.delete") + "?" + AzukiProperties.getProperty(rname, "owner.uid") + "=" + URLEncoder.encode(ownerUid, "UTF-8") + 
                            "&" + AzukiProperties.getProperty(rname, "media.uid") + "=" + URLEncoder.encode(mediaUid, "UTF-8")
                             + "&latest=true";

            logger.debug("requestPath=" + requestPath);

            String payload = "<delete></delete>";

            String response = getHttpUtils().submitPostRequest(requestPath, payload);

            logger.debug("response = " + response);

            Document doc = XMLUtils.getInstance().getDocument(response);
            // The prefix has no closing bracket, so a delete root with attributes still matches;
            // the check is case-insensitive.
            if (response.toLowerCase().startsWith("<delete")) {

                // The response names the deleted media_uid
                String uid = XMLUtils.getInstance().getElementValue(doc, "media_uid");
                // The uid comes from the reply, not from the request.
                message.putValue("uid",  uid);

                logger.info("[Azuki Delete Event: Media with media_uid '" + uid + "' has been delete from Azuki]");

            } else if (response.toLowerCase().startsWith("<error>")) {
 
                String errorMessage = XMLUtils.getInstance().getElementValue(doc, "message");
                logger.fatal("Error: " + errorMessage);
                message.setType(WorkflowMessage.MessageType.nack);
                message.putValue("error-message", errorMessage);

            } else {

                logger.fatal("Error: " + response);
                message.setType(WorkflowMessage.MessageType.nack);
                // Any reply that is neither a delete nor an error document is reported as "Wrong
                // url".
                message.putValue("error-message", "Wrong url");

            }
        } catch (Exception e) {

            // Exceptions from encoding, property lookup, HTTP or parsing become a nack carrying
            // the exception's message.
            logger.fatal("Error ", e);
            message.setType(WorkflowMessage.MessageType.nack);
            message.putValue("error-message", e.getMessage());
        }

        return message;
    }

}
