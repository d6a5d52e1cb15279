/*
 * Starts a server with one extra user, FR (ID 2), signs in the administrator and checks the friend
 * service end to end. The structure call supplies an empty set whose format is used to build an
 * added friend row. flush stores that row, and list returns it filled in with the friend's code
 * and name. get then finds the friend by ID.
 */
package com.jalratro.workbench.message.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.message.intf.SysMessageFriend;
import com.jalratro.workbench.TestServer;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The runtime serves intf SysMessageFriend with SysMessageFriendWaiter: structure, add a friend,
 * list and read him back.
 */
public class SysMessageFriendWaiterTest {

    private static TestServer server;
    private static ClientSession session;

    @BeforeAll
    static void start() throws Exception {
        // The server is not signed in here; the session below signs in as SA.
        server = new TestServer("secwaiters");
        server.addUser(2, "FR", "Friend", "friend");
        session = server.signIn("SA", "admin");
    }

    @AfterAll
    static void stop() {
        // server is still null if its construction failed, and this check keeps teardown from
        // throwing then.
        if (server != null) {
            server.close();
        }
    }

    @Test
    void addAndListFriends() throws Exception {
        SysMessageFriend friends = (SysMessageFriend) new RMIProxy(session).newStub(SysMessageFriend.class);
        VariantHolder<Object> structure = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> error = new VariantHolder<String>();

        assertTrue(friends.getStructure(structure, error), error.value);

        RecordSet rows = (RecordSet) structure.value;
        // A new row must use the format from getStructure so that FRND_ID and GRP_NAME exist.
        Record friend = new Record(rows.getFormat());

        friend.getField("FRND_ID").setNumber(BigDecimal.valueOf(2));
        friend.getField("GRP_NAME").setString("Team");

        DeltaRecordSet delta = new DeltaRecordSet(rows.getFormat());

        // The row is marked as added, so flush inserts it.
        delta.append(1, DeltaRecordSet.STATE_ADDED, friend, null);
        assertTrue(friends.flush(delta, new VariantHolder<Object>(), error), error.value);

        VariantHolder<Object> list = new VariantHolder<Object>(new TransientRecordSet());

        assertTrue(friends.list(new HashMap<String, Object>(), list, error), error.value);
        rows = (RecordSet) list.value;
        assertEquals(1, rows.recordCount());
        // FRND_CODE and FRND_NAME were never set on the added row; list fills them from user 2.
        assertEquals("FR", rows.getRecord(0).getField("FRND_CODE").getString());
        assertEquals("Friend", rows.getRecord(0).getField("FRND_NAME").getString());
        assertEquals("Team", rows.getRecord(0).getField("GRP_NAME").getString());
        assertTrue(friends.get(BigDecimal.valueOf(2), new VariantHolder<Object>(), error), error.value);
        // ID 1 is the administrator himself and was never added as a friend, so get fails.
        assertFalse(friends.get(BigDecimal.ONE, null, error));
    }
}
