/*
 * Turns an incoming HTTP message that carries workflow XML into a workflow message and passes it
 * to the subclass's performOperation. The result goes back out as an XML HTTP message. A runtime
 * failure in the operation becomes a NACK reply instead of an exception. The class also builds
 * Axis2 SOAP stubs aimed at the destination's URL. Each stub gets per-destination NTLM
 * credentials, HTTP client reuse and 300000 ms socket and connection timeouts. Subclasses call
 * those stub factories from performOperation, so each backend call is made while send is running.
 */
package com.ericsson.watchpoint.cms.mediaroom.dispatcher;

import com.ericsson.cms.mediaroom.backend.ws.OssVodBackendWS;
import com.ericsson.cms.mediaroom.backend.ws.OssVodBackendWSStub;
import com.ericsson.cms.prepack.common.util.ObjectLoadingException;
import com.ericsson.watchpoint.cms.mediaroom.util.JCIFS_NTLMScheme;
import com.ericsson.watchpoint.cms.mediaroom.util.MediaRoomBackendConstants;
import com.ericsson.watchpoint.cms.mediaroom.util.MediaRoomBackendProperties;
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

/**
 * Subclasses supply only performOperation; parsing, NACK handling and serialization stay here.
 */
public abstract class MediaRoomBackendMessageDispatcher extends AbstractDispatcher implements MediaRoomBackendConstants {
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(MediaRoomBackendMessageDispatcher.class));

    public MediaRoomBackendMessageDispatcher(final IDispatcherConfiguration conf, final IDestination destination) {
        super(conf, destination);
    }

    /**
     * @param msg
     *            - incoming workflow message
     * @throws DispatcherException
     *             if a workflow message couldn't be parsed or sent
     */
    @Override
    public IMessage send(final IMessage msg) throws DispatcherException {
        // Parsing runs outside the try below, so an unreadable payload ends the call with a
        // DispatcherException rather than a NACK reply.
        WorkflowMessage requestMsg = extractWorkflowMessage(msg);

        WorkflowMessage response;
        try {
            response = performOperation(requestMsg);
        } catch (RuntimeException e) {
            String errorMessage = "Failed to perform operation, error: " + e.getMessage();
            response = generateNackMessage(requestMsg, errorMessage);
            logger.error(errorMessage, e);
        }

        return serializeResponse(response);
    }

    /**
     * Must return the reply message; any RuntimeException it throws is turned into a NACK by send.
     */
    protected abstract WorkflowMessage performOperation(WorkflowMessage requestMsg);

    private WorkflowMessage extractWorkflowMessage(IMessage msg) throws DispatcherException {
        try {
            // The payload text is parsed into a DOM first because the unmarshaller works on a
            // Document; any exception from either step is wrapped.
            Document doc = XMLDocumentUtility.loadXml(msg.getPayload().getContent());
            WorkflowMessage workflowMessage = Unmarshaller.unmarshal(doc);
            return workflowMessage;
        } catch (Exception e) {
            String errMsg = "Failed to parse the workflow message, error: " + e.getMessage();
            throw new DispatcherException(errMsg, e);
        }
    }

    /**
     * Generate a NACK message given the request that was received by the node from the sender and an error message depicting
     * the reason for the failure
     *
     * @param request
     *            - incoming request workflow message
     * @param errorMessage
     *            - the error causing this message to be generated
     * @return the generated {@code WorkflowMessage} in a NACK format
     */
    protected WorkflowMessage generateNackMessage(WorkflowMessage request, String errorMessage) {
        WorkflowMessage response = WorkflowMessageFactory.createNackMessage(request);
        // The text is XML-escaped so it can sit inside the marshalled reply, for example "a<b & c"
        // is stored as "a&lt;b &amp; c".
        response.putValue("error-message", StringEscapeUtils.escapeXml(errorMessage));
        return response;
    }

    /**
     * Reverses extractWorkflowMessage: the message is marshalled to a DOM, rendered as a string
     * and wrapped as an HTTP payload and message.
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
     * Only an HTTPDevice destination supplies a URL; any other kind leaves the string empty, new
     * URL("") throws MalformedURLException, and that surfaces as a RuntimeException.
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

    protected OssVodBackendWS getOssVodBackendWS() throws Exception {
        // The stub comes from getOssVodBackendWS(URL), so it already carries credentials; the
        // timeouts are in milliseconds, 300000 being five minutes.
        OssVodBackendWSStub ossVodBackendWS = (OssVodBackendWSStub) getOssVodBackendWS(getConnectionURL());
        Options options = ossVodBackendWS._getServiceClient().getOptions();
        options.setProperty("REUSE_HTTP_CLIENT", "true");
        options.setProperty("SO_TIMEOUT", new Integer(300000));
        options.setProperty("CONNECTION_TIMEOUT", new Integer(300000));
        return ossVodBackendWS;
    }

    /**
     * SOAP 1.1 stub for the destination's own URL.
     */
    protected OssVodBackendWS getOssVodBackendWSSoap11() throws Exception {
        return getOssVodBackendWSSoap11(getConnectionURL());
    }

    protected OssVodBackendWS getOssVodBackendWS(URL connectionURL) throws Exception {
        // Authentication is configured on every stub as it is built, so each stub sends the
        // credentials of its own destination, or none.
        OssVodBackendWSStub ossVodBackendWS = new OssVodBackendWSStub(connectionURL.toString());
        configAuthentication(ossVodBackendWS._getServiceClient().getOptions());
        // REUSE_HTTP_CLIENT lets successive calls on this stub's service client share one HTTP
        // client.
        ossVodBackendWS._getServiceClient().getOptions().setProperty("REUSE_HTTP_CLIENT", "true");
        ossVodBackendWS._getServiceClient().getOptions().setProperty("SO_TIMEOUT", new Integer(300000));
        ossVodBackendWS._getServiceClient().getOptions().setProperty("CONNECTION_TIMEOUT", new Integer(300000));
        return ossVodBackendWS;
    }

    // Registers NTLM credentials for the destination on the stub's options when a user name and
    // password are configured
    private void configAuthentication(final Options options) throws IOException, ObjectLoadingException {
        // Credentials are looked up under the destination's name, so each destination can carry
        // its own user, password and domain.
        final String resourceName = this.getDestination().getName();
        final String user = MediaRoomBackendProperties.getProperty(resourceName, "mediaroom.username");
        final String password = MediaRoomBackendProperties.getProperty(resourceName, "mediaroom.password");

        logger.debug("Allocated resource: " + resourceName);
        logger.debug("Authentication User Name: " + user);

        // Credentials are registered only when both user name and password are non-empty.
        // Otherwise the stub sends none.
        if (user != null && (!user.isEmpty()) && password != null && (!password.isEmpty())) {
            final String domain = MediaRoomBackendProperties.getProperty(resourceName, "mediaroom.domain")
                    .trim();

            logger.debug("Authentication User domain: " + domain);

            // The user is sent from workstation name "localhost" within the configured domain.
            final NTCredentials ntCred = new NTCredentials(user, password, "localhost", domain);
            @SuppressWarnings("deprecation")
            final CredentialsProvider ntlmCredProvider = new CredentialsProvider() {
                @Override
                public Credentials getCredentials(final AuthScheme scheme, final String host, final int port,
                        final boolean proxy) throws CredentialsNotAvailableException {

                    // Once the NTLM handshake has completed, returning null stops
                    // commons-httpclient from retrying the same credentials after a rejection.
                    if (scheme.isComplete()) {
                        return null;
                    }
                    return ntCred;
                }
            };
            final HttpMethodParams htp = new HttpMethodParams();
            // This key is the one commons-httpclient reads its CredentialsProvider from, so every
            // request of this stub uses the NTLM credentials.
            htp.setParameter("http.authentication.credential-provider", ntlmCredProvider);
            options.setProperty(HTTPConstants.HTTP_METHOD_PARAMS, htp);
            // Both calls change process-wide static settings: jcifs encoding and the NTLM scheme
            // registration apply to every commons-httpclient user in the JVM, not just this stub.
            Config.setProperty("jcifs.encoding", "ASCII");
            AuthPolicy.registerAuthScheme("NTLM", JCIFS_NTLMScheme.class);
        }
    }

    protected OssVodBackendWS getOssVodBackendWSSoap11(URL connectionURL) throws Exception {
        // Built through getOssVodBackendWS(URL), so credentials and timeouts are already in place
        // before the SOAP version is switched.
        OssVodBackendWSStub ossVodBackendWSStub = (OssVodBackendWSStub) getOssVodBackendWS(connectionURL);
        Options options = ossVodBackendWSStub._getServiceClient().getOptions();
        // This is the SOAP 1.1 envelope namespace, which makes the stub send SOAP 1.1 envelopes.
        options.setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");
        options.setProperty("REUSE_HTTP_CLIENT", "true");
        options.setProperty("SO_TIMEOUT", new Integer(300000));
        options.setProperty("CONNECTION_TIMEOUT", new Integer(300000));
        return ossVodBackendWSStub;
    }

    /**
     * Not supported; always throws.
     *
     * @param ossVodBackendWS
     *            ignored
     */
    public void setOssVodBackendWS(OssVodBackendWS ossVodBackendWS) {
        throw new RuntimeException("Not Support Method");
    }

}
