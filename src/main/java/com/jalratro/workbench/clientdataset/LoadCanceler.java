/*
 * Adds a flag to LoadCancel that can be read and reset.
 */
package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.LoadCancel;

public interface LoadCanceler extends LoadCancel {
    boolean isCancelled();

    void clearCancelled();
}
