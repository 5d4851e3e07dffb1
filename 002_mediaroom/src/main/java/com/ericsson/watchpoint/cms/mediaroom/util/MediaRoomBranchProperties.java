package com.ericsson.watchpoint.cms.mediaroom.util;

import com.ericsson.cms.prepack.common.ResourceConfigurationReader;
import com.ericsson.cms.prepack.common.util.ObjectLoadingException;

import java.io.IOException;

public class MediaRoomBranchProperties {

	private static String PROPERTIES_FOLDER = "/properties/";
    
    private static final String DEFAULT_PROPERTIES_FILE = "MediaroomBranch.properties";
    
    private static ResourceConfigurationReader resourceConfigurationReader = null;

    /**
     * Method to get the properties from the {@link MediaRoomBranchProperties#DEFAULT_PROPERTIES_FILE}
     * @param resourceName the name of the resource
     * @param propName the property to be returned
     * @return The value of the property
     * @throws IOException
     */
    public static String getProperty(String resourceName, String propName) throws IOException, ObjectLoadingException {

        if (resourceConfigurationReader == null) {
            loadProperties();
        }
        return resourceConfigurationReader.getResourceProperty(resourceName, propName);
    }
    
    /**
     * Method to get the Boolean
     * @return the value of the property
     * @throws IOException 
     */
    public static Boolean getBooleanProperty(String resourceName, String propName) throws IOException, ObjectLoadingException {
    	return "true".equals(getProperty(resourceName, propName));
    }

    /**
     * Load cluster properties from properties 
     * @throws IOException 
     */
    public static void loadProperties() throws IOException {
        String propFolderPath = MediaRoomBranchProperties.class.getResource(PROPERTIES_FOLDER).getFile();

        resourceConfigurationReader = new ResourceConfigurationReader(propFolderPath, DEFAULT_PROPERTIES_FILE);
    }


}
