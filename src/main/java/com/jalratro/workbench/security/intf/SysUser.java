/*
 * Extends EntityWaiter with password operations (change, reset, validate) and card operations on
 * an id string card and a wildcard, each returning boolean. ValidatePassword and the three
 * IdStringCard methods carry TxMode(2); the others carry TxMode(1).
 */
package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface SysUser extends EntityWaiter {
	@TxMode(1)
	public boolean changePassword(Object user, String oldPassword,
			String passwordValidationCode, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(1)
	public boolean resetPassword(Object user, String passwordValidationCode,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * ValidatePassword takes its last holder as control rather than message.
	 */
	@TxMode(2)
	public boolean validatePassword(Object user, String passwordValidationCode,
			VariantHolder<String> control) throws RemoteException;

	/**
	 * Takes a machine name instead of a user Object, plus a holder for a String-to-Object map.
	 */
	@TxMode(2)
	public boolean getIdStringCard(String machineName,
			VariantHolder<HashMap<String, Object>> idStringCard, VariantHolder<String> control)
			throws RemoteException;

	@TxMode(2)
	public boolean generateIdStringCard(Object user, VariantHolder<String> message,
			VariantHolder<String> control) throws RemoteException;

	@TxMode(2)
	public boolean abolishIdStringCard(Object user, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(1)
	public boolean issueWildCard(Object user, VariantHolder<String> wildcard,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * Takes a raw String-to-Object map instead of a user Object.
	 */
	@TxMode(1)
	public boolean requestWildCard(HashMap<String, Object> data, VariantHolder<String> message)
			throws RemoteException;
}
