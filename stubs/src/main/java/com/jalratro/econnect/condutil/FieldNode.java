// Part of the stand-in for com.jalratro.econnect.condutil, written for this project; not the original library.
package com.jalratro.econnect.condutil;

import java.io.Serializable;

/**
 * An output field of a composed query (see FieldList).
 */
public abstract class FieldNode implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The output name of the field. */
    public String name;

    protected FieldNode(String name) {
        this.name = name;
    }
}
