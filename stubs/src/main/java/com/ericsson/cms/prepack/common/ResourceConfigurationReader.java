package com.ericsson.cms.prepack.common;

import com.ericsson.cms.prepack.common.util.ObjectLoadingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the host's per-resource settings reader, which no registry serves. A setting is
 * read from {@code <resourceName>.properties} in the folder where that file exists, else from the
 * folder's default file; a null resource name reads the default file alone.
 */
public class ResourceConfigurationReader {

    private final String folder;
    private final Properties defaults;
    private final Map<String, Properties> resources = new HashMap<String, Properties>();

    public ResourceConfigurationReader(String folder, String defaultFile) throws IOException {
        this.folder = folder;
        this.defaults = load(new File(folder, defaultFile), new Properties());
    }

    public synchronized String getResourceProperty(String resourceName, String name) throws ObjectLoadingException {
        if (resourceName == null) {
            return defaults.getProperty(name);
        }
        Properties properties = resources.get(resourceName);
        if (properties == null) {
            File file = new File(folder, resourceName + ".properties");
            try {
                properties = file.isFile() ? load(file, new Properties(defaults)) : defaults;
            } catch (IOException e) {
                throw new ObjectLoadingException("Cannot read " + file, e);
            }
            resources.put(resourceName, properties);
        }
        return properties.getProperty(name);
    }

    private static Properties load(File file, Properties properties) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }
}
