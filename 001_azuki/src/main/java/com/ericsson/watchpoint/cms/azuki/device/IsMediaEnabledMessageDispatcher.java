/*
 * Asks the remote media service whether one media item is enabled and turns the answer into an ack
 * or nack reply. performOperation builds a GET status URL from the destination's base address and
 * per-destination property keys, sends it through the inherited HTTP helper, then picks a branch
 * by how the response text starts. A medias document yields an "enabled" flag or a nack with an
 * ingest error. An error document, any other text or any thrown exception yields a nack with an
 * error-message.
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

public class IsMediaEnabledMessageDispatcher extends AzukiMessageDispatcher {

    private static final Logger logger = Logger.getLogger(IsMediaEnabledMessageDispatcher.class);

    public IsMediaEnabledMessageDispatcher() {
    }

    public IsMediaEnabledMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    @Override
    protected WorkflowMessage performOperation(WorkflowMessage workflowMessage) {
        // Both ids must be present before any request is made; the destination name read below
        // selects which property set supplies the URL parts.
        Util.validateRequired(workflowMessage, new String[]{"owner_uid", "media_uid"});
        
        String mediaUid = Util.getStringValueTrimmed(workflowMessage, "media_uid");
        String ownerUid = Util.getStringValueTrimmed(workflowMessage, "owner_uid");
        String rname = getDestination().getName();
        logger.debug("Destination name: " + rname);

        // The reply starts as an ack built from the request and is switched to nack only on the
        // failure branches, so the success branches just add values to it.
        WorkflowMessage message = WorkflowMessageFactory.createAckMessage(workflowMessage);
        
        String baseUrl = getDestination().toString();
        try {
            // Example: with "media.status" = "/status" and key names "owner" and "media", this
            // builds base + "/status?owner=o1&media=m1&latest=true". The values are inserted
            // trimmed and URL-encoded.
            String requestPath = baseUrl + AzukiProperties.getProperty(rname, "media.status") + "?"
                    + AzukiProperties.getProperty(rname, "owner.uid") + "=" + URLEncoder.encode(ownerUid, "UTF-8") + "&"
                    + AzukiProperties.getProperty(rname, "media.uid") + "=" + URLEncoder.encode(mediaUid, "UTF-8") + "&latest=true";
            logger.debug("requestPath=" + requestPath);

            String response = getHttpUtils().submitGetRequest(requestPath);
            
            logger.debug("response = " + response);

            // The response is parsed before its kind is known, so a parse failure on non-XML text
            // goes to the catch block and becomes a nack with the exception message.
            Document responseDoc = XMLUtils.getInstance().getDocument(response);

            // Branches compare the lower-cased response prefix, so "<MEDIAS" matches too, but a
            // response starting with an XML declaration or whitespace falls through to the "Wrong
            // url" branch.
            if (response.toLowerCase().startsWith("<medias")) {
                XPathFactory factory = XPathFactory.newInstance();
                XPath xpath = factory.newXPath();

                // XPath string results take the text of the first matching node and are empty when
                // nothing matches, which is how an unknown media shows up below.
                String status = (String) xpath.evaluate("/medias/media/enabled", responseDoc, XPathConstants.STRING);
                String failed = (String) xpath.evaluate("/medias/media/status", responseDoc, XPathConstants.STRING);
                
                logger.debug("status:" + status);
                logger.debug("failed:" + failed);
                
                // An empty enabled value is treated as media not found, even when the status
                // element has text.
                if (!status.isEmpty()) {
                    String enabledStatus = AzukiProperties.getProperty(rname, "status.enabled");
                    String failedStatus = AzukiProperties.getProperty(rname, "status.failed");
                    // Only the response value is lower-cased, so the configured values must be
                    // lower case to match; e.g. enabled text "True" with status.enabled "true"
                    // gives "true".startsWith("true") and enabled=true. The enabled check runs
                    // first, so an enabled media is reported as enabled even if its status also
                    // matches the failed value.
                    if (status.toLowerCase().startsWith(enabledStatus)) {
                        message.putValue("enabled", "true");
                    } else if (failed.toLowerCase().startsWith(failedStatus)) {
                        logger.fatal("Error: " + response);
                        message.setType(MessageType.nack);
                        // The error text is the first bitrate message under the media's formats,
                        // prefixed with "Ingest failed: ".
                        String errorMessage = (String) xpath.evaluate("/medias/media/formats/format/bitrates/bitrate/message", responseDoc, XPathConstants.STRING);
                        message.putValue("error-message", "Ingest failed: " + errorMessage);
                        
                    } else {
                        // A media that is neither enabled nor failed is still a normal ack, with
                        // enabled=false.
                        message.putValue("enabled", "false");
                    }
                } else {
                    logger.fatal("Error: " + response);
                    message.setType(MessageType.nack);
                    message.putValue("error-message", "Media not found");
                }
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
            message.putValue("error-message", e.getMessage());
        }
        return message;
    }
}
