/*
 * Fetches the current status of one media item from the remote media service and returns it in an
 * ack reply. performOperation builds the status URL from the destination's base address and
 * per-destination property keys, sends one GET through the inherited HTTP helper, and branches on
 * how the response text starts. A medias document yields a "status" value. An error document, any
 * other text or a thrown exception yields a nack with an error-message. It makes a single request
 * and never waits or polls.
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

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class RetrieveStatusMessageDispatcher extends AzukiMessageDispatcher {

    private static final Logger logger = Logger.getLogger(RetrieveStatusMessageDispatcher.class);

    public RetrieveStatusMessageDispatcher() {
    }

    public RetrieveStatusMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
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
            // latest=true is always appended after the two id parameters; both ids are trimmed and
            // URL-encoded as UTF-8.
            String requestPath = baseUrl + AzukiProperties.getProperty(rname, "media.status") + "?"
                    + AzukiProperties.getProperty(rname, "owner.uid") + "=" + URLEncoder.encode(ownerUid, "UTF-8") + "&"
                    + AzukiProperties.getProperty(rname, "media.uid") + "=" + URLEncoder.encode(mediaUid, "UTF-8") + "&latest=true";
            logger.debug("requestPath=" + requestPath);

            String response = getHttpUtils().submitGetRequest(requestPath);
            logger.debug("response = " + response);

            // Parsing runs before the prefix checks, so text that fails to parse goes to the catch
            // block as a nack instead of reaching the "Wrong url" branch.
            Document responseDoc = XMLUtils.getInstance().getDocument(response);

            if (response.toLowerCase().startsWith("<medias")) {
                XPathFactory factory = XPathFactory.newInstance();
                XPath xpath = factory.newXPath();

                // XPath string conversion gives the first media's status text, or an empty string
                // when no status element exists; the reply is then still an ack, with an empty
                // status.
                String status = (String) xpath.evaluate("/medias/media/status", responseDoc, XPathConstants.STRING);
                logger.debug("status=" + status);
                message.putValue("status", status);
                // The full response is logged at info level here, while the other branches log
                // only the error.
                logger.info("Azuki Status: response = "+response);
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
            // Any exception from encoding, the request or parsing turns the already-built ack into
            // a nack carrying the exception message.
            message.putValue("error-message", e.getMessage());
        }
        return message;
    }
}
