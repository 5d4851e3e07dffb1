/*
 * Decides which of two scenarios applies to a media item and, for the second, waits until the
 * remote status moves away from a given starting status. performOperation first reads a local
 * metadata XML file; if it has no /media/url text, the reply is an ack marked MDU_SCENARIO and no
 * HTTP call is made. Otherwise it fetches the media status and retries once after a configured
 * pause if the service reports error code 711. It then polls every delay seconds until the status
 * differs from inputStatus, recording both values in the scenario field. Error responses,
 * unexpected text and thrown exceptions end in a nack.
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class MDUOrStatusChangedMessageDispatcher extends AzukiMessageDispatcher {

    private static final Logger logger = Logger.getLogger(MDUOrStatusChangedMessageDispatcher.class);
    
    /**
     * Keys read from the incoming message; SCENARIO is the key written to the reply.
     */
    public static final String METADATA_FILE_PATH = "metadataFilePath";
    public static final String INPUT_STATUS = "inputStatus";
    public static final String DELAY = "delay";
    public static final String SCENARIO = "scenario";
    public static final String URL_XPATH_IN_METADATA = "/media/url";
    /**
     * Scenario values stored under SCENARIO; the status-changed value gets the old and new
     * statuses appended.
     */
    public static final String MDU_SCENARIO = "MDU_SCENARIO";
    public static final String STATUS_CHANGED_SCENARIO = "STATUS_CHANGED_SCENARIO";
    
    /**
     * Error code that triggers the single wait-and-retry below, before polling starts.
     */
    private static final String ERROR_CODE_INVALID_MEDIA = "711";

    public MDUOrStatusChangedMessageDispatcher() {
    }

    public MDUOrStatusChangedMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    @Override
    protected WorkflowMessage performOperation(WorkflowMessage workflowMessage) {
        // inputStatus and delay are not in the required list; delay has a fallback below.
        Util.validateRequired(workflowMessage, new String[]{"owner_uid", "media_uid", METADATA_FILE_PATH});
        
        String mediaUid = Util.getStringValueTrimmed(workflowMessage, "media_uid");
        String ownerUid = Util.getStringValueTrimmed(workflowMessage, "owner_uid");
        String metadataFilePath = Util.getStringValueTrimmed(workflowMessage, METADATA_FILE_PATH);
        String inputStatus = Util.getStringValueTrimmed(workflowMessage, INPUT_STATUS);

        String rname = getDestination().getName();
        
        logger.debug("mediaUid=" + mediaUid);
        logger.debug("ownerUid=" + ownerUid);
        logger.debug("metadataFilePath=" + metadataFilePath);
        logger.debug("inputStatus=" + inputStatus);
        logger.debug("Destination name: " + rname);

        // Default poll interval in seconds, kept when the delay value is absent or unreadable,
        // because that exception is only logged.
        long delaySeconds = 60;
        
        try {
            delaySeconds = Util.getLongValue(workflowMessage, DELAY);
        } catch(Exception e) {
            logger.warn(e);
        }
        
        logger.debug("delaySeconds=" + delaySeconds);

        WorkflowMessage message = WorkflowMessageFactory.createAckMessage(workflowMessage);
        
        String baseUrl = getDestination().toString();
        try {
        	
        	// Read metadata and retrieve the URL of the asset, if present
        	
        	logger.debug("metadataFilePath = " + metadataFilePath);

        	// External general and parameter entities and entity-reference expansion are turned
        	// off for parsing the metadata file; setFeature throws ParserConfigurationException
        	// when the parser lacks a feature, and the catch below turns that into a nack.
        	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	dbFactory.setExpandEntityReferences(false);
        	DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        	// parse(String) treats the path as a URI; a missing or malformed file throws into the
        	// catch block and gives a nack.
        	Document metadataDoc = dBuilder.parse(metadataFilePath);
        	XPathFactory metadataXpathFactory = XPathFactory.newInstance();
        	XPath metadataXpath = metadataXpathFactory.newXPath();

        	// Empty when the metadata has no /media/url element or it has no text; that is the
        	// only case that returns without contacting the service.
        	String url = (String) metadataXpath.evaluate(URL_XPATH_IN_METADATA, metadataDoc, XPathConstants.STRING);
        	
            if (url.isEmpty()) {
            	message.putValue(SCENARIO, MDU_SCENARIO);
            	logger.info(new StringBuilder().append("[Azuki Status Event: Media with media_uid '")
            			.append(mediaUid).append("' is currently in '")
            			.append(MDU_SCENARIO).append("']")
            			.toString());
                return message;
            }
        	
            String requestPath = baseUrl + AzukiProperties.getProperty(rname, "media.status") + "?"
                    + AzukiProperties.getProperty(rname, "owner.uid") + "=" + URLEncoder.encode(ownerUid, "UTF-8") + "&"
                    + AzukiProperties.getProperty(rname, "media.uid") + "=" + URLEncoder.encode(mediaUid, "UTF-8") + "&latest=true";
            
            logger.debug("requestPath=" + requestPath);

            String response = getHttpUtils().submitGetRequest(requestPath);

            logger.debug("response = " + response);

            // Read and parsed before the response is inspected, so a non-numeric
            // media.creation.duration fails the whole call as a nack even when no retry is needed.
            long assetCreateDuration = Long.valueOf(AzukiProperties.getProperty(rname, "media.creation.duration").trim());
            Document responseDoc = XMLUtils.getInstance().getDocument(response);
            
            // Both conditions must hold: an error document whose code element equals 711, compared
            // ignoring case. Any other error document reaches the loop and becomes a nack on the
            // first pass.
            if (response.toLowerCase().startsWith("<error>") && ERROR_CODE_INVALID_MEDIA.equalsIgnoreCase(XMLUtils.getInstance().getElementValue(responseDoc, "code") ) ) {
                // wait for a configurable amount of time for asset creation and then try again
                logger.debug("Sleep " + assetCreateDuration + " seconds to wait for asset creation done...");
                // Only one retry is made, and whatever it returns goes into the loop. An interrupt
                // during this sleep throws InterruptedException to the outer catch, giving a nack.
                Thread.sleep(assetCreateDuration * 1000);
                response = getHttpUtils().submitGetRequest(requestPath);
                responseDoc = XMLUtils.getInstance().getDocument(response);
            }

            // Stays null if the loop ends on an error branch, so the final log line then shows
            // null as the new status.
            String status = null;
            // poll until the media status differs from the input status
            while (true) {
                    logger.debug("response = " + response);
                    if (response.toLowerCase().startsWith("<medias")) {
                        XPathFactory factory = XPathFactory.newInstance();
                        XPath xpath = factory.newXPath();

                        status = (String) xpath.evaluate("/medias/media/status", responseDoc, XPathConstants.STRING);
                        
                        logger.info("Media with media_uid '" + mediaUid + "' is currently in '" + status + "' status");
                        // Example: inputStatus "queued" and a fetched status "queued" sleep
                        // delaySeconds (60 by default, i.e. 60000 ms) and fetch again. No attempt
                        // limit applies, so the loop ends only when the status changes, an error
                        // or other response arrives, or an exception is thrown.
                        if (status.equals(inputStatus)) {
                            try {
                                Thread.sleep(delaySeconds * 1000);
                                response = getHttpUtils().submitGetRequest(requestPath);
                                responseDoc = XMLUtils.getInstance().getDocument(response);
                            } catch (InterruptedException e) {
                                // keep the interrupt and stop polling: the catch below nacks
                                Thread.currentThread().interrupt();
                                throw e;
                            } 
                        } else {
                            // Example: old "queued" and new "ready" give
                            // "STATUS_CHANGED_SCENARIO_[queued]_[ready]".
                            message.putValue(SCENARIO, new StringBuilder().append(STATUS_CHANGED_SCENARIO).append("_")
                                    .append("[").append(inputStatus).append("]")
                                    .append("_")
                                    .append("[").append(status).append("]")
                                    .toString());
                            break;
                        }
                    } else if (response.toLowerCase().startsWith("<error>")) {
                        String errorMessage = XMLUtils.getInstance().getElementValue(responseDoc, "message");
                        logger.fatal("Error: " + errorMessage);
                        message.setType(MessageType.nack);
                        message.putValue("error-message", errorMessage);
                        break;
                    } else {
                        logger.fatal("Error: " + response);
                        message.setType(MessageType.nack);
                        message.putValue("error-message", "Wrong url");
                        break;
                    }
            }
            // Logged after every loop exit, including the nack branches, not only when the status
            // changed.
            logger.info(new StringBuilder().append("[Azuki Status Event: Media with media_uid '")
                    .append(mediaUid).append("' is currently in '")
                    .append(STATUS_CHANGED_SCENARIO).append("']")
                    .append(" old status = ").append(inputStatus)
                    .append(" new status = ").append(status)
                    .toString());
        } catch (Exception e) {
            logger.fatal("Error ", e);
            message.setType(MessageType.nack);
            message.putValue("error-message", e.getMessage());
        }
        return message;
    }
}
