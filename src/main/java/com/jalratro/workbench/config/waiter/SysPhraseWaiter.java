package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.ThreadLocale;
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
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysPhraseHome;
import com.jalratro.workbench.config.types.LanguageCode;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves phrase types (SYS_PHRASE), their ordered lines (SYS_PHRASE_DTL) and per-language line
 * texts (SYS_PHRASE_DTL_L). Every write also registers SYS_PHRASE for download.
 */
public class SysPhraseWaiter implements SysPhraseHome {
	private static final String phraseQuery =
		"SELECT PH_TYPE, DESCRIPTION FROM SYS_PHRASE";
	private static final String phraseDetailQuery =
		"SELECT LINE_NUM, PHRASE FROM SYS_PHRASE_DTL";

	/**
	 * Get the structure for phrase.
	 * @param structureHolder in/out, cannot be <tt>null</tt>. If its value is
	 * <tt>null</tt>, an array with two new <code>RecordSet</code> is created.
	 * The record sets of the array receive the following fields
	 *
     * <table>
     *   <tr>
     *     <th align="left" bgcolor="#EEEEEE">
     *       Structure of array element 0
     *     </th>
     *   </tr>
     *   <tr>
     *     <td>
     *       <table>
     *         <tr bgcolor="#EEEEFF">
     *           <th align="left">
     *             Name
     *           </th>
     *           <th align="left">
     *             Description
     *           </th>
     *         </tr>
     *         <tr>
     *           <td align="left" valign="top">
     *             PH_TYPE
     *           </td>
     *           <td align="left" valign="top">
     *             Phrase type
     *           </td>
     *         </tr>
     *         <tr>
     *           <td align="left" valign="top">
     *             DESCRIPTION
     *           </td>
     *           <td align="left" valign="top">
     *             Phrase type description
     *           </td>
     *         </tr>
     *       </table>
     *     </td>
     *   </tr>
     *   <tr>
     *     <th align="left" bgcolor="#EEEEEE">
     *       Structure of array element 1
     *     </th>
     *   </tr>
     *   <tr>
     *     <td>
     *       <table>
     *         <tr bgcolor="#EEEEFF">
     *           <th align="left">
     *             Name
     *           </th>
     *           <th align="left">
     *             Description
     *           </th>
     *         </tr>
     *         <tr>
     *           <td align="left" valign="top">
     *             LINE_NUM
     *           </td>
     *           <td align="left" valign="top">
     *             Phrase detail line number
     *           </td>
     *         </tr>
     *         <tr>
     *           <td align="left" valign="top">
     *             PHRASE
     *           </td>
     *           <td align="left" valign="top">
     *             Phrase detail
     *           </td>
     *         </tr>
     *       </table>
     *     </td>
     *   </tr>
     * </table>
	 *
	 * An array element that is <tt>null</tt> is skipped
	 * @param messageHolder out, receives the error message in case of error
	 * @return true if no error is detected
	 */
	public boolean getStructure(VariantHolder<Object> structureHolder,
		VariantHolder<String> messageHolder) {
		try {
			if (structureHolder.value == null)
				structureHolder.value = new RecordSet[] {new TransientRecordSet(),
					new TransientRecordSet()};
			// structureHolder must be non-null, and a value supplied by the caller must be a
			// RecordSet array with at least two elements.
			RecordSet recordSet0 = ((RecordSet[])structureHolder.value)[0];
			RecordSet recordSet1 = ((RecordSet[])structureHolder.value)[1];

            NamedStatement query = new NamedStatement(TxUnit.getConnection());
            // PH_TYPE <> PH_TYPE is never true, not even for nulls, so the query yields the
            // columns with no rows. This is what loads the empty structure.
            query.prepare(phraseQuery + " WHERE PH_TYPE <> PH_TYPE");
            ResultSet preRecord = query.executeQuery();
            if (recordSet0 != null)
            	RecordSetHelper.loadFromResultSet(preRecord, recordSet0);

            if (recordSet1 != null) {
                // The same statement is re-prepared for the detail and closed once at the end.
                query.prepare(phraseDetailQuery + " WHERE LINE_NUM <> LINE_NUM");
                RecordSetHelper.loadFromResultSet(query.executeQuery(),
                	recordSet1);
            }

            query.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			return false;
		}

		return true;
	}

	/**
	 * Get a SysPhrase by primary key.
	 * @param primaryKeyValue, a <code>String</code> which is the primary key
	 * value of the phrase to be retrieved
	 * @param samplerHolder in/out,
	 * can be <tt>null</tt>, in which case only the existence is checked. If
	 * not <tt>null</tt> and its value is <tt>null</tt>, an array with two new
	 * <code>RecordSet</code> is created; otherwise its value must be such an
	 * array. The first RecordSet receives the resultset of the master and the
	 * second receives the resultset of the detail.
	 * @param messageHolder out, receives a message if the phrase is not found
	 * @return true if the phrase is found
	 * @throws RemoteException if an error occurs
	 */
	public boolean get(Object primaryKeyValue,
        VariantHolder<Object> samplerHolder, VariantHolder<String> messageHolder)
    throws RemoteException {
        try {
        	String phType = (String)primaryKeyValue;

        	// A null holder checks existence only, and no detail is loaded.
        	if (samplerHolder != null && samplerHolder.value == null)
        		samplerHolder.value = new RecordSet[] {new TransientRecordSet(),
        			new TransientRecordSet()};
            RecordSet recordSet0 = samplerHolder != null?
            	((RecordSet[])samplerHolder.value)[0]: null;
            RecordSet recordSet1 = samplerHolder != null?
            	((RecordSet[])samplerHolder.value)[1]: null;

            NamedStatement query = new NamedStatement(TxUnit.getConnection());
            query.prepare(phraseQuery + " WHERE PH_TYPE = :PH_TYPE");
            query.setString("PH_TYPE", phType);
            ResultSet preRecord = query.executeQuery();
            boolean gotOne;
            if (recordSet0 != null) {
            	RecordSetHelper.loadFromResultSet(preRecord, recordSet0);
            	gotOne = recordSet0.recordCount() > 0;
            } else {
            	gotOne = preRecord.next();
            	preRecord.close();
            }

            // The detail is loaded whether or not the master was found, since gotOne reflects the
            // master only.
            if (recordSet1 != null) {
				query.prepare(phraseDetailQuery
					+ " WHERE PH_TYPE = :PH_TYPE ORDER BY LINE_NUM");
				query.setString("PH_TYPE", phType);
				RecordSetHelper.loadFromResultSet(query.executeQuery(),
					recordSet1);
            }
            if (!gotOne) {
                String action = DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT");
                String object = DataModel.getDefault().getCaption("SYS_PHRASE");
                // messageHolder must be non-null whenever the phrase type may be missing.
                messageHolder.value = MessageFormat.format(action, new Object[] {
                    object, phType});
            }
            query.close();

            return gotOne;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
	}

	/**
	 * List all the phrases in a database table.
	 * @param samplerHolder the sampler passed to
	 * <code>ProvideHelper.composeSql()</code> to compose the query
	 * @param recordHolder in/out, a <code>RecordSet</code> which receives the
	 * following columns
	 *
     * <table>
     *   <tr bgcolor="#EEEEFF">
     *     <th align="left">
     *       Name
     *     </th>
     *     <th align="left">
     *       Description
     *     </th>
     *   </tr>
     *   <tr>
     *     <td align="left" valign="top">
     *       PH_TYPE
     *     </td>
     *     <td align="left" valign="top">
     *       Phrase type
     *     </td>
     *   </tr>
     *   <tr>
     *     <td align="left" valign="top">
     *       DESCRIPTION
     *     </td>
     *     <td align="left" valign="top">
     *       Description
     *     </td>
     *   </tr>
     * </table>
	 *
	 * @param messageHolder out, receives the error message in case of error
	 * @return true if no error occurs
	 */
	public boolean list(Object samplerHolder,
		VariantHolder<Object> recordHolder, VariantHolder<String> messageHolder) {
		try {
			RecordSet recordSet = (RecordSet)recordHolder.value;

			NamedStatement query = new NamedStatement(TxUnit.getConnection());
			// The filter is composed from the caller's sampler by ProvideHelper.
			ProvideHelper.composeSql(query, phraseQuery, "", "", "", "PH_TYPE",
				samplerHolder, null);
			RecordSetHelper.loadFromResultSet(query.executeQuery(), recordSet);
			query.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
		    return false;
		}

		return true;
	}

	/**
	 * Flush or save the phrases of the phrase table.
	 * @param deltaSet a <code>DeltaRecordSet</code> which is the delta set to be
	 * flushed
	 * @param samplerHolder out, its value is cleared
	 * @param messageHolder out, receives the error message in case of error
	 * @return true if no error occurs
	 */
	public boolean flush(Object deltaSet,
		VariantHolder<Object> samplerHolder,
		VariantHolder<String> messageHolder) {
		try {
			//Validate update authorities, each kind once (1: added, 2: updated, 3: deleted)
			DeltaRecordSet recordSet = (DeltaRecordSet)deltaSet;
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			boolean addingChecked = false;
			boolean modifyingChecked = false;
			boolean deletingChecked = false;
			for (int i = 0; i < recordSet.recordCount(); i++) {
				// Each permission is validated once, at the first row in that state. All checks
				// run before any row is saved, and a refusal aborts the whole flush with the
				// message from validate. For example, three added rows and one deleted row cause
				// two validate calls.
				if (recordSet.getState(i) == 1) {
					if (!addingChecked) {
						if (!userPaHome.validate(null, "SYS_PHRASE_ADD", Global.UNKNOWN_ID, messageHolder))
							throw new Exception(messageHolder.value);
						addingChecked = true;
					}
				} else if (recordSet.getState(i) == 2) {
					if (!modifyingChecked) {
						if (!userPaHome.validate(null, "SYS_PHRASE_MODIFY", Global.UNKNOWN_ID, messageHolder))
							throw new Exception(messageHolder.value);
						modifyingChecked = true;
					}
				} else if (recordSet.getState(i) == 3) {
					if (!deletingChecked) {
						if (!userPaHome.validate(null, "SYS_PHRASE_DELETE", Global.UNKNOWN_ID, messageHolder))
							throw new Exception(messageHolder.value);
						deletingChecked = true;
					}

				}

				// Stops scanning once all three kinds are checked. Rows in any other state need no
				// permission.
				if (addingChecked && modifyingChecked && deletingChecked)
					break;
			}

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "SYS_PHRASE";
			helper.childTables = new String[] {"SYS_PHRASE_DTL"};
			helper.option = 1;
			helper.save(recordSet);
			samplerHolder.value = null;

			SysDownloadControlHome downloadControlHome = (SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class);
			downloadControlHome.register(null, Global.GLOBAL_ID, "SYS_PHRASE", "*", "*", "O");

			SysAuditHome auditHome = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
			// After the save, each deleted phrase type is written to the audit log by its PH_TYPE.
			for (int i = 0; i < recordSet.recordCount(); i++) {
				if (recordSet.getState(i) == 3) {
					Object[] arguments = new Object[] {
						recordSet.getOldRecord(i).getField("PH_TYPE").getString()};
					auditHome.audit(null, "SYS_PHRASE_DELETE", arguments);
				}
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			// Marks the transaction for rollback, since rows may already be saved when a later
			// step fails.
			TxUnit.setRollback();
			return false;
		}

		return true;
	}

	/**
	 * Add a new record to SysPhrase.
	 * @param primaryKeyValue the primary key value of the new record
	 * @param deltaSet a <code>DeltaRecordSet[]</code> which has two
	 * <code>DeltaRecordSet</code>. The first RecordSet has the delta of
	 * the master and the second has the delta of the detail.
	 * @param samplerHolder out, receives the primary key value
	 * @param updatedHolder optional, ignored
	 * @param messageHolder out, receives the error message in case of error
	 * @return true if no error occurs
	 */
	public boolean add(Object primaryKeyValue, Object deltaSet,
		VariantHolder<Object> samplerHolder, VariantHolder<Object> updatedHolder,
		VariantHolder<String> messageHolder) {
		try {
			//Validate update authorities
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			// Permission is checked before anything is written, so a refusal leaves the tables
			// untouched.
			if (!userPaHome.validate(null, "SYS_PHRASE_ADD", null, messageHolder))
				throw new Exception(messageHolder.value);

			// The key is echoed back to the caller and also supplies the PH_TYPE foreign key value
			// for both saves.
			samplerHolder.value = primaryKeyValue; //samplerHolder is in/out

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "SYS_PHRASE";
			helper.childTables = new String[] {"SYS_PHRASE_DTL"};
			helper.option = 1;

			DeltaRecordSet recordSet0 = ((DeltaRecordSet[])deltaSet)[0];
			DeltaRecordSet recordSet1 = ((DeltaRecordSet[])deltaSet)[1];

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("PH_TYPE", samplerHolder.value);
			helper.foreignKeyValues = map;
			helper.save(recordSet0);

			// The helper is reused for the detail: the table is switched and the child tables are
			// cleared, while the PH_TYPE foreign key value is kept.
			helper.table = "SYS_PHRASE_DTL";
			helper.childTables = null;
			helper.save(recordSet1);

			updatedHolder = null;

			SysDownloadControlHome downloadControlHome = (SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class);
			downloadControlHome.register(null, Global.GLOBAL_ID, "SYS_PHRASE", "*", "*", "O");

		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}

		return true;

	}

	/**
	 * Modify an existing record of SysPhrase.
	 * @param primaryKeyValue the primary key value of the record to be modified
	 * @param deltaSet a <code>DeltaRecordSet[]</code> which has two
	 * <code>DeltaRecordSet</code>. The first RecordSet has the delta of
	 * the master and the second has the delta of the detail.
	 * @param samplerHolder in/out, the new key value of the record. If its
	 * value is <tt>null</tt>, it is set to <tt>primaryKeyValue</tt>; if it
	 * differs from <tt>primaryKeyValue</tt>, the key is changed
	 * @param updatedHolder optional, ignored
	 * @param messageHolder out, receives the error message in case of error
	 * @return true if no error occurs
	 */
	public boolean modify(Object primaryKeyValue, Object deltaSet,
		VariantHolder<Object> samplerHolder, VariantHolder<Object> updatedHolder,
		VariantHolder<String> messageHolder) {
		// This runs outside the try, so a null samplerHolder throws instead of returning false.
		if (samplerHolder.value == null) samplerHolder.value = primaryKeyValue;

		try {
			//Validate update authorities
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!userPaHome.validate(null, "SYS_PHRASE_MODIFY", null, messageHolder))
				throw new Exception(messageHolder.value);

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "SYS_PHRASE";
			helper.childTables = new String[] {"SYS_PHRASE_DTL"};
			helper.option = 1;

			// The key is changed before either save, so both deltas are written under the new key.
			// For example, primaryKeyValue "A" with sampler "B" renames A to B, and then both
			// saves use PH_TYPE "B".
			if (!primaryKeyValue.equals(samplerHolder.value))
				helper.changeKey(primaryKeyValue, samplerHolder.value);

			DeltaRecordSet recordSet0 = ((DeltaRecordSet[])deltaSet)[0];
			DeltaRecordSet recordSet1 = ((DeltaRecordSet[])deltaSet)[1];

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("PH_TYPE", samplerHolder.value);
			helper.foreignKeyValues = map;
			helper.save(recordSet0);

			helper.table = "SYS_PHRASE_DTL";
			helper.childTables = null;
			helper.save(recordSet1);

			SysDownloadControlHome downloadControlHome = (SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class);
			downloadControlHome.register(null, Global.GLOBAL_ID, "SYS_PHRASE", "*", "*", "O");
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}

		return true;
	}

	/**
	 * Remove a record of SysPhrase.
	 * @param primaryKeyValue the primary key value of the record to be deleted.
	 * @param messageHolder out, receives the error message in case of error
	 * @return true if no error occurs
	 */
	public boolean remove(Object primaryKeyValue, VariantHolder<String> messageHolder) {
		try {
			//Validate update authorities
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!userPaHome.validate(null, "SYS_PHRASE_DELETE", null, messageHolder))
				throw new Exception(messageHolder.value);

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "SYS_PHRASE";
			helper.childTables = new String[] {"SYS_PHRASE_DTL"};
			helper.removeByKey(primaryKeyValue);

			SysDownloadControlHome downloadControlHome = (SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class);
			downloadControlHome.register(null, Global.GLOBAL_ID, "SYS_PHRASE", "*", "*", "O");

			Object[] arguments = new Object[] {primaryKeyValue};
			SysAuditHome auditHome = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
			// The deletion is audited with the removed key, after the download registration.
			auditHome.audit(null, "SYS_PHRASE_DELETE", arguments);
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}

		return true;
	}

	/**
	 * List the details of the phrase according to the language.
	 * @param primaryKeyValue the primary key value of the phrase whose detail
	 * is to be retrieved
	 * @param languageKey the language in which the details are to be retrieved
	 * @param languageHolder out, can not be <tt>null</tt>. Returned variant value
	 * is a <code>RecordSet</code> who has the following fields
	 *
     * <table>
     *   <tr bgcolor="#EEEEFF">
     *     <th align="left">
     *       Name
     *     </th>
     *     <th align="left">
     *       Description
     *     </th>
     *   </tr>
     *   <tr>
     *     <td align="left" valign="top">
     *       LINE_NUM
     *     </td>
     *     <td align="left" valign="top">
     *       Phrase detail line number
     *     </td>
     *   </tr>
     *   <tr>
     *     <td align="left" valign="top">
     *       DFLT_PHRASE
     *     </td>
     *     <td align="left" valign="top">
     *       Default phrase detail
     *     </td>
     *   </tr>
     *   <tr bgcolor="#DDDDDD">
     *     <td align="left" valign="top">
     *       PHRASE
     *     </td>
     *     <td align="left" valign="top">
     *       Phrase detail in the requested language
     *     </td>
     *   </tr>
     * </table>
	 *
	 * The record set will not have any returned columns of locales
	 * other than the requested locale.
	 * @param messageHolder out, receives the error message in case of error
	 * @return true, if ok
	 * @throws RemoteException
	 */
	public boolean listLanguageDetail(String primaryKeyValue,
		String languageKey, VariantHolder<Object> languageHolder,
		VariantHolder<String> messageHolder) throws RemoteException {
		try {
			NamedStatement query = new NamedStatement(TxUnit.getConnection());
			// The left join keeps every default line. PHRASE is null where a line has no text in
			// the requested language, while DFLT_PHRASE always shows the default.
			query.prepare(
				"SELECT A.LINE_NUM, A.PHRASE AS DFLT_PHRASE, "
				+ "B.PHRASE AS PHRASE FROM SYS_PHRASE_DTL A LEFT OUTER JOIN SYS_PHRASE_DTL_L B "
				+ " ON (A.PH_TYPE = B.PH_TYPE AND A.LINE_NUM = B.LINE_NUM AND B.LANG_CODE = :LANG_CODE) "
				+ "WHERE A.PH_TYPE = :PH_TYPE ORDER BY A.LINE_NUM");
			query.setString("LANG_CODE", languageKey);
			query.setString("PH_TYPE", primaryKeyValue);
			RecordSet recordSet = new TransientRecordSet();
			// The holder gets a new record set on every call, replacing any earlier value.
			languageHolder.value = recordSet;
			RecordSetHelper.loadFromResultSet(query.executeQuery(), recordSet);
			query.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			return false;
		}

		return true;
	}

	/**
	 * Flush the details of SysPhrase according to the language
	 *
	 * @param primaryKeyValue the primary key of the phrase whose details are
	 * to be flushed
	 * @param languageKey the language code of the details
	 * @param recordSet a <code>DeltaRecordSet</code> with the columns returned
	 * by listLanguageDetail()
	 * @param languageHolder out, its value is cleared
	 * @param messageHolder out, receives the error message in case of error
	 * @return true, if ok
	 * @throws RemoteException
	 */
	public boolean flushLanguageDetail(String primaryKeyValue,
		String languageKey, Object recordSet,
		VariantHolder<Object> languageHolder,
		VariantHolder<String> messageHolder
		) throws RemoteException {
		try {
			DeltaRecordSet deltaSet = (DeltaRecordSet)recordSet;
			Map<String, String> map = new HashMap<String, String>();

			//Update change states: added (1) and deleted (3) rows are ignored (0);
			//an updated row (2) becomes added, deleted or unchanged as the phrase
			//appears or disappears
			for (int i = 0; i < deltaSet.recordCount(); i++) {
				// Rows here mirror default lines, so an added or deleted row has no language row
				// to insert or delete and is dropped (0). For an updated row, empty to text
				// becomes 1, inserting the translation. Text to empty becomes 3, deleting it.
				// Empty to empty becomes 0. Text to text stays 2. An empty string counts as no
				// text.
				switch (deltaSet.getState(i)) {
					case 1:
					case 3:
						deltaSet.setState(i, 0);
						break;
					case 2:
						String phrase = deltaSet.getNewRecord(i)
							.getField("PHRASE").getString();
						String oldPhrase = deltaSet.getOldRecord(i)
							.getField("PHRASE").getString();
						if ((oldPhrase == null || oldPhrase.length() == 0) && (phrase != null && phrase.length() != 0))
							deltaSet.setState(i, 1);
						else if ((oldPhrase != null && oldPhrase.length() != 0) && (phrase == null || phrase.length() == 0))
							deltaSet.setState(i, 3);
						else if ((oldPhrase == null || oldPhrase.length() == 0) && (phrase == null || phrase.length() == 0))
                            deltaSet.setState(i, 0);
						break;
				}
			}

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "SYS_PHRASE_DTL_L";

			Map<String, Object> map2 = new HashMap<String, Object>();
			// PH_TYPE and LANG_CODE come from the arguments, because rows from
			// listLanguageDetail() carry neither column.
			map2.put("PH_TYPE", primaryKeyValue);
			map2.put("LANG_CODE", languageKey);
			helper.foreignKeyValues = map2;

			helper.map = map;
			helper.option = 2;
			helper.save(deltaSet);
			languageHolder.value = null;

			SysDownloadControlHome downloadControlHome = (SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class);
			downloadControlHome.register(null, Global.GLOBAL_ID, "SYS_PHRASE", "*", "*", "O");
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}

		return true;

	}
 	/**
 	 * Get the detail <tt>RecordSet</tt>s of SysPhrase according to the current
 	 * locale.
 	 * @param keyValues the phrase types whose details are to be retrieved
 	 * @param recordSets out, receives a <code>RecordSet[]</code> with one
 	 * <code>RecordSet</code> per key value, in the same order as the input key
 	 * values. Each <tt>RecordSet</tt> has the columns LINE_NUM and PHRASE
 	 * @param messageHolder not used
 	 * @return true, if ok
 	 */
	public boolean getDetailSets(String[] keyValues,
		VariantHolder<Object[]> recordSets, VariantHolder<String> messageHolder) {
		try {
			// The result array has one slot per key, in the same order, so an empty key array
			// gives an empty result.
			recordSets.value = new RecordSet[keyValues.length];
			// The language comes from the thread's current locale, not from an argument.
			String languageKey = LanguageCode.getCode(ThreadLocale.get().toString());

			NamedStatement query = new NamedStatement(TxUnit.getConnection());
			// Falls back to the default line text wherever the language has no translation for
			// that line.
			query.prepare(
				"SELECT A.LINE_NUM, $IIF$(B.PHRASE IS NULL, A.PHRASE, "
				+ "B.PHRASE) AS PHRASE FROM SYS_PHRASE_DTL A LEFT OUTER JOIN SYS_PHRASE_DTL_L B "
				+ " ON (A.PH_TYPE = B.PH_TYPE AND A.LINE_NUM = B.LINE_NUM AND B.LANG_CODE = :LANG_CODE) "
				+ "WHERE A.PH_TYPE = :PH_TYPE ORDER BY A.LINE_NUM");
			// LANG_CODE is bound once. Only PH_TYPE is rebound for each key, reusing one prepared
			// statement.
			query.setString("LANG_CODE", languageKey);

			for (int i = 0; i < keyValues.length; i++) {
				query.setString("PH_TYPE", keyValues[i]);
				RecordSet recordSet = new TransientRecordSet();
				((RecordSet[])recordSets.value)[i] = recordSet;
				RecordSetHelper.loadFromResultSet(query.executeQuery(), recordSet);
			}

			query.close();
		} catch (Exception e) {
			// Failures return false without writing messageHolder.
			return false;
		}

		return true;
	}

 	/**
 	 * List all the phrase detail records in current locale.
 	 * @param recordSet in/out, its value must be a <code>RecordSet</code>
 	 * which receives the following columns
 	 *
     * <table>
     *   <tr bgcolor="#EEEEFF">
     *     <th align="left">
     *       Name
     *     </th>
     *     <th align="left">
     *       Description
     *     </th>
     *   </tr>
     *   <tr>
     *     <td align="left" valign="top">
     *       PH_TYPE
     *     </td>
     *     <td align="left" valign="top">
     *       Phrase type
     *     </td>
     *   </tr>
     *   <tr>
     *     <td align="left" valign="top">
     *       LINE_NUM
     *     </td>
     *     <td align="left" valign="top">
     *       Phrase detail line number
     *     </td>
     *   </tr>
     *   <tr>
     *     <td align="left" valign="top">
     *       PHRASE
     *     </td>
     *     <td align="left" valign="top">
     *       Phrase detail
     *     </td>
     *   </tr>
     * </table>
 	 * @param messageHolder out, receives the error message in case of error
 	 * @return true, if ok
 	 */
	public boolean listAllDetail(VariantHolder<Object> recordSet,
		VariantHolder<String> messageHolder) {
		try {
			// The holder must already carry a RecordSet.
			RecordSet recordSet0 = (RecordSet)recordSet.value;
			String languageKey = LanguageCode.getCode(ThreadLocale.get().toString());

			NamedStatement query = new NamedStatement(TxUnit.getConnection());
			// Uses the same language fallback as getDetailSets, but for all types at once, ordered
			// by type and then by line.
			query.prepare(
				"SELECT A.PH_TYPE, A.LINE_NUM, $IIF$(B.PHRASE IS NULL, A.PHRASE, "
				+ "B.PHRASE) AS PHRASE FROM SYS_PHRASE_DTL A LEFT OUTER JOIN SYS_PHRASE_DTL_L B "
				+ " ON (A.PH_TYPE = B.PH_TYPE AND A.LINE_NUM = B.LINE_NUM AND B.LANG_CODE = :LANG_CODE) "
				+ "ORDER BY A.PH_TYPE, A.LINE_NUM");
			query.setString("LANG_CODE", languageKey);
			RecordSetHelper.loadFromResultSet(query.executeQuery(), recordSet0);
			query.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			return false;
		}

		return true;
	}
}
