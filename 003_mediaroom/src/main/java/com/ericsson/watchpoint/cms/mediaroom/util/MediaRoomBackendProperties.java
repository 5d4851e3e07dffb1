/*
 * Looks up configuration values through one shared ResourceConfigurationReader, which is built
 * from the classpath properties folder and the default file name on the first read and reused
 * afterwards until loadProperties replaces it.
 */
package com.ericsson.watchpoint.cms.mediaroom.util;

import com.ericsson.cms.prepack.common.ResourceConfigurationReader;
import com.ericsson.cms.prepack.common.util.ObjectLoadingException;

import java.io.IOException;

public class MediaRoomBackendProperties {
    private static String PROPERTIES_FOLDER = "/properties/";
    private static final String DEFAULT_PROPERTIES_FILE = "MediaroomBackend.properties";

    private static ResourceConfigurationReader resourceConfigurationReader = null;

    public static String getProperty(String resourceName, String propName) throws IOException, ObjectLoadingException 
    {
        // A null reader means nothing has been loaded yet, so the first lookup triggers loading.
        if (resourceConfigurationReader == null) {
            loadProperties();
        }
        return resourceConfigurationReader.getResourceProperty(resourceName, propName);
    }

    public static Boolean getBooleanProperty(String resourceName, String propName) throws IOException, ObjectLoadingException {

        // Only the exact lowercase string "true" gives TRUE; "TRUE", " true" or null give FALSE.
        return "true".equals(getProperty(resourceName, propName));
    }

    public static void loadProperties() throws IOException 
    {
          // getFile takes the path part of the folder's classpath URL.
          String propFolderPath = MediaRoomBackendProperties.class.getResource(PROPERTIES_FOLDER).getFile();
          resourceConfigurationReader = new ResourceConfigurationReader(propFolderPath, DEFAULT_PROPERTIES_FILE);
    }
}
