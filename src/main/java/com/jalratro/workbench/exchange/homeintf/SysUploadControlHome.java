/*
 * Upload control home contract whose register signature matches the download control one.
 */
package com.jalratro.workbench.exchange.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.exchange.intf.SysUploadControl;

import java.math.BigDecimal;

public interface SysUploadControlHome extends SysUploadControl {
	/**
	 * The array lets one call cover several object types.
	 */
	@TxMode(1)
	void register(String[] objTypeList, BigDecimal userId, String xSession,
			String xPassword, String xType, String updType) throws Exception;
}
