/*
 * Base internal frame that registers its root pane with the default help manager under the
 * concrete class name. It also holds a static, replaceable privilege checker whose default refuses
 * every id.
 */
package com.jalratro.workbench.framebase;

import com.jalratro.workbench.clientutil.HelpManager;

import javax.swing.JInternalFrame;

public class FunctionFrame extends JInternalFrame {
	
	public static PrivilegeChecker privilegeChecker = new PrivilegeChecker() {

		public boolean validate(String paId) {
			return false;
		}
	};
	
	public FunctionFrame() {
		super();
		
		HelpManager.getDefault().registerHelpKey(this.getRootPane(),
				getClass().getName());
	}
	
	public static interface PrivilegeChecker {
		public boolean validate(String paId);
	}
}
