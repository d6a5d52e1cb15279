/*
 * Serves bulletins for the session's owning unit. It reads one bulletin with its receivers and
 * attachment, lists bulletins, adds, modifies, removes and publishes them, and downloads the
 * attachment, all through SQL on the transaction connection. Bulletin data always travels as an
 * array of up to three record sets in fixed order: the bulletin row, the receiver rows, then an
 * optional attachment set. The attachment lives in the same SYS_BLTN row, either in its ATTACHMENT
 * column or in a file under BLOB_FILE_PATH when BLOB_SAVING_MODE is FL or DF; add and modify write
 * that file, and get and downloadAttachment read it back by the same name. Write methods first
 * check a permission through SysUserPaHome, report failures into message and mark the transaction
 * for rollback.
 */
package com.jalratro.workbench.bulletin.waiter;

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
import com.jalratro.workbench.bulletin.homeintf.SysBulletinHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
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

public class SysBulletinWaiter implements SysBulletinHome {
    /**
     * Shared bulletin query that every read appends its own WHERE to. The inner join to SYS_UNIT
     * drops a bulletin whose unit row is missing. The two left joins keep the bulletin even when
     * the publisher has no per-owner number or no personnel row. The column aliases must match the
     * field names that list() maps in its column mapping.
     */
    private static final String bulletinSelect =
        "SELECT " +
        "A.UNIT_ID, " + 
        "C.UNIT_CODE, " +
        "C.UNIT_NAME, " +
        "A.BLTN_ID, " +
        "A.PBLR_ID, " +
        "D.PRSNL_NUM AS PBLR_NUM, " +
        "E.FULL_NAME AS PBLR_NAME, " +
        "A.PUBL_TIME, " +
        "A.EXPD_DATE, " +
        "A.TITLE, " +
        "A.CONTENT, " +
        "A.DETAIL, " +
        "A.PUBLISHED, " +
        "A.DELETED " +
        "FROM " +
        "((" +
        "SYS_BLTN A " +
        "INNER JOIN " +
        "SYS_UNIT C " +
        "ON " +
        "(A.UNIT_ID = C.UNIT_ID)" +
        ") " +
        "LEFT OUTER JOIN " +
        "SYS_PRSNL_OWNER D " +
        "ON " +
        "(A.PBLR_ID = D.PRSNL_ID " +
        "AND A.UNIT_ID = D.OWNER_ID)" +
        ") " +
        "LEFT OUTER JOIN " +
        "SYS_PRSNL E " +
        "ON " +
        "(A.PBLR_ID = E.PRSNL_ID)";
    /**
     * Receiver query for one bulletin's receivers. The IIF expression shows '*' as the receiver
     * number when the receiver unit is the sending unit itself; otherwise it shows the unit number
     * recorded under the sending unit in SYS_UNIT_OWNER. The operator number and name come from
     * left joins, so rows without an operator are still returned.
     */
    private static final String receiverSelect =
        "SELECT " +
        "A.RCV_UNIT_ID, " +
        "$IIF$(A.RCV_UNIT_ID = A.UNIT_ID, '*', B.UNIT_NUM) AS RCV_UNIT_NUM, " +
        "C.UNIT_NAME AS RCV_UNIT_NAME, " +
        "A.READ_MARK, " +
        "A.DELETED, " +
        "A.OPR_ID, " +
        "I.PRSNL_NUM AS OPR_NUM, " +
        "J.FULL_NAME AS OPR_NAME, " +
        "A.OP_TIME " +
        "FROM " +
        "((((" +
        "SYS_BLTN_RCVR A " +
        "LEFT OUTER JOIN " +
        "SYS_UNIT_OWNER B " +
        "ON " +
        "(A.RCV_UNIT_ID = B.UNIT_ID " +
        "AND A.UNIT_ID = B.OWNER_ID)" +
        ") " +
        "LEFT OUTER JOIN " +
        "SYS_UNIT C " +
        "ON " +
        "(A.RCV_UNIT_ID = C.UNIT_ID)" +
        ") " +
        " " +
        "LEFT OUTER JOIN " +
        "SYS_PRSNL_OWNER I " +
        "ON " +
        "(A.UNIT_ID = I.OWNER_ID " +
        "AND A.OPR_ID = I.PRSNL_ID)" +
        ") " +
        "LEFT OUTER JOIN " +
        "SYS_PRSNL J " +
        "ON " +
        "(A.OPR_ID = J.PRSNL_ID)" +
        ")";
    /**
     * Reads the attachment from the SYS_BLTN row itself, so each bulletin carries at most one
     * attachment together with its type and file name.
     */
    private static final String attachmentSelect =
        "SELECT " +
        "A.ATHM_TYPE, " +
        "A.ATHM_FILE_NAME, " +
        "A.ATTACHMENT " +
        "FROM " +
        "SYS_BLTN A";
    /**
     * Same as attachmentSelect but without the content column. It is used when the content is kept
     * in a file, or when it must not be sent.
     */
    private static final String attachmentInfoSelect =
        "SELECT " +
        "A.ATHM_TYPE, " +
        "A.ATHM_FILE_NAME " +
        "FROM " +
        "SYS_BLTN A";

    /**
     * Returns empty record sets that carry only the column layout. Each query is run with the
     * condition 1 = 2, which never matches a row. When the caller passes no array, three
     * TransientRecordSets are created. A null entry, or an array of only two sets, skips the
     * matching query.
     */
    @Override
    public boolean getStructure(VariantHolder<Object> recordSets,
        VariantHolder<String> message) {
        try {
            if (recordSets.value == null) {
                recordSets.value =
                    new RecordSet[] {
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet()
                };
            }
            RecordSet bulletin =
                ((RecordSet[]) recordSets.value)[0];
            RecordSet receiver =
                ((RecordSet[]) recordSets.value)[1];
            // An array of length 2 is accepted, and the attachment layout is then left out.
            RecordSet attachment =
                (((RecordSet[]) recordSets.value).length > 2) ?
                ((RecordSet[]) recordSets.value)[2] :
                null;

            // A single NamedStatement is re-prepared for each query in turn. It is closed only
            // when every step succeeds.
            NamedStatement ns =
                new NamedStatement(TxUnit.getConnection());
            ns.prepare(
                SysBulletinWaiter.bulletinSelect + " " +
                "WHERE " +
                "1 = 2"
            );

            ResultSet rs =
                ns.executeQuery();

            if (bulletin != null) {
                RecordSetHelper.loadFromResultSet(rs, bulletin);
            }

            if (receiver != null) {
                ns.prepare(
                    SysBulletinWaiter.receiverSelect + " " +
                    "WHERE " +
                    "1 = 2"
                );

                rs = ns.executeQuery();

                RecordSetHelper.loadFromResultSet(rs, receiver);
            }

            if (attachment != null) {
                ns.prepare(
                    SysBulletinWaiter.attachmentSelect + " " +
                    "WHERE " +
                    "1 = 2"
                );

                rs = ns.executeQuery();

                RecordSetHelper.loadFromResultSet(rs, attachment);
            }

            ns.close();

            return true;
        } catch (Exception e) {
            // Any failure is turned into text in message and signalled by returning false, not by
            // throwing.
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /**
     * <BR>Key:
    <UL>
    <BR><LI>[01] BigDecimal UNIT_ID
    <BR><LI>[02] BigDecimal BLTN_ID
    </UL>
    <BR>Fills the bulletin, its receivers and its attachment.
     */
    @Override
    public boolean get(Object key, VariantHolder<Object> recordSets,
        VariantHolder<String> message) throws RemoteException {
        try {
            // The key is Object[]{UNIT_ID, BLTN_ID}. A key of the wrong shape fails the cast and
            // comes back to the caller as a RemoteException.
            BigDecimal unitId =
                (BigDecimal) (((Object[]) key)[0]);
            BigDecimal billId =
                (BigDecimal) (((Object[]) key)[1]);

            // recordSets may be null. The call then only tests whether the bulletin exists.
            if (recordSets != null) {
                if (recordSets.value == null) {
                    recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };
                }
            }

            // Entries 0 and 1 are indexed without a length check, so a supplied array needs at
            // least two slots. Entry 2 is optional.
            RecordSet bulletins =
                (recordSets != null) ?
                ((RecordSet[]) recordSets.value)[0 ] :
                null;
            RecordSet receivers =
                (recordSets != null) ?
                ((RecordSet[]) recordSets.value)[1 ] :
                null;
            RecordSet attachments =
                (recordSets != null && ((RecordSet[]) recordSets.value).length > 2) ?
                ((RecordSet[]) recordSets.value)[2 ] :
                null;

            NamedStatement ns =
                new NamedStatement(TxUnit.getConnection());

            // Only rows with DELETED = 'F' match. A bulletin that remove() soft-deleted is
            // reported here as unknown.
            ns.prepare(
                SysBulletinWaiter.bulletinSelect + " " +
                "WHERE " +
                "A.UNIT_ID = :UNIT_ID " +
                "AND A.BLTN_ID = :BLTN_ID " +
                "AND A.DELETED = :DELETED "
            );

            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setBigDecimal("BLTN_ID", billId);
            ns.setString("DELETED", "F");

            ResultSet rs =
                ns.executeQuery();

            // With a bulletin set, found means at least one row was loaded into it. Without one,
            // the first row of rs decides.
            boolean bulletinFound = false;

            if (bulletins != null) {
                RecordSetHelper.loadFromResultSet(
                    ns.executeQuery(),
                    bulletins
                );

                bulletinFound =
                    (bulletins.recordCount() > 0);
            } else {
                bulletinFound =
                    rs.next();
            }

            // Receivers are loaded only for a found bulletin, and no deleted or read filter is
            // applied to them.
            if (bulletinFound && receivers != null) {
                ns.prepare(
                    SysBulletinWaiter.receiverSelect + " " +
                    "WHERE " +
                    "A.UNIT_ID = :UNIT_ID " +
                    "AND A.BLTN_ID = :BLTN_ID "
                );

                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setBigDecimal("BLTN_ID", billId);

                RecordSetHelper.loadFromResultSet(
                    ns.executeQuery(),
                    receivers
                );
            }

            if (bulletinFound && attachments != null) {
                // Attachment storage is read from system parameters on every call. It must match
                // how add/modify stored the content.
                SysParameterHome sph =
                    (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);

                String mode =
                    sph.getValue("BLOB_SAVING_MODE");

                String path =
                    sph.getValue("BLOB_FILE_PATH");

                // Loads the full attachmentSelect layout, including ATTACHMENT, with no rows. The
                // appends below then have a column to fill even when they select only the info
                // columns.
                ns.prepare(
                    SysBulletinWaiter.attachmentSelect + " " +
                    "WHERE 1=2"
                );

                RecordSetHelper.loadFromResultSet(
                    ns.executeQuery(),
                    attachments
                );

                // In any mode other than FL or DF, the content comes straight from the column for
                // every type except FILE.
                if (mode == null || !(mode.equals("FL") || mode.equals("DF"))) {
                    ns.prepare(
                        SysBulletinWaiter.attachmentSelect + " " +
                        "WHERE " +
                        "A.UNIT_ID = :UNIT_ID " +
                        "AND A.BLTN_ID = :BLTN_ID " +
                        "AND A.ATHM_TYPE <> :ATHM_TYPE"
                    );

                    ns.setBigDecimal("UNIT_ID", unitId);
                    ns.setBigDecimal("BLTN_ID", billId);
                    ns.setString("ATHM_TYPE", "FILE");

                    RecordSetHelper.appendFromResultSet(
                        ns.executeQuery(),
                        attachments
                    );
                } else {
                    // In FL or DF mode, only the type and file name are selected. ATTACHMENT stays
                    // null and is filled from the file below.
                    ns.prepare(
                        SysBulletinWaiter.attachmentInfoSelect + " " +
                        "WHERE " +
                        "A.UNIT_ID = :UNIT_ID " +
                        "AND A.BLTN_ID = :BLTN_ID " +
                        "AND A.ATHM_TYPE <> :ATHM_TYPE"
                    );

                    ns.setBigDecimal("UNIT_ID", unitId);
                    ns.setBigDecimal("BLTN_ID", billId);
                    ns.setString("ATHM_TYPE", "FILE");

                    RecordSetHelper.appendFromResultSet(
                        ns.executeQuery(),
                        attachments
                    );

                    // The attachment content is kept in a file under BLOB_FILE_PATH
                    if (attachments.recordCount() > 0 && attachments.getRecord(0).getField("ATTACHMENT").isNull()) {
                        // Same naming scheme as add, modify and downloadAttachment, and all four
                        // must stay in step. For example, unit 5 and bulletin 12 give
                        // SYS_BLTN.ATTACHMENT.5.12.file.
                        String fname =
                            "SYS_BLTN.ATTACHMENT." +
                            unitId.toString() +
                            "." +
                            billId.toString() +
                            "." +
                            "file";

                        // Adds a separator only when one is missing. For example, /data/blob
                        // becomes /data/blob/, while /data/blob/ is left as it is.
                        if (path != null && path.length() > 0) {
                            if (!(path.charAt(path.length() - 1) == File.separatorChar)) {
                                path += File.separator;
                            }
                        }

                        FileInputStream fis = null;

                        File file = null;

                        file = new File(path + fname);

                        // When the file is absent, ATTACHMENT stays null and no error is raised.
                        if (file != null && file.exists()) {
                            fis = null;

                            fis = new FileInputStream(file);

                            ByteArrayOutputStream baos =
                                new ByteArrayOutputStream(1024);

                            byte[] bytes =
                                new byte[1024];

                            int len = 0;

                            // Copies the file in 1024-byte chunks until read returns -1. The whole
                            // file ends up in memory.
                            while ((len = fis.read(bytes)) != -1) {
                                baos.write(bytes, 0, len);
                            }

                            // The content always goes into record 0, matching the single
                            // attachment per bulletin.
                            attachments.getRecord(0).getField("ATTACHMENT").setBinary(baos.toByteArray());

                            fis.close();

                            baos.close();

                            file = null;
                        }
                    }
                }
                
                // Rows typed FILE are appended in every mode with type and file name only. Their
                // content is fetched through downloadAttachment.
                ns.prepare(
                    SysBulletinWaiter.attachmentInfoSelect + " " +
                    "WHERE " +
                    "A.UNIT_ID = :UNIT_ID " +
                    "AND A.BLTN_ID = :BLTN_ID " +
                    "AND A.ATHM_TYPE = :ATHM_TYPE"
                    );
                
                    ns.setBigDecimal("UNIT_ID", unitId);
                    ns.setBigDecimal("BLTN_ID", billId);
                    ns.setString("ATHM_TYPE", "FILE");
                    
                    RecordSetHelper.appendFromResultSet(
                    		ns.executeQuery(),
                    		attachments);
            }

            // A missing bulletin is not an exception. The caller gets false plus an
            // MSG_UNKNOWN_OBJECT sentence naming the SYS_BLTN caption and the bulletin id.
            if (!bulletinFound) {
                message.value =
                    MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("SYS_BLTN"),
                        billId
                    );
            }

            ns.close();

            return bulletinFound;
        } catch (Exception e) {
            // Unlike the other methods, get reports failures by throwing RemoteException instead
            // of returning false with a message.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    @Override
    public boolean list(Object params, VariantHolder<Object> recordSet,
        VariantHolder<String> message) {
        try {
            // Requires the SYS_BULLETIN_VIEW permission. A refusal is rethrown with its message so
            // it ends up in the catch below.
            if (!((SysUserPaHome)
                  WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "SYS_BULLETIN_VIEW", Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }

            // The caller must supply the target record set; it is not created here.
            RecordSet rs =
                (RecordSet) recordSet.value;

            NamedStatement ns =
                new NamedStatement(TxUnit.getConnection());

            // Maps record-set field names to the qualified columns of bulletinSelect. composeSql
            // uses it to turn the filter in params into SQL against the joined aliases.
            HashMap mapping =
                new HashMap();

            mapping.put("UNIT_ID", "A.UNIT_ID");
            mapping.put("UNIT_CODE", "C.UNIT_CODE");
            mapping.put("UNIT_NAME", "C.UNIT_NAME");
            mapping.put("BLTN_ID", "A.BLTN_ID");
            mapping.put("PBLR_ID", "A.PBLR_ID");
            mapping.put("PBLR_NUM", "D.PRSNL_NUM");
            mapping.put("PBLR_NAME", "E.FULL_NAME");
            mapping.put("PUBL_TIME", "A.PUBL_TIME");
            mapping.put("EXPD_DATE", "A.EXPD_DATE");
            mapping.put("TITLE", "A.TITLE");
            mapping.put("CONTENT", "A.CONTENT");
            mapping.put("DETAIL", "A.DETAIL");
            mapping.put("PUBLISHED", "A.PUBLISHED");
            mapping.put("DELETED", "A.DELETED");

            // The fixed condition limits the list to the session's unit and to bulletins that are
            // not deleted. Conditions from params are combined with it by composeSql.
            ProvideHelper.composeSql(
                ns,
                SysBulletinWaiter.bulletinSelect,
                "A.UNIT_ID = :UNIT_ID " +
                "AND A.DELETED = :DELETED",
                "",
                "",
                "",
                params,
                mapping
            );

            // The named parameters are bound after composeSql, because that call prepares the
            // statement that declares them.
            ns.setString("DELETED", "F");
            // The unit comes from the session's OWNER_ID topic, not from params, so a user lists
            // only the bulletins of their own unit.
            ns.setBigDecimal(
                "UNIT_ID",
                (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
            );

            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

            ns.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /**
     * <BR>Key:
    <UL>
    <BR><LI>pk[01] BigDecimal UNIT_ID
    <BR><LI>pk[02] BigDecimal BLTN_ID
    </UL>
     */
    @Override
    public boolean add(Object filter, Object recordSets, VariantHolder<Object> keys,
        VariantHolder<Object> recordSet, VariantHolder<String> message) {
        try {
            // Requires the SYS_BULLETIN_ADD permission before anything is written.
            if (!((SysUserPaHome)
                  WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "SYS_BULLETIN_ADD", Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }

            // recordSets is a DeltaRecordSet array of bulletin, receivers and optional
            // attachments. The first two entries are mandatory.
            DeltaRecordSet bulletins =
                ((DeltaRecordSet[]) recordSets)[0];
            DeltaRecordSet receivers =
                ((DeltaRecordSet[]) recordSets)[1];
            DeltaRecordSet attachments =
                (((DeltaRecordSet[]) recordSets).length > 2) ?
                ((DeltaRecordSet[]) recordSets)[2] :
                null;

            // Exactly one newly added master record is expected
            if (bulletins.recordCount() != 1 ||
                bulletins.getState(0) != 1) {
                throw new IllegalArgumentException();
            }

            // One ResolveHelper is reused for the bulletin, receiver and attachment saves. Each
            // reconfiguration must reset childTables and omitFields, or an earlier setting would
            // leak into the next save.
            ResolveHelper rh =
                new ResolveHelper();

            rh.db = TxUnit.getConnection();
            rh.table = "SYS_BLTN";
            rh.childTables = new String[] { "SYS_BLTN_RCVR" };
            rh.option = 1;

            // Unit and publisher come from the session context, whatever the client record holds.
            BigDecimal unitId =
                (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            BigDecimal oprId =
                (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
            // The new BLTN_ID is drawn from SysRefNumberHome under the session's unit, so
            // numbering runs separately per unit.
            BigDecimal bulletinId =
                (BigDecimal) ((SysRefNumberHome)
                              WaiterFactory.getWaiter(SysRefNumberHome.class)).
                fetch("BLTN_ID", unitId, 1);

            // Returns {UNIT_ID, BLTN_ID}, the same key layout that get, modify and remove expect.
            keys.value = new Object[2];
            ((Object[]) keys.value)[0] = unitId;
            ((Object[]) keys.value)[1] = bulletinId;

            // The server overwrites the display and flag fields. A new bulletin always starts
            // unpublished and not deleted; publish() sets PUBLISHED later.
            bulletins.getNewRecord(0).getField("UNIT_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("OWNER_NAME"));
            bulletins.getNewRecord(0).getField("PBLR_ID").setNumber(oprId);
            bulletins.getNewRecord(0).getField("PBLR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            bulletins.getNewRecord(0).getField("PBLR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            bulletins.getNewRecord(0).getField("PUBLISHED").setString("F");
            bulletins.getNewRecord(0).getField("DELETED").setString("F");
            // Every receiver starts unread and not deleted.
            for (int i = 0; i < receivers.recordCount(); i++) {
            	receivers.getNewRecord(i).getField("DELETED").setString("F");
            	receivers.getNewRecord(i).getField("READ_MARK").setString("F");
            }

            // The client cannot know the bulletin id fetched above, so the generated UNIT_ID and
            // BLTN_ID are handed to the helper for both saves that follow.
            HashMap fkValues =
                new HashMap();

            fkValues.put("UNIT_ID", unitId);
            fkValues.put("BLTN_ID", bulletinId);

            rh.foreignKeyValues = fkValues;
            rh.save(bulletins);

            // Receivers are saved after the bulletin row, into the child table, without further
            // cascading.
            rh.table = "SYS_BLTN_RCVR";
            rh.childTables = null;
            rh.save(receivers);
            
            if (attachments != null) {
                SysParameterHome sph =
                    (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);

                // An image attachment larger than IMAGE_ATTACHMENT_MAX_SIZE bytes is re-typed as
                // FILE. get() then leaves its content out and returns it only through
                // downloadAttachment. For example, with a limit of 200000, a 350000-byte PNG
                // becomes FILE.
                for (int i = 0; i < attachments.recordCount(); i++) {
                    String type =
                        attachments.getNewRecord(0).getField("ATHM_TYPE").getString();

                    if (type.equals("BMP") ||
                        type.equals("GIF") ||
                        type.equals("JPG") ||
                        type.equals("PNG")) {
                        int maxImageSize = 0;

                        // A missing or non-numeric parameter leaves the limit at 0, and the size
                        // check is then skipped.
                        try {
                            maxImageSize = Integer.parseInt(sph.getValue("IMAGE_ATTACHMENT_MAX_SIZE"));
                        } catch (NumberFormatException e) {
                        }

                        if (maxImageSize > 0) {
                            if (maxImageSize < attachments.getNewRecord(0).getField("ATTACHMENT").getLength()) {
                                attachments.getNewRecord(0).getField("ATHM_TYPE").setString("FILE");
                            }
                        }
                    }

                    // The attachment updates the already saved SYS_BLTN row
                    attachments.setState(i, 2);
                }

                // In FL and DF mode, the content is written to a file. In FL mode, the ATTACHMENT
                // column is also left out of the update, so the file is the only copy. In DF mode,
                // both the file and the column get the content.
                if (attachments.recordCount() > 0) {
                    String mode =
                        sph.getValue("BLOB_SAVING_MODE");

                    String path =
                        sph.getValue("BLOB_FILE_PATH");

                    if (mode != null && (mode.equals("FL") || mode.equals("DF"))) {
                        String fname =
                            "SYS_BLTN.ATTACHMENT." +
                            unitId.toString() +
                            "." +
                            bulletinId.toString() +
                            "." +
                            "file";

                        if (path != null && path.length() > 0) {
                            if (!(path.charAt(path.length() - 1) == File.separatorChar)) {
                                path += File.separator;
                            }
                        }

                        FileOutputStream fos = null;

                        // The file is written only for non-null content. An existing file of the
                        // same name is overwritten.
                        if (!attachments.getNewRecord(0).getField("ATTACHMENT").isNull()) {
                            fos = null;

                            fos = new FileOutputStream(path + fname);

                            fos.write(attachments.getNewRecord(0).getField("ATTACHMENT").getBinary());

                            fos.close();

                            fos = null;
                        }
                    }

                    // Reconfigures the helper to update the already saved SYS_BLTN row with the
                    // attachment fields. The child tables and deleted marks from the earlier saves
                    // are cleared.
                    rh.table = "SYS_BLTN";
                    rh.option = 2;
                    rh.childTables = null;
                    rh.deletedMarks = null;

                    if (mode != null && mode.equals("FL")) {
                        rh.omitFields = new String[] { "ATTACHMENT" };
                    }

                    rh.save(attachments);
                }
            }

            // Returns the bulletin, receiver and attachment deltas, including the values set on
            // the server, as new DeltaRecordSets.
            if (recordSet != null) {
                DeltaRecordSet[] drs =
                    new DeltaRecordSet[] {
                        new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()
                };

                RecordSetHelper.saveToDeltaRecordSet(bulletins, drs[0]);
                RecordSetHelper.saveToDeltaRecordSet(receivers, drs[1]);

                if (attachments != null) {
                    RecordSetHelper.saveToDeltaRecordSet(attachments, drs[2]);
                }

                recordSet.value = drs;
            }

            return true;
        } catch (Exception e) {
            // Rolling back the transaction undoes the bulletin, receiver and attachment rows
            // together.
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * <BR>Key:
    <UL>
    <BR><LI>pk[01] BigDecimal UNIT_ID
    <BR><LI>pk[02] BigDecimal BLTN_ID
    </UL>
     */
    @Override
    public boolean modify(Object pk, Object recordSets, VariantHolder<Object> key,
        VariantHolder<Object> recordSet, VariantHolder<String> message) {
        try {
            // Requires the SYS_BULLETIN_MODIFY permission.
            if (!((SysUserPaHome)
				  WaiterFactory.getWaiter(SysUserPaHome.class))
				.validate(null, "SYS_BULLETIN_MODIFY", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
            
        	// pk is Object[]{UNIT_ID, BLTN_ID} and is echoed back unchanged in key.
        	BigDecimal unitId =
                (BigDecimal) ((Object[]) pk)[0];
            BigDecimal billId =
                (BigDecimal) ((Object[]) pk)[1];
            DeltaRecordSet bulletins =
                ((DeltaRecordSet[]) recordSets)[0];
            DeltaRecordSet receivers =
                ((DeltaRecordSet[]) recordSets)[1];
            DeltaRecordSet attachments =
                (((DeltaRecordSet[]) recordSets).length > 2) ?
                ((DeltaRecordSet[]) recordSets)[2] :
                null;

            // Exactly one modified master record is expected
            if (bulletins.recordCount() != 1 ||
                bulletins.getState(0) != 2) {
                throw new IllegalArgumentException();
            }

            key.value =
                pk;
            
            // Only bulletins of the session's own unit may be changed. A mismatch throws, which
            // gives false plus a rollback.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
                throw new IllegalArgumentException();
            }
            
            // Every receiver record in the delta is reset to unread and not deleted, so changed
            // receivers see the bulletin afresh.
            for (int i = 0; i < receivers.recordCount(); i++) {
            	receivers.getNewRecord(i).getField("DELETED").setString("F");
            	receivers.getNewRecord(i).getField("READ_MARK").setString("F");
            }

            // omitFields keeps the key columns, the publication flag and the deletion flag out of
            // the update. Only publish() and remove() change those flags.
            ResolveHelper rh =
                new ResolveHelper();

            rh.db =
                TxUnit.getConnection();
            rh.table =
                "SYS_BLTN";
            rh.option =
                4;
            rh.childTables =
                new String[] { "SYS_BLTN_RCVR" };
            rh.omitFields =
                new String[] {
                "UNIT_ID", "BLTN_ID", "PUBLISHED", "DELETED"
            };

            HashMap fkValues =
                new HashMap();

            fkValues.put("UNIT_ID", unitId);
            fkValues.put("BLTN_ID", billId);

            rh.foreignKeyValues =
                fkValues;
            rh.save(bulletins);

            // Receivers are saved with the same option as in add. omitFields is cleared so that no
            // receiver column is skipped.
            rh.table =
                "SYS_BLTN_RCVR";
            rh.option =
                1;
            rh.omitFields =
                null;
            rh.childTables =
                null;
            
            rh.save(receivers);
            
            if (attachments != null) {
                // Attachment handling matches add: oversized images are re-typed FILE, and the
                // content is stored by BLOB_SAVING_MODE under the same file name.
                SysParameterHome sph =
                    (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);

                for (int i = 0; i < attachments.recordCount(); i++) {
                    String type =
                        attachments.getNewRecord(0).getField("ATHM_TYPE").getString();

                    if (type.equals("BMP") ||
                        type.equals("GIF") ||
                        type.equals("JPG") ||
                        type.equals("PNG")) {
                        int maxImageSize = 0;

                        try {
                            // A missing or non-numeric IMAGE_ATTACHMENT_MAX_SIZE leaves the limit
                            // at 0, so no size check is made.
                            maxImageSize = Integer.parseInt(sph.getValue("IMAGE_ATTACHMENT_MAX_SIZE"));
                        } catch (NumberFormatException e) {
                        }

                        if (maxImageSize > 0) {
                            if (maxImageSize < attachments.getNewRecord(0).getField("ATTACHMENT").getLength()) {
                                attachments.getNewRecord(0).getField("ATHM_TYPE").setString("FILE");
                            }
                        }
                    }

                    attachments.setState(i, 2);
                }

                if (attachments.recordCount() > 0) {
                    String mode =
                        sph.getValue("BLOB_SAVING_MODE");

                    String path =
                        sph.getValue("BLOB_FILE_PATH");

                    // Writes the content file in FL or DF mode. In FL mode, ATTACHMENT is then
                    // omitted from the row update below.
                    if (mode != null && (mode.equals("FL") || mode.equals("DF"))) {
                        String fname =
                            "SYS_BLTN.ATTACHMENT." +
                            unitId.toString() +
                            "." +
                            billId.toString() +
                            "." +
                            "file";

                        if (path != null && path.length() > 0) {
                            if (!(path.charAt(path.length() - 1) == File.separatorChar)) {
                                path += File.separator;
                            }
                        }

                        FileOutputStream fos = null;

                        if (!attachments.getNewRecord(0).getField("ATTACHMENT").isNull()) {
                            fos = null;

                            fos = new FileOutputStream(path + fname);

                            fos.write(attachments.getNewRecord(0).getField("ATTACHMENT").getBinary());

                            fos.close();

                            fos = null;
                        }
                    }

                    // omitFields still holds null from the receiver save here unless FL mode sets
                    // it.
                    rh.table = "SYS_BLTN";
                    rh.option = 2;
                    rh.childTables = null;
                    rh.deletedMarks = null;

                    if (mode != null && mode.equals("FL")) {
                        rh.omitFields = new String[] { "ATTACHMENT" };
                    }

                    rh.save(attachments);
                }
            }

            if (recordSet != null) {
                DeltaRecordSet[] drs =
                    new DeltaRecordSet[] {
                        new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()
                };

                RecordSetHelper.saveToDeltaRecordSet(bulletins, drs[0]);
                RecordSetHelper.saveToDeltaRecordSet(receivers, drs[1]);

                if (attachments != null) {
                    RecordSetHelper.saveToDeltaRecordSet(attachments, drs[2]);
                }

                recordSet.value = drs;
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean remove(Object pk, VariantHolder<String> message) {
        try {
            // Requires the SYS_BULLETIN_DELETE permission.
            if (!((SysUserPaHome)
				  WaiterFactory.getWaiter(SysUserPaHome.class))
				.validate(null, "SYS_BULLETIN_DELETE", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
            
        	BigDecimal unitId =
                (BigDecimal) ((Object[]) pk)[0];
            BigDecimal billId =
                (BigDecimal) ((Object[]) pk)[1];
            
            // Only bulletins of the session's own unit may be removed.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
                throw new IllegalArgumentException();
            }
            
            // The helper is prepared for a key-based delete that also covers the SYS_BLTN_RCVR
            // child rows.
            ResolveHelper rh =
                new ResolveHelper();

            rh.db =
                TxUnit.getConnection();
            rh.table =
                "SYS_BLTN";
            rh.childTables =
                new String[] { "SYS_BLTN_RCVR" };

            HashMap fkValues =
                new HashMap();

            fkValues.put("UNIT_ID", unitId);
            fkValues.put("BLTN_ID", billId);

            rh.foreignKeyValues =
                fkValues;

            NamedStatement ns =
                new NamedStatement(TxUnit.getConnection());

            // Published bulletins are only marked deleted; unpublished ones are removed
            ns.prepare(
                "UPDATE " +
                "SYS_BLTN " +
                "SET DELETED = :DELETED" +
                "\tWHERE UNIT_ID = :UNIT_ID " +
                "AND BLTN_ID = :BLTN_ID " +
                "AND PUBLISHED = :PUBLISHED"
            );

            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setBigDecimal("BLTN_ID", billId);
            ns.setString("DELETED", "T");
            ns.setString("PUBLISHED", "T");

            // The update count picks the path. A count of 1 means a published bulletin, now only
            // flagged deleted with its receivers kept. A count of 0 means an unpublished or
            // missing bulletin, which is then deleted by key.
            int i =
                ns.executeUpdate();

            if (i == 0) {
                rh.removeByKey(pk);
            }

            ns.close();

            // The audit entry records the unit code and bulletin id on both paths. It runs inside
            // the same transaction.
            SysUnitHome unitWaiter =
            	(SysUnitHome) WaiterFactory.getWaiter(SysUnitHome.class);
            
            String unitCode = unitWaiter.getCode(unitId);

            SysAuditHome ash =
                (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);

            Object[] subs =
                new Object[] {unitCode, billId};

            ash.audit(null, "SYS_BULLETIN_DELETE", subs);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean publish(Object pk, VariantHolder<Object> recordSet,
        VariantHolder<String> message) throws RemoteException {
        try {
            // The acting user must be the bulletin's publisher; the PBLR_ID condition below
            // enforces this.
            BigDecimal oprId =
                (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");

            // Requires the SYS_BULLETIN_PUBLISH permission.
            if (!((SysUserPaHome)
                  WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "SYS_BULLETIN_PUBLISH", Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }

            SysInformationHome sih =
                (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
            NamedStatement ns =
                new NamedStatement(TxUnit.getConnection());

            // Only the publisher's own bulletin is updated. No matching row updates nothing and is
            // not treated as an error.
            ns.prepare(
                "UPDATE " +
                "SYS_BLTN " +
                "SET PUBL_TIME" +
                "= :PUBL_TIME, PUBLISHED = :PUBLISHED " +
                "WHERE UNIT_ID = :UNIT_ID " +
                "AND BLTN_ID = :BLTN_ID " +
                "AND PBLR_ID = :PBLR_ID"
            );

            ns.setBigDecimal("UNIT_ID", (BigDecimal) ((Object[])pk)[0]);
            ns.setBigDecimal("BLTN_ID", (BigDecimal) ((Object[])pk)[1]);
            ns.setBigDecimal("PBLR_ID", oprId);
            ns.setString("PUBLISHED", "T");
            // The publication time comes from SysInformationHome.now().
            ns.setTimestamp("PUBL_TIME", new Timestamp(sih.now().getTime()));

            ns.executeUpdate();

            ns.close();

            // When a record set is supplied, the updated bulletin is reloaded through the waiter
            // factory's get. A RemoteException from get is caught below and turned into message.
            SysBulletinHome sbh =
                (SysBulletinHome) WaiterFactory.getWaiter(SysBulletinHome.class);

            if (recordSet == null) {
                return true;
            } else {
                return sbh.get(pk, recordSet, message);
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean downloadAttachment(Object pk, VariantHolder<Object> recordSet,
        VariantHolder<String> message) throws RemoteException {
        try {
            // pk is Object[]{UNIT_ID, BLTN_ID}.
            BigDecimal unitId =
                (BigDecimal) ((Object[]) pk)[0];
            BigDecimal billId =
                (BigDecimal) ((Object[]) pk)[1];

            // A new RecordSet is created when the caller passes none.
            if (recordSet.value == null) {
                recordSet.value = new RecordSet();
            }

            RecordSet attachment =
                (RecordSet) recordSet.value;
            
            NamedStatement ns =
                new NamedStatement(TxUnit.getConnection());

            SysParameterHome sph =
                (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);

            String mode =
                sph.getValue("BLOB_SAVING_MODE");

            String path =
                sph.getValue("BLOB_FILE_PATH");

            // In FL or DF mode, the layout is loaded first, then the type and name, then the
            // content from the file.
            if (mode != null && (mode.equals("FL") || mode.equals("DF"))) {
                ns.prepare(
                    SysBulletinWaiter.attachmentSelect + " " +
                    "WHERE " +
                    "1 = 2"
                );

                RecordSetHelper.loadFromResultSet(ns.executeQuery(), attachment);

                // Matches the bulletin row whenever it exists and is not deleted, whatever its
                // attachment type.
                ns.prepare(
                    "SELECT " +
                    "ATHM_TYPE, ATHM_FILE_NAME " +
                    "FROM " +
                    "SYS_BLTN " +
                    "WHERE " +
                    "UNIT_ID = :UNIT_ID " +
                    "AND BLTN_ID = :BLTN_ID " +
                    "AND DELETED = :DELETED"
                );
                ns.setBigDecimal(
                    "UNIT_ID",
                    unitId
                );
                ns.setBigDecimal(
                    "BLTN_ID",
                    billId
                );
                ns.setString(
                    "DELETED",
                    "F"
                );

                RecordSetHelper.appendFromResultSet(ns.executeQuery(), attachment);

                if (attachment.recordCount() > 0) {
                    if (mode != null && (mode.equals("FL") || mode.equals("DF"))) {
                        String fname =
                            "SYS_BLTN.ATTACHMENT." +
                            unitId.toString() +
                            "." +
                            billId.toString() +
                            "." +
                            "file";

                        if (path != null && path.length() > 0) {
                            if (!(path.charAt(path.length() - 1) == File.separatorChar)) {
                                path += File.separator;
                            }
                        }

                        FileInputStream fis = null;

                        File file = null;

                        file = new File(path + fname);

                        // When the file is missing, ATTACHMENT stays null, but the row still
                        // counts as found.
                        if (file != null && file.exists()) {
                            fis = null;

                            fis = new FileInputStream(file);

                            ByteArrayOutputStream baos =
                                new ByteArrayOutputStream(1024);

                            byte[] bytes =
                                new byte[1024];

                            int len = 0;

                            // Reads the file in 1024-byte chunks into memory until read returns
                            // -1.
                            while ((len = fis.read(bytes)) != -1) {
                                baos.write(bytes, 0, len);
                            }

                            attachment.getRecord(0).getField("ATTACHMENT").setBinary(baos.toByteArray());

                            fis.close();

                            baos.close();

                            file = null;
                        }
                    }
                }
            } else {
            	// In other modes, the type, name and content come straight from the column.
            	ns.prepare(
                "SELECT " +
                "ATHM_TYPE, ATHM_FILE_NAME, ATTACHMENT " +
                "FROM " +
                "SYS_BLTN " +
                "WHERE " +
                "UNIT_ID = :UNIT_ID " +
                "AND BLTN_ID = :BLTN_ID " +
                "AND DELETED = :DELETED"
            	);
            	ns.setBigDecimal(
                "UNIT_ID",
                unitId
            	);
            	ns.setBigDecimal(
                "BLTN_ID",
                billId
            	);
            	ns.setString(
            			"DELETED",
            			"F"
            	);

            	RecordSetHelper.loadFromResultSet(ns.executeQuery(), attachment);
            }

            boolean attachmentFound =
                false;

            // Found means the bulletin row exists and is not deleted. A null ATTACHMENT still
            // counts.
            attachmentFound = (attachment.recordCount() > 0);

            if (!attachmentFound) {
                // Uses the same MSG_UNKNOWN_OBJECT sentence as get, so callers see one message for
                // a missing bulletin.
                message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("SYS_BLTN"), billId);
            }

            ns.close();

            return attachmentFound;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }
}
