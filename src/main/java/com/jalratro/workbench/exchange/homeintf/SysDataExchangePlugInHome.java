/*
 * Plug-in contract for one side of an exchange. It prepares start and completion environments and
 * runs start and complete for an exchange type. It moves single objects by download, upload,
 * remove and clean, and supplies string arrays for domain, user, unit, personnel, machine and unit
 * hierarchy lookups. Unlike the exchange interface, whose methods return a boolean plus a message,
 * these return void or the array and report failure only by throwing Exception. Other outputs come
 * back through VariantHolder arguments.
 */
package com.jalratro.workbench.exchange.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.HashMap;

public interface SysDataExchangePlugInHome {
	/**
	 * The preparation, download, clean-list and map lookups are marked TxMode(0), while start,
	 * complete, downloadComplete, upload, remove and clean are marked TxMode(1).
	 */
	@TxMode(0)
	void prepareStartEnvironment(VariantHolder<HashMap<String, Object>> env)
			throws Exception;

	@TxMode(1)
	void start(String xType, HashMap<String, Object> inputs) throws Exception;

	@TxMode(0)
	void prepareCompleteEnvironment(VariantHolder<HashMap<String, Object>> env)
			throws Exception;

	@TxMode(1)
	void complete(String xType, HashMap<String, Object> inputs)
			throws Exception;

	/**
	 * The object's data, its data type and extra info are returned through the three holders, for
	 * the object named by objType and objId.
	 */
	@TxMode(0)
	void download(String xType, String objType, Object objId,
			VariantHolder<Object> objData,
			VariantHolder<String> objDataType,
			VariantHolder<Object> objInfo) throws Exception;

	@TxMode(1)
	void downloadComplete(String xType, String objType, Object objId,
			String status) throws Exception;

	@TxMode(1)
	void upload(String xType, String objType, Object objId,
			Object objData,
			String objDataType) throws Exception;

	@TxMode(1)
	void remove(String xType, String objType, Object objId) throws Exception;

	/**
	 * There is no download or upload list method here, only the clean list, returned as one Object
	 * in the holder.
	 */
	@TxMode(0)
	void getCleanList(String xType, VariantHolder<Object> xCleanList)
			throws Exception;

	@TxMode(1)
	void clean(String xType, String objType, Object objId) throws Exception;

	@TxMode(0)
	String[] getDomainMap(BigDecimal userId) throws Exception;

	@TxMode(0)
	String[] getUserMap(BigDecimal userId, BigDecimal domainId) throws Exception;

	@TxMode(0)
	String[] getUnitMap(BigDecimal userId) throws Exception;

	@TxMode(0)
	String[] getPersonnelMap(BigDecimal userId) throws Exception;

	@TxMode(0)
	String[] getMachineMap(String key) throws Exception;

	@TxMode(0)
	String[] getUnitHierarchyMap(String upLevelUnitCode) throws Exception;
}
