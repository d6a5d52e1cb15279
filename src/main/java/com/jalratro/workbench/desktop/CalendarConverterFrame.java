/*
 * Shows a two-tab converter between solar dates and lunar dates computed by LunarCalendar. The
 * first tab takes a date from a picker and shows the lunar date as a raw integer and as text. The
 * second takes a lunar year, month, day and leap-month flag and shows the solar date as yyyyMMdd
 * and in the locale's long format. Each input's listener calls updateLunarFields or
 * updateSolarFields. The initializing flag keeps those calls silent while the constructor seeds
 * every input from today's date.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.DataModel;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.util.LunarCalendar;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CalendarConverterFrame extends JFrame {
  public CalendarConverterFrame() {
    super();
    this.initComponents();
    this.pack();
    // Listeners are attached before the inputs are seeded, so the setters below fire them. Because
    // initializing is already true from its field initializer, each of those calls returns at
    // once.
    this.solarDatePicker.addPropertyChangeListener(new SolarDate1PickerPropertyChangeListener());
    this.yearSpinner.addChangeListener(new SolarYear2SpinnerChangeListener());
    this.monthSpinner.addChangeListener(new LunarMonth2SpinnerChangeListener());
    this.daySpinner.addChangeListener(new LunarDay2SpinnerChangeListener());
    this.leapMonthCheckBox.addItemListener(new LeapMonthCheckItemListener());

    this.initializing = true;

    try {
      Calendar calendar = Calendar.getInstance();
      this.solarDatePicker.setDate(calendar.getTime());
      // The year spinner is seeded with today's solar calendar year.
      this.yearSpinner.setValue(calendar.get(Calendar.YEAR));

      // The last four decimal digits hold month and day, e.g. a value ending in 1402 gives month
      // 14 and day 2.
      int lunarDate = LunarCalendar.getLunarDate(calendar.getTime());
      int month = (lunarDate % 10000) / 100;
      // A month above 12 marks a leap month, and the modulo brings it back into the spinner's
      // range, e.g. 14 becomes 2 with the check box ticked. This mirrors the 12 that
      // updateSolarFields adds back.
      boolean isLeapMonth = month > 12;

      if (isLeapMonth) {
        month %= 12;
      }

      this.monthSpinner.setValue(month);
      this.daySpinner.setValue(lunarDate % 100);
      this.leapMonthCheckBox.setSelected(isLeapMonth);
    } finally {
      // The finally clears the flag even if seeding throws, so later user edits still trigger
      // conversions.
      this.initializing = false;
    }

    // Both result areas are filled once here, since the listener calls made during seeding did
    // nothing.
    this.updateLunarFields();
    this.updateSolarFields();

    HelpManager.getDefault().registerHelpKey(this.getContentPane(), this.getClass().getName());
    this.setLocationRelativeTo(null);
  }

  /**
   * Converts the picker's date and shows both the integer form and LunarCalendar's text form. On
   * failure it clears the integer field and shows the exception message in the text field.
   */
  private void updateLunarFields() {
    if (this.initializing) {
      return;
    }

    try {
      int lunarDate = LunarCalendar.getLunarDate(this.solarDatePicker.getDate());

      this.lunarDateField.setText(lunarDate + "");
      this.lunarDateTextField.setText(LunarCalendar.getLunarDateString(lunarDate));
    } catch (Exception e) {
      this.lunarDateField.setText("");
      this.lunarDateTextField.setText(e.getMessage());
    }
  }

  /**
   * Rebuilds the solar date from the spinners and the check box, passing the leap flag by adding
   * 12 to the month, e.g. leap month 3 is sent as 15. On failure the code field is cleared and the
   * exception message takes its place.
   */
  private void updateSolarFields() {
    if (this.initializing) {
      return;
    }

    try {
      Date solarDate = LunarCalendar.getSolarDate(((Integer) this.yearSpinner.getValue()).intValue(),
        ((Integer) this.monthSpinner.getValue()).intValue() + (this.leapMonthCheckBox.isSelected() ? 12 : 0),
        ((Integer) this.daySpinner.getValue()).intValue());

      // The compact form is fixed, e.g. "20240210", while the long form follows the default
      // locale.
      this.solarDateField.setText(new SimpleDateFormat("yyyyMMdd").format(solarDate));
      this.solarDateTextField.setText(DateFormat.getDateInstance(DateFormat.LONG).format(solarDate));
    } catch (Exception e) {
      this.solarDateField.setText("");
      this.solarDateTextField.setText(e.getMessage());
    }
  }

  /**
   * Because every component is a final field created at construction, this method only sets text,
   * models and grid positions. It reads the static resource bundle for the frame and tab titles
   * and DataModel for the labels.
   */
  private void initComponents() {
    this.setTitle(resourceBundle.getString("CALENDAR_CONVERTER"));
    this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    this.getContentPane().add(this.tabbedPane, BorderLayout.CENTER);
    this.tabbedPane.addTab(resourceBundle.getString("SOLAR_TO_LUNAR"), null, this.solarPanel, null);

    GridBagLayout gridBagLayout3 = new GridBagLayout();

    // Columns 0 and 3 and the even rows are 5-pixel spacers. Labels sit in column 1 and values in
    // column 2, on rows 1, 3 and 5.
    gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5 };
    gridBagLayout3.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5 };
    this.solarPanel.setLayout(gridBagLayout3);
    this.solarCalendarLabel.setText(DataModel.getDefault().getLabel("SOLAR_CALENDAR"));
    this.solarPanel.add(this.solarCalendarLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.solarPanel.add(this.solarDatePicker, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.lunarCalendarLabel.setText(DataModel.getDefault().getLabel("LUNAR_CALENDAR"));
    this.solarPanel.add(this.lunarCalendarLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.lunarDateField.setEditable(false);
    this.solarPanel.add(this.lunarDateField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.lunarDescriptionLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("DESCRIPTION_OF"), DataModel.getDefault().getCaption("LUNAR_CALENDAR")));
    this.solarPanel.add(this.lunarDescriptionLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.solarPanel.add(this.lunarDateTextField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.lunarDateTextField.setEditable(false);
    this.lunarDateTextField.setColumns(20);
    // The filler in row 6 has weighty 1.0 and takes all extra height, keeping the rows above at
    // the top.
    this.solarPanel.add(this.solarFillerPanel, new GridBagConstraints(2, 6, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.tabbedPane.addTab(resourceBundle.getString("LUNAR_TO_SOLAR"), null, this.lunarPanel, null);

    GridBagLayout gridBagLayout2 = new GridBagLayout();

    // This is the same grid as the solar tab: the titled input panel spans row 1, and the results
    // use rows 3 and 5.
    gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5 };
    gridBagLayout2.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5 };
    this.lunarPanel.setLayout(gridBagLayout2);
    this.lunarInputPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LUNAR_CALENDAR"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
      null, null));
    this.lunarPanel.add(this.lunarInputPanel, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    GridBagLayout gridBagLayout5 = new GridBagLayout();

    // Widths of 5 at indexes 0, 3, 6, 9 and 11 separate the year, month and day pairs in columns
    // 1–2, 4–5 and 7–8 from the check box in column 10.
    gridBagLayout5.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 5 };
    gridBagLayout5.rowHeights = new int[] { 0, 5 };
    this.lunarInputPanel.setLayout(gridBagLayout5);
    this.yearLabel.setText(DataModel.getDefault().getLabel("YEAR"));
    this.lunarInputPanel.add(this.yearLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The year spinner keeps JSpinner's default integer model, which the Integer cast in
    // updateSolarFields relies on.
    this.lunarInputPanel.add(this.yearSpinner, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.monthLabel.setText(DataModel.getDefault().getLabel("MONTH"));
    this.lunarInputPanel.add(this.monthLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The month is limited to 1 to 12; a leap month is chosen through the check box, not with a
    // month above 12.
    this.monthSpinner.setModel(new SpinnerNumberModel(1, 1, 12, 1));
    this.lunarInputPanel.add(this.monthSpinner, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.dayLabel.setText(DataModel.getDefault().getLabel("DAY"));
    this.lunarInputPanel.add(this.dayLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The day is capped at 30. Impossible combinations are left to LunarCalendar.getSolarDate,
    // whose exception message then appears in the description field.
    this.daySpinner.setModel(new SpinnerNumberModel(1, 1, 30, 1));
    this.lunarInputPanel.add(this.daySpinner, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.leapMonthCheckBox.setText(DataModel.getDefault().getCaption("LEAP_MONTH"));
    this.lunarInputPanel.add(this.leapMonthCheckBox, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.solarCalendarTitleLabel.setText(DataModel.getDefault().getLabel("SOLAR_CALENDAR"));
    this.lunarPanel.add(this.solarCalendarTitleLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.lunarPanel.add(this.solarDateField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.solarDateField.setEditable(false);
    this.solarDescriptionLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("DESCRIPTION_OF"), DataModel.getDefault().getCaption("SOLAR_CALENDAR")));
    this.lunarPanel.add(this.solarDescriptionLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.lunarPanel.add(this.solarDateTextField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.solarDateTextField.setEditable(false);
    this.solarDateTextField.setColumns(10);
    this.lunarPanel.add(this.lunarFillerPanel, new GridBagConstraints(2, 6, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);
    this.closeButton.addActionListener(new CloseButtonActionListener());

    FlowLayout flowLayout1 = new FlowLayout();

    flowLayout1.setAlignment(FlowLayout.RIGHT);
    flowLayout1.setHgap(5);
    flowLayout1.setVgap(5);
    this.buttonPanel.setLayout(flowLayout1);
    this.buttonPanel.add(this.closeButton);
    this.closeButton.setText(DataModel.getDefault().getCaption("CLOSE"));
  }

  private class CloseButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Disposes only this frame; with DISPOSE_ON_CLOSE the close box does the same.
      CalendarConverterFrame.this.dispose();
    }
  }

  private class SolarDate1PickerPropertyChangeListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent e) {
      // Only the picker's date property triggers a conversion; other bound property changes from
      // the component are ignored.
      if (e.getPropertyName().equals("date")) {
        CalendarConverterFrame.this.updateLunarFields();
      }
    }
  }

  /**
   * The year, month, day and leap listeners all call updateSolarFields, so any lunar input change
   * recomputes the whole solar result.
   */
  private class SolarYear2SpinnerChangeListener implements ChangeListener {
    public void stateChanged(ChangeEvent e) {
      CalendarConverterFrame.this.updateSolarFields();
    }
  }

  private class LunarMonth2SpinnerChangeListener implements ChangeListener {
    public void stateChanged(ChangeEvent e) {
      CalendarConverterFrame.this.updateSolarFields();
    }
  }

  private class LunarDay2SpinnerChangeListener implements ChangeListener {
    public void stateChanged(ChangeEvent e) {
      CalendarConverterFrame.this.updateSolarFields();
    }
  }

  private class LeapMonthCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      CalendarConverterFrame.this.updateSolarFields();
    }
  }

  private final JLabel solarCalendarLabel = new JLabel();
  private final JDatePicker solarDatePicker = new JDatePicker();
  private final JLabel lunarCalendarLabel = new JLabel();
  private final JTextField lunarDateField = new JTextField();
  private final JLabel lunarDescriptionLabel = new JLabel();
  private final JTextField lunarDateTextField = new JTextField();
  private final JPanel solarFillerPanel = new JPanel();
  private final JTabbedPane tabbedPane = new JTabbedPane();
  private final JPanel solarPanel = new JPanel();
  private final JPanel lunarPanel = new JPanel();
  private final JPanel buttonPanel = new JPanel();
  private final JButton closeButton = new JButton();
  private final JPanel lunarInputPanel = new JPanel();
  private final JLabel solarCalendarTitleLabel = new JLabel();
  private final JTextField solarDateField = new JTextField();
  private final JLabel solarDescriptionLabel = new JLabel();
  private final JTextField solarDateTextField = new JTextField();
  private final JLabel yearLabel = new JLabel();
  private final JSpinner yearSpinner = new JSpinner();
  private final JLabel monthLabel = new JLabel();
  private final JSpinner monthSpinner = new JSpinner();
  private final JLabel dayLabel = new JLabel();
  private final JSpinner daySpinner = new JSpinner();
  private final JPanel lunarFillerPanel = new JPanel();
  private final JCheckBox leapMonthCheckBox = new JCheckBox();
  /**
   * Starts true so that any listener fired during construction, before the constructor clears the
   * flag, skips conversion.
   */
  private boolean initializing = true;

  /**
   * Loaded once for the class from a bundle named after this package plus ".Res". If the bundle is
   * missing, class initialisation fails and no frame can be created.
   */
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(CalendarConverterFrame.class.getPackage().getName() +
    ".Res");
}
