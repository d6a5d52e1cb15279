/*
 * Declares remote browsing of the server's file system. listRoot takes a String array holder,
 * while listFile and downloadFile both address a location by a parent directory key plus a path
 * given as an array of segments. Each is tagged TxMode(0) and returns a boolean.
 */
package com.jalratro.workbench.maintenance.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.RemoteInputStream;

public interface SysServerFileSystem {
	
	@TxMode(0)
	public boolean listRoot(VariantHolder<String[]> rootHolder, VariantHolder<String> messageHolder) throws RemoteException;
	
	/**
	 * forReading is a String here, not the boolean that SysFile uses.
	 */
	@TxMode(0)
	public boolean listFile(String parentDirKey, String[] dirPath, String forReading, VariantHolder<Object> listHolder, VariantHolder<String> messageHolder) throws RemoteException;
	
	@TxMode(0)
	public boolean downloadFile(String parentDirKey, String[] dirPath, String forReading, VariantHolder<RemoteInputStream> remoteStreamHolder, VariantHolder<String> messageHolder) throws RemoteException;
	
}
