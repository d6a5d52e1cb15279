package com.jalratro.econnect.runtimetest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.intf.Console;
import com.jalratro.econnect.intf.Registry;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.runtimetest.intf.Relay;
import com.jalratro.econnect.runtimetest.waiter.ListenerWaiter;
import com.jalratro.econnect.server.Server;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.util.ApplicationGlobal;
import com.jalratro.workbench.config.intf.SysParameter;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the real server in-process on an in-memory H2 database, connects a consumer over
 * loopback and calls the program's own SysParameterWaiter through RMIProxy.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ServerRuntimeTest {

    private static final String URL = "jdbc:h2:mem:runtime" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";

    private static Server server;
    private static ClientSession session;

    @BeforeAll
    static void start() throws Exception {
        Properties p = new Properties();

        p.setProperty("server.name", "RT");
        p.setProperty("services", "rt");
        p.setProperty("service.rt.address", "127.0.0.1");
        p.setProperty("service.rt.port", "0");
        p.setProperty("service.rt.default_data_source", URL);
        p.setProperty("service.rt.init_sql", "com/jalratro/econnect/runtimetest/runtime-test.sql");
        p.setProperty("service.rt.kernel_plug_in", TestKernelPlugIn.class.getName());
        p.setProperty("service.rt.checkup_interval", "0");
        p.setProperty("service.rt.tasks", "probe");
        p.setProperty("service.rt.task.probe.class", ProbeTask.class.getName());
        p.setProperty("service.rt.task.probe.schedule", "interval:1");
        p.setProperty("service.rt.task.probe.delay", "0");
        p.setProperty("service.rt.task.probe.parameter", "A2");
        server = new Server(p);

        Service service = server.getService("rt");

        assertEquals(Service.RUNNING, service.getState(), service.getLastMessage());
        assertTrue(TestKernelPlugIn.initialized);
        assertTrue(service.getLicense().isEmpty());

        Object port = ApplicationGlobal.get("SERVICE.rt.PORT_NO");

        assertEquals(Integer.valueOf(service.getPort()), port);

        Properties args = new Properties();

        args.setProperty("host", "127.0.0.1");
        args.setProperty("port", port.toString());
        args.setProperty("application", "ServerRuntimeTest");
        args.setProperty("family", "workbench");
        session = Consumer.getDefaultConsumer().connect(args);
        assertTrue(service.getSessions().containsKey(session.getContext().getSessionId()));
    }

    @AfterAll
    static void stop() {
        if (session != null) {
            session.close(true);
        }
        if (server != null) {
            server.shutdown();
        }
    }

    private static SysParameter parameters() {
        return (SysParameter) new RMIProxy(session).newStub(SysParameter.class);
    }

    private static RecordSet list(ConditionTree filter) throws Exception {
        HashMap<String, Object> criteria = new HashMap<String, Object>();
        VariantHolder<Object> result = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> error = new VariantHolder<String>();

        if (filter != null) {
            criteria.put("filter", filter);
        }
        assertTrue(parameters().list(criteria, result, error), error.value);
        return (RecordSet) result.value;
    }

    @Test
    @Order(1)
    void signIn() throws Exception {
        Registry registry = (Registry) new RMIProxy(session).newStub(Registry.class);
        HashMap<String, String> args = new HashMap<String, String>();
        VariantHolder<Object> result = new VariantHolder<Object>();
        VariantHolder<String> error = new VariantHolder<String>();

        args.put("domain", "D");
        args.put("user", "sa");
        args.put("password", "wrong");
        assertFalse(registry.signIn(args, result, error));
        assertEquals("Wrong user or password.", error.value);

        args.put("password", "secret");
        assertTrue(registry.signIn(args, result, error), error.value);
        assertEquals(BigDecimal.ONE, ((HashMap<?, ?>) result.value).get("USER_ID"));
        assertEquals("sa@D", server.getService("rt").getSessions().get(session.getContext().getSessionId())
                .getContext().getUser());
    }

    @Test
    @Order(2)
    void listAndFilter() throws Exception {
        RecordSet all = list(null);

        assertEquals(2, all.recordCount());
        assertEquals("A1", all.getRecord(0).getField("PARM_ID").getString());

        ConditionTree filter = new ConditionTree();
        ConditionLeafNode leaf = new ConditionLeafNode("PARM_ID", 22, "=");

        leaf.setString("A2");
        filter.setRoot(leaf);

        RecordSet one = list(filter);

        assertEquals(1, one.recordCount());
        assertEquals("two", one.getRecord(0).getField("PARM_VAL").getString());
    }

    @Test
    @Order(3)
    void valuesFollowTheSession() throws Exception {
        // A1 has a unit value for unit 0 (the session's OWNER_ID topic, set by sign-in).
        assertEquals("one for unit 0", parameters().getValue("A1"));
        assertEquals("two", parameters().getValue("A2"));
        assertEquals("", parameters().getValue("NONE"));
    }

    @Test
    @Order(4)
    void flushCommitsAndCopiesBack() throws Exception {
        VariantHolder<Object> structure = new VariantHolder<Object>();
        VariantHolder<String> error = new VariantHolder<String>();

        assertTrue(parameters().getStructure(structure, error), error.value);

        RecordSet format = (RecordSet) structure.value;
        DeltaRecordSet delta = new DeltaRecordSet(format.getFormat());
        Record added = new Record(format.getFormat());

        added.getField("PARM_ID").setString("B1");
        added.getField("DESCRIPTION").setString("Added");
        added.getField("PARM_VAL").setString("bee");
        added.getField("UNIT_ENABLED").setString("F");
        delta.append(0, DeltaRecordSet.STATE_ADDED, added, null);

        RecordSet current = list(null);
        Record oldA2 = current.getRecord(1);
        Record newA2 = (Record) oldA2.clone();

        newA2.getField("PARM_VAL").setString("TWO");
        delta.append(1, DeltaRecordSet.STATE_MODIFIED, newA2, oldA2);

        VariantHolder<Object> result = new VariantHolder<Object>(new TransientRecordSet());

        assertTrue(parameters().flush(delta, result, error), error.value);
        // The waiter clears the caller's record set after a save: the holder comes back empty.
        assertNull(result.value);
        assertEquals("bee", parameters().getValue("B1"));
        assertEquals("TWO", parameters().getValue("A2"));
        assertEquals(3, list(null).recordCount());

        // SysDownloadControlWaiter.register ran in the same transaction.
        try (Connection c = DriverManager.getConnection(URL)) {
            ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM SYS_DCT WHERE OBJ_TYPE = 'SYS_PARAMETER'");

            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    @Order(5)
    void failedFlushRollsBack() throws Exception {
        VariantHolder<Object> structure = new VariantHolder<Object>();
        VariantHolder<String> error = new VariantHolder<String>();

        assertTrue(parameters().getStructure(structure, error), error.value);

        RecordSet format = (RecordSet) structure.value;
        DeltaRecordSet delta = new DeltaRecordSet(format.getFormat());
        Record fresh = new Record(format.getFormat());
        Record duplicate = new Record(format.getFormat());

        fresh.getField("PARM_ID").setString("C1");
        fresh.getField("PARM_VAL").setString("sea");
        duplicate.getField("PARM_ID").setString("A1");
        duplicate.getField("PARM_VAL").setString("again");
        delta.append(0, DeltaRecordSet.STATE_ADDED, fresh, null);
        delta.append(1, DeltaRecordSet.STATE_ADDED, duplicate, null);

        VariantHolder<Object> result = new VariantHolder<Object>(new TransientRecordSet());

        assertFalse(parameters().flush(delta, result, error));
        assertNotNull(error.value);
        // C1 was inserted before A1 failed; the waiter's TxUnit.setRollback() undid it.
        assertEquals("", parameters().getValue("C1"));
        assertEquals(3, list(null).recordCount());
    }

    @Test
    @Order(6)
    void serviceCallsBackIntoTheConsumer() throws Exception {
        Relay relay = (Relay) new RMIProxy(session).newStub(Relay.class);
        VariantHolder<Object> answer = new VariantHolder<Object>();
        String[] trail = new String[1];

        assertTrue(relay.relay("hello", answer, trail));
        assertEquals("consumer saw hello", answer.value);
        assertEquals("relayed by rt", trail[0]);
        assertTrue(ListenerWaiter.RECEIVED.contains("hello"));
    }

    @Test
    @Order(7)
    void taskRunsOnItsSchedule() throws Exception {
        long until = System.currentTimeMillis() + 10000L;

        while (ProbeTask.value == null && System.currentTimeMillis() < until) {
            Thread.sleep(100L);
        }
        assertNotNull(ProbeTask.value);
    }

    @Test
    @Order(8)
    void console() throws Exception {
        Console console = (Console) new RMIProxy(session).newStub(Console.class);
        VariantHolder<Object> result = new VariantHolder<Object>();
        VariantHolder<Object> counts = new VariantHolder<Object>();
        VariantHolder<String> error = new VariantHolder<String>();

        assertTrue(console.echo("ping", result, error));
        assertEquals("ping", result.value);

        assertTrue(console.sql("SELECT PARM_ID FROM SYS_PARAMETER ORDER BY PARM_ID; UPDATE SYS_PARAMETER SET SEQ_NUM = 9 WHERE PARM_ID = 'B1'",
                result, counts, error), error.value);
        assertEquals(3, ((RecordSet[]) result.value)[0].recordCount());
        assertNull(((RecordSet[]) result.value)[1]);
        assertEquals(Integer.valueOf(1), ((Integer[]) counts.value)[1]);

        assertTrue(console.who(new HashMap<String, Object>(), result, error), error.value);
        assertEquals(1, ((RecordSet) result.value).recordCount());
        assertEquals("sa@D", ((RecordSet) result.value).getRecord(0).getField("USER").getString());
    }

    @Test
    @Order(9)
    void macrosAndResolveOnH2() throws Exception {
        try (Connection c = DriverManager.getConnection(URL)) {
            NamedStatement s = new NamedStatement(c);

            s.prepare("{TOP=1}SELECT $IIF$(PARM_ID = :ID, 'Y', 'N') AS HIT, $STRLEN$(PARM_ID) AS LEN,"
                    + " 'x' $+$ $SUBSTR$(DESCRIPTION, 2, 3) AS PART, $NOW$() AS NOW_TIME,"
                    + " $DATEVALUE$($STRTODATETIME$('20240102030405')) AS D, $NUMBERTOSTR$(SEQ_NUM) AS N,"
                    + " $POS$('abcdef', 'cd') AS P, $STRTODATE$('20240102') AS D2, $STRTOTIME$('030405') AS T,"
                    + " $FLOOR$(7 / 2.0) AS F, ':NOT_A_PARAMETER' AS Q"
                    + " FROM SYS_PARAMETER WHERE PARM_ID IN (:ID, 'A2') ORDER BY PARM_ID");
            s.setString("ID", "A1");

            ResultSet rs = s.executeQuery();

            assertTrue(rs.next());
            assertEquals("Y", rs.getString("HIT"));
            assertEquals(2, rs.getInt("LEN"));
            assertEquals("xirs", rs.getString("PART"));
            assertNotNull(rs.getTimestamp("NOW_TIME"));
            assertEquals(java.sql.Date.valueOf("2024-01-02"), rs.getDate("D"));
            assertEquals("1", rs.getString("N"));
            assertEquals(3, rs.getInt("P"));
            assertEquals(java.sql.Date.valueOf("2024-01-02"), rs.getDate("D2"));
            assertEquals(java.sql.Time.valueOf("03:04:05"), rs.getTime("T"));
            assertEquals(3, rs.getInt("F"));
            assertEquals(":NOT_A_PARAMETER", rs.getString("Q"));
            assertFalse(rs.next(), "{TOP=1} reads one row");
            s.close();

            // Deleting a parameter deletes its rows in the child tables.
            c.setAutoCommit(false);
            s.prepare("SELECT * FROM SYS_PARAMETER WHERE PARM_ID = :ID");
            s.setString("ID", "A1");

            RecordSet rows = new RecordSet();

            com.jalratro.econnect.dataformat.RecordSetHelper.loadFromResultSet(s.executeQuery(), rows);
            s.close();

            DeltaRecordSet delta = new DeltaRecordSet(rows.getFormat());

            delta.append(0, DeltaRecordSet.STATE_DELETED, rows.getRecord(0), null);

            ResolveHelper helper = new ResolveHelper();

            helper.db = c;
            helper.table = "SYS_PARAMETER";
            helper.childTables = new String[] { "SYS_UNIT_PF", "SYS_PRSNL_PF", "SYS_MACH_PF" };
            helper.save(delta);

            ResultSet left = c.createStatement().executeQuery("SELECT COUNT(*) FROM SYS_UNIT_PF WHERE PARM_ID = 'A1'");

            left.next();
            assertEquals(0, left.getInt(1));
            c.rollback();

            // A changed key reaches the child tables too.
            helper.changeKey("A1", "Z1");
            left = c.createStatement().executeQuery("SELECT COUNT(*) FROM SYS_UNIT_PF WHERE PARM_ID = 'Z1'");
            left.next();
            assertEquals(1, left.getInt(1));
            c.rollback();

            NamedStatement t = new NamedStatement(c);

            t.prepare("SELECT :WHEN AS W FROM SYS_PARAMETER WHERE PARM_ID = 'A1'");
            t.setTimestamp("WHEN", Timestamp.valueOf("2024-05-06 07:08:09"));
            rs = t.executeQuery();
            assertTrue(rs.next());
            assertEquals(Timestamp.valueOf("2024-05-06 07:08:09"), rs.getTimestamp("W"));
            t.close();
        }
    }
}
