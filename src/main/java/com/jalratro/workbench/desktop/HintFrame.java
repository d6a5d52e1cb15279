/*
 * Embedded browser frame used as a bare hint panel: it sits on layer -1, has no border and has its
 * title bar removed.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.workbench.client.EmbeddedBrowserFrame;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.plaf.basic.BasicInternalFrameUI;

public class HintFrame extends EmbeddedBrowserFrame {
	public HintFrame() {
		this.setLayer(-1);
		this.addPropertyChangeListener(this.new ThisPropertyChangeListener());
		this.setBorder(null);
		((BasicInternalFrameUI)this.getUI()).setNorthPane(null);
		this.pack();
	}

	private class ThisPropertyChangeListener implements PropertyChangeListener {
		private ThisPropertyChangeListener() {
		}

		public void propertyChange(PropertyChangeEvent event) {
			// A UI change installs a new frame UI with its own title pane, so the pane is removed
			// again.
			if (event.getPropertyName().equals("UI")) {
				((BasicInternalFrameUI)HintFrame.this.getUI()).setNorthPane(null);
			}

		}
	}
}
