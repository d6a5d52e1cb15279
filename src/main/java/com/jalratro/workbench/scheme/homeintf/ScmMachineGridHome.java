/*
 * Declares no members of its own and only extends ScmMachineGrid.
 */
package com.jalratro.workbench.scheme.homeintf;

import com.jalratro.workbench.scheme.intf.ScmMachineGrid;

public interface ScmMachineGridHome extends ScmMachineGrid {
}
