/*
 * Remote data exchange contract called through a session. Every operation returns a boolean, hands
 * back a text message through a VariantHolder and declares RemoteException. Other outputs, such as
 * the download, upload and clean lists or an object's data, also come back in holders. The methods
 * cover preparing, starting and completing an exchange, listing objects to download, upload or
 * clean, and moving or removing single objects by type and id.
 */
package com.jalratro.workbench.exchange.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface SysDataExchange {
	@TxMode(0)
	boolean prepareStartEnvironment(VariantHolder<HashMap<String,Object>> xEnv,
			VariantHolder<String> message)  throws RemoteException;
	
	@TxMode(1)
	boolean start(String xType, HashMap<String,Object> inputs, VariantHolder<String> message) throws RemoteException;
	
	/**
	 * Prepare Session Environment Map
	 */
	@TxMode(0)
	boolean prepareCompleteEnvironment(VariantHolder<HashMap<String,Object>> xEnv, VariantHolder<String> message)
			throws RemoteException;
	
	@TxMode(1)
	boolean complete(String xType, HashMap<String,Object> inputs, VariantHolder<String> message) throws RemoteException;

	/**
	 * The download list for the given exchange type comes back as a single Object in the holder.
	 */
	@TxMode(0)
	boolean getDownloadList(String xType, VariantHolder<Object> xDownloadList, VariantHolder<String> message) throws RemoteException;

	/**
	 * objId is typed Object so any key form can name the object. Its data, data type and info
	 * return in three separate holders alongside the message.
	 */
	@TxMode(0)
	boolean download(String xType, String objType, Object objId, VariantHolder<Object> objData,
			VariantHolder<String> objDataType,VariantHolder<Object> objInfo, VariantHolder<String> message) throws RemoteException;

	/**
	 * The status string is passed through as given, once an object has been downloaded.
	 */
	@TxMode(1)
	boolean downloadComplete(String xType, String objType, Object objId, String status, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(0)
	boolean getUploadList(String xType, VariantHolder<Object> xUploadList, VariantHolder<String> message) throws RemoteException;

	@TxMode(1)
	boolean upload(String xType, String objType, Object objId, Object objData, String objDataType, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(1)
	boolean remove(String xType, String objType, Object objId, VariantHolder<String> message) throws RemoteException;

	@TxMode(0)
	boolean getCleanList(String xType, VariantHolder<Object> xCleanList, VariantHolder<String> message) throws RemoteException;

	@TxMode(1)
	boolean clean(String xType, String objType, Object objId, VariantHolder<String> message) throws RemoteException;
}
