/*
 * Combines EntityReadable and EntityFlushable without declaring any members of its own.
 */
package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface SysMachine extends EntityReadable, EntityFlushable {
}
