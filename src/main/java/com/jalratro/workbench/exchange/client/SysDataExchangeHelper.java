/*
 * Runs one data exchange between two sessions through remote SysParameter and SysDataExchange
 * stubs built with RMIProxy. One session must read OFFLINE as false and is treated as central; the
 * other must read it as true and is the sub-system. The steps run in a fixed order: start on
 * central with an environment from the sub-system, move central's pending records down to the
 * sub-system, push the sub-system's pending records up to central, apply central's clean-up list
 * to the sub-system, then complete on central with flags saying which directions had records. Each
 * remote call signals failure by returning false with text in the shared msg holder, which is
 * rethrown, so the run stops at the first failed step.
 */
package com.jalratro.workbench.exchange.client;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.Session;
import com.jalratro.workbench.config.intf.SysParameter;
import com.jalratro.workbench.exchange.intf.SysDataExchange;
import com.jalratro.workbench.types.BoolStr;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SysDataExchangeHelper {
	private static ResourceBundle resources = ResourceBundle
			.getBundle(SysDataExchangeHelper.class.getPackage().getName()
					+ ".Res");

	/**
	 * Receives progress text. Every call in exchange is guarded by a null check, so passing null
	 * runs the exchange without messages.
	 */
	public static interface Stepper {
		void stepInto(String message);
	}

	/**
	 * session and session2 may come in either order; their roles are resolved from each one's
	 * OFFLINE parameter.
	 */
	public static void exchange(Session session, Session session2,
			Stepper stepper) throws Exception {

		VariantHolder msg = new VariantHolder();
		SysParameter sysParameter1 = (SysParameter) new RMIProxy(session)
				.newStub(SysParameter.class);
		boolean isCentral = !BoolStr.getBoolean(sysParameter1
				.getValue("OFFLINE"));
		SysParameter sysParameter2 = (SysParameter) new RMIProxy(session2)
				.newStub(SysParameter.class);
		boolean isCentral2 = !BoolStr.getBoolean(sysParameter2
				.getValue("OFFLINE"));
		Session centralSession;
		Session subSession;
		SysParameter subSysParameter;
		// Two centrals or two sub-systems fall to the else branch and are rejected before any
		// exchange call.
		if (isCentral && !isCentral2) {
			centralSession = session;
			subSession = session2;
			subSysParameter = sysParameter2;
		} else if (!isCentral && isCentral2) {
			centralSession = session2;
			subSession = session;
			subSysParameter = sysParameter1;
		} else {
			throw new Exception(
					resources
							.getString("MSG_DATA_EXCHANGE_MUST_BE_PROCESSED_BETWEEN_CENTER_AND_SUB_SYSTEM"));
		}

		// SESSION_NAME from the session context names each side in progress messages; a generic
		// bundle text is used when it is unset.
		String centralName = (String) centralSession.getContext().getTopic(
				"SESSION_NAME");
		if (centralName == null) {
			centralName = resources.getString("MSG_CENTER_SYSTEM");
		}

		String subName = (String) subSession.getContext().getTopic(
				"SESSION_NAME");
		if (subName == null) {
			subName = resources.getString("MSG_SUB_SYSTEM");
		}

		SysDataExchange centralDataExch = (SysDataExchange) new RMIProxy(
				centralSession).newStub(SysDataExchange.class);
		SysDataExchange subDataExch = (SysDataExchange) new RMIProxy(subSession)
				.newStub(SysDataExchange.class);
		// Every exchange call on both sides is keyed by the sub-system's SYSTEM_ID.
		String subSystemId = subSysParameter.getValue("SYSTEM_ID");

		// One holder serves both start and completion; its map is cleared before each phase, and
		// the sub-system fills it before central receives it.
		VariantHolder environment = new VariantHolder();
		environment.value = new HashMap();

		VariantHolder varHolder = new VariantHolder();
		if (stepper != null) {
			stepper.stepInto(resources
					.getString("MSG_DATA_EXCHANGE_START"));
		}
		((HashMap) environment.value).clear();
		if (!subDataExch.prepareStartEnvironment(environment, msg)) {
			throw new Exception((String) msg.value);
		}
		if (!centralDataExch.start(subSystemId, (HashMap) environment.value,
				msg)) {
			throw new Exception((String) msg.value);
		}

		if (stepper != null) {
			stepper.stepInto(MessageFormat.format(resources
					.getString("MSG_DATA_EXCHANGE_FETCHING_DOWNLOAD_LIST"),
					centralName));
		}
		// The list arrives in varHolder as an ArrayList of two-element arrays: the exchange type
		// string and a RecordSet of pending records.
		if (!centralDataExch.getDownloadList(subSystemId, varHolder, msg)) {
			throw new Exception((String) msg.value);
		}

		// Set once any downloaded record has been handled; it is sent to central as DEX_TYPE.D at
		// completion.
		boolean flag = false;
		VariantHolder datHolder = new VariantHolder();
		// varHolder3 receives a key string from download; varHolder4 being non-null keeps a
		// record's O loop running. Both are reused across records and reset per record.
		VariantHolder varHolder3 = new VariantHolder();
		VariantHolder varHolder4 = new VariantHolder();

		ArrayList list = (ArrayList) varHolder.value;
		for (int i = 0; i < list.size(); i++) {
			String extType = (String) ((Object[]) list.get(i))[0];
			RecordSet dataSet = (RecordSet) ((Object[]) list.get(i))[1];
			for (int j = 0; j < dataSet.recordCount(); j++) {
				datHolder.value = null;
				varHolder3.value = null;

				// UPD_TYPE picks the action: O copies the record down, D removes it on the
				// sub-system, and any other value is only marked complete.
				String string = dataSet.getRecord(j).getField("UPD_TYPE")
						.getString();

				if (string.equals("O")) {
					varHolder4.value = null;
					// Repeats download and upload for one record while download leaves varHolder4
					// non-null. The key in varHolder3 goes to upload only on the final round, when
					// varHolder4 is null.
					do {
						if (stepper != null) {
							stepper.stepInto(MessageFormat.format(resources
									.getString("MSG_DATA_EXCHANGE_DOWNLOADING"),
									centralName, extType));
						}
						if (!centralDataExch.download(subSystemId, extType,
								dataSet.getRecord(j), datHolder, varHolder3,
								varHolder4, msg)) {
							throw new Exception((String) msg.value);
						}

						if (stepper != null) {
							stepper.stepInto(MessageFormat.format(resources
									.getString("MSG_DATA_EXCHANGE_UPLOADING"),
									subName, extType));
						}
						if (!subDataExch.upload(
								subSystemId,
								extType,
								dataSet.getRecord(j),
								datHolder.value,
								(varHolder4.value == null ? (String) varHolder3.value : null),
								msg)) {
							throw new Exception((String) msg.value);
						}
						// The loop ends here with varHolder3 kept, so the downloadComplete after
						// the branch receives the final key.
						if (varHolder4.value == null) {
							break;
						}
						// On an intermediate round that returned a key, central is told that part
						// is done. The key is written into the record's FROM_KEY, so the next
						// download call sees it, and is then cleared.
						if (varHolder3.value != null) {
							if (!centralDataExch.downloadComplete(subSystemId,
									extType, dataSet.getRecord(j),
									(String) varHolder3.value, msg)) {
								throw new Exception((String) msg.value);
							}
							dataSet.getRecord(j).getField("FROM_KEY")
									.setString((String) varHolder3.value);
							varHolder3.value = null;
						}
					} while (true);
				}

				else if (string.equals("D")) {
					if (stepper != null) {
						stepper.stepInto(MessageFormat.format(resources
								.getString("MSG_DATA_EXCHANGE_REMOVING"),
								subName, extType));
					}
					if (!subDataExch.remove(subSystemId, extType,
							dataSet.getRecord(j), msg)) {
						throw new Exception((String) msg.value);
					}
				}

				if (stepper != null) {
					stepper.stepInto(MessageFormat.format(resources
							.getString("MSG_DATA_EXCHANGE_DOWNLOADED_MARKING"),
							centralName, extType));
				}
				// Runs for every record whatever its UPD_TYPE. For O it passes the last key; for
				// other types varHolder3 is still null from the reset at the top.
				if (!centralDataExch.downloadComplete(subSystemId, extType,
						dataSet.getRecord(j), (String) varHolder3.value, msg)) {
					throw new Exception((String) msg.value);
				}
				flag = true;
			}
		}
		if (stepper != null) {
			stepper.stepInto(MessageFormat.format(resources
					.getString("MSG_DATA_EXCHANGE_FETCHING_UPLOAD_LIST"),
					centralName));
		}
		// The upload list reuses varHolder and has the same shape as the download list.
		if (!centralDataExch.getUploadList(subSystemId, varHolder, msg)) {
			throw new Exception((String) msg.value);
		}

		// Becomes DEX_TYPE.U at completion.
		boolean flag3 = false;
		list = (ArrayList) varHolder.value;
		for (int i = 0; i < list.size(); i++) {
			String extType = (String) ((Object[]) list.get(i))[0];
			RecordSet dataSet = (RecordSet) ((Object[]) list.get(i))[1];
			for (int j = 0; j < dataSet.recordCount(); j++) {
				String sqlSentence = dataSet.getRecord(j).getField("UPD_TYPE")
						.getString();

				datHolder.value = null;
				varHolder3.value = null;

				// Mirrors the download loop with the sides swapped. It loops only on varHolder4,
				// never writes FROM_KEY and makes no downloadComplete call.
				if (sqlSentence.equals("O")) {
					varHolder4.value = null;
					do {
						if (stepper != null) {
							stepper.stepInto(MessageFormat.format(resources
									.getString("MSG_DATA_EXCHANGE_DOWNLOADING"),
									subName, extType));
						}
						if (!subDataExch.download(
								subSystemId,
								extType,
								dataSet.getRecord(j),
								datHolder,
								varHolder3,
								varHolder4,
								msg)) {
							throw new Exception((String) msg.value);
						}

						if (stepper != null) {
							stepper.stepInto(MessageFormat.format(resources
									.getString("MSG_DATA_EXCHANGE_UPLOADING"),
									centralName, extType));
						}
						if (!centralDataExch.upload(
								subSystemId,
								extType,
								dataSet.getRecord(j),
								datHolder.value,
								(varHolder4.value == null ? (String) varHolder3.value : null),
								msg)) {
							throw new Exception((String) msg.value);
						}
					} while (varHolder4.value != null);
				}

				else if (sqlSentence.equals("D")) {
					if (stepper != null) {
						stepper.stepInto(MessageFormat.format(resources
								.getString("MSG_DATA_EXCHANGE_REMOVING"),
								centralName, extType));
					}

					if (!centralDataExch.remove(subSystemId, extType,
							dataSet.getRecord(j), msg)) {
						throw new Exception((String) msg.value);
					}
				}
				// Set for every record, including those whose UPD_TYPE is neither O nor D and
				// which trigger no call.
				flag3 = true;
			}
		}
		if (stepper != null) {
			stepper.stepInto(MessageFormat.format(resources
					.getString("MSG_DATA_EXCHANGE_FETCHING_CLEAN_UP_LIST"),
					centralName));
		}
		// Each clean-up record is passed to the sub-system's clean; this phase sets no flag.
		if (!centralDataExch.getCleanList(subSystemId, varHolder, msg)) {
			throw new Exception((String) msg.value);
		}

		list = (ArrayList) varHolder.value;
		for (int i = 0; i < list.size(); i++) {
			String extType = (String) ((Object[]) list.get(i))[0];
			RecordSet dataSet = (RecordSet) ((Object[]) list.get(i))[1];
			for (int j = 0; j < dataSet.recordCount(); j++) {
				if (stepper != null) {
					stepper.stepInto(MessageFormat.format(resources
							.getString("MSG_DATA_EXCHANGE_CLEANING_UP"),
							subName, extType));
				}
				if (!subDataExch.clean(subSystemId, extType,
						dataSet.getRecord(j), msg)) {
					throw new Exception((String) msg.value);
				}
			}
		}

		if (stepper != null) {
			stepper.stepInto(MessageFormat.format(
					resources.getString("MSG_DATA_EXCHANGE_COMPLETE"),
					centralName));
		}
		((HashMap) environment.value).clear();
		// The completion map starts from what the sub-system supplies. The three puts that follow
		// replace any entries it gave under the same keys, and U is always TRUE.
		if (!subDataExch.prepareCompleteEnvironment(environment, msg)) {
			throw new Exception((String) msg.value);
		}
		((HashMap) environment.value).put("DEX_TYPE.D", Boolean.valueOf(flag));
		((HashMap) environment.value).put("DEX_TYPE.U", Boolean.valueOf(flag3));
		((HashMap) environment.value).put("U", Boolean.TRUE);
		if (!centralDataExch.complete(subSystemId, (HashMap) environment.value,
				msg)) {
			throw new Exception((String) msg.value);
		}

		// Sent only after central's complete has succeeded.
		if (stepper != null) {
			stepper.stepInto(resources.getString("MSG_DATA_EXCHANGE_DONE"));
		}
	}
}
