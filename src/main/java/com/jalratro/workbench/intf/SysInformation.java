/*
 * Contract of five parameterless queries, three returning Date and two returning String, each
 * marked TxMode(0) and able to throw RemoteException; the upload-control waiter uses now() as its
 * operation time.
 */
package com.jalratro.workbench.intf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.Date;

public interface SysInformation {
	@TxMode(0)
	public Date now() throws RemoteException;

	@TxMode(0)
	public Date date() throws RemoteException;

	@TxMode(0)
	public Date time() throws RemoteException;

	@TxMode(0)
	public String dbms() throws RemoteException;

	@TxMode(0)
	public String sessionToken() throws RemoteException;
}
