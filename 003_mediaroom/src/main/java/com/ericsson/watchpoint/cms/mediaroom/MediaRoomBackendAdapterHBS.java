/*
 * Runs one availability check of a MediaRoom Backend resource each time run() executes and reports
 * the outcome to registered heartbeat listeners. run() first builds a fresh HttpUtils from
 * per-resource properties: proxy, certificate acceptance, and the heartbeat username, password and
 * domain. checkStatus() then submits a request to the resource's heartbeat connection string
 * through that HttpUtils. The httpUtils and resourceName fields carry this state from run() into
 * checkStatus(), so checkStatus() depends on run() having set them first. A null response from
 * HttpUtils counts as success and fires a success event; any other response, or an exception,
 * fires a failure event.
 */
package com.ericsson.watchpoint.cms.mediaroom;

import com.ericsson.cms.prepack.common.util.ObjectLoadingException;
import com.ericsson.watchpoint.cms.mediaroom.util.HttpUtils;
import com.ericsson.watchpoint.cms.mediaroom.util.MediaRoomBackendConstants;
import com.ericsson.watchpoint.cms.mediaroom.util.MediaRoomBackendProperties;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.tandbergtv.workflow.resourcemanager.entities.Resource;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.AbstractHeartBeatStrategy;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.HeartBeatListener;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEvent;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Heartbeat strategy that checks the availability of the MediaRoom Backend web service.
 */
public class MediaRoomBackendAdapterHBS extends AbstractHeartBeatStrategy implements Runnable,
        MediaRoomBackendConstants {

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(MediaRoomBackendAdapterHBS.class));
    /**
     * Replaced with a new instance on every run() call and read by checkStatus(); it is null until
     * the first run().
     */
    private HttpUtils httpUtils = null;
    private String resourceName = null;

    @Override
    public void run() {
        final Resource resource = getResource();
        resourceName = resource.getName();
        httpUtils = new HttpUtils();
        // Every property is read before any setter is called, so an IOException or
        // ObjectLoadingException leaves the new HttpUtils with none of these settings applied; the
        // error is only logged and the heartbeat check below still runs.
        try {
            final String proxyHost = MediaRoomBackendProperties.getProperty(resourceName, "proxyHost");
            final String proxyPort = MediaRoomBackendProperties.getProperty(resourceName, "proxyPort");
            final Boolean acceptAllCerts = MediaRoomBackendProperties
                    .getBooleanProperty(resourceName, "ssl.acceptAllCerts.heartbeat");
            final String username = MediaRoomBackendProperties.getProperty(resourceName, "mediaroom.username.heartbeat");
            final String password = MediaRoomBackendProperties.getProperty(resourceName, "mediaroom.password.heartbeat");
            final String domain = MediaRoomBackendProperties.getProperty(resourceName, "mediaroom.domain.heartbeat");

            httpUtils.setProxyHost(proxyHost);
            httpUtils.setProxyPort(proxyPort);
            httpUtils.setAcceptAllCerts(acceptAllCerts);
            httpUtils.setUsername(username);
            httpUtils.setPassword(password);
            httpUtils.setDomain(domain);

        } catch (IOException e) {
            logger.error("MediaRoomBackendAdapterHBS internal error during HttpUtils initialization for the resource "
                    + resourceName + "Exception: " + e.getMessage());
        } catch (ObjectLoadingException e) {
            logger.error("MediaRoomBackendAdapterHBS internal error during HttpUtils initialization for the resource "
                    + resourceName + "Exception: " + e.getMessage());
        }

        final String requestPath = resource.getHeartbeatConnectionString();
        // Used only in log and event text, for example id 7 and name mr1 give "7 mr1".
        final String name = "" + resource.getId() + " " + resource.getName();
        logger.debug("Mediaroom Backend Adaptor check heartbeat for " + name + "from " + requestPath);

        boolean alive = checkStatus(requestPath);
        // The boolean picks exactly one event per run, success or failure, and each event carries
        // the resource from getResource().
        if (alive) {
            logger.debug("Check Status Available!");
            fireHeartBeatSuccessEvent(createEvent("Mediaroom Backend Heartbeat for " + name + " is successful"));

        } else {
            logger.error("Error connecting to resource " + name);
            fireHeartBeatFailureEvent(createEvent("Mediaroom Backend Heartbeat for " + name + " not available."));
        }
    }

    private ResourceHeartBeatEvent createEvent(final String message) {
        return new ResourceHeartBeatEvent(this, getResource(), message);
    }

    /**
     * Returns true only when submitRequestAndCheckStatusCode returns null, which this code treats
     * as the expected status; a non-null string is logged as the failing response. Any exception
     * yields false rather than propagating, including a NullPointerException when run() has not
     * yet created httpUtils.
     */
    boolean checkStatus(final String requestPath) {
        try {
            final String response = httpUtils.submitRequestAndCheckStatusCode(requestPath);
            if (null == response) {
                //the response is the expected one
                return true;
            } else {
                //the response is different from the expected one
                logger.debug("Status failed, Response:" + response);
                return false;
            }
        } catch (Exception e) {
            logger.error("Exceptio when check MediaRoom Backend Status: ", e);
            return false;
        }
    }

    /**
     * Supplies this instance as the heartbeat command, so each execution of that command performs
     * run().
     */
    protected Runnable getHeartBeatCommand() {
        return this;
    }

    /**
     * Manual entry point: builds a resource from the first argument or a fixed default URL,
     * attaches a listener that prints success and failure messages, and runs one check on a new
     * thread.
     */
    public static void main(final String[] args) {
        final MediaRoomBackendAdapterHBS heartbeatStrategy = new MediaRoomBackendAdapterHBS();
        final Resource resource = new Resource();
        resource.setConnectionString(args.length > 0 ? args[0] : "http://10.116.19.50/ossVodBackendWS/Backend.asmx");
        heartbeatStrategy.setResource(resource);
        heartbeatStrategy.addHeartBeatListener(new HeartBeatListener() {
            public void heartbeatFailure(final ResourceHeartBeatEvent event) {
                System.out.println("receive failure " + event.getMessage());
            }

            public void heartbeatSuccess(final ResourceHeartBeatEvent event) {
                System.out.println("receive success " + event.getMessage());
            }
        });
        new Thread(heartbeatStrategy).start();
    }
}
