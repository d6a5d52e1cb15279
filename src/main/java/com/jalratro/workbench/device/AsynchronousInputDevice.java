/*
 * Contract for input devices that are configured from properties, opened and closed, and that push
 * their input as strings to registered listeners.
 */
package com.jalratro.workbench.device;

import java.io.IOException;
import java.util.Properties;

public interface AsynchronousInputDevice {
  void loadProperties(Properties p);

  String getId();

  String getName();

  void open() throws IOException;

  void close() throws IOException;

  void addInputListener(InputListener listener);

  void removeInputListener(InputListener listener);

  /**
   * Called with each piece of data the device delivers.
   */
  public interface InputListener {
    void input(String data);
  }
}
