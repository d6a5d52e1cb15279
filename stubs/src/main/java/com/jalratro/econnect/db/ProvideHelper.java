// Stand-in for com.jalratro.econnect.db.ProvideHelper, written for this project from its callers; not the original library.
package com.jalratro.econnect.db;

import com.jalratro.econnect.condutil.CalculateFieldNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.FieldList;
import com.jalratro.econnect.condutil.FieldNode;
import com.jalratro.econnect.condutil.RelationJointNode;
import com.jalratro.econnect.condutil.RelationLeafNode;
import com.jalratro.econnect.condutil.RelationNode;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Composes list queries from a base SELECT and a caller's criteria.
 * <p>
 * Criteria: a map with "filter" and "bound" (ConditionTree, both must hold), "sort" (SortList)
 * and "maxRows" (Number); a ConditionTree alone is a filter; a VariantHolder stands for its
 * value. Field names in conditions and sorts go through the alias map (field name to column
 * expression, e.g. "OWNER_CODE" to "D.UNIT_CODE").
 */
public final class ProvideHelper {

    private ProvideHelper() {
    }

    /**
     * Prepares {@code statement} with {@code select} [WHERE where AND bound AND filter] [GROUP BY
     * groupBy] [HAVING having] ORDER BY (the criteria's sort, else defaultOrder). Condition
     * values are bound as parameters; named parameters of {@code where} are left to the caller,
     * who sets them afterwards. Returns the SQL as prepared.
     */
    @SuppressWarnings("rawtypes")
    public static String composeSql(NamedStatement statement, String select, String where, String groupBy,
            String having, String defaultOrder, Object criteria, Map aliases) throws SQLException {
        Map<String, String> names = aliasMap(aliases);
        Map<?, ?> options = options(criteria);
        List<String> conditions = new ArrayList<String>();
        Map<String, Object> values = new LinkedHashMap<String, Object>();

        if (where != null && where.trim().length() > 0) {
            conditions.add("(" + where.trim() + ")");
        }

        for (String key : new String[] { "bound", "filter" }) {
            Object tree = options.get(key);

            if (tree instanceof ConditionTree) {
                String sql = ((ConditionTree) tree).toSql(names, values);

                if (sql != null && sql.trim().length() > 0) {
                    conditions.add("(" + sql.trim() + ")");
                }
            }
        }

        StringBuilder sql = new StringBuilder(select.trim());

        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
        }
        if (groupBy != null && groupBy.trim().length() > 0) {
            sql.append(" GROUP BY ").append(groupBy.trim());
        }
        if (having != null && having.trim().length() > 0) {
            sql.append(" HAVING ").append(having.trim());
        }

        String order = null;
        Object sort = options.get("sort");

        if (sort instanceof SortList) {
            order = ((SortList) sort).toSql(names);
        }
        if ((order == null || order.trim().length() == 0) && defaultOrder != null) {
            order = defaultOrder;
        }
        if (order != null && order.trim().length() > 0) {
            sql.append(" ORDER BY ").append(order.trim());
        }

        String text = sql.toString();

        statement.prepare(text);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            statement.setObject(e.getKey(), e.getValue());
        }

        Object maxRows = options.get("maxRows");

        if (maxRows instanceof Number && ((Number) maxRows).intValue() > 0) {
            statement.setMaxRows(((Number) maxRows).intValue());
        }

        return text;
    }

    /**
     * The SQL of an analysis model: SELECT the {@code options} "fields" (FieldList) FROM the join
     * tree, WHERE {@code where} AND "bound" AND "filter" (values as literals), GROUP BY the
     * plain fields when any field is aggregated, ORDER BY "sort" (SortList). {@code sources} maps
     * a field id to its column ("ENT.FLD"); output columns are named after the field ids with '.'
     * replaced by '$'. {@code top} ("{TOP=n}") is put in front when given.
     */
    @SuppressWarnings("rawtypes")
    public static String composeSql(String dbms, RelationNode relation, String where, Map options,
            Map sources, String top) throws SQLException {
        Map<String, String> names = aliasMap(sources);
        FieldList fields = options == null ? null : (FieldList) options.get("fields");
        List<String> columns = new ArrayList<String>();
        List<String> groups = new ArrayList<String>();
        boolean aggregated = false;

        if (fields != null) {
            for (FieldNode f : fields) {
                String alias = f.name.replace('.', '$');

                if (f instanceof CalculateFieldNode) {
                    CalculateFieldNode c = (CalculateFieldNode) f;
                    String expression = c.expression == null || c.expression.trim().length() == 0 ? "NULL"
                            : c.expression.trim();

                    if (c.aggregate != null && c.aggregate.length() > 0) {
                        aggregated = true;
                        columns.add(c.aggregate + "(" + expression + ") AS " + alias);
                        names.put(f.name, c.aggregate + "(" + expression + ")");
                    } else {
                        columns.add("(" + expression + ") AS " + alias);
                        groups.add("(" + expression + ")");
                        names.put(f.name, "(" + expression + ")");
                    }
                } else {
                    String source = names.containsKey(f.name) ? names.get(f.name) : f.name;

                    columns.add(source + " AS " + alias);
                    groups.add(source);
                }
            }
        }

        if (columns.isEmpty()) {
            columns.add("*");
        }

        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", columns)).append(" FROM ")
                .append(from(relation));
        List<String> conditions = new ArrayList<String>();

        if (where != null && where.trim().length() > 0) {
            conditions.add("(" + where.trim() + ")");
        }

        for (String key : new String[] { "bound", "filter" }) {
            Object tree = options == null ? null : options.get(key);

            if (tree instanceof ConditionTree) {
                String s = ((ConditionTree) tree).toSql(names, (List<Object>) null);

                if (s != null && s.trim().length() > 0) {
                    conditions.add("(" + s.trim() + ")");
                }
            }
        }

        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
        }
        if (aggregated && !groups.isEmpty()) {
            sql.append(" GROUP BY ").append(String.join(", ", groups));
        }

        Object sort = options == null ? null : options.get("sort");

        if (sort instanceof SortList) {
            String order = ((SortList) sort).toSql(names);

            if (order != null && order.trim().length() > 0) {
                sql.append(" ORDER BY ").append(order.trim());
            }
        }

        return (top == null ? "" : top) + sql;
    }

    private static String from(RelationNode node) throws SQLException {
        if (node instanceof RelationLeafNode) {
            RelationLeafNode leaf = (RelationLeafNode) node;

            return leaf.source + " " + leaf.name;
        }

        if (node instanceof RelationJointNode) {
            RelationJointNode joint = (RelationJointNode) node;
            String type = joint.joinType == null ? "I" : joint.joinType.trim().toUpperCase();
            String keyword;

            if (type.equals("L")) {
                keyword = " LEFT OUTER JOIN ";
            } else if (type.equals("R")) {
                keyword = " RIGHT OUTER JOIN ";
            } else if (type.equals("O")) {
                keyword = " FULL OUTER JOIN ";
            } else {
                keyword = " INNER JOIN ";
            }

            return "(" + from(joint.left) + keyword + from(joint.right) + " ON " + joint.condition + ")";
        }

        throw new SQLException("No source to select from.");
    }

    @SuppressWarnings("rawtypes")
    private static Map<String, String> aliasMap(Map aliases) {
        Map<String, String> names = new HashMap<String, String>();

        if (aliases != null) {
            for (Object e : aliases.entrySet()) {
                Map.Entry entry = (Map.Entry) e;

                if (entry.getKey() != null && entry.getValue() != null) {
                    names.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }
        }

        return names;
    }

    private static Map<?, ?> options(Object criteria) {
        if (criteria instanceof VariantHolder) {
            criteria = ((VariantHolder<?>) criteria).value;
        }

        if (criteria instanceof Map) {
            return (Map<?, ?>) criteria;
        }

        Map<String, Object> m = new HashMap<String, Object>();

        if (criteria instanceof ConditionTree) {
            m.put("filter", criteria);
        }

        return m;
    }
}
