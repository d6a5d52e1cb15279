// Stand-in for com.borland.dbswing.Help (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import java.awt.Component;

/**
 * Help hook of the data-aware components. The application installs an {@link Engine} in
 * {@link #engine}; the components of this package register their help keys through
 * {@link #registerHelpKey(Component, String)}, which does nothing while no engine is installed.
 */
public class Help {

  /**
   * Receives the help keys that the components register.
   */
  public static abstract class Engine {
    public abstract void registerHelpKey(Component component, String helpKey);
  }

  /** The installed engine, or null. */
  public static Engine engine = null;

  private Help() {
  }

  public static void registerHelpKey(Component component, String helpKey) {
    Engine e = engine;
    if (e != null && component != null && helpKey != null) {
      e.registerHelpKey(component, helpKey);
    }
  }
}
