// Stand-in for com.jalratro.econnect.condutil.ConditionNode, written for this project from its callers; not the original library.
package com.jalratro.econnect.condutil;

import java.io.Serializable;

/**
 * A node of a ConditionTree: a joint (AND, OR, NOT) or a leaf (field, operator, values). The
 * tree, not the node, knows the children, so a clone is a single node.
 */
public abstract class ConditionNode implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
