/*
 * Builds a call description only for methods named run, taking the id from the first argument and
 * "atpNumber" from the HashMap in the second; any other method yields null.
 */
package com.jalratro.workbench.analysis.waiter;

import com.jalratro.econnect.waiter.RMIDescriber;

import java.util.HashMap;

public class ModelAnalyzerDescriber implements RMIDescriber {

	/**
	 * 对run方法返回ALM_ID以及ATP_NUM的值。格式为：<br/>
	 * ALM_ID=XXX:ATP_NUM=XXX
	 */
	public String describe(String serviceName, String methodName,
			Object[] args) {
		if(methodName.equals("run")) {
			String atpNumber = (String)((HashMap<?, ?>)args[1]).get("atpNumber");
			return "ALM_ID=" + (String)args[0] + ":ATP_NUM=" + atpNumber;
		}
		return null;
	}

}
