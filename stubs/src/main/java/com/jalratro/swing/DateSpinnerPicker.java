/*
 * Shared base of the stand-ins for the Swing kit's date, time and date-time pickers, written for
 * this project from their callers; not the original library. A picker is a JSpinner over a date
 * model that also allows "no value" (null, shown as empty text), with an optional drop-down
 * month calendar. Every change of the value is reported as a property change of the picker.
 */
package com.jalratro.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import javax.swing.AbstractSpinnerModel;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.text.DefaultFormatterFactory;

abstract class DateSpinnerPicker extends JPanel {
    private final NullableDateModel model;
    private final JSpinner spinner;
    private final JButton dropButton;
    private final String valueProperty;
    private Date reported;

    DateSpinnerPicker(String pattern, int stepField, boolean withCalendar, String valueProperty) {
        super(new BorderLayout());
        this.valueProperty = valueProperty;
        this.model = new NullableDateModel(stepField);
        this.spinner = new JSpinner(model);
        this.spinner.setEditor(new NullableDateEditor(spinner, pattern));
        add(spinner, BorderLayout.CENTER);
        if (withCalendar) {
            dropButton = new JButton("\u25BE");
            dropButton.setMargin(new Insets(0, 2, 0, 2));
            dropButton.setFocusable(false);
            dropButton.addActionListener(e -> showCalendar());
            add(dropButton, BorderLayout.EAST);
        } else {
            dropButton = null;
        }
        spinner.addChangeListener(e -> fireValueChange());
    }

    public JSpinner getSpinner() {
        return spinner;
    }

    public void setEditable(boolean editable) {
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setEditable(editable);
        spinner.setEnabled(editable && isEnabled());
        if (dropButton != null) {
            dropButton.setEnabled(editable && isEnabled());
        }
    }

    public boolean isEditable() {
        return ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().isEditable();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        spinner.setEnabled(enabled);
        if (dropButton != null) {
            dropButton.setEnabled(enabled && isEditable());
        }
    }

    /** Returns a copy of the current value, or null when the picker is empty. */
    Date getValueDate() {
        Date d = (Date) model.getValue();
        return d == null ? null : new Date(d.getTime());
    }

    void setValueDate(Date date) {
        model.setValue(date == null ? null : normalize(new Date(date.getTime())));
    }

    /** Cuts the value down to what the picker shows (a day, a time of day, or both). */
    abstract Date normalize(Date date);

    private void fireValueChange() {
        Date now = getValueDate();
        Date old = reported;
        reported = now;
        if (!Objects.equals(old, now)) {
            firePropertyChange(valueProperty, old, now);
        }
    }

    private void showCalendar() {
        if (!isEnabled() || !isEditable()) {
            return;
        }
        JPopupMenu popup = new JPopupMenu();
        Date current = getValueDate();
        MonthCalendarPanel panel = new MonthCalendarPanel(current, day -> {
            popup.setVisible(false);
            if (day == null) {
                setValueDate(null);
                return;
            }
            Calendar picked = Calendar.getInstance();
            picked.setTime(day);
            if (current != null) {
                // The time of day already shown is kept; only the day changes.
                Calendar old = Calendar.getInstance();
                old.setTime(current);
                picked.set(Calendar.HOUR_OF_DAY, old.get(Calendar.HOUR_OF_DAY));
                picked.set(Calendar.MINUTE, old.get(Calendar.MINUTE));
                picked.set(Calendar.SECOND, old.get(Calendar.SECOND));
                picked.set(Calendar.MILLISECOND, old.get(Calendar.MILLISECOND));
            }
            setValueDate(picked.getTime());
        });
        popup.add(panel);
        popup.show(this, 0, getHeight());
    }

    static Date dayOf(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    static Date timeOf(Date date) {
        Calendar from = Calendar.getInstance();
        from.setTime(date);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(1970, Calendar.JANUARY, 1, from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE),
                from.get(Calendar.SECOND));
        return c.getTime();
    }

    static Date secondOf(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Spinner model over a Date that may be null; the arrows step by one calendar field. */
    private final class NullableDateModel extends AbstractSpinnerModel {
        private final int stepField;
        private Date value;

        NullableDateModel(int stepField) {
            this.stepField = stepField;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public void setValue(Object newValue) {
            if (newValue != null && !(newValue instanceof Date)) {
                throw new IllegalArgumentException("not a date: " + newValue);
            }
            Date d = newValue == null ? null : normalize(new Date(((Date) newValue).getTime()));
            if (!Objects.equals(d, value)) {
                value = d;
                fireStateChanged();
            }
        }

        @Override
        public Object getNextValue() {
            return step(1);
        }

        @Override
        public Object getPreviousValue() {
            return step(-1);
        }

        private Date step(int amount) {
            if (value == null) {
                return normalize(new Date());
            }
            Calendar c = Calendar.getInstance();
            c.setTime(value);
            c.add(stepField, amount);
            return normalize(c.getTime());
        }
    }

    /** Spinner editor whose text field is editable and maps empty text to null. */
    private static final class NullableDateEditor extends JSpinner.DefaultEditor {
        NullableDateEditor(JSpinner spinner, String pattern) {
            super(spinner);
            JFormattedTextField field = getTextField();
            field.setEditable(true);
            field.setFormatterFactory(new DefaultFormatterFactory(new NullableDateFormatter(pattern)));
            field.setHorizontalAlignment(JFormattedTextField.LEFT);
            field.setColumns(pattern.length() + 1);
            field.setValue(spinner.getValue());
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }
    }

    private static final class NullableDateFormatter extends JFormattedTextField.AbstractFormatter {
        private final String pattern;

        NullableDateFormatter(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public Object stringToValue(String text) throws ParseException {
            if (text == null || text.trim().length() == 0) {
                return null;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            return format.parse(text.trim());
        }

        @Override
        public String valueToString(Object value) {
            return value == null ? "" : new SimpleDateFormat(pattern).format((Date) value);
        }
    }
}
