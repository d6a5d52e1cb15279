/*
 * Maps a type string to a frame class and asks a newly created frame to show the record for the
 * key; defaultDisplayer is a shared instance that callers can use or replace.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.workbench.document.client.SysPersonnelFrame;
import com.jalratro.workbench.document.client.SysUnitFrame;
import com.jalratro.workbench.security.client.SysDomainFrame;
import com.jalratro.workbench.security.client.SysUserFrame;

import java.awt.Component;
import java.util.HashMap;

public class EntityDisplayer implements EntityDisplayable {
	public static EntityDisplayable defaultDisplayer = new EntityDisplayer();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalratro.workbench.clientutil.EntityDisplayable#display(java.awt
	 * .Component, java.lang.String, java.util.HashMap, java.lang.Object)
	 */
	@Override
	public boolean display(Component ownerComponent, String type,
			HashMap<String, String> parameters, Object key) {
		// "UNIT", "PERSONNEL", "DOMAIN" and "USER" each create a new frame on every call; any
		// other type returns false and opens nothing.
		boolean result = true;

		if (type.equals("UNIT")) {
			SysUnitFrame sysUnitFrame = new SysUnitFrame();
			sysUnitFrame.showByKey(ownerComponent, key);
		} else if (type.equals("PERSONNEL")) {
			SysPersonnelFrame sysPersonnelFrame = new SysPersonnelFrame();
			sysPersonnelFrame.showByKey(ownerComponent, key);
		} else if (type.equals("DOMAIN")) {
			SysDomainFrame sysDomainFrame = new SysDomainFrame();
			sysDomainFrame.showByKey(ownerComponent, key);
		} else if (type.equals("USER")) {
			SysUserFrame sysUserFrame = new SysUserFrame();
			sysUserFrame.showByKey(ownerComponent, key);
		} else {
			result = false;
		}

		return result;
	}

}
