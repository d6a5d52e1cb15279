/*
 * Stand-in for com.borland.dx.dataset.LoadCancel (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

/** Something whose load (or save) can be cancelled. */
public interface LoadCancel {
    void cancelLoad();
}
