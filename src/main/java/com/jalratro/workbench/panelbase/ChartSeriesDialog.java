/*
 * A modal dialog that lets the user tick which chart series to use, from a list of check-box
 * items. The static config method wraps each element of the full list in a CheckListItem, ticked
 * when the selected list already contains it, then shows the dialog. After it closes, and only if
 * Confirm was pressed, config refills the caller's selected list from the ticked items, in
 * full-list order. Mouse presses toggle single items, while Select All and Clear set every item.
 * The renderer draws each item's tick flag, not the JList's own selection.
 */
package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientutil.HelpManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.border.TitledBorder;

public class ChartSeriesDialog extends JDialog {
    private JPanel listPanel;
    private JScrollPane listScrollPane;
    private JList seriesList;
    private JPanel buttonPanel;
    private JButton confirmButton;
    private JButton cancelButton;
    private JPanel spacerPanel;
    private JButton selectAllButton;
    private JButton clearButton;
    /**
     * Becomes true only through Confirm; Cancel or closing the window leaves it false.
     */
    private boolean confirmed = false;
    /**
     * Loaded once, when the class is initialised, from the package's Res bundle; it supplies only
     * the dialog title.
     */
    private static ResourceBundle bundle = java.util.ResourceBundle
        .getBundle(ChartSeriesDialog.class.getPackage().getName()
            + ".Res");

    public ChartSeriesDialog() {
        super();

        initComponents();

        pack();

        HelpManager.getDefault().registerHelpKey(this.getRootPane(),
            this.getClass().getName());

        // Set after initComponents because the list is created there.
        seriesList.setCellRenderer(new CheckListItemRenderer());
    }

    /**
     * Example: with all [A, B, C] and selected [C, A], items A and C start ticked; if the user
     * unticks A and confirms, selected becomes [C]. Ticking everything gives [A, B, C], because
     * the order follows allSeriesList. Membership uses contains, so it matches by equals.
     */
    public static boolean config(Component owner,
        ArrayList<Object> allSeriesList, ArrayList<Object> selectedSeriesList) {
        ChartSeriesDialog d = new ChartSeriesDialog();

        d.confirmed = false;

        DefaultListModel model = new DefaultListModel();

        d.seriesList.setModel(model);

        for (int i = 0; i < allSeriesList.size(); i++) {
            boolean selected = selectedSeriesList.contains(allSeriesList.get(i));

            model.addElement(new CheckListItem(allSeriesList.get(i), selected));
        }

        d.setLocationRelativeTo(owner);
        // Modal, so execution waits here until a button disposes the dialog.
        d.setVisible(true);

        if (d.confirmed) {
            // The caller's list is cleared and refilled in place, so references the caller holds
            // see the new contents. Model index i matches allSeriesList index i because the model
            // was filled in that order.
            selectedSeriesList.clear();

            for (int i = 0; i < allSeriesList.size(); i++) {
                CheckListItem item = (CheckListItem) model.get(i);

                if (item.selected) {
                    selectedSeriesList.add(item.value);
                }    // if
            }    // for i
        }    // if

        return d.confirmed;
    }

    private void initComponents() {
        setTitle(bundle.getString("CHART_SERIES"));
        setModal(true);
        listPanel = new JPanel();
        listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
            "LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION, null, null));
        listPanel.setLayout(new BorderLayout());
        getContentPane().add(listPanel, java.awt.BorderLayout.CENTER);
        listScrollPane = new JScrollPane();
        listPanel.add(listScrollPane);
        seriesList = new JList();
        seriesList.addMouseListener(new MainListMouseListener());
        // The JList's own selection highlight is never read; ticks live in CheckListItem.selected.
        seriesList.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        seriesList.setVisibleRowCount(15);
        listScrollPane.setViewportView(seriesList);
        buttonPanel = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        gbl.columnWidths = new int[] {5, 0, 5};
        // Buttons sit on rows 1, 3, 5 and 7, with 5-pixel gaps between them; the spacer on row 4
        // has weighty 1, so extra height pushes Select All and Clear toward the bottom.
        gbl.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5};
        buttonPanel.setLayout(gbl);
        getContentPane().add(buttonPanel, java.awt.BorderLayout.EAST);
        confirmButton = new JButton();
        confirmButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                confirmButtonActionListener(evt);
            }
        });
        confirmButton.setText(DataModel.getDefault().getCaption("CONFIRM"));
        buttonPanel.add(confirmButton, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        cancelButton = new JButton();
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionListener(evt);
            }
        });
        cancelButton.setText(DataModel.getDefault().getCaption("CANCEL"));
        buttonPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        spacerPanel = new JPanel();
        buttonPanel.add(spacerPanel, new GridBagConstraints(1, 4, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        selectAllButton = new JButton();
        selectAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectAllButtonActionListener(evt);
            }
        });
        selectAllButton.setText(DataModel.getDefault().getCaption("SELECT_ALL"));
        buttonPanel.add(selectAllButton, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        clearButton = new JButton();
        clearButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearButtonActionListener(evt);
            }
        });
        clearButton.setText(DataModel.getDefault().getCaption("CLEAR"));
        buttonPanel.add(clearButton, new GridBagConstraints(1, 7, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    /**
     * Items are changed in place without firing model events, so the list must be repainted to
     * show the cleared ticks.
     */
    private void clearButtonActionListener(java.awt.event.ActionEvent evt) {
        DefaultListModel model = (DefaultListModel) seriesList.getModel();

        for (int i = 0; i < model.getSize(); i++) {
            CheckListItem item = (CheckListItem) model.getElementAt(i);

            item.selected = false;
        }    // for i

        seriesList.repaint();
    }
    
    /**
     * Mirrors the clear handler, setting every tick instead.
     */
    private void selectAllButtonActionListener(java.awt.event.ActionEvent evt) {
        DefaultListModel model = (DefaultListModel) seriesList.getModel();

        for (int i = 0; i < model.getSize(); i++) {
            CheckListItem item = (CheckListItem) model.getElementAt(i);

            item.selected = true;
        }    // for i

        seriesList.repaint();
    }
    
    private void cancelButtonActionListener(java.awt.event.ActionEvent evt) {
        confirmed = false;

        dispose();
    }
    
    private void confirmButtonActionListener(java.awt.event.ActionEvent evt) {
        confirmed = true;

        dispose();
    }

    /**
     * Mutable item shared by the model, the renderer and the mouse listener; its public fields
     * hold the series object and its tick state.
     */
    private static class CheckListItem {
        public Object value;
        public boolean selected;

        public CheckListItem(Object value, boolean selected) {
            this.value = value;
            this.selected = selected;
        }

        /**
         * A null value shows as an empty label.
         */
        public String toString() {
            if (value == null) {
                return "";
            }    // if

            return value.toString();
        }
    }

    /**
     * A single check box is reused for every cell, so each call resets the tick, the text and the
     * enabled state to avoid carrying over the previous cell's values.
     */
    private class CheckListItemRenderer extends JCheckBox implements
            ListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
            CheckListItem item = (CheckListItem) value;

            setSelected(item.selected);
            setText((item.value == null) ? "" : item.value.toString());
            setEnabled(true);

            return this;
        }
    }

    private class MainListMouseListener extends MouseAdapter {
        /**
         * JList.locationToIndex returns the nearest cell, so it returns -1 only for an empty list;
         * a press below the last row maps to the last item.
         */
        public void mousePressed(MouseEvent e) {
            JList sl = (JList) e.getSource();
            int index = sl.locationToIndex(e.getPoint());

            // No item under the click (empty list)
            if (index < 0) {
                return;
            }

            CheckListItem item = (CheckListItem) sl.getModel().getElementAt(
                    index);

            item.selected = !item.selected;

            // Repaints only the toggled cell, because the item changed without a model event.
            sl.repaint(sl.getCellBounds(index, index));
        }
    }
}
