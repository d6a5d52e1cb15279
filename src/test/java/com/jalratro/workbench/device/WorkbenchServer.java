package com.jalratro.workbench.device;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.intf.Registry;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Server;
import com.jalratro.econnect.server.Service;
import com.jalratro.workbench.client.ClientInformation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Test support (not a test): the program's server in this JVM on an in-memory H2 database with the
 * product's schema, seed rows and kernel plug-in, and a consumer signed in as the seeded
 * administrator (domain HQ, user SA, password admin), its sign-in answer registered as the
 * consumer's environment the way the desktop client does (and taken away again on close). The
 * licence stays empty unless the caller names attributes, which are put into this service's
 * licence object only.
 */
public class WorkbenchServer implements AutoCloseable {

	public final Server server;
	public final Service service;
	public final ClientSession session;
	public final String url;
	private final List<String> environment = new ArrayList<String>();

	public WorkbenchServer(String name, String enabledAttributes) throws Exception {
		url = "jdbc:h2:mem:" + name + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
		Properties p = new Properties();
		p.setProperty("server.name", "TEST");
		p.setProperty("services", "wb");
		p.setProperty("service.wb.address", "127.0.0.1");
		p.setProperty("service.wb.port", "0");
		p.setProperty("service.wb.default_data_source", url);
		p.setProperty("service.wb.init_sql", "db/h2/schema.sql,db/h2/seed.sql");
		p.setProperty("service.wb.kernel_plug_in", "com.jalratro.workbench.waiter.KernelPlugInWaiter");
		p.setProperty("service.wb.checkup_interval", "0");
		server = new Server(p);
		service = server.getService("wb");
		if (enabledAttributes != null) {
			service.getLicense().setProperty("enabled_attributes", enabledAttributes);
		}
		Properties args = new Properties();
		args.setProperty("host", "127.0.0.1");
		args.setProperty("port", Integer.toString(service.getPort()));
		args.setProperty("application", name);
		args.setProperty("family", "workbench");
		session = Consumer.getDefaultConsumer().connect(args);
	}

	/** Signs in as HQ/SA/admin from this machine; the answer becomes the consumer's environment. */
	@SuppressWarnings("unchecked")
	public WorkbenchServer signIn() throws Exception {
		HashMap<String, Object> in = new HashMap<String, Object>();
		in.put("domain", "HQ");
		in.put("user", "SA");
		in.put("password", "admin");
		in.put("machineId", ClientInformation.getMachineId());
		in.put("machineString", ClientInformation.getMachineString());
		in.put("terminal", ClientInformation.getTerminal());
		VariantHolder<Object> result = new VariantHolder<Object>();
		VariantHolder<String> error = new VariantHolder<String>();
		if (!stub(Registry.class).signIn(in, result, error)) {
			throw new IllegalStateException(error.value);
		}
		for (Map.Entry<String, Object> e : ((Map<String, Object>) result.value).entrySet()) {
			Consumer.getDefaultConsumer().registerEnv(e.getKey(), e.getValue());
			environment.add(e.getKey());
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> T stub(Class<T> remoteInterface) {
		return (T) new RMIProxy(session).newStub(remoteInterface);
	}

	/** Runs one statement with the given values bound in order on the service's database. */
	public int update(String sql, Object... values) throws Exception {
		try (Connection c = DriverManager.getConnection(url); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				s.setObject(i + 1, values[i]);
			}
			return s.executeUpdate();
		}
	}

	public Connection connect() throws Exception {
		return DriverManager.getConnection(url);
	}

	/** Sets the base value of a seeded system parameter. */
	public void setParameter(String id, String value) throws Exception {
		if (update("UPDATE SYS_PARAMETER SET PARM_VAL = ? WHERE PARM_ID = ?", value, id) != 1) {
			throw new IllegalArgumentException(id);
		}
	}

	@Override
	public void close() {
		for (String name : environment) {
			Consumer.getDefaultConsumer().deregisterEnv(name);
		}
		session.close(true);
		server.shutdown();
	}
}
