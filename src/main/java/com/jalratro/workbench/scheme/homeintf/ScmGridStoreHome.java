/*
 * Declares no members of its own and only extends ScmGridStore.
 */
package com.jalratro.workbench.scheme.homeintf;

import com.jalratro.workbench.scheme.intf.ScmGridStore;

public interface ScmGridStoreHome extends ScmGridStore {
}
