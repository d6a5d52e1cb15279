/*
 * Swing panel that shows a cancel button, a progress bar and a status message for a background
 * worker. Option bits decide which of the three parts are visible. Cancelling interrupts the
 * worker that was passed in, and clear() resets the panel for reuse.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.client.WireWorker;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressPanel
    extends JPanel {
  private JPanel barPanel;
  private JButton cancelButton;
  private JProgressBar progressBar;
  private JLabel messageLabel;
  private static final long serialVersionUID = -4550757625188852654L;
  /**
   * Option flags are bits that can be combined. For example, 3 shows the cancel button and the
   * message but hides the bar.
   */
  public static final int OPTION_CANCELLABLE = 1;
  public static final int OPTION_SHOW_MESSAGE = 2;
  public static final int OPTION_SHOW_PROGRESS = 4;
  private String title;
  private WireWorker worker;
  /**
   * Messages come from the package's Res bundle. A missing bundle fails when the class is loaded.
   */
  private static ResourceBundle messageBundle = ResourceBundle.getBundle(ProgressPanel.
      class.
      getPackage().getName() + ".Res");

  /**
   * Private so that every panel goes through the public constructor, which sets the options and
   * the worker.
   */
  private ProgressPanel() {
    initComponents();
  }

  public String getTitle() {
    return title;
  }

  public void setProgressValue(int progressValue) {
    // The bar's range is never changed here, so values use JProgressBar's default 0 to 100.
    progressBar.setValue(progressValue);
  }

  public void setProgressMessage(String progressMessage) {
    messageLabel.setText(progressMessage);
  }

  /**
   * Restores the initial "processing" message and an empty bar.
   */
  public void clear() {
    setProgressMessage(messageBundle.getString("MSG_PROCESSING"));
    setProgressValue(0);
  }

  private void initComponents() {
    GridBagLayout grid2 = new GridBagLayout();
    // Columns 0, 3 and 5 are 5-pixel gaps around the cancel button (column 1), the bar (column 2)
    // and the message (column 4). Rows 0 and 2 pad the single content row.
    grid2.columnWidths = new int[] {5, 0, 0, 5, 0, 5};
    grid2.rowHeights = new int[] {5, 0, 5};
    setLayout(grid2);

    //---- cancelButton ----
    cancelButton = new JButton();
    cancelButton.setBorder(null);
    cancelButton.setMargin(new Insets(0, 0, 0, 0));
    cancelButton.setIcon(new ImageIcon(ProgressPanel.class.getClassLoader().
                                       getResource(
        "com/jalratro/workbench/resources/buttons/cancel.png")));
    cancelButton.addActionListener(new CancelButtonActionListener());

    //---- messageLabel ----
    messageLabel = new JLabel();
    // A horizontal weight of 1.0 makes the message column take any extra width.
    this.add(messageLabel, new GridBagConstraints(4, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    messageLabel.setText(messageBundle.getString("MSG_PROCESSING"));

    //======== barPanel ========
    {
      barPanel = new JPanel();
      GridBagLayout grid1 = new GridBagLayout();
      // A 5-pixel lead column sits before the bar.
      grid1.columnWidths = new int[] {5, 0};
      barPanel.setLayout(grid1);
    }
    this.add(barPanel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //---- progressBar ----
    progressBar = new JProgressBar();
    barPanel.add(progressBar, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.add(cancelButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
  }

  public ProgressPanel(String title, int options, WireWorker worker) {
    // this() runs first so the components exist before the option flags change their visibility.
    this();
    this.title = title;
    cancelButton.setVisible( (options & OPTION_CANCELLABLE) != 0);
    messageLabel.setVisible( (options & OPTION_SHOW_MESSAGE) != 0);
    // Hiding barPanel hides the bar together with its spacing.
    barPanel.setVisible( (options & OPTION_SHOW_PROGRESS) != 0);
    this.worker = worker;
  }

  private class CancelButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // With no worker, cancel does nothing.
      if (worker == null) {
        return;
      }
      worker.interrupt();
    }

  }
}
