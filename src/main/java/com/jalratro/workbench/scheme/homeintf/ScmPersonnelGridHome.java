/*
 * Declares no members of its own and only extends ScmPersonnelGrid.
 */
package com.jalratro.workbench.scheme.homeintf;

import com.jalratro.workbench.scheme.intf.ScmPersonnelGrid;

public interface ScmPersonnelGridHome extends ScmPersonnelGrid {
}
