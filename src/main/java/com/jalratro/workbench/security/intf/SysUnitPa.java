/*
 * Declares lookups and updates keyed by an untyped unit: roles and privileges in both directions,
 * allocatable lists, a privilege check, date formula and starting date reads, allocation and log
 * viewing. Each method returns boolean and takes a String holder for text. Only allocate and
 * setDateFormula carry TxMode(1); every other method carries TxMode(0).
 */
package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.Date;

public interface SysUnitPa {
	@TxMode(0)
	public boolean getRoles(Object unit, VariantHolder<Object> rows, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(0)
	public boolean getPrivileges(Object unit, VariantHolder<Object> rows,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * The reverse lookups take a role or privilege Object in place of the unit, with the same rows
	 * and message holders.
	 */
	@TxMode(0)
	public boolean getUnitsByRole(Object role, VariantHolder<Object> rows,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(0)
	public boolean getUnitsByPrivilege(Object priv, VariantHolder<Object> rows,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(0)
	public boolean getAllocatableRoles(Object unit, VariantHolder<Object> rows,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(0)
	public boolean getAllocatablePrivileges(Object unit, VariantHolder<Object> rows,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * Validate takes the privilege as a String, while the lookup methods take untyped Objects.
	 */
	@TxMode(0)
	public boolean validate(Object unit, String priv, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(0)
	public boolean listFinal(Object unit, Object data, VariantHolder<Object> rows,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * The formula comes back through a String holder, while setDateFormula takes it as a plain
	 * String.
	 */
	@TxMode(0)
	public boolean getDateFormual(Object unit, VariantHolder<String> formula,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(0)
	public boolean getStartingDate(Object unit, VariantHolder<Date> date,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * Allocate takes its message as a plain Object and uses a String holder named log as its last
	 * parameter, unlike the other methods.
	 */
	@TxMode(1)
	public boolean allocate(Object unit, Object data, Object message, VariantHolder<String> log)
			throws RemoteException;

	@TxMode(1)
	public boolean setDateFormula(Object unit, String formula, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(0)
	public boolean viewLog(Object unit, Object data, VariantHolder<Object> rows,
			VariantHolder<String> message) throws RemoteException;
}
