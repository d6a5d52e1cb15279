/*
 * Shows a modal dialog that lists unit rows taken from a caller's RecordSet in a read-only table
 * and returns the RecordSet indexes of the rows the user picks. The static select method finds a
 * Dialog or Frame owner, stores the RecordSet, sets single or multiple selection and shows the
 * dialog, which blocks until it is disposed. When the window opens, the listener copies the
 * RecordSet into the local data set. Select paths (hot key, button, Enter, double-click) map each
 * chosen row's UNIT_ID back to a RecordSet index into selectedIndexes; cancel paths leave it null.
 */
package com.jalratro.workbench.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * <p>Title: SysUnitSimpleSelectDialog.java</p>
 * <p>Description: 单位快速选择对话框</p>
 */
public class SysUnitSimpleSelectDialog extends JDialog {
    /**
     * Bound to configurable hot keys in initialize; they repeat the logic of the button listeners
     * further down.
     */
    private SelectAction selectAction = new SelectAction();
    private CancelAction cancelAction = new CancelAction();

    private final JPanel listPanel = new JPanel();
    private final TableScrollPane listScrollPane = new TableScrollPane();
    private final JdbTable listTable = new JdbTable();
    private final JPanel buttonPanel = new JPanel();
    private final JButton selectButton = new JButton();
    private final JButton cancelButton = new JButton();
    private final JPanel footerPanel = new JPanel();
    private final JLabel rowCountCaption = new JLabel();
    private final JLabel rowCountLabel = new JLabel();

    /**
     * Holds the rows shown in the table; its columns are defined in buildComponents and its rows
     * are refilled from recordSet each time the window opens.
     */
    private final StorageDataSet dataSet = new StorageDataSet();

    /**
     * Must be assigned before the dialog is shown, because windowOpened loads from it and the
     * select paths locate indexes in it.
     */
    private RecordSet recordSet = null;
    /**
     * Stays null unless a select path runs, so closing the window with its close box also makes
     * select return null.
     */
    private int[] selectedIndexes = null;

    /**
     * 构造函数
     */
    public SysUnitSimpleSelectDialog() {
        initialize();
    }

    /**
     * 构造函数
     * @param owner Dialog 所有者
     */
    public SysUnitSimpleSelectDialog(Dialog owner) {
        super(owner);
        initialize();
    }

    /**
     * 构造函数
     * @param frame Frame 所有者
     */
    public SysUnitSimpleSelectDialog(Frame frame) {
        super(frame);
        initialize();
    }

    private void initialize() {
        this.buildComponents();
        // Scroll pane size is derived from the table row height: with a row height of 16 it asks
        // for 240 by 160 pixels, roughly ten rows tall.
        this.listScrollPane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 15, this.listTable.getRowHeight() * 10));
        this.pack();

        // The parameter is a list of name=key entries separated by ";"; an empty value means every
        // action keeps its default key.
        String hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
        boolean useDefault = hotKeys.length() == 0;
        HashMap map = new HashMap();

        if (!useDefault) {
            for (String str : hotKeys.split(";")) {
                // Skips empty entries, entries without "=", and entries whose "=" is the last
                // character; "SL=F5;ES=" therefore stores only SL, and ES falls back to its
                // default.
                if (str.length() == 0 || str.indexOf('=') < 0 || str.indexOf('=') == str.length() - 1) {
                    continue;
                }
                int ix = str.indexOf('=');
                // A name given twice keeps its last value, since the later put replaces the
                // earlier one.
                map.put(str.substring(0, ix), str.substring(ix + 1));
            }
        }

        // These three arrays are parallel by index: SL pairs with F9 and the select action, ES
        // with ESC and the cancel action.
        String[] keyNames = {"SL", "ES"};
        String[] defaultHotKeys = {"F9", "ESC"};
        Action[] actions = {this.selectAction, this.cancelAction};

        // Ancestor-of-focused scope lets the keys work while focus is in the table or on a button.
        InputMap inputMap = ((JComponent) this.getContentPane()).getInputMap(
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = ((JComponent) this.getContentPane()).getActionMap();

        for (int i = 0; i < keyNames.length; i++) {
            String actionName = keyNames[i];
            String hotKey = (String) map.get(actionName);
            KeyStroke stroke = KeyStrokeHelper.buildKeyStroke(hotKey);
            // With "SL=F5" that parses, F5 is bound. With no SL entry, hotKey is null and F9 is
            // bound unless the helper built a stroke from null. With "SL=xyz" that the helper
            // cannot parse, stroke is null but hotKey is not, so SL gets no key at all.
            if (stroke != null || hotKey == null) {
                if (stroke == null) {
                    stroke = KeyStrokeHelper.buildKeyStroke(defaultHotKeys[i]);
                }
                inputMap.put(stroke, actionName);
                actionMap.put(actionName, actions[i]);
            }
        }
        // The data set was just opened with no rows, so this shows 0 until windowOpened loads
        // data.
        this.rowCountLabel.setText(Integer.toString(this.dataSet.getRowCount()));
    }

    /**
     * 选择
     * @param owner Component 所有者
     * @param recordSet RecordSet 当前交易返回记录集
     * @param multiSelect boolean 是否多选
     * @return int[] 选中交易返回记录索引
     */
    public static int[] select(Component owner, RecordSet recordSet, boolean multiSelect) {
        SysUnitSimpleSelectDialog dialog;

        // Chooses the owner: a Dialog or Frame is used directly; any other component hands off to
        // its nearest Dialog or Frame ancestor.
        if (owner == null) {
            dialog = new SysUnitSimpleSelectDialog();
        }
        else if (owner instanceof Dialog) {
            dialog = new SysUnitSimpleSelectDialog((Dialog) owner);
        }
        else if (owner instanceof Frame) {
            dialog = new SysUnitSimpleSelectDialog((Frame) owner);
        }
        else {
            // Climbs the parent chain until it hits a Dialog or Frame; if none is found the dialog
            // is built without an owner.
            Container c = owner.getParent();
            while (c != null && !(c instanceof Dialog)
                    && !(c instanceof Frame)) {
                c = c.getParent();
            }
            if (c == null) {
                dialog = new SysUnitSimpleSelectDialog();
            }
            else if (c instanceof Dialog) {
                dialog = new SysUnitSimpleSelectDialog((Dialog) c);
            }
            else {
                dialog = new SysUnitSimpleSelectDialog((Frame) c);
            }
        }
        // Assigned before setVisible, because windowOpened reads it as soon as the window appears.
        dialog.recordSet = recordSet;
        dialog.setLocationRelativeTo(dialog.getParent());
        if (multiSelect) {
            dialog.listTable.setSelectionMode(ListSelectionModel.
                                               MULTIPLE_INTERVAL_SELECTION);
        }
        else {
            dialog.listTable.setSelectionMode(ListSelectionModel.
                                               SINGLE_SELECTION);
        }
        // The dialog is modal, so this call returns only after a select or cancel path, or the
        // close box, disposes it.
        dialog.setVisible(true);
        // Null means cancelled or closed; otherwise one RecordSet index per selected table row, in
        // the table's selected-row order.
        return dialog.selectedIndexes;
    }

    private void buildComponents() {
        // Each column takes its definition from the named table.column model entry.
        Column columnUNIT_ID = new Column();
        columnUNIT_ID.setModel("SYS_UNIT.UNIT_ID");
        // UNIT_ID is hidden but must stay in the data set, because the select paths use it to find
        // rows in recordSet.
        columnUNIT_ID.setVisible(0);
        Column columnUNIT_CODE = new Column();
        columnUNIT_CODE.setModel("SYS_UNIT.UNIT_CODE");
        Column columnUNIT_NAME = new Column();
        columnUNIT_NAME.setModel("SYS_UNIT.UNIT_NAME");
        Column columnINPUT_CODE = new Column();
        columnINPUT_CODE.setModel("SYS_UNIT.INPUT_CODE");
        Column columnTEL_NUM = new Column();
        columnTEL_NUM.setModel("SYS_UNIT.TEL_NUM");
        Column columnADDRESS = new Column();
        columnADDRESS.setModel("SYS_UNIT.ADDRESS");
        Column columnLM_NAME = new Column();
        columnLM_NAME.setModel("LM.LM_NAME");
        this.dataSet.setColumns(new Column[] {columnUNIT_ID, columnUNIT_CODE,
                                columnUNIT_NAME, columnINPUT_CODE, columnTEL_NUM, columnADDRESS, columnLM_NAME});
        // Opened here so the table can be bound to it and the row count read before any data
        // arrives.
        this.dataSet.open();
        this.addWindowListener(new ThisWindowListener());
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The title fills the SELECT_OF caption pattern with the SYS_UNIT caption as its argument.
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"),
                                           DataModel.getDefault().getCaption("SYS_UNIT")));
        // Modality is what makes select wait for the user's choice.
        this.setModal(true);

        this.listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
        this.getContentPane().add(this.listPanel, BorderLayout.CENTER);
        this.listPanel.setLayout(new java.awt.BorderLayout(0,0));
        this.listPanel.add(this.listScrollPane);
        this.listTable.addKeyListener(new ListTableKeyListener());
        this.listTable.addMouseListener(new ListTableMouseListener());
        this.listTable.setEditable(false);
        this.listTable.setDataSet(dataSet);
        this.listTable.setName("listTable");
        this.listScrollPane.setViewportView(this.listTable);
        this.listPanel.add(this.footerPanel, BorderLayout.SOUTH);
        // Padding columns 0 and 3 and padding rows 0 and 2 surround the caption and count; the
        // weight on column 0 takes the spare width, pushing both labels to the right edge, while
        // the equal row weights centre them vertically.
        GridBagLayout gridBagLayout2 = new GridBagLayout();
        gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5};
        gridBagLayout2.rowHeights = new int[] {5, 0, 5};
        gridBagLayout2.columnWeights = new double[] {1.0, 0.0, 0.0, 0.0};
        gridBagLayout2.rowWeights = new double[] {1.0, 0.0, 1.0};
        this.footerPanel.setLayout(gridBagLayout2);
        this.rowCountCaption.setText(DataModel.getDefault().getLabel(
                "ROW_COUNT"));
        this.footerPanel.add(this.rowCountCaption,
                             new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.NORTHWEST,
                                                    GridBagConstraints.
                                                    NONE,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
        this.rowCountLabel.setText("0");
        this.footerPanel.add(this.rowCountLabel,
                             new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.NORTHWEST,
                                                    GridBagConstraints.
                                                    NONE,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
        this.getContentPane().add(this.buttonPanel, BorderLayout.EAST);
        // The third row holds no component but carries all the vertical weight, so the two buttons
        // stay stacked at the top.
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] {0};
        gridBagLayout.rowHeights = new int[] {0, 0, 0};
        gridBagLayout.columnWeights = new double[] {1.0};
        gridBagLayout.rowWeights = new double[] {0.0, 0.0, 1.0};
        this.buttonPanel.setLayout(gridBagLayout);
        this.selectButton.addActionListener(new SelectButtonActionListener());
        this.selectButton.setText(DataModel.getDefault().getCaption("SELECT"));
        this.buttonPanel.add(this.selectButton,
                             new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.
                                                    NORTH,
                                                    GridBagConstraints.
                                                    HORIZONTAL,
                                                    new Insets(5, 5, 0, 5), 0,
                                                    0));
        this.cancelButton.addActionListener(new CancelButtonActionListener());
        this.cancelButton.setText(DataModel.getDefault().getCaption("CANCEL"));
        this.buttonPanel.add(this.cancelButton,
                             new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.
                                                    NORTH,
                                                    GridBagConstraints.
                                                    HORIZONTAL,
                                                    new Insets(5, 5, 0, 5), 0,
                                                    0));
    }

    /**
     * Refills the data set on open: it is emptied first so rows are not appended to old ones, then
     * the count label is updated and the table gets focus so Enter and Escape reach its key
     * listener.
     */
    private class ThisWindowListener extends WindowAdapter {
        @Override
        public void windowOpened(WindowEvent e) {
            dataSet.empty();
            DataSetHelper.loadFromRecordSet(dataSet, recordSet);
            rowCountLabel.setText(Integer.toString(dataSet.getRowCount()));
            listTable.requestFocusInWindow();
        }
    }

    private class SelectAction extends AbstractAction {
        SelectAction() {
            super(DataModel.getDefault().getCaption("SELECT"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // With nothing selected the dialog stays open and selectedIndexes is left unchanged.
            if (listTable.getSelectedRowCount() == 0) {
                return;
            }
            int[] rows = listTable.getSelectedRows();
            selectedIndexes = new int[rows.length];
            Variant v = new Variant();
            // Each selected table row's UNIT_ID is located in recordSet rather than reusing the
            // table row number; selecting table rows 1 and 3 yields two indexes from two locate
            // calls.
            for (int i = 0; i < rows.length; i++) {
                dataSet.getVariant("UNIT_ID", rows[i], v);
                selectedIndexes[i] = recordSet.locate(0,
                        "UNIT_ID", v.getBigDecimal(), 0);
            }
            // Disposing ends the modal wait inside select, which then returns selectedIndexes.
            dispose();
        }
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Cleared so that select returns null even if something was stored earlier.
            selectedIndexes = null;
            dispose();
        }
    }

    /**
     * Same steps as SelectAction; Enter in the table and double-clicks reach this listener through
     * doClick.
     */
    private class SelectButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (listTable.getSelectedRowCount() == 0) {
                return;
            }
            int[] rows = listTable.getSelectedRows();
            selectedIndexes = new int[rows.length];
            Variant v = new Variant();
            for (int i = 0; i < rows.length; i++) {
                dataSet.getVariant("UNIT_ID", rows[i], v);
                selectedIndexes[i] = recordSet.locate(0,
                        "UNIT_ID", v.getBigDecimal(), 0);
            }
            dispose();
        }
    }

    private class CancelButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            selectedIndexes = null;
            dispose();
        }
    }

    /**
     * Enter and Escape in the table are routed through the buttons' doClick, so they take exactly
     * the same select and cancel paths as mouse clicks.
     */
    private class ListTableKeyListener extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                selectButton.doClick();
            }
            else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                cancelButton.doClick();
            }
        }
    }

    private class ListTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A click count of two or more triggers select; the row under the pointer is already
            // selected by the earlier click.
            if (e.getClickCount() >= 2) {
                selectButton.doClick();
            }
        }
    }
}
