// Stand-in for com.jalratro.econnect.util.LaunchPath, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The places ResourceLocater searches: the launch directory and the root of the classpath.
 */
public final class LaunchPath {
    private LaunchPath() {
    }

    /**
     * The names of the files ending with the suffix (e.g. ".con") in the launch directory and at
     * the classpath root, sorted, each once; every name can be opened with ResourceLocater.
     */
    public static String[] listFileNames(String suffix) {
        TreeSet<String> names = new TreeSet<String>();
        File[] files = new File(LaunchDirectory.getDirectory()).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(suffix)) {
                    names.add(file.getName());
                }
            }
        }
        try {
            Enumeration<URL> roots = LaunchPath.class.getClassLoader().getResources("");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File[] entries = new File(root.toURI()).listFiles();
                    if (entries != null) {
                        for (File entry : entries) {
                            if (entry.isFile() && entry.getName().endsWith(suffix)) {
                                names.add(entry.getName());
                            }
                        }
                    }
                }
            }
            String classPath = System.getProperty("java.class.path", "");
            for (String element : classPath.split(File.pathSeparator)) {
                if (element.endsWith(".jar") && new File(element).isFile()) {
                    try (JarFile jar = new JarFile(element)) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            if (name.indexOf('/') < 0 && name.endsWith(suffix)) {
                                names.add(name);
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException | IllegalArgumentException e) {
            // an unreadable classpath element adds nothing
        }
        return names.toArray(new String[0]);
    }
}
