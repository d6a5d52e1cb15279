/*
 * Home-side interface that re-exposes the SysTodoConsole enquire contract unchanged.
 */
package com.jalratro.workbench.todo.homeintf;

import com.jalratro.workbench.todo.intf.SysTodoConsole;

public interface SysTodoConsoleHome extends SysTodoConsole {
}
