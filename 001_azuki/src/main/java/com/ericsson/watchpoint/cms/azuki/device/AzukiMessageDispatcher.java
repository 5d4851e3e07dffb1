/*
 * Base for dispatchers that turn one incoming workflow message into one Azuki HTTP call. send
 * unmarshals the payload XML into a WorkflowMessage and hands it to the subclass's
 * performOperation. It then marshals the returned message back into an HTTP message. A
 * RuntimeException from performOperation becomes a nack carrying "error-message", while failures
 * to parse the request or serialize the reply surface as DispatcherException. getHttpUtils builds
 * a client from properties keyed by the destination name.
 */
package com.ericsson.watchpoint.cms.azuki.device;

import com.ericsson.cms.prepack.common.util.ObjectLoadingException;
import com.ericsson.watchpoint.cms.azuki.util.AzukiConstants;
import com.ericsson.watchpoint.cms.azuki.util.AzukiProperties;
import com.ericsson.watchpoint.cms.mediaroom.util.HttpUtils;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.adaptor.dispatcher.AbstractDispatcher;
import com.tandbergtv.workflow.adaptor.dispatcher.DispatcherException;
import com.tandbergtv.workflow.adaptor.util.XMLDocumentUtility;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.HTTPMessage;
import com.tandbergtv.workflow.message.HTTPPayload;
import com.tandbergtv.workflow.message.IMessage;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;
import com.tandbergtv.workflow.message.util.Marshaller;
import com.tandbergtv.workflow.message.util.Unmarshaller;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Base dispatcher for requests sent to the Azuki platform.
 */

public abstract class AzukiMessageDispatcher extends AbstractDispatcher implements AzukiConstants {

    private static final Logger logger = Logger.getLogger(AzukiMessageDispatcher.class);

    public AzukiMessageDispatcher() {
        super();
    }

    public AzukiMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    /**
     * Only RuntimeException can escape performOperation, whose signature declares no checked
     * exceptions; the resulting nack is still serialized and returned, so callers see the failure
     * in the message type rather than as a thrown error.
     */
    @Override
    public IMessage send(IMessage msg) throws DispatcherException {

        WorkflowMessage workflowMessage = extractWorkflowMessage(msg);

        WorkflowMessage response;

        try {
            response = performOperation(workflowMessage);
        } catch (RuntimeException e) {
            String errorMessage = "Failed to perform operation, error: " + e.getMessage();
            response = generateNackMessage(workflowMessage, errorMessage);

            logger.error(errorMessage, e);
        }

        return serializeResponse(response);
    }

    /**
     * Any marshalling or string conversion failure is wrapped in DispatcherException, so a reply
     * that cannot be rendered is reported as a dispatcher error, not as a nack.
     */
    private IMessage serializeResponse(WorkflowMessage response) throws DispatcherException {

        try {

            Document responseDocument = Marshaller.newMarshaller().marshal(response);
            String responseValue = XMLDocumentUtility.convertToString(responseDocument);

            HTTPPayload httpPayload = new HTTPPayload(responseValue);
            HTTPMessage responseMsg = new HTTPMessage(httpPayload);

            return responseMsg;

        } catch (Exception e) {

            String errMsg = "Could not serialize the workflow message response to XML, error: " + e.getMessage();

            throw new DispatcherException(errMsg, e);
        }

    }

    /**
     * The payload content must be XML of a workflow message; a load or unmarshal failure ends the
     * call here, before performOperation runs.
     */
    private WorkflowMessage extractWorkflowMessage(IMessage msg) throws DispatcherException {

        try {

            Document doc = XMLDocumentUtility.loadXml(msg.getPayload().getContent());
            WorkflowMessage workflowMessage = Unmarshaller.unmarshal(doc);

            return workflowMessage;
            
        } catch (Exception e) {

            String errMsg = "Failed to parse the workflow message, error: " + e.getMessage();

            throw new DispatcherException(errMsg, e);
        }
        
    }

    /**
     * The cast is unchecked, so list elements are not verified as strings; a missing or non-list
     * value throws RuntimeException, which send turns into a nack.
     */
    @SuppressWarnings("unchecked")
    protected List<String> getListParameter(WorkflowMessage request, String name) {
        Object value = request.getParameterValue(name);
        if (value instanceof List) {
            return (List<String>)value;
        }
        throw new RuntimeException("Parameter " + name + " is required");
    }
    
    /**
     * Subclasses return an ack or nack message; a thrown RuntimeException is converted into a nack
     * by send.
     */
    protected abstract WorkflowMessage performOperation(WorkflowMessage request);

    /**
     * The nack is built from the request and carries the text under "error-message", the same key
     * the subclasses use for their own nacks.
     */
    protected WorkflowMessage generateNackMessage(WorkflowMessage request, String errorMessage) {

        WorkflowMessage response = WorkflowMessageFactory.createNackMessage(request);
        response.putValue("error-message", errorMessage);

        return response;
    }

    /**
     * A new client is built on every call, with the destination name selecting the property set;
     * trim is called on the username and password values, so a lookup that yields null throws
     * NullPointerException here.
     */
    protected HttpUtils getHttpUtils() throws ObjectLoadingException {
        String resName = getDestination().getName();

        HttpUtils util = new HttpUtils();
        util.setProxyHost(AzukiProperties.getProperty(resName, "proxyHost"));
        util.setProxyPort(AzukiProperties.getProperty(resName, "proxyPort"));
        util.setAcceptAllCerts(AzukiProperties.getBooleanProperty(resName, "ssl.acceptAllCerts"));
        util.setUsername(AzukiProperties.getProperty(resName, "username").trim());
        util.setPassword(AzukiProperties.getProperty(resName, "password").trim());

        return util;
    }
}
