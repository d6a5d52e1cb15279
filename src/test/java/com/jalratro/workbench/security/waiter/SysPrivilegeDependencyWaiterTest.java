/*
 * Exercises the SysPrivilegeDependency remote service on one shared TestServer signed in as SA.
 * flush writes a DeltaRecordSet of changes for the privilege it is given, and list reads that
 * privilege's rows back with their descriptions. The single test adds two dependencies to
 * SYS_USER_MODIFY, checks the listing and that other privileges stay separate, then deletes one
 * and checks what remains.
 */
package com.jalratro.workbench.security.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.workbench.TestServer;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.security.intf.SysPrivilegeDependency;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SysPrivilegeDependency as SysPrivilegeFrame's dependency inlet calls it: list and flush keyed
 * by the PRIV_ID of the privilege, rows of DEP_PRIV_ID and DESCRIPTION.
 */
public class SysPrivilegeDependencyWaiterTest {

    private static TestServer server;
    private static ClientSession session;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer("secwaiters");
        session = server.signIn("SA", "admin");
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * A new stub is built on the one administrator session for every call.
     */
    private static SysPrivilegeDependency remote() {
        return (SysPrivilegeDependency) new RMIProxy(session).newStub(SysPrivilegeDependency.class);
    }

    /**
     * The holder is primed with an empty TransientRecordSet; a false return fails with the error
     * text, and a null privId is passed through as it is.
     */
    private static RecordSet list(String privId) throws Exception {
        VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> error = new VariantHolder<String>();

        assertTrue(remote().list(privId, rows, error), error.value);
        return (RecordSet) rows.value;
    }

    /**
     * Only DEP_PRIV_ID is filled; DESCRIPTION is left empty, and the listing is expected to supply
     * it.
     */
    private static Record row(RecordFormat format, String depPrivId) {
        Record record = new Record(format);

        record.getField("DEP_PRIV_ID").setString(depPrivId);
        return record;
    }

    @Test
    void addListAndRemove() throws Exception {
        // The format names DEP_PRIV_ID of SYS_PRIV_DEP and DESCRIPTION of SYS_PRIVILEGE, while
        // row() and the assertions address the fields by their bare names.
        RecordFormat format = new RecordFormat("SYS_PRIV_DEP");

        format.appendField(new RecordFieldFormat("SYS_PRIV_DEP.DEP_PRIV_ID"));
        format.appendField(new RecordFieldFormat("SYS_PRIVILEGE.DESCRIPTION"));

        DeltaRecordSet added = new DeltaRecordSet(format);

        // Each change carries a position, a state, the new record and the old one; added rows have
        // no old record, so null is passed.
        added.append(1, DeltaRecordSet.STATE_ADDED, row(format, "SYS_USER_VIEW"), null);
        added.append(2, DeltaRecordSet.STATE_ADDED, row(format, "SYS_ROLE_VIEW"), null);

        VariantHolder<Object> result = new VariantHolder<Object>();
        VariantHolder<String> error = new VariantHolder<String>();

        // One flush for SYS_USER_MODIFY carries both additions together.
        assertTrue(remote().flush("SYS_USER_MODIFY", added, result, error), error.value);

        RecordSet rows = list("SYS_USER_MODIFY");

        assertEquals(2, rows.recordCount());
        // SYS_ROLE_VIEW is expected first although it was added second, so the listing does not
        // follow the order of insertion.
        assertEquals("SYS_ROLE_VIEW", rows.getRecord(0).getField("DEP_PRIV_ID").getString());
        assertEquals("View role", rows.getRecord(0).getField("DESCRIPTION").getString());
        assertEquals("SYS_USER_VIEW", rows.getRecord(1).getField("DEP_PRIV_ID").getString());
        assertEquals("View user", rows.getRecord(1).getField("DESCRIPTION").getString());
        // another privilege's dependencies are its own
        assertEquals(0, list("SYS_USER_ADD").recordCount());
        // no privilege chosen yet: nothing to list
        assertEquals(0, list(null).recordCount());

        DeltaRecordSet removed = new DeltaRecordSet(format);
        Record old = row(format, "SYS_ROLE_VIEW");

        // A deleted row passes the same record as both its new and its old value; its DEP_PRIV_ID
        // names the row to remove.
        removed.append(1, DeltaRecordSet.STATE_DELETED, old, old);
        assertTrue(remote().flush("SYS_USER_MODIFY", removed, result, error), error.value);

        rows = list("SYS_USER_MODIFY");
        assertEquals(1, rows.recordCount());
        assertEquals("SYS_USER_VIEW", rows.getRecord(0).getField("DEP_PRIV_ID").getString());
    }
}
