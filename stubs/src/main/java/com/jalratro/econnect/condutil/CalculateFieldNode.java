// Stand-in for com.jalratro.econnect.condutil.CalculateFieldNode, written for this project from its callers; not the original library.
package com.jalratro.econnect.condutil;

/**
 * A calculated output field: an SQL aggregate (SUM, COUNT, MAX, MIN, AVG, or "" for none) over an
 * expression of source fields.
 */
public class CalculateFieldNode extends FieldNode {
    private static final long serialVersionUID = 1L;

    public String aggregate;

    public String expression;

    public CalculateFieldNode(String name, String aggregate, String expression) {
        super(name);
        this.aggregate = aggregate;
        this.expression = expression;
    }

    @Override
    public String toString() {
        return name + "=" + (aggregate == null || aggregate.length() == 0 ? expression
                : aggregate + "(" + expression + ")");
    }
}
