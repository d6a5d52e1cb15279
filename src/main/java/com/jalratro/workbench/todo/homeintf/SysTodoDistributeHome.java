/*
 * Home-side interface that re-exposes the SysTodoDistribute contract without adding methods.
 */
package com.jalratro.workbench.todo.homeintf;

import com.jalratro.workbench.todo.intf.SysTodoDistribute;

public interface SysTodoDistributeHome extends SysTodoDistribute {
}
