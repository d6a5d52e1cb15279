/*
 * Declares remote file operations addressed by path: listing, downloading into a RemoteInputStream
 * holder, uploading from a RemoteInputStream and deleting. Each is tagged TxMode(0), returns a
 * boolean and takes a String holder for a message.
 */
package com.jalratro.workbench.maintenance.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.RemoteInputStream;

public interface SysFile {
	
	@TxMode(0)
	public boolean list(boolean filesOnly, String relativePath, VariantHolder<Object> listHolder, VariantHolder<String> messageHolder) throws RemoteException;
	
	@TxMode(0)
	public boolean download(boolean forReading, String path, VariantHolder<RemoteInputStream> remoteStreamHolder, VariantHolder<String> messageHolder) throws RemoteException;	
	
	/**
	 * upload and delete both take a baseDirForbidden flag, while list takes filesOnly and download
	 * takes forReading.
	 */
	@TxMode(0)
	public boolean upload(boolean baseDirForbidden, String path, RemoteInputStream in, VariantHolder<String> messageHolder) throws RemoteException;
	
	@TxMode(0)
	public boolean delete(boolean baseDirForbidden, String relativePath, VariantHolder<String> messageHolder) throws RemoteException;
	
}
