package com.jalratro.workbench.client;

/**
 * HotHintDialog calls this with the hint object when the hint body is clicked.
 */
public interface HotHintDetailDisplayable {
  /**
   * Displays details for the data object referred as 'data'.
   * 
   * @param data
   */
  void display(Object data);
}
