/*
 * Places units into a chosen unit hierarchy. A tree on the left shows the hierarchy's structure,
 * and a table on the right lists units that can be added under the selected node. On open, a
 * background worker fetches the hierarchy list and code tables and checks permission, and the hook
 * fills the combo box. Choosing a hierarchy runs refresh, which builds the tree or, when the
 * branch is empty, shows the unit list so a top-level unit can be picked. Selecting a node fetches
 * its unrecruited units, while recruit and exclude call the remote service and then patch the tree
 * locally. Every remote call goes through the one shared wireWorker, and the loading flag mutes
 * tree-selection reactions while hooks rebuild the tree or table.
 */
package com.jalratro.workbench.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.intf.SysUnit;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class SysUnitHierarchyRecruitFrame extends FunctionFrame {
	private FindAction findAction = new FindAction();
	private FindNextAction findNextAction = new FindNextAction();
	private DismissAction dismissAction = new DismissAction();
	private RecruiteAction recruitAction = new RecruiteAction();
	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	/**
	 * Receives the hierarchy records from fetchData in applyData; the combo box itself is filled
	 * from the raw record set.
	 */
	private StorageDataSet hierarchySet;
	/**
	 * Pick-list source for RECRUITABLE_DESC in allUnitSet, loaded from the BOOLEAN code table.
	 */
	private StorageDataSet recruitableSet;
	/**
	 * Pick-list source for UNIT_TYPE_DESC in unrecruitedSet, loaded from the UNIT_TYPE code table.
	 */
	private StorageDataSet unitTypeSet;
	/**
	 * Units that can be placed under the currently selected tree node; the table shows this set
	 * whenever the tree has rows.
	 */
	private StorageDataSet unrecruitedSet;
	/**
	 * Unit list shown when the hierarchy is empty or a top-level unit was excluded; its current
	 * row becomes a new top-level node on recruit.
	 */
	private StorageDataSet allUnitSet;
	/**
	 * Pick-list source for UNIT_STATUS_DESC in allUnitSet.
	 */
	private StorageDataSet unitStatusSet;
	private JButton recruitButton;
	private JPanel recruitButtonPanel;
	private JdbTable unrecruitedTable;
	private TableScrollPane tableScrollPane;
	private JButton excludeButton;
	private JPanel buttonPanel;
	private JTree structureTree;
	private JPanel statusHolderPanel;
	private JPanel statusPanel;
	private JPanel rightPanel;
	private JPanel leftPanel;
	private JSplitPane splitPane;
	private JTextField hierarchyNameField;
	private JLabel hierarchyNameLabel;
	private JComboBox hierarchyComboBox;
	private JLabel hierarchyIdLabel;
	private JPanel infoPanel;
	private JPanel selectableListPanel;
	private JPanel structurePanel;
	private JScrollPane treeScrollPane;
	private JButton refreshButton;
	private JButton closeButton;
	private JToolBar toolBar;
	private JButton findButton;
	private JButton findNextButton;
	private JPanel spacerPanel;

	/**
	 * One background runner for the whole frame; each action installs its own worker and hook on
	 * it before calling start, and each hook first clears itself with setHook(null).
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Set by checkPermission inside the open worker; when false, the open hook closes the frame
	 * instead of enabling the actions.
	 */
	private boolean permitted = false;
	/**
	 * Maps unit id to tree node so buildTree can find a record's parent; the synthetic root sits
	 * under id 0, and exclude removes the ids of a removed subtree.
	 */
	private HashMap<BigDecimal, DefaultMutableTreeNode> nodesById = new HashMap<BigDecimal, DefaultMutableTreeNode>();
	/**
	 * Hierarchy id to hierarchy name, filled in applyData and read by the combo listener to fill
	 * the read-only name field.
	 */
	private HashMap<String, String> hierarchyNames = new HashMap<String, String>();
	/**
	 * True while a hook rebuilds the tree or table, or while the selection worker's remote call
	 * runs; the tree-selection listener returns at once while it is set, so programmatic selection
	 * changes do not start another fetch.
	 */
	private boolean loading = false;

	/**
	 * Recomputes the enabled state of the actions each time unrecruitedSet finishes loading.
	 */
	private class DataSetLoadListener implements LoadListener {

		@Override
		public void dataLoaded(LoadEvent e) {
			showStatus();
		}
	}

	/**
	 * Bundle named Res in this class's package; supplies the exclude confirmation prompt.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(SysUnitHierarchyRecruitFrame.class.getPackage().getName()
					+ ".Res");

	/**
	 * Builds the components, then replaces the tree model so the tree shows nothing until refresh
	 * builds a real one.
	 */
	public SysUnitHierarchyRecruitFrame() {
		this.setBounds(0, 0, 500, 375);
		this.setIconifiable(true);
		this.setClosable(true);
		this.setResizable(true);
		this.setMaximizable(true);
		this.addInternalFrameListener(new ThisInternalFrameListener());
		
		initComponents();
		
		// A null root gives the tree zero rows, which showStatus reads as an empty hierarchy.
		structureTree.setModel(new DefaultTreeModel(null, true));
		
		this.pack();
	}
	
	/**
	 * Creates the data sets with their column layouts, then lays out the content pane in four grid
	 * rows: tool bar, info panel, split pane and status panel. Only the split pane row has weight,
	 * so it takes all extra space when the frame grows.
	 */
	private void initComponents() {
		hierarchySet = new StorageDataSet();
		unitTypeSet = new StorageDataSet();
		recruitableSet = new StorageDataSet();
		unitStatusSet = new StorageDataSet();

		unrecruitedSet = new StorageDataSet();
		unrecruitedSet.addLoadListener(new DataSetLoadListener());
		// Columns bind by "TABLE.COLUMN" model names; UNIT_ID and UNIT_TYPE stay hidden but are
		// still read by the recruit and selection code.
		Column c1 = new Column();
		c1.setModel("SYS_UNIT.UNIT_ID"); //$NON-NLS-1$
		c1.setVisible(0);
		Column c2 = new Column();
		c2.setModel("SYS_UNIT.UNIT_CODE"); //$NON-NLS-1$
		Column c3 = new Column();
		c3.setModel("SYS_UNIT.UNIT_NAME"); //$NON-NLS-1$
		Column c4 = new Column();
		c4.setModel("SYS_UNIT.INPUT_CODE"); //$NON-NLS-1$
		Column c5 = new Column();
		c5.setModel("SYS_UNIT_CLSF.UNIT_TYPE"); //$NON-NLS-1$
		c5.setVisible(0);
		Column c6 = new Column();
		c6.setModel("SYS_CODE_DESC.UNIT_TYPE_DESC"); //$NON-NLS-1$
		// The row's UNIT_TYPE value is matched against CODE in unitTypeSet, and the matching
		// DESCRIPTION fills this column.
		c6.setPickList(new PickListDescriptor(this.unitTypeSet, new String[] {
				"CODE" }, new String[] { "DESCRIPTION" }, new String[] { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"UNIT_TYPE" }, "DESCRIPTION", true)); //$NON-NLS-1$ //$NON-NLS-2$
		this.unrecruitedSet.setColumns(new Column[] { c1, c2, c3, c4, c5, c6 });
		// Opened empty right away so the table bound to it later has a live data set before any
		// load arrives.
		this.unrecruitedSet.open();

		allUnitSet = new StorageDataSet();
		Column c31 = new Column();
		c31.setModel("SYS_UNIT.UNIT_ID"); //$NON-NLS-1$
		c31.setVisible(0);
		Column c32 = new Column();
		c32.setModel("SYS_UNIT.UNIT_CODE"); //$NON-NLS-1$
		Column c33 = new Column();
		c33.setModel("SYS_UNIT.UNIT_NAME"); //$NON-NLS-1$
		Column c34 = new Column();
		c34.setModel("SYS_UNIT.INPUT_CODE"); //$NON-NLS-1$
		Column c35 = new Column();
		c35.setModel("SYS_UNIT.UNIT_STATUS"); //$NON-NLS-1$
		c35.setVisible(0);
		Column c36 = new Column();
		c36.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC"); //$NON-NLS-1$
		c36.setPickList(new PickListDescriptor(this.unitStatusSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				new String[] { "UNIT_STATUS" }, "DESCRIPTION", true)); //$NON-NLS-1$ //$NON-NLS-2$
		Column c37 = new Column();
		c37.setModel("SYS_UNIT.RECRUITABLE"); //$NON-NLS-1$
		c37.setVisible(0);
		Column c38 = new Column();
		c38.setModel("SYS_CODE_DESC.RECRUITABLE_DESC"); //$NON-NLS-1$
		c38.setPickList(new PickListDescriptor(this.recruitableSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				new String[] { "RECRUITABLE" }, "DESCRIPTION", true)); //$NON-NLS-1$ //$NON-NLS-2$
		// The array order fixes the column order, so the recruitable columns come before the
		// status description even though the status column was declared first.
		this.allUnitSet.setColumns(new Column[] { c31, c32, c33, c34, c35, c37,
				c38, c36 });
		this.allUnitSet.open();

		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"RECRUITMENT_OF"), DataModel.getDefault().getCaption( //$NON-NLS-1$
				"SYS_UNIT_HIER"))); //$NON-NLS-1$
		// Closing is routed through internalFrameClosing in ThisInternalFrameListener, which
		// interrupts the worker before disposing the frame.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		GridBagLayout layout;
		layout = new GridBagLayout();
		this.getContentPane().setLayout(layout);
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR")); //$NON-NLS-1$
		this.getContentPane().add(
				toolBar,
				new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Text is cleared after setAction so the tool bar button shows only the action's icon,
		// with the caption left as its tooltip.
		closeButton.setText(""); //$NON-NLS-1$
		toolBar.add(closeButton);
		toolBar.addSeparator();
		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText(""); //$NON-NLS-1$
		toolBar.add(refreshButton);
		infoPanel = new JPanel();
		GridBagLayout infoPanelLayout = new GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel gaps around the id label and combo at columns 1–2 and the
		// name label and field at columns 4–5.
		int[] infoPanelLayoutColumnWidths = new int[7];
		infoPanelLayoutColumnWidths[0] = 5;
		infoPanelLayoutColumnWidths[3] = 5;
		infoPanelLayoutColumnWidths[6] = 5;
		infoPanelLayout.columnWidths = infoPanelLayoutColumnWidths;
		int[] infoPanelLayoutRowHeights = new int[2];
		infoPanelLayoutRowHeights[1] = 5;
		infoPanelLayout.rowHeights = infoPanelLayoutRowHeights;
		infoPanel.setLayout(infoPanelLayout);
		infoPanel
				.setBorder(new TitledBorder(
						null,
						DataModel.getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null)); //$NON-NLS-1$
		this.getContentPane().add(
				infoPanel,
				new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		hierarchyIdLabel = new JLabel();
		hierarchyIdLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT_HIER.UNIT_HIER_ID")); //$NON-NLS-1$
		infoPanel.add(
				hierarchyIdLabel,
				new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		hierarchyComboBox = new JComboBox();
		hierarchyComboBox.addItemListener(new HierarchyComboItemListener());
		// Ten 'A' characters fix the combo width, whatever the lengths of the hierarchy ids.
		hierarchyComboBox
				.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		infoPanel.add(
				hierarchyComboBox,
				new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		hierarchyNameLabel = new JLabel();
		hierarchyNameLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT_HIER.UNIT_HIER_NAME")); //$NON-NLS-1$
		infoPanel.add(
				hierarchyNameLabel,
				new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		hierarchyNameField = new JTextField();
		hierarchyNameField.setColumns(15);
		hierarchyNameField.setEditable(false);
		// Weight 2.0 lets the name field take the info panel's spare width.
		infoPanel.add(
				hierarchyNameField,
				new GridBagConstraints(5, 0, 1, 1, 2.0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		splitPane = new JSplitPane();
		splitPane.setOneTouchExpandable(true);
		splitPane.setResizeWeight(0.5);
		this.getContentPane().add(
				splitPane,
				new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		leftPanel = new JPanel();
		leftPanel.setLayout(new BorderLayout());
		splitPane.setLeftComponent(leftPanel);
		buttonPanel = new JPanel();
		GridBagLayout buttonPanelLayout = new GridBagLayout();
		// Gap columns 0, 2, 4 and 6 separate find at column 1 and next at column 3; the weighted
		// spacer at column 4 pushes the exclude button at column 5 to the right edge.
		int[] buttonPanelLayoutColumnWidths = new int[7];
		buttonPanelLayoutColumnWidths[0] = 5;
		buttonPanelLayoutColumnWidths[2] = 5;
		buttonPanelLayoutColumnWidths[4] = 5;
		buttonPanelLayoutColumnWidths[6] = 5;
		buttonPanelLayout.columnWidths = buttonPanelLayoutColumnWidths;
		int[] buttonPanelLayoutRowHeights = new int[3];
		buttonPanelLayoutRowHeights[0] = 5;
		buttonPanelLayoutRowHeights[2] = 5;
		buttonPanelLayout.rowHeights = buttonPanelLayoutRowHeights;
		buttonPanel.setLayout(buttonPanelLayout);
		leftPanel.add(buttonPanel, BorderLayout.SOUTH);
		findButton = new JButton();
		findButton.setAction(findAction);
		buttonPanel.add(
				findButton,
				new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		findNextButton = new JButton();
		findNextButton.setAction(findNextAction);
		buttonPanel.add(
				findNextButton,
				new GridBagConstraints(3, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		spacerPanel = new JPanel();
		buttonPanel.add(
				spacerPanel,
				new GridBagConstraints(4, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		excludeButton = new JButton();
		excludeButton.setText(DataModel.getDefault().getCaption("EXCLUDE")); //$NON-NLS-1$
		// setAction replaces the button text with the action's name, which is the same EXCLUDE
		// caption.
		excludeButton.setAction(dismissAction);
		buttonPanel.add(
				excludeButton,
				new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		structurePanel = new JPanel();
		structurePanel
				.setBorder(new TitledBorder(
						null,
						DataModel.getDefault().getCaption("STRUCTURE"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null)); //$NON-NLS-1$
		structurePanel.setLayout(new BorderLayout());
		leftPanel.add(structurePanel);
		treeScrollPane = new JScrollPane();
		structurePanel.add(treeScrollPane);
		structureTree = new JTree();
		structureTree.addTreeSelectionListener(new StructureTreeTreeSelectionListener());
		// The root is a synthetic node captioned SYS_UNIT_HIER with id 0, so first-level units
		// appear as the top rows.
		structureTree.setRootVisible(false);
		structureTree.setVisibleRowCount(20);
		// The tree pane is made square, with each side equal to the height of 20 visible rows.
		treeScrollPane.setPreferredSize(new Dimension(structureTree
				.getPreferredScrollableViewportSize().height, structureTree
				.getPreferredScrollableViewportSize().height));
		treeScrollPane.setViewportView(structureTree);
		rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		splitPane.setRightComponent(rightPanel);
		recruitButtonPanel = new JPanel();
		FlowLayout recruitButtonPanelLayout = new FlowLayout();
		recruitButtonPanelLayout.setAlignment(FlowLayout.RIGHT);
		recruitButtonPanel.setLayout(recruitButtonPanelLayout);
		rightPanel.add(recruitButtonPanel, BorderLayout.SOUTH);
		recruitButton = new JButton();
		recruitButton.setText(DataModel.getDefault().getCaption("RECRUIT")); //$NON-NLS-1$
		recruitButton.setAction(recruitAction);
		recruitButtonPanel.add(recruitButton);
		selectableListPanel = new JPanel();
		selectableListPanel
				.setBorder(new TitledBorder(
						null,
						DataModel.getDefault().getCaption("SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null)); //$NON-NLS-1$
		selectableListPanel.setLayout(new BorderLayout());
		rightPanel.add(selectableListPanel);
		tableScrollPane = new TableScrollPane();
		selectableListPanel.add(tableScrollPane);
		unrecruitedTable = new JdbTable();
		unrecruitedTable.setName("unrecruitedTable"); //$NON-NLS-1$
		unrecruitedTable.setDataSet(unrecruitedSet);
		unrecruitedTable.setEditable(false);
		tableScrollPane.setViewportView(unrecruitedTable);
		// The table pane is sized from its row height: 15 rows wide by 20 rows high.
		tableScrollPane.setPreferredSize(new Dimension(
				unrecruitedTable.getRowHeight() * 15,
				unrecruitedTable.getRowHeight() * 20));
		statusPanel = new JPanel();
		statusPanel.setLayout(new BorderLayout());
		this.getContentPane().add(
				statusPanel,
				new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		statusHolderPanel = new JPanel();
		statusHolderPanel.setLayout(new BorderLayout());
		statusPanel.add(statusHolderPanel);
	}

	/**
	 * Runs on the worker thread. It returns four record sets in a fixed order that applyData reads
	 * by index: hierarchies, then the UNIT_TYPE, BOOLEAN and UNIT_STATUS code tables.
	 */
	private Object fetchData() throws Exception {
		ConditionTree filter = new ConditionTree();
		HashMap<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("filter", filter); //$NON-NLS-1$

		VariantHolder recordSet = new VariantHolder();
		// The holder is seeded with an empty TransientRecordSet, and the result is read back from
		// its value after the call.
		recordSet.value = new TransientRecordSet();
		VariantHolder errorMessage = new VariantHolder();
		SysUnitHierarchy sysUnitHierarchy = (SysUnitHierarchy) new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(SysUnitHierarchy.class);
		// A false return becomes a RemoteException carrying the server's message, which fails the
		// open worker.
		if (!sysUnitHierarchy.list(ctx, recordSet, errorMessage)) {
			throw new RemoteException((String) errorMessage.value);
		}

		RecordSet[] result = new RecordSet[4];
		result[0] = (RecordSet) recordSet.value;
		result[1] = SysCodeHelper.getRecordSet("UNIT_TYPE"); //$NON-NLS-1$  
		result[2] = SysCodeHelper.getRecordSet("BOOLEAN"); //$NON-NLS-1$  
		result[3] = SysCodeHelper.getRecordSet("UNIT_STATUS"); //$NON-NLS-1$ 
		return result;
	}

	/**
	 * Runs in the open hook. It loads the four data sets, fills the combo with CodeValues that use
	 * the id as both code and text, and rebuilds hierarchyNames. It then chooses the initial
	 * selection, and that selection is what starts the first refresh.
	 */
	private void applyData(Object wo) throws Exception {
		RecordSet recordSet = ((RecordSet[]) wo)[0];
		RecordSet unitTypeSet = ((RecordSet[]) wo)[1];
		RecordSet booleanSet = ((RecordSet[]) wo)[2];
		RecordSet unitStatusSet = ((RecordSet[]) wo)[3];
		DataSetHelper.loadFromRecordSet(this.hierarchySet, recordSet);
		DataSetHelper.loadFromRecordSet(this.unitTypeSet, unitTypeSet);
		DataSetHelper.loadFromRecordSet(this.recruitableSet, booleanSet);
		DataSetHelper.loadFromRecordSet(this.unitStatusSet, unitStatusSet);
		Vector<CodeValue> hierarchyVector = new Vector<CodeValue>();
		this.hierarchyNames.clear();
		String defaultHierarchyId = SysParameterHelper
				.getValue("DEFAULT_UNIT_HIERARCHY_ID").trim(); //$NON-NLS-1$
		int count = recordSet.recordCount();
		for (int i = 0; i < count; i++) {
			hierarchyVector.add(new CodeValue(recordSet.getRecord(i).getField(
					"UNIT_HIER_ID").getString(), recordSet.getRecord(i) //$NON-NLS-1$
					.getField("UNIT_HIER_ID").getString())); //$NON-NLS-1$
			this.hierarchyNames.put(recordSet.getRecord(i).getField(
					"UNIT_HIER_ID").getString(), recordSet.getRecord(i) //$NON-NLS-1$
					.getField("UNIT_HIER_NAME").getString()); //$NON-NLS-1$
		}
		this.hierarchyComboBox.setModel(new DefaultComboBoxModel<CodeValue>(
				hierarchyVector));
		// With exactly one hierarchy, the new model already has index 0 selected, so selecting 0
		// again would fire nothing. Clearing to -1 first, later on the event thread, makes the
		// combo fire SELECTED and run refresh.
		if (count > 0) {
			if (count == 1) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						hierarchyComboBox.setSelectedIndex(-1);
						hierarchyComboBox.setSelectedIndex(0);
					}
				});
			} else if (defaultHierarchyId != null
					&& defaultHierarchyId.trim().length() > 0) {
				this.hierarchyComboBox.getModel().setSelectedItem(
						new CodeValue(defaultHierarchyId, defaultHierarchyId));
			}
		} else {
			// With no hierarchies there is no selection and no refresh, so the action states are
			// set here from the empty tree.
			this.showStatus();
		}
	}

	/**
	 * Called in the open worker after fetchData. The message holder is discarded, and only the
	 * boolean result is kept for the open hook.
	 */
	private void checkPermission() throws Exception {
		VariantHolder message = new VariantHolder();
		this.permitted = SysUserPaHelper.validate(null,
				"SYS_UNIT_HIERARCHY_RECRUIT", Global.UNKNOWN_ID, message); //$NON-NLS-1$
	}

	/**
	 * Builds "[code] name-input" labels, for example A01, Sales and XS giving "[A01] Sales-XS", or
	 * "[A01] Sales" when the input code is empty. FindAction parses these brackets and the dash
	 * back out.
	 */
	private String buildNodeLabel(String unitCode, String unitName,
			String inputCode) {
		String label;
		if (inputCode.length() > 0)
			label = "[" + unitCode + "] " + unitName + "-" + inputCode; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		else
			label = "[" + unitCode + "] " + unitName; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return label;
	}

	/**
	 * Rebuilds the whole tree from branch records. Rows of one unit must be adjacent, and a parent
	 * must appear before its children, because parents are found in nodesById as the loop
	 * proceeds. A null record set leaves only the hidden root, so the tree has zero rows.
	 */
	private void buildTree(RecordSet recordSet) {
		this.nodesById.clear();
		DefaultMutableTreeNode rootNode;
		NodeInfo nodeInfo = new NodeInfo();
		// The root is registered under id 0, so a record whose HIERARCHY path ends in 0 attaches
		// directly to it.
		nodeInfo.unitId = new BigDecimal(0);
		nodeInfo.text = DataModel.getDefault().getCaption("SYS_UNIT_HIER"); //$NON-NLS-1$
		rootNode = new DefaultMutableTreeNode(nodeInfo, true);
		this.nodesById.put(nodeInfo.unitId, rootNode);
		this.structureTree.setModel(new DefaultTreeModel(rootNode, true));
		boolean isFirst = true;
		if (recordSet != null) {
			DefaultMutableTreeNode parentNode = rootNode;
			BigDecimal unitId;
			String hierarchy;
			String unitCode;
			String unitName;
			String unitType;
			String inputCode;
			for (int i = 0; i < recordSet.recordCount(); i++) {
				unitId = recordSet.getRecord(i).getField("UNIT_ID").getNumber(); //$NON-NLS-1$
				hierarchy = recordSet.getRecord(i).getField("HIERARCHY") //$NON-NLS-1$
						.getString();
				unitCode = recordSet.getRecord(i).getField("UNIT_CODE") //$NON-NLS-1$
						.getString();
				unitName = recordSet.getRecord(i).getField("UNIT_NAME") //$NON-NLS-1$
						.getString();
				unitType = recordSet.getRecord(i).getField("UNIT_TYPE") //$NON-NLS-1$
						.getString();
				inputCode = recordSet.getRecord(i).getField("INPUT_CODE") //$NON-NLS-1$
						.getString();
				nodeInfo = new NodeInfo();
				nodeInfo.unitId = unitId;
				nodeInfo.text = buildNodeLabel(unitCode, unitName, inputCode);
				nodeInfo.unitTypes.add(unitType);
				// Adjacent rows with the same UNIT_ID fold into one node that collects every
				// UNIT_TYPE. For example, rows (7,T1), (7,T2), (8,T1) give node 7 with types [T1,
				// T2] and then node 8; advancing i here makes the outer loop resume after the
				// group.
				while (i + 1 < recordSet.recordCount()
						&& recordSet.getRecord(i + 1).getField("UNIT_ID") //$NON-NLS-1$
								.getNumber().equals(unitId)) {
					i++;
					nodeInfo.unitTypes.add(recordSet.getRecord(i)
							.getField("UNIT_TYPE").getString()); //$NON-NLS-1$
				}

				// The first unit is placed under the root without reading its HIERARCHY value.
				if (isFirst) {
					parentNode = rootNode;
					isFirst = false;
				} else {
					// HIERARCHY holds "|"-separated ids, and the last one is the parent: "1|4|7"
					// gives parent 7. When no node exists yet for that id, the whole folded unit
					// is skipped.
					String[] hierIds = hierarchy.split("\\|"); //$NON-NLS-1$
					parentNode = this.nodesById.get(new BigDecimal(
							hierIds[hierIds.length - 1]));
					if (parentNode == null)
						continue;
					this.structureTree.expandPath(new TreePath(parentNode
							.getPath()));
				}

				DefaultMutableTreeNode node = new DefaultMutableTreeNode(
						nodeInfo, true);
				parentNode.insert(node, parentNode.getChildCount());
				this.nodesById.put(nodeInfo.unitId, node);
			}
			
			((DefaultTreeModel) this.structureTree.getModel()).reload();
			// getRowCount grows as rows expand, so this single pass reaches and expands every
			// level of the tree.
			for (int i = 0; i < this.structureTree.getRowCount(); i++) {
				this.structureTree.expandRow(i);
			}
		}
	}

	/**
	 * Derives the action states from the data. Recruit ends enabled when unrecruitedSet has rows
	 * or the tree has no rows, where a top-level unit is recruited from allUnitSet. Exclude, find
	 * and find-next need at least one tree row.
	 */
	protected void showStatus() {
		// Hooks and the load listener call this; calls off the event thread are ignored so Swing
		// state is changed only on the event thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			return;
		}
		boolean notEmpty = !this.unrecruitedSet.isEmpty();
		boolean notEmptyTree = this.structureTree.getRowCount() > 0;
		this.recruitAction.setEnabled(!notEmpty);
		this.dismissAction.setEnabled(!notEmptyTree);
		this.recruitAction.setEnabled(notEmpty);
		this.dismissAction.setEnabled(notEmptyTree);
		if (this.structureTree.getRowCount() <= 0) {
			this.recruitAction.setEnabled(false);
			this.recruitAction.setEnabled(true);
		}
		boolean notEmptyHier = this.structureTree.getRowCount() > 0;
		this.findAction.setEnabled(notEmptyHier);
		this.findNextAction.setEnabled(notEmptyHier);
	}

	/**
	 * Appends a new node labelled by buildNodeLabel as the last child of parentNode, then reloads
	 * only that node's subtree in the model.
	 */
	private DefaultMutableTreeNode addNode(DefaultMutableTreeNode parentNode,
			BigDecimal unitId, String unitCode, String unitName,
			String inputCode, ArrayList<Record> recordList) {
		NodeInfo nodeInfo = new NodeInfo();
		nodeInfo.unitId = unitId;
		nodeInfo.text = buildNodeLabel(unitCode, unitName, inputCode);
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(nodeInfo, true);
		parentNode.insert(node, parentNode.getChildCount());
		((DefaultTreeModel) this.structureTree.getModel()).reload(parentNode);
		return node;
	}

	/**
	 * Collects the node and then its descendants, depth-first, into nodeList; exclude uses this to
	 * drop a removed subtree's ids from nodesById.
	 */
	private void collectNodes(DefaultMutableTreeNode node,
			ArrayList<DefaultMutableTreeNode> nodeList) {
		nodeList.add(node);
		for (int i = 0; i < node.getChildCount(); i++) {
			collectNodes((DefaultMutableTreeNode) node.getChildAt(i), nodeList);
		}
	}

	/**
	 * User object for each tree node. toString returns the label, which JTree renders and
	 * FindAction parses; buildTree fills unitTypes.
	 */
	private class NodeInfo {
		private BigDecimal unitId;
		private String text;
		private ArrayList<String> unitTypes = new ArrayList<String>();

		@Override
		public String toString() {
			return this.text;
		}
	}

	/**
	 * On each new selection, fetches the units not yet recruited under that node for the current
	 * hierarchy and replaces the contents of unrecruitedSet.
	 */
	private class StructureTreeTreeSelectionListener implements
			TreeSelectionListener {

		@Override
		public void valueChanged(TreeSelectionEvent e) {
			if (loading)
				return;
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) structureTree
					.getLastSelectedPathComponent();
			if (node == null)
				return;
			// Captured as final so the worker thread reads the node's unit id after the listener
			// returns.
			final NodeInfo info = (NodeInfo) node.getUserObject();
			wireWorker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					// Set on the worker thread for the length of the remote call, so selections
					// made meanwhile do not start another fetch.
					loading = true;
					try {
						VariantHolder recordSet = new VariantHolder();
						recordSet.value = new TransientRecordSet();
						VariantHolder errorMessage = new VariantHolder();
						SysUnitHierarchy sysUnitHierarchy = (SysUnitHierarchy) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(SysUnitHierarchy.class);
						if (!sysUnitHierarchy
								.listUnrecruited(
										(String) ((CodeValue) hierarchyComboBox
												.getSelectedItem()).code,
										info.unitId, recordSet, errorMessage)) {
							throw new RemoteException((String) errorMessage.value);
						}
						return (RecordSet) recordSet.value;
					} finally {
						loading = false;
					}
				}
			});

			wireWorker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object wo) {
					wireWorker.setHook(null);
					loading = true;
					try {
						RecordSet recordSet = (RecordSet) wo;
						// The table may still be showing allUnitSet after an empty hierarchy or a
						// top-level exclude, so it is switched back here.
						if (unrecruitedTable.getDataSet() != unrecruitedSet)
							unrecruitedTable.setDataSet(unrecruitedSet);
						// Empty, load, post and mergeChanges(false) is the reload sequence used
						// for every data set filled from a RecordSet in this frame.
						unrecruitedSet.empty();
						DataSetHelper.loadFromRecordSet(unrecruitedSet,
								recordSet);
						unrecruitedSet.post();
						unrecruitedSet.mergeChanges(false);
						// Moving to the first row gives recruit a current UNIT_ID to read.
						if (recordSet.recordCount() > 0) {
							unrecruitedSet.first();
						}
						showStatus();
					} finally {
						loading = false;
					}
				}
			});

			wireWorker.start();
		}
	}

	/**
	 * Reacts only to SELECTED, since a selection change also fires DESELECTED for the old item. It
	 * shows the hierarchy's name and then runs refresh through the button.
	 */
	private class HierarchyComboItemListener implements
			ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				String code = (String) ((CodeValue) SysUnitHierarchyRecruitFrame.this.hierarchyComboBox
						.getSelectedItem()).code;
				SysUnitHierarchyRecruitFrame.this.hierarchyNameField
						.setText(SysUnitHierarchyRecruitFrame.this.hierarchyNames
								.get(code));
				SysUnitHierarchyRecruitFrame.this.refreshButton.doClick();
			}
		}
	}

	/**
	 * Asks SysOwnerUnitFindDialog for a field key and a value, then searches the tree
	 * breadth-first. The first node whose label matches is selected and scrolled into view.
	 */
	private class FindAction extends AbstractAction {

		FindAction() {
			super(DataModel.getDefault().getCaption("SEARCH"), null); //$NON-NLS-1$
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Container topAncestor = getTopLevelAncestor();
			// The dialog's owner is the frame's top-level container, either a Frame or a Dialog.
			SysOwnerUnitFindDialog sysOwnerUnitFindDialog = topAncestor instanceof Frame ? new SysOwnerUnitFindDialog(
					(Frame) topAncestor) : new SysOwnerUnitFindDialog(
					(Dialog) topAncestor);
			String[] result = sysOwnerUnitFindDialog.find();

			if (result != null) {
				Enumeration<?> iterator = ((DefaultMutableTreeNode) structureTree
						.getModel().getRoot())
						.breadthFirstEnumeration();
				DefaultMutableTreeNode entry = null;
				boolean find = false;
				while (iterator.hasMoreElements()) {
					entry = (DefaultMutableTreeNode) iterator.nextElement();
					// Labels without "[" are skipped, which excludes the root's plain caption.
					if (!entry.getUserObject().toString().contains("[")) { //$NON-NLS-1$
						continue;
					}
					// The text between the first "[" and the first "]" must equal the value
					// exactly: "[A01] Sales-XS" matches A01.
					if (result[0].equals("UNIT_NUM")) { //$NON-NLS-1$
						find = entry
								.getUserObject()
								.toString()
								.substring(
										entry.getUserObject().toString()
												.indexOf("[") + 1,
										entry.getUserObject().toString()
												.indexOf("]"))
								.equals(result[1]);
					} else if (result[0].equals("UNIT_NAME")) { //$NON-NLS-1$
						// Takes the text after "]" up to the first "-" (or the end). In "[A01]
						// Sales-XS" that is " Sales", where "Sales" sits at index 1, so the test
						// indexOf(...) > 0 matches.
						int index = entry.getUserObject().toString()
								.indexOf("-"); //$NON-NLS-1$
						find = entry
								.getUserObject()
								.toString()
								.substring(
										entry.getUserObject().toString()
												.indexOf("]") + 1,
										index > -1 ? index : entry
												.getUserObject().toString()
												.length()).indexOf(result[1]) > 0;
					} else if (result[0].equals("INPUT_CODE")) { //$NON-NLS-1$
						// Labels without a dash have no input code and are skipped; otherwise
						// everything after the first "-" must equal the value, as with XS.
						if (entry.getUserObject().toString().indexOf("-") < 0) { //$NON-NLS-1$
							continue;
						}
						find = entry
								.getUserObject()
								.toString()
								.substring(
										entry.getUserObject().toString()
												.indexOf("-") + 1,
										entry.getUserObject().toString()
												.length()).equals(result[1]);
					}
					// Selecting the match also fires the selection listener, which loads that
					// node's unrecruited units.
					if (find) {
						TreePath treePath = new TreePath(
								((DefaultTreeModel) structureTree.getModel())
										.getPathToRoot(entry));
						structureTree.setSelectionPath(treePath);
						structureTree.scrollPathToVisible(treePath);
						break;
					}
				}
			}
			showStatus();
		}
	}

	/**
	 * Moves the selection to the next node in preorder. It wraps to row 0 when nothing is selected
	 * or the last node is selected, and each move fires the selection listener's fetch.
	 */
	private class FindNextAction extends AbstractAction {

		FindNextAction() {
			super(DataModel.getDefault().getCaption("NEXT"), null); //$NON-NLS-1$
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			DefaultMutableTreeNode entry = (DefaultMutableTreeNode) SysUnitHierarchyRecruitFrame.this.structureTree
					.getLastSelectedPathComponent();
			if (entry == null || entry.getNextNode() == null) {
				SysUnitHierarchyRecruitFrame.this.structureTree.setSelectionRow(0);
			} else {
				TreePath treePath = new TreePath(
						((DefaultTreeModel) SysUnitHierarchyRecruitFrame.this.structureTree
								.getModel()).getPathToRoot(entry.getNextNode()));
				SysUnitHierarchyRecruitFrame.this.structureTree.setSelectionPath(treePath);
			}
		}
	}

	/**
	 * After a confirmation, removes the selected unit from the hierarchy on the server. When its
	 * parent is the root, the unit list is fetched as well. The hook prunes the node and its
	 * subtree locally and selects a neighbouring node.
	 */
	private class DismissAction extends AbstractAction {

		DismissAction() {
			super(DataModel.getDefault().getCaption("EXCLUDE"), null); //$NON-NLS-1$
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			final DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) SysUnitHierarchyRecruitFrame.this.structureTree
					.getLastSelectedPathComponent();
			// With nothing selected or an empty tree, only the action states are refreshed.
			if (selectedNode == null
					|| SysUnitHierarchyRecruitFrame.this.structureTree
							.getRowCount() <= 0
					|| SysUnitHierarchyRecruitFrame.this.structureTree
							.getSelectionPath() == null) {
				SysUnitHierarchyRecruitFrame.this.showStatus();
				return;
			}
			final DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selectedNode
					.getParent();
			// Only the root has no parent, so this returns when the hidden root is selected.
			if (parent == null)
				return;
			if (JOptionPane
					.showConfirmDialog(
							SysUnitHierarchyRecruitFrame.this,
							resourceBundle
									.getString("MSG_DISMISS_FROM_UNIT_HIERARCHY_PROMPT"), //$NON-NLS-1$
							SysUnitHierarchyRecruitFrame.this.getTitle(),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				return;

			wireWorker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					VariantHolder errorMessage = new VariantHolder();
					SysUnitHierarchy recruitable = (SysUnitHierarchy) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysUnitHierarchy.class);
					BigDecimal unitId = ((NodeInfo) selectedNode.getUserObject()).unitId;
					if (!recruitable
							.dismiss(
									(String) ((CodeValue) SysUnitHierarchyRecruitFrame.this.hierarchyComboBox
											.getSelectedItem()).code, unitId,
									errorMessage)) {
						throw new RemoteException((String) errorMessage.value);
					}
					// For a unit below the top level the worker returns null, which tells the hook
					// to leave the table alone.
					if (!parent.isRoot())
						return null;
					// Dismissing a top-level unit reloads the full unit list
					SysUnit sysUnit = (SysUnit) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUnit.class);
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();
					ConditionTree filter = new ConditionTree();
					VariantHolder errorMessage_listAll = new VariantHolder();
					HashMap<String, Object> ctx = new HashMap<String, Object>();
					ctx.put("filter", filter); //$NON-NLS-1$
					if (!sysUnit.list(ctx, recordSet, errorMessage_listAll)) {
						throw new RemoteException((String) errorMessage_listAll.value);
					}
					return recordSet.value;
				}
			});

			wireWorker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object wo) {
					wireWorker.setHook(null);
					loading = true;
					DefaultMutableTreeNode dismissNode;
					try {
						ArrayList<DefaultMutableTreeNode> nodeList = new ArrayList<DefaultMutableTreeNode>();
						// Drops the ids of the selected node and all its descendants, so later
						// lookups do not reach removed nodes.
						collectNodes(selectedNode, nodeList);
						for (DefaultMutableTreeNode node : nodeList) {
							BigDecimal unitId = ((NodeInfo) node
									.getUserObject()).unitId;
							nodesById.remove(unitId);
						}

						// The next selection is the next sibling, else the previous sibling, else
						// the parent unless that is the root. Excluding C from P's children A, B,
						// C selects nothing else but B; excluding an only child selects P.
						dismissNode = selectedNode.getNextSibling();
						if (dismissNode == null)
							dismissNode = selectedNode.getPreviousSibling();
						// The node is removed directly rather than through the model, so the full
						// reload that follows refreshes the view.
						parent.remove(selectedNode);
						((DefaultTreeModel) structureTree.getModel())
								.reload();

						if (dismissNode != null)
							;
						else {
							if (parent.isRoot())
								dismissNode = null;
							else
								dismissNode = parent;
						}
						// A non-null result means a top-level unit was excluded, so the table
						// switches to the freshly loaded unit list.
						if (wo != null) {
							RecordSet recordSet = (RecordSet) wo;
							// Show the full unit list
							allUnitSet.empty();
							DataSetHelper.loadFromRecordSet(allUnitSet, recordSet);
							allUnitSet.post();
							allUnitSet.mergeChanges(false);
							unrecruitedTable.setDataSet(null);
							unrecruitedTable.setDataSet(allUnitSet);
							if (allUnitSet.getRowCount() > 0)
								allUnitSet.first();
						}
					} finally {
						loading = false;
					}
					showStatus();
					// Selection is deferred until after the reload's events; it then fires the
					// selection listener, which refetches unrecruited units for that node.
					if (dismissNode != null) {
						final TreePath treePath = new TreePath(
								dismissNode.getPath());
						SwingUtilities
								.invokeLater(new Runnable() {
									@Override
									public void run() {
										structureTree.setSelectionPath(treePath);
									}
								});
					}
				}
			});
			wireWorker.start();
		}
	}

	/**
	 * Toolbar close button; the icon is loaded from the classpath except at design time. It fires
	 * INTERNAL_FRAME_CLOSING, taking the same path as the frame's own close button.
	 */
	private class CloseAction extends AbstractAction {

		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null); //$NON-NLS-1$
			if (!Beans.isDesignTime())
				this.putValue(
						SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/close.png"))); //$NON-NLS-1$
			this.putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLOSE")); //$NON-NLS-1$
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			SysUnitHierarchyRecruitFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	/**
	 * Recruits the current row of the table's data set on the server: under the selected node, or
	 * at top level when the tree is empty. The hook then updates the tree and table without a full
	 * refresh.
	 */
	private class RecruiteAction extends AbstractAction {

		RecruiteAction() {
			super(DataModel.getDefault().getCaption("RECRUIT"), null); //$NON-NLS-1$
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// An unbound or empty table leaves nothing to recruit.
			if (SysUnitHierarchyRecruitFrame.this.unrecruitedTable.getDataSet() == null
					|| SysUnitHierarchyRecruitFrame.this.unrecruitedTable.getDataSet().isEmpty())
				return;
			final DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) SysUnitHierarchyRecruitFrame.this.structureTree
					.getLastSelectedPathComponent();
			// A non-empty tree with no selection gives no parent, so nothing happens. When the
			// tree is empty, selectedNode is null and the top-level path below runs.
			if (selectedNode == null
					&& SysUnitHierarchyRecruitFrame.this.structureTree.getRowCount() > 0)
				return;

			wireWorker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					VariantHolder errorMessage = new VariantHolder();
					// Permission is checked again on the worker thread, and a refusal fails the
					// worker with the returned message.
					if (!SysUserPaHelper.validate(null,
							"SYS_UNIT_HIERARCHY_RECRUIT", Global.UNKNOWN_ID, //$NON-NLS-1$
							errorMessage)) {
						throw new RuntimeException((String)errorMessage.value);
					}
					SysUnitHierarchy recruitable = (SysUnitHierarchy) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysUnitHierarchy.class);
					// With a node, the unit comes from unrecruitedSet's current row and the parent
					// from the node; without one, the unit comes from allUnitSet's current row
					// with a null parent.
					if (selectedNode != null) {
						NodeInfo nodeInfo = (NodeInfo) selectedNode
								.getUserObject();
						if (!recruitable
								.recruit(
										(String) ((CodeValue) SysUnitHierarchyRecruitFrame.this.hierarchyComboBox
												.getSelectedItem()).code,
										SysUnitHierarchyRecruitFrame.this.unrecruitedSet
												.getBigDecimal("UNIT_ID"), //$NON-NLS-1$
										nodeInfo.unitId, errorMessage))
							throw new RemoteException((String) errorMessage.value);
					} else if (!recruitable
							.recruit(
									(String) ((CodeValue) SysUnitHierarchyRecruitFrame.this.hierarchyComboBox
											.getSelectedItem()).code,
									SysUnitHierarchyRecruitFrame.this.allUnitSet
											.getBigDecimal("UNIT_ID"), //$NON-NLS-1$
									null, errorMessage))
						throw new RemoteException((String) errorMessage.value);
					return null;
				}
			});

			wireWorker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object wo) {
					wireWorker.setHook(null);
					loading = true;
					DefaultMutableTreeNode reverseNode = null;
					try {
						ArrayList<Record> recordList = new ArrayList<Record>();
						RecordFormat recordFormat = new RecordFormat("@"); //$NON-NLS-1$

						// A non-empty tree here means the recruit was under a node, so the
						// recruited unit's rows leave unrecruitedSet. An empty tree means the
						// first top-level unit was added from allUnitSet.
						if (structureTree.getRowCount() > 0) {
							DataSetHelper.saveMetaToRecordFormat(
									unrecruitedSet, recordFormat);
							BigDecimal unitId = unrecruitedSet
									.getBigDecimal("UNIT_ID"); //$NON-NLS-1$
							String unitCode = unrecruitedSet
									.getString("UNIT_CODE"); //$NON-NLS-1$
							String unitName = unrecruitedSet
									.getString("UNIT_NAME"); //$NON-NLS-1$
							String inputCode = unrecruitedSet
									.getString("INPUT_CODE"); //$NON-NLS-1$
							// Scans from the first row and deletes every row whose UNIT_ID matches
							// the recruited unit, copying each one into recordList first.
							unrecruitedSet.first();
							int recordCount = unrecruitedSet.getRowCount();
							for (int i = 0; i < recordCount; i++) {
								if (unitId.compareTo(unrecruitedSet
										.getBigDecimal("UNIT_ID")) == 0) { //$NON-NLS-1$
									Record r = new Record(recordFormat);
									DataRow row = new DataRow(unrecruitedSet);
									unrecruitedSet.getDataRow(row);
									DataSetHelper.saveRowToRecord(row, r);
									recordList.add(r);
									unrecruitedSet.deleteRow();
									unrecruitedSet.post();
								}
								unrecruitedSet.next();
							}

							if (unrecruitedSet.getRowCount() > 0) {
								unrecruitedSet.first();
							}
							// The new child is labelled from values captured before the scan moved
							// the cursor.
							addNode(selectedNode, unitId,
									unitCode, unitName, inputCode, recordList);
							// The previously selected node is selected again
							reverseNode = selectedNode;
						} else {
							// These values are read from allUnitSet's current row, the same row
							// the worker sent as the top-level unit.
							BigDecimal unitId = allUnitSet
									.getBigDecimal("UNIT_ID"); //$NON-NLS-1$
							String unitCode = allUnitSet
									.getString("UNIT_CODE"); //$NON-NLS-1$
							String unitName = allUnitSet
									.getString("UNIT_NAME"); //$NON-NLS-1$
							String inputCode = allUnitSet
									.getString("INPUT_CODE"); //$NON-NLS-1$
							DataSetHelper.saveMetaToRecordFormat(allUnitSet,
									recordFormat);
							Record r = new Record(recordFormat);
							DataRow row = new DataRow(allUnitSet);
							allUnitSet.getDataRow(row);
							DataSetHelper.saveRowToRecord(row, r);
							recordList.add(r);
							// Switch the table back to the unrecruited list
							unrecruitedTable.setDataSet(null);
							unrecruitedTable.setDataSet(unrecruitedSet);
							// The new top-level node becomes the selection target, so its
							// unrecruited units load next.
							reverseNode = addNode(
									(DefaultMutableTreeNode) structureTree
											.getModel().getRoot(), unitId,
									unitCode, unitName, inputCode, recordList);
						}
					} finally {
						loading = false;
					}
					showStatus();
					// Deferred selection, after the reload events, fires the selection listener;
					// that refills unrecruitedSet for the node.
					if (reverseNode != null) {
						final TreePath treePath = new TreePath(reverseNode
								.getPath());
						SwingUtilities
								.invokeLater(new Runnable() {
									@Override
									public void run() {
										structureTree.setSelectionPath(treePath);
									}
								});
					}
				}
			});
			wireWorker.start();
		}
	}

	/**
	 * Reloads the selected hierarchy's whole structure with getBranch. When the branch is empty,
	 * it also fetches the unit list so a first top-level unit can be recruited from allUnitSet.
	 */
	private class RefreshAction extends AbstractAction {

		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null); //$NON-NLS-1$
			if (!Beans.isDesignTime())
				this.putValue(
						SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/refresh.png"))); //$NON-NLS-1$
			this.putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("REFRESH")); //$NON-NLS-1$
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// With no hierarchy selected, for example when none exist, there is nothing to load.
			if (SysUnitHierarchyRecruitFrame.this.hierarchyComboBox.getSelectedItem() == null)
				return;
			// The id is read on the event thread before the worker starts, so the worker does not
			// touch the combo box.
			final String unitHierarchyId = (String) ((CodeValue) SysUnitHierarchyRecruitFrame.this.hierarchyComboBox
					.getSelectedItem()).code;

			wireWorker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					RecordSet recordSet = null;
					VariantHolder recordSet_getBranch = new VariantHolder();
					recordSet_getBranch.value = new TransientRecordSet();
					VariantHolder errorMessage = new VariantHolder();
					SysUnitHierarchy sysUnitHierarchy = (SysUnitHierarchy) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysUnitHierarchy.class);
					if (!sysUnitHierarchy.getBranch(unitHierarchyId,
							Global.UNKNOWN_ID, null, recordSet_getBranch,
							errorMessage)) {
						throw new RemoteException((String) errorMessage.value);
					}
					recordSet = (RecordSet) recordSet_getBranch.value;
					if (recordSet.recordCount() == 0) {
						SysUnit sysUnit = (SysUnit) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUnit.class);
						ConditionTree filter = new ConditionTree();
						HashMap<String, Object> ctx = new HashMap<String, Object>();
						ctx.put("filter", filter); //$NON-NLS-1$
						// The branch holders are reused for the full unit list
						if (!sysUnit.list(ctx, recordSet_getBranch,
								errorMessage)) {
							throw new RemoteException((String) errorMessage.value);
						}
						// The second element is the unit list only when the branch is empty, and
						// null otherwise; the hook relies on this pairing.
						return new RecordSet[] { recordSet,
								(RecordSet) recordSet_getBranch.value };
					} else {
						return new RecordSet[] { recordSet, null };
					}
				}
			});

			wireWorker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object wo) {
					wireWorker.setHook(null);
					loading = true;
					try {
						RecordSet recordSet = ((RecordSet[]) wo)[0];
						RecordSet unallocateSet = ((RecordSet[]) wo)[1];
						// With branch rows, the table returns to unrecruitedSet and the tree is
						// rebuilt; selecting row 0 below then reloads unrecruitedSet.
						if (recordSet.recordCount() > 0) {
							unrecruitedTable.setDataSet(null);
							unrecruitedTable.setDataSet(unrecruitedSet);
							buildTree(recordSet);
						} else {
							// An empty branch leaves only the hidden root, zero visible rows, and
							// puts the unit list in the table instead.
							buildTree(null);
							allUnitSet.empty();
							DataSetHelper.loadFromRecordSet(allUnitSet,
									unallocateSet);
							allUnitSet.post();
							allUnitSet.mergeChanges(false);
							unrecruitedTable.setDataSet(null);
							unrecruitedTable.setDataSet(allUnitSet);
							if (allUnitSet.getRowCount() > 0)
								allUnitSet.first();
						}
					} finally {
						loading = false;
					}
					showStatus();
					// The first row is selected after the rebuild's events are processed, which
					// triggers the fetch of its unrecruited units.
					if (structureTree.getRowCount() > 0) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								try {
									structureTree.setSelectionRow(0);
									structureTree.expandPath(structureTree
											.getPathForRow(0));
								} finally {
									loading = false;
								}
							}
						});
					}
				}
			});
			wireWorker.start();
		}
	}

	/**
	 * Drives the frame's lifecycle: the initial load on open, worker interruption on closing, and
	 * disposal of the enclosing window once closed.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {

		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			// Attaches the worker to the status panel, passing the split pane, tool bar and info
			// panel along with the frame title.
			wireWorker.attachDesktop(SysUnitHierarchyRecruitFrame.this.getTitle(), 3,
							statusHolderPanel,
							new Component[] { splitPane, toolBar,
									infoPanel });
			// Registers unrecruitedSet with the shared data-set exception adapter for this frame.
			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
					new DataSet[] { unrecruitedSet },
					SysUnitHierarchyRecruitFrame.this);

			// The hook, corrector and resumer are all cleared first. Later actions set only a
			// worker and a hook, so they must not inherit these handlers that close the frame.
			wireWorker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object wo) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					boolean initialized = true;
					try {
						applyData(wo);
					} catch (Exception ex) {
						initialized = false;
						JOptionPane.showMessageDialog(
								SysUnitHierarchyRecruitFrame.this,
								ExceptionFormat.format(ex),
								SysUnitHierarchyRecruitFrame.this.getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}
					// The frame stays open only when the user is permitted and applyData
					// succeeded; otherwise it closes.
					if (permitted && initialized)
						showStatus();
					else
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			// If the open worker fails, the handlers are cleared, the action states are refreshed
			// and the frame closes.
			wireWorker.setCorrector(new WireWorker.Corrector() {

				@Override
				public void correct(Throwable t) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					showStatus();
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			// The resume path also clears the open handlers and closes the frame.
			wireWorker.setResumer(new WireWorker.Resumer() {
				@Override
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			wireWorker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					// fetchData runs first, so an exception there skips the permission check.
					Object wo = fetchData();
					checkPermission();
					return wo;
				}
			});

			wireWorker.start();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			// The running worker is interrupted before the frame is disposed.
			wireWorker.interrupt();
			SysUnitHierarchyRecruitFrame.this.dispose();
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			// If the tool bar's top-level ancestor is a Window, that window is disposed along with
			// the frame.
			Container topAncestor = toolBar.getTopLevelAncestor();
			if (topAncestor instanceof Window)
				((Window) topAncestor).dispose();
		}
	}

}
