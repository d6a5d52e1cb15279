// Stand-in for com.jalratro.econnect.condutil.ConditionJointNode, written for this project from its callers; not the original library.
package com.jalratro.econnect.condutil;

import com.jalratro.econnect.DataModel;

/**
 * Joins the conditions below it: "AND" (all), "OR" (any) or "NOT" (not all of them).
 */
public class ConditionJointNode extends ConditionNode {
    private static final long serialVersionUID = 1L;

    public String joinType = "AND";

    public ConditionJointNode() {
    }

    public ConditionJointNode(String joinType) {
        this.joinType = joinType;
    }

    /**
     * The display text of a join type: the data dictionary caption JOIN_&lt;type&gt; (e.g.
     * caption.JOIN_AND), or the type itself.
     */
    public static String getCaption(String joinType) {
        if (joinType == null) {
            return "";
        }
        String key = "JOIN_" + joinType;
        String caption = DataModel.getDefault().getCaption(key);
        return caption == null || caption.equals(key) ? joinType : caption;
    }

    @Override
    public String toString() {
        return joinType;
    }
}
