/*
 * Posts client-rights XML, read from a file named in the request, to the Azuki client-right
 * endpoint and turns the reply into an ack or nack. performOperation requires owner_uid and
 * filepath, and reads media_uid, media_group and acct_group as optional. It serializes the file's
 * document with documentToString and builds a query URL from property-configured path and
 * parameter names, then posts. The reply's leading tag decides the outcome, and every path ends by
 * storing a boolean under "result".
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
 * Dispatches the create clientrights message to the Azuki platform.
 *
 */

public class CreateClientRightMessageDispatcher extends AzukiMessageDispatcher {

    private static final Logger logger = Logger.getLogger(CreateClientRightMessageDispatcher.class);

    /**
     * Key for the outcome flag; it holds true only when the reply is a rights document.
     */
    private static final String RESULT = "result";

    public CreateClientRightMessageDispatcher() {
        super();
    }

    public CreateClientRightMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    @Override
    protected WorkflowMessage performOperation(WorkflowMessage workflowMessage) {

        Util.validateRequired(workflowMessage, new String[]{ "owner_uid", "filepath" });
        // getStringValue maps absent values to "", so the isEmpty checks below never meet null.
        String ownerUid = getStringValue(workflowMessage, "owner_uid");
        String mediaUid = getStringValue(workflowMessage, "media_uid");
        String mediaGrp = getStringValue(workflowMessage, "media_group");
        String accountGrp = getStringValue(workflowMessage, "acct_group");
        String payloadFilePath = getStringValue(workflowMessage, "filepath");

        String rname = getDestination().getName();
        logger.debug("Destination name: " + rname);

        // The message starts as an ack; each failure branch below downgrades it to a nack with
        // setType, keeping the request's context.
        WorkflowMessage message = WorkflowMessageFactory.createAckMessage(workflowMessage);

        boolean result = false;
        
        try {

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // DocumentBuilder.parse(String) treats the argument as a URI, so filepath must be a
            // URI or a path the parser can resolve as one.
            Document fileDoc = dBuilder.parse(payloadFilePath);

            // Serialize the XML document without declaration and line breaks
            String payload = documentToString(fileDoc);

            logger.info("payload = " + payload);

            String baseUrl = getDestination().toString();
            // If media.clientRight is "/cr" and owner.uid is "owner_uid", owner "a b" gives base +
            // "/cr?owner_uid=a+b&latest=true", since URLEncoder encodes a space as "+".
            String requestPath = baseUrl + AzukiProperties.getProperty(rname, "media.clientRight") + "?" + AzukiProperties.getProperty(rname, "owner.uid") + "=" + URLEncoder.encode(ownerUid, "UTF-8") + "&latest=true";

            // The account group filter is appended only when a non-empty value was supplied.
            if (!accountGrp.isEmpty()) {
                requestPath = requestPath.concat("&" + AzukiProperties.getProperty(rname, "account.group")  + "=" + URLEncoder.encode(accountGrp, "UTF-8"));
            }

            // Media group wins over media uid: with group "g1" and uid "m1" only the group
            // parameter is added; with both empty no media filter is sent.
            if (!mediaGrp.isEmpty()) {
                requestPath = requestPath.concat("&" + AzukiProperties.getProperty(rname, "media.group")  + "=" + URLEncoder.encode(mediaGrp, "UTF-8"));
            } else if (!mediaUid.isEmpty()) {
                requestPath = requestPath.concat("&" + AzukiProperties.getProperty(rname, "media.uid")  + "=" + URLEncoder.encode(mediaUid, "UTF-8"));
            }

            logger.debug("requestPath=" + requestPath);

            String response = getHttpUtils().submitPostRequest(requestPath, payload);

            logger.debug("response = " + response);

            // The reply is parsed before its prefix is checked, so a body that is not XML throws
            // and becomes a nack through the catch below.
            Document doc = XMLUtils.getInstance().getDocument(response);
            // Matching is case-insensitive on the exact prefix "<rights>", so a root element with
            // attributes or a leading XML declaration falls through to the unknown-error branch.
            if (response.toLowerCase().startsWith("<rights>")) {

                // A rights response counts as a successful creation
                result = true;

            } else if (response.toLowerCase().startsWith("<error>")) {
 
                // The text of the error reply's message element becomes the nack's error-message.
                String errorMessage = XMLUtils.getInstance().getElementValue(doc, "message");
                logger.fatal("Error: " + errorMessage);
                message.setType(WorkflowMessage.MessageType.nack);
                message.putValue("error-message", errorMessage);

            } else {

                logger.fatal("Error: " + response);
                message.setType(WorkflowMessage.MessageType.nack);
                message.putValue("error-message", "Unknow error");

            }
        } catch (Exception e) {

            // Any failure, whether file parse, serialization, encoding, property lookup or HTTP,
            // turns into a nack carrying the exception's message, which may be null.
            logger.fatal("Error ", e);
            message.setType(WorkflowMessage.MessageType.nack);
            message.putValue("error-message", e.getMessage());
        }

        // Regardless on what happened, put the result in the message.

        message.putValue(RESULT,  new Boolean(result));

        // result stays false on every nack path, so "result" and the message type always agree.
        return message;
    }


    // --- Helper methods -----------------------------------------------------------------------------------------------
 
    private String documentToString(Document doc) throws IOException {

        // Runs an identity transform without the XML declaration, then strips every CR and LF,
        // including any inside text content; a transform failure throws RuntimeException, which
        // the caller's catch turns into a nack.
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

    /**
     * Returns the trimmed value, or "" when the key is absent, so callers can test isEmpty without
     * null checks.
     */
    private String getStringValue(WorkflowMessage request, String key) {
        String value = Util.getStringValueTrimmed(request, key);
        return value == null ? "" : value;
    }

}
