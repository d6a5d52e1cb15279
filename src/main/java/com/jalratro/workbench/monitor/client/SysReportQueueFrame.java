/*
 * Shows the report station's live job queue and its error log in two read-only tabs of an internal
 * frame. When the frame opens it registers a QueueListener with SysReportStation.defaultInstance,
 * syncs the open/closed radio buttons to the station, and reloads both datasets from the station's
 * snapshots. The listener's callbacks are passed to the Swing event thread with invokeLater, and
 * they insert, update or delete rows there. The toolbar can dequeue the selected jobs, clear the
 * error log, close the frame, or switch the station on and off. updateActionStates runs after
 * every dataset change and tab switch, and the listener is removed again when the frame closes.
 */
package com.jalratro.workbench.monitor.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.reportservice.client.SysReportStation;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysReportQueueFrame extends FunctionFrame {
  private final JToolBar toolBar = new JToolBar(DataModel.getDefault()
      .getCaption("TOOL_BAR")); // 工具栏
  private final JButton closeButton = new JButton(); // "关闭"按钮
  private final JButton deleteButton = new JButton(); // "删除"按钮
  private final JButton clearLogButton = new JButton(); // "清除记录"按钮
  private final JRadioButton openedRadio = new JRadioButton(); // "开启"按钮
  private final JRadioButton closedRadio = new JRadioButton(); // "关闭"按钮
  private final JTabbedPane mainTabs = new JTabbedPane(); // 主页
  private final JPanel queuePanel = new JPanel(); // 队列页
  private final TableScrollPane queueScrollPane = new TableScrollPane(); // 队列页队列滚动面板
  private final JdbTable queueTable = new JdbTable(); // 队列页队列表格
  private final JPanel errorLogPanel = new JPanel(); // 错误日志页
  private final TableScrollPane errorLogScrollPane = new TableScrollPane(); // 错误日志页日志滚动面板
  private final JdbTable errorLogTable = new JdbTable(); // 错误日志页日志表格
  private final ButtonGroup radioGroup = new ButtonGroup(); // 开启/关闭按钮组
  private final StorageDataSet queueDataSet = new StorageDataSet(); // 队列数据集
  private final StorageDataSet errorLogDataSet = new StorageDataSet(); // 错误日志数据集
  private CloseAction closeAction = new CloseAction(); // "关闭"动作
  private DeleteAction deleteAction = new DeleteAction(); // "删除"动作
  private ClearLogAction clearLogAction = new ClearLogAction(); // "清除记录"动作

  public SysReportQueueFrame() {
    this.initComponents();
    this.pack();
    // Both actions start disabled here, because the queue tab is selected first and both datasets
    // are still empty.
    this.updateActionStates();
  }

  /**
   * Delete is enabled only while the queue tab is showing and has rows, and clear only while the
   * error log tab is showing and has rows. This keeps each toolbar button tied to the table
   * currently in view.
   */
  private void updateActionStates() {
    this.deleteAction.setEnabled(this.mainTabs.getSelectedComponent() == this.queuePanel
        && !this.queueDataSet.isEmpty());
    this.clearLogAction.setEnabled(this.mainTabs.getSelectedComponent() == this.errorLogPanel
        && !this.errorLogDataSet.isEmpty());
  }

  private void initComponents() {
    Column jobIdColumn = new Column();
    jobIdColumn.setModel("RPT_Q.JOB_ID");
    Column rptTypeColumn = new Column();
    rptTypeColumn.setModel("RPT_Q.RPT_TYPE");
    Column rmtMachIdColumn = new Column();
    rmtMachIdColumn.setModel("RPT_Q.RMT_MACH_ID");
    Column rmtUserCodeColumn = new Column();
    rmtUserCodeColumn.setModel("RPT_Q.RMT_USER_CODE");
    Column joinTimeColumn = new Column();
    joinTimeColumn.setModel("RPT_Q.JOIN_TIME");
    queueDataSet.setColumns(new Column[] {jobIdColumn, rptTypeColumn,
        rmtMachIdColumn, rmtUserCodeColumn, joinTimeColumn});
    // Opening the datasets here lets the listener callbacks and the snapshot loads in
    // internalFrameOpened write rows into them.
    queueDataSet.open();

    jobIdColumn = new Column();
    jobIdColumn.setModel("RPT_ERR_LOG.JOB_ID");
    rptTypeColumn = new Column();
    rptTypeColumn.setModel("RPT_ERR_LOG.RPT_TYPE");
    rmtMachIdColumn = new Column();
    rmtMachIdColumn.setModel("RPT_ERR_LOG.RMT_MACH_ID");
    rmtUserCodeColumn = new Column();
    rmtUserCodeColumn.setModel("RPT_ERR_LOG.RMT_USER_CODE");
    Column evtTimeColumn = new Column();
    evtTimeColumn.setModel("RPT_ERR_LOG.EVT_TIME");
    Column descriptionColumn = new Column();
    descriptionColumn.setModel("RPT_ERR_LOG.DESCRIPTION");
    errorLogDataSet.setColumns(new Column[] {jobIdColumn, rptTypeColumn,
        rmtMachIdColumn, rmtUserCodeColumn, evtTimeColumn, descriptionColumn});
    errorLogDataSet.open();

    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "QUEUE_OF"), DataModel.getDefault().getCaption("REPORT")));
    this.addInternalFrameListener(new ThisInternalFrameListener());
    this.setClosable(true);
    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);

    this.getContentPane().add(toolBar, BorderLayout.NORTH);
    closeButton.setAction(closeAction);
    // setAction copies the action's name into the button text, so clearing it leaves an icon-only
    // button that shows its caption as a tooltip.
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();
    deleteButton.setAction(deleteAction);
    deleteButton.setText("");
    toolBar.add(deleteButton);
    toolBar.addSeparator();
    clearLogButton.setAction(clearLogAction);
    clearLogButton.setText("");
    toolBar.add(clearLogButton);
    toolBar.addSeparator();
    openedRadio.addItemListener(new OpenedRadioItemListener());
    openedRadio.setText(DataModel.getDefault().getCaption("STATUS_ON"));
    radioGroup.add(openedRadio);
    toolBar.add(openedRadio);
    radioGroup.add(closedRadio);
    closedRadio.addItemListener(new ClosedRadioItemListener());
    closedRadio.setText(DataModel.getDefault().getCaption("STATUS_OFF"));
    toolBar.add(closedRadio);

    mainTabs.addChangeListener(new MainPaneChangeListener());
    this.getContentPane().add(mainTabs, BorderLayout.SOUTH);

    mainTabs.addTab(
        DataModel.getDefault().getCaption("QUEUE"),
        null,
        queuePanel,
        null);
    queuePanel.setLayout(new BorderLayout(0, 0));
    queuePanel.add(queueScrollPane);
    queueScrollPane.setViewportView(queueTable);
    queueTable.setEditable(false);
    queueTable.setName("queueTable");
    queueTable.setDataSet(queueDataSet);
    // The queue view is sized to 25 by 10 row heights, for example 400 by 160 pixels with a
    // 16-pixel row height.
    queueScrollPane.setPreferredSize(new Dimension(queueTable.getRowHeight() * 25,
        queueTable.getRowHeight() * 10));

    mainTabs.addTab(
        MessageFormat.format(DataModel.getDefault().getCaption("LOG_OF"),
            DataModel.getDefault().getCaption("ERROR")),
        null,
        errorLogPanel,
        null);
    errorLogPanel.setLayout(new BorderLayout(0, 0));
    errorLogPanel.add(errorLogScrollPane);
    errorLogScrollPane.setViewportView(errorLogTable);
    errorLogTable.setEditable(false);
    errorLogTable.setName("errorLogTable");
    errorLogTable.setDataSet(errorLogDataSet);
    errorLogPanel.setPreferredSize(new Dimension(errorLogTable.getRowHeight() * 25,
        errorLogTable.getRowHeight() * 10));
  }

  private class OpenedRadioItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // The isOpen guard makes the programmatic selection in internalFrameOpened a no-op, so
      // syncing the radios to the station does not open it a second time.
      if (e.getStateChange() == ItemEvent.SELECTED
          && !SysReportStation.defaultInstance.isOpen())
        SysReportStation.defaultInstance.open();
    }
  }

  private class ClosedRadioItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // As with the opened radio, the station is closed only if it is still open, so the initial
      // sync leaves a closed station untouched.
      if (e.getStateChange() == ItemEvent.SELECTED
          && SysReportStation.defaultInstance.isOpen())
        SysReportStation.defaultInstance.close();
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // The icon is loaded from the class path only outside design time, so a visual designer can
      // build the action without the resource.
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/close.png")));
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Closing goes through the normal closing event, so
      // ThisInternalFrameListener.internalFrameClosing disposes the frame.
      SysReportQueueFrame.this.fireInternalFrameEvent(
          InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class DeleteAction extends AbstractAction {
    DeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/delete.png")));
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE"));
    }

    /**
     * The action only asks the station to dequeue each selected job. A row leaves the table when
     * the listener's dequeued callback deletes it.
     */
    public void actionPerformed(ActionEvent e) {
      int[] selectedRows = queueTable.getSelectedRows();
      long[] beans = selectedRows.length > 0 ? new long[selectedRows.length]: null;
      if (beans != null) {
        // Remember internal rows first, since dequeuing changes row positions.
        for (int i = 0; i < beans.length; i++) {
          queueDataSet.goToRow(selectedRows[i]);
          beans[i] = queueDataSet.getInternalRow();
        }
        for (long l : beans) {
          queueDataSet.goToInternalRow(l);
          // JOB_ID is kept as a BigDecimal and narrowed to an int for the station call.
          SysReportStation.defaultInstance.dequeue(queueDataSet.getBigDecimal("JOB_ID").intValue());
        }
      }
    }
  }

  private class ClearLogAction extends AbstractAction {
    ClearLogAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/clear.png")));
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      // The station's log is cleared first, and then the local copy is emptied directly, because
      // no listener callback removes error log rows.
      SysReportStation.defaultInstance.clearErrorLog();
      SysReportQueueFrame.this.errorLogDataSet.empty();
    }
  }

  private class MainPaneChangeListener implements ChangeListener {
    public void stateChanged(ChangeEvent e) {
      SysReportQueueFrame.this.updateActionStates();
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    // Kept so that internalFrameClosed can take it off the station again.
    private SysReportStation.QueueListener queueListener;

    public void internalFrameOpened(InternalFrameEvent e) {
      queueListener = new SysReportStation.QueueListener() {
        public void queued(final int jobId, final Record record) {
          // Each callback defers its dataset work to the Swing event thread, because the station
          // may call it from another thread and the tables read these datasets.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              DataRow lr = new DataRow(queueDataSet,"JOB_ID");
              lr.setBigDecimal("JOB_ID", new BigDecimal(jobId));
              // A job already in the table, such as one loaded from the listQueue snapshot, is
              // found by JOB_ID and overwritten in place. Only an unknown job gets a new row,
              // inserted after moving to the last row so it lands at the end.
              if (!queueDataSet.locate(lr, 32)) {
                queueDataSet.last();
                queueDataSet.insertRow(false);
              }
              DataSetHelper.loadRowFromRecord(queueDataSet, record);
              queueDataSet.post();
              updateActionStates();
            }
          });
        }

        public void dequeued(final int jobId) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              DataRow lr = new DataRow(queueDataSet,"JOB_ID");
              lr.setBigDecimal("JOB_ID", new BigDecimal(jobId));
              // A dequeue for a job that is not shown is ignored, so the action states are only
              // refreshed when a row is really removed.
              if (queueDataSet.locate(lr, 32)) {
                queueDataSet.deleteRow();
                updateActionStates();
              }
            }
          });
        }

        public void cleared() {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              queueDataSet.empty();
              updateActionStates();
            }
          });
        }

        public void errorOccurred(final int jobId, final Record record) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              // Every error is appended as a new row with no lookup, so repeated errors for the
              // same job each get their own row. The jobId argument is not used.
              errorLogDataSet.last();
              errorLogDataSet.insertRow(false);
              DataSetHelper.loadRowFromRecord(errorLogDataSet, record);
              errorLogDataSet.post();
              updateActionStates();
            }
          });
        }
      };
      // The listener is registered before the snapshots are read. Callbacks posted with
      // invokeLater run only after this event handler returns, so they are applied on top of the
      // freshly loaded data.
      SysReportStation.defaultInstance.addQueueListener(queueListener);
      // Selecting a radio fires its item listener, whose state guard keeps this sync from
      // switching the station.
      if (SysReportStation.defaultInstance.isOpen())
        openedRadio.setSelected(true);
      else
        closedRadio.setSelected(true);
      // Both datasets are emptied before loading, so reopening the frame does not duplicate the
      // rows from an earlier snapshot.
      queueDataSet.empty();
      DataSetHelper.loadFromRecordSet(queueDataSet, SysReportStation.defaultInstance
          .listQueue());
      errorLogDataSet.empty();
      DataSetHelper.loadFromRecordSet(errorLogDataSet,
          SysReportStation.defaultInstance.listErrorLog());
      updateActionStates();
    }

    public void internalFrameClosing(InternalFrameEvent e) {
      // Disposing the internal frame leads to internalFrameClosed, which detaches the listener.
      SysReportQueueFrame.this.dispose();
    }

    /**
     * The station stops calling this frame. If the toolbar still has a top-level window ancestor,
     * that window is disposed as well.
     */
    public void internalFrameClosed(InternalFrameEvent e) {
      // Once the frame is gone the station no longer calls it, so later callbacks cannot write to
      // its datasets.
      SysReportStation.defaultInstance.removeQueueListener(queueListener);
      Container container = SysReportQueueFrame.this.toolBar.getTopLevelAncestor();
      if (container instanceof Window)
        ((Window) container).dispose();
    }
  }
}
