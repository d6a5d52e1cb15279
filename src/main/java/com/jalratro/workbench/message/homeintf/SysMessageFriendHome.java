package com.jalratro.workbench.message.homeintf;

import com.jalratro.workbench.message.intf.SysMessageFriend;

/**
 * SysMessageFriendHome
 */
public interface SysMessageFriendHome extends SysMessageFriend
{
}
