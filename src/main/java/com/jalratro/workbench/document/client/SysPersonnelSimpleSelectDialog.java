/*
 * Modal dialog that lists personnel rows from a RecordSet and returns the positions, in that set,
 * of the rows the user picks. The static select method finds an owner window, stores the record
 * set and shows the dialog, which blocks until it is disposed. Rows are copied into a local
 * StorageDataSet only when the window opens, and SelectAction maps each chosen table row back to
 * the record set through its PRSNL_ID. Hot keys for selecting and cancelling come from the
 * DEFAULT_HOT_KEYS parameter, with F9 and ESC as defaults.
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

public class SysPersonnelSimpleSelectDialog extends JDialog {
    private SelectAction selectAction = new SelectAction();
    private CancelAction cancelAction = new CancelAction();
    private final JPanel listPanel = new JPanel();
    private final TableScrollPane tableScrollPane = new TableScrollPane();
    private final JdbTable listTable = new JdbTable();
    private final JPanel buttonPanel = new JPanel();
    private final JButton selectButton = new JButton();
    private final JButton cancelButton = new JButton();
    private final JPanel countPanel = new JPanel();
    private final JLabel rowCountLabel = new JLabel();
    private final JLabel rowCountValue = new JLabel();
    /**
     * Local table model for the list, filled from recordSet when the window opens.
     */
    private final StorageDataSet dataSet = new StorageDataSet();
    /**
     * Source rows; assigned by select after construction.
     */
    private RecordSet recordSet = null;
    /**
     * Result read by select after the dialog closes; stays null on cancel or when the window is
     * closed.
     */
    private int[] selectedIndexes = null;

    /**
     * Creates a new instance
     */
    public SysPersonnelSimpleSelectDialog() {
        initialize();
    }

    /**
     * Creates a new instance
     */
    public SysPersonnelSimpleSelectDialog(Dialog owner) {
        super(owner);
        initialize();
    }

    /**
     * Creates a new instance
     */
    public SysPersonnelSimpleSelectDialog(Frame owner) {
        super(owner);
        initialize();
    }

    /**
     * Initializes this instance
     */
    private void initialize() {
        // The table's row height sizes the scroll pane at 15 rows wide and 10 rows tall; a
        // 16-pixel row gives 240 by 160 pixels.
        initComponents();
        tableScrollPane.setPreferredSize(new Dimension(
                15 * listTable.getRowHeight(), 10 * listTable.getRowHeight()));
        pack();
        // Get hot keys definition string
        String hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
        // Split hot key string into hot key map
        HashMap<String, String> hotKeyMap = new HashMap<String, String>();
        if (hotKeys.length() > 0) {
            // DEFAULT_HOT_KEYS is a ';'-separated list of id=key entries; entries that are empty,
            // lack '=' or have nothing after it are skipped, and a repeated id keeps its last
            // entry. Example: "SL=F5;ES=" maps SL to F5 and drops ES, so ES later falls back to
            // its default.
            for (String hotKeyDef : hotKeys.split(";")) {
                if (hotKeyDef.length() == 0) {
                    continue;
                }
                if (hotKeyDef.indexOf('=') < 0) {
                    continue;
                }
                if (hotKeyDef.indexOf('=') == hotKeyDef.length() - 1) {
                    continue;
                }
                hotKeyMap.put(
                        hotKeyDef.substring(0, hotKeyDef.indexOf('=')),
                        hotKeyDef.substring(hotKeyDef.indexOf('=') + 1));
            }
        }
        // Build all hot key table
        String[] hotKeyIds = new String[] {
                "SL",
                "ES"
        };
        // Ids, default keys and actions are matched by position: SL selects with F9 as default, ES
        // cancels with ESC as default.
        String[] defaultHotKeys = new String[] {
                "F9",
                "ESC"
        };
        Action[] actions = new Action[] {
                selectAction,
                cancelAction
        };
        // Bound on the content pane for any focused descendant, so the keys work while the table
        // holds focus.
        InputMap inputMap = ((JComponent) this.getContentPane())
                .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = ((JComponent) this.getContentPane()).getActionMap();
        for (int i = 0; i < hotKeyIds.length; i++) {
            String hotKeyId = hotKeyIds[i];
            String hotKey = hotKeyMap.get(hotKeyId);
            KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(hotKey);
            // When no key stroke results, an id that has an entry is left without a hot key, and
            // only an id with no entry falls back to its default.
            if (keyStroke == null) {
                if (hotKey != null) {
                    continue;
                }
                // no hot key configured for this action,
                // use the default hot key
                keyStroke =
                        KeyStrokeHelper.buildKeyStroke(defaultHotKeys[i]);
            }
            inputMap.put(keyStroke, hotKeyId);
            actionMap.put(hotKeyId, actions[i]);
        }
        // Shows the count of the data set before any rows are loaded; windowOpened refreshes it.
        rowCountValue.setText(Integer.toString(dataSet.getRowCount()));
    }

    /**
     * Shows the dialog and returns the selected indexes in the record set,
     * or null if cancelled.
     */
    public static int[] select(Component component, RecordSet recordSet,
            boolean allowMultipleSelection) {
        SysPersonnelSimpleSelectDialog dialog;

        // The owner is the component itself if it is a Dialog or Frame, else its nearest Dialog or
        // Frame ancestor, else no owner at all.
        if (component == null) {
            dialog = new SysPersonnelSimpleSelectDialog();
        } else {
            if (component instanceof Dialog) {
                dialog = new SysPersonnelSimpleSelectDialog((Dialog) component);
            } else {
                if (component instanceof Frame) {
                    dialog = new SysPersonnelSimpleSelectDialog((Frame) component);
                } else {
                    Container ancestor = component.getParent();

                    while (ancestor != null
                            && !(ancestor instanceof Dialog || ancestor instanceof Frame)) {
                        ancestor = ancestor.getParent();
                    }
                    if (ancestor != null) {
                        if (ancestor instanceof Dialog) {
                            dialog =
                                    new SysPersonnelSimpleSelectDialog(
                                            (Dialog) ancestor);
                        } else {
                            dialog =
                                    new SysPersonnelSimpleSelectDialog(
                                            (Frame) ancestor);
                        }
                    } else {
                        dialog = new SysPersonnelSimpleSelectDialog();
                    }
                }
            }
        }
        // Assigned after construction, which is why rows are loaded in windowOpened rather than in
        // initialize.
        dialog.recordSet = recordSet;
        dialog.setLocationRelativeTo(dialog.getParent());
        if (allowMultipleSelection) {
            dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        // The dialog is modal, so this call returns only after SelectAction, CancelAction or
        // closing the window has disposed it.
        dialog.setVisible(true);
        return dialog.selectedIndexes;
    }

    /**
     * Builds the components of this dialog.
     */
    private void initComponents() {
        // PRSNL_ID is the column SelectAction reads to find each chosen row in the record set.
        Column unitIdColumn = new Column();
        unitIdColumn.setModel("SYS_PRSNL.PRSNL_ID");
        unitIdColumn.setVisible(0);
        Column unitCodeColumn = new Column();
        unitCodeColumn.setModel("SYS_PRSNL.PRSNL_CODE");
        Column unitFullNameColumn = new Column();
        unitFullNameColumn.setModel("SYS_PRSNL.FULL_NAME");
        Column unitOfficeNumColumn = new Column();
        unitOfficeNumColumn.setModel("SYS_PRSNL.OFFICE_NUM");
        dataSet.setColumns(new Column[] {
                unitIdColumn,
                unitCodeColumn,
                unitFullNameColumn,
                unitOfficeNumColumn
        });
        dataSet.open();

        addWindowListener(new ThisWindowListener());
        // Disposing on close leaves selectedIndexes null, the same result as cancelling.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this
                .setTitle(MessageFormat.format(
                        DataModel.getDefault().getCaption("SELECT_OF"),
                        DataModel.getDefault().getCaption("SYS_PRSNL")));
        this.setModal(true);
        listPanel.setBorder(new TitledBorder(
                null,
                DataModel.getDefault().getCaption("LIST"),
                TitledBorder.LEADING,
                TitledBorder.TOP,
                null,
                null));
        getContentPane().add(listPanel, BorderLayout.CENTER);
        listPanel.setLayout(new BorderLayout(0, 0));
        listPanel.add(tableScrollPane);
        listTable.addKeyListener(new ListTableKeyListener());
        listTable.addMouseListener(new ListTableMouseListener());
        listTable.setEditable(false);
        listTable.setDataSet(dataSet);
        listTable.setName("listTable");
        tableScrollPane.setViewportView(listTable);
        listPanel.add(countPanel, BorderLayout.SOUTH);
        // Only column 0 takes extra width and rows 0 and 2 share extra height, so the count label
        // and value sit at the right edge, vertically centred, with 5-pixel margins.
        GridBagLayout grid = new GridBagLayout();
        grid.columnWidths = new int[] {
                5,
                0,
                0,
                5
        };
        grid.rowHeights = new int[] {
                5,
                0,
                5
        };
        grid.columnWeights = new double[] {
                1.0,
                0.0,
                0.0,
                0.0
        };
        grid.rowWeights = new double[] {
                1.0,
                0.0,
                1.0
        };
        countPanel.setLayout(grid);
        rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        countPanel.add(rowCountLabel, new GridBagConstraints(
                1,
                1,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));
        rowCountValue.setText("0");
        countPanel.add(rowCountValue, new GridBagConstraints(
                2,
                1,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));
        getContentPane().add(buttonPanel, BorderLayout.EAST);
        GridBagLayout grid1 = new GridBagLayout();
        grid1.columnWidths = new int[] {
                0
        };
        grid1.rowHeights = new int[] {
                0,
                0,
                0
        };
        grid1.columnWeights = new double[] {
                1.0
        };
        // Only the last, empty row takes extra height, which keeps both buttons at the top of the
        // panel.
        grid1.rowWeights = new double[] {
                0.0,
                0.0,
                1.0
        };
        buttonPanel.setLayout(grid1);
        selectButton.setAction(selectAction);
        buttonPanel.add(selectButton, new GridBagConstraints(
                0,
                0,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5),
                0,
                0));
        cancelButton.setAction(cancelAction);
        buttonPanel.add(cancelButton, new GridBagConstraints(
                0,
                1,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5),
                0,
                0));
    }

    private class ThisWindowListener extends WindowAdapter {
        /**
         * This method is called when the listened-to window is opened for the first time
         * 
         * @param e The <code>EventObject</code> passed to this method
         */
        public void windowOpened(final WindowEvent e) {
            // Loading happens here because recordSet is set only after construction; the row count
            // is then refreshed and the table gets focus so Enter and Escape reach its key
            // listener at once.
            dataSet.empty();
            DataSetHelper.loadFromRecordSet(dataSet, recordSet);
            rowCountValue.setText(Integer.toString(dataSet.getRowCount()));
            listTable.requestFocusInWindow();
        }
    }

    private class ListTableMouseListener extends MouseAdapter {
        /**
         * This method is called when the mouse button is clicked over a component
         * 
         * @param e The <code>EventObject</code> passed to this method
         */
        public void mouseClicked(final MouseEvent e) {
            // A double click goes through the select button, so it runs the same path as clicking
            // it.
            if (e.getClickCount() >= 2) {
                selectButton.doClick();
            }
        }
    }

    private class ListTableKeyListener extends KeyAdapter {
        /**
         * This method is called when a key is pressed down
         * 
         * @param e The <code>EventObject</code> passed to this method
         */
        public void keyPressed(final KeyEvent e) {
            // Enter and Escape work here whatever hot keys are configured.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                selectButton.doClick();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                cancelButton.doClick();
            }
        }
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        /**
         * This method is called when the listened-to button is clicked
         * 
         * @param e The <code>EventObject</code> passed to this method
         */
        public void actionPerformed(final ActionEvent e) {
            // Clears any earlier result so select returns null.
            selectedIndexes = null;
            dispose();
        }
    }

    private class SelectAction extends AbstractAction {
        SelectAction() {
            super(DataModel.getDefault().getCaption("SELECT"), null);
        }

        /**
         * This method is called when the listened-to button is clicked
         * 
         * @param e The <code>EventObject</code> passed to this method
         */
        public void actionPerformed(final ActionEvent e) {
            // With no row selected the click is ignored and the dialog stays open.
            if (listTable.getSelectedRowCount() == 0) {
                return;
            }
            // Map selected table rows to indexes in the record set
            int[] selectedRows = listTable.getSelectedRows();
            selectedIndexes = new int[selectedRows.length];
            Variant v = new Variant();
            for (int selfIndex = 0; selfIndex < selectedRows.length; selfIndex++) {
                // Table row numbers are not returned directly; each row's PRSNL_ID is located in
                // the record set, so the result holds record-set positions in the order the rows
                // were selected.
                dataSet.getVariant("PRSNL_ID", selectedRows[selfIndex], v);
                selectedIndexes[selfIndex] =
                        recordSet.locate(0, "PRSNL_ID", v.getBigDecimal(), 0);
            }
            dispose();
        }
    }
}
