// Stand-in for com.jalratro.econnect.condutil.RelationLeafNode, written for this project from its callers; not the original library.
package com.jalratro.econnect.condutil;

/**
 * A named source of a composed query: a table name or a parenthesised sub-query, referred to by
 * its name (the alias).
 */
public class RelationLeafNode extends RelationNode {
    private static final long serialVersionUID = 1L;

    public String name;

    public String source;

    public RelationLeafNode(String name, String source) {
        this.name = name;
        this.source = source;
    }

    @Override
    public String toString() {
        return source + " " + name;
    }
}
