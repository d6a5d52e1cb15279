package com.jalratro.workbench.security.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.intf.Registry;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Server;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.workbench.client.ClientInformation;
import com.jalratro.workbench.security.intf.SysOtaApply;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * The program's own server for the waiter tests: one service on an in-memory H2 database built
 * from db/h2/schema.sql and db/h2/seed.sql, the product's KernelPlugInWaiter, sign-in of domain
 * HQ users over loopback sessions.
 */
public final class WorkbenchTestServer {

    public final String url = "jdbc:h2:mem:secwaiters" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
    private final Server server;
    private final Service service;
    private final List<ClientSession> sessions = new ArrayList<ClientSession>();

    public WorkbenchTestServer() throws Exception {
        this(new Properties());
    }

    /** extra: more service settings (keys without "service.wb."), e.g. tasks. */
    public WorkbenchTestServer(Properties extra) throws Exception {
        Properties p = new Properties();

        p.setProperty("server.name", "SECWAITERS");
        p.setProperty("services", "wb");
        p.setProperty("service.wb.address", "127.0.0.1");
        p.setProperty("service.wb.port", "0");
        p.setProperty("service.wb.default_data_source", url);
        p.setProperty("service.wb.init_sql", "db/h2/schema.sql,db/h2/seed.sql");
        p.setProperty("service.wb.kernel_plug_in", "com.jalratro.workbench.waiter.KernelPlugInWaiter");
        p.setProperty("service.wb.checkup_interval", "0");
        for (String key : extra.stringPropertyNames()) {
            p.setProperty("service.wb." + key, extra.getProperty(key));
        }
        server = new Server(p);
        service = server.getService("wb");
        assertEquals(Service.RUNNING, service.getState(), service.getLastMessage());
    }

    /** A direct connection to the service's database, for fixtures and checks. */
    public Connection jdbc() throws Exception {
        return DriverManager.getConnection(url);
    }

    /** Runs one parameterised statement on the database. */
    public void execute(String sql, Object... values) throws Exception {
        try (Connection c = jdbc(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /** An active user of domain HQ (owner 1) with personnel type US. */
    public void addUser(int id, String number, String name, String password) throws Exception {
        BigDecimal userId = BigDecimal.valueOf(id);

        execute("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, SHARED, CTRL_UNIT_ID, PRSNL_STATUS) VALUES (?, ?, ?, 'T', 1, 'A')",
                userId, number, name);
        execute("INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM, DELETED) VALUES (?, 1, ?, 'F')", userId, number);
        execute("INSERT INTO SYS_PRSNL_CLSF (PRSNL_ID, OWNER_ID, PRSNL_TYPE) VALUES (?, 1, 'US')", userId);
        execute("INSERT INTO SYS_USER (USER_ID, OWNER_ID, USER_PSWD, MENU_ID, MACH_CTRL, USER_STATUS) VALUES (?, 1, ?, 'DEFAULT', 'F', 'A')",
                userId, Encrypter.encrypt(password));
    }

    /** A new loopback session signed in as user number {@code user} of domain HQ. */
    public ClientSession signIn(String user, String password) throws Exception {
        Properties address = new Properties();

        address.setProperty("port", Integer.toString(service.getPort()));

        ClientSession session = Consumer.getDefaultConsumer().connect("secwaiters-" + user, address);

        sessions.add(session);

        HashMap<String, String> args = new HashMap<String, String>();
        VariantHolder<Object> result = new VariantHolder<Object>();
        VariantHolder<String> error = new VariantHolder<String>();

        args.put("domain", "HQ");
        args.put("user", user);
        args.put("password", password);
        args.put("machineId", ClientInformation.getMachineId());
        args.put("machineString", ClientInformation.getMachineString());
        assertTrue(((Registry) new RMIProxy(session).newStub(Registry.class)).signIn(args, result, error), error.value);
        return session;
    }

    /**
     * Applies for a one-time authorisation through SysOtaApply as SysOtaFrame.submit does (header
     * row with the approver, one row per privilege) and returns the new OTA_ID.
     */
    public static BigDecimal applyOta(ClientSession session, BigDecimal approverId, String description,
            String... privIds) throws Exception {
        RecordFormat otaFormat = new RecordFormat("SYS_OTA");

        for (String field : new String[] { "SYS_OTA.OTA_ID", "SYS_OTA.APLCT_ID", "APLCT.APLCT_NUM",
                "APLCT.APLCT_NAME", "SYS_OTA.APVR_ID", "APVR.APVR_NUM", "APVR.APVR_NAME", "SYS_OTA.OWNER_ID",
                "SYS_OTA.OTA_TYPE", "SYS_OTA.OTA_RSN", "SYS_OTA.DESCRIPTION", "SYS_OTA.OTA_UNIT_ID",
                "OTA_UNIT.OTA_UNIT_NUM", "OTA_UNIT.OTA_UNIT_NAME", "SYS_OTA.APP_TIME", "SYS_OTA.APV_TIME",
                "SYS_OTA.EXPD_TIME", "SYS_OTA.OBJ_TYPE", "SYS_OTA.OBJ_KEY", "SYS_OTA.OTA_STATUS" }) {
            otaFormat.appendField(new RecordFieldFormat(field));
        }

        Record ota = new Record(otaFormat);

        ota.getField("APVR_ID").setNumber(approverId);
        ota.getField("OWNER_ID").setNumber(BigDecimal.ONE);
        ota.getField("DESCRIPTION").setString(description);

        DeltaRecordSet otaDelta = new DeltaRecordSet(otaFormat);

        otaDelta.append(1, DeltaRecordSet.STATE_ADDED, ota, null);

        RecordFormat privFormat = new RecordFormat("SYS_OTA_PRIV");

        privFormat.appendField(new RecordFieldFormat("SYS_OTA_PRIV.PRIV_ID"));
        privFormat.appendField(new RecordFieldFormat("SYS_PRIVILEGE.DESCRIPTION"));

        DeltaRecordSet privDelta = new DeltaRecordSet(privFormat);

        for (int i = 0; i < privIds.length; i++) {
            Record priv = new Record(privFormat);

            priv.getField("PRIV_ID").setString(privIds[i]);
            privDelta.append(i + 1, DeltaRecordSet.STATE_ADDED, priv, null);
        }

        VariantHolder<BigDecimal> otaId = new VariantHolder<BigDecimal>();
        VariantHolder<Object> rows = new VariantHolder<Object>();
        VariantHolder<String> error = new VariantHolder<String>();

        assertTrue(((SysOtaApply) new RMIProxy(session).newStub(SysOtaApply.class)).apply(
                new DeltaRecordSet[] { otaDelta, privDelta }, otaId, rows, error), error.value);
        assertNotNull(otaId.value);
        return otaId.value;
    }

    public void stop() {
        for (ClientSession session : sessions) {
            session.close(true);
        }
        server.shutdown();
    }
}
