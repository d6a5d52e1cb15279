/*
 * Combines the entity listing and flushing contracts for distribution records, adding no methods.
 */
package com.jalratro.workbench.todo.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityListable;

public interface SysTodoDistribute extends
		EntityListable, EntityFlushable {

}
