/*
 * Stand-in for JIDE Pivot's PivotTablePane (not in jide-oss), written for this project from its
 * callers; not the original library. Shows a pivot data model: above the table, one strip per
 * area (filter, column, row, data) with a button per field; beside it, the field chooser listing
 * the fields in no area. A field button's menu moves the field to another area, back to the
 * chooser, left or right, and sets a data field's summary; a filter field also gets a list of its
 * values. The table shows the aggregated result; clicks on it reach the pane's mouse listeners.
 */
package com.jidesoft.pivot;

import com.jidesoft.converter.ObjectConverterManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * In this stub, fields move only through the button menus and the chooser list; the JIDE pane also
 * moves field boxes by drag and drop.
 */
public class PivotTablePane extends JPanel {
    private static final String[] AREA_NAMES = { "Rows", "Columns", "Filter", "Data" };
    private static final String[] SUMMARY_NAMES = { "Sum", "Count", "Max", "Min", "Mean" };

    private IPivotDataModel pivotDataModel;
    private final JTable table = new JTable();
    private final FieldArea rowArea = new FieldArea(PivotField.AREA_ROW);
    private final FieldArea columnArea = new FieldArea(PivotField.AREA_COLUMN);
    private final FieldArea filterArea = new FieldArea(PivotField.AREA_FILTER);
    private final FieldArea dataArea = new FieldArea(PivotField.AREA_DATA);
    private final JPanel fieldChooser = new JPanel(new BorderLayout());
    private final DefaultListModel<PivotField> chooserModel = new DefaultListModel<>();
    private final JList<PivotField> chooserList = new JList<>(chooserModel);
    private final PropertyChangeListener modelListener = e -> refreshLater();
    private boolean refreshPending;

    public PivotTablePane() {
        super(new BorderLayout());
        JPanel areas = new JPanel(new GridLayout(0, 1));
        areas.add(filterArea);
        areas.add(columnArea);
        areas.add(rowArea);
        areas.add(dataArea);
        add(areas, BorderLayout.NORTH);

        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setRowSelectionAllowed(true);
        table.setDefaultRenderer(Object.class, new CellRenderer());
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                MouseEvent converted = SwingUtilities.convertMouseEvent(table, e, PivotTablePane.this);
                for (MouseListener l : PivotTablePane.this.getMouseListeners()) {
                    l.mouseClicked(converted);
                }
            }
        });
        add(new JScrollPane(table), BorderLayout.CENTER);

        JPanel chooserTitle = new JPanel(new BorderLayout());
        chooserTitle.add(new JLabel(" Fields"), BorderLayout.CENTER);
        JButton close = new JButton("\u00D7");
        close.setMargin(new Insets(0, 4, 0, 4));
        close.setFocusable(false);
        close.addActionListener(e -> setFieldChooserVisible(false));
        chooserTitle.add(close, BorderLayout.EAST);
        fieldChooser.add(chooserTitle, BorderLayout.NORTH);
        chooserList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        chooserList.setVisibleRowCount(12);
        chooserList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = chooserList.locationToIndex(e.getPoint());
                if (index < 0) {
                    return;
                }
                PivotField field = chooserModel.get(index);
                if (SwingUtilities.isRightMouseButton(e)) {
                    fieldMenu(field).show(chooserList, e.getX(), e.getY());
                } else if (e.getClickCount() == 2) {
                    moveTo(field, Number.class.isAssignableFrom(field.getType()) ? PivotField.AREA_DATA
                            : PivotField.AREA_ROW);
                }
            }
        });
        fieldChooser.add(new JScrollPane(chooserList), BorderLayout.CENTER);
        fieldChooser.setBorder(BorderFactory.createEtchedBorder());
        fieldChooser.setPreferredSize(new Dimension(160, 0));
        add(fieldChooser, BorderLayout.EAST);
    }

    public IPivotDataModel getPivotDataModel() {
        return pivotDataModel;
    }

    public void setPivotDataModel(IPivotDataModel model) {
        if (pivotDataModel != null) {
            pivotDataModel.removePropertyChangeListener(modelListener);
        }
        pivotDataModel = model;
        if (model != null) {
            model.addPropertyChangeListener(modelListener);
        }
        refresh();
    }

    /** The table showing the aggregated pivot. */
    public JTable getTable() {
        return table;
    }

    public Component getFieldChooser() {
        return fieldChooser;
    }

    public boolean isFieldChooserVisible() {
        return fieldChooser.isVisible();
    }

    public void setFieldChooserVisible(boolean visible) {
        fieldChooser.setVisible(visible);
        revalidate();
    }

    public void setFilterFieldAreaVisible(boolean visible) {
        filterArea.setVisible(visible);
    }

    public void setColumnFieldAreaVisible(boolean visible) {
        columnArea.setVisible(visible);
    }

    public void setRowFieldAreaVisible(boolean visible) {
        rowArea.setVisible(visible);
    }

    public void setDataFieldAreaVisible(boolean visible) {
        dataArea.setVisible(visible);
    }

    private void refreshLater() {
        if (!refreshPending) {
            refreshPending = true;
            SwingUtilities.invokeLater(this::refresh);
        }
    }

    private void refresh() {
        refreshPending = false;
        IPivotDataModel model = pivotDataModel;
        chooserModel.clear();
        if (model == null) {
            for (FieldArea a : new FieldArea[] { rowArea, columnArea, filterArea, dataArea }) {
                a.show(new PivotField[0]);
            }
            table.setModel(new javax.swing.table.DefaultTableModel());
            return;
        }
        for (PivotField f : model.getFields()) {
            if (f.getAreaType() < PivotField.AREA_ROW || f.getAreaType() > PivotField.AREA_DATA) {
                chooserModel.addElement(f);
            }
        }
        rowArea.show(model.getRowFields());
        columnArea.show(model.getColumnFields());
        filterArea.show(model.getFilterFields());
        dataArea.show(model.getDataFields());
        PivotResult result = model.calculate();
        table.setModel(result);
        for (int c = 0; c < result.getColumnCount(); c++) {
            TableColumn column = table.getColumnModel().getColumn(c);
            PivotField f = result.getColumnField(c);
            int width = f != null && f.getPreferredWidth() > 0 ? f.getPreferredWidth() : 100;
            column.setPreferredWidth(width);
        }
        revalidate();
        repaint();
    }

    private void moveTo(PivotField field, int areaType) {
        IPivotDataModel model = pivotDataModel;
        if (model == null || field.getAreaType() == areaType) {
            return;
        }
        int oldArea = field.getAreaType();
        int next = 0;
        for (PivotField f : model.getFields()) {
            if (f != field && f.getAreaType() == areaType) {
                next = Math.max(next, f.getAreaIndex() + 1);
            }
        }
        field.setAreaType(areaType);
        field.setAreaIndex(areaType == PivotField.AREA_NONE ? -1 : next);
        if (oldArea == PivotField.AREA_FILTER) {
            // A field leaving the filter area lets every row through again.
            field.setSelectedValues(null);
        }
        renumber(oldArea);
        renumber(areaType);
    }

    private void renumber(int areaType) {
        if (areaType < PivotField.AREA_ROW || areaType > PivotField.AREA_DATA) {
            return;
        }
        List<PivotField> fields = new ArrayList<>();
        for (PivotField f : pivotDataModel.getFields()) {
            if (f.getAreaType() == areaType) {
                fields.add(f);
            }
        }
        fields.sort((a, b) -> Integer.compare(a.getAreaIndex(), b.getAreaIndex()));
        for (int i = 0; i < fields.size(); i++) {
            fields.get(i).setAreaIndex(i);
        }
    }

    private void shift(PivotField field, int by) {
        List<PivotField> fields = new ArrayList<>();
        for (PivotField f : pivotDataModel.getFields()) {
            if (f.getAreaType() == field.getAreaType()) {
                fields.add(f);
            }
        }
        fields.sort((a, b) -> Integer.compare(a.getAreaIndex(), b.getAreaIndex()));
        int i = fields.indexOf(field);
        int j = i + by;
        if (i < 0 || j < 0 || j >= fields.size()) {
            return;
        }
        fields.set(i, fields.get(j));
        fields.set(j, field);
        for (int k = 0; k < fields.size(); k++) {
            fields.get(k).setAreaIndex(k);
        }
    }

    private JPopupMenu fieldMenu(PivotField field) {
        JPopupMenu menu = new JPopupMenu();
        for (int area = PivotField.AREA_ROW; area <= PivotField.AREA_DATA; area++) {
            if (area == field.getAreaType()) {
                continue;
            }
            int target = area;
            JMenuItem item = new JMenuItem("\u2192 " + AREA_NAMES[area]);
            item.addActionListener(e -> moveTo(field, target));
            menu.add(item);
        }
        if (field.getAreaType() >= PivotField.AREA_ROW && field.getAreaType() <= PivotField.AREA_DATA) {
            JMenuItem remove = new JMenuItem("\u2192 Fields");
            remove.addActionListener(e -> moveTo(field, PivotField.AREA_NONE));
            menu.add(remove);
            menu.addSeparator();
            JMenuItem left = new JMenuItem("\u2190");
            left.addActionListener(e -> shift(field, -1));
            menu.add(left);
            JMenuItem right = new JMenuItem("\u2192");
            right.addActionListener(e -> shift(field, 1));
            menu.add(right);
        }
        if (field.getAreaType() == PivotField.AREA_DATA) {
            JMenu summary = new JMenu("\u03A3");
            ButtonGroup group = new ButtonGroup();
            for (int s = 0; s < SUMMARY_NAMES.length; s++) {
                int type = s;
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(SUMMARY_NAMES[s], field.getSummaryType() == s);
                item.addActionListener(e -> field.setSummaryType(type));
                group.add(item);
                summary.add(item);
            }
            menu.addSeparator();
            menu.add(summary);
        }
        return menu;
    }

    /** A strip with the fields of one area. */
    private final class FieldArea extends JPanel {
        private final int areaType;

        FieldArea(int areaType) {
            super(new FlowLayout(FlowLayout.LEFT, 4, 1));
            this.areaType = areaType;
            setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        }

        void show(PivotField[] fields) {
            removeAll();
            JLabel caption = new JLabel(AREA_NAMES[areaType] + ":");
            caption.setForeground(Color.GRAY);
            add(caption);
            for (PivotField field : fields) {
                JButton button = new JButton(areaType == PivotField.AREA_DATA
                        ? SUMMARY_NAMES[Math.max(0, Math.min(SUMMARY_NAMES.length - 1, field.getSummaryType()))]
                                + " " + field.getTitle()
                        : field.getTitle());
                button.setMargin(new Insets(1, 4, 1, 4));
                button.setFocusable(false);
                button.addActionListener(e -> fieldMenu(field).show(button, 0, button.getHeight()));
                add(button);
                if (areaType == PivotField.AREA_FILTER) {
                    add(filterChooser(field));
                }
            }
            revalidate();
            repaint();
        }

        /**
         * Only one value can be chosen at a time here, so selectedValues holds at most one
         * element; JIDE's filter popup lets several values be checked.
         */
        private JComboBox<Object> filterChooser(PivotField field) {
            JComboBox<Object> combo = new JComboBox<>();
            String all = "(*)";
            combo.addItem(all);
            for (Object v : pivotDataModel.getPossibleValues(field)) {
                combo.addItem(v == null ? "" : v);
            }
            Object[] selected = field.getSelectedValues();
            combo.setSelectedItem(selected == null || selected.length == 0 ? all
                    : selected[0] == null ? "" : selected[0]);
            combo.addActionListener(e -> {
                Object v = combo.getSelectedItem();
                if (v == all) {
                    field.setSelectedValues(null);
                } else {
                    int index = combo.getSelectedIndex() - 1;
                    Object[] values = pivotDataModel.getPossibleValues(field);
                    field.setSelectedValues(new Object[] { index >= 0 && index < values.length ? values[index] : v });
                }
            });
            return combo;
        }
    }

    /** Formats cells with the converter context of their field; row keys and totals are bold. */
    private final class CellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
            PivotResult result = t.getModel() instanceof PivotResult ? (PivotResult) t.getModel() : null;
            boolean header = result != null && column < result.getHeaderColumnCount();
            boolean total = result != null && row == result.getTotalRow();
            PivotField field = result != null ? result.getColumnField(column) : null;
            boolean count = result != null && result.getColumnSummary(column) == PivotField.SUMMARY_COUNT;
            setText(format(value, count ? null : field));
            setHorizontalAlignment(value instanceof Number ? SwingConstants.RIGHT : SwingConstants.LEFT);
            setFont(t.getFont().deriveFont(header || total ? Font.BOLD : Font.PLAIN));
            if (!isSelected) {
                setBackground(header || total ? new Color(0xEE, 0xEE, 0xEE) : t.getBackground());
            }
            return this;
        }

        private String format(Object value, PivotField field) {
            if (value == null) {
                return "";
            }
            if (field != null && field.getConverterContext() != null) {
                return ObjectConverterManager.toString(value, value.getClass(), field.getConverterContext());
            }
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            if (value instanceof Date) {
                String pattern = value instanceof java.sql.Date ? "yyyy-MM-dd"
                        : value instanceof java.sql.Time ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
                return new SimpleDateFormat(pattern).format((Date) value);
            }
            return value.toString();
        }
    }
}
