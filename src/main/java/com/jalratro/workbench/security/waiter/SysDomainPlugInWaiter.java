/*
 * Implements the domain plug-in callbacks for an added, modified or removed owner id with empty
 * bodies, so each call returns at once without throwing.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.workbench.security.homeintf.SysDomainPlugInHome;

import java.math.BigDecimal;

public class SysDomainPlugInWaiter implements SysDomainPlugInHome{

	@Override
	public void added(BigDecimal ownerId) throws Exception {
	}

	@Override
	public void modified(BigDecimal ownerId) throws Exception {
	}

	@Override
	public void removed(BigDecimal ownerId) throws Exception {
	}

}
