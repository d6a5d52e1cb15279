/*
 * Extends the message interface with three template-based operations, each taking a scope, sender
 * id, template id, an argument array and a parameter string; broadcast carries a different TxMode
 * value from the two build methods.
 */
package com.jalratro.workbench.message.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.message.intf.SysMessage;

import java.math.BigDecimal;

/**
 * SysMessageHome
 */
public interface SysMessageHome extends SysMessage
{
  @TxMode(0)
  public Object broadcast(String scope, BigDecimal senderId,
      BigDecimal templateId, Object[] param, String params) throws Exception; 
      
  @TxMode(2)
  public Object buildFromTemplet(String scope, BigDecimal senderId,
      BigDecimal templateId, Object[] param, String params) throws Exception;  
      
  @TxMode(2)
   public Object buildFromTempletByUser(String scope, BigDecimal senderId,
       BigDecimal templateId, Object[] param, String params)throws Exception;     
}
