/*
 * Shows a throwable as an error dialog titled after the nearest window of the focused component,
 * unless the throwable or its direct cause is a SilentException. desktopFrame has to be assigned
 * beforehand, since it is the fallback owner and the fallback title.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.SilentException;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.FocusManager;
import javax.swing.JInternalFrame;

public class ExceptionHandler {
	public static Frame desktopFrame;

	public void handle(Throwable t) {
        // Giving the environment variable "debug" any value also prints the stack trace, even for
        // silent exceptions.
        if (System.getenv("debug")!=null) t.printStackTrace();
        if (!(t instanceof SilentException) && (t.getCause()==null || !(t.getCause() instanceof SilentException))) {
			Component owner = FocusManager.getCurrentManager().getFocusOwner();
			if (owner == null)
                owner = desktopFrame;
			// Climbs parents until it reaches a Frame, a Dialog, an internal frame, or the top of
			// the hierarchy.
			while (!((owner instanceof Frame) ||
                     (owner instanceof Dialog) ||
                     (owner instanceof JInternalFrame)) &&
                    owner.getParent() != null)
                owner = owner.getParent();
			String title;
			if (owner instanceof Frame)
                title = ((Frame)owner).getTitle();
			else if (owner instanceof Dialog)
                title = ((Dialog)owner).getTitle();
			else if (owner instanceof JInternalFrame)
                title = ((JInternalFrame)owner).getTitle();
			else
                title = desktopFrame.getTitle();
            JOptionPane.showMessageDialog(owner, ExceptionFormat.format(t), title, JOptionPane.ERROR_MESSAGE);
		}
    }
}
