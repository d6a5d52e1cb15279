/*
 * Adds only recall to the common reply elements; a caller reads it to decide whether to send the
 * reverse again.
 */
package com.jalratro.workbench.device.wxpay.protocol.reverse;

import com.jalratro.workbench.device.wxpay.protocol.BaseResData;

/**
 * Reverse reply, filled by Util.getObjectFromXML. recall Y asks for the reverse to be repeated.
 */
public class ReverseResData extends BaseResData {

	private String recall;

	public String getRecall() {
		return recall;
	}
}
