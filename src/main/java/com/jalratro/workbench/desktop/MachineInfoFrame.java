/*
 * Small fixed-size window that shows this machine's string in a read-only field with Refresh, Copy
 * and Close buttons. The field starts empty, and only Refresh reads
 * ClientInformation.getMachineString, reporting any exception message in an error dialog instead
 * of throwing. Copy puts the whole string on the system clipboard, and Close disposes the frame.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.client.ClientInformation;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.MessageFormat;

import javax.swing.JFrame;
import javax.swing.border.TitledBorder;

public class MachineInfoFrame
    extends JFrame {

  private static final long serialVersionUID = 1L;

  private javax.swing.JPanel southPanel;
  private javax.swing.JTextField machineStrField;
  private javax.swing.JButton refreshButton;
  private javax.swing.JButton copyButton;
  private javax.swing.JButton closeButton;
  private javax.swing.JLabel machStrLabel;
  private javax.swing.JPanel centerPanel;

  public MachineInfoFrame() {
    super();
    // Closing from the title bar exits the JVM.
    setDefaultCloseOperation(MachineInfoFrame.EXIT_ON_CLOSE);
    buildLayout();
    pack();
    HelpManager.getDefault().registerHelpKey(getContentPane(),
                                             getClass().getName());
    setLocationRelativeTo(null);
  }

  private void buildLayout() {
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
                                  DataModel.getDefault().getCaption(
        "SYS_MACHINE")));
    // Not resizable, so the size that pack computes from the field's 50 columns is final.
    setResizable(false);
    centerPanel = new javax.swing.JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    // These set minimum sizes for the grid. Columns 0 and 3 hold no component, so their 5-pixel
    // widths act as left and right margins around the label in column 1 and the field in column 2.
    // Row 1 is likewise an empty 5-pixel strip below them.
    gridBagLayout1.rowHeights = new int[] {
        0, 5};
    gridBagLayout1.columnWidths = new int[] {
        5, 0, 5, 5};
    centerPanel.setLayout(gridBagLayout1);
    centerPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("INFO"),
        TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION,
        null,
        null));
    getContentPane().add(centerPanel, BorderLayout.CENTER);
    machStrLabel = new javax.swing.JLabel();
    machStrLabel.setText(DataModel.getDefault().getLabel("SYS_MACHINE.MACH_STR"));
    centerPanel.add(machStrLabel,
                    new GridBagConstraints(1,
                                           0,
                                           1,
                                           1,
                                           0.0,
                                           0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new java.awt.Insets(0, 0, 0, 0),
                                           0,
                                           0));
    machineStrField = new javax.swing.JTextField();
    // 50 columns sets the field's preferred width and therefore the width of the window.
    machineStrField.setColumns(50);
    machineStrField.setEditable(false);
    // weightx 1.0 gives any extra width to the field rather than the label.
    centerPanel.add(machineStrField,
                    new GridBagConstraints(2,
                                           0,
                                           1,
                                           1,
                                           1.0,
                                           0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new java.awt.Insets(0, 0, 0, 0),
                                           0,
                                           0));
    southPanel = new javax.swing.JPanel();
    java.awt.FlowLayout flowLayout2 = new java.awt.FlowLayout();
    flowLayout2.setAlignment(java.awt.FlowLayout.RIGHT);
    southPanel.setLayout(flowLayout2);
    getContentPane().add(southPanel, BorderLayout.SOUTH);
    refreshButton = new javax.swing.JButton();
    refreshButton.addActionListener(new RefreshButtonActionListener());
    refreshButton.setText(DataModel.getDefault().getCaption("REFRESH"));
    southPanel.add(refreshButton);
    copyButton = new javax.swing.JButton();
    copyButton.addActionListener(new CopyButtonActionListener());
    copyButton.setText(DataModel.getDefault().getCaption("COPY"));
    southPanel.add(copyButton);
    closeButton = new javax.swing.JButton();
    closeButton.addActionListener(new CloseButtonActionListener());
    closeButton.setText(DataModel.getDefault().getCaption("CLOSE"));
    southPanel.add(closeButton);
  }

  private class CloseButtonActionListener
      implements java.awt.event.ActionListener {

    public void actionPerformed(java.awt.event.ActionEvent e) {
      MachineInfoFrame.this.dispose();
    }
  }

  private class RefreshButtonActionListener
      implements java.awt.event.ActionListener {

    public void actionPerformed(java.awt.event.ActionEvent e) {
      try {
        // The string is read fresh on every press; a failure shows its message in a dialog and
        // leaves the previous text in place.
        machineStrField.setText(ClientInformation.getMachineString());
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(MachineInfoFrame.this,
                                      ex.getMessage(),
                                      getTitle(),
                                      JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  private class CopyButtonActionListener
      implements java.awt.event.ActionListener {

    public void actionPerformed(java.awt.event.ActionEvent e) {
      // JTextComponent.copy copies only the selection, so the whole string is selected first.
      machineStrField.selectAll();
      machineStrField.copy();
    }
  }
}
