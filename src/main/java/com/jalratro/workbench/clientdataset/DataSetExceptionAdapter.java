/*
 * Handles data set exceptions by showing error dialogs over the window registered for each data
 * set. Every adapter registers itself with DataSetException when built. registerDataSets maps data
 * sets to a window, and the constructor's owner is used when no mapping exists. For each event,
 * SilentExceptions are dropped, duplicate-key codes become a DuplicateRowException message, and
 * the column-aware component is detached while the dialog shows. Afterwards the data set is
 * reattached, and for a DataAwareException on a JdbTable the error cell is selected.
 */
package com.jalratro.workbench.clientdataset;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.ExceptionListener;
import com.borland.dx.dataset.ValidationException;
import com.jalratro.workbench.clientutil.SilentException;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;

public class DataSetExceptionAdapter implements ExceptionListener {
    private Window owner;

    private HashMap<DataSet, Component> componentsByDataSet = new HashMap<DataSet, Component>();

    /**
     * Shared adapter returned by getDefaultAdapter; setDefaultAdapter replaces it.
     */
    private static DataSetExceptionAdapter defaultAdapter = null;

    public static void setDefaultAdapter(DataSetExceptionAdapter adapter) {
        defaultAdapter = adapter;
    }

    /**
     * Built lazily with no owner, so unregistered data sets have no window to show dialogs on.
     */
    public static DataSetExceptionAdapter getDefaultAdapter() {
        if (defaultAdapter == null) {
            defaultAdapter = new DataSetExceptionAdapter(null);
        }

        return defaultAdapter;
    }

    public DataSetExceptionAdapter(Window owner) {
        this.owner = owner;

        // Every adapter built, the default one included, receives all data set exception events
        // from this point on.
        DataSetException.addExceptionListener(this);
    }

    /**
     * Maps each non-null data set to the same component; registering a data set again replaces its
     * component.
     */
    public synchronized void registerDataSets(DataSet[] dataSets,
            Component component) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                componentsByDataSet.put(dataSet, component);
            }
        }
    }

    public synchronized void deregisterDataSets(DataSet[] dataSets) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                componentsByDataSet.remove(dataSet);
            }
        }
    }

    public void exception(ExceptionEvent ee) {
        final DataSet dataSet = ee.getDataSet();
        Throwable t = ee.getException();
        // A data set that was never registered gives null here and falls back to owner below.
        Component component = componentsByDataSet.get(dataSet);
        Component targetChildComponent = ee.getComponent();

        // A SilentException is suppressed when thrown directly or as the direct cause; a deeper
        // nesting is not checked.
        if (t instanceof SilentException
                || (t.getCause() != null && t.getCause() instanceof SilentException)) {
            return;
        }

        String errorMessage = null;

        // Codes 1017 and 110 are reported as duplicate rows, 1017 being the code
        // DuplicateRowException itself uses. The message names the data set's primary-key columns;
        // with none, DuplicateRowException uses its simple format.
        if (t instanceof ValidationException
                && (((ValidationException) t).getErrorCode() == 1017 || ((ValidationException) t)
                        .getErrorCode() == 110)) {
            ArrayList<String> primaryKeyFields = new ArrayList<String>();

            for (Column column : dataSet.getColumns()) {
                if (column.isPrimaryKey()) {
                    primaryKeyFields.add(column.getColumnName());
                }
            }

            errorMessage = new DuplicateRowException(dataSet,
                    primaryKeyFields.toArray(new String[0])).getMessage();
        } else {
            errorMessage = t.getMessage();
        }

        if (component == null) {
            component = owner;
        }

        // When the event's own component is not column-aware, the component carried by a
        // DataAwareException cause is used instead, if it is column-aware.
        if (targetChildComponent == null || !(targetChildComponent instanceof ColumnAware)) {
            if (t.getCause() != null
                    && t.getCause() instanceof DataAwareException) {
                DataAwareException dae = (DataAwareException) t.getCause();
                Component dAFwithErrorComp = dae.getComponent();

                if (dAFwithErrorComp != null && dAFwithErrorComp instanceof ColumnAware) {
                    targetChildComponent = dAFwithErrorComp;
                }
            }
        }

        // A dialog is shown only for internal frames, frames and dialogs; any other owner, or
        // none, only prints the stack trace.
        if (component != null
                && (component instanceof JInternalFrame
                        || component instanceof JFrame || component instanceof JDialog)) {
            // Unbinds the component from the data set while the error dialog is open; it is
            // rebound at the end of this branch.
            if (targetChildComponent != null
                    && targetChildComponent instanceof ColumnAware) {
                ((ColumnAware) targetChildComponent).setDataSet(null);
            }

            JOptionPane optionPane = null;
            String title = null;

            // The three branches differ only in where the dialog title comes from.
            if (component instanceof JInternalFrame) {
                optionPane = new JOptionPane(errorMessage, JOptionPane.ERROR_MESSAGE);
                title = ((JInternalFrame) component).getTitle();
            } else if (component instanceof JFrame) {
                optionPane = new JOptionPane(errorMessage, JOptionPane.ERROR_MESSAGE);
                title = ((JFrame) component).getTitle();
            } else if (component instanceof JDialog) {
                optionPane = new JOptionPane(errorMessage, JOptionPane.ERROR_MESSAGE);
                title = ((JDialog) component).getTitle();
            }

            if (optionPane != null) {
                optionPane.setInitialValue(JOptionPane.OK_OPTION);
                optionPane.setValue(JOptionPane.OK_OPTION);

                final JDialog dialog = optionPane.createDialog(component, title);

                // On open, the root pane's default button is removed, so Enter no longer clicks it
                // from anywhere in the dialog. Instead a key listener on the button itself turns
                // Enter into a click, so Enter acts only while the button has focus.
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowOpened(WindowEvent e) {
                        final JButton defaultButton = dialog.getRootPane().getDefaultButton();

                        if (defaultButton != null) {
                            dialog.getRootPane().setDefaultButton(null);

                            defaultButton.addKeyListener(new KeyAdapter() {
                                @Override
                                public void keyPressed(KeyEvent e) {
                                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                                        // The key code is changed to space before the click.
                                        e.setKeyCode(KeyEvent.VK_SPACE);

                                        defaultButton.doClick();
                                    }
                                }
                            });
                        }
                    }
                });

                dialog.setVisible(true);
            }

            // Runs only when the exception itself is a DataAwareException; a DataAwareException
            // that is only the cause does not move focus.
            if (t instanceof DataAwareException && targetChildComponent != null) {
                targetChildComponent.requestFocusInWindow();

                if (targetChildComponent instanceof JdbTable) {
                    Column column = ((DataAwareException) t).getErrorColumn();

                    if (column != null) {
                        JdbTable jdbTable = (JdbTable) targetChildComponent;
                        // With the selected row at 3 and the error column at model index 5 shown
                        // at view index 2, changeSelection(3, 2, true, true) is called, and the
                        // cell opens for editing if the column is editable.
                        int viewCurrentRow = jdbTable.getSelectedRow();
                        int viewColIndex = -1;

                        // getColumn throws when the table has no column with that name; the catch
                        // then skips selecting the cell.
                        try {
                            viewColIndex = jdbTable.convertColumnIndexToView(
                                    jdbTable.getColumn(column.getColumnName()).getModelIndex());

                            // Skipped when no row is selected (-1) or the column cannot be mapped
                            // to the view.
                            if (viewCurrentRow >= 0 && viewColIndex >= 0) {
                                jdbTable.changeSelection(viewCurrentRow,
                                        viewColIndex, true, true);
                                if (column.isEditable()) {
                                    jdbTable.editCellAt(viewCurrentRow,
                                            viewColIndex);
                                }
                            }
                        } catch (Exception e) {
                            // Ignore the attempt to select the error cell.
                        }
                    }
                }
            }

            // Rebinds the component to the data set that raised the event.
            if (targetChildComponent != null
                    && targetChildComponent instanceof ColumnAware) {
                ((ColumnAware) targetChildComponent).setDataSet(dataSet);
            }
        } else {
            t.printStackTrace();
        }
    }
}
