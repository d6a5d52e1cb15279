/*
 * Stand-in for com.borland.dx.dataset.NavigationListener (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/** Told after the current row of a data set moved to another row. */
public interface NavigationListener extends EventListener {
    void navigated(NavigationEvent event);
}
