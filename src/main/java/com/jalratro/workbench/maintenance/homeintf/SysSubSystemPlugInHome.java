/*
 * Declares a plug-in contract whose every method is keyed by a system code. generate takes a
 * parameter object under TxMode(1), while six list getters under TxMode(0) each take one
 * VariantHolder named for the list it carries. Every method returns void and reports trouble only
 * by throwing Exception.
 */
package com.jalratro.workbench.maintenance.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

public interface SysSubSystemPlugInHome {
	
    @TxMode(1)
	public void generate(String systemCode, Object params) throws Exception;
    
    /**
     * Each getter returns void, so a caller can see its list only through the holder it passes in.
     */
    @TxMode(0)
    public void getDomainList(String systemCode, VariantHolder<Object> domainListHolder) throws Exception;
    
    @TxMode(0)
    public void getUserList(String systemCode, VariantHolder<Object> userListHolder) throws Exception;
    
    @TxMode(0)
    public void getUnitList(String systemCode, VariantHolder<Object> unitListHolder) throws Exception;
    
    @TxMode(0)
    public void getPersonnelList(String systemCode, VariantHolder<Object> personnelListHolder) throws Exception;
    
    @TxMode(0)
    public void getMachineList(String systemCode, VariantHolder<Object> machineListHolder) throws Exception;
    
    @TxMode(0)
    public void getUnitHierarchyList(String systemCode, VariantHolder<Object> unitHierarchyListHolder) throws Exception;
    
}
