package com.jalratro.workbench.analysis.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.analysis.intf.ModelAnalyzer;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.MdTablePanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.event.InternalFrameEvent;

public class ModelAnalyzerFrame extends FunctionFrame {
  private String modelId;
      private String atpType;
  private String templetName = "";
  private String analyzerId;
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private Component[] designPanels = null;
  private Component[] expressionComponents = null;
  private Component[] chartComponents = null;
  private boolean dirty = false;
  private RecordSet templetRecordSet;
  private StorageDataSet fieldSet;
  private StorageDataSet atpCondDataSet;
  private StorageDataSet atpSumDataSet;
  private StorageDataSet chartDataSet;
  private JPanel parameterPanel;
  private JPanel cardPanel;
  private JdbTable dataTable;
  private JSplitPane filterPane;
  private JSplitPane detailSplitPane;
  private JComboBox templetComboBox;
  private MdTablePanel mdTablePanel;
  private JToggleButton expressionToggle;
  private JCheckBoxMenuItem parameterMenuItem;
  private JCheckBoxMenuItem filterMenuItem;
  private JButton copyButton;

  /**
   * Each dataset gets its own descriptor instance because the move listeners test the active sort
   * with != rather than equals. The single false flag sorts LINE_NUM ascending.
   */
  private SortDescriptor fieldSortDescriptor = new SortDescriptor(
      "IDX$", new String[] {"LINE_NUM"}, new boolean[1], Locale
      .getDefault().toString(), 0);
  private SortDescriptor columnSort = new SortDescriptor(
      "IDX$", new String[] {"LINE_NUM"}, new boolean[1], Locale
      .getDefault().toString(), 0);
  private SortDescriptor rowSort = new SortDescriptor("IDX$",
      new String[] {"LINE_NUM"}, new boolean[1], Locale.getDefault()
      .toString(), 0);

  /**
   * Toolbar action that closes the frame.
   */
  private class CloseAction extends AbstractAction {

    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      // Icons are loaded only at run time. In a visual designer the resource lookup is skipped.
      if (!Beans.isDesignTime())
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/close.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Fires the closing event instead of disposing directly, so the frame's normal closing
      // handlers run.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  /**
   * Deletes the selected saved template on the server and then from the local list.
   */
  private class DeleteAction extends AbstractAction {

    public DeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);

      if (!Beans.isDesignTime())
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/delete.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Every toolbar action is ignored while a background worker is running.
      if (!wireWorker.isIdle())
        return;

      // An empty template name means no saved template is selected, so nothing is removed on the
      // server. The copy button's action runs instead.
      if (templetName.length() > 0) {
        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(
            ModelAnalyzerFrame.this, MessageFormat
                .format(DataModel.getDefault().getSentence(
                    "MSG_DELETE_OBJECT_PROMPT"), DataModel
                    .getDefault().getCaption("SYS_ATP")),
            getTitle(), JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE))
          return;

        // Idle is checked again because the modal confirm dialog gives time for another worker to
        // start.
        if (!wireWorker.isIdle())
          return;

        class RemoveTempletWorker implements
            WireWorker.Worker {
          public Object work() throws Throwable {
            VariantHolder errorMessageHolder = new VariantHolder();
            // A false result means the server refused the removal. Its message comes back through
            // the holder and is raised as the worker's failure.
            if (!((ModelAnalyzer) new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(ModelAnalyzer.class)).removeTemplet(
                modelId, atpType, templetName,
                errorMessageHolder)) {
              throw new RemoteException(
                  (String) errorMessageHolder.value);
            }

            return null;
          }
        }

        wireWorker.setWorker(new RemoveTempletWorker());

        class RemoveTempletHook implements WireWorker.Hook {
          public void hook(Object result) {
            // The hook clears itself first so a later worker does not rerun this removal.
            wireWorker.setHook(null);

            dirty = false;
            updateTempletButtons();
            // The record set row is deleted before the combo item. removeItemAt changes the
            // selected index, and both must use the same index.
            templetRecordSet
                .delete(templetComboBox.getSelectedIndex());
            templetComboBox.removeItemAt(templetComboBox
                .getSelectedIndex());
          }
        }

        wireWorker.setHook(new RemoveTempletHook());
        wireWorker.start();
      } else {
        copyButton.doClick();
      }
    }
  }

  /**
   * Removes the current row from the field list.
   */
  private class DeleteFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Also allows deleting a newly inserted row that has not been posted and so is not yet
      // counted.
      if (fieldSet.getRowCount() > 0 || fieldSet.isEditingNewRow())
        fieldSet.deleteRow();
    }
  }

  private class DeleteSortFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Any pending edit is cancelled first so inBounds and deleteRow act on a posted row, not an
      // unsaved insert.
      atpSumDataSet.cancel();
      if (atpSumDataSet.inBounds())
        atpSumDataSet.deleteRow();
    }
  }

  private class DeleteSumFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      atpCondDataSet.cancel();
      if (atpCondDataSet.inBounds())
        atpCondDataSet.deleteRow();
    }
  }

  /**
   * Leaves detail mode and returns to the design layout.
   */
  private class DesignModeAction extends AbstractAction {

    public DesignModeAction() {
      super(DataModel.getDefault().getCaption("DESIGN_MODE"), null);

      if (!Beans.isDesignTime())
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/design.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DESIGN_MODE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle())
        return;
      setDetailMode(false);
    }
  }


  private class ExportAction extends AbstractAction {

    public ExportAction() {
      super(DataModel.getDefault().getCaption("EXPORT"), null);

      if (!Beans.isDesignTime())
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/export.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "EXPORT"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle())
        return;
      dataTable.saveToFile();
    }
  }

  private class FilterMenuItemActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The split pane is reset after the visibility change so the remaining panes take back the
      // freed space.
      filterPane.setVisible(filterMenuItem.isSelected());
      detailSplitPane.resetToPreferredSizes();
    }
  }

  /**
   * Switches the card panel to the multi-dimensional table view and hides the design and chart
   * components.
   */
  private class MdTableModeAction extends AbstractAction {

    public MdTableModeAction() {
      super(DataModel.getDefault().getCaption("MD_TABLE"), null);

      if (!Beans.isDesignTime())
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/mdTable.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "MD_TABLE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle())
        return;
      // The panel is prepared once, with the grid and analyzer ids, and refreshed only when the
      // expression toggle is on and the panel is not already open.
      if (expressionToggle.isSelected() && !mdTablePanel.isOpen()) {
        if (!mdTablePanel.isPrepared()) {
          HashMap params = new HashMap();
          params.put("GRID_ID", dataTable.getID());
          params.put("MDA_ID", analyzerId);
          mdTablePanel.prepare(chartDataSet, params);
        }
        mdTablePanel.refresh();
      }
      for (Component c : designPanels)
        c.setVisible(false);
      for (Component c : expressionComponents)
        c.setVisible(true);
      for (Component c : chartComponents)
        c.setVisible(false);
      ((CardLayout) cardPanel.getLayout()).show(cardPanel, mdTablePanel
          .getName());
    }
  }

  /**
   * Moves the current field one place down by swapping LINE_NUM values with the next row.
   */
  private class MoveDownFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      long id = fieldSet.getInternalRow();
      int lid = fieldSet.getBigDecimal("LINE_NUM").intValue();
      fieldSet.next();
      int tlid = fieldSet.getBigDecimal("LINE_NUM").intValue();
      // When the next row's LINE_NUM is not above this row's, force a gap of one so the swap still
      // changes the order. For example, if this row and the next both hold 3, the next row gets 3
      // and this row gets 4.
      if (tlid <= lid)
        tlid = lid + 1;
      fieldSet.setBigDecimal("LINE_NUM", new BigDecimal(lid));
      fieldSet.post();
      // Posting under a LINE_NUM sort may move rows, so the original row is found again by its
      // internal row id, not by its position.
      fieldSet.goToInternalRow(id);
      fieldSet.setBigDecimal("LINE_NUM", new BigDecimal(tlid));
      fieldSet.post();
      // Re-seats the cursor on the moved row at its new sorted position.
      fieldSet.goToRow(fieldSet.getRow());
    }
  }

  private class MoveDownSortFieldButtonActionListener implements
      ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (atpSumDataSet.getSort() != columnSort)
        atpSumDataSet.setSort(columnSort);
      // The last row has no successor to swap with.
      if (atpSumDataSet.getRow() >= atpSumDataSet.getRowCount() - 1)
        return;
      long id = atpSumDataSet.getInternalRow();
      int lid = atpSumDataSet.getBigDecimal("LINE_NUM").intValue();
      atpSumDataSet.next();
      int tlid = atpSumDataSet.getBigDecimal("LINE_NUM").intValue();
      if (tlid <= lid)
        tlid = lid + 1;
      atpSumDataSet.setBigDecimal("LINE_NUM", new BigDecimal(lid));
      atpSumDataSet.post();
      atpSumDataSet.goToInternalRow(id);
      atpSumDataSet.setBigDecimal("LINE_NUM", new BigDecimal(tlid));
      atpSumDataSet.post();
      atpSumDataSet.goToRow(atpSumDataSet.getRow());
    }
  }

  private class MoveDownSumFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (atpCondDataSet.getSort() != rowSort)
        atpCondDataSet.setSort(rowSort);
      if (atpCondDataSet.getRow() >= atpCondDataSet.getRowCount() - 1)
        return;
      long id = atpCondDataSet.getInternalRow();
      int lid = atpCondDataSet.getBigDecimal("LINE_NUM").intValue();
      atpCondDataSet.next();
      int tlid = atpCondDataSet.getBigDecimal("LINE_NUM").intValue();
      if (tlid <= lid)
        tlid = lid + 1;
      atpCondDataSet.setBigDecimal("LINE_NUM", new BigDecimal(lid));
      atpCondDataSet.post();
      atpCondDataSet.goToInternalRow(id);
      atpCondDataSet.setBigDecimal("LINE_NUM", new BigDecimal(tlid));
      atpCondDataSet.post();
      atpCondDataSet.goToRow(atpCondDataSet.getRow());
    }
  }

  private class MoveUpFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Sorts are compared by identity, so setSort runs only when this exact descriptor is not
      // already active.
      if (fieldSet.getSort() != fieldSortDescriptor)
        fieldSet.setSort(fieldSortDescriptor);
      // The first row has no predecessor to swap with.
      if (fieldSet.getRow() <= 0)
        return;
      long id = fieldSet.getInternalRow();
      int lid = fieldSet.getBigDecimal("LINE_NUM").intValue();
      fieldSet.prior();
      int tlid = fieldSet.getBigDecimal("LINE_NUM").intValue();
      // Mirror of the move-down rule: if the prior row's LINE_NUM is not below this one, use lid -
      // 1. For example, if both hold 5, the prior row gets 5 and this row gets 4.
      if (tlid >= lid)
        tlid = lid - 1;
      fieldSet.setBigDecimal("LINE_NUM", new BigDecimal(lid));
      fieldSet.post();
      fieldSet.goToInternalRow(id);
      fieldSet.setBigDecimal("LINE_NUM", new BigDecimal(tlid));
      fieldSet.post();
      fieldSet.goToRow(fieldSet.getRow());
    }
  }

  /**
   * Moves the current atpSumDataSet row up one place under columnSort.
   */
  private class MoveUpSortFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (atpSumDataSet.getSort() != columnSort)
        atpSumDataSet.setSort(columnSort);
      if (atpSumDataSet.getRow() <= 0)
        return;
      long id = atpSumDataSet.getInternalRow();
      int lid = atpSumDataSet.getBigDecimal("LINE_NUM").intValue();
      atpSumDataSet.prior();
      int tlid = atpSumDataSet.getBigDecimal("LINE_NUM").intValue();
      if (tlid >= lid)
        tlid = lid - 1;
      atpSumDataSet.setBigDecimal("LINE_NUM", new BigDecimal(lid));
      atpSumDataSet.post();
      atpSumDataSet.goToInternalRow(id);
      atpSumDataSet.setBigDecimal("LINE_NUM", new BigDecimal(tlid));
      atpSumDataSet.post();
      atpSumDataSet.goToRow(atpSumDataSet.getRow());
    }
  }

  /**
   * Moves the current atpCondDataSet row up one place under rowSort.
   */
  private class MoveUpSumFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (atpCondDataSet.getSort() != rowSort)
        atpCondDataSet.setSort(rowSort);
      if (atpCondDataSet.getRow() <= 0)
        return;
      long id = atpCondDataSet.getInternalRow();
      int lid = atpCondDataSet.getBigDecimal("LINE_NUM").intValue();
      atpCondDataSet.prior();
      int tlid = atpCondDataSet.getBigDecimal("LINE_NUM").intValue();
      if (tlid >= lid)
        tlid = lid - 1;
      atpCondDataSet.setBigDecimal("LINE_NUM", new BigDecimal(lid));
      atpCondDataSet.post();
      atpCondDataSet.goToInternalRow(id);
      atpCondDataSet.setBigDecimal("LINE_NUM", new BigDecimal(tlid));
      atpCondDataSet.post();
      atpCondDataSet.goToRow(atpCondDataSet.getRow());
    }
  }

  /**
   * Selects the first template entry.
   */
  private class NewAction extends AbstractAction {

    public NewAction() {
      super(DataModel.getDefault().getCaption("NEW"), null);

      if (!Beans.isDesignTime())
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/add.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle())
        return;

      // Index 0 is selected only when the list is non-empty and not already there.
      // setSelectedIndex(0) on an empty combo would throw.
      if (!(templetComboBox.getSelectedIndex() == 0 || templetComboBox
          .getModel().getSize() <= 0))
        templetComboBox.setSelectedIndex(0);
    }
  }

  private class NewFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Moving to the last row first makes insertRow(false) add the new row after it, at the end.
      fieldSet.last();
      fieldSet.insertRow(false);
    }
  }

  private class NewSumFieldButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      atpCondDataSet.last();
      atpCondDataSet.insertRow(false);
    }
  }

  private class ParameterMenuItemActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      parameterPanel.setVisible(parameterMenuItem.isSelected());
      detailSplitPane.resetToPreferredSizes();
    }
  }

  private class PrintAction extends AbstractAction {

    private ActionListener printListener = null;

    public PrintAction() {
      super(DataModel.getDefault().getCaption("PRINT"), null);

      if (!Beans.isDesignTime())
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/print.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "PRINT"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle())
        return;

      // With no print listener set, printing does nothing.
      if (printListener != null)
        printListener.actionPerformed(e);
    }
  }

}
