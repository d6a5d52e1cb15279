package com.jalratro.workbench.analysis.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.ContainerHelper;
import com.jalratro.workbench.clientutil.EntityDisplayer;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.ChartPanel;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.panelbase.MdTablePanel;
import com.jalratro.workbench.panelbase.ParameterListPanel;
import com.jalratro.workbench.panelbase.SortListPanel;
import com.jalratro.workbench.panelbase.SumListPanel;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.InternalFrameEvent;

public class ModelAnalyzerFrame extends FunctionFrame {

    /**
     * Closing goes through an INTERNAL_FRAME_CLOSING event rather than disposing directly, so the
     * frame's closing listeners and default close handling still apply.
     */
    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            // The icon is loaded from the class path only at run time; in a visual designer the
            // resource lookup is skipped.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource("com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    private class NewAction extends AbstractAction {
        public NewAction() {
            super(DataModel.getDefault().getCaption("NEW"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource("com/jalratro/workbench/resources/buttons/add.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("NEW"));
        }

        public void actionPerformed(ActionEvent e) {
            // While the wire worker is busy with a request, the action is ignored.
            if (!wireWorker.isIdle()) {
                return;
            }

            // Moves the templet selection back to the first entry. Nothing changes when it is
            // already selected or when the list is empty.
            if (templetComboBox.getSelectedIndex() != 0 &&
                templetComboBox.getModel().getSize() > 0) {
                templetComboBox.setSelectedIndex(0);
            }
        }
    }

    private class ExportAction extends AbstractAction {
        public ExportAction() {
            super(DataModel.getDefault().getCaption("EXPORT"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource(
                        "com/jalratro/workbench/resources/buttons/export.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("EXPORT"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // The result table writes its current contents to a file chosen through the table.
            dataTable.saveToFile();
        }
    }

    private class PrintAction extends AbstractAction {
        /**
         * Printing is delegated to this listener; while it is null the action does nothing.
         */
        private ActionListener printListener = null;

        public PrintAction() {
            super(DataModel.getDefault().getCaption("PRINT"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource("com/jalratro/workbench/resources/buttons/print.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("PRINT"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            if (printListener != null) {
                printListener.actionPerformed(e);
            }
        }
    }

    private class ViewAction extends AbstractAction {
        public ViewAction() {
            super(DataModel.getDefault().getCaption("VIEW"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource(
                        "com/jalratro/workbench/resources/buttons/view.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("VIEW"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // The view menu opens just below the button, aligned with its left edge.
            viewPopupMenu.show(viewButton, 0, viewButton.getHeight());
        }
    }

    private class DesignModeAction extends AbstractAction {
        public DesignModeAction() {
            super(DataModel.getDefault().getCaption("DESIGN_MODE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource(
                        "com/jalratro/workbench/resources/buttons/design.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("DESIGN_MODE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // Design mode is detail mode switched off.
            setDetailMode(false);
        }
    }

    /**
     * The resource bundle is looked up as "<this package>.Res".
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(
            ModelAnalyzerFrame.class.getPackage().getName() + ".Res");

    private JToggleButton chartModeButton;
    private StorageDataSet analyzerDataSet;
    private StorageDataSet entityDataSet;
    private StorageDataSet modelDataSet;
    private StorageDataSet fieldSet;
    private StorageDataSet conditionDataSet;
    private StorageDataSet filterDataSet;
    private StorageDataSet bindingDataSet;
    private StorageDataSet rowFieldDataSet;
    private StorageDataSet columnFieldDataSet;
    private StorageDataSet sumFieldDataSet;
    private StorageDataSet sortDataSet;
    private StorageDataSet parameterDataSet;
    private StorageDataSet templetDataSet;
    private StorageDataSet linkDataSet;
    private StorageDataSet ownerDataSet;
    private StorageDataSet typeDataSet;
    private JButton addRowFieldButton;
    private JButton removeRowFieldButton;
    private JButton addColumnFieldButton;
    private JButton removeColumnFieldButton;
    private JButton addSumFieldButton;
    private JButton removeSumFieldButton;
    private JButton moveUpButton;
    private JButton moveDownButton;
    private JButton addDetailFieldButton;
    private JButton removeDetailFieldButton;
    private JButton clearFieldsButton;
    private JdbTable fieldTable;
    private TableScrollPane fieldScrollPane;
    private JButton rowFieldButton;
    private JToolBar rowFieldToolBar;
    private JPanel rowFieldPanel;
    private JdbTable rowFieldTable;
    private TableScrollPane rowFieldScrollPane;
    private JButton columnFieldButton;
    private JToolBar columnFieldToolBar;
    private JPanel columnFieldPanel;
    private JSplitPane rowColumnSplitPane;
    private JdbTable columnFieldTable;
    private TableScrollPane columnFieldScrollPane;
    private JButton sumFieldButton;
    private JToolBar sumFieldToolBar;
    private JPanel sumFieldPanel;
    private JdbTable sumFieldTable;
    private JButton sumFieldEditButton;
    private TableScrollPane sumFieldScrollPane;
    private JButton detailFieldButton;
    private JToolBar detailFieldToolBar;
    private JPanel detailFieldPanel;
    private JdbTable detailFieldTable;
    private TableScrollPane detailFieldScrollPane;
    private JSplitPane fieldSplitPane;
    private JSplitPane layoutSplitPane;
    private JSplitPane designSplitPane;
    private JdbTextArea conditionTextArea;
    private JScrollPane conditionScrollPane;
    private JPanel templetPanel;
    private JdbTextField numberField;
    private JLabel numberLabel;
    private JdbComboBox typeComboBox;
    private JLabel typeLabel;
    private JdbComboBox modelComboBox;
    private JLabel modelLabel;
    private JdbComboBox ownerComboBox;
    private JLabel ownerLabel;
    private JdbTextField nameField;
    private JLabel nameLabel;
    private JdbTextField entityField;
    private JLabel entityLabel;
    private JdbTextField sourceField;
    private JLabel sourceLabel;
    private JCheckBox systemCheckBox;
    private JdbTextField createdByField;
    private JLabel createdByLabel;
    private JdbTextField createdTimeField;
    private JLabel createdTimeLabel;
    private JdbButton selectEntityButton;
    private JdbTextField entityNameField;
    private JPanel propertyPanel;
    private JLabel modifiedByLabel;
    private JdbTextField modifiedByField;
    private JLabel modifiedTimeLabel;
    private JdbTextField modifiedTimeField;
    private JLabel dataSourceLabel;
    private JdbComboBox dataSourceComboBox;
    private JLabel remarkLabel;
    private ButtonGroup modeButtonGroup = new ButtonGroup();
    private JToggleButton designModeButton;
    private JButton newButton;
    private JButton saveButton;
    private JButton cancelButton;
    private JButton deleteButton;
    private JPanel designPanel;
    private JPanel layoutPanel;
    private ConditionTreePanel conditionTreePanel;
    private ConditionTreePanel filterTreePanel;
    private JTabbedPane designTabbedPane;
    private JPanel conditionPanel;
    private JPanel filterPanel;
    private JPanel sortPanel;
    private JComboBox templetComboBox;
    private JLabel templetLabel;
    private JToggleButton runModeButton;
    private JCheckBoxMenuItem showConditionMenuItem;
    private SortListPanel sortListPanel;
    private ConditionTreePanel bindingTreePanel;
    private JSplitPane conditionSplitPane;
    private JPanel runPanel;
    private JSplitPane runSplitPane;
    private JCheckBoxMenuItem showParameterMenuItem;
    private JCheckBoxMenuItem showSumMenuItem;
    private JPopupMenu viewPopupMenu;
    private JPanel sumPanel;
    private SumListPanel sumListPanel;
    private ParameterListPanel parameterListPanel;
    private JPanel parameterPanel;
    private JdbTable dataTable;
    private TableScrollPane dataScrollPane;
    private JPanel dataPanel;
    private JCheckBox limitRowsCheckBox;
    private JSpinner maxRowsSpinner;
    private JLabel maxRowsLabel;
    private JPanel resultPanel;
    private JButton viewButton;
    private JButton refreshButton;
    private JButton exportButton;
    private JToggleButton mdTableModeButton;
    private JToggleButton tableModeButton;
    private JButton printButton;
    private JButton closeButton;
    private JPanel toolBarPanel;
    private JToolBar runToolBar;
    private JPanel viewPanel;
    private MdTablePanel mdTablePanel;
    private ChartPanel chartPanel;
    private JLabel linkLabel;
    private JdbComboBox linkComboBox;
    private JLabel linkDataColumnsLabel;
    private JdbTextField linkDataColumnsField;
    private JLabel linkDisplayFormulaLabel;
    private JdbTextField linkDisplayFormulaField;
    private final ButtonGroup viewModeGroup = new ButtonGroup();

    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    private boolean firstOpen = true;
    private boolean busy = false;
    private boolean allowSaveNew = false;
    private boolean canDefineSystemTemplet = false;
    private boolean exporting = false;
    private int currentRow = 0;
    private int defaultMaxRows = 1000;
    private int mandatoryMaxRows = 0;
    private int maxRows = 0;
    private String modelId;
    private String atpType;
    private String templetName = "";
    private String analyzerId;
    private String chartId;
    private StorageDataSet chartDataSet;
    private TdDataSet spreadedDataSet;
    private RecordSet modelRecordSet;
    private RecordSet fieldRecords;
    private RecordSet entityRecordSet;
    private RecordSet fieldRecordSet;
    private RecordSet templetRecordSet;
    private RecordSet linkRecords;
    private ArrayList<JMenuItem> menuItems = new ArrayList<JMenuItem>();
    private Component[] designPanels = null;
    private Component[] expressionComponents = null;
    private Component[] chartComponents = null;
    private HashMap<JToolBar, Container> toolBarParents =
            new HashMap<JToolBar, Container>();
    private Record currentRecord = null;
    private boolean detailMode = false;
    private boolean dirty = false;
    private boolean closing = false;
    /**
     * Sorts by LINE_NUM under the index name "IDX$". The descending flags array has one element,
     * left false, so the order is ascending.
     */
    private SortDescriptor fieldSortDescriptor = new SortDescriptor(
            "IDX$",
            new String[] {"LINE_NUM"}, new boolean[1],
            Locale.getDefault().toString(), 0);
    /**
     * Same LINE_NUM ascending order as fieldSortDescriptor, kept as a separate instance for the
     * row fields.
     */
    private SortDescriptor rowSort = new SortDescriptor(
            "IDX$",
            new String[] {"LINE_NUM"}, new boolean[1],
            Locale.getDefault().toString(), 0);
    /**
     * Same LINE_NUM ascending order, kept as a separate instance for the column fields.
     */
    private SortDescriptor columnSort = new SortDescriptor(
            "IDX$",
            new String[] {"LINE_NUM"}, new boolean[1],
            Locale.getDefault().toString(), 0);

    private CloseAction closeAction = new CloseAction();
    private RefreshAction refreshAction = new RefreshAction();
    private TableModeAction tableModeAction = new TableModeAction();
    private MdTableModeAction mdTableModeAction = new MdTableModeAction();
    private ChartModeAction chartModeAction = new ChartModeAction();
    private ExportAction exportAction = new ExportAction();
    private PrintAction printAction = new PrintAction();
    private ViewAction viewAction = new ViewAction();
    private NewAction newAction = new NewAction();
    private SaveAction saveAction = new SaveAction();
    private SaveAsAction saveAsAction = new SaveAsAction();
    private CancelAction cancelAction = new CancelAction();
    private DeleteAction deleteAction = new DeleteAction();
    private RunModeAction runModeAction = new RunModeAction();
    private DesignModeAction designModeAction = new DesignModeAction();

    /**
     * Opens the entity linked to a popup menu item, using the current row of the result table. The
     * menu item's name is the OBJ_ID looked up in linkRecords. Any missing piece (no links, empty
     * result, unknown link, blank key or formula, unresolvable column) makes it do nothing.
     */
    private ActionListener menuItemListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (linkRecords == null) {
                return;
            }

            DataSet ds = dataTable.getDataSet();

            // An empty data set has no current row to read the binding values from.
            if (ds.isEmpty()) {
                return;
            }

            String objId = ((JMenuItem)e.getSource()).getName();
            int link = linkRecords.locate(0, "OBJ_ID", objId, 0);

            if (link < 0) {
                return;
            }

            Record linkRecord = linkRecords.getRecord(link);
            String dataColumns = linkRecord.getField("KEY_FLDS").getString().
                                 trim();
            // Only the text before the first "=" in KEY_FLDS is used as the column list. For
            // "A;B=X;Y" that is "A;B". A value starting with "=" leaves it empty, and the check
            // below returns.
            if (dataColumns.length() > 0) {
                dataColumns = dataColumns.split("=")[0];
            }
            String displayFormula = linkRecord.getField("DSP_FML").getString().
                                    trim();

            if (dataColumns.length() == 0 || displayFormula.length() == 0) {
                return;
            }

            // Get binding values
            String[] columns = dataColumns.split(";");
            boolean ok = true;
            Object[] bindingValues = new Object[columns.length];
            Variant v = new Variant();
            DataRow row = new DataRow(fieldSet, "EXPRESSION");

            for (int i = 0; i < columns.length; i++) {
                row.setString("EXPRESSION", columns[i]);

                if (!fieldSet.locate(row, 32)) {
                    ok = false;
                    break;
                }

                String fldId = fieldSet.getString("FLD_ID");

                // The field may be defined in the model but not present in the current result set,
                // so the column is checked before reading.
                if (ds.hasColumn(fldId) == null) {
                    ok = false;
                    break;
                }

                ds.getVariant(fldId, v);
                bindingValues[i] = v.getAsObject();
            }

            if (!ok) {
                return;
            }

            // The display formula has the form "name?key=value|key=value". For example,
            // "Order?mode=view|tab=2" gives the name "Order" and the parameters {mode=view,
            // tab=2}. Without '?', the whole formula is the name.
            int q = displayFormula.indexOf('?');
            String name0 = (q >= 0 ? displayFormula.substring(0, q) :
                            displayFormula);
            HashMap<String, String> parameters = new HashMap<String, String>();

            // A trailing '?' with nothing after it adds no parameters.
            if (q >= 0 && q < (displayFormula.length() - 1)) {
                String[] values = displayFormula.substring(q + 1).split("\\|");

                for (String value: values) {
                    String[] parts = value.split("=");

                    // A pair without "=" is dropped. For "a=b=c" only "b" is kept as the value,
                    // because split yields three parts and only the second is used.
                    if (parts.length >= 2) {
                        parameters.put(parts[0], parts[1]);
                    }
                }
            }

            // A single key value is passed on its own rather than as a one-element array; two or
            // more are passed as an Object[].
            EntityDisplayer.defaultDisplayer.display(Workbench.workArea, name0,
                    parameters,
                    (Object)(bindingValues.length > 1 ? bindingValues :
                             bindingValues[0]));
        }
    };

    /**
     * Builds the frame and rearranges its toolbars. The steps run in order: each later step relies
     * on the component positions set by the earlier ones.
     */
    public ModelAnalyzerFrame() {
        setBounds(0, 0, 600, 400);
        try {
            jbInit();
        } catch (Exception e) {
            System.out.println(e);
        }
        pack();
        // Export is enabled according to whether the result table supports exporting, and this is
        // evaluated once here.
        exportAction.setEnabled(dataTable.isExportable());
        // A zero minimum size lets the containing layout shrink these panels fully instead of
        // being held open by their preferred content.
        mdTablePanel.setMinimumSize(new Dimension(0, 0));
        chartPanel.setMinimumSize(new Dimension(0, 0));

        // Each toolbar's original parent is recorded before any items are moved. Only toolbars
        // already under the root pane at this point are included.
        ArrayList toolBars = new ArrayList();
        ContainerHelper.listComponents(getRootPane(), toolBars, JToolBar.class);
        for (Component toolBar : (ArrayList<Component>) toolBars) {
            toolBarParents.put((JToolBar) toolBar, toolBar.getParent());
        }

        viewModeGroup.add(tableModeButton);
        viewModeGroup.add(mdTableModeButton);
        viewModeGroup.add(chartModeButton);
        mdTableModeAction.setEnabled(mdTablePanel.isImplemented());
        chartModeAction.setEnabled(chartPanel.isImplemented());

        // The run toolbar items from exportButton through limitRowsCheckBox, both inclusive, are
        // captured as one group. For example, indexes 3 to 7 give 5 components. exportButton must
        // come before limitRowsCheckBox in runToolBar for the size to be positive.
        int firstIndex = runToolBar.getComponentIndex(exportButton);
        int lastIndex = runToolBar.getComponentIndex(limitRowsCheckBox);
        designPanels = new Component[lastIndex - firstIndex + 1];
        for (int i = firstIndex; i <= lastIndex; i++) {
            designPanels[i - firstIndex] = runToolBar.getComponent(i);
        }

        // Move the drilldown and chart toolbar items into the run toolbar, hidden
        JToolBar mdToolBar = mdTablePanel.getToolBar();
        mdTablePanel.remove(mdToolBar);
        // The items are copied into an array first. Removing them while walking the toolbar by
        // index would shift the remaining indexes and skip items.
        expressionComponents = new Component[mdToolBar.getComponentCount()];
        for (int i = 0; i < mdToolBar.getComponentCount(); i++) {
            expressionComponents[i] = mdToolBar.getComponent(i);
        }
        for (Component component : expressionComponents) {
            component.setVisible(false);
            mdToolBar.remove(component);
            // Pre-incrementing lastIndex inserts each item directly after the previous one, so the
            // moved items keep their order and follow limitRowsCheckBox. The chart items below
            // continue from the same lastIndex, so they land after the drilldown items.
            runToolBar.add(component, ++lastIndex);
        }

        JToolBar chartToolBar = chartPanel.getToolBar();
        chartPanel.remove(chartToolBar);
        chartComponents = new Component[chartToolBar.getComponentCount()];
        for (int i = 0; i < chartToolBar.getComponentCount(); i++) {
            chartComponents[i] = chartToolBar.getComponent(i);
        }
        for (Component component : chartComponents) {
            component.setVisible(false);
            chartToolBar.remove(component);
            runToolBar.add(component, ++lastIndex);
        }

        // Runs after all three view buttons are in viewModeGroup and the toolbar items are moved,
        // so the initial table mode is selected through the normal button path.
        tableModeButton.doClick();

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these shortcuts work while focus is in any
        // component inside the frame, not only on the frame itself.
        InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK), "REFRESH");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK), "NEW");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), "SAVE");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK), "CANCEL");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK), "DELETE");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK), "PRINT");
        ActionMap actionMap = getActionMap();
        actionMap.put("REFRESH", refreshAction);
        actionMap.put("NEW", newAction);
        actionMap.put("SAVE", saveAction);
        actionMap.put("CANCEL", cancelAction);
        actionMap.put("DELETE", deleteAction);
        actionMap.put("PRINT", printAction);
    }
}
