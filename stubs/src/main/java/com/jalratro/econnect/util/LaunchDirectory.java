// Stand-in for com.jalratro.econnect.util.LaunchDirectory, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

import java.io.File;

/**
 * The directory the program was launched in: the system property "launch.directory" when set,
 * otherwise the working directory. Configuration files are looked up there first.
 */
public final class LaunchDirectory {
    private LaunchDirectory() {
    }

    public static String getDirectory() {
        String directory = System.getProperty("launch.directory");
        if (directory == null || directory.trim().length() == 0) {
            directory = System.getProperty("user.dir");
        }
        return new File(directory).getAbsolutePath();
    }

    /** The full name of a file in the launch directory. */
    public static String getFileName(String name) {
        return new File(getDirectory(), name).getPath();
    }
}
