/*
 * Installs, when the class loads, a MachineInformationGetter whose getId and getGene pass straight
 * through to the inherited defaultGetter.
 */
package com.jalratro.workbench.util;

import com.jalratro.econnect.util.MachineInformation;
import com.jalratro.econnect.util.MachineInformationGetter;

/**
 * Machine ID card implementation.
 * 
 */
public class MachineIdCard extends MachineInformation {
	static {
		getter = new MachineInformationGetter() {
			public String getId() throws Exception {
				return defaultGetter.getId();
			}

			public String getGene() throws Exception {
				return defaultGetter.getGene();
			}
		};
	}
}
