/*
 * Declares remote calls over a typed unit hierarchy. getRoot, getBranch and getNode read the tree
 * for a given type string. The listJoined and listUnjoined pairs report a unit's memberships. join
 * and quit, and recruit and dismiss, change those memberships and subordinate links under
 * TxMode(1). isSubordinate and getRelations return their answers directly rather than through
 * holders.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SysUnitHierarchy extends EntityWaiter {

  @TxMode(0)
  public boolean getRoot(String type, VariantHolder<Object> data, VariantHolder<String> message)
      throws RemoteException;

  /**
   * treeFields is given as a String array, presumably naming the fields each returned branch entry
   * carries.
   */
  @TxMode(0)
  public boolean getBranch(String type, BigDecimal unitId, String[] treeFields,
      VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException;

  /**
   * Locates the node by key within the unit and type. relations is a String array that selects
   * which relations to include.
   */
  @TxMode(0)
  public boolean getNode(String type, BigDecimal unitId, Object key,
      String[] relations, VariantHolder<Object> data, VariantHolder<String> message)
      throws RemoteException;

  @TxMode(0)
  public boolean listJoined(BigDecimal unitId, VariantHolder<Object> data,
      VariantHolder<String> message) throws RemoteException;

  @TxMode(0)
  public boolean listUnjoined(BigDecimal unitId, VariantHolder<Object> data,
      VariantHolder<String> message) throws RemoteException;

  /**
   * Has the same signature as listJoined. The Ex and plain variants can be swapped without any
   * compile error.
   */
  @TxMode(0)
  public boolean listJoinedEx(BigDecimal unitId, VariantHolder<Object> data,
      VariantHolder<String> message) throws RemoteException;

  @TxMode(0)
  public boolean listUnjoinedEx(BigDecimal unitId, VariantHolder<Object> data,
      VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  public boolean join(String type, BigDecimal unitId, VariantHolder<String> message)
      throws RemoteException;

  /**
   * Takes only the type and no unitId, unlike join, so nothing in the call names which unit is
   * left.
   */
  @TxMode(1)
  public boolean quit(String type, VariantHolder<String> message) throws RemoteException;

  /**
   * Neither this call nor listUnrecruited carries a TxMode annotation, unlike the other calls
   * here.
   */
  public boolean listRecruited(String type, BigDecimal unitId,
      VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException;

  public boolean listUnrecruited(String type, BigDecimal unitId,
      VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException;

  /**
   * subordinate is a separate id from unitId. dismiss takes no subordinate id, only type and
   * unitId.
   */
  @TxMode(1)
  public boolean recruit(String type, BigDecimal unitId, BigDecimal subordinate,
      VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  public boolean dismiss(String type, BigDecimal unitId, VariantHolder<String> message)
      throws RemoteException;

  /**
   * Has no message holder and returns the answer as its boolean. So a false result does not mean
   * the call failed, and problems surface only as RemoteException.
   */
  @TxMode(0)
  public boolean isSubordinate(String type, BigDecimal unitId,
      BigDecimal subordinate) throws RemoteException;

  /**
   * Takes no type. It returns a String array directly rather than filling a holder.
   */
  @TxMode(0)
  public String[] getRelations(BigDecimal unitId, BigDecimal subordinate)
      throws RemoteException;

}
