/*
 * Contract for help systems: load configuration, bind a help key to a component, and show topics.
 */
package com.jalratro.workbench.clientutil;

import java.awt.Component;
import java.util.Properties;

public interface HelpDriver {
  void loadProperties(Properties properties);
  void registerHelpKey(Component component, String helpTopic);
  void showTopic(String topic);
  void showTopTopic();
}
