// Part of the stand-in for com.jalratro.econnect.condutil, written for this project; not the original library.
package com.jalratro.econnect.condutil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Writes condition trees and sort lists as SQL. Values become "?" parameters (collected in order)
 * or, without a parameter list, quoted literals. Field names are mapped through an alias map;
 * names without an alias must be plain (optionally qualified) identifiers.
 */
final class SqlRenderer {
    private static final Pattern IDENTIFIER = Pattern
            .compile("[A-Za-z_][A-Za-z0-9_$#]*(\\.[A-Za-z_][A-Za-z0-9_$#]*)?");

    /**
     * A field written as an expression over columns (e.g. "SMS_ID - $FLOOR$(SMS_ID / 5) * 5"):
     * names, numbers, operators, parentheses and $macros$; no quotes, ';', '?' or comments.
     */
    private static final Pattern SAFE_EXPRESSION = Pattern
            .compile("(?!.*--)(?!.*/\\*)[A-Za-z0-9_$#.\\s()+\\-*/,%|<>=]+");

    private final Map<String, String> aliases;

    private final List<Object> parameters;

    SqlRenderer(Map<String, String> aliases, List<Object> parameters) {
        this.aliases = aliases;
        this.parameters = parameters;
    }

    String render(ConditionTree tree) {
        return tree.getRoot() == null ? "" : render(tree, tree.getRoot());
    }

    private String render(ConditionTree tree, ConditionNode node) {
        if (node instanceof ConditionJointNode) {
            String joinType = ((ConditionJointNode) node).joinType;
            boolean not = "NOT".equalsIgnoreCase(joinType);
            String glue = "OR".equalsIgnoreCase(joinType) ? " OR " : " AND ";
            ArrayList<String> parts = new ArrayList<String>();
            for (ConditionNode child : tree.getChildren(node)) {
                String part = render(tree, child);
                if (part.length() > 0) {
                    parts.add(part);
                }
            }
            if (parts.isEmpty()) {
                return "";
            }
            String joined = parts.size() == 1 ? parts.get(0) : "(" + String.join(glue, parts) + ")";
            if (not) {
                return "NOT " + (joined.startsWith("(") ? joined : "(" + joined + ")");
            }
            return joined;
        }
        return renderLeaf((ConditionLeafNode) node);
    }

    private String renderLeaf(ConditionLeafNode leaf) {
        String column = column(leaf.name);
        String operator = leaf.operator == null ? "" : leaf.operator.trim().toUpperCase();
        if (operator.equals("ISN")) {
            return column + " IS NULL";
        }
        if (operator.equals("INN")) {
            return column + " IS NOT NULL";
        }
        boolean expression = leaf.dataType == ConditionLeafNode.EXPRESSION;
        if (operator.equals("IN") || operator.equals("NIN")) {
            Object[] list = leaf.getObjectList(0);
            if (list.length == 0) {
                return operator.equals("IN") ? "1 = 0" : "";
            }
            if (leaf.dataType == 11 && !expression) {
                ArrayList<String> days = new ArrayList<String>();
                for (Object value : list) {
                    days.add(dayCondition(column, "=", value));
                }
                String any = days.size() == 1 ? days.get(0) : "(" + String.join(" OR ", days) + ")";
                return operator.equals("IN") ? any : "NOT " + (any.startsWith("(") ? any : "(" + any + ")");
            }
            StringBuilder buffer = new StringBuilder(column).append(operator.equals("IN") ? " IN (" : " NOT IN (");
            for (int i = 0; i < list.length; i++) {
                if (i > 0) {
                    buffer.append(", ");
                }
                buffer.append(expression ? column(String.valueOf(list[i])) : value(list[i], leaf.dataType));
            }
            return buffer.append(')').toString();
        }
        Object first = leaf.getObject(0);
        if (operator.equals("BT")) {
            Object second = leaf.getObject(1);
            if (first == null && second == null) {
                return "";
            }
            if (expression) {
                return "(" + column + " >= " + column(String.valueOf(first)) + " AND " + column + " <= "
                        + column(String.valueOf(second)) + ")";
            }
            if (leaf.dataType == 11) {
                String from = first == null ? "" : dayCondition(column, ">=", first);
                String to = second == null ? "" : dayCondition(column, "<=", second);
                return from.length() == 0 ? to : to.length() == 0 ? from : "(" + from + " AND " + to + ")";
            }
            if (first == null) {
                return column + " <= " + value(second, leaf.dataType);
            }
            if (second == null) {
                return column + " >= " + value(first, leaf.dataType);
            }
            return "(" + column + " BETWEEN " + value(first, leaf.dataType) + " AND "
                    + value(second, leaf.dataType) + ")";
        }
        if (operator.equals("LK") || operator.equals("NK") || operator.equals("LL") || operator.equals("RL")) {
            if (first == null) {
                return "";
            }
            String text = first.toString();
            String pattern = operator.equals("LL") ? text + "%" : operator.equals("RL") ? "%" + text : "%" + text + "%";
            return column + (operator.equals("NK") ? " NOT LIKE " : " LIKE ") + value(pattern, 22);
        }
        String sqlOperator = comparison(operator);
        if (first == null && !expression) {
            if (sqlOperator.equals("=")) {
                return column + " IS NULL";
            }
            if (sqlOperator.equals("<>")) {
                return column + " IS NOT NULL";
            }
            return "";
        }
        if (expression) {
            return column + " " + sqlOperator + " " + column(String.valueOf(first));
        }
        if (leaf.dataType == 11) {
            return dayCondition(column, operator, first);
        }
        return column + " " + sqlOperator + " " + value(first, leaf.dataType);
    }

    private static String comparison(String operator) {
        switch (operator) {
        case "=":
        case "EQ":
            return "=";
        case "!=":
        case "<>":
        case "NE":
            return "<>";
        case ">":
        case "GT":
            return ">";
        case ">=":
        case "GE":
            return ">=";
        case "<":
        case "LT":
            return "<";
        case "<=":
        case "LE":
            return "<=";
        default:
            throw new IllegalArgumentException("Unknown condition operator: " + operator);
        }
    }

    /**
     * A comparison with a whole day, right for DATE and TIMESTAMP columns alike: "= d" is
     * "column >= d AND column < d+1", "<= d" is "column < d+1", and so on.
     */
    private String dayCondition(String column, String operator, Object value) {
        Date day = startOfDay(value);
        Date next = nextDay(day);
        switch (comparison(operator)) {
        case "=":
            return "(" + column + " >= " + value(day, 11) + " AND " + column + " < " + value(next, 11) + ")";
        case "<>":
            return "(" + column + " < " + value(day, 11) + " OR " + column + " >= " + value(next, 11) + ")";
        case ">":
            return column + " >= " + value(next, 11);
        case ">=":
            return column + " >= " + value(day, 11);
        case "<":
            return column + " < " + value(day, 11);
        default:
            return column + " < " + value(next, 11);
        }
    }

    private static Date startOfDay(Object value) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(value instanceof Date ? (Date) value
                : java.sql.Date.valueOf(value.toString().trim().substring(0, 10)));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Date nextDay(Date day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /** A value as "?" (added to the parameters, in the JDBC type of the data type) or as a literal. */
    private String value(Object value, int dataType) {
        Object typed = typed(value, dataType);
        if (parameters != null) {
            parameters.add(typed);
            return "?";
        }
        if (typed == null) {
            return "NULL";
        }
        if (typed instanceof BigDecimal) {
            return ((BigDecimal) typed).toPlainString();
        }
        if (typed instanceof java.sql.Date) {
            return "DATE '" + new SimpleDateFormat("yyyy-MM-dd").format((Date) typed) + "'";
        }
        if (typed instanceof java.sql.Time) {
            return "TIME '" + new SimpleDateFormat("HH:mm:ss").format((Date) typed) + "'";
        }
        if (typed instanceof Date) {
            return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) typed) + "'";
        }
        return "'" + typed.toString().replace("'", "''") + "'";
    }

    private static Object typed(Object value, int dataType) {
        if (value == null) {
            return null;
        }
        switch (dataType) {
        case 1:
            if (value instanceof BigDecimal) {
                return value;
            }
            return new BigDecimal(value.toString().trim());
        case 11:
            return value instanceof Date ? new java.sql.Date(((Date) value).getTime())
                    : java.sql.Date.valueOf(value.toString().trim().substring(0, 10));
        case 12:
            return value instanceof Date ? new java.sql.Time(((Date) value).getTime())
                    : java.sql.Time.valueOf(value.toString().trim());
        case 13:
            return value instanceof Date ? new java.sql.Timestamp(((Date) value).getTime())
                    : java.sql.Timestamp.valueOf(value.toString().trim());
        default:
            if (value instanceof Date) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
    }

    /** The column expression of a field name. */
    String column(String name) {
        if (name == null) {
            throw new IllegalArgumentException("A condition names no field");
        }
        if (aliases != null) {
            String alias = aliases.get(name);
            if (alias == null) {
                for (Map.Entry<String, String> entry : aliases.entrySet()) {
                    if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                        alias = entry.getValue();
                        break;
                    }
                }
            }
            if (alias != null && alias.length() > 0) {
                return alias;
            }
        }
        String trimmed = name.trim();
        if (!IDENTIFIER.matcher(trimmed).matches() && !SAFE_EXPRESSION.matcher(trimmed).matches()) {
            throw new IllegalArgumentException("Invalid field name in condition: " + name);
        }
        return trimmed;
    }

    String render(SortList sortList) {
        StringBuilder buffer = new StringBuilder();
        for (SortNode node : sortList) {
            if (node == null || node.name == null || node.name.length() == 0) {
                continue;
            }
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(column(node.name)).append(node.isAscending() ? " ASC" : " DESC");
        }
        return buffer.toString();
    }
}
