/*
 * Stand-in for com.borland.dx.dataset.AccessListener (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Told when a data set opens, closes or changes its structure (columns added, dropped, replaced or
 * a column property shown by components changed); see AccessEvent. Data-aware components use it
 * to rebuild what they show.
 */
public interface AccessListener extends EventListener {
    void accessChange(AccessEvent event);
}
