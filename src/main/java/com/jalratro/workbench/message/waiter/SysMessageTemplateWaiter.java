/*
 * Serves message template rows from SYS_MTP to clients: getStructure, get and list read through
 * one shared SELECT, and flush writes a client's batch of changes back. All four work on the
 * connection TxUnit supplies for the current transaction. list and flush first ask the
 * SysUserPaHome waiter whether the user holds the needed privilege. After a successful save, flush
 * notifies the download control waiter and records an audit entry for each deleted template.
 * Failures are formatted into outMessage with a false return, except in get, which throws
 * RemoteException; only flush also marks the transaction for rollback.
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
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.message.homeintf.SysMessageTemplateHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SysMessageTemplateWaiter implements SysMessageTemplateHome {

    public SysMessageTemplateWaiter() {
    }

    /**
     * The left outer join keeps templates whose PRIV_ID has no matching SYS_PRIVILEGE row, so such
     * rows still appear, with a null PRIV_NAME.
     */
    private static final String SELECT_SQL =
            "SELECT " +
            "A.MTP_ID, A.TITLE, A.MSG_FMT, A.MSG_SCP, A.IDP_RM, " +
            "A.PRIV_ID, B.DESCRIPTION AS PRIV_NAME," +
            "A.MODULE, A.METHOD, A.MTP_TYPE " +
            "FROM SYS_MTP A " +
            "LEFT OUTER JOIN SYS_PRIVILEGE B ON (A.PRIV_ID = B.PRIV_ID)";

    /**
     * Fills the caller's record set with the result columns of SELECT_SQL but no rows, so a client
     * can build an empty, correctly shaped record set; it creates a TransientRecordSet when the
     * holder is empty.
     */
    public boolean getStructure(VariantHolder<Object> inoutResultSet,
            VariantHolder<String> outMessage) {
        try {
            if (inoutResultSet.value == null) {
                inoutResultSet.value = new TransientRecordSet();
            }
            RecordSet recordSet = (RecordSet)inoutResultSet.value;

            Connection connection = TxUnit.getConnection();
            NamedStatement statement = new NamedStatement(connection);
            // The condition matches no row, so only the columns are loaded.
            statement.prepare(SELECT_SQL + " WHERE A.MTP_ID <> MTP_ID");
            ResultSet resultSet = statement.executeQuery();

            RecordSetHelper.loadFromResultSet(resultSet, recordSet);
            statement.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, outMessage);
            return false;
        }
    }

    /**
     * Looks up one template by its MTP_ID and returns whether it exists; a null result holder
     * turns the call into a pure existence check, and any failure, including a key that is not a
     * String, comes back as a RemoteException rather than a false return.
     */
    public boolean get(Object inPrimaryKey, VariantHolder<Object> inoutResultRecord,
            VariantHolder<String> outMessage) throws RemoteException {
        try {
            String mtpId = (String)inPrimaryKey;

            if (inoutResultRecord != null &&
                    inoutResultRecord.value == null) {
                inoutResultRecord.value = new TransientRecordSet();
            }
            // With no holder, record stays null and the branch below only probes the first row
            // instead of loading anything.
            RecordSet record =
                    (inoutResultRecord != null ?
                    (RecordSet)inoutResultRecord.value :
                    null);

            Connection connection = TxUnit.getConnection();
            NamedStatement statement = new NamedStatement(connection);
            statement.prepare(SELECT_SQL + " WHERE A.MTP_ID = :MTP_ID");
            statement.setString("MTP_ID", mtpId);
            ResultSet resultSet = statement.executeQuery();

            boolean gotRecord;
            if (record != null) {
                RecordSetHelper.loadFromResultSet(resultSet, record);
                gotRecord = record.recordCount() > 0;
            } else {
                // The result set is closed here by hand because loadFromResultSet is not called on
                // this path.
                gotRecord = resultSet.next();
                resultSet.close();
            }
            statement.close();

            // Not found is reported through outMessage, e.g. the MSG_UNKNOWN_OBJECT sentence
            // filled with the SYS_MTP caption as argument 0 and the requested id as argument 1.
            if (!gotRecord) {
                outMessage.value = MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_UNKNOWN_OBJECT"), new Object[] {
                    DataModel.getDefault().getCaption("SYS_MTP"),
                    mtpId});
            }

            return gotRecord;
        } catch (Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * Lists templates matching inCondition once the user passes the SYS_MESSAGE_TEMPLATE_VIEW
     * check; a failed check is thrown so it ends in the same catch as any SQL error.
     */
    public boolean list(Object inCondition, VariantHolder<Object> inoutResultSet,
            VariantHolder<String> outMessage) {
        try {
            SysUserPaHome sysUserPaHome =
                    (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null, "SYS_MESSAGE_TEMPLATE_VIEW",
                    Global.UNKNOWN_ID, outMessage)) {
                throw new Exception(outMessage.value);
            }

            // Unlike getStructure, no record set is created here, so the caller must supply one in
            // the holder.
            RecordSet recordSet = (RecordSet)inoutResultSet.value;

            Connection connection = TxUnit.getConnection();
            NamedStatement statement = new NamedStatement(connection);
            // Conditions name columns as the client sees them; this map lets composeSql turn each
            // into a SQL expression, e.g. a condition on PRIV_NAME becomes one on B.DESCRIPTION of
            // the joined privilege table.
            HashMap map = new HashMap();
            map.put("MTP_ID", "A.MTP_ID");
            map.put("TITLE", "A.TITLE");
            map.put("MSG_FMT", "A.MSG_FMT");
            map.put("MSG_SCP", "A.MSG_SCP");
            map.put("IDP_RM", "A.IDP_RM");
            map.put("PRIV_ID", "A.PRIV_ID");
            map.put("PRIV_NAME", "B.DESCRIPTION");
            map.put("MODULE", "A.MODULE");
            map.put("METHOD", "A.METHOD");
            map.put("MTP_TYPE", "A.MTP_TYPE");
            ProvideHelper.composeSql(statement, SELECT_SQL, "", "", "",
                    "MTP_ID", inCondition, map);
            ResultSet resultSet = statement.executeQuery();

            RecordSetHelper.loadFromResultSet(resultSet, recordSet);
            statement.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, outMessage);
            return false;
        }
    }

    /**
     * Applies a DeltaRecordSet of inserts, updates and deletes to SYS_MTP in three steps:
     * privilege checks, the save, then download registration and auditing. A failure in any step
     * formats the message, requests rollback and returns false.
     */
    public boolean flush(Object entityChange, VariantHolder<Object> inoutResultRecord,
            VariantHolder<String> outMessage) {
        try {
            // Each flag turns to 1 once that kind of change has passed its privilege check, so a
            // batch of, say, five inserts and two deletes causes one ADD check and one DELETE
            // check, not seven.
            int added = 0;
            int modified = 0;
            int deleted = 0;
            DeltaRecordSet changes = (DeltaRecordSet)entityChange;
            SysUserPaHome sysUserPaHome =
                    (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);

            // States: 1 = inserted, 2 = modified, 3 = deleted.
            for (int i = 0; i < changes.recordCount(); ++i) {
                if (changes.getState(i) == 1) {
                    if (added == 0) {
                        if (!sysUserPaHome.validate(null,
                                "SYS_MESSAGE_TEMPLATE_ADD", Global.UNKNOWN_ID,
                                outMessage)) {
                            throw new Exception(outMessage.value);
                        } else {
                            added = 1;
                        }
                    }
                } else if (changes.getState(i) == 2) {
                    if (modified == 0) {
                        if (!sysUserPaHome.validate(null,
                                "SYS_MESSAGE_TEMPLATE_MODIFY",
                                Global.UNKNOWN_ID, outMessage)) {
                            throw new Exception(outMessage.value);
                        } else {
                            modified = 1;
                        }
                    }
                } else if (changes.getState(i) == 3) {
                    if (deleted == 0) {
                        if (!sysUserPaHome.validate(null,
                                "SYS_MESSAGE_TEMPLATE_DELETE",
                                Global.UNKNOWN_ID, outMessage)) {
                            throw new Exception(outMessage.value);
                        } else {
                            deleted = 1;
                        }
                    }
                }

                // Once all three kinds are cleared, the remaining rows cannot trigger another
                // check, so the scan stops early.
                if (added != 0 && modified != 0 && deleted != 0) {
                    break;
                }
            }

            // The save runs only after every needed privilege has passed, so a missing privilege
            // writes nothing.
            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "SYS_MTP";
            resolveHelper.option = 1;
            resolveHelper.save((DeltaRecordSet)entityChange);

            // The caller's result record is cleared rather than refreshed after the save.
            if (inoutResultRecord != null) {
                inoutResultRecord.value = null;
            }
            SysDownloadControlHome sysDownloadControlHome =
                    (SysDownloadControlHome)WaiterFactory.getWaiter(
                    SysDownloadControlHome.class);
            // Registered only after the save succeeds, under the global id.
            sysDownloadControlHome.register(null, Global.GLOBAL_ID,
                    "SYS_MESSAGE_TEMPLET", "*", "*", "O");

            SysAuditHome sysAuditHome =
                    (SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class);
            // Audit entries are written only for deleted rows; the MTP_ID is read from each row's
            // old record.
            for (int i = 0; i < changes.recordCount(); ++i) {
                if (changes.getState(i) == 3) {
                    sysAuditHome.audit(null, "SYS_MESSAGE_TEMPLATE_DELETE",
                            new Object[] {
                            changes.getOldRecord(i).getField("MTP_ID").
                            getString()});
                }
            }

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, outMessage);
            // Rollback covers a save or registration that had already run before the failure.
            TxUnit.setRollback();
            return false;
        }
    }

}
