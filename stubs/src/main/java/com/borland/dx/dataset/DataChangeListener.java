/*
 * Stand-in for com.borland.dx.dataset.DataChangeListener (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Listens to changes of the rows a data set shows (see DataChangeEvent for the kinds). postRow
 * runs at the start of every post of the current row, so that a component can first write a value
 * it still holds; throwing refuses the post.
 */
public interface DataChangeListener extends EventListener {
    void dataChanged(DataChangeEvent event);

    void postRow(DataChangeEvent event) throws Exception;
}
