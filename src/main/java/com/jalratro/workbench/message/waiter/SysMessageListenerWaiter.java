/*
 * Receives a pushed batch of message record sets and hands it to SysMessageFrame.post on the Swing
 * event thread. post returns true at once, before the frame has handled the messages.
 */
package com.jalratro.workbench.message.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.message.client.SysMessageFrame;
import com.jalratro.workbench.message.homeintf.SysMessageListenerHome;

import javax.swing.SwingUtilities;

public class SysMessageListenerWaiter implements SysMessageListenerHome {

	public boolean post(final Object messages, VariantHolder<String> errorHolder) throws
		RemoteException {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SysMessageFrame.post( (RecordSet[]) messages);
			}
		});

		return true;
	}
}
