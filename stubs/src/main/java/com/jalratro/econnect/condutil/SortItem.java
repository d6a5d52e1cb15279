// Stand-in for com.jalratro.econnect.condutil.SortItem, written for this project from its callers; not the original library.
package com.jalratro.econnect.condutil;

/**
 * A field offered for sorting: its name and caption.
 */
public class SortItem implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public String name;

    public String caption;

    public SortItem(String name, String caption) {
        this.name = name;
        this.caption = caption;
    }

    @Override
    public String toString() {
        return caption == null ? name : caption;
    }
}
