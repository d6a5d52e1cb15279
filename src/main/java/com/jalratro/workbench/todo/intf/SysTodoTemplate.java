/*
 * Readable and flushable entity contract; SysTodoTemplateFrame sets it as its entity class.
 */
package com.jalratro.workbench.todo.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface SysTodoTemplate extends
		EntityReadable, EntityFlushable {
}
