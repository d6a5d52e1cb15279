/*
 * Drives the SysOta remote service through RMI stubs over one shared TestServer, whose task
 * settings schedule SysOtaPurgeTask at an interval of 1, so the server itself runs the purge while
 * the test waits. start() must run first: it builds the server, adds user 2 with number AP, and
 * signs in the applicant (SA) and the approver (AP), the two sessions every helper uses. The
 * single test creates two requests through SysOtaApproveWaiterTest.applyOta, reads one back with
 * get and filters the list. It then approves both, backdates one, and polls the database until the
 * background task marks that one EP.
 */
package com.jalratro.workbench.security.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.workbench.TestServer;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.security.intf.SysOta;
import com.jalratro.workbench.security.intf.SysOtaApprove;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SysOta as SysOtaFrame (get), SysOtaLogFrame (list) and SysOtaPurgeTask (purge) call it; the
 * program's own purge task runs every second in the service.
 */
public class SysOtaWaiterTest {

    /**
     * Must match the id given to server.addUser for AP in start(), because the requests are
     * addressed to it and the header's APVR_ID is compared with it.
     */
    private static final BigDecimal APPROVER_ID = BigDecimal.valueOf(2);

    private static TestServer server;
    private static ClientSession applicant;
    private static ClientSession approver;

    @BeforeAll
    static void start() throws Exception {
        // The task is listed by name under tasks, and its class and schedule are given under keys
        // built from that same name, otapurge.
        Properties tasks = new Properties();

        tasks.setProperty("tasks", "otapurge");
        tasks.setProperty("task.otapurge.class", "com.jalratro.workbench.security.task.SysOtaPurgeTask");
        // interval:1 is what lets the polling loop in getListAndPurge see the status change well
        // within its 15-second limit.
        tasks.setProperty("task.otapurge.schedule", "interval:1");
        server = new TestServer("secwaiters", tasks);
        server.addUser(2, "AP", "Approver", "approver");
        applicant = server.signIn("SA", "admin");
        approver = server.signIn("AP", "approver");
    }

    @AfterAll
    static void stop() {
        // server stays null if the constructor threw, and close is skipped then.
        if (server != null) {
            server.close();
        }
    }

    /**
     * A fresh stub is built on the given session for each call, so the session passed decides
     * whose identity the service sees.
     */
    private static SysOta log(ClientSession session) {
        return (SysOta) new RMIProxy(session).newStub(SysOta.class);
    }

    /**
     * Always lists as the applicant; a null filter sends an empty criteria map, which returns both
     * of the applicant's requests in the test.
     */
    private static RecordSet list(ConditionTree filter) throws Exception {
        HashMap<String, Object> criteria = new HashMap<String, Object>();
        // The holder is primed with an empty TransientRecordSet, and the result is read back from
        // rows.value after the call.
        VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> error = new VariantHolder<String>();

        if (filter != null) {
            criteria.put("filter", filter);
        }
        // The error holder's text becomes the assertion message when list returns false.
        assertTrue(log(applicant).list(criteria, rows, error), error.value);
        return (RecordSet) rows.value;
    }

    /**
     * Reads OTA_STATUS directly through JDBC rather than through the service, so the check sees
     * what the purge task wrote; a missing row fails the assertion instead of returning null.
     */
    private static String status(BigDecimal otaId) throws Exception {
        try (Connection c = server.jdbc();
                PreparedStatement ps = c.prepareStatement("SELECT OTA_STATUS FROM SYS_OTA WHERE OTA_ID = ?")) {
            ps.setBigDecimal(1, otaId);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                return rs.getString(1);
            }
        }
    }

    @Test
    void getListAndPurge() throws Exception {
        // The first request carries two privileges and the second only one; both are addressed to
        // APPROVER_ID.
        BigDecimal first = SysOtaApproveWaiterTest.applyOta(applicant, APPROVER_ID, "first", "SYS_USER_VIEW", "SYS_ROLE_VIEW");
        BigDecimal second = SysOtaApproveWaiterTest.applyOta(applicant, APPROVER_ID, "second", "SYS_USER_VIEW");
        VariantHolder<String> error = new VariantHolder<String>();

        // one request with its privileges, as SysOtaFrame loads it
        VariantHolder<Object> sets = new VariantHolder<Object>();
        // get is handed an array of two record sets: index 0 is read as the header, index 1 as the
        // privilege rows.
        sets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
        assertTrue(log(approver).get(first, sets, error), error.value);
        Record header = ((RecordSet[]) sets.value)[0].getRecord(0);
        RecordSet privileges = ((RecordSet[]) sets.value)[1];
        assertEquals("SA", header.getField("APLCT_NUM").getString());
        assertEquals("UNTITLED", header.getField("APLCT_NAME").getString());
        // compareTo is used because BigDecimal.equals would also compare scale.
        assertEquals(0, APPROVER_ID.compareTo(header.getField("APVR_ID").getNumber()));
        assertEquals("AP", header.getField("APVR_NUM").getString());
        assertEquals("Approver", header.getField("APVR_NAME").getString());
        assertEquals("PG", header.getField("OTA_STATUS").getString());
        assertEquals(2, privileges.recordCount());
        // SYS_ROLE_VIEW is expected at row 0, the reverse of the order the privileges were given
        // to applyOta.
        assertEquals("SYS_ROLE_VIEW", privileges.getRecord(0).getField("PRIV_ID").getString());
        assertEquals("View role", privileges.getRecord(0).getField("DESCRIPTION").getString());
        // An unknown id makes get return false, with the id in the error text.
        assertFalse(log(approver).get(new BigDecimal(999), sets, error));
        assertTrue(error.value.contains("999"), error.value);

        // the log of the owner, filtered as SysOtaLogFrame's conditions do
        assertEquals(2, list(null).recordCount());
        // Each filter is a new tree whose root is a single leaf; the second condition builds its
        // own tree instead of reusing the first.
        ConditionTree filter = new ConditionTree();
        ConditionLeafNode leaf = new ConditionLeafNode("DESCRIPTION", 22, "=");
        leaf.setString("second");
        filter.setRoot(leaf);
        RecordSet one = list(filter);
        assertEquals(1, one.recordCount());
        assertEquals(0, second.compareTo(one.getRecord(0).getField("OTA_ID").getNumber()));
        filter = new ConditionTree();
        leaf = new ConditionLeafNode("APVR_NUM", 22, "=");
        leaf.setString("AP");
        filter.setRoot(leaf);
        // Both requests name AP as approver, so this filter keeps both.
        assertEquals(2, list(filter).recordCount());

        // both approved; the second one's validity then ends
        SysOtaApprove approve = (SysOtaApprove) new RMIProxy(approver).newStub(SysOtaApprove.class);
        VariantHolder<Object> rows = new VariantHolder<Object>();
        // The same rows and error holders serve both approvals.
        assertTrue(approve.approve(first, rows, error), error.value);
        assertTrue(approve.approve(second, rows, error), error.value);
        // Only the second request gets an EXPD_TIME a minute in the past, so only it qualifies for
        // the purge.
        server.execute("UPDATE SYS_OTA SET EXPD_TIME = ? WHERE OTA_ID = ?",
                new Timestamp(System.currentTimeMillis() - 60000), second);

        // SysOtaPurgeTask marks it expired; the other one stays checked
        long until = System.currentTimeMillis() + 15000;
        while (!status(second).equals("EP") && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertEquals("EP", status(second));
        assertEquals("CK", status(first));

        // purge called directly: nothing else has expired
        assertTrue(log(applicant).purge(null, error), error.value);
        assertEquals("CK", status(first));
        assertEquals(2, list(null).recordCount());
    }
}
