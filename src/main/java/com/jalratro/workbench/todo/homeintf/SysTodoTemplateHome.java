/*
 * Home-side interface that re-exposes the SysTodoTemplate contract used by SysTodoTemplateFrame.
 */
package com.jalratro.workbench.todo.homeintf;

import com.jalratro.workbench.todo.intf.SysTodoTemplate;

public interface SysTodoTemplateHome extends SysTodoTemplate {
}
