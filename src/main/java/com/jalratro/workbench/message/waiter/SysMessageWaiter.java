/*
 * Stores, reads and sends internal messages. Each message is a row in SYS_MSG, and its recipients
 * are rows in SYS_MSG_RCVR. Every method takes its connection from TxUnit, so all statements run
 * in the caller's transaction, and the write methods call TxUnit.setRollback when they fail. A
 * message is addressed by a two-element key array holding a BigDecimal unit id and a BigDecimal
 * message id. Attachment bytes live either in the ATTACHMENT column or in a file under
 * BLOB_FILE_PATH whose name is built from the key, chosen by the BLOB_SAVING_MODE parameter.
 * Templates in SYS_MTP produce system messages, which send marks as sent and passes to
 * SysMessageDispatcherHome for each recipient.
 */
package com.jalratro.workbench.message.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageDispatcherHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SysMessageWaiter implements SysMessageHome {
	/**
	 * messageQuery has no WHERE clause; every caller appends one. Its inner joins drop a message
	 * whose unit, sender or domain row is missing, and a unit with several SYS_DOMAIN rows yields
	 * one row per domain. The LEFT OUTER JOIN keeps messages with no MTP_ID, which get null MODULE
	 * and METHOD. recipientQuery returns one row per recipient together with that person's code
	 * and name.
	 */
	private static final String
		messageQuery = "SELECT " +
				"A1.UNIT_ID, A2.UNIT_CODE, A4.DOMAIN_ID, A2.UNIT_NAME, A1.MSG_ID, " +
				"A1.SNDR_ID, A3.PRSNL_CODE AS SNDR_CODE, A3.FULL_NAME AS SNDR_NAME, " +
				"A1.MSG_SRC, A1.MSG_SCP, A1.TITLE, A1.CONTENT, A1.DETAIL, " +
				"A1.MTP_ID, A5.MODULE, A5.METHOD, A1.PARM_STR, " +
				"A1.SENT, A1.SENT_TIME, $DATEVALUE$(A1.SENT_TIME) AS SENT_DATE " +
			"FROM (((SYS_MSG A1 " +
				"INNER JOIN SYS_UNIT A2 ON (A1.UNIT_ID = A2.UNIT_ID)) " +
				"INNER JOIN SYS_PRSNL A3 ON (A1.SNDR_ID = A3.PRSNL_ID)) " +
				"INNER JOIN SYS_DOMAIN A4 ON (A1.UNIT_ID = A4.UNIT_ID)) " +
				"LEFT OUTER JOIN SYS_MTP A5 ON (A1.MTP_ID = A5.MTP_ID)",
		recipientQuery = "SELECT " +
				"B1.RCVR_ID, B2.PRSNL_CODE AS RCVR_CODE, B2.FULL_NAME AS RCVR_NAME, " +
				"B1.READ_MARK " +
			"FROM SYS_MSG_RCVR B1 " +
				"INNER JOIN SYS_PRSNL B2 ON (B1.RCVR_ID = B2.PRSNL_ID)";

	/**
	 * Attachments are columns of the SYS_MSG row itself, not a separate table. The name-only query
	 * leaves out the ATTACHMENT bytes and is used when the bytes come from a file or are not
	 * needed.
	 */
	private static final String
		attachmentQuery = "SELECT A.ATHM_TYPE, A.ATHM_FILE_NAME, A.ATTACHMENT FROM SYS_MSG A",
		attachmentNameQuery = "SELECT A.ATHM_TYPE, A.ATHM_FILE_NAME FROM SYS_MSG A";

	/**
	 * Bundle named Res in this class's package; send uses it for its failure text.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(
			SysMessageWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Fills column layouts without rows: slot 0 gets the message layout and slot 1 the recipient
	 * layout. A caller can pass an array with a null slot to skip that layout.
	 */
	public boolean getStructure(VariantHolder<Object> structures,
			VariantHolder<String> error) {
		try {
			// When the caller supplies no array, two empty transient sets are created and handed
			// back through the holder.
			if (structures.value == null) {
				structures.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };
			}

			RecordSet messageSet = ((RecordSet[]) structures.value)[0];
			RecordSet recipientSet = ((RecordSet[]) structures.value)[1];
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			if (messageSet != null) {
				// WHERE 1 = 2 matches no row, so loadFromResultSet takes only the column metadata.
				statement.prepare(messageQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						messageSet);
			}

			if (recipientSet != null) {
				statement.prepare(recipientQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						recipientSet);
			}

			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Loads one message that has not been soft-deleted. Slot 0 gets the message, slot 1 its
	 * recipients and an optional slot 2 its attachment. A null result only tests whether the
	 * message exists. A missing message returns false with error set, while any exception is
	 * rethrown as RemoteException.
	 */
	public boolean get(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			BigDecimal msgId = (BigDecimal) ((Object[]) key)[1];

			if (result != null) {
				if (result.value == null) {
					result.value = new RecordSet[] { new TransientRecordSet(),
							new TransientRecordSet(), new TransientRecordSet() };
				}
			}

			RecordSet messageSet = (result != null ? ((RecordSet[]) result.value)[0]
					: null);
			RecordSet recipientSet = (result != null ? ((RecordSet[]) result.value)[1]
					: null);
			// The length check lets callers pass a two-slot array and skip all attachment queries.
			RecordSet attachmentSet = (result != null && ((RecordSet[]) result.value).length > 2 ? ((RecordSet[]) result.value)[2]
					: null);
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());

			// DELETED = 'F' hides messages that remove soft-deleted. The recipient query below has
			// no such filter.
			statement.prepare(messageQuery + " WHERE A1.UNIT_ID = :UNIT_ID "
					+ " AND A1.MSG_ID = :MSG_ID AND A1.DELETED = :DELETED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setBigDecimal("MSG_ID", msgId);
			statement.setString("DELETED", "F");

			ResultSet messageRs = statement.executeQuery();
			boolean found;

			if (messageSet != null) {
				RecordSetHelper.loadFromResultSet(messageRs, messageSet);
				found = messageSet.recordCount() > 0;
			} else {
				// With no message set, the first row alone decides found, and the cursor is closed
				// straight away.
				found = messageRs.next();
				messageRs.close();
			}

			if (found && recipientSet != null) {
				statement.prepare(recipientQuery
						+ " WHERE B1.UNIT_ID = :UNIT_ID AND B1.MSG_ID = :MSG_ID "
						);
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setBigDecimal("MSG_ID", msgId);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), recipientSet);
			}
			
			if (found && attachmentSet != null) {
				SysParameterHome parameterWaiter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
				String blobSavingMode = parameterWaiter.getValue("BLOB_SAVING_MODE");
				String blobFilePath = parameterWaiter.getValue("BLOB_FILE_PATH");
				// Loading the full attachment layout first gives the set an ATTACHMENT column even
				// when only the name query is appended after it.
				statement.prepare(attachmentQuery + " WHERE 1=2");
				RecordSetHelper
						.loadFromResultSet(statement.executeQuery(), attachmentSet);
				// In "FL" or "DF" mode the row is read without bytes, and the bytes are then taken
				// from the file.
				if (blobSavingMode != null
						&& (blobSavingMode.equals("FL") || blobSavingMode
								.equals("DF"))) {
					// Excludes ATHM_TYPE 'FILE' rows. These are appended by the last query in both
					// branches.
					statement
							.prepare(attachmentNameQuery
									+ " WHERE A.UNIT_ID = :UNIT_ID AND A.MSG_ID = :MSG_ID AND ATHM_TYPE <> :ATHM_TYPE");
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setBigDecimal("MSG_ID", msgId);
					statement.setString("ATHM_TYPE", "FILE");
					RecordSetHelper.appendFromResultSet(
							statement.executeQuery(), attachmentSet);
					// Only record 0 is checked, and the file is read only when its ATTACHMENT
					// field is still null after the row was appended.
					if (attachmentSet.recordCount() > 0
							&& attachmentSet.getRecord(0).getField("ATTACHMENT")
									.isNull()) {
						// For unit 3 and message 17 this gives "SYS_MSG.ATTACHMENT.3.17.file". add
						// and modify write the same name.
						String fileName = "SYS_MSG" + "."
								+ "ATTACHMENT" + "."
								+ unitId.toString() + "." + msgId.toString()
								+ "." + "file";
						// Appends the platform separator when the configured directory lacks one,
						// so "/data/blob" becomes "/data/blob/".
						if (blobFilePath != null && blobFilePath.length() > 0) {
							if (blobFilePath.charAt(blobFilePath.length() - 1) != File.separatorChar)
								blobFilePath += File.separator;
						}
						File f = null;
						FileInputStream fis = null;
						f = new File(blobFilePath + fileName);
						// A missing file is not an error; the ATTACHMENT field simply stays null.
						if (f != null && f.exists()) {
							fis = new FileInputStream(f);
							ByteArrayOutputStream baos = new ByteArrayOutputStream(
									1024);
							byte data[] = new byte[1024];
							int i = 0;
							// Copies the file in 1024-byte chunks until read returns -1 at end of
							// stream.
							while ((i = fis.read(data)) != -1) {
								baos.write(data, 0, i);
							}
							attachmentSet.getRecord(0).getField("ATTACHMENT")
									.setBinary(baos.toByteArray());
							fis.close();
							baos.close();
						}
					}
				} else {
					// In any other mode, including a missing parameter, the bytes come from the
					// ATTACHMENT column.
					statement
							.prepare(attachmentQuery
									+ " WHERE A.UNIT_ID = :UNIT_ID AND A.MSG_ID = :MSG_ID AND ATHM_TYPE <> :ATHM_TYPE");
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setBigDecimal("MSG_ID", msgId);
					statement.setString("ATHM_TYPE", "FILE");
					RecordSetHelper
							.appendFromResultSet(statement.executeQuery(), attachmentSet);
				}
				// 'FILE' rows are always appended without bytes, so a caller must use
				// downloadAttachment to get their content.
				statement.prepare(attachmentNameQuery
						+ " WHERE A.UNIT_ID = :UNIT_ID AND A.MSG_ID = :MSG_ID AND ATHM_TYPE = :ATHM_TYPE");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setBigDecimal("MSG_ID", msgId);
				statement.setString("ATHM_TYPE", "FILE");
				RecordSetHelper
						.appendFromResultSet(statement.executeQuery(), attachmentSet);
			}
			statement.close();

			// A missing message is reported through error and a false return, not by throwing.
			if (!found) {
				error.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("SYS_MSG"), msgId);
			}

			return found;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists the messages that the session user sent and has not deleted, after a permission check
	 * for SYS_MESSAGE. The caller must pass a RecordSet in result.value, because none is allocated
	 * here.
	 */
	public boolean list(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) {
		try {
			// A failed check becomes an exception, so the catch reports validate's text through
			// error.
			if (! ((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
					validate(null, "SYS_MESSAGE", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}

			// Given to composeSql with key. Each entry pairs a field name with a SQL expression
			// over the query's aliases. Recipient fields use SOME subqueries over SYS_MSG_RCVR,
			// because a message can have many recipients.
			HashMap map = new HashMap();
			map.put("SNDR_CODE", "A3.PRSNL_CODE");
			map.put("SNDR_NAME", "A3.FULL_NAME");
			map.put("RCVR_ID",
					"SOME(SELECT C1.RCVR_ID FROM SYS_MSG_RCVR C1 WHERE A1.UNIT_ID = C1.UNIT_ID AND A1.MSG_ID = C1.MSG_ID)");
			map.put("RCVR_CODE",
					"SOME(SELECT C2.PRSNL_CODE FROM SYS_MSG_RCVR C1 INNER JOIN SYS_PRSNL C2 ON (C1.RCVR_ID = C2.PRSNL_ID) WHERE A1.UNIT_ID = C1.UNIT_ID AND A1.MSG_ID = C1.MSG_ID)");
			map.put("RCVR_NAME",
					"SOME(SELECT C2.FULL_NAME FROM SYS_MSG_RCVR C1 INNER JOIN SYS_PRSNL C2 ON (C1.RCVR_ID = C2.PRSNL_ID) WHERE A1.UNIT_ID = C1.UNIT_ID AND A1.MSG_ID = C1.MSG_ID)");
			map.put("SENT_DATE", "$DATEVALUE$(A1.SENT_TIME)");
			map.put("MTP_ID", "A5.MTP_ID");

			RecordSet resultSet = (RecordSet) result.value;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			ProvideHelper.composeSql(statement, messageQuery,
					"A1.SNDR_ID = :SNDR_ID AND A1.DELETED = :DELETED ", "", "", "A1.SENT_TIME", key, map);

			statement.setString("DELETED", "F");
			// The sender id comes from the session's USER_ID topic, so one user never sees another
			// user's sent list here.
			statement.setBigDecimal("SNDR_ID",
					(BigDecimal) WaiterFactory.getSession().getContext().
					getTopic("USER_ID"));
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					resultSet);
			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Creates a draft message. A new MSG_ID is taken from SysRefNumberHome for the session's
	 * OWNER_ID. The message row is stamped with the current user as sender and SENT 'F', and is
	 * saved first. The optional attachment comes next and the recipients last. The new key is put
	 * into keys before any row is written.
	 */
	public boolean add(Object key, Object deltaSets,
			VariantHolder<Object> keys, VariantHolder<Object> sets,
			VariantHolder<String> error) {
		try {
			ResolveHelper helper = new ResolveHelper();

			helper.db = TxUnit.getConnection();
			helper.table = "SYS_MSG";
			helper.childTables = new String[] { "SYS_MSG_RCVR" };
			helper.option = 1;

			// OWNER_ID becomes the message's UNIT_ID, so a draft always belongs to the session's
			// owner unit and not to any unit given by the caller.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().
					getContext().getTopic("OWNER_ID");
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().
					getContext().getTopic("USER_ID");
			BigDecimal msgId = (BigDecimal) ((SysRefNumberHome) WaiterFactory
					.getWaiter(SysRefNumberHome.class)).fetch("MSG_ID",
					ownerId, 1);

			keys.value = new Object[2];
			((Object[]) keys.value)[0] = ownerId;
			((Object[]) keys.value)[1] = msgId;

			DeltaRecordSet messages = ((DeltaRecordSet[]) deltaSets)[0];
			DeltaRecordSet recipients = ((DeltaRecordSet[]) deltaSets)[1];
			DeltaRecordSet attachments = (((DeltaRecordSet[]) deltaSets).length > 2 ?
					((DeltaRecordSet[]) deltaSets)[2] : null);

			// Only new record 0 is stamped, so the message delta is expected to carry a single new
			// message.
			messages.getNewRecord(0).getField("SNDR_ID").setNumber(userId);
			messages.getNewRecord(0).getField("SENT").setString("F");

			HashMap map = new HashMap();
			map.put("UNIT_ID", ownerId);
			map.put("MSG_ID", msgId);

			// The same initValues map stays attached to the helper. The READ_MARK entry added
			// before the recipients are saved therefore joins DELETED for those rows.
			HashMap initValues = new HashMap();
			initValues.put("DELETED", "F");
			helper.initValues = initValues;
			// foreignKeyValues supplies UNIT_ID and MSG_ID to each save that reuses this helper,
			// including the attachment and recipient saves below.
			helper.foreignKeyValues = map;
			helper.save(messages);

			if (attachments != null) {
				SysParameterHome parameterWaiter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);

				// Each pass reads type and size from new record 0 but sets the state of record i.
				for (int i = 0; i < attachments.recordCount(); i++) {
					String athmType = attachments.getNewRecord(0).getField(
							"ATHM_TYPE").getString();
					if (athmType.equals("BMP")
							|| athmType.equals("GIF")
							|| athmType.equals("JPG")
							|| athmType.equals("PNG")) {
						// A missing or non-numeric IMAGE_ATTACHMENT_MAX_SIZE makes parseInt throw
						// NumberFormatException, which is swallowed. The limit stays 0, which
						// means no limit.
						int maxImageAttachmentSize = 0;

						try {
							maxImageAttachmentSize = Integer
									.parseInt(parameterWaiter.getValue("IMAGE_ATTACHMENT_MAX_SIZE"));
						} catch (NumberFormatException ne) {
						}
						// With a limit of 500000 and an 800000-byte PNG, ATHM_TYPE becomes "FILE",
						// and get will later return the row without bytes.
						if (maxImageAttachmentSize > 0
								&& maxImageAttachmentSize < attachments
										.getNewRecord(0).getField("ATTACHMENT")
										.getLength()) {
							attachments.getNewRecord(0).getField("ATHM_TYPE")
									.setString("FILE");
						}
					}
					attachments.setState(i, 2);
				}

				if (attachments.recordCount() > 0) {
					String blobSavingMode = parameterWaiter.getValue("BLOB_SAVING_MODE");
					String blobFilePath = parameterWaiter.getValue("BLOB_FILE_PATH");
					// In "FL" or "DF" mode the bytes of record 0 are written to the key-named file
					// before the row is saved. A null attachment writes no file.
					if (blobSavingMode != null
							&& (blobSavingMode.equals("FL") || blobSavingMode
									.equals("DF"))) {
						String fileName = "SYS_MSG" + "."
								+ "ATTACHMENT" + "."
								+ ownerId.toString() + "." + msgId.toString()
								+ "." + "file";
						if (blobFilePath != null && blobFilePath.length() > 0) {
							if (blobFilePath.charAt(blobFilePath.length() - 1) != File.separatorChar)
								blobFilePath += File.separator;
						}
						FileOutputStream fos = null;
						if (!attachments.getNewRecord(0).getField("ATTACHMENT").isNull()) {
							// FileOutputStream replaces any existing file of the same name, so a
							// newer attachment overwrites the file.
							fos = new FileOutputStream(blobFilePath + fileName);
							fos.write(attachments.getNewRecord(0).getField("ATTACHMENT").getBinary());
							fos.close();
						}
					}
					
					// The helper is reused for the attachment, which is saved against the same
					// SYS_MSG table with no child tables. In "FL" mode ATTACHMENT is omitted so
					// the bytes live only in the file; "DF" keeps them in both places.
					helper.table = "SYS_MSG";
					helper.option = 2;
					helper.childTables = null;
					helper.deletedMarks = null;
					if (blobSavingMode != null
							&& blobSavingMode.equals("FL")) {
							helper.omitFields = new String[] {"ATTACHMENT"};							
					}
					helper.save(attachments);		
				}				
			}

			// Recipients are saved last into SYS_MSG_RCVR and still pick up UNIT_ID and MSG_ID
			// from foreignKeyValues.
			helper.table = "SYS_MSG_RCVR";
			helper.childTables = null;
			initValues.put("READ_MARK", "F");
			helper.save(recipients);

			// The saved deltas are echoed back. Slot 2 is an empty delta set when no attachment
			// was sent.
			if (sets != null) {
				DeltaRecordSet[] outSets = { new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };

				RecordSetHelper.saveToDeltaRecordSet(messages, outSets[0]);
				RecordSetHelper.saveToDeltaRecordSet(recipients, outSets[1]);
				if (attachments != null)
					RecordSetHelper.saveToDeltaRecordSet(attachments, outSets[2]);
				sets.value = outSets;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Updates an existing draft under the caller's key, with no new id. omitFields keeps the key,
	 * sender, send time, source, scope, sent flag and deleted flag from being taken from the
	 * delta.
	 */
	public boolean modify(Object keyArray, Object deltaSets,
			VariantHolder<Object> keys, VariantHolder<Object> sets,
			VariantHolder<String> error) {
		keys.value = keyArray;

		BigDecimal unitId = (BigDecimal) ((Object[]) keyArray)[0];
		BigDecimal msgId = (BigDecimal) ((Object[]) keyArray)[1];

		try {
			DeltaRecordSet messages = ((DeltaRecordSet[]) deltaSets)[0];
			DeltaRecordSet recipients = ((DeltaRecordSet[]) deltaSets)[1];
			DeltaRecordSet attachments = (((DeltaRecordSet[]) deltaSets).length > 2 ? 
					((DeltaRecordSet[]) deltaSets)[2] : null);
			ResolveHelper helper = new ResolveHelper();

			helper.db = TxUnit.getConnection();
			helper.table = "SYS_MSG";
			helper.option = 4;
			helper.childTables = new String[] { "SYS_MSG_RCVR" };
			helper.omitFields = new String[] { "UNIT_ID", "MSG_ID", "SNDR_ID",
					"SENT_TIME", "MSG_SRC", "MSG_SCP", "SENT", "DELETED" };

			HashMap map = new HashMap();
			map.put("UNIT_ID", unitId);
			map.put("MSG_ID", msgId);
			helper.foreignKeyValues = map;
			helper.save(messages);

			// Attachments follow the same size rule and file handling as in add, with the file
			// named from the existing key.
			if (attachments != null) {
				SysParameterHome parameterWaiter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);

				for (int i = 0; i < attachments.recordCount(); i++) {
					String athmType = attachments.getNewRecord(0).getField(
							"ATHM_TYPE").getString();
					if (athmType.equals("BMP")
							|| athmType.equals("GIF")
							|| athmType.equals("JPG")
							|| athmType.equals("PNG")) {
						int maxImageAttachmentSize = 0;

						try {
							maxImageAttachmentSize = Integer
									.parseInt(parameterWaiter.getValue("IMAGE_ATTACHMENT_MAX_SIZE"));
						} catch (NumberFormatException ne) {
						}
						if (maxImageAttachmentSize > 0
								&& maxImageAttachmentSize < attachments
										.getNewRecord(0).getField("ATTACHMENT")
										.getLength()) {
							attachments.getNewRecord(0).getField("ATHM_TYPE")
									.setString("FILE");
						}
					}
					attachments.setState(i, 2);
				}

				if (attachments.recordCount() > 0) {
					String blobSavingMode = parameterWaiter.getValue("BLOB_SAVING_MODE");
					String blobFilePath = parameterWaiter.getValue("BLOB_FILE_PATH");
					if (blobSavingMode != null
							&& (blobSavingMode.equals("FL") || blobSavingMode
									.equals("DF"))) {
						String fileName = "SYS_MSG" + "."
								+ "ATTACHMENT" + "."
								+ unitId.toString() + "." + msgId.toString()
								+ "." + "file";
						if (blobFilePath != null && blobFilePath.length() > 0) {
							if (blobFilePath.charAt(blobFilePath.length() - 1) != File.separatorChar)
								blobFilePath += File.separator;
						}
						FileOutputStream fos = null;
						if (!attachments.getNewRecord(0).getField("ATTACHMENT").isNull()) {
							fos = new FileOutputStream(blobFilePath + fileName);
							fos.write(attachments.getNewRecord(0).getField("ATTACHMENT").getBinary());
							fos.close();
						}
					}
					
					helper.table = "SYS_MSG";
					helper.option = 2;
					helper.childTables = null;
					helper.deletedMarks = null;
					if (blobSavingMode != null
							&& blobSavingMode.equals("FL")) {
							helper.omitFields = new String[] {"ATTACHMENT"};							
					}
					helper.save(attachments);		
				}				
			}
			
			// A fresh initValues map gives new recipient rows an unread, undeleted start. Listing
			// READ_MARK and DELETED in omitFields keeps them out of the fields taken from the
			// delta, so clients cannot set them.
			helper.table = "SYS_MSG_RCVR";
			HashMap initValues = new HashMap();
			initValues.put("READ_MARK", "F");
			initValues.put("DELETED", "F");
			helper.initValues = initValues;
			helper.omitFields = new String[] { "READ_MARK", "DELETED" };
			helper.childTables = null;
			helper.save(recipients);

			if (sets != null) {
				DeltaRecordSet[] outSets = { new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };

				RecordSetHelper.saveToDeltaRecordSet(messages, outSets[0]);
				RecordSetHelper.saveToDeltaRecordSet(recipients, outSets[1]);
				if (attachments != null)
					RecordSetHelper.saveToDeltaRecordSet(attachments, outSets[2]);
				sets.value = outSets;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * A message already sent is only flagged DELETED 'T', so its recipient rows stay. When no sent
	 * row matches, as for a draft or an unknown key, removeByKey deletes the row and its
	 * SYS_MSG_RCVR children instead.
	 */
	public boolean remove(Object key, VariantHolder<String> error) {
		try {
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// The tab before WHERE only separates the SQL tokens.
			statement
					.prepare("UPDATE SYS_MSG SET DELETED = :DELETED\t"
							+ "WHERE UNIT_ID = :UNIT_ID AND MSG_ID = :MSG_ID AND SENT = :SENT");
			statement.setBigDecimal("UNIT_ID", (BigDecimal) ((Object[]) key)[0]);
			statement.setBigDecimal("MSG_ID", (BigDecimal) ((Object[]) key)[1]);
			statement.setString("SENT", "T");
			statement.setString("DELETED", "T");
			if (statement.executeUpdate() == 0) {
				ResolveHelper helper = new ResolveHelper();

				helper.db = TxUnit.getConnection();
				helper.table = "SYS_MSG";
				helper.childTables = new String[] { "SYS_MSG_RCVR" };
				HashMap map = new HashMap();
				map.put("UNIT_ID", (BigDecimal) ((Object[]) key)[0]);
				map.put("MSG_ID", (BigDecimal) ((Object[]) key)[1]);
				helper.foreignKeyValues = map;
				helper.removeByKey(key);
			}
			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Marks a draft as sent and stamps SENT_TIME with SysInformationHome.now(). It then reloads
	 * the message and passes it to the dispatcher for every recipient. The SENT = 'F' guard lets
	 * exactly one of several concurrent sends update the row.
	 */
	public boolean send(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) {
		try {
			SysInformationHome sysInformation = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());

			statement.prepare("UPDATE SYS_MSG "
					+ "SET SENT_TIME = :NEW_SENT_TIME, SENT = :NEW_SENT "
					+ "WHERE UNIT_ID = :UNIT_ID AND MSG_ID = :MSG_ID AND SENT = :SENT");
			statement.setBigDecimal("UNIT_ID", (BigDecimal) ((Object[]) key)[0]);
			statement.setBigDecimal("MSG_ID", (BigDecimal) ((Object[]) key)[1]);
			statement.setString("SENT", "F");
			statement.setTimestamp("NEW_SENT_TIME", new Timestamp(sysInformation
					.now().getTime()));
			statement.setString("NEW_SENT", "T");

			boolean confirmed = false;
			NamedStatement statement2 = null;

			// Retry the update a few times; stop early if the message is already marked as sent.
			for (int j = 0; j < 5; j++) {
				// Up to 5 attempts are made. An update count of 1 confirms the send. Otherwise the
				// method waits 50 ms, reads the current SENT value, and stops if it is already
				// true, which leaves confirmed false.
				if (statement.executeUpdate() == 1) {
					confirmed = true;
					break;
				}
				Thread.sleep(50);

				// The check statement is prepared once, on the first failed attempt, and reused
				// afterwards.
				if (statement2 == null) {
					statement2 = new NamedStatement(TxUnit.getConnection());
					statement2
							.prepare("SELECT SENT FROM SYS_MSG WHERE UNIT_ID = :UNIT_ID AND MSG_ID = :MSG_ID");
					statement2.setBigDecimal("UNIT_ID",
							(BigDecimal) ((Object[]) key)[0]);
					statement2.setBigDecimal("MSG_ID",
							(BigDecimal) ((Object[]) key)[1]);
				}
				ResultSet rs = statement2.executeQuery();
				if (rs.next()) {
					if (BoolStr.getBoolean(rs.getString("SENT"))) {
						rs.close();
						break;
					}
				}
				rs.close();
				Thread.sleep(50);
			}

			statement.close();

			if (statement2 != null)
				statement2.close();
			// An already-sent or missing message ends up here and fails with
			// MSG_MESSAGE_SENDING_FAILED, naming the message id from key[1].
			if (!confirmed) {
				throw new Exception(
						MessageFormat.format(resourceBundle.getString("MSG_MESSAGE_SENDING_FAILED"), 
								((Object[]) key)[1]).toString());
			}
			// The reload requests all three slots, so the dispatcher receives recipients and the
			// attachment as they stand after the update.
			SysMessageHome messageHome = (SysMessageHome) WaiterFactory
					.getWaiter(SysMessageHome.class);
			VariantHolder messageHolder = new VariantHolder();

			messageHolder.value = new RecordSet[] {
					new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };

			if (! messageHome.get(key, messageHolder, error)) {
				throw new Exception(error.value);
			}

			final RecordSet messages = ((RecordSet[]) messageHolder.value)[0];
			final RecordSet recipients = ((RecordSet[]) messageHolder.value)[1];
			final RecordSet attachments = ((RecordSet[]) messageHolder.value)[2];
			// Record 0 exists because get returned true. DOMAIN_ID is passed only for scope "U";
			// otherwise the dispatcher gets null.
			final String domainId = (messages.getRecord(0).getField("MSG_SCP")
					.getString().equals("U") ? messages
					.getRecord(0).getField("DOMAIN_ID").getString() : null);

			((Session) WaiterFactory.getSession()).launchClerk(new Runnable() {
				// The captured sets are final locals filled before the Runnable is handed to
				// launchClerk.
				public void run() {
					try {
						SysMessageDispatcherHome dispatcherHome = 
							(SysMessageDispatcherHome) WaiterFactory.getWaiter(
							SysMessageDispatcherHome.class);

						VariantHolder dispatchResult = new VariantHolder();
						VariantHolder dispatchError = new VariantHolder();

						// Every recipient code gets the same message and attachment sets. Dispatch
						// results and any exception are discarded, so they never affect send's
						// return value.
						for (int i = 0; i < recipients.recordCount(); i++) {
							dispatcherHome.dispatch( 
									recipients.getRecord(i).getField("RCVR_CODE").getString(), 
									domainId, new RecordSet[]{messages, attachments}, 
									false, dispatchResult, dispatchError);
						}
					} catch (Exception e) {
					}
				}
			});

			// The caller's result is refreshed only when it supplied a holder with a value.
			// Otherwise true is returned without another read.
			if (result != null && result.value != null) {
				return messageHome.get(key, result, error);
			} else {
				return true;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Builds an unsent system message from template mtpId, sent by Global.SA_ID with MSG_SRC "S".
	 * It does so only when at least one subscription matches, and then returns the new key;
	 * otherwise it writes nothing and returns null.
	 */
	public Object buildFromTemplet(String mtpId, BigDecimal unitId, 
			BigDecimal relUnitId, Object[] params, String parmStr)
			throws Exception {
		NamedStatement statement = new NamedStatement(
				TxUnit.getConnection());

		statement
				.prepare("SELECT TITLE, MSG_FMT, MSG_SCP FROM SYS_MTP WHERE MTP_ID = :MTP_ID");
		statement.setString("MTP_ID", mtpId);

		ResultSet mtpRs = statement.executeQuery();

		// An unknown template throws with the MSG_UNKNOWN_OBJECT sentence instead of returning
		// null.
		if (! mtpRs.next()) {
			throw new Exception(MessageFormat.format(DataModel.getDefault()
				.getSentence("MSG_UNKNOWN_OBJECT"),
				DataModel.getDefault().getCaption("SYS_MTP"), mtpId));
		}

		String title = mtpRs.getString("TITLE");
		String msgFmt = mtpRs.getString("MSG_FMT");
		String msgScp = mtpRs.getString("MSG_SCP");

		mtpRs.close();

		// Scope "U" limits subscriptions to OWNER_ID = unitId. A subscription matches on
		// LSND_UNIT_ID equal to Global.GLOBAL_ID or to relUnitId.
		statement.prepare("SELECT COUNT(*) AS CNT"
				+ " FROM SYS_MSG_SUBS"
				+ " WHERE MTP_ID = :MTP_ID " +
						(msgScp.equals("U")? " AND OWNER_ID = :OWNER_ID" : "")
				+ " AND LSND_UNIT_ID IN (" + Global.GLOBAL_ID + ", :REL_UNIT_ID)");
		statement.setString("MTP_ID", mtpId);
		if (msgScp.equals("U"))
			statement.setBigDecimal("OWNER_ID", unitId);
		statement.setBigDecimal("REL_UNIT_ID", relUnitId);

		ResultSet countRs = statement.executeQuery();
		boolean listExist = false;
		if (countRs.next()) {
			int result = countRs.getInt("CNT");
			if (result > 0)
				listExist = true;
		}
		
		if (listExist) {
			BigDecimal msgId = (BigDecimal) ((SysRefNumberHome) WaiterFactory
					.getWaiter(SysRefNumberHome.class)).fetch("MSG_ID",
					unitId, 1);
	
			statement.prepare("INSERT INTO SYS_MSG (UNIT_ID, MSG_ID, "
					+ "SNDR_ID, MSG_SRC, MSG_SCP, TITLE, CONTENT, MTP_ID, PARM_STR, "
					+ "SENT, DELETED)" + " VALUES (:UNIT_ID, :MSG_ID, "
					+ ":SNDR_ID, :MSG_SRC, :MSG_SCP, :TITLE, :CONTENT, :MTP_ID, :PARM_STR, "
					+ ":SENT, :DELETED)");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setBigDecimal("MSG_ID", msgId);
			statement.setBigDecimal("SNDR_ID", Global.SA_ID);
			statement.setString("MSG_SRC", "S");
			statement.setString("MSG_SCP", msgScp);
			statement.setString("TITLE", title);
			// MessageFormat fills the template: a format "Order {0} approved" with params {"A-12"}
			// gives "Order A-12 approved".
			statement.setString("CONTENT", MessageFormat.format(msgFmt, params));
			statement.setString("MTP_ID", mtpId);
			statement.setString("PARM_STR", parmStr);
			statement.setString("SENT", "F");
			statement.setString("DELETED", "F");
			statement.executeUpdate();
	
			// unitId and msgId are concatenated into the SQL as literals, while the filter values
			// are bound. DISTINCT gives a subscriber who matches under both GLOBAL_ID and
			// relUnitId a single recipient row.
			statement.prepare("INSERT INTO SYS_MSG_RCVR (UNIT_ID, MSG_ID, "
					+ "RCVR_ID, READ_MARK, DELETED) " 
					+ "SELECT DISTINCT " 
					+ unitId + " AS UNIT_ID, " 
					+ msgId + " AS MSG_ID, "
					+ "SUBR_ID AS RCVR_ID, '" + "F" 
					+ "' AS READ_MARK, '" + "F" + "' AS DELETED "
					+ "FROM SYS_MSG_SUBS "
					+ "WHERE MTP_ID = :MTP_ID " +
						(msgScp.equals("U")? " AND OWNER_ID = :OWNER_ID" : "") 
					+ " AND LSND_UNIT_ID IN (" + Global.GLOBAL_ID + ", :REL_UNIT_ID)");
			statement.setString("MTP_ID", mtpId);
			if (msgScp.equals("U"))
				statement.setBigDecimal("OWNER_ID", unitId);
			statement.setBigDecimal("REL_UNIT_ID", relUnitId);
			
			statement.executeUpdate();
			statement.close();
	
			return new Object[] { unitId, msgId };
		} else {
			statement.close();
			return null;
		}
	}
	
	/**
	 * Creates the same kind of template message without checking subscriptions. It always inserts,
	 * and returns the new key.
	 */
	public Object buildFromTempletByUser(String mtpId, BigDecimal unitId, 
			BigDecimal relUnitId, Object[] params, String parmStr)
			throws Exception {
		NamedStatement statement = new NamedStatement(
				TxUnit.getConnection());

		statement
				.prepare("SELECT TITLE, MSG_FMT, MSG_SCP FROM SYS_MTP WHERE MTP_ID = :MTP_ID");
		statement.setString("MTP_ID", mtpId);

		ResultSet mtpRs = statement.executeQuery();

		if (! mtpRs.next()) {
			throw new Exception(MessageFormat.format(DataModel.getDefault()
				.getSentence("MSG_UNKNOWN_OBJECT"),
				DataModel.getDefault().getCaption("SYS_MTP"), mtpId));
		}

		String title = mtpRs.getString("TITLE");
		String msgFmt = mtpRs.getString("MSG_FMT");
		String msgScp = mtpRs.getString("MSG_SCP");

		mtpRs.close();

		BigDecimal msgId = (BigDecimal) ((SysRefNumberHome) WaiterFactory
				.getWaiter(SysRefNumberHome.class)).fetch("MSG_ID",
				unitId, 1);

		statement.prepare("INSERT INTO SYS_MSG (UNIT_ID, MSG_ID, "
				+ "SNDR_ID, MSG_SRC, MSG_SCP, TITLE, CONTENT, MTP_ID, PARM_STR, "
				+ "SENT, DELETED)" + " VALUES (:UNIT_ID, :MSG_ID, "
				+ ":SNDR_ID, :MSG_SRC, :MSG_SCP, :TITLE, :CONTENT, :MTP_ID, :PARM_STR, "
				+ ":SENT, :DELETED)");
		statement.setBigDecimal("UNIT_ID", unitId);
		statement.setBigDecimal("MSG_ID", msgId);
		statement.setBigDecimal("SNDR_ID", Global.SA_ID);
		statement.setString("MSG_SRC", "S");
		statement.setString("MSG_SCP", msgScp);
		statement.setString("TITLE", title);
		statement.setString("CONTENT", MessageFormat.format(msgFmt, params));
		statement.setString("MTP_ID", mtpId);
		statement.setString("PARM_STR", parmStr);
		statement.setString("SENT", "F");
		statement.setString("DELETED", "F");
		statement.executeUpdate();

		statement.prepare("INSERT INTO SYS_MSG_RCVR (UNIT_ID, MSG_ID, "
				+ "RCVR_ID, READ_MARK, DELETED) " 
				+ "VALUES (:UNIT_ID, :MSG_ID, " 
				+ ":RCVR_ID, :READ_MARK, :DELETED)");
		statement.setBigDecimal("UNIT_ID", unitId);
		statement.setBigDecimal("MSG_ID", msgId);
		statement.setString("READ_MARK", "F");
		statement.setString("DELETED", "F");
		// relUnitId is stored directly as the only RCVR_ID.
		statement.setBigDecimal("RCVR_ID", relUnitId);
		statement.executeUpdate();
		statement.close();

		return new Object[] { unitId, msgId };
	}
	
	/**
	 * Builds a message from the template through the SysMessageHome waiter and sends it at once.
	 * Failures are printed to standard output, never thrown. The key is returned even when send
	 * fails, and null comes back when there were no subscribers or building threw.
	 */
	public Object broadcast(String mtpId, BigDecimal unitId, 
			BigDecimal relUnitId, Object[] params, String parmStr) {
		Object key = null;
		try {
			SysMessageHome messageHome = (SysMessageHome) WaiterFactory
					.getWaiter(SysMessageHome.class);

			key = messageHome.buildFromTemplet(mtpId, unitId, relUnitId, params, parmStr);

			if (key != null) {
				VariantHolder error = new VariantHolder();
				// A null result makes send skip its final reload of the message.
				if (! messageHome.send(key, null, error)) {
					System.out.println((String) error.value);
				}
			}
	
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return key;
	}
	
	/**
	 * Returns the attachment row of a message that has not been soft-deleted, with no filter on
	 * ATHM_TYPE, so this is how 'FILE' attachments get their bytes. A RecordSet is allocated when
	 * result.value is null.
	 */
	public boolean downloadAttachment(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			BigDecimal msgId = (BigDecimal) ((Object[]) key)[1];

			if (result.value == null) {
				result.value = new RecordSet();
			}

			RecordSet attachmentSet = (RecordSet) result.value;
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			SysParameterHome parameterWaiter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			String blobSavingMode = parameterWaiter.getValue("BLOB_SAVING_MODE");
			String blobFilePath = parameterWaiter.getValue("BLOB_FILE_PATH");

			if (blobSavingMode != null
					&& (blobSavingMode.equals("FL") || blobSavingMode
							.equals("DF"))) {
				// In "FL" or "DF" mode the empty full layout comes first so the name-only row has
				// an ATTACHMENT field to receive the file bytes.
				statement
						.prepare("SELECT A.ATHM_TYPE, A.ATHM_FILE_NAME, A.ATTACHMENT FROM SYS_MSG A WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), attachmentSet);

				statement
						.prepare("SELECT ATHM_TYPE, ATHM_FILE_NAME FROM SYS_MSG"
								+ " WHERE UNIT_ID = :UNIT_ID AND MSG_ID = :MSG_ID"
								+ " AND DELETED = :DELETED");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setBigDecimal("MSG_ID", msgId);
				statement.setString("DELETED", "F");
				RecordSetHelper
						.appendFromResultSet(statement.executeQuery(), attachmentSet);
				if (attachmentSet.recordCount() > 0
						&& blobSavingMode != null
						&& (blobSavingMode.equals("FL") || blobSavingMode
								.equals("DF"))) {
					String fileName = "SYS_MSG" + "."
							+ "ATTACHMENT" + "."
							+ unitId.toString() + "." + msgId.toString()
							+ "." + "file";
					if (blobFilePath != null && blobFilePath.length() > 0) {
						if (blobFilePath.charAt(blobFilePath.length() - 1) != File.separatorChar)
							blobFilePath += File.separator;
					}
					File f = null;
					FileInputStream fis = null;
					f = new File(blobFilePath + fileName);
					// As in get, a missing file leaves ATTACHMENT null without error.
					if (f != null && f.exists()) {
						fis = new FileInputStream(f);
						ByteArrayOutputStream baos = new ByteArrayOutputStream(
								1024);
						byte data[] = new byte[1024];
						int i = 0;
						while ((i = fis.read(data)) != -1) {
							baos.write(data, 0, i);
						}
						attachmentSet.getRecord(0).getField("ATTACHMENT")
								.setBinary(baos.toByteArray());
						fis.close();
						baos.close();
					}
				}
			} else {
				// In other modes one query loads the row with the bytes taken from the column.
				statement
						.prepare("SELECT ATHM_TYPE, ATHM_FILE_NAME, ATTACHMENT FROM SYS_MSG"
								+ " WHERE UNIT_ID = :UNIT_ID AND MSG_ID = :MSG_ID"
								+ " AND DELETED = :DELETED");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setBigDecimal("MSG_ID", msgId);
				statement.setString("DELETED", "F");
				RecordSetHelper
						.loadFromResultSet(statement.executeQuery(), attachmentSet);
			}

			// Zero rows, meaning an unknown or deleted message, sets MSG_UNKNOWN_OBJECT in error
			// and returns false.
			boolean found = attachmentSet.recordCount() > 0;

			if (!found) {
				error.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("SYS_MSG"), msgId);
			}
			
			statement.close();
			
			return found;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}
}
