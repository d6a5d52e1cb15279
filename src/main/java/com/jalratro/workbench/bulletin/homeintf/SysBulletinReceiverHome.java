/*
 * Declares no members of its own; it only inherits SysBulletinReceiver's operations.
 */
package com.jalratro.workbench.bulletin.homeintf;

import com.jalratro.workbench.bulletin.intf.SysBulletinReceiver;

public abstract interface SysBulletinReceiverHome
  extends SysBulletinReceiver
{}
