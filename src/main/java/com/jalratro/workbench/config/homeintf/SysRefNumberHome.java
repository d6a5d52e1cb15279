/*
 * Extends SysRefNumber with six calls keyed by a product id. Hold, release, jump, inquire and lock
 * also take a BigDecimal machine id, and fetch takes a starting BigDecimal and a count instead.
 * All six declare throws Exception.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.config.intf.SysRefNumber;

import java.math.BigDecimal;

public interface SysRefNumberHome extends SysRefNumber {
  
  @TxMode(value=1)
  public Object hold(String productId,BigDecimal machineId, int refCount)
      throws Exception;
  
  @TxMode(value=1)
  public void release(String productId,BigDecimal machineId, int refCount)
      throws Exception;
  
  @TxMode(value=1)
  public void jump(String productId,BigDecimal machineId, BigDecimal newRef)
      throws Exception;
  
  /**
   * Fetch carries a TxMode value that none of its siblings use.
   */
  @TxMode(value=2)
  public Object fetch(String productId,BigDecimal refStart,int refCount)
      throws Exception;
  
  @TxMode(value=0)
  public Object inquire(String productId,BigDecimal machineId)
      throws Exception;
  
  @TxMode(value=1)
  public Object lock(String productId,BigDecimal machineId)
      throws Exception;

}
