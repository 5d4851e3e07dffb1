/*
 * Shared string keys; the dispatcher reads MR_USERNAME, MR_PASSWORD and MR_DOMAIN from
 * per-resource properties, keyed by destination name, to build NTLM credentials.
 */
package com.ericsson.watchpoint.cms.mediaroom.util;

public interface MediaRoomBranchConstants {
	public static final String MEDIA_UID = "media_uid";
	public static final String OWNER_UID = "owner_uid";
	public static final String BACKEND_NAME = "backend_name";
	public static final String CLUSTER_UID = "cluster_uid";
	public static final String SOURCE_LOCATION = "source_location";
	public static final String MEDIAROOM_JOB_ID = "mediaroom_job_id";
	public static final String MEDIAROOM_JOB_STATUS = "mediaroom_job_status";
	public static final String IS_UNDEPLOY = "is_undeploy";
	public static final String CLUSTER_LIST = "cluster_list";
	/**
	 * These three name properties, not values; user and password must both be non-empty before the
	 * domain is read.
	 */
	public static final String MR_USERNAME = "mediaroom.username";
	public static final String MR_PASSWORD = "mediaroom.password";
	public static final String MR_DOMAIN = "mediaroom.domain";
	public static final String ASSET_DEPLOYABLE = "asset_deployable";
	public static final String UNDEPLOY_ClUSTER_LIST = "undeploy_cluster_list";
	public static final String MODIFIED_DATE_MILLIS = "modified_date_millis";
}
