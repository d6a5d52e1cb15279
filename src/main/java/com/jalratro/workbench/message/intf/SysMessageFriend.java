/*
 * Combines the readable and flushable entity contracts, adding no members.
 */
package com.jalratro.workbench.message.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface SysMessageFriend extends EntityReadable, EntityFlushable
{
}
