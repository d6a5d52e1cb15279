/*
 * Drives a customer display of one or two text rows, leaving the actual device write to the
 * subclass's displayRow. loadProperties reads the row count, the row width and the message
 * templates. Each display method composes a template with the given parameters at that width and
 * writes the result to a row. Summaries go to row 0; single lines go to row 1, or to row 0 when
 * there is only one row, where they replace the summary.
 */
package com.jalratro.workbench.device;

import com.jalratro.workbench.util.MessageUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public abstract class LineCustomerDisplay
    implements CustomerDisplay {

  private String deviceId;
  private String deviceName;

  protected int rows = 1;
  protected int charactersPerRow = -1;

  /**
   * Message templates from properties; an absent key leaves its template null, and that null is
   * passed as is to composeMessage.
   */
  protected String welcomeTemplet;
  protected String orderSummaryTemplet;
  protected String orderLineTemplet;
  protected String paymentSummaryTemplet;
  protected String paymentLineTemplet;
  protected String paymentChangeTemplet;

  protected abstract void displayRow(int row, String message);

  public void loadProperties(Properties properties) {
    deviceId = properties.getProperty("id");
    deviceName = properties.getProperty("device_name");

    try {
      rows = Integer.parseInt(properties.getProperty("rows"));
    }
    catch (Exception ex) {
    }
    // A missing or non-numeric rows value keeps 1; any value is clamped to 1 or 2, the only rows
    // the display methods write.
    if (rows < 1) {
      rows = 1;
    }
    if (rows > 2) {
      rows = 2;
    }
    try {
      charactersPerRow =
          Integer.parseInt(properties.getProperty("characters_per_row"));
    }
    catch (Exception ex) {
    }
    // charactersPerRow starts at -1, so a missing or unparsable width ends up as the minimum of
    // 10.
    if (charactersPerRow < 10) {
      charactersPerRow = 10;
    }

    welcomeTemplet = properties.getProperty("welcome_templet");
    orderSummaryTemplet = properties.getProperty("order_summary_templet");
    orderLineTemplet = properties.getProperty("order_line_templet");
    paymentSummaryTemplet = properties.getProperty("payment_summary_templet");
    paymentLineTemplet = properties.getProperty("payment_line_templet");
    paymentChangeTemplet = properties.getProperty("payment_change_templet");
  }

  public String getId() {
    return deviceId;
  }

  public String getName() {
    return deviceName;
  }

  public void clear() throws IOException {
    for (int row = 0; row < rows; row++) {
      displayRow(row, "");
    }
  }

  /**
   * Blanks every row first, so text left on the second row by an earlier message does not stay
   * under the greeting.
   */
  public void welcome(HashMap<String, Object> parameters) throws IOException {
    clear();

    displayRow(0, MessageUtilities.composeMessage(welcomeTemplet, charactersPerRow, 'b', 'l', parameters));
  }

  /**
   * Only with two rows can the summary stay on row 0 while lines are written to row 1.
   */
  public boolean orderSummaryRefreshable() {
    if (rows > 1) {
      return true;
    }
    else {
      return false;
    }
  }

  public void displayOrderSummary(HashMap<String, Object> parameters) throws IOException {
    displayRow(0, MessageUtilities.composeMessage(orderSummaryTemplet, charactersPerRow, 'b', 'l', parameters));
  }

  public void displayOrderLine(HashMap<String, Object> parameters) throws IOException {
    // Null parameters blank the line row instead of composing a message.
    displayRow(rows > 1 ? 1 : 0,
               (parameters != null) ? MessageUtilities.composeMessage(orderLineTemplet, charactersPerRow, 'b', 'l', parameters) : "");
  }

  public boolean paymentSummaryRefreshable() {
    if (rows > 1) {
      return true;
    }
    else {
      return false;
    }
  }

  public void displayPaymentSummary(HashMap<String, Object> parameters) throws IOException {
    displayRow(0, MessageUtilities.composeMessage(paymentSummaryTemplet, charactersPerRow, 'b', 'l', parameters));
  }

  public void displayPaymentLine(HashMap<String, Object> parameters) throws IOException {
    displayRow(rows > 1 ? 1 : 0,
               (parameters != null) ? MessageUtilities.composeMessage(paymentLineTemplet, charactersPerRow, 'b', 'l', parameters) : "");
  }

  public void displayPaymentChange(HashMap<String, Object> parameters) throws IOException {
    displayRow(rows > 1 ? 1 : 0,
               MessageUtilities.composeMessage(paymentChangeTemplet, charactersPerRow, 'b', 'l', parameters));
  }
}
