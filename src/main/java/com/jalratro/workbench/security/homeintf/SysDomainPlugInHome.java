/*
 * Declares three callbacks, added, modified and removed, each taking one BigDecimal id, marked
 * TxMode(0), and allowed to throw any Exception.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface SysDomainPlugInHome {
	@TxMode(0)
	public void added(BigDecimal id) throws Exception;

	@TxMode(0)
	public void modified(BigDecimal id) throws Exception;

	@TxMode(0)
	public void removed(BigDecimal id) throws Exception;
}
