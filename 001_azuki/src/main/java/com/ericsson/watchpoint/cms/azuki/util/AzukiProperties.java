/*
 * Reads Azuki settings lazily. The first getProperty call, or an explicit loadProperties call,
 * builds one shared ResourceConfigurationReader over Azuki.properties in the classpath folder
 * /properties/, and later calls reuse that reader. getBooleanProperty is built on getProperty.
 */
package com.ericsson.watchpoint.cms.azuki.util;

import com.ericsson.cms.prepack.common.ResourceConfigurationReader;
import com.ericsson.cms.prepack.common.util.ObjectLoadingException;

import java.io.IOException;

public class AzukiProperties {
    private static String PROPERTIES_FOLDER = "/properties/";
    private static final String DEFAULT_PROPERTIES_FILE = "Azuki.properties";

    private static ResourceConfigurationReader resourceConfigurationReader = null;

    public static String getProperty(String resourceName, String propName) throws ObjectLoadingException 
    {
        if (resourceConfigurationReader == null) {
            loadProperties();
        }
        return resourceConfigurationReader.getResourceProperty(resourceName, propName);
    }

    public static Boolean getBooleanProperty(String resourceName, String propName) throws ObjectLoadingException {

        // Only the exact text "true" gives true; null, "TRUE" or any other value gives false.
        return "true".equals(getProperty(resourceName, propName));
    }

    public static void loadProperties() throws ObjectLoadingException 
    {
          // getFile turns the classpath URL of the folder into the file-system path that the
          // reader is given.
          String propFolderPath = AzukiProperties.class.getResource(PROPERTIES_FOLDER).getFile();
          try {
              resourceConfigurationReader = new ResourceConfigurationReader(propFolderPath, DEFAULT_PROPERTIES_FILE);
          } catch (IOException e) {
              throw new ObjectLoadingException("Cannot load " + DEFAULT_PROPERTIES_FILE, e);
          }
    }
}
