/*
 * Adds lookups to EntityReadable and EntityFlushable that return parameter values directly rather
 * than through holders. A caller can get one value by key, the full String map, or a map for an
 * array of keys. Each lookup has a variant that also takes an environment HashMap.
 */
package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * Java Bean 实体接口
 */
public interface SysParameter extends EntityReadable, EntityFlushable {
  
  @TxMode(value = 0)
  public String getValue(Object parameterKey) throws RemoteException;
  
  /**
   * Same lookup as getValue, with an extra env map passed in.
   */
  @TxMode(value = 0)
  public String getValueByEnv(Object parameter, HashMap<String, Object> env)
      throws RemoteException;
  
  @TxMode(value = 0)
  public HashMap<String, String> getMap() throws RemoteException;
  
  @TxMode(value = 0)
  public HashMap<String, String> getMapByEnv(HashMap<String, Object> env)
      throws RemoteException;
  
  /**
   * The C-style array declaration keyArray[] is the same type as String[].
   */
  @TxMode(value = 0)
  public HashMap<String, String> getKeysMap(String keyArray[])
      throws RemoteException;
  
  @TxMode(value = 0)
  public HashMap<String, String> getKeysMapByEnv(String keyArray[],
      HashMap<String, Object> env) throws RemoteException;
  
}
