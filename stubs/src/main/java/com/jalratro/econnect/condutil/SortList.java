// Stand-in for com.jalratro.econnect.condutil.SortList, written for this project from its callers; not the original library.
package com.jalratro.econnect.condutil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The sort keys of a list, most significant first.
 */
public class SortList implements Serializable, Iterable<SortNode> {
    private static final long serialVersionUID = 1L;

    private final ArrayList<SortNode> nodes = new ArrayList<SortNode>();

    public void add(SortNode node) {
        nodes.add(node);
    }

    @Override
    public Iterator<SortNode> iterator() {
        return nodes.iterator();
    }

    /**
     * The ORDER BY list as SQL (without "ORDER BY"), e.g. "A.NAME ASC, B.ID DESC", or "" when
     * empty. Field names go through the alias map as in ConditionTree.toSql.
     */
    public String toSql(Map<String, String> aliases) {
        return new SqlRenderer(aliases, null).render(this);
    }

    @Override
    public String toString() {
        return nodes.toString();
    }
}
