/*
 * Modal picker that lets the user enter a date in the lunar calendar and returns the matching
 * solar date. The static select method builds the dialog under the nearest window holding the
 * anchor. It then decodes a starting date through LunarCalendar into the year, month and day
 * spinners and the leap-month box, and blocks until the dialog is disposed. Every change to those
 * four controls runs updateSolarDate, which converts back, shows the result in two read-only
 * fields and enables the select action only when the conversion succeeds. The select and cancel
 * actions store the result, or null, and dispose the dialog, which ends the wait in select.
 */
package com.jalratro.workbench.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.util.LunarCalendar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Class LunarDateSelectDialog.
 */
@SuppressWarnings("serial")
public class LunarDateSelectDialog extends JDialog {
  
  /** The select action. */
  private SelectAction selectAction = new SelectAction();
  
  /** The cancel action. */
  private CancelAction cancelAction = new CancelAction();
  
  /** The main panel. */
  private final JPanel mainPanel = new JPanel();
  
  /** The date panel. */
  private final JPanel datePanel = new JPanel();
  
  /** The solar label. */
  private final JLabel solarLabel = new JLabel();
  
  /** The solar field. */
  private final JTextField solarField = new JTextField();
  
  /** The description label. */
  private final JLabel descriptionLabel = new JLabel();
  
  /** The description field. */
  private final JTextField descriptionField = new JTextField();
  
  /** The year label. */
  private final JLabel yearLabel = new JLabel();
  
  /** The year spinner. */
  private final JSpinner yearSpinner = new JSpinner();
  
  /** The month label. */
  private final JLabel monthLabel = new JLabel();
  
  /** The month spinner. */
  private final JSpinner monthSpinner = new JSpinner();
  
  /** The day label. */
  private final JLabel dayLabel = new JLabel();
  
  /** The day spinner. */
  private final JSpinner daySpinner = new JSpinner();
  
  /** The spacer panel. */
  private final JPanel spacerPanel = new JPanel();
  
  /** The leap month check box. */
  private final JCheckBox leapMonthCheckBox = new JCheckBox();
  
  /** The button panel. */
  private final JPanel buttonPanel = new JPanel();
  
  /** The select button. */
  private final JButton selectButton = new JButton();
  
  /** The cancel button. */
  private final JButton cancelButton = new JButton();
  
  /** The suppress update. */
  private boolean suppressUpdate = true;
  
  /** The solar date. */
  private Date solarDate = null;
  
  /** The selected date. */
  private Date selectedDate = null;

  /**
   * Instantiates a new lunar date select dialog.
   */
  public LunarDateSelectDialog() {
    // Builds the dialog with no owner; select falls back to this when the anchor sits inside no
    // Dialog or Frame.
    initialize();
  }

  /**
   * Instantiates a new lunar date select dialog.
   *
   * @param owner the owner
   */
  public LunarDateSelectDialog(Dialog owner) {
    super(owner);
    initialize();
  }

  /**
   * Instantiates a new lunar date select dialog.
   *
   * @param owner the owner
   */
  public LunarDateSelectDialog(Frame owner) {
    super(owner);
    initialize();
  }

  /**
   * Initialize.
   */
  private void initialize() {
    layoutComponents();
    ((JSpinner.DefaultEditor) this.yearSpinner.getEditor())
        .getTextField().setColumns(5);
    // Packing comes after widening the year editor to five columns, so the computed size leaves
    // room for a four-digit year.
    pack();

    // The hot-key parameter is a ';'-separated list of ID=keystroke entries. It is parsed into
    // keyMap by splitting each entry at its first '=', so "A=B=C" maps A to "B=C", and a repeated
    // ID keeps its last value.
    String defaultHotKeys =
      SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    HashMap<String, String> keyMap = new HashMap<String, String>();
    if (defaultHotKeys.length() > 0) {
      for (String keyString : defaultHotKeys.split(";")) {
        if (keyString.length() == 0)
          continue;
        // Entries without '=' or with nothing after it are skipped, so "SL=F5;ES=" yields only SL
        // mapped to F5, and ES keeps its default.
        if (keyString.indexOf('=') < 0 ||
            keyString.indexOf('=') == (keyString.length() - 1))
          continue;
        keyMap.put(keyString.substring(0, keyString.indexOf('=')),
            keyString.substring(keyString.indexOf('=') + 1));
      }
    }
    // The three arrays are parallel: index 0 binds ID SL to the select action with default F9, and
    // index 1 binds ES to cancel with default ESC.
    String[] idsOfKeys = { "SL", "ES" };
    String[] defaultsOfKeys = { "F9", "ESC" };
    Action[] actions = { this.selectAction, this.cancelAction };
    // Bindings sit on the content pane under WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they fire only
    // while focus is inside the dialog's content.
    InputMap inputMap = ((JComponent) getContentPane())
        .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = ((JComponent) getContentPane())
        .getActionMap();
    for (int i = 0; i < idsOfKeys.length; i++) {
      String k = idsOfKeys[i];
      String s = keyMap.get(k);
      KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(s);
      // When an entry exists for the ID but no keystroke could be built from it, that action is
      // left with no key rather than falling back; when there is no entry and no keystroke came
      // back, the built-in default is used.
      if (keyStroke == null) {
        if (s != null) {
          continue;
        }
        keyStroke = KeyStrokeHelper.buildKeyStroke(defaultsOfKeys[i]);
      }
      // The ID doubles as the action-map key that links the keystroke to its action.
      inputMap.put(keyStroke, k);
      actionMap.put(k, actions[i]);
    }
    // Listeners are attached after layout and pack; each one only calls updateSolarDate, which
    // does nothing while suppressUpdate is true, its initial value.
    this.yearSpinner.addChangeListener(new SolarYearSpinnerChangeListener());
    this.monthSpinner.addChangeListener(new LunarMonthSpinnerChangeListener());
    this.daySpinner.addChangeListener(new LunarDaySpinnerChangeListener());
    this.leapMonthCheckBox.addItemListener(new LeapMonthCheckItemListener());

    HelpManager.getDefault()
        .registerHelpKey(getContentPane(), getClass().getName());
    // Centres the dialog on screen for now; select later recentres it over the anchor.
    setLocationRelativeTo(null);
  }

  /**
   * Select.
   *
   * @param anchor the anchor
   * @param defaultDate the default date
   * @return the date
   */
  public static Date select(Component anchor, Date defaultDate) {
    // The owner is the anchor itself when it is a Dialog or Frame, otherwise its first such
    // ancestor, otherwise none; a non-null anchor is expected because its parent is read.
    LunarDateSelectDialog dlg;
    if (anchor instanceof Dialog) {
      dlg = new LunarDateSelectDialog((Dialog) anchor);
    } else {
      if (anchor instanceof Frame) {
        dlg = new LunarDateSelectDialog((Frame) anchor);
      } else {
        Container c = anchor.getParent();
        while (c != null
            && !(c instanceof Dialog || c instanceof Frame)) {
          c = c.getParent();
        }
        if (c != null) {
          if (c instanceof Dialog) {
            dlg = new LunarDateSelectDialog((Dialog) c);
          } else {
            dlg = new LunarDateSelectDialog((Frame) c);
          }
        } else {
          dlg = new LunarDateSelectDialog();
        }
      }
    }
    // Updates are suppressed while the four controls are set one by one, so no conversion runs on
    // a mix of new and old values (a new year with the previous month, for example), which could
    // fail and disable selection. The finally block turns updates back on even if decoding throws.
    dlg.suppressUpdate = true;    try {
      // With no default date the calendar keeps the current time.
      Calendar c = Calendar.getInstance();
      if (defaultDate != null) {
        c.setTime(defaultDate);        
      }
      // The lunar date comes back packed as year*10000 + month*100 + day, with a month above 12
      // marking a leap month: 20240815 gives year 2024, month 8, day 15.
      int ld = LunarCalendar.getLunarDate(c.getTime());
      dlg.yearSpinner.setValue(ld / 10000);
      int lm = ld % 10000 / 100;
      // For a packed month of 15, leap is true and 15 % 12 leaves month 3 with the leap box
      // ticked; updateSolarDate adds the 12 back.
      boolean leap = lm > 12;
      if (leap) {
        lm = lm % 12;
      }
      dlg.monthSpinner.setValue(lm);
      dlg.daySpinner.setValue(ld % 100);
      dlg.leapMonthCheckBox.setSelected(leap);
    } finally {
      dlg.suppressUpdate = false;
    }
    // One explicit conversion after updates are turned back on fills the solar fields and decides
    // whether select is enabled.
    dlg.updateSolarDate();
    dlg.setLocationRelativeTo(anchor);
    // The dialog is modal, so this call blocks until an action disposes it; closing the window
    // instead leaves selectedDate null.
    dlg.setVisible(true);

    return dlg.selectedDate;
  }
  
  /**
   * Update solar date.
   */
  private void updateSolarDate() {
    // Skipped while select is loading the controls.
    if (this.suppressUpdate) {
      return;
    }
    try {
      // Re-encodes the leap flag by adding 12 to the month, the same form getLunarDate returns, so
      // month 3 with the box ticked is passed as 15.
      this.solarDate = LunarCalendar.getSolarDate(
          ((Integer) this.yearSpinner.getValue()).intValue(),
          ((Integer) this.monthSpinner.getValue()).intValue() +
              (this.leapMonthCheckBox.isSelected() ? 12 : 0),
          ((Integer) this.daySpinner.getValue()).intValue());
      // The solar date is shown twice: as compact yyyyMMdd digits and in the locale's long date
      // format.
      this.solarField.setText(new SimpleDateFormat("yyyyMMdd")
          .format(this.solarDate));
      this.descriptionField.setText(DateFormat
          .getDateInstance(DateFormat.LONG).format(this.solarDate));
      this.selectAction.setEnabled(true);
    } catch (Exception e) {
      this.solarField.setText("");
      this.descriptionField.setText(e.getMessage());
      this.selectAction.setEnabled(false);
    }
  }

  /**
   * Layout components.
   */
  private void layoutComponents() {
    setModal(true);
    // The title is the SELECT_OF caption with the lunar-calendar caption put in its first
    // placeholder.
    setTitle(MessageFormat.format(DataModel.getDefault()
            .getCaption("SELECT_OF"), DataModel.getDefault()
            .getCaption("LUNAR_CALENDAR")));
    
    // The outer grid keeps 5-pixel columns 0 and 3 and rows 0, 2, 4 and 6 as margins; content goes
    // in rows 1 (lunar inputs), 3 (solar digits) and 5 (long description), in columns 1 and 2.
    GridBagLayout gridBagLayout = new GridBagLayout();
    gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    gridBagLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5 };
    this.mainPanel.setLayout(gridBagLayout);
    getContentPane().add(mainPanel, BorderLayout.CENTER);
    {
      this.datePanel.setBorder(new TitledBorder(null, DataModel
          .getDefault().getCaption("LUNAR_CALENDAR"),
          TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      this.mainPanel.add(this.datePanel, new GridBagConstraints(1, 1, 2, 1, 1, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));      
      {
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        // Inner grid: columns 0, 3, 6 and 9 are 5-pixel gaps, label and spinner pairs sit in 1-2,
        // 4-5 and 7-8, and the leap-month box sits in 10; row 1 is a 5-pixel bottom margin.
        gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0 };
        gridBagLayout1.rowHeights = new int[] { 0, 5 };
        this.datePanel.setLayout(gridBagLayout1);
        this.yearLabel.setText(DataModel.getDefault().getLabel("YEAR"));
        this.datePanel.add(this.yearLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
        this.datePanel.add(this.yearSpinner, new GridBagConstraints(2, 0, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        this.monthLabel.setText(DataModel.getDefault().getLabel("MONTH"));
        this.datePanel.add(this.monthLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
        // Month values run from 1 to 12; a leap month is chosen with the check box, not with a
        // higher number.
        this.monthSpinner.setModel(new SpinnerNumberModel(1, 1, 12, 1));
        this.datePanel.add(this.monthSpinner, new GridBagConstraints(5, 0, 1, 1, 1, 0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
        this.dayLabel.setText(DataModel.getDefault().getLabel("DAY"));
        this.datePanel.add(this.dayLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
        // Days are limited to 1 through 30; whether that day exists in the chosen month is left to
        // the conversion in updateSolarDate.
        this.daySpinner.setModel(new SpinnerNumberModel(1, 1, 30, 1));
        this.datePanel.add(this.daySpinner, new GridBagConstraints(8, 0, 1, 1, 1, 0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
      }
    }
    {
      this.solarLabel.setText(DataModel.getDefault().getLabel("SOLAR_CALENDAR"));
      this.leapMonthCheckBox.setText(DataModel.getDefault()
          .getCaption("LEAP_MONTH"));
      this.datePanel.add(this.leapMonthCheckBox, new GridBagConstraints(10, 0, 1, 1, 0, 0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    }
    {
      this.mainPanel.add(this.solarLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
      this.mainPanel.add(this.solarField, new GridBagConstraints(2, 3, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
      this.solarField.setEditable(false);
    }
    {
      this.descriptionLabel.setText(MessageFormat.format(DataModel
          .getDefault().getLabel("DESCRIPTION_OF"), DataModel.getDefault()
          .getCaption("SOLAR_CALENDAR")));
      this.mainPanel.add(this.descriptionLabel, new GridBagConstraints(1, 5, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
      this.mainPanel.add(this.descriptionField, new GridBagConstraints(2, 5, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
      this.descriptionField.setEditable(false);
      this.descriptionField.setColumns(10);
    }
    {
      // The spacer takes all extra vertical space (weighty 1), which keeps the rows above it at
      // the top.
      this.mainPanel.add(this.spacerPanel, new GridBagConstraints(2, 6, 1, 1, 0, 1,
          GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    }
    getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);
    {
      FlowLayout flowLayout = new FlowLayout();
      flowLayout.setHgap(5);
      flowLayout.setVgap(5);
      flowLayout.setAlignment(FlowLayout.RIGHT);
      this.buttonPanel.setLayout(flowLayout);
      // The buttons share the action objects, so disabling selectAction also greys out the select
      // button.
      this.selectButton.setAction(this.selectAction);
      this.buttonPanel.add(this.selectButton);
    }
    {
      this.cancelButton.setAction(this.cancelAction);
      this.buttonPanel.add(this.cancelButton);
    }
  }

  /**
   * Updates the solar date when the year spinner changes.
   */
  private class SolarYearSpinnerChangeListener implements ChangeListener {
    
    /* (non-Javadoc)
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    public void stateChanged(ChangeEvent e) {
      updateSolarDate();
    }
  }

  /**
   * Updates the solar date when the lunar month spinner changes.
   */
  private class LunarMonthSpinnerChangeListener implements ChangeListener {
    
    /* (non-Javadoc)
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    public void stateChanged(ChangeEvent e) {
      updateSolarDate();
    }
  }

  /**
   * Updates the solar date when the lunar day spinner changes.
   */
  private class LunarDaySpinnerChangeListener implements ChangeListener {
    
    /* (non-Javadoc)
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    public void stateChanged(ChangeEvent e) {
      updateSolarDate();
    }
  }

  /**
   * Updates the solar date when the leap month check box changes.
   */
  private class LeapMonthCheckItemListener implements ItemListener {
    
    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent e) {
      updateSolarDate();
    }
  }

  /**
   * The Class SelectAction.
   */
  private class SelectAction extends AbstractAction {
    
    /**
     * Instantiates a new select action.
     */
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      // By the time the dialog is visible, this action is enabled exactly when the latest
      // conversion succeeded, so the copied value matches the displayed fields.
      selectedDate = solarDate;
      dispose();
    }
  }

  /**
   * The Class CancelAction.
   */
  private class CancelAction extends AbstractAction {
    
    /**
     * Instantiates a new cancel action.
     */
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      // Cancelling reports no date, the same result as closing the window.
      selectedDate = null;
      dispose();
    }
  }
}
