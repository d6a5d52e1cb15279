/*
 * Creates a module through its public no-argument constructor and adds internal frames to
 * Workbench.workArea.
 */
package com.jalratro.workbench.desktop;

import javax.swing.JInternalFrame;

public class FunctionModuleLoader {
	public static Object load(Class<?> moduleClass) throws Exception {
		Object module = moduleClass.getConstructor().newInstance();
        if (module instanceof JInternalFrame)
            Workbench.workArea.add((JInternalFrame) module);
        return module;
	}
}
