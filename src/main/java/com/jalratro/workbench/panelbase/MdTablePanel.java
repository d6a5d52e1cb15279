/*
 * Shows a Swing panel whose toolbar holds an export button and a function button that opens a
 * popup menu for managing saved layout schemes (records keyed by MDA_ID) of one grid. Schemes are
 * stored through the static schemeStore. prepare reads GRID_ID and MDA_ID from the options, lists
 * that grid's schemes into radio items below the scheme-options check item, selects the matching
 * item, and then calls loadLayout and showStatus. refresh calls build only after prepare was given
 * a non-null DataSet. The New, Save, Save As, Cancel and Delete actions change modelId, modified
 * and the cached record set mdaRs, and showStatus derives from these which actions are enabled.
 * The layout hooks (build, loadLayout, clearLayout, marshalLayout, resetBuffer, saveToFile) have
 * empty bodies here and are protected, so subclasses can override them.
 */
package com.jalratro.workbench.panelbase;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.VisibleWireWorker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class MdTablePanel extends JPanel {
  /**
   * Storage contract for schemes of one grid; list must return records with string fields MDA_ID
   * and MDA_NAME, because buildSchemes and SaveAsAction read them by those names.
   */
  public interface SchemeStore {
        public RecordSet list(String gridId);

        public void add(String gridId, String mdaId, Record scheme);

        public void modify(String gridId, String mdaId,
                                       Record scheme);

        public void remove(String gridId, String mdaId);
  }

  /**
   * Delegates to the static defaultCreator, so replacing defaultCreator changes what every later
   * call returns.
   */
  public static MdTablePanel newInstance() {
        return defaultCreator.newInstance();
  }

  public boolean isImplemented() {
    // The field starts false and nothing in this class sets it.
    return implemented;
  }

  /**
   * Hook run by refresh, by the scheme menu listener and by the New, Cancel and Delete actions.
   */
  protected void build() {
  }

  protected void saveToFile() {
  }

  protected void resetBuffer() {
  }

  /**
   * Enablement rules; export is never touched here. Example: store set, storable, gridId "G1",
   * modelId "A", modified false gives New on, Save off, Save As on, Cancel off, Delete on.
   */
  protected void showStatus() {
    if (schemeStore == null || !storable || gridId == null) {
      newAction.setEnabled(false);
      saveAction.setEnabled(false);
      saveAsAction.setEnabled(false);
      cancelAction.setEnabled(false);
      deleteAction.setEnabled(false);
    }
    else {
      newAction.setEnabled(!modified);
      // Save needs an existing scheme id; an unsaved layout (modelId null) can only be stored
      // through Save As.
      saveAction.setEnabled(modified && modelId != null);
      saveAsAction.setEnabled(true);
      cancelAction.setEnabled(modified);
      deleteAction.setEnabled(modelId != null);
    }
  }

  /**
   * Without a store or a grid id, mdaRs becomes null, and buildSchemes then clears modelId.
   */
  protected void loadSchemes() {
    if (schemeStore != null && gridId != null) {
      mdaRs = schemeStore.list(gridId);
    }
    else {
      mdaRs = null;
    }
    buildSchemes();
  }

  protected void buildSchemes() {
    // Restores the caller's loading value rather than false, so a caller that set loading keeps
    // it.
    boolean oldLoading = loading;
    loading = true;
    try {
      int idx = functionMenu.getComponentIndex(schemeOptionsMenuItem);
      // Removes every item after the scheme-options item, going from last to first so the
      // remaining indexes stay valid; the separator added below is removed too. Radio items are
      // first taken out of modeGroup so the group holds no detached items.
      for (int i = functionMenu.getComponentCount() - 1; i > idx; --i) {
        Component com = functionMenu.getComponent(i);
        if (com instanceof JRadioButtonMenuItem) {
          modeGroup.remove((JRadioButtonMenuItem)com);
        }
        functionMenu.remove(i);
      }
      if (mdaRs != null && mdaRs.recordCount() > 0) {
        functionMenu.addSeparator();
        for (int i = 0; i < mdaRs.recordCount(); ++i) {
          Record mda = mdaRs.getRecord(i);
          JRadioButtonMenuItem mi = new JRadioButtonMenuItem();
          // Label is "[id]name", e.g. id "A1" and name "Sales" give "[A1]Sales"; the action
          // command holds only the id, which prepare, the listener and the actions compare
          // against.
          mi.setText( (new StringBuilder()).append('[').append(mda.getField("MDA_ID").
              getString()).append(']').append(mda.getField("MDA_NAME").getString()).toString());
          mi.addActionListener(mdaMenuItemAction);
          mi.setActionCommand(mda.getField("MDA_ID").getString());
          modeGroup.add(mi);
          functionMenu.add(mi);
        }
      }
      else {
        // With no schemes listed, no menu item can represent modelId, so it is dropped.
        modelId = null;
      }
    }
    finally {
      loading = oldLoading;
    }
  }

  protected void loadLayout() {
  }

  protected void clearLayout() {
  }

  protected void marshalLayout(Record mda) {
  }

  public MdTablePanel() {
    // initLayout must run before attachDesktop, which receives the progress panel, toolbar and
    // main panel it creates.
    addAncestorListener(new ThisAncestorListener());
    initLayout();
    title = res.getString("PIVOT_ANALYZER");
    innerWorker.attachDesktop(title,
                            3,
                            progressPanel, new Component[] {
                            mainToolBar, mainPanel
    });
    // Export starts disabled; setExportable(true) does not enable it again.
    exportAction.setEnabled(false);
  }

  public String getTitle() {
    return title;
  }

  public JToolBar getToolBar() {
    return mainToolBar;
  }

  public VisibleWireWorker getWorker() {
    return worker;
  }

  /**
   * Passing null falls back to the internal worker; ancestorRemoved interrupts only that internal
   * worker.
   */
  public void bindWorker(VisibleWireWorker worker) {
    if (worker == null) {
      this.worker = innerWorker;
    }
    else {
      this.worker = worker;
    }
  }

  /**
   * build runs only if dataSet is non-null, since prepare sets prepared from it.
   */
  public void run(DataSet dataSet, HashMap<String,Object> options) {
    prepare(dataSet, options);
    refresh();
  }

  public void refresh() {
    if (prepared) {
      build();
      opened = true;
    }
  }

  /**
   * Empty GRID_ID or MDA_ID strings are treated like absent ones. The order matters: schemes must
   * be listed before the MDA_ID can be matched against the menu items.
   */
  public void prepare(final DataSet dataSet, HashMap<String,Object> options) {
    this.dataSet = dataSet;
    this.options = options;
    if (this.options != null) {
      gridId = (String)this.options.get("GRID_ID");
      modelId = (String)this.options.get("MDA_ID");
      if (gridId != null && gridId.length() == 0) {
        gridId = null;
      }
      if (modelId != null && modelId.length() == 0) {
        modelId = null;
      }
    }
    else {
      gridId = null;
      modelId = null;
    }
    loadSchemes();
    resetBuffer();
    JRadioButtonMenuItem mi = null;
    if (modelId != null) {
      for (int i = functionMenu.getComponentIndex(schemeOptionsMenuItem) + 1 ;
           i < functionMenu.getComponentCount(); ++i) {
        Component com = functionMenu.getComponent(i);
        if (com instanceof JRadioButtonMenuItem &&
            modelId.equals( ( (JRadioButtonMenuItem) com).getActionCommand())) {
          mi = (JRadioButtonMenuItem) com;
        }
      }
      // An MDA_ID absent from the listed schemes is discarded, so Save and Delete stay off for it.
      if (mi == null) {
        modelId = null;
      }
    }
    if (mi != null) {
      // Selecting under loading keeps mdaMenuItemAction from calling build; loadLayout is called
      // directly afterwards instead.
      loading = true;
      try {
        mi.setSelected(true);
      }
      finally {
        loading = false;
      }
    }
    loadLayout();
    showStatus();
    // Called from reset with a null DataSet, this leaves prepared false, so refresh does nothing
    // until the next prepare with data.
    prepared = dataSet != null;
    opened = false;
  }

  public boolean isPrepared() {
    return prepared;
  }

  public void close() {
    resetBuffer();
    opened = false;
  }

  public boolean isOpen() {
    return opened;
  }

  /**
   * Besides closing, clears grid and scheme ids and empties the scheme items from the menu.
   */
  public void reset() {
    close();
    prepare(null, null);
  }

  public boolean isSchemeOptionsVisible() {
    // Reports true whatever the check item's state.
    return true;
  }

  public void setSchemeOptionsVisible(boolean schemeOptionsVisible) {
    if (schemeOptionsMenuItem.isSelected() != schemeOptionsVisible) {
      schemeOptionsMenuItem.setSelected(schemeOptionsVisible);
    }
  }

  public boolean isExportable() {
    return exportable;
  }

  public void setExportable(boolean exportable) {
    // Turning export off disables the action; turning it on leaves the action as it is.
    this.exportable = exportable;
    if (!this.exportable) {
      exportAction.setEnabled(false);
    }
  }

  public boolean isStorable() {
    return storable;
  }

  public void setStorable(boolean storable) {
    // Turning storage off disables all five scheme actions; turning it on enables nothing until
    // the next showStatus.
    this.storable = storable;
    if (!this.storable) {
      newAction.setEnabled(false);
      saveAction.setEnabled(false);
      saveAsAction.setEnabled(false);
      cancelAction.setEnabled(false);
      deleteAction.setEnabled(false);
    }
  }

  private void initLayout() {
    setLayout(new BorderLayout(0, 0));
    // Toolbar name comes from the TOOL_BAR_OF caption pattern with the panel title as argument.
    mainToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
                                                    getCaption("TOOL_BAR_OF"),
        res.getString("PIVOT_ANALYZER")));
    add(mainToolBar, BorderLayout.NORTH);

    functionButton = new javax.swing.JButton();
    functionButton.setAction(functionAction);
    // setAction copies the action name as button text; clearing it afterwards leaves the button
    // showing only the icon.
    functionButton.setText("");
    mainToolBar.add(functionButton);

    functionMenu = new javax.swing.JPopupMenu();
    bindPopupMenu(functionButton, functionMenu);

    newMenuItem = new javax.swing.JMenuItem();
    newMenuItem.setAction(newAction);
    functionMenu.add(newMenuItem);

    functionMenu.addSeparator();

    saveMenuItem = new javax.swing.JMenuItem();
    saveMenuItem.setAction(saveAction);
    functionMenu.add(saveMenuItem);

    saveAsMenutem = new JMenuItem();
    saveAsMenutem.setAction(saveAsAction);
    functionMenu.add(saveAsMenutem);

    cancelMenuItem = new JMenuItem();
    cancelMenuItem.setAction(cancelAction);
    functionMenu.add(cancelMenuItem);

    functionMenu.addSeparator();

    deleteMenuItem = new JMenuItem();
    deleteMenuItem.setAction(deleteAction);
    functionMenu.add(deleteMenuItem);

    functionMenu.addSeparator();

    // The scheme-options item is the last fixed menu entry; its index is the boundary below which
    // buildSchemes, prepare and the actions look for scheme radio items.
    schemeOptionsMenuItem = new JCheckBoxMenuItem();
    schemeOptionsMenuItem.setSelected(true);
    schemeOptionsMenuItem.setAction(schemeOptionsAction);
    functionMenu.add(schemeOptionsMenuItem);

    mainToolBar.addSeparator();

    exportButton = new JButton();
    exportButton.setAction(exportAction);
    exportButton.setText("");
    mainToolBar.add(exportButton);

    mainPanel = new JPanel();
    add(mainPanel, BorderLayout.CENTER);

    progressPanel = new JPanel();
    progressPanel.setLayout(new BorderLayout());
    add(progressPanel, BorderLayout.SOUTH);
  }

  /**
   * Has an empty body; the menu opens through FunctionAction instead.
   */
  private static void bindPopupMenu(Component c, final JPopupMenu p) {
  }

  /**
   * Field initializers run before the constructor body, so these actions exist when initLayout
   * attaches them.
   */
  protected FunctionAction functionAction = new FunctionAction();
  protected NewAction newAction = new NewAction();
  protected SaveAction saveAction = new SaveAction();
  protected SaveAsAction saveAsAction = new SaveAsAction();
  protected CancelAction cancelAction = new CancelAction();
  protected DeleteAction deleteAction = new DeleteAction();
  protected SchemeOptionsAction schemeOptionsAction = new SchemeOptionsAction();
  protected ExportAction exportAction = new ExportAction();

  protected JToolBar mainToolBar;
  protected JButton functionButton;
  protected JButton exportButton;
  protected JPanel mainPanel;
  protected JPanel progressPanel;
  protected JPopupMenu functionMenu;
  protected JMenuItem deleteMenuItem;
  protected JMenuItem newMenuItem;
  protected JMenuItem saveMenuItem;
  protected JMenuItem saveAsMenutem;
  protected JMenuItem cancelMenuItem;
  protected JCheckBoxMenuItem schemeOptionsMenuItem;

  /**
   * Keeps at most one scheme radio item selected; buildSchemes adds and removes its members.
   */
  protected ButtonGroup modeGroup = new ButtonGroup();
  protected boolean implemented = false;
  protected boolean opened = false;
  protected boolean prepared = false;
  protected VisibleWireWorker innerWorker = new VisibleWireWorker();
  protected VisibleWireWorker worker = innerWorker;
  protected String title;
  protected DataSet dataSet = null;
  protected HashMap<String,Object> options = null;
  /**
   * While true, mdaMenuItemAction ignores events, so items can be selected without reloading a
   * layout.
   */
  protected boolean loading = false;
  protected String gridId = null;
  /**
   * Id of the current scheme, or null for a layout not tied to a stored scheme.
   */
  protected String modelId = null;
  /**
   * Cached scheme list; Save As and Delete edit it in place to match the store instead of listing
   * again.
   */
  protected RecordSet mdaRs = null;
  /**
   * Set to true in this class only by SchemeOptionsAction; Save, Save As, Cancel and Delete clear
   * it.
   */
  protected boolean modified = false;
  /**
   * Copied from the static defaults when each instance is created; later changes to the defaults
   * affect only newer panels.
   */
  protected boolean exportable = defaultExportable;
  protected boolean storable = defaultStorable;

  public interface Creator {
    MdTablePanel newInstance();
  }

  public static Creator defaultCreator = new Creator() {
    public MdTablePanel newInstance() {
      return new MdTablePanel();
    }
  };
  public static boolean defaultExportable = true;
  public static boolean defaultStorable = true;
  /**
   * Loads the bundle named after this class's package plus ".Res".
   */
  protected static ResourceBundle res = ResourceBundle.getBundle(MdTablePanel.class.getPackage().getName() + ".Res");
  protected ActionListener mdaMenuItemAction = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      // Skips events caused by programmatic selection, and clicks on the scheme that is already
      // current.
      if (loading) {
        return;
      }
      String mdaId = e.getActionCommand();
      if (mdaId != null && mdaId.length() != 0) {
        if (modelId != null && mdaId.equals(modelId)) {
          return;
        }
        modelId = mdaId;
        // Status is updated before the new layout is loaded and built.
        showStatus();
        loadLayout();
        build();
      }
    }
  };

  private class ThisAncestorListener implements AncestorListener {
    public void ancestorAdded(AncestorEvent event) {
    }

    public void ancestorRemoved(AncestorEvent event) {
      // A worker bound from outside is left running; only the internal one is interrupted.
      if (worker == innerWorker) {
        innerWorker.interrupt();
      }
      // If the toolbar has been moved out of this panel, the window now holding it is disposed
      // along with the panel.
      if (mainToolBar.getParent() != MdTablePanel.this) {
        Container ancestor = mainToolBar.getTopLevelAncestor();
        if (ancestor instanceof Window) {
          ( (Window) ancestor).dispose();
        }
      }
    }

    public void ancestorMoved(AncestorEvent event) {
    }
  }

  protected class FunctionAction extends AbstractAction {
    FunctionAction() {
      super(DataModel.getDefault().getCaption("FUNCTION"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(MdTablePanel.class.getClassLoader().
                               getResource(
            "com/jalratro/workbench/resources/buttons/functions.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("FUNCTION"));
    }

    public void actionPerformed(ActionEvent e) {
      // Opens the menu directly below the function button.
      functionMenu.show(functionButton, 0, functionButton.getHeight());
    }
  }

  protected class NewAction extends AbstractAction {
    public NewAction() {
      super(DataModel.getDefault().getCaption("NEW"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(MdTablePanel.class.getClassLoader().
                               getResource(
            "com/jalratro/workbench/resources/buttons/add.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
    }

    public void actionPerformed(ActionEvent e) {
      // Ignored while the worker is busy; the same guard is in the other scheme actions.
      if (!worker.isIdle()) {
        return;
      }
      // Clearing modelId turns Save and Delete off in showStatus; modified is left unchanged.
      modelId = null;
      resetBuffer();
      clearLayout();
      build();
      showStatus();
    }
  }

  protected class SchemeOptionsAction extends AbstractAction {
    public SchemeOptionsAction() {
      super(DataModel.getDefault().getCaption("OPTION"), null);
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("OPTION"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!worker.isIdle()) {
        return;
      }
      setSchemeOptionsVisible(schemeOptionsMenuItem.isSelected());
      // The first change of the option, while scheme storage is possible, marks the layout as
      // modified.
      if (!loading && !modified && schemeStore != null && storable && gridId != null) {
        modified = true;
        showStatus();
      }
    }
  }

  protected class CancelAction extends AbstractAction {
    public CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(MdTablePanel.class.getClassLoader().
                               getResource(
            "com/jalratro/workbench/resources/buttons/cancel.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CANCEL"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!worker.isIdle() || schemeStore == null) {
        return;
      }
      // With no current scheme, the loop keeps the last radio item; clicking it fires
      // mdaMenuItemAction, which loads that scheme. With no items, the layout is cleared and
      // rebuilt.
      if (modelId == null) {
        JRadioButtonMenuItem mi = null;
        for (int i = functionMenu.getComponentIndex(schemeOptionsMenuItem) + 1;
            i < functionMenu.getComponentCount(); ++i) {
          Component com = functionMenu.getComponent(i);
          if (com instanceof JRadioButtonMenuItem) {
            mi = (JRadioButtonMenuItem)com;
          }
        }
        if(mi != null)mi.doClick();
        else {
          clearLayout();
          build();
        }
      }
      else {
        // Reloads the stored layout of the current scheme, dropping unsaved changes.
        loadLayout();
        build();
      }
      modified = false;
      showStatus();
    }
  }

  protected class SaveAction extends AbstractAction {
    public SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(MdTablePanel.class.getClassLoader().
                               getResource(
            "com/jalratro/workbench/resources/buttons/save.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!worker.isIdle()) {
        return;
      }
      // A current id missing from mdaRs returns early with modified unchanged.
      int recno = mdaRs.locate(0, "MDA_ID", modelId, 0);
      if (recno < 0) {
        return;
      }
      // Fills a clone first, so the cached record is updated only after modify returns; if modify
      // throws, mdaRs keeps its old values.
      Record mda = (Record)mdaRs.getRecord(recno).clone();
      marshalLayout(mda);
      schemeStore.modify(gridId, modelId, mda);
      marshalLayout(mdaRs.getRecord(recno));
      modified = false;
      showStatus();
    }
  }

  protected class SaveAsAction extends AbstractAction {
    public SaveAsAction() {
      super(DataModel.getDefault().getCaption("SAVE_AS"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(MdTablePanel.class.getClassLoader().
                               getResource(
            "com/jalratro/workbench/resources/buttons/saveAs.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("SAVE_AS"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!worker.isIdle() || schemeStore == null) {
        return;
      }
      String mdaId;
      String mdaName;
      Component tmp = MdTablePanel.this;
      while(!(tmp instanceof Window) && !(tmp instanceof JInternalFrame) && tmp.getParent() != null)tmp = tmp.getParent();
      HashMap m = MdTableSchemeSaveAsDialog.input(tmp);
      // A null result means the dialog gave no input, so nothing is stored.
      if (m != null) {
        mdaId = (String)m.get("MDA_ID");
        mdaName = (String)m.get("MDA_NAME");
      }
      else {
        return;
      }
      Record mda = new Record(mdaRs.getFormat());
      mda.getField("MDA_ID").setString(mdaId);
      mda.getField("MDA_NAME").setString(mdaName);
      marshalLayout(mda);
      schemeStore.add(gridId, mdaId, mda);
      // Inserts before the first id greater than the new one, keeping an ascending list in order:
      // ids A, C, E plus D gives index 2 and A, C, D, E. With no greater id, or an equal one, the
      // record goes after it or at the end.
      int idx = mdaRs.recordCount();
      for (int i = 0; i < mdaRs.recordCount(); ++i) {
        Record tmpMda = mdaRs.getRecord(i);
        if (tmpMda.getField("MDA_ID").getString().compareTo(mdaId) > 0) {
          idx = i;
          break;
        }
      }
      mdaRs.insert(mda, idx);
      buildSchemes();
      modelId = mdaId;
      JRadioButtonMenuItem mi = null;
      for (int i = functionMenu.getComponentIndex(schemeOptionsMenuItem) + 1;
          i < functionMenu.getComponentCount(); ++i) {
        Component com = functionMenu.getComponent(i);
        if (com instanceof JRadioButtonMenuItem && mdaId.equals( ( (JRadioButtonMenuItem) com).getActionCommand())) {
          mi = (JRadioButtonMenuItem)com;
        }
      }
      if (mi != null) {
        // Under loading the click only selects the new item; the layout is not reloaded, since the
        // current layout is the one just saved.
        loading = true;
        try {
          mi.doClick();
        }
        finally {
          loading = false;
        }
      }
      modified = false;
      showStatus();
    }
  }

  protected class DeleteAction extends AbstractAction {
    public DeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(MdTablePanel.class.getClassLoader().
                               getResource(
                                   "com/jalratro/workbench/resources/buttons/delete.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!worker.isIdle() || schemeStore == null) {
        return;
      }
      // The store is told to remove before the cache is checked; if the id is missing from mdaRs,
      // the menu is not rebuilt.
      schemeStore.remove(gridId, modelId);
      int recno = mdaRs.locate(0, "MDA_ID", modelId, 0);
      if (recno < 0) {
        return;
      }
      mdaRs.delete(recno);
      // An empty list after deletion makes buildSchemes set modelId to null.
      buildSchemes();
      modified = false;
      JRadioButtonMenuItem mi = null;
      for (int i = functionMenu.getComponentIndex(schemeOptionsMenuItem) + 1;
          i < functionMenu.getComponentCount(); ++i) {
        Component com = functionMenu.getComponent(i);
        if (com instanceof JRadioButtonMenuItem) {
          mi = (JRadioButtonMenuItem)com;
        }
      }
      // The last remaining item is clicked; its id differs from the deleted modelId, so the
      // listener loads that scheme. Without items, the layout is cleared.
      if(mi != null)mi.doClick();
      else {
        modelId = null;
        showStatus();
        clearLayout();
        build();
      }
    }
  }

  protected class ExportAction extends AbstractAction {
    ExportAction() {
      super(DataModel.getDefault().getCaption("EXPORT"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(MdTablePanel.class.getClassLoader().
                               getResource(
                                   "com/jalratro/workbench/resources/buttons/export.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("EXPORT"));
    }

    public void actionPerformed(ActionEvent e) {
      // Export work is left entirely to the saveToFile hook.
      saveToFile();
    }
  }

  /**
   * Shared by every panel instance; while null, showStatus disables the scheme actions and Cancel,
   * Save As and Delete return early.
   */
  public static SchemeStore schemeStore = null;
}
