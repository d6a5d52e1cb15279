// Part of the stand-in for Borland dbSwing (com.borland.dbswing), written for this project; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.util.ConditionExpression;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Tests the condition of a row colour rule against one cell. Conditions are written in the
 * condition expression language (ConditionExpression: comparisons of fields with values joined by
 * AND, OR, NOT), plus the operator ISCOL: "[NAME] ISCOL" holds in the cells of column NAME only.
 * An empty condition holds everywhere; a condition that cannot be read holds nowhere.
 */
final class RowCondition {

  /** Operator code of ISCOL. */
  static final int IS_COLUMN = 100;
  static final String IS_COLUMN_TEXT = "ISCOL";

  /** Reads ISCOL besides the operators of the expression language. */
  static final class Operators extends ConditionExpression.OperatorImpl {
    @Override
    public ConditionExpression.OperatorImpl parseOperatorCode(String code) {
      if (code != null && code.trim().equalsIgnoreCase(IS_COLUMN_TEXT)) {
        Operators op = new Operators();
        op.operator = IS_COLUMN;
        op.argumentSize = 1;
        return op;
      }
      ConditionExpression.OperatorImpl known = super.parseOperatorCode(code);
      if (known == null) {
        return null;
      }
      Operators op = new Operators();
      op.operator = known.operator;
      op.argumentSize = known.argumentSize;
      return op;
    }

    @Override
    public ConditionExpression.OperatorImpl parse(String expression) {
      return parseOperatorCode(expression);
    }

    @Override
    public String getOperatorCode() {
      return operator == IS_COLUMN ? IS_COLUMN_TEXT : super.getOperatorCode();
    }
  }

  private static final Object INVALID = new Object();
  private final Map<String, Object> parsed = new HashMap<>();

  /** The postfix form of a condition, or null when it cannot be read. */
  @SuppressWarnings("unchecked")
  private ArrayList<Object> parse(String condition) {
    Object list = parsed.get(condition);
    if (list == null) {
      try {
        list = ConditionExpression.parse(condition, new Operators(), null);
      } catch (RuntimeException e) {
        list = INVALID;
      }
      parsed.put(condition, list);
    }
    return list == INVALID ? null : (ArrayList<Object>) list;
  }

  boolean test(String condition, DataSet ds, int row, Column column) {
    if (condition == null || condition.trim().length() == 0) {
      return true;
    }
    ArrayList<Object> list = parse(condition);
    if (list == null) {
      return false;
    }
    try {
      ArrayList<Object> stack = new ArrayList<>();
      for (Object item : list) {
        if (item instanceof ConditionExpression.OperatorImpl) {
          ConditionExpression.OperatorImpl op = (ConditionExpression.OperatorImpl) item;
          int n = Math.max(0, op.argumentSize);
          if (stack.size() < n) {
            return false;
          }
          Object[] args = new Object[n];
          for (int i = n - 1; i >= 0; i--) {
            args[i] = stack.remove(stack.size() - 1);
          }
          stack.add(apply(op, args, ds, row, column));
        } else {
          stack.add(item);
        }
      }
      return stack.size() == 1 && Boolean.TRUE.equals(stack.get(0));
    } catch (RuntimeException e) {
      return false;
    }
  }

  private static boolean isField(Object arg) {
    if (!(arg instanceof ConditionExpression.Argument)) {
      return false;
    }
    int type = ((ConditionExpression.Argument) arg).getDataType();
    return type == ConditionExpression.ArgumentImpl.NAME
        || type == ConditionExpression.ArgumentImpl.EXPRESSION;
  }

  private static String fieldName(Object arg) {
    return String.valueOf(((ConditionExpression.Argument) arg).getData()).trim();
  }

  /** The value of an operand: a field's value in the row, or the literal. */
  private static Object value(Object arg, DataSet ds, int row) {
    if (isField(arg)) {
      String name = fieldName(arg);
      if (ds.hasColumn(name) == null) {
        return null;
      }
      Variant v = new Variant();
      ds.getVariant(name, row, v);
      return v.isNull() ? null : v.getAsObject();
    }
    if (arg instanceof ConditionExpression.Argument) {
      return ((ConditionExpression.Argument) arg).getData();
    }
    return arg;
  }

  private static Object apply(ConditionExpression.OperatorImpl op, Object[] a, DataSet ds, int row,
      Column column) {
    switch (op.operator) {
    case IS_COLUMN:
      return column != null && a.length == 1 && isField(a[0])
          && fieldName(a[0]).equalsIgnoreCase(column.getColumnName());
    case ConditionExpression.OperatorImpl.AND:
      return Boolean.TRUE.equals(a[0]) && Boolean.TRUE.equals(a[1]);
    case ConditionExpression.OperatorImpl.OR:
      return Boolean.TRUE.equals(a[0]) || Boolean.TRUE.equals(a[1]);
    case ConditionExpression.OperatorImpl.NOT:
      return !Boolean.TRUE.equals(a[0]);
    default:
      break;
    }
    Object field = value(a[0], ds, row);
    switch (op.operator) {
    case ConditionExpression.OperatorImpl.IS_NULL:
      return field == null || field.toString().length() == 0;
    case ConditionExpression.OperatorImpl.IS_NOT_NULL:
      return field != null && field.toString().length() > 0;
    case ConditionExpression.OperatorImpl.EQUAL:
      return compare(field, value(a[1], ds, row)) == 0;
    case ConditionExpression.OperatorImpl.NOT_EQUAL:
      return compare(field, value(a[1], ds, row)) != 0;
    case ConditionExpression.OperatorImpl.GREATER: {
      Integer c = ordered(field, value(a[1], ds, row));
      return c != null && c > 0;
    }
    case ConditionExpression.OperatorImpl.GREATER_EQUAL: {
      Integer c = ordered(field, value(a[1], ds, row));
      return c != null && c >= 0;
    }
    case ConditionExpression.OperatorImpl.LESS: {
      Integer c = ordered(field, value(a[1], ds, row));
      return c != null && c < 0;
    }
    case ConditionExpression.OperatorImpl.LESS_EQUAL: {
      Integer c = ordered(field, value(a[1], ds, row));
      return c != null && c <= 0;
    }
    case ConditionExpression.OperatorImpl.BETWEEN: {
      Integer low = ordered(field, value(a[1], ds, row));
      Integer high = ordered(field, value(a[2], ds, row));
      return low != null && high != null && low >= 0 && high <= 0;
    }
    case ConditionExpression.OperatorImpl.IN:
    case ConditionExpression.OperatorImpl.NOT_IN: {
      Object list = value(a[1], ds, row);
      boolean found = false;
      if (list instanceof Object[]) {
        for (Object item : (Object[]) list) {
          found |= compare(field, item) == 0;
        }
      } else {
        found = compare(field, list) == 0;
      }
      return op.operator == ConditionExpression.OperatorImpl.IN ? found : !found;
    }
    case ConditionExpression.OperatorImpl.LIKE:
    case ConditionExpression.OperatorImpl.NOT_LIKE:
    case ConditionExpression.OperatorImpl.LEFT_LIKE:
    case ConditionExpression.OperatorImpl.RIGHT_LIKE: {
      String text = field == null ? "" : TableValues.toText(field);
      Object pattern = value(a[1], ds, row);
      String p = pattern == null ? "" : TableValues.toText(pattern);
      switch (op.operator) {
      case ConditionExpression.OperatorImpl.LEFT_LIKE:
        return text.startsWith(p);
      case ConditionExpression.OperatorImpl.RIGHT_LIKE:
        return text.endsWith(p);
      case ConditionExpression.OperatorImpl.NOT_LIKE:
        return !text.contains(p);
      default:
        return text.contains(p);
      }
    }
    default:
      return false;
    }
  }

  /** 0 when equal (two nulls are equal), otherwise non-zero. */
  private static int compare(Object a, Object b) {
    if (a == null || b == null) {
      return a == b ? 0 : 1;
    }
    Integer c = ordered(a, b);
    return c != null && c == 0 ? 0 : 1;
  }

  /**
   * Order of two values: numbers by value (a text against a number read as a number), dates by
   * time, others by text; null when either is null or they cannot be compared.
   */
  private static Integer ordered(Object a, Object b) {
    if (a == null || b == null) {
      return null;
    }
    if (a instanceof Number || b instanceof Number) {
      BigDecimal x = number(a);
      BigDecimal y = number(b);
      return x == null || y == null ? null : x.compareTo(y);
    }
    if (a instanceof java.util.Date && b instanceof java.util.Date) {
      return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
    }
    return TableValues.toText(a).compareTo(TableValues.toText(b));
  }

  private static BigDecimal number(Object o) {
    if (o instanceof BigDecimal) {
      return (BigDecimal) o;
    }
    if (o instanceof Number) {
      return new BigDecimal(o.toString());
    }
    try {
      return new BigDecimal(o.toString().trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
