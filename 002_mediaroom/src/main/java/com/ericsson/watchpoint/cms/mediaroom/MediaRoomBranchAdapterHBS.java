/*
 * Checks whether a MediaRoom branch resource answers over HTTP and reports the outcome to
 * heartbeat listeners. Each run() call builds an HttpUtils from the resource's per-name properties
 * (proxy, certificate policy, credentials, domain). It then asks checkStatus() to request the
 * resource's heartbeat connection string and fires a success or failure event made by
 * createEvent(). The httpUtils and resourceName fields are overwritten on every run, and
 * checkStatus() relies on run() having set httpUtils first. main() attaches a console listener to
 * a hand-built resource and runs one check on a new thread.
 */
package com.ericsson.watchpoint.cms.mediaroom;

import com.ericsson.cms.prepack.common.util.ObjectLoadingException;
import com.ericsson.watchpoint.cms.mediaroom.util.HttpUtils;
import com.ericsson.watchpoint.cms.mediaroom.util.MediaRoomBranchConstants;
import com.ericsson.watchpoint.cms.mediaroom.util.MediaRoomBranchProperties;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.tandbergtv.workflow.resourcemanager.entities.Resource;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.AbstractHeartBeatStrategy;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.HeartBeatListener;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEvent;

import java.io.IOException;

import org.apache.log4j.Logger;

public class MediaRoomBranchAdapterHBS extends AbstractHeartBeatStrategy implements Runnable, MediaRoomBranchConstants {

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(MediaRoomBranchAdapterHBS.class));
    /**
     * Set only by run(); until then it is null, so a direct checkStatus() call fails inside its
     * try and reports the resource as not alive.
     */
    private HttpUtils httpUtils = null;
    /**
     * Key for the per-resource property lookups in run(), refreshed from the resource on each
     * heartbeat.
     */
    private String resourceName = null;

    @Override
    public void run() {
        Resource resource = getResource();
        resourceName = resource.getName();

        // A fresh HttpUtils on every run, so no settings from an earlier check carry over.
        httpUtils = new HttpUtils();
        try {
			String proxyHost = MediaRoomBranchProperties.getProperty(resourceName, "proxyHost");
			String proxyPort = MediaRoomBranchProperties.getProperty(resourceName, "proxyPort");
			Boolean acceptAllCerts = MediaRoomBranchProperties.getBooleanProperty(resourceName, "ssl.acceptAllCerts.heartbeat");
			String username = MediaRoomBranchProperties.getProperty(resourceName, "mediaroom.username.heartbeat");
			String password = MediaRoomBranchProperties.getProperty(resourceName, "mediaroom.password.heartbeat");
			String domain = MediaRoomBranchProperties.getProperty(resourceName, "mediaroom.domain.heartbeat");
	        // The setters run only after all six lookups above succeed, so a failed lookup leaves
	        // this HttpUtils with none of them applied.
	        httpUtils.setProxyHost(proxyHost);
	        httpUtils.setProxyPort(proxyPort);
	        httpUtils.setAcceptAllCerts(acceptAllCerts);
	        httpUtils.setUsername(username);
	        httpUtils.setPassword(password);
	        httpUtils.setDomain(domain);
		} catch (IOException e) {
	        // A property failure is only logged; the heartbeat request still goes ahead below with
	        // the unconfigured HttpUtils, and its result decides the event.
	        logger.error("MediaRoomBackendAdapterHBS internal error during HttpUtils initialization for the resource " + resourceName
	        		+ "Exception: " + e.getMessage());
		} catch (ObjectLoadingException e) {
	        logger.error("MediaRoomBackendAdapterHBS internal error during HttpUtils initialization for the resource " + resourceName
	        		+ "Exception: " + e.getMessage());
		}
        
        String requestPath = resource.getHeartbeatConnectionString();
        // Example: id 7 and name branchA give the label "7 branchA", which is used in the log and
        // in both event messages.
        String name = "" + resource.getId() + " " + resource.getName();
        logger.debug("Mediaroom Branch Adaptor check heartbeat for " + name + "from " + requestPath);
        // checkStatus() absorbs request errors, so a failed request ends in a failure event rather
        // than escaping run().
        boolean alive = checkStatus(requestPath);
        if (alive) {
            fireHeartBeatSuccessEvent(createEvent("Mediaroom Branch Heartbeat for " + name + " is successful"));
        } else {
            logger.error("Error connecting to resource " + name);
            fireHeartBeatFailureEvent(createEvent("Mediaroom Branch Heartbeat for " + name + " not available."));
        }
    }

    private ResourceHeartBeatEvent createEvent(String message) {
        // Each event carries this strategy as its source and the current resource, so listeners
        // can tell which resource it concerns.
        return new ResourceHeartBeatEvent(this, getResource(), message);
    }

    /**
     * Returns true only when submitRequestAndCheckStatusCode gives back null; any returned text,
     * or any exception (which is logged), gives false.
     */
    boolean checkStatus(String requestPath) {
        try {
            // A null response means the status check passed
            String response = httpUtils.submitRequestAndCheckStatusCode(requestPath);
            if (null == response) {
                return true;
            }
            logger.debug("Status failed, Response:" + response);
            return false;
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }

    /**
     * Returns this instance, so the command the base strategy runs for a heartbeat is run() above.
     */
    protected Runnable getHeartBeatCommand() {
        return this;
    }

    /**
     * Manual check: the first argument, if given, replaces the default connection string, and the
     * listener prints each event to standard output.
     */
    public static void main(String[] args) {
        MediaRoomBranchAdapterHBS heartbeatStrategy = new MediaRoomBranchAdapterHBS();
        Resource resource = new Resource();
        resource.setConnectionString(args.length > 0 ? args[0] : "http://10.116.19.8/ossVodBranchWS/branch.asmx");
        heartbeatStrategy.setResource(resource);

        heartbeatStrategy.addHeartBeatListener(new HeartBeatListener() {

            public void heartbeatFailure(ResourceHeartBeatEvent event) {
                System.out.println("receive failure " + event.getMessage());

            }

            public void heartbeatSuccess(ResourceHeartBeatEvent event) {
                System.out.println("receive success " + event.getMessage());
            }
        });
        
        // The check runs on its own thread; main returns as soon as that thread is started.
        new Thread(heartbeatStrategy).start();
    }
}
