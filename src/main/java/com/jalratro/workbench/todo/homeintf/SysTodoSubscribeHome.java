/*
 * Home-side interface that re-exposes the SysTodoSubscribe contract without adding methods.
 */
package com.jalratro.workbench.todo.homeintf;

import com.jalratro.workbench.todo.intf.SysTodoSubscribe;

public interface SysTodoSubscribeHome extends SysTodoSubscribe {
}
