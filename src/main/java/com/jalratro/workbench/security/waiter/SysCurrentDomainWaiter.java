/*
 * Reads and stores the domain of the current session, always keyed by the OWNER_ID topic of the
 * session context rather than by a caller argument. refresh delegates to SysDomainHome.get. store
 * takes a domain delta and a unit profile delta, checks a separate privilege for each side that
 * has records, then grants a passkey while writing each non-empty side through its own home. Any
 * failure is formatted into message, requests rollback and returns false.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysUnitProfileHome;
import com.jalratro.workbench.security.homeintf.SysCurrentDomainHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;

public class SysCurrentDomainWaiter implements SysCurrentDomainHome {

	@Override
	public boolean refresh(VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			// Taking the owner id from the session means refresh can only read the caller's own
			// domain.
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysDomainHome domainHome =(SysDomainHome)WaiterFactory.getWaiter(SysDomainHome.class);
			if (!domainHome.get(ownerId, result, message)) {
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
			// delta must be a DeltaRecordSet array with at least two entries, domain first and
			// profile second. A wrong type or a shorter array throws inside the try and ends as a
			// false return with rollback.
			DeltaRecordSet[] deltas			= (DeltaRecordSet[])delta;
			DeltaRecordSet domainDelta		= deltas[0];
			DeltaRecordSet profileDelta		= deltas[1];			
			// Both result slots start as empty sets, so a side with no records comes back empty
			// rather than null.
			DeltaRecordSet[] resultDeltas	= {new DeltaRecordSet(), new DeltaRecordSet()};
			BigDecimal ownerId			= (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome userPaHome	= (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
			// Both privilege checks finish before the passkey is granted, and a side with no
			// records needs no privilege.
			if (domainDelta.recordCount() > 0
					&& !userPaHome.validate(null, "SYS_CURRENT_DOMAIN_MODIFY", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			if (profileDelta.recordCount() > 0 &&
					!userPaHome.validate(null,
							"SYS_CURRENT_DOMAIN_PROFILE_MODIFY",
							Global.UNKNOWN_ID,
							message)) {
				throw new Exception(message.value);
			}
			// The prior passkey state is saved so that the finally block revokes only a passkey
			// granted here and leaves one held by an enclosing call in place.
			boolean hasPasskey = userPaHome.hasPasskey();
			try {
				userPaHome.grantPasskey();
				if (domainDelta.recordCount() > 0) {
					SysDomainHome domainhome = (SysDomainHome)WaiterFactory.getWaiter(SysDomainHome.class);
					VariantHolder out		=	new VariantHolder();
					if (!domainhome.modify(ownerId, domainDelta, new VariantHolder(), out, message)) {
						throw new Exception(message.value);
					}
					// modify returns a single DeltaRecordSet here, while the user waiter's modify
					// returns an array.
					resultDeltas[0] = (DeltaRecordSet)out.value;
				}
				if (profileDelta.recordCount() > 0) {
					SysUnitProfileHome profileHome = (SysUnitProfileHome)WaiterFactory.getWaiter(SysUnitProfileHome.class);
					VariantHolder out	=	new VariantHolder();
					if (!profileHome.flush(ownerId, profileDelta, out, message)){
						throw new Exception(message.value);
					}
					resultDeltas[1] = (DeltaRecordSet)out.value;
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
			// Rollback is requested on every failure path, including when the domain side was
			// already written and only the profile flush failed.
			TxUnit.setRollback();
			return false;
		}
	}
}
