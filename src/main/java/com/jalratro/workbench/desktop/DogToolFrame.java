/*
 * Reads and writes the machine id held by a Dog device. Device names come from the ".dog" files
 * that LaunchPath lists, with the suffix stripped, and fill a combo box; that name is passed to
 * DogFactory.getDevice. Read loads the chosen device and shows its machine id in the text field.
 * Write loads it, replaces the id with the field text and stores it. Both run on the event thread
 * and show any exception's message in an error dialog.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.LaunchPath;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.device.Dog;
import com.jalratro.workbench.device.DogFactory;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * 软件狗工具用户界面类
 */

public class DogToolFrame
    extends JFrame {
  /**
   * All components are created in buildUi, not at declaration, so the constructor must call
   * buildUi before it touches dogBox.
   */
  private JPanel optionPanel;
  private JLabel appLabel;
  private JComboBox dogBox;
  private JPanel contentPanel;
  private JLabel machineIdLabel;
  private JTextField machineIdField;
  private JPanel machineIdPanel;
  private JPanel buttonPanel;
  private JButton readButton;
  private JButton writeButton;
  private JButton closeButton;
  private JPanel spacerPanel;

  /**
   * 构造器
   */
  public DogToolFrame() {
    // Closing the window from its frame ends the JVM, whereas the Close button only disposes the
    // frame.
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    buildUi();
    pack();
    HelpManager.getDefault().registerHelpKey(getContentPane(), getClass().getName());
    setLocationRelativeTo(null);
    // "main.dog" (8 chars) becomes "main" (8 - 4 = 4 chars). A null result leaves the box empty,
    // and both buttons then do nothing.
    String fileNames[] = LaunchPath.listFileNames(".dog");
    if (fileNames != null) {
      for (String name : fileNames) {
        name = name.substring(0, name.length() - ".dog".length());
        dogBox.addItem(name);
      }
    }
  }

  private void buildUi() {
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_OF"),
                                  DataModel.getDefault().getCaption("APP_DOG")));

    optionPanel = new JPanel();
    optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                           getCaption("OPTION"),
                                           TitledBorder.DEFAULT_JUSTIFICATION,
                                           TitledBorder.DEFAULT_POSITION, null,
                                           null));
    getContentPane().add(optionPanel, BorderLayout.NORTH);
    GridBagLayout gridBagLayout = new GridBagLayout();
    // Columns 0 and 3 are five-pixel margins around the label and box; row 1 is a five-pixel gap
    // below them.
    gridBagLayout.columnWidths = new int[] {
        5, 0, 0, 5};
    gridBagLayout.rowHeights = new int[] {
        0, 5};
    optionPanel.setLayout(gridBagLayout);

    appLabel = new JLabel();
    appLabel.setText(DataModel.getDefault().getLabel("APP_DOG"));
    optionPanel.add(appLabel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.EAST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 5, 5), 0, 0));

    dogBox = new JComboBox();
    optionPanel.add(dogBox,
                    new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 5, 5), 0, 0));

    contentPanel = new JPanel();
    contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                            getCaption("CONTENT"),
                                            TitledBorder.DEFAULT_JUSTIFICATION,
                                            TitledBorder.DEFAULT_POSITION,
                                            null, null));
    getContentPane().add(contentPanel, BorderLayout.CENTER);
    GridBagLayout gridBagLayout_1 = new GridBagLayout();
    gridBagLayout_1.columnWidths = new int[] {
        5, 0, 0, 5};
    gridBagLayout_1.rowHeights = new int[] {
        0, 5};
    contentPanel.setLayout(gridBagLayout_1);

    machineIdLabel = new JLabel(DataModel.getDefault().getLabel("SYS_MACHINE.MACH_ID"));
    contentPanel.add(machineIdLabel,
                     new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 5, 5), 0, 0));

    machineIdField = new JTextField();
    contentPanel.add(machineIdField,
                     new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 5, 5), 0, 0));
    // Thirty columns set the field's preferred width, which pack uses.
    machineIdField.setColumns(30);

    // This empty panel in row 1 has weighty 1, so it takes all spare height and keeps the label
    // and field at the top.
    machineIdPanel = new JPanel();
    contentPanel.add(machineIdPanel,
                     new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.BOTH,
                                            new Insets(0, 0, 0, 5), 0, 0));
    machineIdPanel.setLayout(new BorderLayout(0, 0));

    buttonPanel = new JPanel();
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    GridBagLayout gridBagLayout_2 = new GridBagLayout();
    gridBagLayout_2.rowHeights = new int[] {
        5, 0, 5};
    // Read is in column 1; the spacer in column 2 has weightx 1 and pushes Write (3) and Close (5)
    // to the right, with five-pixel gaps between.
    gridBagLayout_2.columnWidths = new int[] {
        5, 0, 5, 0, 5, 0, 5};
    buttonPanel.setLayout(gridBagLayout_2);

    readButton = new JButton();
    readButton.addActionListener(new DogToolFrame.ReadButtonActionListener());
    readButton.setText(DataModel.getDefault().getCaption("READ_OUT"));
    buttonPanel.add(readButton,
                    new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 5, 5), 0, 0));

    spacerPanel = new JPanel();
    buttonPanel.add(spacerPanel,
                    new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 5, 5), 0, 0));
    spacerPanel.setLayout(new BorderLayout(0, 0));

    writeButton = new JButton();
    writeButton.addActionListener(new DogToolFrame.WriteButtonActionListener());
    writeButton.setText(DataModel.getDefault().getCaption("WRITE_IN"));
    buttonPanel.add(writeButton,
                    new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.NORTHWEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 5, 5), 0, 0));

    closeButton = new JButton();
    closeButton.addActionListener(new DogToolFrame.CloseButtonActionListener());
    closeButton.setText(DataModel.getDefault().getCaption("CLOSE"));
    buttonPanel.add(closeButton,
                    new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.NORTHWEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 5, 5), 0, 0));
  }

  private class CloseButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      DogToolFrame.this.dispose();
    }
  }

  private class ReadButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent ev) {
      // With nothing selected (an empty box) the click is ignored silently.
      if (dogBox.getSelectedIndex() < 0) {
        return;
      }
      try {
        // A new device object is fetched on every click, and it must be loaded before its machine
        // id is read.
        Dog dog = DogFactory.getDevice( (String) dogBox.getSelectedItem());
        dog.load();
        String machineId = dog.getMachineId();
        // Replaces any text in the field, including text the user has not yet written.
        machineIdField.setText(machineId);
      }
      catch (Exception ex) {
        // A failure at any step (lookup, load or reading the id) leaves the field unchanged.
        JOptionPane.showMessageDialog(DogToolFrame.this,
            ex.getMessage(),
            DogToolFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  private class WriteButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent ev) {
      if (dogBox.getSelectedIndex() < 0) {
        return;
      }
      try {
        // Loads the device's current state, changes only the machine id, then stores it. The field
        // text is written as it stands, even when empty.
        Dog dog = DogFactory.getDevice( (String) dogBox.getSelectedItem());
        dog.load();
        dog.setMachineId(machineIdField.getText());
        dog.store();
        // The done message appears only after store returns without throwing.
        JOptionPane.showMessageDialog(DogToolFrame.this,
                                      DataModel.getDefault().getSentence("MSG_DONE"),
                                      DogToolFrame.this.getTitle(),
                                      JOptionPane.INFORMATION_MESSAGE);
      }
      catch (Exception ex) {
        // Any failure from lookup, load, set or store ends up here, and no done message is shown.
        JOptionPane.showMessageDialog(DogToolFrame.this,
            ex.getMessage(),
            DogToolFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
      }
    }
  }
}
