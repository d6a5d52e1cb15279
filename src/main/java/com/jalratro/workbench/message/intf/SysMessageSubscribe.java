/*
 * Combines the listable and flushable entity contracts, adding no members.
 */
package com.jalratro.workbench.message.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityListable;

public interface SysMessageSubscribe extends EntityListable, EntityFlushable
{
}
