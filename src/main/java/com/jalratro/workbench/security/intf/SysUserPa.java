/*
 * Declares the remote calls for role and privilege lookup, permission checks, allocation, the date
 * formula and log viewing. Every method returns a boolean and passes its outputs back through
 * VariantHolder arguments, with a message holder for the failure text. This is the same
 * boolean-plus-holder pattern the waiters in this package follow when they throw message.value on
 * a false return. allocate and setDateFormula are the only members marked TxMode(1); every other
 * method is marked TxMode(0).
 */
package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Arguments typed Object, such as criteria, filter, context, delta and type, have no compile-time
 * shape, so caller and implementation must agree on the concrete classes at run time.
 */
public interface SysUserPa {
	
	@TxMode(0)
    public abstract boolean getRoles(Object criteria,
                                     VariantHolder<Object>  result,
                                     VariantHolder<String>  message) throws RemoteException;
	
	@TxMode(0)
    public abstract boolean getPrivileges(Object                criteria,
                                          VariantHolder<Object> result,
                                          VariantHolder<String> message) throws RemoteException;
	
	@TxMode(0)
    public abstract boolean getUsersByRole(Object                criteria,
                                           VariantHolder<Object> result,
                                           VariantHolder<String> message) throws RemoteException;
	
	@TxMode(0)
    public abstract boolean getUsersByPrivilege(Object                criteria,
                                                VariantHolder<Object> result,
                                                VariantHolder<String> message) throws RemoteException;
	
	/**
	 * listSummary and viewLog take a filter as well as the criteria, while the other lookups take
	 * criteria alone.
	 */
	@TxMode(0)
    public abstract boolean listSummary(Object                criteria,
    		                            Object                filter,
                                        VariantHolder<Object> result,
                                        VariantHolder<String> message) throws RemoteException;
	
	/**
	 * setDateFormula takes the formula in the same String form that this call returns in its
	 * formula holder.
	 */
	@TxMode(0)
    public abstract boolean getDateFormual(Object                criteria,
                                           VariantHolder<String> formula,
                                           VariantHolder<String> message) throws RemoteException;
	
	@TxMode(0)
    public abstract boolean getStartingDate(Object                criteria,
    		                                VariantHolder<Date>   date,
    		                                VariantHolder<String> message) throws RemoteException;
	
	/**
	 * validate checks one action against one owner id. The waiters call the like-named validate on
	 * SysUserPaHome with a null context and Global.UNKNOWN_ID, and throw message.value when it
	 * returns false.
	 */
	@TxMode(0)
    public abstract boolean validate(Object                 context,
                                     String                 action,
                                     BigDecimal             ownerId,
                                     VariantHolder<String>  message) throws RemoteException;
	
	/**
	 * batchValidate takes actions and ownerIds as two separate arrays and returns per-entry
	 * outcomes in the valid and messages holders, while message holds the text for the call as a
	 * whole.
	 */
	@TxMode(0)
    public abstract boolean batchValidate(Object                  context,
                                          String[]                actions,
                                          BigDecimal[]            ownerIds,
                                          VariantHolder<Boolean[]> valid,
                                          VariantHolder<String[]> messages,
                                          VariantHolder<String>   message) throws RemoteException;
	
	/**
	 * examine gives its answer in the granted holder, apart from the boolean return that every
	 * method here uses for success.
	 */
	@TxMode(0)
    public abstract boolean examine(Object                  context,
                                    String                  id,
                                    VariantHolder<Boolean>  granted,
                                    VariantHolder<Object>   result,
                                    VariantHolder<String>   message) throws RemoteException;
	
	/**
	 * batchExamine returns two Boolean arrays, granted and allowed, plus results and messages for
	 * the ids array, with message again covering the whole call.
	 */
	@TxMode(0)
    public abstract boolean batchExamine(Object                  context,
                                         String[]                ids,
                                         VariantHolder<Boolean[]> granted,
                                         VariantHolder<Boolean[]> allowed,
                                         VariantHolder<Object[]> results,
                                         VariantHolder<String[]> messages,
                                         VariantHolder<String>   message) throws RemoteException;
	
	@TxMode(0)
    public abstract boolean getAllocatableRoles(Object                  criteria,
                                                VariantHolder<Object>   result,
                                                VariantHolder<String>   message) throws RemoteException;
	
	@TxMode(0)
    public abstract boolean getAllocatablePrivileges(Object                  criteria,
                                                     VariantHolder<Object>   result,
                                                     VariantHolder<String>   message) throws RemoteException;
	
	/**
	 * allocate takes context, delta and type as plain Objects, so the kind of change applied is
	 * decided by the objects passed at run time.
	 */
	@TxMode(1)
    public abstract boolean allocate(Object                  context,
                                     Object                  delta,
                                     Object                  type,
                                     VariantHolder<String>   message) throws RemoteException;
	
	@TxMode(1)
    public abstract boolean setDateFormula(Object                  criteria,
                                           String                  formula,
                                           VariantHolder<String>   message) throws RemoteException;
	
	@TxMode(0)
    public abstract boolean viewLog(Object                criteria,
                                    Object                filter,
                                    VariantHolder<Object> result,
                                    VariantHolder<String> message) throws RemoteException;
}
