/*
 * Command-line entry that loads the help configuration named by the first argument, then opens the
 * topic given as the second argument or, without one, the top topic.
 */
package com.jalratro.workbench.clientutil;

public class HelpLauncher {
  public static void main(String[] args) {
    if (args.length == 0)
      return;

    String hps = args[0].trim();
    if (hps.length() == 0)
      return;

    String topic = ""; //$NON-NLS-1$
    if (args.length > 1)
      topic = args[1];

    HelpManager.load(hps);
    if (topic.length() > 0)
      HelpManager.getDefault().showTopic(topic);
    else
      HelpManager.getDefault().showTopTopic();
  }
}
