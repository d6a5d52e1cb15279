/*
 * Reads and stores the machine of the current session, keyed by the MACHINE_ID topic of the
 * session context. refresh delegates to SysMachineHome.get. store checks one privilege per
 * non-empty side, then requires every machine row to belong to the session machine. It then grants
 * a passkey while flushing the machine and profile deltas. It returns a two-slot result array, and
 * any failure formats message, requests rollback and returns false.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysMachineProfileHome;
import com.jalratro.workbench.security.homeintf.SysCurrentMachineHome;
import com.jalratro.workbench.security.homeintf.SysMachineHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class SysCurrentMachineWaiter implements SysCurrentMachineHome {
	@Override
	public boolean refresh(VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			String machineId = (String)WaiterFactory.getSession().getContext().getTopic("MACHINE_ID");
			SysMachineHome machineHome =(SysMachineHome)WaiterFactory.getWaiter(SysMachineHome.class);
			if (!machineHome.get(machineId, result, message)){
				throw new Exception(message.value);
			}
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e,message);
			return false;
		}
	}

	@Override
	public boolean store(Object delta, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try{
			DeltaRecordSet[] deltas			= (DeltaRecordSet[])delta;
			DeltaRecordSet machineDelta		= deltas[0];
			DeltaRecordSet profileDelta		= deltas[1];			
			DeltaRecordSet[] resultDeltas	= {new DeltaRecordSet(), new DeltaRecordSet()};
			String machineId				= (String)WaiterFactory.getSession().getContext().getTopic("MACHINE_ID");
			SysUserPaHome userPaHome		= (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
			// Each check runs only when its side has records, so an empty side needs no privilege.
			// All checks run before the passkey is granted.
			if (machineDelta.recordCount() > 0 && 
					!userPaHome.validate(null, "SYS_CURRENT_MACHINE_MODIFY", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			if (profileDelta.recordCount() > 0 &&
					!userPaHome.validate(null,
							"SYS_CURRENT_MACHINE_PROFILE_MODIFY",
							Global.UNKNOWN_ID,
							message)) {
				throw new Exception(message.value);
			}
			// The machine rows, before and after the change, must all be the session's own machine.
			for (int i = 0; i < machineDelta.recordCount(); i++) {
				Record oldRecord = machineDelta.getOldRecord(i);
				// With session machine M1: a new row M1 with old row M2 switches id to M2 and is
				// rejected naming M2. A new row M3 is rejected naming M3 without looking at the
				// old row. A new row M1 with no old row passes.
				String id = machineDelta.getNewRecord(i).getField("MACH_ID").getString();
				if (machineId.equals(id) && oldRecord != null) {
					id = oldRecord.getField("MACH_ID").getString();
				}
				if (!machineId.equals(id)) {
					// The error text comes from the Res bundle in this package under
					// MSG_UNKNOWN_MACH_ID, formatted with the rejected id.
					throw new Exception(MessageFormat.format(ResourceBundle.getBundle(
							SysCurrentMachineWaiter.class.getPackage().getName() + ".Res").getString("MSG_UNKNOWN_MACH_ID"), id));
				}
			}
			// Only a passkey granted by this call is revoked afterwards, so one already held by an
			// enclosing call survives.
			boolean hasPasskey = userPaHome.hasPasskey();
			try {
				userPaHome.grantPasskey();
				if (machineDelta.recordCount() > 0) {
					SysMachineHome machineHome	= (SysMachineHome)WaiterFactory.getWaiter(SysMachineHome.class);
					VariantHolder out		=	new VariantHolder();
					// flush is given no machine id, so the ownership loop above is what keeps
					// these rows to the session machine.
					if (!machineHome.flush(machineDelta, out, message)) {
						throw new Exception(message.value);
					}
					resultDeltas[0] = (DeltaRecordSet)out.value;
				}
				if (profileDelta.recordCount() > 0) {
					SysMachineProfileHome profileHome = (SysMachineProfileHome)WaiterFactory.getWaiter(SysMachineProfileHome.class);
					VariantHolder out	=	new VariantHolder();
					if (!profileHome.flush(machineId, profileDelta, out, message)){
						throw new Exception(message.value);
					}
					resultDeltas[1]	= (DeltaRecordSet)out.value; 
				}
				result.value	=	resultDeltas;
			}finally {
				if (!hasPasskey) {
					userPaHome.revokePasskey();
				}
			}
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e,message);
			TxUnit.setRollback();
			return false;
		}
	}
}
