// Stand-in for com.jalratro.econnect.condutil.FieldList, written for this project from its callers; not the original library.
package com.jalratro.econnect.condutil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The output fields of a composed query, in order.
 */
public class FieldList implements Serializable, Iterable<FieldNode> {
    private static final long serialVersionUID = 1L;

    private final ArrayList<FieldNode> nodes = new ArrayList<FieldNode>();

    public void add(FieldNode node) {
        nodes.add(node);
    }

    @Override
    public Iterator<FieldNode> iterator() {
        return nodes.iterator();
    }

    @Override
    public String toString() {
        return nodes.toString();
    }
}
