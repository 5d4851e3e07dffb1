/*
 * Base for dispatchers that parse an XML workflow message, pass it to a subclass's
 * performOperation and return the resulting message serialized as an HTTP message. send parses the
 * payload, runs the operation, turns any RuntimeException into a NACK carrying the escaped error
 * text, and marshals whichever message results. Subclasses get OssVodBranchWS stubs aimed at the
 * destination's HTTP URL, with five-minute timeouts. NTLM credentials are added when the
 * destination's resource properties hold a user name and password. The SOAP 1.1 variant builds the
 * same stub and then switches the envelope version.
 */
package com.ericsson.watchpoint.cms.mediaroom.dispatcher;

import com.ericsson.cms.mediaroom.branch.ws.OssVodBranchWS;
import com.ericsson.cms.mediaroom.branch.ws.OssVodBranchWSStub;
import com.ericsson.cms.prepack.common.util.ObjectLoadingException;
import com.ericsson.watchpoint.cms.mediaroom.util.JCIFS_NTLMScheme;
import com.ericsson.watchpoint.cms.mediaroom.util.MediaRoomBranchConstants;
import com.ericsson.watchpoint.cms.mediaroom.util.MediaRoomBranchProperties;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.adaptor.dispatcher.AbstractDispatcher;
import com.tandbergtv.workflow.adaptor.dispatcher.DispatcherException;
import com.tandbergtv.workflow.adaptor.util.XMLDocumentUtility;
import com.tandbergtv.workflow.comm.HTTPDevice;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.HTTPMessage;
import com.tandbergtv.workflow.message.HTTPPayload;
import com.tandbergtv.workflow.message.IMessage;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;
import com.tandbergtv.workflow.message.util.Marshaller;
import com.tandbergtv.workflow.message.util.Unmarshaller;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import jcifs.Config;

import org.apache.axis2.client.Options;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public abstract class MediaRoomBranchMessageDispatcher extends AbstractDispatcher implements MediaRoomBranchConstants {

    private	static final Logger  logger = new TitleWoContextLogger(Logger.getLogger(MediaRoomBranchMessageDispatcher.class));
    /**
     * Constructor instance
     * 
     * @param conf
     * @param destination
     */
    public MediaRoomBranchMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    @Override
    public IMessage send(IMessage msg) throws DispatcherException {
        
        // Parsing runs outside the try below, so a payload that cannot be parsed fails the send
        // with a DispatcherException instead of producing a NACK.
        WorkflowMessage workflowMessage = extractWorkflowMessage(msg);

        WorkflowMessage response = null;
        // Only unchecked exceptions become a NACK, built from the parsed request so it answers
        // that request.
        try {
            response = performOperation(workflowMessage);
        } catch (RuntimeException e) {
            String errorMessage = "Failed to perform operation, error: " + e.getMessage();
            response = generateNackMessage(workflowMessage, errorMessage);
            
            logger.error(errorMessage , e);
        }

        return serializeResponse(response);
    }
    
    private WorkflowMessage extractWorkflowMessage(IMessage msg) throws DispatcherException {
        try {
            // Any failure while loading or unmarshalling is wrapped as a DispatcherException with
            // the cause kept.
            Document doc = XMLDocumentUtility.loadXml(msg.getPayload().getContent());
            WorkflowMessage workflowMessage = Unmarshaller.unmarshal(doc);

            return workflowMessage;
        } catch (Exception e) {
            String errMsg = "Failed to parse the workflow message, error: " + e.getMessage();
            throw new DispatcherException(errMsg, e);
        }
    }

    /**
     * The factory builds the NACK from the request, and the text is XML-escaped so characters such
     * as < or & survive the later marshal to XML.
     */
    protected WorkflowMessage generateNackMessage(WorkflowMessage request, String errorMessage) {
        WorkflowMessage response = WorkflowMessageFactory.createNackMessage(request);
        response.putValue("error-message", StringEscapeUtils.escapeXml(errorMessage));
        return response;
    }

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
     * The URL is read only when the destination is an HTTPDevice; a MalformedURLException is
     * rethrown as a RuntimeException, which send turns into a NACK when raised inside
     * performOperation.
     */
    private URL getConnectionURL() {
        try {
            String connectionUrl = ""; 
            if (getDestination() instanceof HTTPDevice) {
                connectionUrl = ((HTTPDevice) getDestination()).getUrl();
            }
            return new URL(connectionUrl);
        } catch (MalformedURLException e) {
            String message = "Error while getting preparing url from connections string: ";
            throw new RuntimeException(message, e);
        }
    }

    protected OssVodBranchWS getOssVodBranchWS() throws Exception {
        return getOssVodBranchWS(getConnectionURL());
    }

    protected OssVodBranchWS getOssVodBranchWSSoap11() throws Exception {
        return getOssVodBranchWSSoap11(getConnectionURL());
    }

    protected OssVodBranchWS getOssVodBranchWS(URL connectionURL) throws Exception {
        OssVodBranchWSStub ossVodBranchWs = new OssVodBranchWSStub(connectionURL.toString());
        // Credentials and the transport settings below all act on the same Options object of the
        // stub's service client.
        configAuthentication(ossVodBranchWs._getServiceClient().getOptions());

        // REUSE_HTTP_CLIENT keeps one HTTP client across calls on this stub; both timeouts are in
        // milliseconds, so 300000 is five minutes.
        ossVodBranchWs._getServiceClient().getOptions().setProperty("REUSE_HTTP_CLIENT", "true");
        ossVodBranchWs._getServiceClient().getOptions().setProperty("SO_TIMEOUT", new Integer(300000));
        ossVodBranchWs._getServiceClient().getOptions().setProperty("CONNECTION_TIMEOUT", new Integer(300000));

        return ossVodBranchWs;
    }

    private void configAuthentication(Options options) throws IOException, ObjectLoadingException {
        
        // Properties are keyed by the destination's name, so each destination can carry its own
        // user, password and domain.
        String resourceName = getDestination().getName();

        String user = MediaRoomBranchProperties.getProperty(resourceName, MediaRoomBranchConstants.MR_USERNAME);
        String password = MediaRoomBranchProperties.getProperty(resourceName, MediaRoomBranchConstants.MR_PASSWORD);
        
        logger.debug("Allocated resource: " + resourceName);
        logger.debug("Authentication User Name: " + user);
        logger.debug("Authentication User Password: " + (password != null ? "********" : null));

        // Authentication is set up only when both user and password are non-empty; otherwise the
        // options get no credentials and no process-wide setting changes.
        if (user != null && !user.isEmpty() && password != null && !password.isEmpty()) {

            String domain = MediaRoomBranchProperties.getProperty(resourceName, MediaRoomBranchConstants.MR_DOMAIN).trim();
            logger.debug("Authentication User domain: " + domain);

            // The workstation is given as localhost; the domain comes from the resource properties
            // and is read only on this path.
            final NTCredentials ntCred = new NTCredentials(user, password, "localhost", domain);

            CredentialsProvider ntlmCredProvider = new CredentialsProvider() {

                @Override
                public Credentials getCredentials(AuthScheme scheme, String host, int port, boolean proxy) throws CredentialsNotAvailableException {
                    // Once the scheme reports its handshake complete, returning null tells
                    // HttpClient no credentials remain, so a rejected login ends instead of
                    // resending the same ones.
                    if (scheme.isComplete()) {
                        return null;
                    }
                    return ntCred;
                }
            };

            HttpMethodParams htp = new HttpMethodParams();
            htp.setParameter(CredentialsProvider.PROVIDER, ntlmCredProvider);

            // Axis2 applies these method params to the stub's HTTP requests, which is how the
            // provider is reached during an NTLM challenge.
            options.setProperty(HTTPConstants.HTTP_METHOD_PARAMS, htp);

            // Both settings are process-wide: the jcifs encoding and the NTLM scheme registration
            // affect every HttpClient in the JVM, and they are reapplied whenever a stub with
            // credentials is built.
            Config.setProperty("jcifs.encoding", "ASCII");
            AuthPolicy.registerAuthScheme(AuthPolicy.NTLM, JCIFS_NTLMScheme.class);
        }
    }

    protected OssVodBranchWS getOssVodBranchWSSoap11(URL connectionURL) throws Exception {
        // The stub comes from getOssVodBranchWS, so authentication and timeouts are already in
        // place before the version switch.
        OssVodBranchWSStub ossVodBranchWSStub = (OssVodBranchWSStub) getOssVodBranchWS(connectionURL);
        Options options = ossVodBranchWSStub._getServiceClient().getOptions();
        // This envelope namespace makes calls through this stub use SOAP 1.1.
        options.setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");

        options.setProperty("REUSE_HTTP_CLIENT", "true");
        options.setProperty("SO_TIMEOUT", new Integer(300000));
        options.setProperty("CONNECTION_TIMEOUT", new Integer(300000));
        return ossVodBranchWSStub;
    }
    
    /**
     * @param ossVodBranchWs The ossVodBranchWs to set.
     */
    public void setOssVodBranchWs(OssVodBranchWS ossVodBranchWs) {
    }

    /**
     * @return the response to the message based on the request
     */
    protected abstract WorkflowMessage performOperation(WorkflowMessage request);

}
