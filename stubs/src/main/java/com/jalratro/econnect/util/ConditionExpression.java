// Stand-in for com.jalratro.econnect.util.ConditionExpression, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Conditions written as text, e.g.
 *
 * <pre>
 * UNIT_TYPE = 'S' AND (AMOUNT BT 10 100 OR NOT DUE_DATE &gt;= #2024-01-31#) AND CODE IN ('A', 'B') AND REMARKS ISN
 * </pre>
 *
 * A comparison is a field (a name, or [text]), an operator (= != &gt; &gt;= &lt; &lt;= BT IN NIN LK NK LL
 * RL ISN INN) and as many values as the operator takes: 'text', numbers, #date#, #time#,
 * #date time#, a list (v1, v2) for IN and NIN, or another field ([name] or a name) to compare with.
 * Comparisons are joined with AND, OR, NOT and parentheses.
 *
 * The parsed form is a list in postfix order: the arguments of an operator come before it
 * (Argument and OperatorImpl objects). parse and getExpression convert between text and list,
 * parse(tree...) and buildConditionTree between list and ConditionTree. Callers can add operators
 * by passing a subclass of OperatorImpl as prototype: every operator is created through it.
 */
public final class ConditionExpression {
    private ConditionExpression() {
    }

    /** An operand: a field name (type 0), an expression (101), or a value of a data type. */
    public interface Argument {
        int getDataType();

        Object getData();

        /** The argument as expression text. */
        String getString();
    }

    public static class ArgumentImpl implements Argument {
        /** Data type of a bare field name. */
        public static final int NAME = 0;

        /** Data type of a bracketed expression. */
        public static final int EXPRESSION = 101;

        private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_@][A-Za-z0-9_.$#@]*");

        /** The value, the name or expression text, or an Object[] for a list. */
        public Object data;

        protected int dataType = 22;

        public ArgumentImpl() {
        }

        public ArgumentImpl(Object data, int dataType) {
            this.data = data;
            this.dataType = dataType;
        }

        @Override
        public int getDataType() {
            return dataType;
        }

        @Override
        public Object getData() {
            return data;
        }

        @Override
        public String getString() {
            int type = getDataType();
            if (data instanceof Object[]) {
                StringBuilder buffer = new StringBuilder("(");
                Object[] list = (Object[]) data;
                for (int i = 0; i < list.length; i++) {
                    if (i > 0) {
                        buffer.append(", ");
                    }
                    buffer.append(format(list[i], type));
                }
                return buffer.append(')').toString();
            }
            return format(data, type);
        }

        private static String format(Object value, int type) {
            if (value == null) {
                return "NULL";
            }
            switch (type) {
            case NAME:
                String name = value.toString();
                return PLAIN_NAME.matcher(name).matches() && Operators.known(name) == null ? name : "[" + name + "]";
            case EXPRESSION:
                return "[" + value + "]";
            case 1:
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            case 11:
                return "#" + formatDate(value, "yyyy-MM-dd") + "#";
            case 12:
                return "#" + formatDate(value, "HH:mm:ss") + "#";
            case 13:
                return "#" + formatDate(value, "yyyy-MM-dd HH:mm:ss") + "#";
            default:
                return "'" + value.toString().replace("'", "''") + "'";
            }
        }

        private static String formatDate(Object value, String pattern) {
            return value instanceof Date ? new SimpleDateFormat(pattern).format((Date) value) : value.toString();
        }

        public Argument parse(String text) {
            Reader reader = new Reader(text == null ? "" : text, null, this);
            Argument argument = reader.argument();
            reader.skipBlanks();
            if (!reader.atEnd()) {
                throw reader.error("unexpected text after the value");
            }
            return argument;
        }

        @Override
        public String toString() {
            return getString();
        }
    }

    /** Known operators, shared by OperatorImpl. */
    static final class Operators {
        static final String[] CODES = { "=", "!=", ">", ">=", "<", "<=", "BT", "IN", "NIN", "LK", "NK", "LL", "RL",
                "ISN", "INN", "AND", "OR", "NOT" };

        static final int[] ARGUMENTS = { 2, 2, 2, 2, 2, 2, 3, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2, 1 };

        /** Index of a code or a synonym, or null. */
        static Integer known(String text) {
            String t = text.trim().toUpperCase();
            if (t.equals("<>") || t.equals("NE")) {
                t = "!=";
            } else if (t.equals("==") || t.equals("EQ")) {
                t = "=";
            } else if (t.equals("BETWEEN")) {
                t = "BT";
            } else if (t.equals("LIKE")) {
                t = "LK";
            }
            for (int i = 0; i < CODES.length; i++) {
                if (CODES[i].equals(t)) {
                    return i;
                }
            }
            return null;
        }
    }

    public static class OperatorImpl {
        public static final int EQUAL = 1;
        public static final int NOT_EQUAL = 2;
        public static final int GREATER = 3;
        public static final int GREATER_EQUAL = 4;
        public static final int LESS = 5;
        public static final int LESS_EQUAL = 6;
        public static final int BETWEEN = 7;
        public static final int IN = 8;
        public static final int NOT_IN = 9;
        public static final int LIKE = 10;
        public static final int NOT_LIKE = 11;
        public static final int LEFT_LIKE = 12;
        public static final int RIGHT_LIKE = 13;
        public static final int IS_NULL = 14;
        public static final int IS_NOT_NULL = 15;
        public static final int AND = 16;
        public static final int OR = 17;
        public static final int NOT = 18;

        /** One of the constants above (or a subclass's own code); 0 for none. */
        public int operator;

        /** How many arguments the operator takes from the list, the field included. */
        public int argumentSize;

        /** The operator id used in condition leaves and joints ("=", "BT", "AND"...). */
        public String getOperatorCode() {
            return operator >= EQUAL && operator <= NOT ? Operators.CODES[operator - 1] : null;
        }

        /** A new operator for a leaf operator id or join type, or null when unknown. */
        public OperatorImpl parseOperatorCode(String code) {
            if (code == null) {
                return null;
            }
            Integer index = Operators.known(code);
            if (index == null) {
                return null;
            }
            OperatorImpl result = new OperatorImpl();
            result.operator = index + 1;
            result.argumentSize = Operators.ARGUMENTS[index];
            return result;
        }

        /** A new operator for an operator word or symbol of expression text, or null when unknown. */
        public OperatorImpl parse(String expression) {
            return parseOperatorCode(expression);
        }

        /** The operator as expression text. */
        public String getString() {
            return getOperatorCode();
        }

        public boolean isLogical() {
            return operator == AND || operator == OR || operator == NOT;
        }

        @Override
        public String toString() {
            return getString();
        }
    }

    // ---- text to list

    /**
     * Parses expression text into the postfix list. Operators are made by operatorPrototype and
     * arguments by argumentPrototype (null for the plain implementations). Blank text gives an
     * empty list.
     */
    public static ArrayList<Object> parse(String expression, OperatorImpl operatorPrototype,
            ArgumentImpl argumentPrototype) {
        ArrayList<Object> list = new ArrayList<Object>();
        if (expression == null || expression.trim().length() == 0) {
            return list;
        }
        Reader reader = new Reader(expression, operatorPrototype, argumentPrototype);
        reader.expression(list);
        reader.skipBlanks();
        if (!reader.atEnd()) {
            throw reader.error("unexpected text");
        }
        return list;
    }

    /** Recursive-descent reader of expression text. */
    static final class Reader {
        private final String text;
        private final OperatorImpl operators;
        private final ArgumentImpl arguments;
        private int position;

        Reader(String text, OperatorImpl operators, ArgumentImpl arguments) {
            this.text = text;
            this.operators = operators != null ? operators : new OperatorImpl();
            this.arguments = arguments != null ? arguments : new ArgumentImpl();
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException("Condition expression: " + message + " at " + (position + 1)
                    + " in \"" + text + "\"");
        }

        boolean atEnd() {
            return position >= text.length();
        }

        void skipBlanks() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
        }

        private String peekWord() {
            skipBlanks();
            int end = position;
            while (end < text.length() && (Character.isLetter(text.charAt(end)) || text.charAt(end) == '_')) {
                end++;
            }
            if (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.'
                    || text.charAt(end) == '@')) {
                return "";
            }
            return text.substring(position, end);
        }

        private int wordLength;

        /** The logical operator of the given kind at the reading position, or null. */
        private OperatorImpl peekLogical(int kind) {
            String word = peekWord();
            if (word.length() == 0) {
                return null;
            }
            OperatorImpl operator = operators.parse(word);
            wordLength = word.length();
            return operator != null && operator.operator == kind ? operator : null;
        }

        void expression(ArrayList<Object> out) {
            andTerm(out);
            for (OperatorImpl or; (or = peekLogical(OperatorImpl.OR)) != null;) {
                position += wordLength;
                andTerm(out);
                or.argumentSize = 2;
                out.add(or);
            }
        }

        private void andTerm(ArrayList<Object> out) {
            notTerm(out);
            for (OperatorImpl and; (and = peekLogical(OperatorImpl.AND)) != null;) {
                position += wordLength;
                notTerm(out);
                and.argumentSize = 2;
                out.add(and);
            }
        }

        private void notTerm(ArrayList<Object> out) {
            OperatorImpl not = peekLogical(OperatorImpl.NOT);
            if (not != null) {
                position += wordLength;
                notTerm(out);
                not.argumentSize = 1;
                out.add(not);
                return;
            }
            skipBlanks();
            if (position < text.length() && text.charAt(position) == '(') {
                position++;
                expression(out);
                skipBlanks();
                if (position >= text.length() || text.charAt(position) != ')') {
                    throw error("')' expected");
                }
                position++;
                return;
            }
            comparison(out);
        }

        private void comparison(ArrayList<Object> out) {
            Argument field = argument();
            OperatorImpl operator = comparisonOperator();
            out.add(field);
            for (int i = 1; i < operator.argumentSize; i++) {
                skipBlanks();
                if (i > 1 && position < text.length() && text.charAt(position) == ',') {
                    position++;
                }
                out.add(argument());
            }
            out.add(operator);
        }

        private OperatorImpl comparisonOperator() {
            skipBlanks();
            for (String symbol : new String[] { ">=", "<=", "<>", "!=", "==", "=", ">", "<" }) {
                if (text.startsWith(symbol, position)) {
                    OperatorImpl operator = operators.parse(symbol);
                    if (operator != null) {
                        position += symbol.length();
                        return operator;
                    }
                }
            }
            int end = position;
            while (end < text.length() && (Character.isLetter(text.charAt(end)) || text.charAt(end) == '_')) {
                end++;
            }
            String word = text.substring(position, end);
            OperatorImpl operator = word.length() == 0 ? null : operators.parse(word);
            if (operator == null || operator.isLogical()) {
                throw error("operator expected");
            }
            position = end;
            return operator;
        }

        Argument argument() {
            skipBlanks();
            if (position >= text.length()) {
                throw error("value expected");
            }
            char c = text.charAt(position);
            if (c == '(') {
                position++;
                ArrayList<Object> items = new ArrayList<Object>();
                int type = 22;
                skipBlanks();
                if (position < text.length() && text.charAt(position) == ')') {
                    position++;
                } else {
                    while (true) {
                        Argument item = argument();
                        items.add(item.getData());
                        type = item.getDataType();
                        skipBlanks();
                        if (position < text.length() && text.charAt(position) == ',') {
                            position++;
                            continue;
                        }
                        if (position < text.length() && text.charAt(position) == ')') {
                            position++;
                            break;
                        }
                        throw error("',' or ')' expected");
                    }
                }
                return make(items.toArray(), type);
            }
            if (c == '\'') {
                StringBuilder value = new StringBuilder();
                position++;
                while (true) {
                    if (position >= text.length()) {
                        throw error("unclosed text");
                    }
                    char d = text.charAt(position++);
                    if (d == '\'') {
                        if (position < text.length() && text.charAt(position) == '\'') {
                            value.append('\'');
                            position++;
                            continue;
                        }
                        break;
                    }
                    value.append(d);
                }
                return make(value.toString(), 22);
            }
            if (c == '[') {
                int close = text.indexOf(']', position + 1);
                if (close < 0) {
                    throw error("unclosed [");
                }
                String inner = text.substring(position + 1, close);
                position = close + 1;
                return make(inner, ArgumentImpl.EXPRESSION);
            }
            if (c == '#') {
                int close = text.indexOf('#', position + 1);
                if (close < 0) {
                    throw error("unclosed #");
                }
                String inner = text.substring(position + 1, close).trim();
                position = close + 1;
                try {
                    if (inner.indexOf('-') > 0 && inner.indexOf(':') > 0) {
                        return make(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(inner), 13);
                    }
                    if (inner.indexOf(':') > 0) {
                        return make(new SimpleDateFormat("HH:mm:ss").parse(inner), 12);
                    }
                    return make(new SimpleDateFormat("yyyy-MM-dd").parse(inner), 11);
                } catch (java.text.ParseException e) {
                    throw error("bad date " + inner);
                }
            }
            if (Character.isDigit(c) || (c == '-' || c == '+' || c == '.') && position + 1 < text.length()
                    && (Character.isDigit(text.charAt(position + 1)) || text.charAt(position + 1) == '.')) {
                int end = position + 1;
                while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.'
                        || text.charAt(end) == 'E' || text.charAt(end) == 'e')) {
                    end++;
                }
                String number = text.substring(position, end);
                position = end;
                try {
                    return make(new BigDecimal(number), 1);
                } catch (NumberFormatException e) {
                    throw error("bad number " + number);
                }
            }
            if (Character.isLetter(c) || c == '_' || c == '@') {
                int end = position + 1;
                while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end))
                        || "_.$#@".indexOf(text.charAt(end)) >= 0)) {
                    end++;
                }
                String name = text.substring(position, end);
                position = end;
                if (name.equalsIgnoreCase("NULL")) {
                    return make(null, 22);
                }
                return make(name, ArgumentImpl.NAME);
            }
            throw error("value expected");
        }

        private Argument make(Object data, int type) {
            return new ArgumentImpl(data, type);
        }
    }

    // ---- list to text

    /** Writes a postfix list as expression text. */
    public static String getExpression(ArrayList<Object> expression) {
        ArrayList<String[]> stack = new ArrayList<String[]>();
        for (Object item : expression) {
            if (item instanceof Argument) {
                stack.add(new String[] { ((Argument) item).getString(), "9" });
            } else if (item instanceof OperatorImpl) {
                OperatorImpl operator = (OperatorImpl) item;
                String word = operator.getString();
                if (operator.operator == OperatorImpl.AND || operator.operator == OperatorImpl.OR) {
                    int precedence = operator.operator == OperatorImpl.OR ? 1 : 2;
                    String[] right = pop(stack);
                    String[] left = pop(stack);
                    stack.add(new String[] { wrap(left, precedence) + " " + word + " " + wrap(right, precedence + 1),
                            Integer.toString(precedence) });
                } else if (operator.operator == OperatorImpl.NOT) {
                    String[] operand = pop(stack);
                    stack.add(new String[] { word + " " + wrap(operand, 3), "3" });
                } else {
                    int size = Math.max(1, operator.argumentSize);
                    String[] operands = new String[size];
                    for (int i = size - 1; i >= 0; i--) {
                        operands[i] = pop(stack)[0];
                    }
                    StringBuilder buffer = new StringBuilder(operands[0]).append(' ').append(word);
                    for (int i = 1; i < size; i++) {
                        buffer.append(' ').append(operands[i]);
                    }
                    stack.add(new String[] { buffer.toString(), "4" });
                }
            }
        }
        StringBuilder result = new StringBuilder();
        for (String[] part : stack) {
            if (result.length() > 0) {
                result.append(" AND ");
            }
            result.append(stack.size() > 1 ? wrap(part, 3) : part[0]);
        }
        return result.toString();
    }

    private static String[] pop(ArrayList<String[]> stack) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Condition expression: an operator lacks arguments");
        }
        return stack.remove(stack.size() - 1);
    }

    private static String wrap(String[] part, int precedence) {
        return Integer.parseInt(part[1]) < precedence ? "(" + part[0] + ")" : part[0];
    }

    // ---- list to tree and back

    /** Builds a condition tree from a postfix list (an empty list gives an empty tree). */
    public static ConditionTree buildConditionTree(ArrayList<Object> expression) {
        ArrayList<Object> stack = new ArrayList<Object>();
        for (Object item : expression) {
            if (item instanceof Argument) {
                stack.add(item);
            } else if (item instanceof OperatorImpl) {
                OperatorImpl operator = (OperatorImpl) item;
                if (operator.operator == OperatorImpl.AND || operator.operator == OperatorImpl.OR) {
                    Branch right = branch(stack);
                    Branch left = branch(stack);
                    String joinType = operator.getOperatorCode();
                    Branch joint;
                    if (left.node instanceof ConditionJointNode && left.joined
                            && ((ConditionJointNode) left.node).joinType.equals(joinType)) {
                        joint = left;
                    } else {
                        joint = new Branch(new ConditionJointNode(joinType));
                        joint.joined = true;
                        joint.children.add(left);
                    }
                    if (right.node instanceof ConditionJointNode && right.joined
                            && ((ConditionJointNode) right.node).joinType.equals(joinType)) {
                        joint.children.addAll(right.children);
                    } else {
                        joint.children.add(right);
                    }
                    stack.add(joint);
                } else if (operator.operator == OperatorImpl.NOT) {
                    Branch operand = branch(stack);
                    Branch not = new Branch(new ConditionJointNode("NOT"));
                    not.children.add(operand);
                    stack.add(not);
                } else {
                    int size = Math.max(1, operator.argumentSize);
                    Argument[] arguments = new Argument[size];
                    for (int i = size - 1; i >= 0; i--) {
                        if (stack.isEmpty() || !(stack.get(stack.size() - 1) instanceof Argument)) {
                            throw new IllegalArgumentException("Condition expression: operator "
                                    + operator.getString() + " lacks arguments");
                        }
                        arguments[i] = (Argument) stack.remove(stack.size() - 1);
                    }
                    stack.add(new Branch(leaf(operator, arguments)));
                }
            }
        }
        ConditionTree tree = new ConditionTree();
        if (stack.isEmpty()) {
            return tree;
        }
        Branch root;
        if (stack.size() == 1) {
            root = branchOf(stack.get(0));
        } else {
            root = new Branch(new ConditionJointNode("AND"));
            for (Object item : stack) {
                root.children.add(branchOf(item));
            }
        }
        tree.setRoot(root.node);
        root.attach(tree);
        return tree;
    }

    private static Branch branch(ArrayList<Object> stack) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Condition expression: AND, OR or NOT lacks a condition");
        }
        return branchOf(stack.remove(stack.size() - 1));
    }

    private static Branch branchOf(Object item) {
        if (item instanceof Branch) {
            return (Branch) item;
        }
        throw new IllegalArgumentException("Condition expression: a value stands where a condition is expected: "
                + ((Argument) item).getString());
    }

    private static ConditionLeafNode leaf(OperatorImpl operator, Argument[] arguments) {
        ConditionLeafNode leaf = new ConditionLeafNode();
        Object name = arguments[0].getData();
        leaf.name = name == null ? null : name.toString();
        leaf.operator = operator.getOperatorCode();
        leaf.dataType = 22;
        for (int i = 1; i < arguments.length && i <= 2; i++) {
            Argument argument = arguments[i];
            int type = argument.getDataType();
            Object data = argument.getData();
            if (type == ArgumentImpl.NAME || type == ArgumentImpl.EXPRESSION) {
                leaf.dataType = ConditionLeafNode.EXPRESSION;
                if (data instanceof Object[]) {
                    Object[] list = (Object[]) data;
                    String[] names = new String[list.length];
                    for (int j = 0; j < list.length; j++) {
                        names[j] = String.valueOf(list[j]);
                    }
                    leaf.setExpressionList(i - 1, names);
                } else {
                    leaf.setExpression(i - 1, data == null ? null : data.toString());
                }
            } else {
                if (leaf.dataType != ConditionLeafNode.EXPRESSION) {
                    leaf.dataType = type;
                }
                leaf.setObject(i - 1, data);
            }
        }
        return leaf;
    }

    /** A node with its children while a tree is built. */
    private static final class Branch {
        final ConditionNode node;
        final ArrayList<Branch> children = new ArrayList<Branch>();
        boolean joined;

        Branch(ConditionNode node) {
            this.node = node;
        }

        void attach(ConditionTree tree) {
            for (Branch child : children) {
                tree.addChildLast(node, child.node);
                child.attach(tree);
            }
        }
    }

    /**
     * Writes a condition tree (from the given node, or the whole tree when it is null) as a
     * postfix list. Operators are made by operatorPrototype.parseOperatorCode and arguments by
     * argumentPrototype (null for the plain implementations); each leaf gives its field, its values
     * and its operator, whose argumentSize is set to the number of arguments written.
     */
    public static ArrayList<Object> parse(ConditionTree tree, ConditionNode from, OperatorImpl operatorPrototype,
            ArgumentImpl argumentPrototype) {
        OperatorImpl operators = operatorPrototype != null ? operatorPrototype : new OperatorImpl();
        ArrayList<Object> list = new ArrayList<Object>();
        ConditionNode start = from != null ? from : tree.getRoot();
        if (start != null) {
            write(tree, start, operators, list);
        }
        return list;
    }

    private static boolean write(ConditionTree tree, ConditionNode node, OperatorImpl operators,
            ArrayList<Object> out) {
        if (node instanceof ConditionJointNode) {
            String joinType = ((ConditionJointNode) node).joinType;
            boolean not = "NOT".equalsIgnoreCase(joinType);
            String glue = "OR".equalsIgnoreCase(joinType) ? "OR" : "AND";
            int written = 0;
            for (ConditionNode child : tree.getChildren(node)) {
                if (write(tree, child, operators, out)) {
                    if (++written > 1) {
                        out.add(logical(operators, glue, 2));
                    }
                }
            }
            if (written == 0) {
                return false;
            }
            if (not) {
                out.add(logical(operators, "NOT", 1));
            }
            return true;
        }
        ConditionLeafNode leaf = (ConditionLeafNode) node;
        OperatorImpl operator = operators.parseOperatorCode(leaf.operator);
        if (operator == null) {
            throw new IllegalArgumentException("Condition expression: unknown operator " + leaf.operator);
        }
        int values;
        if ("ISN".equals(leaf.operator) || "INN".equals(leaf.operator)) {
            values = 0;
        } else if ("BT".equals(leaf.operator)) {
            values = 2;
        } else if (leaf.isList(1) || leaf.getObject(1) != null) {
            values = 2;
        } else if (leaf.isList(0) || leaf.getObject(0) != null) {
            values = 1;
        } else {
            values = Math.max(0, operator.argumentSize - 1);
        }
        out.add(new ArgumentImpl(leaf.name, ArgumentImpl.NAME));
        boolean list = "IN".equals(leaf.operator) || "NIN".equals(leaf.operator);
        for (int slot = 0; slot < values; slot++) {
            int type = leaf.dataType == ConditionLeafNode.EXPRESSION ? ArgumentImpl.EXPRESSION : leaf.dataType;
            Object data = list || leaf.isList(slot) ? leaf.getObjectList(slot) : leaf.getObject(slot);
            out.add(new ArgumentImpl(data, type));
        }
        operator.argumentSize = 1 + values;
        out.add(operator);
        return true;
    }

    private static OperatorImpl logical(OperatorImpl operators, String code, int size) {
        OperatorImpl operator = operators.parseOperatorCode(code);
        if (operator == null) {
            throw new IllegalArgumentException("Condition expression: no operator " + code);
        }
        operator.argumentSize = size;
        return operator;
    }
}
