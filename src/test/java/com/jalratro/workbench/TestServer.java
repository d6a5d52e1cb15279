/*
 * Starts a server in this JVM from built properties, checks that its one service came up, and
 * opens a loopback session on the default consumer. The sign-in helpers build a request map and
 * call the registry stub over a session. The default-session variants then copy each entry of the
 * answer into that session's topics and the consumer's environment. Every session opened and every
 * environment key registered is recorded in the two lists, so close() can undo them before it
 * shuts the server down. The JDBC helpers open a new connection to the same in-memory URL on each
 * call and bind values by position.
 */
package com.jalratro.workbench;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.intf.Registry;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Server;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.workbench.client.ClientInformation;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Test support (not a test): the program's server in this JVM on an in-memory H2 database with the
 * product's schema, seed rows and kernel plug-in. {@link #signIn()} connects the default consumer
 * as the seeded administrator (domain HQ, user SA, password admin) and registers the sign-in answer
 * as the session's topics and the consumer's environment, as the desktop client does; {@link #close()} takes it away again.
 * The licence stays empty unless a test puts attributes into this service's licence object itself.
 */
public class TestServer implements AutoCloseable {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after its last connection closes, so
	 * each helper call, which opens and closes its own connection, sees the same data.
	 */
	public final String url;
	public final Server server;
	public final Service service;
	/**
	 * The default consumer's session (until {@link #signInDefault} connects another), connected but
	 * not signed in until {@link #signIn()}.
	 */
	public final ClientSession session;
	/**
	 * Every session this instance opened, including defaults later replaced by signInDefault;
	 * close() closes each one.
	 */
	private final List<ClientSession> sessions = new ArrayList<ClientSession>();
	/**
	 * Keys passed to registerEnv, in order; close() deregisters each one, and a key registered
	 * twice appears twice.
	 */
	private final List<String> environment = new ArrayList<String>();

	public TestServer(String name) throws Exception {
		this(name, new Properties());
	}

	/** extra: more service settings (keys without "service.wb."), e.g. tasks. */
	public TestServer(String name, Properties extra) throws Exception {
		// System.nanoTime() makes the database name unique, so two instances built with the same
		// name in one JVM never share a database.
		url = "jdbc:h2:mem:" + name + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
		Properties p = new Properties();
		p.setProperty("server.name", "TEST");
		p.setProperty("services", "wb");
		p.setProperty("service.wb.address", "127.0.0.1");
		// Port 0 lets the service take any free port; the session helpers read the chosen one back
		// through getPort().
		p.setProperty("service.wb.port", "0");
		p.setProperty("service.wb.default_data_source", url);
		// Schema before seed, since the seed rows need the tables.
		p.setProperty("service.wb.init_sql", "db/h2/schema.sql,db/h2/seed.sql");
		p.setProperty("service.wb.kernel_plug_in", "com.jalratro.workbench.waiter.KernelPlugInWaiter");
		p.setProperty("service.wb.checkup_interval", "0");
		// Extra keys get the service prefix, so key "tasks" becomes service.wb.tasks and can also
		// override any default set above.
		for (String key : extra.stringPropertyNames()) {
			p.setProperty("service.wb." + key, extra.getProperty(key));
		}
		server = new Server(p);
		service = server.getService("wb");
		// A service that fails to start does not throw from new Server; this check shuts the
		// server down first, then reports the service's last message.
		if (service.getState() != Service.RUNNING) {
			server.shutdown();
			throw new IllegalStateException(service.getLastMessage());
		}
		// Opened only after the service is known to be running.
		session = connectDefault();
	}

	/** A new loopback session of the desktop client; it becomes the default consumer's session. */
	private ClientSession connectDefault() throws Exception {
		Properties args = new Properties();
		args.setProperty("host", "127.0.0.1");
		args.setProperty("port", Integer.toString(service.getPort()));
		args.setProperty("application", "Workbench");
		args.setProperty("family", "workbench");
		ClientSession s = Consumer.getDefaultConsumer().connect(args);
		// Recorded before returning, so close() closes it even if a later sign-in on it fails.
		sessions.add(s);
		return s;
	}

	/** Puts licence attributes into this service's own licence object (tests only). */
	public TestServer license(String enabledAttributes) {
		// Goes straight into the in-memory licence object, not the database, and returns this for
		// chaining after the constructor.
		service.getLicense().setProperty("enabled_attributes", enabledAttributes);
		return this;
	}

	/**
	 * Signs the default session in as HQ/SA/admin from this machine; the answer becomes the
	 * consumer's environment.
	 */
	public TestServer signIn() throws Exception {
		// If the registry refuses, signIn throws before register runs, so nothing is registered.
		return register(session, signIn(session, "SA", "admin"));
	}

	/**
	 * A new default session (the one the screens call through) signed in as user number
	 * {@code user} of domain HQ, registered as {@link #signIn()} registers the administrator's.
	 */
	public TestServer signInDefault(String user, String password) throws Exception {
		ClientSession other = connectDefault();
		return register(other, signIn(other, user, password));
	}

	@SuppressWarnings("unchecked")
	private TestServer register(ClientSession s, VariantHolder<Object> result) {
		// The answer must be a map; each entry becomes a session topic (with 1 passed along), a
		// consumer environment value and a key remembered for close().
		for (Map.Entry<String, Object> e : ((Map<String, Object>) result.value).entrySet()) {
			s.getContext().registerTopic(e.getKey(), e.getValue(), 1);
			Consumer.getDefaultConsumer().registerEnv(e.getKey(), e.getValue());
			environment.add(e.getKey());
		}
		return this;
	}

	/** Another loopback session signed in as user number {@code user} of domain HQ. */
	public ClientSession signIn(String user, String password) throws Exception {
		return signIn(user, password, "");
	}

	/** As {@link #signIn(String, String)}, for a client of the given family (e.g. "WEB"). */
	public ClientSession signIn(String user, String password, String family) throws Exception {
		Properties address = new Properties();
		address.setProperty("port", Integer.toString(service.getPort()));
		address.setProperty("family", family);
		// Named connect with "test-" plus the user, and no host or application, unlike
		// connectDefault; the sign-in answer is dropped, so these sessions leave the consumer's
		// environment unchanged.
		ClientSession other = Consumer.getDefaultConsumer().connect("test-" + user, address);
		sessions.add(other);
		signIn(other, user, password);
		return other;
	}

	/** As {@link #signIn(String, String)}, giving the authorisation code of a sign-in wild card. */
	public ClientSession signInWithAuthCode(String user, String password, String authCode) throws Exception {
		Properties address = new Properties();
		address.setProperty("port", Integer.toString(service.getPort()));
		// Same as the family variant but with no family property set at all.
		ClientSession other = Consumer.getDefaultConsumer().connect("test-" + user, address);
		sessions.add(other);
		signIn(other, user, password, authCode);
		return other;
	}

	private static VariantHolder<Object> signIn(ClientSession s, String user, String password) throws Exception {
		return signIn(s, user, password, null);
	}

	private static VariantHolder<Object> signIn(ClientSession s, String user, String password, String authCode)
			throws Exception {
		HashMap<String, Object> in = new HashMap<String, Object>();
		// The key is only present when a code is given; the plain sign-ins pass null, so their map
		// has no authCode entry.
		if (authCode != null) {
			in.put("authCode", authCode);
		}
		in.put("domain", "HQ");
		in.put("user", user);
		in.put("password", password);
		// The machine identification comes from ClientInformation, the same for every sign-in from
		// this JVM.
		in.put("machineId", ClientInformation.getMachineId());
		in.put("machineString", ClientInformation.getMachineString());
		in.put("terminal", ClientInformation.getTerminal());
		VariantHolder<Object> result = new VariantHolder<Object>();
		VariantHolder<String> error = new VariantHolder<String>();
		// The stub answers false on refusal and fills error, which becomes the exception message;
		// on success result.value holds the map that register() reads.
		if (!((Registry) new RMIProxy(s).newStub(Registry.class)).signIn(in, result, error)) {
			throw new IllegalStateException(error.value);
		}
		return result;
	}

	/** A stub of a remote interface on the default session. */
	@SuppressWarnings("unchecked")
	public <T> T stub(Class<T> remoteInterface) {
		// Always the session opened by the constructor, even after signInDefault has connected
		// another.
		return (T) new RMIProxy(session).newStub(remoteInterface);
	}

	/** A direct connection to the service's database, for fixtures and checks. */
	public Connection jdbc() throws Exception {
		// A new connection on every call; the caller must close it.
		return DriverManager.getConnection(url);
	}

	/** Runs one statement with the given values bound in order on the service's database. */
	public int execute(String sql, Object... values) throws Exception {
		// Both the statement and the connection are closed by try-with-resources; the update count
		// is returned.
		try (Connection c = jdbc(); PreparedStatement s = prepare(c, sql, values)) {
			return s.executeUpdate();
		}
	}

	/** The first column of the first row of a query (values bound in order); null without a row. */
	public String queryString(String sql, Object... values) throws Exception {
		try (Connection c = jdbc(); PreparedStatement s = prepare(c, sql, values); ResultSet r = s.executeQuery()) {
			// Only the first row is read, and any further rows are ignored.
			return r.next() ? r.getString(1) : null;
		}
	}

	/** The number in the first column of the first row of a query. */
	public int queryInt(String sql) throws Exception {
		try (Connection c = jdbc(); PreparedStatement s = c.prepareStatement(sql); ResultSet r = s.executeQuery()) {
			// Assumes a row, as a COUNT(*) query always gives one; with no row, getInt fails with
			// an SQLException.
			r.next();
			return r.getInt(1);
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... values) throws SQLException {
		PreparedStatement s = c.prepareStatement(sql);
		// JDBC parameters are 1-based, so values[0] binds to parameter 1.
		for (int i = 0; i < values.length; i++) {
			s.setObject(i + 1, values[i]);
		}
		return s;
	}

	/** Sets the base value of a seeded system parameter. */
	public void setParameter(String id, String value) throws Exception {
		// Exactly one row must change; an unknown id changes zero rows and throws with the id as
		// its message.
		if (execute("UPDATE SYS_PARAMETER SET PARM_VAL = ? WHERE PARM_ID = ?", value, id) != 1) {
			throw new IllegalArgumentException(id);
		}
	}

	/** An active user of domain HQ (owner 1) with personnel type US. */
	public void addUser(int id, String number, String name, String password) throws Exception {
		// One id keys all four rows: the person, its number under owner 1, its US classification
		// and the user row.
		BigDecimal userId = BigDecimal.valueOf(id);
		execute("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, SHARED, CTRL_UNIT_ID, PRSNL_STATUS) VALUES (?, ?, ?, 'T', 1, 'A')",
				userId, number, name);
		execute("INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM, DELETED) VALUES (?, 1, ?, 'F')", userId, number);
		execute("INSERT INTO SYS_PRSNL_CLSF (PRSNL_ID, OWNER_ID, PRSNL_TYPE) VALUES (?, 1, 'US')", userId);
		// The password is stored only in the form Encrypter.encrypt gives.
		execute("INSERT INTO SYS_USER (USER_ID, OWNER_ID, USER_PSWD, MENU_ID, MACH_CTRL, USER_STATUS) VALUES (?, 1, ?, 'DEFAULT', 'F', 'A')",
				userId, Encrypter.encrypt(password));
	}

	@Override
	public void close() {
		// Environment keys go first, then sessions, then the server: the reverse of the order in
		// which they were set up.
		for (String name : environment) {
			Consumer.getDefaultConsumer().deregisterEnv(name);
		}
		for (ClientSession s : sessions) {
			s.close(true);
		}
		server.shutdown();
	}
}
