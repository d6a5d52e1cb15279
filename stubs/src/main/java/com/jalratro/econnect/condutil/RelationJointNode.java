// Stand-in for com.jalratro.econnect.condutil.RelationJointNode, written for this project from its callers; not the original library.
package com.jalratro.econnect.condutil;

/**
 * A join of a relation (left) with one more source (right) on an SQL condition. joinType is the
 * model's relation type code as stored with the entity.
 */
public class RelationJointNode extends RelationNode {
    private static final long serialVersionUID = 1L;

    public RelationNode left;

    public RelationLeafNode right;

    public String joinType;

    public String condition;

    public RelationJointNode(RelationNode left, RelationLeafNode right, String joinType, String condition) {
        this.left = left;
        this.right = right;
        this.joinType = joinType;
        this.condition = condition;
    }

    @Override
    public String toString() {
        return "(" + left + " " + joinType + " JOIN " + right + " ON " + condition + ")";
    }
}
