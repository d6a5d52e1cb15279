/*
 * Reads and stores the user of the current session, keyed by the pair of USER_ID and OWNER_ID
 * topics from the session context. refresh delegates to SysUserHome.get. store checks one
 * privilege per non-empty side before granting a passkey. It then writes user changes through
 * SysUserHome.modify and profile changes through SysPersonnelProfileHome.flush, returning both
 * result sets in a two-slot array. Any failure formats message, requests rollback and returns
 * false.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysPersonnelProfileHome;
import com.jalratro.workbench.security.homeintf.SysCurrentUserHome;
import com.jalratro.workbench.security.homeintf.SysUserHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;

public class SysCurrentUserWaiter implements SysCurrentUserHome {

	@Override
	public boolean refresh(VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal user = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// The user key is ordered user id then owner id; store builds the same pair for
			// modify.
			Object[] userKey = {user, ownerId};
			SysUserHome userHome =(SysUserHome)WaiterFactory.getWaiter(SysUserHome.class);
			if (!userHome.get(userKey, result, message)){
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
			DeltaRecordSet userDelta		= deltas[0];
			DeltaRecordSet profileDelta		= deltas[1];			
			// Both slots start empty, so a side with no records comes back as an empty set rather
			// than null.
			DeltaRecordSet[] resultDeltas	= {new DeltaRecordSet(), new DeltaRecordSet()};
			BigDecimal userId           = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");
			BigDecimal ownerId			= (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			Object[] keys				= new Object[] {userId, ownerId};
			SysUserPaHome userPaHome	= (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
			if (userDelta.recordCount() > 0 && 
					!userPaHome.validate(null, "SYS_CURRENT_USER_MODIFY", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			if (profileDelta.recordCount() > 0 &&
					!userPaHome.validate(null,
							"SYS_CURRENT_USER_PROFILE_MODIFY",
							Global.UNKNOWN_ID,
							message)) {
				throw new Exception(message.value);
			}
			// The prior passkey state decides whether the finally block revokes, so a passkey held
			// by an enclosing call is left in place.
			boolean hasPasskey = userPaHome.hasPasskey();
			try {
				userPaHome.grantPasskey();
				if (userDelta.recordCount() > 0) {
					SysUserHome userHome	= (SysUserHome)WaiterFactory.getWaiter(SysUserHome.class);
					VariantHolder out		=	new VariantHolder();
					// second slot is left empty: only the user record itself is changed here
					if (!userHome.modify(keys, new DeltaRecordSet[]{userDelta, null}, new VariantHolder(), out, message)) {
						throw new Exception(message.value);
					}
					// modify hands back an array of result sets; only its first element, the user
					// side, is kept.
					resultDeltas[0] = ((DeltaRecordSet[])out.value)[0];
				}
				if (profileDelta.recordCount() > 0) {
					SysPersonnelProfileHome profileHome = (SysPersonnelProfileHome)WaiterFactory.getWaiter(SysPersonnelProfileHome.class);
					VariantHolder out	=	new VariantHolder();
					// The profile is flushed by user id alone, without the owner id used in the
					// user key.
					if (!profileHome.flush(userId, profileDelta, out, message)){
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
			// Rollback is requested even when the user side was already written and only the
			// profile flush failed.
			TxUnit.setRollback();
			return false;
		}
	}
}
