/*
 * Task that sets up two sessions, index 0 as the exchange source and index 1 as the target, and
 * passes them to SysDataExchangeHelper.exchange. Each side reuses the task's own session when its
 * session.source.N property is LOCAL. Otherwise it connects to a remote host, signs in with the
 * decrypted password and registers the returned session information on that session's context.
 * After the exchange, only temporary remote sessions are signed out and closed. On any failure
 * they are closed without sign-out and the error message goes to the owner's log.
 */
package com.jalratro.workbench.exchange.task;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.intf.Registry;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.workbench.client.ClientInformation;
import com.jalratro.workbench.exchange.client.SysDataExchangeHelper;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;

public class SysDataExchangeTask extends Task {

	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		Session[] sessions = new Session[2];
		// Starts true so each side counts as temporary until found to be LOCAL; the task's own
		// session is then never signed out or closed here.
		boolean[] isTempSession = new boolean[] { true, true };
		VariantHolder message = new VariantHolder();
		try {
			// Example: session.source.0=local and session.source.1 with any other value reuse the
			// task session as source and open the target from session.host.1 and session.port.1.
			for (int i = 0; i < 2; i++) {
				if (getParameters()
						.getProperty("session.source." + i)
						.equalsIgnoreCase("LOCAL")) {
					sessions[i] = getSession();
					isTempSession[i] = false;
				} else {
					String host = getParameters().getProperty(
							"session.host." + i);
					int port = Integer.parseInt(getParameters().getProperty(
							"session.port." + i));
					String domain = getParameters().getProperty(
							"session.domain." + i);
					String user = getParameters().getProperty(
							"session.user." + i);
					String password = getParameters().getProperty(
							"session.password." + i);
					password = Encrypter.decrypt(password);
					sessions[i] = Consumer.getDefaultConsumer().connect(
							"remote", new InetSocketAddress(host, port));

					HashMap signInEnvironment = new HashMap();
					signInEnvironment.put("domain", domain);
					signInEnvironment.put("user", user);
					signInEnvironment.put("password", password);
					signInEnvironment.put("machineId", ClientInformation
							.getMachineId());
					signInEnvironment
							.put("machineString", ClientInformation
									.getMachineString());
					signInEnvironment.put("terminal", ClientInformation
							.getTerminal());
					VariantHolder sessionInformationHolder = new VariantHolder();
					// A false sign-in turns the returned message into an exception, which the
					// outer catch logs after closing any temporary session already opened.
					if (((Registry) new RMIProxy(sessions[i])
							.newStub(Registry.class)).signIn(
							signInEnvironment, sessionInformationHolder,
							message)) {
						// Each entry of the returned session information is registered as a topic
						// on the session context under its own key.
						for (Iterator iterator = ((HashMap<String, ?>) sessionInformationHolder.value)
								.keySet().iterator(); iterator.hasNext();) {
							String key = (String) iterator.next();
							sessions[i].getContext().registerTopic(key,
									((HashMap<String, ?>) sessionInformationHolder.value)
											.get(key), 1);
						}
					} else {
						throw new Exception((String) message.value);
					}
				}
			}

			// Exchange data between the source and target sessions
			SysDataExchangeHelper.exchange(sessions[0], sessions[1], null);
			for (int i = 0; i < 2; i++) {
				if (sessions[i] != null && isTempSession[i]) {
					try {
						VariantHolder sessionInformationHolder = new VariantHolder();
						((Registry) new RMIProxy(sessions[i])
								.newStub(Registry.class)).signOut(
								sessionInformationHolder, message);
						sessions[i].close(true);
						sessions[i] = null;
					} catch (Exception ex) {
						// ignore
					}
				}
			}
		} catch (Throwable ex) {
			// Sign-out is skipped here; closing is attempted for each temporary session and its
			// own errors are swallowed so the original message still reaches the log.
			for (int i = 0; i < 2; i++) {
				if (sessions[i] != null && isTempSession[i]) {
					try {
						sessions[i].close(true);
					} catch (Throwable ex2) {
						// ignore
					}
					sessions[i] = null;
				}
			}
			getOwner().log(ex.getMessage(), false);
		}
	}
}
