/*
 * Turns a tabular DataSet into a chart inside a Swing panel. The panel has a toolbar of chart-mode
 * toggles, a popup function menu for chart schemes read from a static SchemeStore, and a split
 * pane with the chart on the left and scheme options on the right. Callers call prepare (or run)
 * and then refresh. prepare reads GRID_ID and CHT_ID from the options, derives a filtered record
 * format, rebuilds the scheme menu and selects the requested scheme before calling the column and
 * layout hooks, and refresh calls build only once a data set is prepared. The drawing, layout and
 * export hooks are empty here, so subclasses supply them. The shared loading flag mutes event
 * handlers during programmatic selection, and the modified flag, read by showStatus, decides which
 * store buttons are enabled.
 */
package com.jalratro.workbench.panelbase;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * 图表分析基类。
 */
public class ChartPanel extends JPanel {
  /**
   * Delegates to the static defaultCreator, which the static initializer sets to build a plain
   * ChartPanel; assigning another Creator changes what every later call returns, and a null
   * creator throws NullPointerException here.
   */
  public static ChartPanel newInstance() {
    return ChartPanel.defaultCreator.newInstance();
  }

  public boolean isImplemented() {
    return this.implemented;
  }

  public String getTitle() {
    return this.title;
  }

  public JToolBar getToolBar() {
    return this.mainToolBar;
  }

  public VisibleWireWorker getWorker() {
    return this.worker;
  }

  /**
   * A null argument rebinds the inner worker, so worker is never null afterwards; every action
   * that checks worker.isIdle() depends on this, and the ancestor listener interrupts only the
   * inner worker when it is the bound one.
   */
  public void bindWorker(VisibleWireWorker worker) {
    if (worker == null) {
      this.worker = this.innerWorker;
    } else
      this.worker = worker;
  }

  /**
   * With a null data set prepare leaves prepared false, so the following refresh draws nothing.
   */
  public void run(DataSet ds, HashMap<String, Object> options) {
    this.prepare(ds, options);
    this.refresh();
  }

  /**
   * opened becomes true only after build returns, so an exception from build leaves the panel
   * marked as not open.
   */
  public void refresh() {
    if (this.prepared) {
      this.build();
      this.opened = true;
    }
  }

  /**
   * Resets all per-data-set state, and the order matters: gridId must be read before loadSchemes
   * queries the store, the scheme menu must be rebuilt before chartId is matched against its
   * items, and chartId must be settled before loadColumns and loadLayout read it.
   */
  public void prepare(DataSet ds, HashMap<String, Object> options) {
    this.dataSet = ds;
    this.options = options;

    if (this.options != null) {
      // A value that is not a String throws ClassCastException here; empty strings are turned into
      // null below so that later code only has to check for null.
      this.gridId = (String) this.options.get("GRID_ID");
      this.chartId = (String) this.options.get("CHT_ID");

      if (this.gridId != null && this.gridId.length() == 0)
        this.gridId = null;

      if (this.chartId != null && this.chartId.length() == 0)
        this.chartId = null;
    } else {
      this.gridId = null;
      this.chartId = null;
    }

    // 生成数据格式
    this.format.clearFields();

    // The format first copies every column's metadata and then drops each column that is
    // invisible, has data type 31, 32, 33 or 23, or has calc type 2; the DataSet itself keeps
    // those columns, only the chart's format loses them.
    if (this.dataSet != null) {
      DataSetHelper.saveMetaToRecordFormat(this.dataSet, this.format);

      for (int i = 0; i < this.dataSet.getColumnCount(); i++) {
        if (this.dataSet.getColumn(i).getVisible() == 0
            || this.dataSet.getColumn(i).getDataType() == 31
            || this.dataSet.getColumn(i).getDataType() == 32
            || this.dataSet.getColumn(i).getDataType() == 33
            || this.dataSet.getColumn(i).getDataType() == 23
            || this.dataSet.getColumn(i).getCalcType() == 2)
          this.format.removeField(this.format.getField(this.dataSet
              .getColumn(i).getColumnName()));
      }
    }

    // 加载图表方案
    this.loadSchemes();

    // 清空数据缓冲
    this.recordSet = null;
    // Together with the recordSet reset above, clearing the series lists and calling resetBuffer
    // makes prepareRecordSet and buildSeries rebuild from the new data set instead of reusing
    // cached rows.
    this.seriesList = null;
    this.enabledSeriesList = null;
    this.resetBuffer();

    // 设置默认图表方案
    JRadioButtonMenuItem defaultSchemeMenuItem = null;

    // Scheme items always sit after schemeOptionsMenuItem, because buildSchemes appends them
    // there. If two items share the id, the last one wins. If no item matches, chartId is cleared,
    // so an unknown CHT_ID leaves no scheme selected.
    if (this.chartId != null && this.chartId.length() > 0) {
      for (int i = this.functionMenu.getComponentIndex(this.schemeOptionsMenuItem) + 1; i < this.functionMenu
          .getComponentCount(); i++) {
        Component component = this.functionMenu.getComponent(i);

        if (component instanceof JRadioButtonMenuItem) {
          if (this.chartId.equals(((JRadioButtonMenuItem) component)
              .getActionCommand()))
            defaultSchemeMenuItem = ((JRadioButtonMenuItem) component);
        }
      }

      if (defaultSchemeMenuItem == null)
        this.chartId = null;
    }

    // setSelected only marks the item within chartGroup. loading is held true around it and reset
    // to false in finally, whatever value it had before.
    if (defaultSchemeMenuItem != null) {
      try {
        this.loading = true;
        defaultSchemeMenuItem.setSelected(true);
      } finally {
        this.loading = false;
      }
    }

    // Both hooks run after the scheme is chosen, so an override can read chartId to restore the
    // saved columns and layout.
    this.loadColumns();
    this.loadLayout();

    // 显示状态
    this.showStatus();

    // A null data set, as passed by reset, leaves the panel unprepared; opened stays false until
    // refresh builds the chart.
    this.prepared = (ds != null);
    this.opened = false;
  }

  public boolean isPrepared() {
    return this.prepared;
  }

  /**
   * Keeps dataSet, format, schemes and prepared untouched, so a later refresh rebuilds the buffers
   * from the same data set.
   */
  public void close() {
    // 清空数据缓冲
    this.recordSet = null;
    this.seriesList = null;
    this.enabledSeriesList = null;
    this.resetBuffer();

    this.opened = false;
  }

  public boolean isOpen() {
    return this.opened;
  }

  /**
   * prepare(null, null) clears gridId and chartId, empties the format, and because gridId is null
   * loadSchemes sets chartRs to null, which removes every scheme item from the menu.
   */
  public void reset() {
    this.close();
    this.prepare(null, null);
  }

  public boolean isSchemeOptionsVisible() {
    return this.schemeOptionsPanel.isVisible();
  }

  /**
   * The checkbox is synced first, and JCheckBoxMenuItem.setSelected fires no ActionEvent, so this
   * does not re-enter SchemeOptionsAction. A hidden options panel also gets a zero divider width,
   * and showing it restores the look-and-feel width.
   */
  public void setSchemeOptionsVisible(boolean visible) {
    if (this.schemeOptionsMenuItem.isSelected() != visible) {
      this.schemeOptionsMenuItem.setSelected(visible);
    }

    if (visible && !this.schemeOptionsPanel.isVisible()) {
      this.schemeOptionsPanel.setVisible(true);
      this.mainPane.setDividerSize(UIManager.getInt("SplitPane.dividerSize"));
    } else if (!visible && this.schemeOptionsPanel.isVisible()) {
      this.schemeOptionsPanel.setVisible(false);
      this.mainPane.setDividerSize(0);
    }

    this.mainPane.resetToPreferredSizes();
  }

  public boolean isExportable() {
    return this.exportable;
  }

  /**
   * Passing true only records the flag; exportAction keeps whatever enabled state it already has.
   */
  public void setExportable(boolean exportable) {
    this.exportable = exportable;

    if (!this.exportable)
      this.exportAction.setEnabled(false);
  }

  public boolean isStorable() {
    return this.storable;
  }

  /**
   * Passing false disables all five store actions, and showStatus keeps them disabled afterwards
   * because it checks storable; passing true re-enables nothing until showStatus runs.
   */
  public void setStorable(boolean storable) {
    this.storable = storable;

    if (!this.storable) {
      this.newAction.setEnabled(false);
      this.saveAction.setEnabled(false);
      this.saveAsAction.setEnabled(false);
      this.cancelAction.setEnabled(false);
      this.deleteAction.setEnabled(false);
    }
  }

  /**
   * Field initializers have already created the actions and innerWorker when this body runs, so
   * buildComponents can bind them. buildComponents must precede the selection of the line mode and
   * the worker attachment, which both use the new components. JToggleButton.setSelected fires no
   * action, so modified stays false.
   */
  public ChartPanel() {
    this.addAncestorListener(this.new ThisAncestorListener());
    this.buildComponents();
    this.title = ChartPanel.res.getString("CHART_ANALYZER");
    this.lineModeButton.setSelected(true);

    // 绑定内部工作者
    this.innerWorker.attachDesktop(this.getTitle(),
        3, this.progressPanel, new Component[] {
            this.mainToolBar, this.mainPane });
  }

  /**
   * Export hook run by ExportAction; empty in this class.
   */
  protected void saveToFile() {
  }

  /**
   * Hook called from prepare, close and NewAction each time the record set or series lists are
   * dropped, so subclasses can clear their own caches at the same points.
   */
  protected void resetBuffer() {
  }

  /**
   * Example with a store set, storable true and gridId "G1": with chartId "C1" and modified true,
   * New is disabled and Save, Save As, Cancel and Delete are enabled; with modified false, only
   * New, Save As and Delete are enabled. A null chartId disables Save and Delete.
   */
  protected void showStatus() {
    if (ChartPanel.schemeStore != null && this.storable
        && this.gridId != null) {
      this.newAction.setEnabled(!this.modified);
      this.saveAction.setEnabled(this.modified && this.chartId != null
          && this.chartId.length() > 0);
      this.saveAsAction.setEnabled(true);
      this.cancelAction.setEnabled(this.modified);
      this.deleteAction.setEnabled(this.chartId != null);
    } else {
      this.newAction.setEnabled(false);
      this.saveAction.setEnabled(false);
      this.saveAsAction.setEnabled(false);
      this.cancelAction.setEnabled(false);
      this.deleteAction.setEnabled(false);
    }
  }

  /**
   * Hook called after chartId changes (prepare, NewAction, scheme switch); empty here.
   */
  protected void loadColumns() {
  }

  protected void loadSchemes() {
    // Without a store or grid id there is no scheme list.
    if (ChartPanel.schemeStore != null && this.gridId != null) {
      // The returned RecordSet is kept and edited in place by the save, save-as and delete
      // actions, so the menu and chartRs stay in step without querying the store again.
      this.chartRs = ChartPanel.schemeStore.list(this.gridId);
    } else {
      this.chartRs = null;
    }

    // Runs even when chartRs is null, so scheme items left from an earlier grid are removed.
    this.buildSchemes();
  }

  /**
   * Saves the caller's loading value and restores it in finally rather than forcing false, so a
   * call made while a caller holds loading true does not end that caller's guard.
   */
  protected void buildSchemes() {
    boolean loading = this.loading;
    this.loading = true;

    try {
      // 清空原有菜单
      int index = this.functionMenu
          .getComponentIndex(this.schemeOptionsMenuItem);

      // Removes from the end back to the first item after schemeOptionsMenuItem, so indices not
      // yet visited stay valid. Radio items are also taken out of chartGroup so the group does not
      // keep stale buttons.
      for (int i = this.functionMenu.getComponentCount() - 1; i > index; i--) {
        Component component = this.functionMenu.getComponent(i);

        if (component instanceof JRadioButtonMenuItem)
          this.chartGroup.remove((JRadioButtonMenuItem) component);

        this.functionMenu.remove(i);
      }

      // 生成菜单
      if (this.chartRs != null && this.chartRs.recordCount() > 0) {
        this.functionMenu.addSeparator();

        for (int i = 0; i < this.chartRs.recordCount(); i++) {
          Record record = this.chartRs.getRecord(i);
          JRadioButtonMenuItem chartMenuItem = new JRadioButtonMenuItem();

          // Example: CHT_ID "A1" and CHT_NAME "Sales" give the text "[A1]Sales" and the action
          // command "A1", which chartMenuItemAction later uses as the new chartId.
          chartMenuItem.setText(new StringBuilder().append('[')
              .append(record.getField("CHT_ID").getString()).append(']')
              .append(record.getField("CHT_NAME").getString()).toString());
          chartMenuItem.addActionListener(this.chartMenuItemAction);
          chartMenuItem.setActionCommand(record.getField("CHT_ID").getString());
          this.chartGroup.add(chartMenuItem);
          this.functionMenu.add(chartMenuItem);
        }
      } else
        this.chartId = null;
    } finally {
      this.loading = loading;
    }
  }

  protected void loadLayout() {
  }

  protected void clearLayout() {
  }

  protected void marshalLayout(Record cht) {
  }

  /**
   * Converts the data set to a record set once and caches it until prepare, close or NewAction
   * drops it. The data set must not be null, and it is cast to StorageDataSet. A closed data set
   * leaves an empty but non-null record set, so the conversion is not retried.
   */
  protected void prepareRecordSet() {
    if (this.recordSet == null) {
      this.recordSet = new RecordSet();

      if (this.dataSet.isOpen())
        DataSetHelper.saveToRecordSet((StorageDataSet) this.dataSet,
            this.recordSet, true, null);
    }
  }

  /**
   * Collects the distinct values of the seriesName field in row order using equals, then sorts
   * them with null first and the rest by toString. Example: values 10, 2, null, 10 become [10, 2,
   * null] and then [null, 10, 2], because "10" sorts before "2" as text. Both lists end with the
   * same order, so every series starts enabled. A null seriesName yields two empty lists, not null
   * ones.
   */
  protected void buildSeries() {
    this.prepareRecordSet();
    this.seriesList = new ArrayList<Object>();
    this.enabledSeriesList = new ArrayList<Object>();

    if (this.seriesName != null) {
      for (int i = 0; i < this.recordSet.recordCount(); i++) {
        Object value = this.recordSet.getRecord(i).getField(this.seriesName)
            .getAsObject();

        if (!this.seriesList.contains(value))
          this.seriesList.add(value);
      }

      Object[] names = this.seriesList.toArray();

      // The identity test also covers both values being null, so two nulls compare equal before
      // either is dereferenced.
      Arrays.sort(names, new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
          if (o1 == o2)
            return 0;
          else if (o1 == null && o2 != null)
            return -1;
          else if (o1 != null && o2 == null)
            return 1;
          else
            return o1.toString().compareTo(o2.toString());
        }
      });
      this.seriesList.clear();

      for (int i = 0; i < names.length; i++) {
        this.seriesList.add(names[i]);
        this.enabledSeriesList.add(names[i]);
      }
    }
  }

  /**
   * Drawing hook called by refresh and by every mode, scheme and store action that changes what is
   * shown; empty here.
   */
  protected void build() {
  }

  /**
   * The menu order matters: the fixed entries end with schemeOptionsMenuItem, and buildSchemes and
   * every scheme lookup treat each item after it as a scheme. Each toolbar button's text is
   * cleared after setAction so only the icon shows, and modeGroup lets only one chart mode stay
   * selected.
   */
  private void buildComponents() {
    this.setLayout(new BorderLayout());

    this.mainToolBar = new JToolBar();
    this.add(this.mainToolBar, BorderLayout.NORTH);

    this.functionButton = new JButton();
    this.functionButton.setAction(this.functionAction);
    this.functionButton.setText("");
    this.mainToolBar.add(this.functionButton);

    this.functionMenu = new JPopupMenu();
    ChartPanel.installPopupMenu(this.functionButton, this.functionMenu);

    this.newMenuItem = new JMenuItem();
    this.newMenuItem.setAction(this.newAction);
    this.functionMenu.add(this.newMenuItem);

    this.functionMenu.addSeparator();

    this.saveMenuItem = new JMenuItem();
    this.saveMenuItem.setAction(this.saveAction);
    this.functionMenu.add(this.saveMenuItem);

    this.saveAsMenutem = new JMenuItem();
    this.saveAsMenutem.setAction(this.saveAsAction);
    this.functionMenu.add(this.saveAsMenutem);

    this.cancelMenuItem = new JMenuItem();
    this.cancelMenuItem.setAction(this.cancelAction);
    this.functionMenu.add(this.cancelMenuItem);

    this.functionMenu.addSeparator();

    this.deleteMenuItem = new JMenuItem();
    this.deleteMenuItem.setAction(this.deleteAction);
    this.functionMenu.add(this.deleteMenuItem);

    this.functionMenu.addSeparator();

    this.schemeOptionsMenuItem = new JCheckBoxMenuItem();
    this.schemeOptionsMenuItem.setSelected(true);
    this.schemeOptionsMenuItem.setAction(this.schemeOptionsAction);
    this.functionMenu.add(this.schemeOptionsMenuItem);

    this.mainToolBar.addSeparator();

    this.pointModeButton = new JToggleButton();
    this.pointModeButton.setAction(this.pointModeAction);
    this.pointModeButton.setText("");
    this.modeGroup.add(this.pointModeButton);
    this.mainToolBar.add(this.pointModeButton);

    this.lineModeButton = new JToggleButton();
    this.lineModeButton.setAction(this.lineModeAction);
    this.lineModeButton.setText("");
    this.modeGroup.add(this.lineModeButton);
    this.mainToolBar.add(this.lineModeButton);

    this.areaModeButton = new JToggleButton();
    this.areaModeButton.setAction(this.areaModeAction);
    this.areaModeButton.setText("");
    this.modeGroup.add(this.areaModeButton);
    this.mainToolBar.add(this.areaModeButton);

    this.barModeButton = new JToggleButton();
    this.barModeButton.setAction(this.barModeAction);
    this.barModeButton.setText("");
    this.modeGroup.add(this.barModeButton);
    this.mainToolBar.add(this.barModeButton);

    this.pieModeButton = new JToggleButton();
    this.pieModeButton.setAction(this.pieModeAction);
    this.pieModeButton.setText("");
    this.modeGroup.add(this.pieModeButton);
    this.mainToolBar.add(this.pieModeButton);

    this.meterModeButton = new JToggleButton();
    this.meterModeButton.setAction(this.meterModeAction);
    this.meterModeButton.setText("");
    this.modeGroup.add(this.meterModeButton);
    this.mainToolBar.add(this.meterModeButton);

    this.mainToolBar.addSeparator();

    this.exportButton = new JButton();
    this.exportButton.setAction(this.exportAction);
    this.exportButton.setText("");
    this.mainToolBar.add(this.exportButton);

    this.mainPane = new JSplitPane();
    // A resize weight of 1 gives all extra width to the chart side on the left, and together with
    // the zero preferred size below the options panel does not grow on its own.
    this.mainPane.setResizeWeight(1);
    this.mainPane.setOneTouchExpandable(true);
    this.add(this.mainPane, BorderLayout.CENTER);

    this.schemeOptionsPanel = new JPanel();
    this.schemeOptionsPanel.setLayout(new BorderLayout());
    this.schemeOptionsPanel.setPreferredSize(new Dimension(0, 0));
    this.mainPane.setRightComponent(this.schemeOptionsPanel);

    this.chartPanel = new JPanel();
    this.chartPanel.setLayout(new BorderLayout());
    this.mainPane.setLeftComponent(this.chartPanel);

    this.progressPanel = new JPanel();
    this.progressPanel.setLayout(new BorderLayout());
    this.add(this.progressPanel, BorderLayout.SOUTH);
  }

  private static void installPopupMenu(Component component, JPopupMenu menu) {
  }

  /**
   * Toolbar action that opens the function popup directly below the button; the icon is loaded
   * only outside design time, so a visual builder can instantiate it without the image resource.
   */
  protected class FunctionAction extends AbstractAction {
    FunctionAction() {
      super(DataModel.getDefault().getCaption("FUNCTION"),
          null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(ChartPanel.class
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/functions.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("FUNCTION"));
    }

    public void actionPerformed(ActionEvent evt) {
      functionMenu.show(functionButton, 0, functionButton.getHeight());
    }
  }

  /**
   * Ignored while the worker is busy. chartId is cleared and showStatus is called before the
   * rebuild, so Save and Delete are disabled at once. The series lists are dropped, and the layout
   * is cleared to defaults before build draws it.
   */
  protected class NewAction extends AbstractAction {
    public NewAction() {
      super(DataModel.getDefault().getCaption("NEW"),
          null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(ChartPanel.class
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/add.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("NEW"));
    }

    public void actionPerformed(ActionEvent evt) {
      if (!worker.isIdle())
        return;

      chartId = null;
      showStatus();
      seriesList = null;
      enabledSeriesList = null;
      resetBuffer();
      loadColumns();
      clearLayout();
      build();
    }
  }

  protected class SaveAction extends AbstractAction {
    public SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"),
          null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(ChartPanel.class
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/save.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("SAVE"));
    }

    /**
     * The layout is first written into a clone sent to the store and only then into the cached
     * record, so if modify throws, chartRs and the modified flag stay unchanged. An id missing
     * from chartRs makes this a no-op.
     */
    public void actionPerformed(ActionEvent evt) {
      if (!worker.isIdle())
        return;

      int index = chartRs.locate(0, "CHT_ID", chartId, 0);

      if (index < 0)
        return;

      Record record = (Record) chartRs.getRecord(index).clone();
      marshalLayout(record);
      schemeStore.modify(gridId, chartId, record);
      marshalLayout(chartRs.getRecord(index));
      modified = false;

      showStatus();
    }
  }

  protected class SaveAsAction extends AbstractAction {
    public SaveAsAction() {
      super(DataModel.getDefault().getCaption("SAVE_AS"),
          null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(ChartPanel.class
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/saveAs.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("SAVE_AS"));
    }

    /**
     * The dialog owner is the nearest enclosing Window or JInternalFrame, or the topmost container
     * if neither is found; a null result from the dialog means the user cancelled.
     */
    public void actionPerformed(ActionEvent evt) {
      if (!worker.isIdle() || schemeStore == null)
        return;

      Component owner = ChartPanel.this;

      while (!(owner instanceof Window) && !(owner instanceof JInternalFrame)
          && owner.getParent() != null) {
        owner = owner.getParent();
      }

      HashMap input = ChartSchemeSaveAsDialog.input(owner);

      if (input != null) {
        String newChartId = (String) input.get("CHT_ID");
        String newChartName = (String) input.get("CHT_NAME");
        Record newScheme = new Record(chartRs.getFormat());
        newScheme.getField("CHT_ID").setString(newChartId);
        newScheme.getField("CHT_NAME").setString(newChartName);

        // 序列化布局
        marshalLayout(newScheme);

        // 保存为新方案
        ChartPanel.schemeStore.add(gridId, newChartId, newScheme);

        // 在菜单中增加方案记录
        int index = chartRs.recordCount();

        // Keeps chartRs sorted by CHT_ID by inserting before the first id that compares greater.
        // Example: with A1, B2, C3 and the new id B1, the index is 1, giving A1, B1, B2, C3; if no
        // id is greater, the new record is appended.
        for (int i = 0; i < chartRs.recordCount(); i++) {
          if (chartRs.getRecord(i).getField("CHT_ID").getString()
              .compareTo(newChartId) > 0) {
            index = i;
            break;
          }
        }

        chartRs.insert(newScheme, index);

        // 重新构建方案菜单
        buildSchemes();

        // 加载新方案
        chartId = newChartId;
        JRadioButtonMenuItem defaultSchemeMenuItem = null;

        for (int i = functionMenu
            .getComponentIndex(schemeOptionsMenuItem) + 1; i < functionMenu
            .getComponentCount(); i++) {
          Component component = functionMenu.getComponent(i);

          if (component instanceof JRadioButtonMenuItem) {
            if (chartId.equals(((JRadioButtonMenuItem) component)
                .getActionCommand()))
              defaultSchemeMenuItem = ((JRadioButtonMenuItem) component);
          }
        }

        // chartId already equals the new id and loading is true, so the click only selects the
        // radio item, and chartMenuItemAction returns without reloading a layout that is already
        // on screen.
        if (defaultSchemeMenuItem != null) {
          try {
            loading = true;
            defaultSchemeMenuItem.doClick();
          } finally {
            loading = false;
          }
        }

        modified = false;

        showStatus();
      }
    }
  }

  protected class CancelAction extends AbstractAction {
    public CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"),
          null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(ChartPanel.class
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/cancel.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CANCEL"));
    }

    /**
     * With no scheme selected, clicking the last scheme item loads it through chartMenuItemAction,
     * and with no schemes the default layout is drawn. Otherwise the saved layout of the current
     * scheme is reloaded, discarding unsaved edits. modified is reset only afterwards, so the
     * final showStatus corrects any state shown during the click.
     */
    public void actionPerformed(ActionEvent evt) {
      if (!worker.isIdle() || schemeStore == null)
        return;

      if (chartId == null) {
        // 查找最后一个方案
        JRadioButtonMenuItem defaultSchemeMenuItem = null;

        for (int i = functionMenu
            .getComponentIndex(schemeOptionsMenuItem) + 1; i < functionMenu
            .getComponentCount(); i++) {
          Component component = functionMenu.getComponent(i);

          if (component instanceof JRadioButtonMenuItem)
            defaultSchemeMenuItem = ((JRadioButtonMenuItem) component);
        }

        if (defaultSchemeMenuItem != null)
          defaultSchemeMenuItem.doClick();
        else {
          clearLayout();
          build();
        }
      } else {
        loadLayout();
        build();
      }

      modified = false;

      showStatus();
    }
  }

  protected class DeleteAction extends AbstractAction {
    public DeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"),
          null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(ChartPanel.class
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/delete.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE"));
    }

    /**
     * The scheme is removed from the store before chartRs; if its id is not in chartRs, the method
     * returns with the menu, modified and status unchanged. After the menu is rebuilt, clicking
     * the last remaining item loads it, because its id differs from the deleted chartId.
     */
    public void actionPerformed(ActionEvent evt) {
      if (!worker.isIdle() || schemeStore == null)
        return;

      // 删除方案
      schemeStore.remove(gridId, chartId);

      // 从菜单中删除方案记录
      int index = chartRs.locate(0, "CHT_ID", chartId, 0);

      if (index < 0)
        return;

      chartRs.delete(index);

      // 重新构建方案菜单
      buildSchemes();

      modified = false;

      // 查找最后一个方案并执行主事件
      JRadioButtonMenuItem defaultSchemeMenuItem = null;

      for (int i = functionMenu
          .getComponentIndex(schemeOptionsMenuItem) + 1; i < functionMenu
          .getComponentCount(); i++) {
        Component component = functionMenu.getComponent(i);

        if (component instanceof JRadioButtonMenuItem)
          defaultSchemeMenuItem = ((JRadioButtonMenuItem) component);
      }

      if (defaultSchemeMenuItem != null)
        defaultSchemeMenuItem.doClick();
      else {
        chartId = null;
        showStatus();

        clearLayout();
        build();
      }
    }
  }

  protected class SchemeOptionsAction extends AbstractAction {
    public SchemeOptionsAction() {
      super(DataModel.getDefault().getCaption("OPTION"),
          null);
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("OPTION"));
    }

    /**
     * The checkbox has already toggled when this runs, so isSelected is the new state. The change
     * counts as an edit only under the same conditions in which showStatus enables the store
     * buttons, and never while loading.
     */
    public void actionPerformed(ActionEvent evt) {
      if (!worker.isIdle())
        return;

      setSchemeOptionsVisible(schemeOptionsMenuItem.isSelected());

      if (!loading && !modified && schemeStore != null && storable
          && gridId != null) {
        modified = true;
        showStatus();
      }
    }
  }

  protected class PointModeAction extends AbstractAction {
    PointModeAction() {
      super(ChartPanel.res.getString("CHART_POINT_MODE"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(ChartPanel.class
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/chartPoint.png")));

      this.putValue(Action.SHORT_DESCRIPTION,
          ChartPanel.res.getString("CHART_POINT_MODE"));
    }

    /**
     * The toggle is already selected, so build can read the new mode from the buttons. Unlike the
     * options action, this marks the scheme modified without checking the worker or the store.
     */
    public void actionPerformed(ActionEvent evt) {
      if (loading)
        return;

      modified = true;
      showStatus();
      build();
    }
  }

  protected class LineModeAction extends AbstractAction {
    LineModeAction() {
      super(ChartPanel.res.getString("CHART_LINE_MODE"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(ChartPanel.class
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/chartLine.png")));

      this.putValue(Action.SHORT_DESCRIPTION,
          ChartPanel.res.getString("CHART_LINE_MODE"));
    }

    /**
     * Same handling as the point mode: ignored while loading, otherwise marks an edit and redraws.
     */
    public void actionPerformed(ActionEvent evt) {
      if (loading)
        return;

      modified = true;
      showStatus();
      build();
    }
  }

  protected class AreaModeAction extends AbstractAction {
    AreaModeAction() {
      super(ChartPanel.res.getString("CHART_AREA_MODE"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(ChartPanel.class
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/chartArea.png")));

      this.putValue(Action.SHORT_DESCRIPTION,
          ChartPanel.res.getString("CHART_AREA_MODE"));
    }

    public void actionPerformed(ActionEvent evt) {
      if (loading)
        return;

      modified = true;
      showStatus();
      build();
    }
  }

  protected class BarModeAction extends AbstractAction {
    BarModeAction() {
      super(ChartPanel.res.getString("CHART_BAR_MODE"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(ChartPanel.class
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/chartBar.png")));

      this.putValue(Action.SHORT_DESCRIPTION,
          ChartPanel.res.getString("CHART_BAR_MODE"));
    }

    public void actionPerformed(ActionEvent evt) {
      if (loading)
        return;

      modified = true;
      showStatus();
      build();
    }
  }

  protected class PieModeAction extends AbstractAction {
    PieModeAction() {
      super(ChartPanel.res.getString("CHART_PIE_MODE"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(ChartPanel.class
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/chartPie.png")));

      this.putValue(Action.SHORT_DESCRIPTION,
          ChartPanel.res.getString("CHART_PIE_MODE"));
    }

    public void actionPerformed(ActionEvent evt) {
      if (loading)
        return;

      modified = true;
      showStatus();
      build();
    }
  }

  protected class MeterModeAction extends AbstractAction {
    MeterModeAction() {
      super(ChartPanel.res.getString("CHART_METER_MODE"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(ChartPanel.class
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/chartMeter.png")));

      this.putValue(Action.SHORT_DESCRIPTION,
          ChartPanel.res.getString("CHART_METER_MODE"));
    }

    /**
     * Same handling as the other mode toggles; build tells the mode apart only by which button in
     * modeGroup is selected.
     */
    public void actionPerformed(ActionEvent evt) {
      if (loading)
        return;

      modified = true;
      showStatus();
      build();
    }
  }

  protected class ExportAction extends AbstractAction {
    ExportAction() {
      super(DataModel.getDefault().getCaption("EXPORT"),
          null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(ChartPanel.class
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/export.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("EXPORT"));
    }

    /**
     * Neither the exportable flag nor the worker is checked here; disabling exportAction also
     * disables the button bound to it.
     */
    public void actionPerformed(ActionEvent evt) {
      saveToFile();
    }
  }

  private class ThisAncestorListener implements AncestorListener {
    public void ancestorAdded(AncestorEvent event) {
    }

    public void ancestorMoved(AncestorEvent event) {
    }

    /**
     * An externally bound worker is left running; only the inner worker is interrupted. If the
     * toolbar is no longer a child of this panel, as after it is floated out, its own top-level
     * window is disposed so it does not outlive the panel.
     */
    public void ancestorRemoved(AncestorEvent event) {
      if (worker == innerWorker)
        innerWorker.interrupt();

      if (mainToolBar.getParent() != ChartPanel.this) {
        Container owner = mainToolBar.getTopLevelAncestor();

        if (owner instanceof Window)
          ((Window) owner).dispose();
      }
    }
  }

  /**
   * One store shared by all panels through the static schemeStore; gridId groups schemes and chtId
   * names one of them. Records from list must have CHT_ID and CHT_NAME fields, which buildSchemes
   * and the save actions read.
   */
  public static interface SchemeStore {
    public RecordSet list(String gridId);

    public void add(String gridId, String chtId, Record scheme);

    public void modify(String gridId, String chtId, Record scheme);

    public void remove(String gridId, String chtId);
  }

  public static interface Creator {
    public ChartPanel newInstance();
  }

  /**
   * These actions are created in field initializers, which run before the constructor body, so
   * buildComponents can attach them to buttons and menu items.
   */
  protected FunctionAction functionAction = new FunctionAction();

  protected NewAction newAction = new NewAction();

  protected SaveAction saveAction = new SaveAction();

  protected SaveAsAction saveAsAction = new SaveAsAction();

  protected CancelAction cancelAction = new CancelAction();

  protected DeleteAction deleteAction = new DeleteAction();

  protected SchemeOptionsAction schemeOptionsAction = new SchemeOptionsAction();

  protected PointModeAction pointModeAction = new PointModeAction();

  protected LineModeAction lineModeAction = new LineModeAction();

  protected AreaModeAction areaModeAction = new AreaModeAction();

  protected BarModeAction barModeAction = new BarModeAction();

  protected PieModeAction pieModeAction = new PieModeAction();

  protected MeterModeAction meterModeAction = new MeterModeAction();

  protected ExportAction exportAction = new ExportAction();

  protected JButton exportButton;

  protected JPanel chartPanel;

  protected JButton functionButton;

  protected JToggleButton pieModeButton;

  protected JToggleButton barModeButton;

  protected JToggleButton areaModeButton;

  protected JToggleButton lineModeButton;

  protected JToggleButton pointModeButton;

  protected JToggleButton meterModeButton;

  protected JPanel schemeOptionsPanel;

  protected JPanel progressPanel;

  protected JSplitPane mainPane;

  protected JToolBar mainToolBar;

  protected JPopupMenu functionMenu;

  protected JMenuItem deleteMenuItem;

  protected JMenuItem newMenuItem;

  protected JMenuItem saveMenuItem;

  protected JMenuItem saveAsMenutem;

  protected JMenuItem cancelMenuItem;

  protected JCheckBoxMenuItem schemeOptionsMenuItem;

  protected ButtonGroup chartGroup = new ButtonGroup();

  protected ButtonGroup modeGroup = new ButtonGroup();

  protected static Color[] FAVORITE_COLORS = { Color.BLUE, Color.CYAN,
      Color.GREEN, Color.MAGENTA, Color.ORANGE, Color.PINK, Color.YELLOW };

  protected boolean implemented = false;

  protected boolean opened = false;

  protected boolean prepared = false;

  protected String title;

  /**
   * Private worker tied to this panel's progress area; bindWorker(null) always returns to it.
   */
  protected VisibleWireWorker innerWorker = new VisibleWireWorker();

  protected VisibleWireWorker worker = this.innerWorker;

  protected DataSet dataSet = null;

  protected HashMap<String, Object> options = null;

  protected boolean autoGenerate = true;

  protected RecordSet recordSet = null;

  /**
   * Rebuilt on each prepare from the data set's metadata, without the filtered columns.
   */
  protected RecordFormat format = new RecordFormat("@");

  protected String categoryName = null;

  protected ArrayList<String> valueNames = new ArrayList<String>();

  protected ArrayList<JLabel> valueNameLabels = new ArrayList<JLabel>();

  protected ArrayList<JButton> valueNameButtons = new ArrayList<JButton>();

  /**
   * Field whose distinct values buildSeries turns into series; null means no series.
   */
  protected String seriesName = null;

  /**
   * null means not built yet; prepare, close and NewAction reset it so the next buildSeries starts
   * over.
   */
  protected ArrayList<Object> seriesList = null;

  protected ArrayList<Object> enabledSeriesList = null;

  /**
   * True while code selects a mode or scheme programmatically; the mode actions and
   * chartMenuItemAction return at once while it is set.
   */
  protected boolean loading = false;

  protected String gridId = null;

  /**
   * null means no scheme selected; otherwise it holds the action command of one of the scheme menu
   * items.
   */
  protected String chartId = null;

  /**
   * Scheme records for the current gridId, kept in step with the store by the save, save-as and
   * delete actions.
   */
  protected RecordSet chartRs = null;

  /**
   * Set by mode and option edits and cleared by save, save-as, cancel and delete; showStatus uses
   * it to choose between New and the Save/Cancel pair.
   */
  protected boolean modified = false;

  /**
   * Copied from the static defaults when the panel is built, so changing a default later affects
   * only panels created afterwards.
   */
  protected boolean exportable = ChartPanel.defaultExportable;

  protected boolean storable = ChartPanel.defaultStorable;

  /**
   * Switches to the clicked scheme unless loading, the command is empty, or it is the current
   * scheme. showStatus runs before the hooks so the buttons match the new id, and modified keeps
   * its value.
   */
  protected ActionListener chartMenuItemAction = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      if (loading)
        return;

      String actionCommand = e.getActionCommand();

      if (actionCommand == null || actionCommand.length() == 0)
        return;

      if (chartId != null && actionCommand.equals(chartId))
        return;

      chartId = actionCommand;
      showStatus();
      loadColumns();
      loadLayout();
      build();
    }
  };

  /**
   * Bundle named after this class's package plus ".Res"; a missing bundle fails class
   * initialization with MissingResourceException.
   */
  protected static ResourceBundle res;

  public static boolean defaultExportable = true;

  public static boolean defaultStorable = true;

  public static Creator defaultCreator;

  /**
   * While null, prepare lists no schemes, showStatus disables every store action, and Save As,
   * Cancel and Delete return at once.
   */
  public static SchemeStore schemeStore = null;

  static {
    // The bundle is loaded before any instance exists, since every mode action's constructor reads
    // captions from it.
    ChartPanel.res = ResourceBundle.getBundle(new StringBuilder().append(
        ChartPanel.class.getPackage().getName()).append(".Res").toString());
    ChartPanel.defaultCreator = new Creator() {
      public ChartPanel newInstance() {
        return new ChartPanel();
      }
    };
  }
}
