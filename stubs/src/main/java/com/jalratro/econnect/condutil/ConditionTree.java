// Stand-in for com.jalratro.econnect.condutil.ConditionTree, written for this project from its callers; not the original library.
package com.jalratro.econnect.condutil;

import com.jalratro.econnect.util.ConditionExpression;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree of conditions: joint nodes (AND, OR, NOT) with children, and leaf comparisons. It travels
 * to waiters as "Object criteria", is stored as text (marshal) and is turned into SQL by toSql.
 */
public class ConditionTree implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private static final String MARSHAL_HEADER = "CT1";

    private ConditionNode root;

    private IdentityHashMap<ConditionNode, ArrayList<ConditionNode>> children =
            new IdentityHashMap<ConditionNode, ArrayList<ConditionNode>>();

    public ConditionTree() {
    }

    public ConditionTree(ConditionNode root) {
        setRoot(root);
    }

    public ConditionNode getRoot() {
        return root;
    }

    /** Makes the node the root of an otherwise empty tree (null empties the tree). */
    public void setRoot(ConditionNode root) {
        children.clear();
        this.root = root;
        if (root != null) {
            children.put(root, new ArrayList<ConditionNode>());
        }
    }

    /** Adds a node as the last child of a joint node of this tree. */
    public void addChildLast(ConditionNode parent, ConditionNode child) {
        ArrayList<ConditionNode> list = children.get(parent);
        if (list == null) {
            throw new IllegalArgumentException("The parent node is not in this tree");
        }
        if (!(parent instanceof ConditionJointNode)) {
            throw new IllegalArgumentException("Only a joint node can have children");
        }
        if (children.containsKey(child)) {
            throw new IllegalArgumentException("The node is already in this tree");
        }
        list.add(child);
        children.put(child, new ArrayList<ConditionNode>());
    }

    /** Adds a node as the first child of a joint node of this tree. */
    public void addChildFirst(ConditionNode parent, ConditionNode child) {
        addChildLast(parent, child);
        ArrayList<ConditionNode> list = children.get(parent);
        list.add(0, list.remove(list.size() - 1));
    }

    /**
     * Adds a copy of the subtree of another tree, from the given node down, as the first child of
     * a joint node of this tree.
     */
    public void addChildFirst(ConditionNode parent, ConditionTree tree, ConditionNode node) {
        ConditionNode copy = (ConditionNode) node.clone();
        addChildFirst(parent, copy);
        tree.copyChildren(node, this, copy);
    }

    /** The children of a node, in order (a copy). */
    public ArrayList<ConditionNode> getChildren(ConditionNode node) {
        ArrayList<ConditionNode> list = children.get(node);
        return list == null ? new ArrayList<ConditionNode>() : new ArrayList<ConditionNode>(list);
    }

    /** All nodes, parents before their children (pre-order). */
    public ArrayList<ConditionNode> getNodes() {
        ArrayList<ConditionNode> nodes = new ArrayList<ConditionNode>();
        if (root != null) {
            collect(root, nodes);
        }
        return nodes;
    }

    private void collect(ConditionNode node, ArrayList<ConditionNode> nodes) {
        nodes.add(node);
        for (ConditionNode child : children.get(node)) {
            collect(child, nodes);
        }
    }

    /** Depth of a node: 0 for the root, -1 for a node not in this tree. */
    public int getLevel(ConditionNode node) {
        return root == null ? -1 : level(root, node, 0);
    }

    private int level(ConditionNode current, ConditionNode node, int depth) {
        if (current == node) {
            return depth;
        }
        for (ConditionNode child : children.get(current)) {
            int found = level(child, node, depth + 1);
            if (found >= 0) {
                return found;
            }
        }
        return -1;
    }

    public void clear() {
        setRoot(null);
    }

    public boolean isEmpty() {
        return root == null;
    }

    /** Removes joint nodes left without any leaf below them; an all-empty tree becomes empty. */
    public void shear() {
        if (root != null && shear(root)) {
            clear();
        }
    }

    /** Shears below the node; true when the node itself is an empty joint. */
    private boolean shear(ConditionNode node) {
        if (!(node instanceof ConditionJointNode)) {
            return false;
        }
        ArrayList<ConditionNode> list = children.get(node);
        for (int i = list.size() - 1; i >= 0; i--) {
            ConditionNode child = list.get(i);
            if (shear(child)) {
                list.remove(i);
                children.remove(child);
            }
        }
        return list.isEmpty();
    }

    /**
     * The WHERE condition of this tree as SQL (without "WHERE"), or "" for an empty tree. Field
     * names go through the alias map (field name to column expression; other names must be plain
     * identifiers). When parameters is given every value is written as "?" and added to it in
     * order; when it is null values are written as quoted SQL literals.
     */
    public String toSql(Map<String, String> aliases, List<Object> parameters) {
        return new SqlRenderer(aliases, parameters).render(this);
    }

    /**
     * As toSql with a parameter list, but every value becomes a named parameter ":CND_n" put into
     * the map (n counting on from the map's size, so several calls can share one map); lists
     * give one parameter per element.
     */
    public String toSql(Map<String, String> aliases, Map<String, Object> parameters) {
        ArrayList<Object> values = new ArrayList<Object>();
        String sql = toSql(aliases, (List<Object>) values);
        if (values.isEmpty()) {
            return sql;
        }
        StringBuilder named = new StringBuilder();
        int next = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '?') {
                String name = "CND_" + (parameters.size() + 1);
                while (parameters.containsKey(name)) {
                    name = name + "_";
                }
                parameters.put(name, values.get(next++));
                named.append(':').append(name);
            } else {
                named.append(c);
            }
        }
        return named.toString();
    }

    /**
     * Replaces this tree with the condition written in expression text (see
     * com.jalratro.econnect.util.ConditionExpression), e.g. {@code UNIT_TYPE = 'S' AND STATUS IN ('A','B')}.
     */
    public void decode(String text) {
        ConditionTree tree = ConditionExpression.buildConditionTree(ConditionExpression.parse(text, null, null));
        this.root = tree.root;
        this.children = tree.children;
    }

    /** This tree as text bytes (ASCII), which unmarshal reads back; also safe to keep in a text column. */
    public byte[] marshal() {
        StringBuilder text = new StringBuilder(MARSHAL_HEADER).append('\n');
        for (ConditionNode node : getNodes()) {
            text.append(getLevel(node)).append(' ');
            if (node instanceof ConditionJointNode) {
                text.append("J ").append(escape(((ConditionJointNode) node).joinType));
            } else {
                ConditionLeafNode leaf = (ConditionLeafNode) node;
                text.append("L ").append(escape(leaf.name)).append(' ').append(escape(leaf.operator))
                        .append(' ').append(leaf.dataType);
                for (int slot = 0; slot < 2; slot++) {
                    text.append(' ').append(encodeSlot(leaf.rawValue(slot)));
                }
            }
            text.append('\n');
        }
        return text.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Replaces this tree with the one in bytes made by marshal; no bytes give an empty tree. */
    public void unmarshal(byte[] bytes) {
        clear();
        String text = bytes == null ? "" : new String(bytes, StandardCharsets.ISO_8859_1).trim();
        if (text.length() == 0) {
            return;
        }
        String[] lines = text.split("\r?\n");
        if (!lines[0].trim().equals(MARSHAL_HEADER)) {
            throw new IllegalArgumentException("Not a marshalled condition tree");
        }
        ArrayList<ConditionNode> path = new ArrayList<ConditionNode>();
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0) {
                continue;
            }
            String[] parts = line.split(" ");
            int level = Integer.parseInt(parts[0]);
            ConditionNode node;
            if (parts[1].equals("J")) {
                node = new ConditionJointNode(unescape(parts[2]));
            } else if (parts[1].equals("L") && parts.length >= 7) {
                ConditionLeafNode leaf = new ConditionLeafNode(unescape(parts[2]), Integer.parseInt(parts[4]),
                        unescape(parts[3]));
                leaf.setRawValue(0, decodeSlot(parts[5]));
                leaf.setRawValue(1, decodeSlot(parts[6]));
                node = leaf;
            } else {
                throw new IllegalArgumentException("Bad condition tree line: " + line);
            }
            if (level == 0) {
                if (root != null) {
                    throw new IllegalArgumentException("A condition tree has one root");
                }
                setRoot(node);
            } else {
                if (level > path.size()) {
                    throw new IllegalArgumentException("Bad level in condition tree line: " + line);
                }
                addChildLast(path.get(level - 1), node);
            }
            while (path.size() > level) {
                path.remove(path.size() - 1);
            }
            path.add(node);
        }
    }

    private static String encodeSlot(Object value) {
        if (value instanceof Object[]) {
            StringBuilder buffer = new StringBuilder("[");
            Object[] list = (Object[]) value;
            for (int i = 0; i < list.length; i++) {
                if (i > 0) {
                    buffer.append(',');
                }
                buffer.append(encodeValue(list[i]));
            }
            return buffer.append(']').toString();
        }
        return encodeValue(value);
    }

    private static String encodeValue(Object value) {
        if (value == null) {
            return "~";
        }
        if (value instanceof BigDecimal) {
            return "n" + ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return "n" + new BigDecimal(value.toString()).toPlainString();
        }
        if (value instanceof Date) {
            return "d" + ((Date) value).getTime();
        }
        return "s" + escape(value.toString());
    }

    private static Object decodeSlot(String text) {
        if (text.startsWith("[") && text.endsWith("]")) {
            String inner = text.substring(1, text.length() - 1);
            if (inner.length() == 0) {
                return new Object[0];
            }
            String[] items = inner.split(",", -1);
            Object[] list = new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                list[i] = decodeValue(items[i]);
            }
            return list;
        }
        return decodeValue(text);
    }

    private static Object decodeValue(String text) {
        if (text.equals("~") || text.length() == 0) {
            return null;
        }
        switch (text.charAt(0)) {
        case 'n':
            return new BigDecimal(text.substring(1));
        case 'd':
            return new Date(Long.parseLong(text.substring(1)));
        case 's':
            return unescape(text.substring(1));
        default:
            throw new IllegalArgumentException("Bad condition value: " + text);
        }
    }

    /** Percent-escapes everything but letters, digits and _ . - * @ # $ (UTF-8 bytes); null is "~". */
    private static String escape(String text) {
        if (text == null) {
            return "~";
        }
        StringBuilder buffer = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.'
                    || c == '-' || c == '*' || c == '@' || c == '#' || c == '$') {
                buffer.append((char) c);
            } else {
                buffer.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        return buffer.toString();
    }

    private static String unescape(String text) {
        if (text.equals("~")) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length()) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A deep copy: new nodes in the same shape. */
    @Override
    public Object clone() {
        ConditionTree copy = new ConditionTree();
        if (root != null) {
            copy.setRoot((ConditionNode) root.clone());
            copyChildren(root, copy, copy.root);
        }
        return copy;
    }

    private void copyChildren(ConditionNode node, ConditionTree copy, ConditionNode copyNode) {
        for (ConditionNode child : children.get(node)) {
            ConditionNode childCopy = (ConditionNode) child.clone();
            copy.addChildLast(copyNode, childCopy);
            copyChildren(child, copy, childCopy);
        }
    }

    @Override
    public String toString() {
        try {
            return root == null ? "" : toSql(null, (List<Object>) null);
        } catch (RuntimeException e) {
            return getNodes().toString();
        }
    }
}
