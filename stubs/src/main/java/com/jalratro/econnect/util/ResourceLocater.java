// Stand-in for com.jalratro.econnect.util.ResourceLocater, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Finds configuration files: the file in the launch directory first, then the resource of the
 * same name at the root of the classpath.
 */
public final class ResourceLocater {
    private ResourceLocater() {
    }

    /** An open stream on the named file or resource, or null when there is neither. */
    public static InputStream loadStream(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        File file = new File(name);
        if (!file.isAbsolute()) {
            file = new File(LaunchDirectory.getDirectory(), name);
        }
        if (file.isFile()) {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                // unreadable: fall back to the classpath
            }
        }
        String resource = name.replace('\\', '/');
        while (resource.startsWith("/")) {
            resource = resource.substring(1);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream stream = loader == null ? null : loader.getResourceAsStream(resource);
        if (stream == null) {
            stream = ResourceLocater.class.getClassLoader().getResourceAsStream(resource);
        }
        return stream;
    }

    /** The named file or resource read as Properties (Properties.load of a stream), or null when there is neither. */
    public static Properties loadProperties(String name) throws IOException {
        try (InputStream stream = loadStream(name)) {
            if (stream == null) {
                return null;
            }
            Properties properties = new Properties();
            properties.load(stream);
            return properties;
        }
    }
}
