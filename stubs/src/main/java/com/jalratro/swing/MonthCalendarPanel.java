/*
 * Part of the stand-ins for the Swing kit's date pickers, written for this project; not the
 * original library. A month calendar shown in the pickers' drop-down: month navigation, a grid
 * of day buttons, and buttons for today and for clearing the value.
 */
package com.jalratro.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class MonthCalendarPanel extends JPanel {
    private final Consumer<Date> onPick;
    private final Calendar shown = Calendar.getInstance();
    private final Date selected;
    private final JLabel monthLabel = new JLabel("", SwingConstants.CENTER);
    private final JPanel grid = new JPanel(new GridLayout(0, 7, 1, 1));

    /** onPick receives the picked day (midnight), or null when the value is cleared. */
    MonthCalendarPanel(Date selected, Consumer<Date> onPick) {
        super(new BorderLayout(2, 2));
        this.onPick = onPick;
        this.selected = selected == null ? null : DateSpinnerPicker.dayOf(selected);
        shown.setTime(selected == null ? new Date() : selected);
        shown.set(Calendar.DAY_OF_MONTH, 1);
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        JPanel header = new JPanel(new BorderLayout());
        header.add(navButton("<<", Calendar.YEAR, -1), BorderLayout.WEST);
        JPanel middle = new JPanel(new BorderLayout());
        middle.add(navButton("<", Calendar.MONTH, -1), BorderLayout.WEST);
        middle.add(monthLabel, BorderLayout.CENTER);
        middle.add(navButton(">", Calendar.MONTH, 1), BorderLayout.EAST);
        header.add(middle, BorderLayout.CENTER);
        header.add(navButton(">>", Calendar.YEAR, 1), BorderLayout.EAST);
        add(header, BorderLayout.NORTH);
        add(grid, BorderLayout.CENTER);

        JPanel footer = new JPanel(new GridLayout(1, 2, 4, 0));
        JButton today = new JButton(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        today.addActionListener(e -> onPick.accept(DateSpinnerPicker.dayOf(new Date())));
        JButton clear = new JButton("\u00D7");
        clear.addActionListener(e -> onPick.accept(null));
        footer.add(today);
        footer.add(clear);
        add(footer, BorderLayout.SOUTH);
        fill();
    }

    private JButton navButton(String text, int field, int amount) {
        JButton b = new JButton(text);
        b.setMargin(new Insets(0, 2, 0, 2));
        b.setFocusable(false);
        b.addActionListener(e -> {
            shown.add(field, amount);
            fill();
        });
        return b;
    }

    private void fill() {
        monthLabel.setText(new SimpleDateFormat("yyyy-MM").format(shown.getTime()));
        grid.removeAll();
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int first = shown.getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            int dow = (first - 1 + i) % 7 + 1;
            grid.add(new JLabel(names[dow], SwingConstants.CENTER));
        }
        Calendar c = (Calendar) shown.clone();
        int lead = (c.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
        for (int i = 0; i < lead; i++) {
            grid.add(new JLabel());
        }
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        Date today = DateSpinnerPicker.dayOf(new Date());
        for (int d = 1; d <= days; d++) {
            c.set(Calendar.DAY_OF_MONTH, d);
            Date day = DateSpinnerPicker.dayOf(c.getTime());
            JButton b = new JButton(String.valueOf(d));
            b.setMargin(new Insets(1, 1, 1, 1));
            if (day.equals(selected)) {
                b.setBackground(new Color(0x9C, 0xC3, 0xE6));
            }
            if (day.equals(today)) {
                b.setForeground(Color.RED);
            }
            b.addActionListener(e -> onPick.accept(day));
            grid.add(b);
        }
        grid.revalidate();
        grid.repaint();
    }
}
