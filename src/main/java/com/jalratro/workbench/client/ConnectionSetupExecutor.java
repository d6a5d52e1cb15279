/*
 * Opens the desktop frame's connection setup; the params argument is ignored.
 */
package com.jalratro.workbench.client;

import com.jalratro.workbench.desktop.Workbench;

public class ConnectionSetupExecutor {
    public static void execute(String params) {
        Workbench.desktopFrame.connectionSetup();
    }
}
