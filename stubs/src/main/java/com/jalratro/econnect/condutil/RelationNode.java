// Stand-in for com.jalratro.econnect.condutil.RelationNode, written for this project from its callers; not the original library.
package com.jalratro.econnect.condutil;

import java.io.Serializable;

/**
 * The FROM part of a composed query: a single source (RelationLeafNode) or a join of a relation
 * with one more source (RelationJointNode).
 */
public abstract class RelationNode implements Serializable {
    private static final long serialVersionUID = 1L;
}
