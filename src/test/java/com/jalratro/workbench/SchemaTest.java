/*
 * Loads the H2 schema and seed into one in-memory connection shared by every test, then checks
 * them against the SQL scanned from the program's sources by FirstCommitSql.scan. setUp must run
 * first, because it fills the static statements list and opens db, which every test and helper
 * reads; tearDown closes db. Statement texts carry run-time parts between HOLE_START and HOLE_END.
 * toH2 and fillHoles turn those parts, and the code's $...$ macros, into plain H2 SQL, and
 * checkSites groups statements by source site and decides whether each site passes. The other
 * tests query the seeded rows directly through count, or through NamedStatement with statements
 * picked by programStatement.
 */
package com.jalratro.workbench;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs db/h2/schema.sql and db/h2/seed.sql on an in-memory H2 database and checks them against
 * the SQL of the program's own sources (read by {@link FirstCommitSql}): every table a statement
 * names exists; every statement whose text can be known prepares, both with the code's macros
 * replaced by plain H2 functions and through the econnect stand-in's NamedStatement; the seed holds
 * every privilege the code validates, functions naming the program's classes, and the first unit,
 * domain and administrator, whom the program's own sign-in statements find; and every record field
 * the screens define has its format line in DataModel.properties.
 */
class SchemaTest {
  /**
   * The path is relative, so the tests expect the module root as their working directory.
   */
  private static final Path SOURCES = Path.of("src/main/java/com/jalratro/workbench");
  /**
   * Captures the word after FROM, JOIN, INTO or UPDATE, skipping opening parentheses, as in FROM
   * ((SYS_MENU_DTL A. The match ignores case, so callers uppercase the name.
   */
  private static final Pattern TABLE_REFERENCE = Pattern.compile(
      "(?i)\\b(?:FROM|JOIN|INTO|UPDATE)\\s+\\(*\\s*([A-Z][A-Z0-9_]*)\\b");
  /**
   * Keywords the reference pattern can capture that are not tables, such as SELECT in FROM (SELECT
   * ...). They are skipped.
   */
  private static final Set<String> NOT_TABLES = Set.of("SELECT", "WHERE", "DISK", "SET", "VALUES", "INNER", "LEFT", "UNION", "NULL");
  /** Sites whose SQL fails on any database (faults of the program, not of the schema). */
  private static final Map<String, Integer> KNOWN_FAULTS = Map.of();

  /**
   * Each statement has a kind, a text, a site of the form file:position, a fromArguments flag and
   * hasHoles.
   */
  private static List<FirstCommitSql.Statement> statements;
  private static Connection db;

  @BeforeAll
  static void setUp() throws Exception {
    statements = FirstCommitSql.scan(SOURCES);
    // The in-memory database lives as long as this connection, so closing it in tearDown discards
    // it.
    db = DriverManager.getConnection("jdbc:h2:mem:schematest");
    // The schema runs before the seed because the seed inserts into the schema's tables.
    runScript(db, "db/h2/schema.sql");
    runScript(db, "db/h2/seed.sql");
  }

  @AfterAll
  static void tearDown() throws SQLException {
    if (db != null) {
      db.close();
    }
  }

  /** Runs a classpath script the way the server does: statements end with ';' at a line end. */
  static void runScript(Connection c, String resource) throws IOException, SQLException {
    InputStream in = SchemaTest.class.getClassLoader().getResourceAsStream(resource);
    assertNotNull(in, resource);
    try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
         Statement st = c.createStatement()) {
      StringBuilder b = new StringBuilder();
      String line;
      while ((line = r.readLine()) != null) {
        // Blank and "--" lines are dropped only between statements; inside a statement they are
        // kept.
        if (b.length() == 0 && (line.trim().isEmpty() || line.trim().startsWith("--"))) {
          continue;
        }
        b.append(line).append('\n');
        // A statement ends only where a line ends with ';'. A ';' in the middle of a line, or on a
        // line continued below, does not split it.
        if (line.trim().endsWith(";")) {
          String sql = b.toString().trim();
          b.setLength(0);
          try {
            // The final ';' is cut off before the statement runs.
            st.execute(sql.substring(0, sql.length() - 1));
          } catch (SQLException e) {
            // The script name is added so the failure shows which file broke.
            throw new SQLException(resource + ": " + e.getMessage(), e);
          }
        }
      }
      // Text left in the buffer means the last statement had no closing ';'.
      assertTrue(b.toString().trim().isEmpty(), resource + " ends without ';'");
    }
  }

  private static Set<String> tables() throws SQLException {
    Set<String> r = new HashSet<>();
    // Names are read from H2's PUBLIC schema as stored, in upper case for unquoted names, which is
    // why references are uppercased before comparison.
    try (ResultSet rs = db.getMetaData().getTables(null, "PUBLIC", null, new String[] {"TABLE"})) {
      while (rs.next()) {
        r.add(rs.getString("TABLE_NAME"));
      }
    }
    return r;
  }

  private static String withoutLiterals(String sql) {
    // Each '...' becomes '', so words inside string values are not taken for table names.
    return sql.replaceAll("'[^']*'", "''");
  }

  @Test
  void everyTableNamedBySqlExists() throws SQLException {
    Set<String> existing = tables();
    Map<String, String> missing = new TreeMap<>();
    int named = 0;
    for (FirstCommitSql.Statement s : statements) {
      List<String> names = new ArrayList<>();
      // A table entry holds just a table name, and it is usable only when no part of it is known
      // only at run time.
      if (s.kind.equals("table")) {
        if (!s.hasHoles()) {
          names.add(s.text);
        }
      } else {
        Matcher m = TABLE_REFERENCE.matcher(withoutLiterals(s.text));
        while (m.find()) {
          names.add(m.group(1).toUpperCase());
        }
      }
      for (String t : names) {
        if (NOT_TABLES.contains(t)) {
          continue;
        }
        named++;
        if (!existing.contains(t)) {
          // putIfAbsent keeps the first site that names each missing table.
          missing.putIfAbsent(t, s.site);
        }
      }
    }
    System.out.println("SchemaTest: " + statements.size() + " statements, " + named + " table references, "
        + existing.size() + " tables");
    assertTrue(missing.isEmpty(), "tables named by the program but not in schema.sql: " + missing);
  }

  /** Prepares one statement text; throws when the database refuses it. */
  interface Preparer {
    void prepare(String text) throws SQLException;
  }

  @Test
  void everyStatementPreparesOnH2() throws SQLException {
    // toH2 returns null only for text that is not a statement, and checkSites has already left
    // those out.
    checkSites("H2", text -> {
      String sql = toH2(text);
      if (sql != null) {
        db.prepareStatement(sql).close();
      }
    });
  }

  @Test
  void everyStatementPreparesThroughNamedStatement() throws SQLException {
    // the econnect stand-in's NamedStatement, which rewrites the macros as the program runs them
    checkSites("NamedStatement", text -> {
      // Only the run-time parts are filled here; the macros are left for NamedStatement to
      // rewrite. The text is trimmed so that fillHoles' anchored {TOP=...} pattern can match.
      String sql = isStatement(text) ? fillHoles(text.trim()) : null;
      if (sql != null) {
        // A new NamedStatement is made for each text and is always closed in the finally block.
        com.jalratro.econnect.db.NamedStatement ns = new com.jalratro.econnect.db.NamedStatement(db);
        try {
          ns.prepare(sql);
        } finally {
          ns.close();
        }
      }
    });
  }

  /**
   * Groups statements by site in scan order; one site can yield several texts, and the site passes
   * if any of them prepares, unless a hard error occurs. Table entries, texts built from arguments
   * and texts that are not statements are left out.
   */
  private static void checkSites(String how, Preparer preparer) throws SQLException {
    Map<String, List<FirstCommitSql.Statement>> sites = new LinkedHashMap<>();
    for (FirstCommitSql.Statement s : statements) {
      if (!s.kind.equals("table") && !s.fromArguments && isStatement(s.text)) {
        sites.computeIfAbsent(s.site, k -> new ArrayList<>()).add(s);
      }
    }
    int passed = 0;
    int dynamic = 0;
    int knownFaults = 0;
    Map<String, String> failures = new TreeMap<>();
    for (Map.Entry<String, List<FirstCommitSql.Statement>> site : sites.entrySet()) {
      boolean anyPassed = false;
      boolean knownFault = false;
      boolean allSyntax = true;
      boolean holes = false;
      String hardError = null;
      String firstError = null;
      for (FirstCommitSql.Statement s : site.getValue()) {
        // A site counts as having run-time parts if any of its texts has one.
        holes |= s.hasHoles();
        try {
          preparer.prepare(s.text);
          anyPassed = true;
        } catch (SQLException e) {
          // The message holds the error code, H2's message up to the point where it repeats the
          // SQL, and the text with its run-time marks shown as « and ».
          String message = e.getErrorCode() + " " + e.getMessage().split("; SQL statement")[0] + " | "
              + s.text.replace(FirstCommitSql.HOLE_START, '«').replace(FirstCommitSql.HOLE_END, '»');
          if (firstError == null) {
            firstError = message;
          }
          // 42102 table not found, 42122 column not found, 90022 function not found
          if (e.getErrorCode() == 42102 || e.getErrorCode() == 42122 || e.getErrorCode() == 90022) {
            // A missing table, column or function points at the schema, so the site fails even
            // when another of its texts prepared.
            hardError = message;
          }
          // allSyntax stays true only while every failure is one of the two syntax error codes.
          if (e.getErrorCode() != 42000 && e.getErrorCode() != 42001) {
            allSyntax = false;
          }
          // A site key file:position gives the file. KNOWN_FAULTS maps a file to the single error
          // code excused there.
          String file = site.getKey().substring(0, site.getKey().lastIndexOf(':'));
          if (KNOWN_FAULTS.containsKey(file) && KNOWN_FAULTS.get(file) == e.getErrorCode()) {
            knownFault = true;
          }
        }
      }
      // The order of these checks decides each site. A hard error fails it; an excused fault is
      // counted; any text that prepared passes it; syntax-only failures with run-time parts count
      // as dynamic; anything else fails with its first error. For example, texts failing with
      // 42001 and 42102 fail the site, while one prepared text plus one 42001 passes it.
      if (hardError != null) {
        failures.put(site.getKey(), hardError);
      } else if (knownFault) {
        knownFaults++;
      } else if (anyPassed) {
        passed++;
      } else if (allSyntax && holes) {
        // built from values known only at run time (table and column names from records)
        dynamic++;
      } else {
        failures.put(site.getKey(), firstError);
      }
    }
    System.out.println("SchemaTest (" + how + "): " + sites.size() + " SQL sites, " + passed + " prepared, "
        + dynamic + " built from run-time names, " + knownFaults + " known faults of the program, "
        + failures.size() + " failed");
    // Every failing site is listed, one per line.
    assertTrue(failures.isEmpty(), "statements that do not prepare (" + how + "):\n" + failures.entrySet().stream()
        .map(e -> e.getKey() + " " + e.getValue()).collect(Collectors.joining("\n")));
  }

  @Test
  void everyValidatedPrivilegeIsSeeded() throws IOException, SQLException {
    // Matches validate(first, "CODE"), where the first argument may hold one level of parentheses,
    // as in validate(getUser(), "SYS_USER_VIEW"). Only uppercase literal codes are collected.
    Pattern validate = Pattern.compile("\\bvalidate\\s*\\(\\s*[^,()]*(?:\\([^()]*\\))?[^,()]*,\\s*\"([A-Z][A-Z0-9_]*)\"");
    Set<String> codes = new TreeSet<>();
    try (Stream<Path> files = Files.walk(SOURCES)) {
      for (Path p : files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList())) {
        // ISO-8859-1 decodes any byte sequence without error, and the codes are ASCII, so matching
        // is unaffected.
        Matcher m = validate.matcher(Files.readString(p, StandardCharsets.ISO_8859_1));
        while (m.find()) {
          codes.add(m.group(1));
        }
      }
    }
    Set<String> seeded = new HashSet<>();
    try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("SELECT PRIV_ID FROM SYS_PRIVILEGE")) {
      while (rs.next()) {
        seeded.add(rs.getString(1));
      }
    }
    // missing is the set of validated codes minus the seeded ones.
    Set<String> missing = new TreeSet<>(codes);
    missing.removeAll(seeded);
    // The lower bound guards against a scan that finds almost nothing and so passes vacuously.
    assertTrue(codes.size() > 200, "privilege codes found: " + codes.size());
    assertTrue(missing.isEmpty(), "privileges validated by the code but not seeded: " + missing);
  }

  @Test
  void seededFunctionsNameTheProgramsClasses() throws SQLException {
    int count = 0;
    try (Statement st = db.createStatement();
         ResultSet rs = st.executeQuery("SELECT FUNC_ID, MODULE, PRIV_ID FROM SYS_FUNCTION")) {
      while (rs.next()) {
        count++;
        String module = rs.getString("MODULE");
        // MODULE holds a class's full name. For example, com.jalratro.workbench.X maps to
        // src/main/java/com/jalratro/workbench/X.java.
        Path source = Path.of("src/main/java", module.replace('.', '/') + ".java");
        assertTrue(Files.exists(source), rs.getString("FUNC_ID") + ": " + module);
        String priv = rs.getString("PRIV_ID");
        if (priv != null) {
          // A privilege that a function names must exist exactly once.
          assertEquals(1, count("SELECT COUNT(*) FROM SYS_PRIVILEGE WHERE PRIV_ID = ?", priv), priv);
        }
      }
    }
    assertTrue(count >= 79, "functions: " + count);
    // No menu entry may name a function that is missing from SYS_FUNCTION.
    assertEquals(0, count("SELECT COUNT(*) FROM SYS_MENU_DTL A WHERE A.FUNC_ID IS NOT NULL AND NOT EXISTS "
        + "(SELECT 1 FROM SYS_FUNCTION B WHERE B.FUNC_ID = A.FUNC_ID)"));
  }

  @Test
  void seedHoldsWhatSysCreatorBuildWrites() throws SQLException {
    assertEquals(1, count("SELECT COUNT(*) FROM SYS_VALUE WHERE KEY_VAL = ?", "ANY"));
    assertEquals(1, count("SELECT COUNT(*) FROM SYS_UNIT WHERE UNIT_ID = ? AND UNIT_CODE = ? AND UNIT_STATUS = ?", 1, "HQ", "A"));
    assertEquals(1, count("SELECT COUNT(*) FROM SYS_DOMAIN WHERE UNIT_ID = ? AND DOMAIN_ID = ? AND SA_ID = ?", 1, "HQ", 1));
    // the sign-in query of KernelPlugInWaiter, for user number SA in domain HQ
    assertEquals(1, count("SELECT COUNT(*) FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B "
        + "ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_PRSNL C ON (A.USER_ID = C.PRSNL_ID) "
        + "WHERE A.OWNER_ID = ? AND B.PRSNL_NUM = ? AND A.USER_STATUS = ?", 1, "SA", "A"));
    // SysUserWaiter.validatePassword compares USER_PSWD with Encrypter.encrypt of the typed password
    assertEquals(1, count("SELECT COUNT(*) FROM SYS_USER WHERE USER_ID = ? AND OWNER_ID = ? AND USER_PSWD = ?", 1, 1,
        com.jalratro.econnect.util.Encrypter.encrypt("admin")));
    // These parameter rows must each be seeded exactly once.
    for (String key : new String[] {"DATABASE_VERSION", "DATABASE_TARGET_VERSION", "DATABASE_UPGRADE_MODE",
        "SYSTEM_ID", "MENU_ID", "PRODUCT_VERSION", "DEFAULT_MAX_ROWS", "CLIENT_ID_VALIDATION"}) {
      assertEquals(1, count("SELECT COUNT(*) FROM SYS_PARAMETER WHERE PARM_ID = ?", key), key);
    }
  }

  /**
   * The one statement of the given source file that holds all fragments (no run-time parts); a
   * fragment starting with '!' must not be in it.
   */
  private static String programStatement(String file, String... fragments) {
    List<String> found = statements.stream()
        .filter(s -> s.site.startsWith(file + ":") && !s.hasHoles() && !s.kind.equals("table"))
        .map(s -> s.text)
        .filter(t -> Stream.of(fragments).allMatch(f -> f.startsWith("!") ? !t.contains(f.substring(1)) : t.contains(f)))
        .distinct().collect(Collectors.toList());
    // Duplicate texts are merged by distinct. Exactly one must remain, so the fragments pick the
    // statement without ambiguity, and a source change that makes them match two statements fails
    // here.
    assertEquals(1, found.size(), file + " " + List.of(fragments) + ": " + found);
    return found.get(0);
  }

  @Test
  void signInStatementsFindTheAdministrator() throws SQLException {
    // the program's own sign-in statements (KernelPlugInWaiter.signIn, SysUserWaiter.validatePassword,
    // SysUserPaWaiter.validate, SysMenuWaiter.get) run through the NamedStatement stand-in on the seed
    com.jalratro.econnect.db.NamedStatement ns = new com.jalratro.econnect.db.NamedStatement(db);
    try {
      ns.prepare(programStatement("waiter/KernelPlugInWaiter.java", "FROM SYS_DOMAIN A", "A.DOMAIN_ID = :DOMAIN_ID"));
      ns.setString("DOMAIN_ID", "HQ");
      try (ResultSet rs = ns.executeQuery()) {
        assertTrue(rs.next());
        // compareTo is used because BigDecimal.equals also compares scale, so 1 and 1.0 would
        // differ.
        assertEquals(0, rs.getBigDecimal("UNIT_ID").compareTo(java.math.BigDecimal.ONE));
        assertEquals("A", rs.getString("DOMAIN_STATUS"));
      }
      // OWNER_ID is set to 1, the unit id found by the domain lookup just before.
      ns.prepare(programStatement("waiter/KernelPlugInWaiter.java", "B.PRSNL_NUM = :USER_NUM"));
      ns.setBigDecimal("OWNER_ID", java.math.BigDecimal.ONE);
      ns.setString("USER_NUM", "SA");
      try (ResultSet rs = ns.executeQuery()) {
        assertTrue(rs.next());
        assertEquals("A", rs.getString("USER_STATUS"));
        assertEquals("DEFAULT", rs.getString("MENU_ID"));
        assertEquals("SA", rs.getString("USER_CODE"));
      }
      // The '!' fragment excludes the statement that also binds :UP_FLT_TMS, leaving a single
      // match.
      ns.prepare(programStatement("security/waiter/SysUserWaiter.java", "SELECT USER_PSWD, UP_FLT_TMS, UP_EXPD_DATE",
          "(UP_EXPD_DATE IS NULL OR UP_EXPD_DATE > :UP_EXPD_DATE)", "!:UP_FLT_TMS"));
      ns.setBigDecimal("USER_ID", java.math.BigDecimal.ONE);
      ns.setBigDecimal("OWNER_ID", java.math.BigDecimal.ONE);
      ns.setString("USER_STATUS", "D");
      // The current time is used, so a seeded expiry that is null or later than now lets the row
      // through.
      ns.setTimestamp("UP_EXPD_DATE", new java.sql.Timestamp(System.currentTimeMillis()));
      try (ResultSet rs = ns.executeQuery()) {
        assertTrue(rs.next());
        assertEquals(com.jalratro.econnect.util.Encrypter.encrypt("admin"), rs.getString("USER_PSWD"));
      }
      ns.prepare(programStatement("security/waiter/SysUserPaWaiter.java", "SELECT DESCRIPTION, PRIV_SCP FROM SYS_PRIVILEGE"));
      ns.setString("PRIV_ID", "SYS_USER_VIEW");
      try (ResultSet rs = ns.executeQuery()) {
        assertTrue(rs.next());
        assertEquals("BT", rs.getString("PRIV_SCP"));
      }
      // The menu query for the DEFAULT menu: every node must come back, and the rows carrying a
      // MODULE must number as many as the seeded functions.
      ns.prepare(programStatement("config/waiter/SysMenuWaiter.java", "FROM ((SYS_MENU_DTL A", "B.ICON_PATH,", "ORDER BY A.HIERARCHY"));
      ns.setString("MENU_ID", "DEFAULT");
      int nodes = 0;
      int functions = 0;
      try (ResultSet rs = ns.executeQuery()) {
        while (rs.next()) {
          nodes++;
          if (rs.getString("MODULE") != null) {
            functions++;
          }
        }
      }
      assertEquals(count("SELECT COUNT(*) FROM SYS_MENU_DTL WHERE MENU_ID = ?", "DEFAULT"), nodes);
      assertEquals(count("SELECT COUNT(*) FROM SYS_FUNCTION"), functions);
    } finally {
      ns.close();
    }
  }

  @Test
  void everyModelKeyHasAFieldFormat() throws IOException, SQLException {
    Set<String> formats = new HashSet<>();
    InputStream in = SchemaTest.class.getClassLoader().getResourceAsStream("com/jalratro/econnect/DataModel.properties");
    assertNotNull(in, "DataModel.properties");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      String line;
      while ((line = r.readLine()) != null) {
        // Only lines starting with lower-case "field." count, and substring(6) drops that prefix.
        // For example, field.SYS_USER.USER_ID=... gives SYS_USER.USER_ID, uppercased.
        if (line.startsWith("field.") && line.indexOf('=') > 0) {
          formats.add(line.substring(6, line.indexOf('=')).trim().toUpperCase());
        }
      }
    }
    // the keys the screens and waiters define record fields and grid columns with
    Pattern model = Pattern.compile("\\b(?:setModel|Column|RecordFieldFormat)\\s*\\(\\s*\"([A-Z][A-Z0-9_]*\\.[A-Z][A-Z0-9_]*)\"");
    Set<String> missing = new TreeSet<>();
    try (Stream<Path> files = Files.walk(SOURCES)) {
      for (Path p : files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList())) {
        Matcher m = model.matcher(Files.readString(p, StandardCharsets.ISO_8859_1));
        while (m.find()) {
          // Keys from the sources are compared as written; the pattern already requires upper
          // case.
          if (!formats.contains(m.group(1))) {
            missing.add(m.group(1));
          }
        }
      }
    }
    // Every column of every schema table also needs a format line, keyed TABLE.COLUMN as H2
    // reports it.
    try (ResultSet rs = db.getMetaData().getColumns(null, "PUBLIC", null, null)) {
      while (rs.next()) {
        String key = rs.getString("TABLE_NAME") + "." + rs.getString("COLUMN_NAME");
        if (!formats.contains(key)) {
          missing.add(key);
        }
      }
    }
    assertTrue(missing.isEmpty(), "keys without a field. line in DataModel.properties: " + missing);
  }

  private static int count(String sql, Object... args) throws SQLException {
    // Binds the arguments in order and returns the first column of the first row, so the query
    // must always return one row, as a COUNT query does.
    try (PreparedStatement ps = db.prepareStatement(sql)) {
      for (int i = 0; i < args.length; i++) {
        ps.setObject(i + 1, args[i]);
      }
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        return rs.getInt(1);
      }
    }
  }

  // ------------------------------------------------------------ the code's SQL on H2

  /**
   * The statement with the code's macros replaced by H2 functions and ":NAME" parameters by "?";
   * parts known only at run time become NULL (inside quotes: a 14-digit time). Null when the text
   * is not a statement (for example only a run-time value).
   */
  static boolean isStatement(String text) {
    String t = text.trim();
    // Accepts an optional {TOP=...} prefix and an optional '(' before SELECT, INSERT, UPDATE or
    // DELETE. It rejects text whose table after FROM, INTO, UPDATE or JOIN is a run-time part,
    // such as SELECT * FROM «t», because no schema could check that table.
    return t.matches("(?s)^(\\{TOP=[^}]*\\})?\\s*\\(?\\s*(?i:SELECT|INSERT|UPDATE|DELETE)\\b.*")
        && !Pattern.compile("(?i)\\b(FROM|INTO|UPDATE|JOIN)\\s+" + FirstCommitSql.HOLE_START).matcher(t).find();
  }

  static String toH2(String text) {
    if (!isStatement(text)) {
      return null;
    }
    // The {TOP=...} prefix is dropped, since a row limit does not affect whether the statement
    // prepares.
    String t = text.trim().replaceFirst("^\\{TOP=[^}]*\\}", "");
    t = fillHoles(t);
    // $NOW$() is replaced before $NOW$, so the parentheses are consumed rather than left behind as
    // CURRENT_TIMESTAMP().
    t = t.replace("$+$", "||").replace("$STRLEN$", "LENGTH").replace("$FLOOR$", "FLOOR")
        .replace("$IIF$", "CASEWHEN").replace("$NOW$()", "CURRENT_TIMESTAMP").replace("$NOW$", "CURRENT_TIMESTAMP")
        .replace("$SUBSTR$", "SUBSTRING");
    t = function(t, "$NUMBERTOSTR$", a -> "CAST(" + a.get(0) + " AS VARCHAR)");
    t = function(t, "$DATEVALUE$", a -> "CAST(" + a.get(0) + " AS DATE)");
    // The arguments are swapped: $POS$(a, b) becomes LOCATE(b, a).
    t = function(t, "$POS$", a -> "LOCATE(" + a.get(1) + ", " + a.get(0) + ")");
    t = function(t, "$STRTODATETIME$", a -> "PARSEDATETIME(" + a.get(0) + ", 'yyyyMMddHHmmss')");
    t = function(t, "$STRTODATE$", a -> "PARSEDATETIME(" + a.get(0) + ", 'yyyyMMdd')");
    t = function(t, "$STRTOTIME$", a -> "PARSEDATETIME(" + a.get(0) + ", 'HHmmss')");
    // ":NAME" parameters are turned into '?' last, after every macro has been rewritten.
    return parameters(t);
  }

  private static String fillHoles(String s) {
    // a row limit known only at run time
    s = s.replaceAll("^\\{TOP=" + FirstCommitSql.HOLE_START + "[^" + FirstCommitSql.HOLE_END + "]*"
        + FirstCommitSql.HOLE_END + "\\}", "{TOP=1}");
    StringBuilder b = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == FirstCommitSql.HOLE_START) {
        int j = s.indexOf(FirstCommitSql.HOLE_END, i);
        // A run-time part inside quotes becomes a 14-digit time, so string-to-date conversions get
        // parseable text; outside quotes it becomes NULL. Quote tracking toggles on every "'", so
        // a doubled quote toggles twice and stays consistent.
        b.append(quoted ? "20000101000000" : "NULL");
        // A run-time part with no closing mark swallows the rest of the text.
        i = j < 0 ? s.length() : j;
        continue;
      }
      if (c == '\'') {
        quoted = !quoted;
      }
      b.append(c);
    }
    return b.toString();
  }

  private static String parameters(String s) {
    StringBuilder b = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\'') {
        quoted = !quoted;
      }
      // A ':' followed by an identifier, outside quotes, starts a parameter; a ':' inside a
      // literal such as '12:00' is kept. For example, A = :ID AND B = '1:2' becomes A = ? AND B =
      // '1:2'.
      if (!quoted && c == ':' && i + 1 < s.length() && Character.isJavaIdentifierStart(s.charAt(i + 1))) {
        int j = i + 1;
        while (j < s.length() && Character.isJavaIdentifierPart(s.charAt(j))) {
          j++;
        }
        b.append('?');
        i = j - 1;
        continue;
      }
      b.append(c);
    }
    return b.toString();
  }

  private static String function(String s, String name, Function<List<String>, String> rewrite) {
    int i;
    // The search repeats until no call of this macro remains, so repeated and nested calls are all
    // rewritten. A rewrite must therefore never produce name( again.
    while ((i = s.indexOf(name + "(")) >= 0) {
      int j = i + name.length() + 1;
      int depth = 1;
      int start = j;
      boolean quoted = false;
      List<String> args = new ArrayList<>();
      // Scans to the matching ')', ignoring quoted text, and splits arguments at commas of depth
      // 1; j ends just past the ')'. For example, $POS$('a,b', X) gives the arguments 'a,b' and X.
      for (; j < s.length() && depth > 0; j++) {
        char c = s.charAt(j);
        if (c == '\'') {
          quoted = !quoted;
        }
        if (quoted) {
          continue;
        }
        if (c == '(') {
          depth++;
        } else if (c == ')' && --depth == 0) {
          args.add(s.substring(start, j).trim());
        } else if (c == ',' && depth == 1) {
          args.add(s.substring(start, j).trim());
          start = j + 1;
        }
      }
      // The whole call, from the macro name through its closing parenthesis, is replaced by the
      // rewritten text.
      s = s.substring(0, i) + rewrite.apply(args) + s.substring(j);
    }
    return s;
  }
}
