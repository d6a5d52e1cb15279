/*
 * Stand-in for the Swing kit's JMultiValuePicker, written for this project from its callers; not
 * the original library. Shows the selected items as text joined with ", " and, from its button,
 * a list of the selectable items with check boxes. A selection confirmed by the user is reported
 * as property "changed"; setting the selection from code reports nothing.
 */
package com.jalratro.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

public class JMultiValuePicker extends JPanel {
    private final JTextField textField = new JTextField();
    private final JButton pickButton = new JButton("...");
    private Object[] selectableItems = new Object[0];
    private Object[] selectedItems = new Object[0];

    public JMultiValuePicker() {
        super(new BorderLayout());
        textField.setEditable(false);
        pickButton.setMargin(new Insets(0, 4, 0, 4));
        pickButton.setFocusable(false);
        pickButton.addActionListener(e -> showChooser());
        textField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    showChooser();
                }
            }
        });
        add(textField, BorderLayout.CENTER);
        add(pickButton, BorderLayout.EAST);
    }

    public void setColumns(int columns) {
        textField.setColumns(columns);
    }

    public void setSelectableItems(Object[] items) {
        selectableItems = items == null ? new Object[0] : items.clone();
        // The current selection is matched again against the new items.
        setSelectedItems(selectedItems);
    }

    /**
     * Selects the given items. An item equal to a selectable item is replaced by that item, so
     * that its display text is shown.
     */
    public void setSelectedItems(Object[] items) {
        List<Object> chosen = new ArrayList<>();
        if (items != null) {
            for (Object item : items) {
                Object match = item;
                for (Object candidate : selectableItems) {
                    if (candidate != null && candidate.equals(item)) {
                        match = candidate;
                        break;
                    }
                }
                chosen.add(match);
            }
        }
        selectedItems = chosen.toArray();
        showText();
    }

    public Object[] getSelectedItems() {
        return selectedItems.clone();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        pickButton.setEnabled(enabled);
    }

    private void showText() {
        StringBuilder sb = new StringBuilder();
        for (Object item : selectedItems) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(item);
        }
        textField.setText(sb.toString());
        textField.setCaretPosition(0);
    }

    private void showChooser() {
        if (!isEnabled()) {
            return;
        }
        DefaultListModel<Object> listModel = new DefaultListModel<>();
        for (Object item : selectableItems) {
            listModel.addElement(item);
        }
        List<Object> current = Arrays.asList(selectedItems);
        // Selected items that are not offered are still listed, so they can be removed.
        for (Object item : selectedItems) {
            if (!listModel.contains(item)) {
                listModel.addElement(item);
            }
        }
        boolean[] checked = new boolean[listModel.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = current.contains(listModel.get(i));
        }
        JList<Object> list = new JList<>(listModel);
        JCheckBox cell = new JCheckBox();
        list.setCellRenderer(new ListCellRenderer<Object>() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                cell.setText(String.valueOf(value));
                cell.setSelected(checked[index]);
                cell.setBackground(isSelected ? l.getSelectionBackground() : l.getBackground());
                cell.setForeground(isSelected ? l.getSelectionForeground() : l.getForeground());
                return cell;
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = list.locationToIndex(e.getPoint());
                if (index >= 0 && list.getCellBounds(index, index).contains(e.getPoint())) {
                    checked[index] = !checked[index];
                    list.repaint();
                }
            }
        });
        list.setVisibleRowCount(Math.min(Math.max(listModel.size(), 1), 12));

        JPopupMenu popup = new JPopupMenu();
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 2));
        JButton all = new JButton("\u2611");
        all.setToolTipText("all");
        all.addActionListener(e -> {
            boolean any = false;
            for (boolean b : checked) {
                any |= !b;
            }
            Arrays.fill(checked, any);
            list.repaint();
        });
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            popup.setVisible(false);
            List<Object> chosen = new ArrayList<>();
            for (int i = 0; i < checked.length; i++) {
                if (checked[i]) {
                    chosen.add(listModel.get(i));
                }
            }
            Object[] old = selectedItems;
            selectedItems = chosen.toArray();
            showText();
            if (!Arrays.equals(old, selectedItems)) {
                firePropertyChange("changed", old, selectedItems.clone());
            }
        });
        JButton cancel = new JButton("\u00D7");
        cancel.addActionListener(e -> popup.setVisible(false));
        buttons.add(all);
        buttons.add(ok);
        buttons.add(cancel);
        panel.add(buttons, BorderLayout.SOUTH);
        popup.add(panel);
        popup.show(this, 0, getHeight());
    }
}
