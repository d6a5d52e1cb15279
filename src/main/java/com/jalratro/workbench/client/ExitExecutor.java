/*
 * Tells the desktop frame to exit; the params argument is ignored.
 */
package com.jalratro.workbench.client;

import com.jalratro.workbench.desktop.Workbench;

public class ExitExecutor {
    public static void execute(String params) {
        Workbench.desktopFrame.exit();
    }
}
