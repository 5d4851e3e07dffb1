/*
 * Starts ingestion of one media item on Azuki and reports the outcome as an ack or nack. It reads
 * an XML document from the file named by "filepath" and strips its declaration and line breaks.
 * The result is posted to the configured ingest path with owner and media uid, plus amp_group_name
 * when given. A "<media>" reply puts its uid under "uid", while error replies, unrecognised
 * replies and exceptions give nacks. Every returned message, successful or not, carries
 * isResumeFromDB set to true.
 */
package com.ericsson.watchpoint.cms.azuki.device;

import com.ericsson.watchpoint.cms.azuki.util.AzukiProperties;
import com.ericsson.watchpoint.cms.azuki.util.XMLUtils;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Dispatches the ingest message to the Azuki platform.
 *
 */

public class IngestMessageDispatcher extends AzukiMessageDispatcher {

    private static final Logger logger = Logger.getLogger(IngestMessageDispatcher.class);

    public IngestMessageDispatcher() {
        super();
    }

    public IngestMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    @Override
    protected WorkflowMessage performOperation(WorkflowMessage workflowMessage) {

        String rname = getDestination().getName();
        logger.debug("Destination name: " + rname);

        // filepath is not in the required list; when it is missing, parse(null) throws
        // IllegalArgumentException, which the catch below turns into a nack.
        Util.validateRequired(workflowMessage, new String[]{ "owner_uid", "media_uid" });
        String mediaUid = Util.getStringValueTrimmed(workflowMessage, "media_uid");
        String ownerUid = Util.getStringValueTrimmed(workflowMessage, "owner_uid");
        String payloadFilePath = Util.getStringValueTrimmed(workflowMessage, "filepath");

        // Optional and possibly null, so it is checked before use below.
        String amp_group_name = Util.getStringValueTrimmed(workflowMessage, "amp_group_name");

        // Starts as an ack; failure branches below downgrade it with setType.
        WorkflowMessage message = WorkflowMessageFactory.createAckMessage(workflowMessage);

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // parse(String) treats filepath as a URI, so it must be a URI or a path the parser can
            // resolve as one.
            Document fileDoc = dBuilder.parse(payloadFilePath);

            // Serialize the XML document without declaration and line breaks
            String payload = documentToString(fileDoc);               

            logger.info("payload = " + payload);

            String baseUrl = getDestination().toString();
            // With media.ingest "/ingest", owner.uid "owner_uid" and media.uid "media_uid", owner
            // "o1" and media "m1" give base + "/ingest?owner_uid=o1&media_uid=m1&latest=true".
            String requestPath = baseUrl + AzukiProperties.getProperty(rname, "media.ingest") + "?" + AzukiProperties.getProperty(rname, "owner.uid") + "=" + URLEncoder.encode(ownerUid, "UTF-8") + "&" + 
                            AzukiProperties.getProperty(rname, "media.uid") + "=" + URLEncoder.encode(mediaUid, "UTF-8") + "&latest=true";

            // The parameter name is fixed here rather than taken from properties; for example "g
            // 1" appends "&amp_group_name=g+1".
            if (amp_group_name!=null && !amp_group_name.isEmpty()) {
                requestPath += "&" + "amp_group_name" + "="  + URLEncoder.encode(amp_group_name, "UTF-8");
            }

            logger.debug("requestPath=" + requestPath);

            String response = getHttpUtils().submitPostRequest(requestPath, payload);

            logger.debug("response = " + response);

            // The reply is parsed before the prefix check, so a body that is not XML throws and
            // becomes a nack.
            Document doc = XMLUtils.getInstance().getDocument(response);
            // Case-insensitive match on the exact prefix "<media>", so a media root with
            // attributes or a leading declaration falls to the "Wrong url" branch.
            if (response.toLowerCase().startsWith("<media>")) {

                // The uid stored on the message is the one returned by Azuki, read from the
                // reply's uid element.
                String uid = XMLUtils.getInstance().getElementValue(doc, "uid");
                message.putValue("uid",  uid);

                // Ingestion started for the media with media_uid 'mediaUid'
                logger.info("[Azuki Ingest Event: Ingestion started for the media with media_uid '" + mediaUid + "'");

            } else if (response.toLowerCase().startsWith("<error>")) {
 
                String errorMessage = XMLUtils.getInstance().getElementValue(doc, "message");
                logger.fatal("Error: " + errorMessage);
                message.setType(WorkflowMessage.MessageType.nack);
                message.putValue("error-message", errorMessage);

            } else {

                logger.fatal("Error: " + response);
                message.setType(WorkflowMessage.MessageType.nack);
                // Any reply that is neither a media nor an error document is reported as "Wrong
                // url".
                message.putValue("error-message", "Wrong url");

            }
        } catch (Exception e) {

            // Any failure in reading the file, serializing, encoding or posting becomes a nack
            // with the exception's message.
            logger.fatal("Error ", e);
            message.setType(WorkflowMessage.MessageType.nack);
            message.putValue("error-message", e.getMessage());

        }

        // Set on every path, including nacks, since it sits after the try block.
        message.putValue("isResumeFromDB", new Boolean(true));

        return message;
    }


    // -----------------------------------------------------------------------------------------------------------------

    private String documentToString(Document doc) throws IOException {

        // Identity transform without the XML declaration, then every CR and LF is removed,
        // including any inside text; a transform failure throws RuntimeException, caught by
        // performOperation as a nack.
        String output = null;
        StringWriter writer = new StringWriter();

        try {

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            Result result = new StreamResult(writer);
            Source input = new DOMSource(doc);
            transformer.transform(input, result);

            // remove CRLF
            output = writer.getBuffer().toString().replaceAll("\n|\r", "");

        } catch (Exception e) {

            String message = "Failed to disable CDATA escaping" + doc.toString();
            logger.error(message);
            throw new RuntimeException(message, e);
        }

        finally { writer.close(); }

        return output;
    }

}
