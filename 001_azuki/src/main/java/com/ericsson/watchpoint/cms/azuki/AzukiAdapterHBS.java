/*
 * Sends a keepalive GET to a resource's heartbeat URL and reports the outcome to the resource
 * manager as a heartbeat event. run() builds the keepalive path from the resource's heartbeat
 * connection string. It passes that path and the resource name to checkStatus, which uses the name
 * to look up proxy, certificate and credential properties, then fires a success or failure event.
 * getHeartBeatCommand returns the instance itself, so the strategy is its own scheduled task. main
 * runs checkStatus once against a URL from the command line.
 */
package com.ericsson.watchpoint.cms.azuki;

import com.ericsson.watchpoint.cms.azuki.util.AzukiConstants;
import com.ericsson.watchpoint.cms.azuki.util.AzukiProperties;
import com.ericsson.watchpoint.cms.azuki.util.XMLUtils;
import com.ericsson.watchpoint.cms.mediaroom.util.HttpUtils;
import com.tandbergtv.workflow.resourcemanager.entities.Resource;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.AbstractHeartBeatStrategy;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEvent;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * ResourceManager Heart Beat Strategy for Azuki Adaptor
 *
 * AzukiAdapter periodic return ping service
 *
 */
public class AzukiAdapterHBS extends AbstractHeartBeatStrategy implements Runnable, AzukiConstants {
    private static final Logger logger = Logger.getLogger(AzukiAdapterHBS.class);

    @Override
    public void run() {
        // get required values from super class
        Resource resource = getResource();
        String baseUrl = resource.getHeartbeatConnectionString();
        String requestPath = baseUrl + "/" +  "system" + "/" +  "keepalive";
        // The leading empty string forces string concatenation, so the numeric id and the name
        // join as "id name".
        String name = "" + resource.getId() + " " + resource.getName();

        logger.debug("Azuki Adaptor attempting heartbeat for " + name);
        logger.debug("Resource name: " + resource.getName());

        // Check resource status
        boolean alive = checkStatus(resource.getName(), requestPath);
        if (alive) {
            fireHeartBeatSuccessEvent(createEvent("Heartbeat for " + name + "is successful"));
        } else {
            logger.error("Error connecting to resource " + name);
            fireHeartBeatFailureEvent(createEvent("Azuki resource " + name + " not available."));
        }
    }

     /**
      * Both success and failure events go through here, each tied to this strategy and the current
      * resource.
      */
     private ResourceHeartBeatEvent createEvent(String message) {
        return new ResourceHeartBeatEvent(this, getResource(), message);
    }


    // private methods

    private boolean checkStatus(String resName, String requestPath) {

        // Result is true only when the reply starts with "<keepalive" and its error element is
        // blank; any exception, including a failed property lookup, HTTP call or XML parse, yields
        // false instead of propagating.
        String response = null;

        try {
            HttpUtils util = new HttpUtils();
            util.setProxyHost(AzukiProperties.getProperty(resName, "proxyHost"));
            util.setProxyPort(AzukiProperties.getProperty(resName, "proxyPort"));
            util.setAcceptAllCerts(AzukiProperties.getBooleanProperty(resName, "ssl.acceptAllCerts"));
            util.setUsername(AzukiProperties.getProperty(resName, "username").trim());
            util.setPassword(AzukiProperties.getProperty(resName, "password").trim());
            response = util.submitGetRequest(requestPath);

            logger.debug("Status Response:" + response);

            // The reply is parsed before the prefix check, so a body that is not XML throws here
            // and ends as false in the catch.
            Document doc = XMLUtils.getInstance().getDocument(response);

            // The match is case-insensitive but on the raw text, so leading whitespace or an XML
            // declaration before the root element makes the check fail.
            if (response.toLowerCase().startsWith("<keepalive")) {
                XPath xPath = XPathFactory.newInstance().newXPath();

                // The status value is only logged and printed; it does not affect the result.
                String status = (String)xPath.evaluate("/keepalive/status", doc, XPathConstants.STRING);
                logger.debug("status=" + status);
                System.out.println("status=" + status);

                String error = (String)xPath.evaluate("/keepalive/error", doc, XPathConstants.STRING);
                System.out.println("error=" + error);
                // XPath string evaluation of a missing element gives an empty string, so a
                // keepalive reply without an error element counts as alive.
                if (!error.trim().isEmpty()) {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;

    }


    /**
     * The strategy itself is the command run on each heartbeat.
     */
    protected Runnable getHeartBeatCommand() {
        return this;
    }


    public static void main(String[] args) {

        AzukiAdapterHBS heartbeatStrategy = new AzukiAdapterHBS();
        // Properties are looked up under "azuki", and the argument is used as the full request
        // path, without the keepalive suffix that run() appends.
        boolean alive = heartbeatStrategy.checkStatus("azuki", args.length > 0 ? args[0] : "http://203.0.113.27:2010");

        if (alive) {
            System.out.println("true");
        } else {
            System.out.println("false");
        }
    }

}
