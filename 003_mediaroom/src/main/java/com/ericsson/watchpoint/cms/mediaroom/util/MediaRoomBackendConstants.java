/*
 * Defines shared string constants; as interface fields they are implicitly public, static and
 * final, so each is a compile-time constant copied into the classes that use it.
 */
package com.ericsson.watchpoint.cms.mediaroom.util;

/**
 * MediaRoom Backend Constants
 * 
 */
public interface MediaRoomBackendConstants {
	/**
	 * Because the values are inlined, changing one takes effect in other classes only after they
	 * are recompiled, and every value is matched exactly, including case.
	 */
	static final String MEDIA_UID = "media_uid";
    static final String OWNER_UID = "owner_uid";
    static final String DELETED = "is_deleted";
    static final String ASSET_NAME = "asset_name";
    static final String IMPORT_STATUS = "import_status";
    static final String IMPORT_ERR_MESSAGE = "import_err_message";
    static final String WAIT_STATUSES = "wait_statuses";
    static final String ERROR_STATUSES = "error_statuses";
    static final String DELAY_SECONDS = "delay_seconds";
    static final String SUCCEED = "succeed";
    static final String IS_DEPLOYABLE = "is_deployable";
    /**
     * These three values are dotted names, unlike the underscore names around them.
     */
    static final String MR_USERNAME = "mediaroom.username";
    static final String MR_PASSWORD = "mediaroom.password";
    static final String MR_DOMAIN = "mediaroom.domain";
    static final String MODIFIED_DATE_TIME = "modified_date_time"; 
    static final String METADATA_ACCESS_TIME = "metadata_access_time";
    static final String LICENSING_WINDOW_START = "licensing_window_start";
    static final String LICENSING_WINDOW_END = "licensing_window_end"; 
    static final String TIMESTAMP = "timestamp"; 
    static final String METADATA_TIMESTAMP = "metadata_timestamp";
    /**
     * This value keeps a capital T in "modTime", unlike its neighbours, so any exact comparison
     * must use that casing.
     */
    static final String METADATA_MODTIME = "metadata_modTime";
    static final String IS_IMPORTABLE = "is_importable";
    static final String AUTO_DEPLOY = "auto_deploy";
    static final String AUTO_IMPORT = "auto_import";
    static final String AUTO_DELETE = "auto_delete";
    static final String PRIORITY = "priority";
    static final String VERSION = "version";
    static final String STATUS = "status";
    static final String DATE_FORMAT = "date.format";
    
    // data storage
    static final String LATEST_PICKUP_TIME = "latest_pickup_time";
    /**
     * The constant name has no underscore between PICKUP and TIME, while its value does.
     */
    static final String PREVIOUS_PICKUPTIME = "previous_pickup_time";
}
