// Part of the stand-in for com.jalratro.econnect.db (NamedStatement's macros), written for this project; not the original library.
package com.jalratro.econnect.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Rewrites the portable macros of the code's SQL for a database (see NamedStatement). */
final class SqlMacros {

    private SqlMacros() {
    }

    /** The position after the quoted text starting at {@code start} ('...' or "..."). */
    static int skipQuoted(String text, int start) {
        char q = text.charAt(start);
        int i = start + 1;
        int n = text.length();

        while (i < n) {
            if (text.charAt(i) == q) {
                if (i + 1 < n && text.charAt(i + 1) == q) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }

        return n;
    }

    static String rewrite(String text, String dbms) throws SQLException {
        if (text.indexOf('$') < 0) {
            return text;
        }

        StringBuilder out = new StringBuilder(text.length() + 16);
        int n = text.length();
        int i = 0;

        while (i < n) {
            char c = text.charAt(i);

            if (c == '\'' || c == '"') {
                int j = skipQuoted(text, i);

                out.append(text, i, j);
                i = j;
                continue;
            }

            if (c != '$') {
                out.append(c);
                i++;
                continue;
            }

            int end = text.indexOf('$', i + 1);

            if (end < 0) {
                out.append(c);
                i++;
                continue;
            }

            String name = text.substring(i + 1, end);

            if (name.equals("+")) {
                out.append("||");
                i = end + 1;
                continue;
            }

            if (name.equals("KEY")) {
                out.append("\"KEY\"");
                i = end + 1;
                continue;
            }

            if (!isMacro(name)) {
                out.append(c);
                i++;
                continue;
            }

            int j = end + 1;

            while (j < n && Character.isWhitespace(text.charAt(j))) {
                j++;
            }

            List<String> args = new ArrayList<String>();

            if (j < n && text.charAt(j) == '(') {
                j = arguments(text, j, args);
            } else if (!name.equals("NOW")) {
                throw new SQLException("Macro $" + name + "$ needs arguments.");
            } else {
                j = end + 1;
            }

            for (int k = 0; k < args.size(); k++) {
                args.set(k, rewrite(args.get(k), dbms).trim());
            }

            out.append(translate(name, args));
            i = j;
        }

        return out.toString();
    }

    private static boolean isMacro(String name) {
        return name.equals("IIF") || name.equals("STRLEN") || name.equals("SUBSTR") || name.equals("NOW")
                || name.equals("DATEVALUE") || name.equals("NUMBERTOSTR") || name.equals("POS")
                || name.equals("STRTODATETIME") || name.equals("STRTODATE") || name.equals("STRTOTIME")
                || name.equals("FLOOR");
    }

    /** Splits the parenthesised list at {@code open}; returns the position after ')'. */
    private static int arguments(String text, int open, List<String> args) throws SQLException {
        int depth = 0;
        int n = text.length();
        int start = open + 1;
        int i = open;

        while (i < n) {
            char c = text.charAt(i);

            if (c == '\'' || c == '"') {
                i = skipQuoted(text, i);
                continue;
            }

            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    String last = text.substring(start, i);

                    if (args.size() > 0 || last.trim().length() > 0) {
                        args.add(last);
                    }
                    return i + 1;
                }
            } else if (c == ',' && depth == 1) {
                args.add(text.substring(start, i));
                start = i + 1;
            }
            i++;
        }

        throw new SQLException("Unbalanced parentheses in macro arguments: " + text);
    }

    private static void need(String name, List<String> args, int count) throws SQLException {
        if (args.size() != count) {
            throw new SQLException("Macro $" + name + "$ takes " + count + " argument(s), got " + args.size() + ".");
        }
    }

    private static String translate(String name, List<String> a) throws SQLException {
        if (name.equals("IIF")) {
            need(name, a, 3);
            return "(CASE WHEN " + a.get(0) + " THEN " + a.get(1) + " ELSE " + a.get(2) + " END)";
        } else if (name.equals("STRLEN")) {
            need(name, a, 1);
            return "CHAR_LENGTH(" + a.get(0) + ")";
        } else if (name.equals("SUBSTR")) {
            if (a.size() == 2) {
                return "SUBSTRING(" + a.get(0) + ", " + a.get(1) + ")";
            }
            need(name, a, 3);
            return "SUBSTRING(" + a.get(0) + ", " + a.get(1) + ", " + a.get(2) + ")";
        } else if (name.equals("NOW")) {
            return "LOCALTIMESTAMP";
        } else if (name.equals("DATEVALUE")) {
            need(name, a, 1);
            return "CAST(" + a.get(0) + " AS DATE)";
        } else if (name.equals("NUMBERTOSTR")) {
            need(name, a, 1);
            return "CAST(" + a.get(0) + " AS VARCHAR)";
        } else if (name.equals("POS")) {
            need(name, a, 2);
            return "LOCATE(" + a.get(1) + ", " + a.get(0) + ")";
        } else if (name.equals("FLOOR")) {
            need(name, a, 1);
            return "FLOOR(" + a.get(0) + ")";
        } else if (name.equals("STRTODATETIME")) {
            need(name, a, 1);
            return temporal(a.get(0), "TIMESTAMP", "yyyyMMddHHmmss");
        } else if (name.equals("STRTODATE")) {
            need(name, a, 1);
            return temporal(a.get(0), "DATE", "yyyyMMdd");
        } else {
            need(name, a, 1);
            return temporal(a.get(0), "TIME", "HHmmss");
        }
    }

    /**
     * A literal argument becomes a typed literal; digits only (yyyyMMddHHmmss, yyyyMMdd, HHmmss)
     * or with separators (yyyy-MM-dd HH:mm:ss ...); an empty literal is NULL.
     */
    private static String temporal(String arg, String type, String digitPattern) throws SQLException {
        if (arg.length() >= 2 && arg.charAt(0) == '\'' && arg.charAt(arg.length() - 1) == '\'') {
            String v = arg.substring(1, arg.length() - 1).replace("''", "'").trim();

            if (v.length() == 0) {
                return "CAST(NULL AS " + type + ")";
            }

            String digits = v.replaceAll("[^0-9]", "");
            String text;

            if (type.equals("TIMESTAMP")) {
                if (digits.length() < 8) {
                    throw new SQLException("Not a date and time: " + v);
                }
                digits = (digits + "000000").substring(0, Math.max(14, Math.min(digits.length(), 17)));
                text = digits.substring(0, 4) + "-" + digits.substring(4, 6) + "-" + digits.substring(6, 8) + " "
                        + digits.substring(8, 10) + ":" + digits.substring(10, 12) + ":" + digits.substring(12, 14)
                        + (digits.length() > 14 ? "." + digits.substring(14) : "");
            } else if (type.equals("DATE")) {
                if (digits.length() < 8) {
                    throw new SQLException("Not a date: " + v);
                }
                text = digits.substring(0, 4) + "-" + digits.substring(4, 6) + "-" + digits.substring(6, 8);
            } else {
                if (digits.length() < 4) {
                    throw new SQLException("Not a time: " + v);
                }
                digits = (digits + "00").substring(0, 6);
                text = digits.substring(0, 2) + ":" + digits.substring(2, 4) + ":" + digits.substring(4, 6);
            }

            return type + " '" + text + "'";
        }

        return "CAST(PARSEDATETIME(" + arg + ", '" + digitPattern + "') AS " + type + ")";
    }
}
