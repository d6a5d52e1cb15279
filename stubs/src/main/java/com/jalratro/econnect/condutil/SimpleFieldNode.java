// Stand-in for com.jalratro.econnect.condutil.SimpleFieldNode, written for this project from its callers; not the original library.
package com.jalratro.econnect.condutil;

/**
 * An output field taken as it is from a source (its name is looked up in the field sources).
 */
public class SimpleFieldNode extends FieldNode {
    private static final long serialVersionUID = 1L;

    public SimpleFieldNode(String name) {
        super(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
