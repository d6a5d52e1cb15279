/*
 * Declares no members of its own and only extends ScmGrid.
 */
package com.jalratro.workbench.scheme.homeintf;

import com.jalratro.workbench.scheme.intf.ScmGrid;

public interface ScmGridHome extends ScmGrid {
}
