/*
 * Declares no members of its own; it only inherits SysBulletin's operations.
 */
package com.jalratro.workbench.bulletin.homeintf;

import com.jalratro.workbench.bulletin.intf.SysBulletin;

public abstract interface SysBulletinHome
  extends SysBulletin
{}
