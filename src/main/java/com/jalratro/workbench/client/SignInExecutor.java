package com.jalratro.workbench.client;

import com.jalratro.workbench.desktop.Workbench;

/**
 * The Class SignInExecutor.
 */
public class SignInExecutor {
  
  /**
   * Execute.
   *
   * @param caption the caption
   */
  public static void execute(String caption) {
    // Sign-in is delegated entirely to the workbench's shared desktop frame.
    Workbench.desktopFrame.signIn();
  }
}
