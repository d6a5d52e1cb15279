/*
 * Scans every Java source under src/main/java as text, strips its comments, and records for each
 * class which variables hold which ResourceBundle base names. The tests then check the keys found
 * in the code against the real bundles and DataModel.properties on the test classpath. readSources
 * runs first because the tests, bundleOf and resolve all read the shared static maps sources and
 * bundles. argument cuts out a call's parenthesised text, and bundleName folds constants and
 * class-name expressions into one literal name. bundleOf and resolve follow qualified receivers,
 * imports and extends chains to find which bundle a getString receiver reads.
 */
package com.jalratro.workbench;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reads the program's sources the way a reader would: every ResourceBundle.getBundle(...) names a
 * bundle that must load, every literal key read from it through getString must be in it, and
 * every literal key passed to DataModel.getDefault().getCaption/getLabel/getSentence/getPopUp
 * must have its line in com/jalratro/econnect/DataModel.properties (a TABLE.FIELD key may be
 * served by its field line instead). The client's default configuration files must be on the
 * classpath.
 */
public class ResourcesTest {
    /**
     * Group 1 is the variable being assigned, possibly qualified like this.res. The match ends on
     * the opening parenthesis of getBundle, which is why callers pass m.end() - 1 to argument.
     */
    private static final Pattern BUNDLE = Pattern.compile(
            "([\\w.]+)\\s*=\\s*(?:java\\.util\\.)?ResourceBundle\\s*\\.\\s*getBundle\\s*\\(");
    /**
     * Matches every getString call, whatever its receiver, so bundleOf must filter out receivers
     * that are not known bundle variables. Group 1 is the receiver, for example res or Owner.res.
     */
    private static final Pattern GET_STRING = Pattern.compile("([\\w.]+)\\s*\\.\\s*getString\\s*\\(");
    /**
     * One double-quoted Java string, which may contain escaped characters such as a
     * backslash-quote. Group 1 is the content with its escapes left as written.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    /**
     * Matches only a single plain literal argument with no quote inside it. Group 1 is the
     * accessor kind and group 2 the key.
     */
    private static final Pattern DATA_MODEL = Pattern.compile(
            "DataModel\\s*\\.\\s*getDefault\\s*\\(\\s*\\)\\s*\\.\\s*get(Caption|Label|Sentence|PopUp)\\s*\\(\\s*\"([^\"]+)\"\\s*\\)");

    /** Source text (comments removed) by class name. */
    private static final Map<String, String> sources = new HashMap<String, String>();
    /** Bundle variables of each class: variable name to bundle base name. */
    private static final Map<String, Map<String, String>> bundles = new HashMap<String, Map<String, String>>();

    @BeforeAll
    static void readSources() throws IOException {
        // The basedir property falls back to the current directory, so without it the test must
        // run from the module root.
        Path root = Paths.get(System.getProperty("basedir", "."), "src", "main", "java");
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList())) {
                // For example, com/jalratro/workbench/Main.java becomes
                // com.jalratro.workbench.Main.java, and the substring below drops its last five
                // characters, ".java". Backslashes are turned into slashes first so that Windows
                // paths convert the same way.
                String name = root.relativize(file).toString().replace('\\', '/').replace('/', '.');
                sources.put(name.substring(0, name.length() - 5),
                        stripComments(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
            }
        }
        // This second pass starts only after every file is loaded, because bundleName calls
        // resolve, which looks up other classes in sources.
        for (Map.Entry<String, String> source : sources.entrySet()) {
            Map<String, String> variables = new HashMap<String, String>();
            Matcher m = BUNDLE.matcher(source.getValue());
            while (m.find()) {
                // When bundleName returns null, the argument is not a constant and the variable
                // stays unrecorded. getString calls on that variable are then skipped by the key
                // test.
                String argument = argument(source.getValue(), m.end() - 1);
                String name = bundleName(source.getKey(), argument);
                if (name != null) {
                    String variable = m.group(1);
                    // Only the last segment is kept, so this.res is stored as res. This matches
                    // the way bundleOf strips receivers.
                    variables.put(variable.substring(variable.lastIndexOf('.') + 1), name);
                }
            }
            // A class with no getBundle call still gets an empty map.
            bundles.put(source.getKey(), variables);
        }
    }

    @Test
    void everyBundleHasEveryKeyTheCodeReads() {
        List<String> missing = new ArrayList<String>();
        int checked = 0;
        for (Map.Entry<String, String> source : sources.entrySet()) {
            Matcher m = GET_STRING.matcher(source.getValue());
            while (m.find()) {
                // Null means the receiver is not a recorded bundle variable of this class or of
                // its superclasses, for example a getString on some other object.
                String bundle = bundleOf(source.getKey(), m.group(1));
                if (bundle == null) {
                    continue;
                }
                String argument = argument(source.getValue(), m.end() - 1);
                // A key that starts with a quote is a literal. A key containing '?' is a
                // conditional such as flag ? "a" : "b", and every literal in it is checked. Any
                // other key is held in a variable and is skipped.
                if (!argument.trim().startsWith("\"") && argument.indexOf('?') < 0) {
                    continue; // a key held in a variable
                }
                Matcher literal = LITERAL.matcher(argument);
                while (literal.find()) {
                    checked++;
                    try {
                        // getString throws MissingResourceException for an absent key. The
                        // exception is collected rather than failing at once, so one run lists
                        // every missing key.
                        ResourceBundle.getBundle(bundle).getString(literal.group(1));
                    } catch (MissingResourceException e) {
                        missing.add(bundle + ": " + literal.group(1) + " (" + source.getKey() + ")");
                    }
                }
            }
        }
        // The lower bound keeps the test from passing vacuously when the scan finds nothing, for
        // example when the source root is wrong.
        assertTrue(checked > 400, "too few keys found: " + checked);
        assertTrue(missing.isEmpty(), "missing bundle keys: " + missing);
    }

    @Test
    void everyBundleLoads() {
        Set<String> names = new TreeSet<String>();
        // Base names are gathered from every class, and the TreeSet removes duplicates and sorts
        // them for a stable message.
        bundles.values().forEach(v -> names.addAll(v.values()));
        assertTrue(names.size() > 40, "too few bundles found: " + names);
        for (String name : names) {
            // getBundle throws MissingResourceException when the bundle cannot be found, which
            // fails the test at that name.
            assertNotNull(ResourceBundle.getBundle(name), name);
        }
    }

    @Test
    void dataModelHasEveryLiteralKey() throws IOException {
        Set<String> lines = new HashSet<String>();
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream(
                "com/jalratro/econnect/DataModel.properties")) {
            assertNotNull(stream, "DataModel.properties");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            // The lines are parsed by hand and their keys uppercased, so lookups ignore case.
            // Comment lines, and lines with no '=' or with '=' in the first column, are skipped.
            for (String line; (line = reader.readLine()) != null;) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) {
                    lines.add(line.substring(0, eq).trim().toUpperCase());
                }
            }
        }
        Set<String> missing = new TreeSet<String>();
        for (String source : sources.values()) {
            Matcher m = DATA_MODEL.matcher(source);
            while (m.find()) {
                // For example, getLabel("sys_user.user_id") passes if LABEL.SYS_USER.USER_ID is
                // present. Because that key contains a dot, it also passes if
                // FIELD.SYS_USER.USER_ID is present. A key without a dot needs its accessor's own
                // line.
                String key = m.group(2).toUpperCase();
                if (!lines.contains(m.group(1).toUpperCase() + "." + key)
                        && !(key.indexOf('.') > 0 && lines.contains("FIELD." + key))) {
                    missing.add(m.group(1).toLowerCase() + "." + m.group(2));
                }
            }
        }
        assertTrue(missing.isEmpty(), "missing DataModel lines: " + missing);
    }

    @Test
    void clientConfigurationFilesAreOnTheClassPath() {
        for (String name : new String[] { "Workbench.properties", "Workbench.wkb", "Workbench.dom",
                "Workbench.alc", "Workbench.hps", "local.con", "embedded.con", "Keypad.properties",
                "com/jalratro/workbench/config/types/Locale.map" }) {
            // getResource returns null for a missing name. The names are relative to the classpath
            // root, including the one with a package path.
            assertNotNull(getClass().getClassLoader().getResource(name), name);
        }
    }

    /** The bundle read through the receiver ("res", "X.res"), looked up in the class and its superclasses. */
    private static String bundleOf(String className, String receiver) {
        // For example, Other.res looks for res in the class that Other resolves to. For this.res,
        // or for an owner that cannot be resolved, the search stays in the current class.
        String variable = receiver.substring(receiver.lastIndexOf('.') + 1);
        if (receiver.indexOf('.') > 0) {
            String owner = resolve(className, receiver.substring(0, receiver.lastIndexOf('.')));
            if (owner != null && !owner.equals(className)) {
                className = owner;
            }
        }
        // The search walks up the extends chain for at most ten levels. It stops when the
        // superclass is not among the sources, because resolve then returns null.
        for (int depth = 0; className != null && depth < 10; depth++) {
            Map<String, String> variables = bundles.get(className);
            if (variables != null && variables.containsKey(variable)) {
                return variables.get(variable);
            }
            // Finds "class Name ... extends X" before the first brace, using the simple name of
            // the class being searched.
            Matcher m = Pattern.compile("class\\s+" + Pattern.quote(className.substring(className.lastIndexOf('.') + 1))
                    + "\\b[^{]*?\\bextends\\s+([\\w.]+)").matcher(sources.get(className));
            className = m.find() ? resolve(className, m.group(1)) : null;
        }
        return null;
    }

    /** The full name of a class named in a source: qualified, imported or of the same package. */
    private static String resolve(String className, String simpleName) {
        // A fully qualified name that is itself a source key is returned as it is.
        if (sources.containsKey(simpleName)) {
            return simpleName;
        }
        // Only single-type imports match; a wildcard import falls through to the same-package
        // lookup. A class imported from a library returns null instead of being looked up in the
        // package.
        Matcher m = Pattern.compile("import\\s+([\\w.]+\\." + Pattern.quote(simpleName) + ")\\s*;")
                .matcher(sources.get(className));
        if (m.find()) {
            return sources.containsKey(m.group(1)) ? m.group(1) : null;
        }
        // For example, com.a.A naming B gives com.a.B, and the name counts only if that source
        // exists.
        String name = className.substring(0, className.lastIndexOf('.') + 1) + simpleName;
        return sources.containsKey(name) ? name : null;
    }

    /** The bundle name of a getBundle argument, or null when it is not built from constants. */
    private static String bundleName(String className, String argument) {
        // Whitespace is removed so that the fixed expression texts below match however the call is
        // formatted.
        String text = argument.replaceAll("\\s+", "");
        // This expression is taken as the package of the scanned class. For a class com.a.B, the
        // argument className.substring(0, className.lastIndexOf('.')) + ".Res" becomes "com.a" +
        // ".Res".
        if (text.startsWith("className.substring(0,className.lastIndexOf('.'))")) {
            text = "\"" + className.substring(0, className.lastIndexOf('.')) + "\""
                    + text.substring("className.substring(0,className.lastIndexOf('.'))".length());
        }
        // X.class.getName() becomes X's quoted full name, and X.class.getPackage().getName()
        // becomes X's quoted package. For example, Foo.class.getName() + "Res" in package com.a
        // gives "com.a.Foo" + "Res", which is com.a.FooRes.
        Matcher m = Pattern.compile("([\\w.]+)\\.class\\.get(Package\\(\\)\\.getName|Name)\\(\\)").matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (m.find()) {
            String name = resolve(className, m.group(1));
            // If any named class cannot be resolved, the bundle name cannot be known, so the whole
            // argument is rejected.
            if (name == null) {
                return null;
            }
            m.appendReplacement(buffer, "\"" + (m.group(2).startsWith("Package")
                    ? name.substring(0, name.lastIndexOf('.')) : name) + "\"");
        }
        m.appendTail(buffer);
        // Once all literals and the concatenation syntax are removed, anything left over is a
        // non-constant part.
        String rest = LITERAL.matcher(buffer).replaceAll("")
                .replaceAll("newStringBuilder|String\\.valueOf|\\.append|\\.toString|[()+]", "");
        if (rest.length() > 0) {
            return null; // built from a variable, e.g. name + "#Res"
        }
        // The bundle name is the literal contents joined in their order.
        StringBuilder name = new StringBuilder();
        Matcher literal = LITERAL.matcher(buffer);
        while (literal.find()) {
            name.append(literal.group(1));
        }
        return name.toString();
    }

    /** The text between the parenthesis at open and its match. */
    private static String argument(String text, int open) {
        // open must point at the '(' itself, so depth becomes 1 on the first character. If no
        // matching ')' follows, the result is an empty string.
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                // Parentheses inside string and character literals are not counted. A backslash
                // skips the next character, so an escaped quote does not end the literal.
                for (i++; text.charAt(i) != '"'; i++) {
                    if (text.charAt(i) == '\\') {
                        i++;
                    }
                }
            } else if (c == '\'') {
                for (i++; text.charAt(i) != '\''; i++) {
                    if (text.charAt(i) == '\\') {
                        i++;
                    }
                }
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return text.substring(open + 1, i);
            }
        }
        return "";
    }

    private static String stripComments(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                int j = i + 1;
                while (j < text.length() && text.charAt(j) != c) {
                    j += text.charAt(j) == '\\' ? 2 : 1;
                }
                // Copies the literal with its closing quote. The min guards a literal left open at
                // the end of the text.
                out.append(text, i, Math.min(j + 1, text.length()));
                i = j;
            } else if (text.startsWith("//", i)) {
                // The loop stops on the newline, one newline is appended, and the for step then
                // moves past the original newline.
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
                out.append('\n');
            } else if (text.startsWith("/*", i)) {
                int end = text.indexOf("*/", i + 2);
                // end + 1 points at the closing '/', and the loop's increment moves past it.
                i = end < 0 ? text.length() : end + 1;
                out.append(' ');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
