/*
 * Calls the approval service over RMI against one TestServer shared by the class, with two
 * sessions signed in: SA as applicant and AP as approver. applyOta builds and submits the two
 * delta record sets a request needs, and list and decide wrap the list, approve and refuse calls,
 * turning a false result into a failed assertion or a null. The single test follows one request
 * through its statuses: PG when applied, CK when approved, RF when refused, CK again, and CL once
 * set directly. After each step it checks who may act and whether validate accepts the request.
 */
package com.jalratro.workbench.security.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.workbench.TestServer;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.security.intf.SysOtaApply;
import com.jalratro.workbench.security.intf.SysOtaApprove;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SysOtaApprove as SysOtaApproveFrame and SysOtaFrame.approveOrRefuse call it: the administrator
 * applies for a one-time authorisation naming user AP as approver; AP lists, approves and refuses
 * it; the administrator then uses it (validate, close).
 */
public class SysOtaApproveWaiterTest {

    /**
     * Id 2 matches the AP user added in start and is named as approver in the request.
     */
    private static final BigDecimal APPROVER_ID = BigDecimal.valueOf(2);

    /**
     * Created once before all tests and closed after them; both sessions belong to this server.
     */
    private static TestServer server;
    private static ClientSession applicant;
    private static ClientSession approver;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer("secwaiters");
        server.addUser(2, "AP", "Approver", "approver");
        // the approver must hold what he approves when the authorisation is used
        server.execute("INSERT INTO SYS_USER_PRIV (USER_ID, OWNER_ID, PRIV_ID, UNLIMITED) VALUES (?, 1, ?, 'T')",
                APPROVER_ID, "SYS_USER_VIEW");
        applicant = server.signIn("SA", "admin");
        approver = server.signIn("AP", "approver");
    }

    @AfterAll
    static void stop() {
        // server is null only when start failed before creating it, and then there is nothing to
        // close.
        if (server != null) {
            server.close();
        }
    }

    private static SysOtaApprove approve(ClientSession session) {
        // A new stub bound to the given session is built on each call, so the same helper acts as
        // either applicant or approver.
        return (SysOtaApprove) new RMIProxy(session).newStub(SysOtaApprove.class);
    }

    private static RecordSet list(ClientSession session) throws Exception {
        // The holder starts with an empty TransientRecordSet for the call to fill; a false result
        // fails the test with the service's error text.
        VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> error = new VariantHolder<String>();

        assertTrue(approve(session).list(new HashMap<String, Object>(), rows, error), error.value);
        return (RecordSet) rows.value;
    }

    /** Approves (or refuses) as SysOtaFrame does; the updated request or null when refused. */
    private static Record decide(ClientSession session, BigDecimal otaId, boolean refuse, VariantHolder<String> error)
            throws Exception {
        VariantHolder<Object> rows = new VariantHolder<Object>();

        // The first slot receives the updated request and the second starts null; the record is
        // returned only when the call reports true, otherwise null is returned with the reason
        // left in error.
        rows.value = new RecordSet[] { new TransientRecordSet(), null };
        if (refuse ? approve(session).refuse(otaId, rows, error) : approve(session).approve(otaId, rows, error)) {
            return ((RecordSet[]) rows.value)[0].getRecord(0);
        }
        return null;
    }

    @Test
    void listApproveRefuseAndUse() throws Exception {
        BigDecimal otaId = applyOta(applicant, APPROVER_ID, "look at a user", "SYS_USER_VIEW");
        VariantHolder<String> error = new VariantHolder<String>();

        // only the approver named in the request sees it
        assertEquals(0, list(applicant).recordCount());
        RecordSet rows = list(approver);
        assertEquals(1, rows.recordCount());
        // compareTo is used because BigDecimal.equals also compares scale.
        assertEquals(0, otaId.compareTo(rows.getRecord(0).getField("OTA_ID").getNumber()));
        assertEquals("SA", rows.getRecord(0).getField("APLCT_NUM").getString());
        assertEquals("PG", rows.getRecord(0).getField("OTA_STATUS").getString());
        assertEquals("look at a user", rows.getRecord(0).getField("DESCRIPTION").getString());

        // not approved yet: it cannot be used
        SysOtaApply apply = (SysOtaApply) new RMIProxy(applicant).newStub(SysOtaApply.class);
        // Global.UNKNOWN_ID is passed as the unit in every validate call here.
        assertFalse(apply.validate(otaId, "SYS_USER_VIEW", Global.UNKNOWN_ID, error));

        // the applicant is not the approver
        assertNull(decide(applicant, otaId, false, error));
        assertNotNull(error.value);

        Record approved = decide(approver, otaId, false, error);
        assertNotNull(approved, error.value);
        assertEquals("CK", approved.getField("OTA_STATUS").getString());
        assertEquals("AP", approved.getField("APVR_NUM").getString());
        assertNotNull(approved.getField("APV_TIME").getTimestamp());
        // OTA_VALID_PERIOD is blank in the seed: one day
        assertEquals(approved.getField("APV_TIME").getTimestamp().getTime() + 24L * 3600 * 1000,
                approved.getField("EXPD_TIME").getTimestamp().getTime());
        // a checked request cannot be approved again, but it can be refused, and approved again
        assertNull(decide(approver, otaId, false, error));
        // Refusing the checked request gives RF, and validate rejects it again.
        assertEquals("RF", decide(approver, otaId, true, error).getField("OTA_STATUS").getString());
        assertFalse(apply.validate(otaId, "SYS_USER_VIEW", Global.UNKNOWN_ID, error));
        // A refused request cannot be refused twice, but approving it again returns it to CK.
        assertNull(decide(approver, otaId, true, error));
        assertEquals("CK", decide(approver, otaId, false, error).getField("OTA_STATUS").getString());

        // the applicant uses it once
        assertTrue(apply.validate(otaId, "SYS_USER_VIEW", Global.UNKNOWN_ID, error), error.value);
        // Only SYS_USER_VIEW was applied for, so another privilege is rejected.
        assertFalse(apply.validate(otaId, "SYS_ROLE_VIEW", Global.UNKNOWN_ID, error));
        rows = list(approver);
        // validate leaves the status alone; the approver's list still shows CK after it.
        assertEquals("CK", rows.getRecord(0).getField("OTA_STATUS").getString());

        // closed once used (SysOtaApplyHome.close, server side only): neither refused nor approved
        server.execute("UPDATE SYS_OTA SET OTA_STATUS = 'CL' WHERE OTA_ID = ?", otaId);
        // With the status CL, both refusing and approving return null.
        assertNull(decide(approver, otaId, true, error));
        assertNull(decide(approver, otaId, false, error));
    }

    /**
     * Applies for a one-time authorisation through SysOtaApply as SysOtaFrame.submit does (header
     * row with the approver, one row per privilege) and returns the new OTA_ID.
     */
    static BigDecimal applyOta(ClientSession session, BigDecimal approverId, String description,
            String... privIds) throws Exception {
        // Field names are qualified by table or join alias, while getField below reads them by the
        // bare column name.
        RecordFormat otaFormat = new RecordFormat("SYS_OTA");

        for (String field : new String[] { "SYS_OTA.OTA_ID", "SYS_OTA.APLCT_ID", "APLCT.APLCT_NUM",
                "APLCT.APLCT_NAME", "SYS_OTA.APVR_ID", "APVR.APVR_NUM", "APVR.APVR_NAME", "SYS_OTA.OWNER_ID",
                "SYS_OTA.OTA_TYPE", "SYS_OTA.OTA_RSN", "SYS_OTA.DESCRIPTION", "SYS_OTA.OTA_UNIT_ID",
                "OTA_UNIT.OTA_UNIT_NUM", "OTA_UNIT.OTA_UNIT_NAME", "SYS_OTA.APP_TIME", "SYS_OTA.APV_TIME",
                "SYS_OTA.EXPD_TIME", "SYS_OTA.OBJ_TYPE", "SYS_OTA.OBJ_KEY", "SYS_OTA.OTA_STATUS" }) {
            otaFormat.appendField(new RecordFieldFormat(field));
        }

        Record ota = new Record(otaFormat);

        // Only approver, owner and description are filled; the id, applicant, times and status are
        // left empty.
        ota.getField("APVR_ID").setNumber(approverId);
        ota.getField("OWNER_ID").setNumber(BigDecimal.ONE);
        ota.getField("DESCRIPTION").setString(description);

        DeltaRecordSet otaDelta = new DeltaRecordSet(otaFormat);

        // The header goes in as row 1 in the added state, with no original record.
        otaDelta.append(1, DeltaRecordSet.STATE_ADDED, ota, null);

        RecordFormat privFormat = new RecordFormat("SYS_OTA_PRIV");

        privFormat.appendField(new RecordFieldFormat("SYS_OTA_PRIV.PRIV_ID"));
        privFormat.appendField(new RecordFieldFormat("SYS_PRIVILEGE.DESCRIPTION"));

        DeltaRecordSet privDelta = new DeltaRecordSet(privFormat);

        for (int i = 0; i < privIds.length; i++) {
            Record priv = new Record(privFormat);

            priv.getField("PRIV_ID").setString(privIds[i]);
            // Privilege rows are numbered from 1 in the order the ids are given.
            privDelta.append(i + 1, DeltaRecordSet.STATE_ADDED, priv, null);
        }

        VariantHolder<BigDecimal> otaId = new VariantHolder<BigDecimal>();
        VariantHolder<Object> rows = new VariantHolder<Object>();
        VariantHolder<String> error = new VariantHolder<String>();

        // The header delta goes first and the privilege delta second; the new id comes back
        // through otaId, and a false result fails the test with the error text.
        assertTrue(((SysOtaApply) new RMIProxy(session).newStub(SysOtaApply.class)).apply(
                new DeltaRecordSet[] { otaDelta, privDelta }, otaId, rows, error), error.value);
        assertNotNull(otaId.value);
        return otaId.value;
    }
}
