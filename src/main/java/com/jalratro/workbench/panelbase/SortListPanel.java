/*
 * Lets a user build an ordered sort specification by moving entries between a left list of
 * available sort items and a right list of chosen sort nodes, each node carrying an "A" or "D"
 * trend. setItems or setList fills both Swing list models with SortNodeWrapper objects. The
 * toolbar buttons and double-clicks then move, reorder or re-trend those wrappers in place, and
 * getList reads the right list back as a new SortList. The updating flag silences the selection
 * listeners while a batch of model changes runs, after which updateButtonStates recomputes the
 * buttons from the current selections and the editable flag.
 */
package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.SortItem;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.condutil.SortNode;
import com.jalratro.econnect.util.StringUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SortListPanel extends JPanel {
    private static final long serialVersionUID = 6625272897093663987L;

    /**
     * Moves every selected wrapper from the left list to the end of the right list, keeping its
     * trend. It then selects the moved entries on the right and keeps a selection on the left near
     * where they were.
     */
    private class NewButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            // Also guards a direct doClick with nothing selected; without this return the loop
            // would do nothing but listeners would still be told of a change.
            if (unselectedList.getSelectedValues().length == 0) {
                return;
            }
            // Set before touching the models because each add, remove and setSelected call fires
            // the selection listeners, which skip their per-event update while this is true. The
            // finally block restores the flag and runs one update even if a step throws.
            updating = true;
            try {
                // getSelectedIndex gives the lowest selected index, captured before the removals
                // shift the remaining entries.
                int index = unselectedList.getSelectedIndex();
                Object[] values = unselectedList.getSelectedValues();
                for (Object obj : values) {
                    ((DefaultListModel) selectedList.getModel())
                            .addElement(obj);
                    ((DefaultListModel) unselectedList.getModel())
                            .removeElement(obj);
                }
                // After removal the old position may be past the end. For example, removing c from
                // [a, b, c] leaves size 2 with index 2, so it falls back to 1 and b is selected.
                // If the list is now empty the index becomes -1 and nothing is selected.
                if (index >= unselectedList.getModel().getSize()) {
                    index--;
                }
                if (index >= 0) {
                    unselectedList.setSelectedIndex(index);
                }
                // SortNodeWrapper defines no equals, so indexOf finds each moved wrapper as the
                // same object now in the right list.
                int[] indices = new int[values.length];
                for (int i = 0; i < values.length; i++) {
                    indices[i] = ((DefaultListModel) selectedList.getModel())
                            .indexOf(values[i]);
                }
                selectedList.setSelectedIndices(indices);
            } finally {
                updating = false;
                updateButtonStates();
            }

            // Listeners are notified after the try block, so they see the finished lists and
            // button states; each listener gets its own EventObject whose source is the panel.
            for (Iterator iterator = changeListeners.iterator(); iterator
                    .hasNext();) {
                SortListChangeListener listener = (SortListChangeListener) iterator
                        .next();
                listener.changed(new EventObject(SortListPanel.this));
            }
        }

    }

    /**
     * A double-click on a left entry acts like the add button. Going through doClick means that a
     * disabled button, for example when the panel is not editable, ignores the double-click.
     */
    private class UnselectedListMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2
                    && unselectedList.getSelectedIndex() >= 0) {
                newButton.doClick();
            }
        }
    }

    private class UnselectedListListSelectionListener implements
            ListSelectionListener {
        /**
         * Skips work during a batch change, so button states are computed once at the end rather
         * than from half-moved lists.
         */
        public void valueChanged(ListSelectionEvent e) {
            if (updating) {
                return;
            }
            updateButtonStates();
        }

    }

    private class SelectedListListSelectionListener implements
            ListSelectionListener {
        /**
         * Same rule as the left list: no per-event update while a batch change runs.
         */
        public void valueChanged(ListSelectionEvent e) {
            if (updating) {
                return;
            }
            updateButtonStates();
        }
    }

    /**
     * A double-click on a right entry acts like the remove button, and is subject to its enabled
     * state.
     */
    private class SelectedListMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2
                    && selectedList.getSelectedIndex() >= 0) {
                deleteButton.doClick();
            }
        }
    }

    /**
     * Mirror of the add action. It moves the selected wrappers back to the end of the left list
     * and resets each node's trend to "A", so an entry added again later starts ascending.
     */
    private class DeleteButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            if (selectedList.getSelectedValues().length == 0) {
                return;
            }
            updating = true;
            try {
                int index = selectedList.getSelectedIndex();
                Object[] values = selectedList.getSelectedValues();
                for (Object obj : values) {
                    ((DefaultListModel) unselectedList.getModel())
                            .addElement(obj);
                    ((SortNodeWrapper) obj).node.trend = "A";
                    ((DefaultListModel) selectedList.getModel())
                            .removeElement(obj);
                }
                // Same fallback as the add action: keeps a selection in the right list at the old
                // position, or on the new last entry.
                if (index >= selectedList.getModel().getSize()) {
                    index--;
                }
                if (index >= 0) {
                    selectedList.setSelectedIndex(index);
                }
                int[] indices = new int[values.length];
                for (int i = 0; i < values.length; i++) {
                    indices[i] = ((DefaultListModel) unselectedList.getModel())
                            .indexOf(values[i]);
                }
                unselectedList.setSelectedIndices(indices);
            } finally {
                updating = false;
                updateButtonStates();
            }

            for (Iterator iterator = changeListeners.iterator(); iterator
                    .hasNext();) {
                SortListChangeListener listener = (SortListChangeListener) iterator
                        .next();
                listener.changed(new EventObject(SortListPanel.this));
            }
        }
    }

    /**
     * Moves the single selected entry up one slot by removing it and re-inserting it one index
     * lower. The precondition is index > 0, which updateButtonStates enforces by enabling the
     * button only then.
     */
    private class MoveUpButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            if (selectedList.getSelectedValues().length != 1) {
                return;
            }
            Object sel = selectedList.getSelectedValue();
            int index = selectedList.getSelectedIndex();
            ((DefaultListModel) selectedList.getModel()).remove(index);
            ((DefaultListModel) selectedList.getModel()).add(index - 1, sel);
            // The updating flag is not set here, so the remove and the re-selection each fire the
            // selection listener, and the buttons end up computed for the new index.
            selectedList.setSelectedIndex(index - 1);

            for (Iterator iterator = changeListeners.iterator(); iterator
                    .hasNext();) {
                SortListChangeListener listener = (SortListChangeListener) iterator
                        .next();
                listener.changed(new EventObject(SortListPanel.this));
            }
        }
    }

    /**
     * Moves the single selected entry down one slot. The button is enabled only when the entry is
     * not last, so with size n and index at most n-2, index + 1 is still a valid position after
     * the removal.
     */
    private class MoveDownButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            if (selectedList.getSelectedValues().length != 1) {
                return;
            }
            Object sel = selectedList.getSelectedValue();
            int index = selectedList.getSelectedIndex();
            ((DefaultListModel) selectedList.getModel()).remove(index);
            ((DefaultListModel) selectedList.getModel()).add(index + 1, sel);
            selectedList.setSelectedIndex(index + 1);

            for (Iterator iterator = changeListeners.iterator(); iterator
                    .hasNext();) {
                SortListChangeListener listener = (SortListChangeListener) iterator
                        .next();
                listener.changed(new EventObject(SortListPanel.this));
            }
        }
    }

    /**
     * Sets the trend of every selected right-list node to "A". The list is repainted because the
     * renderer's icon reads the trend and no model event announces the change.
     */
    private class AscendingButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            for (Object obj : selectedList.getSelectedValues()) {
                ((SortNodeWrapper) obj).node.trend = "A";
            }
            selectedList.repaint();
            // Recomputed so the toggle flags reflect the new, uniform trend of the selection.
            updateButtonStates();

            for (Iterator iterator = changeListeners.iterator(); iterator
                    .hasNext();) {
                SortListChangeListener listener = (SortListChangeListener) iterator
                        .next();
                listener.changed(new EventObject(SortListPanel.this));
            }
        }
    }

    /**
     * Same as the ascending action but assigns trend "D".
     */
    private class DescendingButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            for (Object obj : selectedList.getSelectedValues()) {
                ((SortNodeWrapper) obj).node.trend = "D";
            }
            selectedList.repaint();
            updateButtonStates();

            for (Iterator iterator = changeListeners.iterator(); iterator
                    .hasNext();) {
                SortListChangeListener listener = (SortListChangeListener) iterator
                        .next();
                listener.changed(new EventObject(SortListPanel.this));
            }
        }
    }

    /**
     * Groups the two trend toggles so that pressing one releases the other.
     */
    private ButtonGroup trendGroup = new ButtonGroup();

    /**
     * Draws each wrapper's toString text with the icon of the ascending or descending toggle; any
     * trend other than "A" gets the descending icon. Both lists use this renderer, and left
     * entries always carry "A" because setList creates them that way and the remove action resets
     * them to it.
     */
    private class SortNodeRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = -630179647002269971L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            JLabel result = (JLabel) super.getListCellRendererComponent(list,
                    value, index, isSelected, cellHasFocus);
            // Values that are not wrappers, such as the five-character prototype string used for
            // sizing, are drawn as plain text with no icon.
            if (value instanceof SortNodeWrapper) {
                if (((SortNodeWrapper) value).node.trend.equals("A")) {
                    result.setIcon(ascendingButton.getIcon());
                } else {
                    result.setIcon(descendingButton.getIcon());
                }
            }
            return result;
        }
    }

    /**
     * The components must exist before the models and renderers are installed. Multiple-interval
     * selection lets the add, remove and trend actions work on several entries at once, while move
     * up and move down require exactly one.
     */
    public SortListPanel() {
        createComponents();
        unselectedList.setModel(new DefaultListModel());
        unselectedList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        unselectedList.setCellRenderer(new SortNodeRenderer());
        selectedList.setModel(new DefaultListModel());
        selectedList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        selectedList.setCellRenderer(new SortNodeRenderer());
        // Both lists start empty, so every button starts disabled until setItems or setList fills
        // them.
        updateButtonStates();
    }

    /**
     * Derives the enabled state of all six buttons and the pressed state of the two toggles from
     * the current selections. When editable is false every flag stays false. It is called at the
     * end of each batch change and by the selection listeners.
     */
    private void updateButtonStates() {
        boolean newButtonEnabled = false;
        boolean deleteButtonEnabled = false;
        boolean moveUpButtonEnabled = false;
        boolean moveDownButtonEnabled = false;
        boolean ascendingButtonEnabled = false;
        boolean descendingButtonEnabled = false;
        boolean ascendingButtonSelected = false;
        boolean descendingButtonSelected = false;

        if (editable) {
            newButtonEnabled = unselectedList.getSelectedValues().length > 0;
            deleteButtonEnabled = selectedList.getSelectedValues().length > 0;
            // Move up needs exactly one selected entry that is not first; move down needs exactly
            // one that is not last. With two entries selected, both stay disabled.
            moveUpButtonEnabled = selectedList.getSelectedValues().length == 1
                    && selectedList.getSelectedIndex() > 0;
            moveDownButtonEnabled = selectedList.getSelectedValues().length == 1
                    && selectedList.getSelectedIndex() < selectedList.getModel()
                            .getSize() - 1;
            ascendingButtonEnabled = selectedList.getSelectedValues().length > 0;
            descendingButtonEnabled = ascendingButtonEnabled;
            // Starts both toggle flags true and clears whichever one a selected node contradicts.
            // Nodes that are all "A" leave only ascending; nodes with no "A" leave only
            // descending; a mix such as A and D leaves both false.
            if (selectedList.getSelectedValues().length > 0) {
                ascendingButtonSelected = true;
                descendingButtonSelected = true;
                for (Object obj : selectedList.getSelectedValues()) {
                    if (((SortNodeWrapper) obj).node.trend.equals("A")) {
                        descendingButtonSelected = false;
                    } else {
                        ascendingButtonSelected = false;
                    }
                }
            }
        }

        // At design time in a GUI builder, the buttons keep their default states.
        if (!Beans.isDesignTime()) {
            newButton.setEnabled(newButtonEnabled);
            deleteButton.setEnabled(deleteButtonEnabled);
            moveUpButton.setEnabled(moveUpButtonEnabled);
            moveDownButton.setEnabled(moveDownButtonEnabled);
            ascendingButton.setEnabled(ascendingButtonEnabled);
            descendingButton.setEnabled(descendingButtonEnabled);
            ascendingButton.setSelected(ascendingButtonSelected);
            descendingButton.setSelected(descendingButtonSelected);
        }
    }

    /**
     * Built in createComponents: unselectedList is the left pane of available items, and
     * selectedList is the right pane in sort order.
     */
    private JToolBar toolBar;
    private JButton newButton;
    private JButton deleteButton;
    private JButton moveUpButton;
    private JButton moveDownButton;
    private JToggleButton ascendingButton;
    private JToggleButton descendingButton;
    private JSplitPane splitPane;
    private JPanel leftPanel;
    private JScrollPane unselectedScrollPane;
    private JList unselectedList;
    private JPanel rightPanel;
    private JScrollPane selectedScrollPane;
    private JList selectedList;

    /**
     * Builds the toolbar above a split pane whose two halves each hold one scrolling list. The
     * toolbar has the add/remove pair, the reorder pair and the trend toggles, separated into
     * groups. Captions come from DataModel, and icons are loaded as classpath resources.
     */
    private void createComponents() {
        setLayout(new BorderLayout());

        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        add(toolBar, BorderLayout.NORTH);

        newButton = new JButton();
        newButton.addActionListener(new NewButtonActionListener());
        newButton.setIcon(new javax.swing.ImageIcon(SortListPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
        toolBar.add(newButton);

        deleteButton = new JButton();
        deleteButton.addActionListener(new DeleteButtonActionListener());
        deleteButton.setIcon(new javax.swing.ImageIcon(SortListPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
        toolBar.add(deleteButton);

        toolBar.addSeparator();

        moveUpButton = new JButton();
        moveUpButton.addActionListener(new MoveUpButtonActionListener());
        moveUpButton.setIcon(new javax.swing.ImageIcon(SortListPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/moveUp.png")));
        toolBar.add(moveUpButton);

        moveDownButton = new JButton();
        moveDownButton.addActionListener(new MoveDownButtonActionListener());
        moveDownButton.setIcon(new javax.swing.ImageIcon(SortListPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/moveDown.png")));
        toolBar.add(moveDownButton);

        toolBar.addSeparator();

        ascendingButton = new JToggleButton();
        // Ascending starts pressed, matching the "A" trend given to new nodes.
        ascendingButton.setSelected(true);
        ascendingButton.addActionListener(new AscendingButtonActionListener());
        trendGroup.add(ascendingButton);
        ascendingButton.setIcon(new javax.swing.ImageIcon(SortListPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/ascending.png")));
        toolBar.add(ascendingButton);

        descendingButton = new JToggleButton();
        descendingButton
                .addActionListener(new DescendingButtonActionListener());
        trendGroup.add(descendingButton);
        descendingButton.setIcon(new javax.swing.ImageIcon(SortListPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/descending.png")));
        toolBar.add(descendingButton);

        splitPane = new JSplitPane();
        // A resize weight of 0.5 shares extra width evenly between the two lists.
        splitPane.setResizeWeight(0.5);
        splitPane.setOneTouchExpandable(true);
        add(splitPane, BorderLayout.CENTER);

        leftPanel = new JPanel();
        splitPane.setLeftComponent(leftPanel);
        leftPanel.setBorder(new TitledBorder(null, MessageFormat.format(
                DataModel.getDefault().getCaption("SELECTABLE_LIST_OF"),
                DataModel.getDefault().getCaption("SORT_ITEM")),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        leftPanel.setLayout(new BorderLayout());

        unselectedScrollPane = new JScrollPane();
        leftPanel.add(unselectedScrollPane);

        unselectedList = new JList();
        unselectedList.addMouseListener(new UnselectedListMouseListener());
        // Five visible rows and the five-character prototype below fix the list's preferred size
        // without measuring each entry.
        unselectedList.setVisibleRowCount(5);
        unselectedList.setPrototypeCellValue(StringUtilities.stringOfChar('A',
                5));
        unselectedList
                .addListSelectionListener(new UnselectedListListSelectionListener());
        unselectedScrollPane.setViewportView(unselectedList);

        rightPanel = new JPanel();
        splitPane.setRightComponent(rightPanel);
        rightPanel.setBorder(new TitledBorder(null, MessageFormat.format(
                DataModel.getDefault().getCaption("SELECTED_LIST_OF"),
                DataModel.getDefault().getCaption("SORT_ITEM")),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        rightPanel.setLayout(new BorderLayout());

        selectedScrollPane = new JScrollPane();
        rightPanel.add(selectedScrollPane);

        selectedList = new JList();
        selectedList.addMouseListener(new SelectedListMouseListener());
        selectedList.setVisibleRowCount(5);
        selectedList.setPrototypeCellValue(StringUtilities.stringOfChar('A', 5));
        selectedList
                .addListSelectionListener(new SelectedListListSelectionListener());
        selectedScrollPane.setViewportView(selectedList);

    }

    /**
     * Catalogue of every sort item that may be chosen; setList matches nodes against it by name.
     */
    private ArrayList<SortItem> items;

    /**
     * Replacing the catalogue resets the choice: passing an empty SortList puts every item in the
     * left list and leaves the right list empty.
     */
    public void setItems(ArrayList<SortItem> items) {
        this.items = items;
        setList(new SortList());
    }

    /**
     * True while a batch change is in progress; both selection listeners read it.
     */
    private boolean updating = false;

    /**
     * Rebuilds both lists from the catalogue and a sort list. Catalogue items whose name appears
     * in the list are left out of the left pane. Every node appears on the right in list order,
     * wrapped around node.clone().
     */
    public void setList(SortList list) {
        ((DefaultListModel) unselectedList.getModel()).clear();
        ((DefaultListModel) selectedList.getModel()).clear();

        // With no catalogue or no list, both lists stay empty.
        if (items == null || list == null) {
            return;
        }

        updating = true;
        try {
            for (SortItem item : items) {
                SortNode node = null;
                // Linear search of the list for a node with this item's name. node is reset to
                // null after each miss, so it is non-null only when a match caused the break.
                for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                    node = (SortNode) iterator.next();
                    if (node.name.equals(item.name)) {
                        break;
                    }
                    node = null;
                }
                // An unchosen item gets a fresh ascending node.
                if (node == null) {
                    SortNodeWrapper wrapper = new SortNodeWrapper(new SortNode(
                            item.name, "A"), item);
                    ((DefaultListModel) unselectedList.getModel())
                            .addElement(wrapper);
                }
            }
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                SortNode node = (SortNode) iterator.next();
                SortItem item = null;
                for (SortItem item3 : items) {
                    if (node.name.equals(item3.name)) {
                        item = item3;
                        break;
                    }
                }
                // A node whose name is not in the catalogue still appears on the right, with a
                // SortItem whose name and caption are both the node name.
                if (item == null) {
                    item = new SortItem(node.name, node.name);
                }
                SortNodeWrapper wrapper = new SortNodeWrapper(
                        (SortNode) node.clone(), item);
                ((DefaultListModel) selectedList.getModel())
                        .addElement(wrapper);
            }

            // Preselect the first entry of each list so the buttons have something to act on.
            if (((DefaultListModel) unselectedList.getModel()).getSize() > 0) {
                unselectedList.setSelectedIndex(0);
            }
            if (((DefaultListModel) selectedList.getModel()).getSize() > 0) {
                selectedList.setSelectedIndex(0);
            }
        } finally {
            updating = false;
            updateButtonStates();
        }
    }

    /**
     * Returns the right list's nodes in displayed order, as a new SortList on each call.
     */
    public SortList getList() {
        SortList list = new SortList();
        for (int i = 0; i < selectedList.getModel().getSize(); ++i) {
            list.add(((SortNodeWrapper) selectedList.getModel()
                    .getElementAt(i)).node);
        }
        return list;
    }

    private boolean editable = true;

    public boolean isEditable() {
        return editable;
    }

    /**
     * Only a real change triggers a recompute. When editable is false every button is disabled,
     * which also stops the double-click shortcuts.
     */
    public void setEditable(boolean editable) {
        if (this.editable == editable) {
            return;
        }
        this.editable = editable;

        updateButtonStates();
    }

    /**
     * Notified in registration order after each user action. A listener added twice is notified
     * twice, and remove drops one registration at a time.
     */
    private ArrayList<SortListChangeListener> changeListeners = new ArrayList<SortListChangeListener>();

    public void addChangeListener(SortListChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(SortListChangeListener listener) {
        changeListeners.remove(listener);
    }

}
