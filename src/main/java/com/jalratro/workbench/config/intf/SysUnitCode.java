/*
 * Declares calls on unit code data. List and listDetail read into a holder using a BigDecimal unit
 * and a String head input, and listByLanguage also takes a language id. Flush and flushByLanguage
 * take a reference unit and a where-clause string together with the data to write, and return
 * results in a holder.
 */
package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * 
 * Java Bean 实体接口
 *
 */

public interface SysUnitCode {
	
	//信息
	@TxMode(value=0)
	public boolean list(BigDecimal unit, String dataHeadIn, 
			VariantHolder<Object> dataOut, VariantHolder<String> errorMessage)
            throws RemoteException;  
	/**
	 * The where-clause string and the reference unit travel alongside the data.
	 */
	@TxMode(value=1)
	public boolean flush(BigDecimal refUnit, String refWhereClause, Object dataIn, 
			VariantHolder<Object> resultData, VariantHolder<String> errorMessage)
            throws RemoteException;
	@TxMode(value=0)
	public boolean listByLanguage(BigDecimal unit, String dataHeadIn, 
			String languageId, VariantHolder<Object> dataOut, VariantHolder<String> errorMessage)
            throws RemoteException;
	/**
	 * Takes the same arguments as flush, plus a language id placed before the data.
	 */
	@TxMode(value=1)
	public boolean flushByLanguage(BigDecimal refUnit, String refWhereClause, String languageId, Object dataIn, 
			VariantHolder<Object> resultData, VariantHolder<String> errorMessage)
            throws RemoteException;
	/**
	 * Same parameters as list.
	 */
	@TxMode(value=0)
	public boolean listDetail(BigDecimal unit, String dataHeadIn, 
			VariantHolder<Object> dataOut, VariantHolder<String> errorMessage)
            throws RemoteException; 

}
