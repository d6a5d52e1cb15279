/*
 * Declares no members of its own and only extends ScmUnitGrid.
 */
package com.jalratro.workbench.scheme.homeintf;

import com.jalratro.workbench.scheme.intf.ScmUnitGrid;

public interface ScmUnitGridHome extends ScmUnitGrid {
}
