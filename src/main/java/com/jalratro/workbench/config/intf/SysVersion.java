/*
 * Adds a single check call to EntityWaiter that takes a head string and a location string. It
 * fills two result holders, for a head and a label, plus an error holder.
 */
package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 
 * Java Bean 实体接口
 *
 */

public interface SysVersion extends EntityWaiter{

	@TxMode(value=0)
	public boolean checkVersion(String dataHeadIn, String refLocation, 
			VariantHolder<Object> resultDataHead, VariantHolder<Object> resultLabel, 
			VariantHolder<String> errorMessage)
  	    throws RemoteException;

}
