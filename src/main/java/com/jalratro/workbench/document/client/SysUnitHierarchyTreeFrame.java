/*
 * An internal dialog that shows a chosen unit hierarchy as a tree, with data from a remote
 * SysUnitHierarchy service. When the frame opens, one background worker loads the list of
 * hierarchies and checks the view right; its hook fills the combo box and closes the frame if the
 * right is missing or the fill fails. Choosing a hierarchy clicks the refresh action, which
 * fetches that hierarchy's branch rows on the same worker and rebuilds the tree, keyed by unit ID.
 * A right-click lists the unit types of the selected node, and each menu item opens that unit; the
 * find and find-next actions walk the tree by parsing node labels. Each use of the shared worker
 * replaces its worker and hook before it starts.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JInternalDialog;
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
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * <p>Title: 上下級機構層級查詢</p>
 */
@SuppressWarnings("serial")
public class SysUnitHierarchyTreeFrame extends JInternalDialog {
  /**
   * Set by run from the first '|' part of its parameter. When a loaded hierarchy has this ID, the
   * combo is locked to it and its branch loads without user input.
   */
  private String initialHierarchyId = null;
  /**
   * Set by run from the second '|' part, split on ';'. It stays null when absent and is passed as
   * it stands to getBranch.
   */
  private String[] hierarchyFilters = null;

  /**
   * One worker serves both the opening load and every refresh, so each caller resets the callbacks
   * it relies on before calling start.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  /**
   * Written on the worker thread by checkViewPermission and read in the open hook, which closes
   * the frame when it is false.
   */
  private boolean canView = false;

  private FindAction findAction = new FindAction();
  private FindNextAction findNextAction = new FindNextAction();
  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();

  /**
   * Runs on the worker thread and calls listJoined for the session's OWNER_ID environment value,
   * filling a fresh TransientRecordSet through the holder. A false return becomes a
   * RemoteException that carries the service's error text.
   */
  private Object loadHierarchies() throws Exception {
    ConditionTree filter = new ConditionTree();
    HashMap<String, Object> criteria = new HashMap<String, Object>();
    criteria.put("filter", filter);
    VariantHolder recordSet = new VariantHolder();
    recordSet.value = new TransientRecordSet();
    VariantHolder errorMsg = new VariantHolder();
    if (!((SysUnitHierarchy)new RMIProxy(
        Consumer.getDefaultConsumer().getSession()).newStub(
            SysUnitHierarchy.class)).listJoined(
                (BigDecimal)Consumer.getDefaultConsumer().getEnv(
                    "OWNER_ID"), recordSet, errorMsg)) {
      throw new RemoteException((String)errorMsg.value);
    }

    return (RecordSet)recordSet.value;
  }

  /**
   * Maps hierarchy ID to hierarchy name. populateHierarchyCombo rebuilds it, and the combo
   * listener reads it to fill the name field.
   */
  private HashMap<String, String> unitHierNames = new HashMap<String, String>();
  /**
   * Runs in the open hook on the event thread. Each record adds one CodeValue built from its
   * UNIT_HIER_ID twice, and records its name for the name field.
   */
  private void populateHierarchyCombo(Object unitHiers) throws Exception {
    RecordSet rs = (RecordSet)unitHiers;
    Vector<CodeValue> codeValues = new Vector<CodeValue>();

    unitHierNames.clear();
    // Index of the record whose ID equals initialHierarchyId, or -1; only whether it is
    // non-negative is used afterwards.
    int suitableHierId = -1;
    for (int i = 0, count = rs.recordCount(); i < count; i++) {
      codeValues.add(new CodeValue(
          rs.getRecord(i).getField("UNIT_HIER_ID").getString(),
          rs.getRecord(i).getField("UNIT_HIER_ID").getString()));
      unitHierNames.put(
          rs.getRecord(i).getField("UNIT_HIER_ID").getString(),
          rs.getRecord(i).getField("UNIT_HIER_NAME").getString());
      if (initialHierarchyId != null
          && initialHierarchyId.equals(
              rs.getRecord(i).getField("UNIT_HIER_ID").getString()))
        suitableHierId = i;
    }

    hierarchyComboBox.setModel(
        new DefaultComboBoxModel<CodeValue>(codeValues));
    // The new model would otherwise start on its first entry, so the selection is cleared and no
    // hierarchy loads until one is chosen or preset.
    hierarchyComboBox.setSelectedIndex(-1);
    if (suitableHierId >= 0) {
      hierarchyComboBox.setEnabled(false);
      // Selecting through the model fires the combo's item listener with a SELECTED event, which
      // fills the name field and clicks refresh. The combo stays disabled, so the user cannot
      // switch hierarchies.
      hierarchyComboBox.getModel().setSelectedItem(
          new CodeValue(initialHierarchyId, initialHierarchyId));
    }
  }

  /**
   * Keeps only the boolean result of the SYS_UNIT_HIERARCHY_VIEW check made against
   * Global.UNKNOWN_ID. It runs after loadHierarchies on the worker, so it is skipped when the load
   * throws.
   */
  private void checkViewPermission() throws Exception {
    VariantHolder errorMsg = new VariantHolder();
    this.canView = SysUserPaHelper.validate(null, "SYS_UNIT_HIERARCHY_VIEW",
        Global.UNKNOWN_ID, errorMsg);
  }

  private JToolBar toolBar;
  private JButton closeButton;
  private JButton refreshButton;
  private JPanel infoPanel;
  private JLabel hierarchyIdLabel;
  private JComboBox hierarchyComboBox;
  private JLabel hierarchyNameLabel;
  private JTextField hierarchyNameField;
  private JPanel structurePanel;
  private JScrollPane treeScrollPane;
  private JTree structureTree;
  private JPanel westPanel;
  private JPopupMenu popupMenu;
  private JPanel buttonPanel;
  private JPanel flowPanel;
  private JButton findButton;
  private JButton findNextButton;

  public SysUnitHierarchyTreeFrame() {
    this.setBounds(0, 0, 500, 375);
    this.setIconifiable(true);
    this.setClosable(true);
    this.setResizable(true);
    this.setMaximizable(true);
    this.addInternalFrameListener(new ThisInternalFrameListener());

    initComponents();

    // A model with a null root shows nothing until the first refresh. With asksAllowsChildren
    // true, a node counts as a leaf only if it disallows children, and every node here is created
    // allowing them.
    this.structureTree.setModel(
        new DefaultTreeModel(null, true));

    this.pack();
  }

  private void initComponents() {
    // The content pane is a one-column GridBagLayout: toolbar in row 0, info panel in row 1, tree
    // panel in row 2 and buttons in row 3. Only row 2 has weight, so it takes any extra space.
    this.setTitle(MessageFormat.format(
        DataModel.getDefault().getCaption("EXHIBITION_OF"),
        DataModel.getDefault().getCaption("SYS_UNIT_HIER")));
    // The close box then only fires INTERNAL_FRAME_CLOSING, and ThisInternalFrameListener
    // interrupts the worker and disposes the frame in response.
    this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    GridBagLayout layout;
    layout = new GridBagLayout();
    this.getContentPane().setLayout(layout);

    toolBar = new JToolBar(DataModel.getDefault().getCaption(
        "TOOL_BAR"));
    this.getContentPane().add(
        toolBar,
        new GridBagConstraints(
            0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Clearing the text after setAction leaves the toolbar button with just the action's icon.
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();

    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    toolBar.add(refreshButton);

    infoPanel = new JPanel();
    GridBagLayout infoPanelLayout = new GridBagLayout();
    // Columns 0, 3 and 6 and row 1 are 5-pixel gaps around the label and field pairs placed in
    // columns 1-2 and 4-5.
    infoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    infoPanelLayout.rowHeights = new int[] { 0, 5 };
    infoPanel.setLayout(infoPanelLayout);
    infoPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
            getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.getContentPane().add(infoPanel,
        new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    hierarchyIdLabel = new JLabel();
    hierarchyIdLabel.setText(DataModel.getDefault().getLabel(
        "SYS_UNIT_HIER.UNIT_HIER_ID"));
    infoPanel.add(hierarchyIdLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    hierarchyComboBox = new JComboBox<CodeValue>();
    hierarchyComboBox.addItemListener(new HierarchyComboItemListener());
    // A prototype of ten 'A' characters fixes the combo's width, whatever the lengths of the IDs
    // that are loaded.
    hierarchyComboBox.setPrototypeDisplayValue(
        StringUtilities.stringOfChar('A', 10));
    infoPanel.add(hierarchyComboBox, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    hierarchyNameLabel = new JLabel();
    hierarchyNameLabel.setText(DataModel.getDefault().getLabel(
        "SYS_UNIT_HIER.UNIT_HIER_NAME"));
    infoPanel.add(hierarchyNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    hierarchyNameField = new JTextField();
    hierarchyNameField.setColumns(15);
    hierarchyNameField.setEditable(false);
    // This field is the only weighted column, so it takes all extra width in the info panel.
    infoPanel.add(hierarchyNameField, new GridBagConstraints(5, 0, 1, 1, 2.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    structurePanel = new JPanel();
    structurePanel.setLayout(new BorderLayout());
    structurePanel.setBorder(new TitledBorder(null, DataModel.getDefault().
            getCaption("STRUCTURE"),
        TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.getContentPane().add(structurePanel, new GridBagConstraints(0, 2, 1, 1,
        1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    treeScrollPane = new JScrollPane();
    structurePanel.add(treeScrollPane);

    structureTree = new JTree();
    structureTree.setRootVisible(false);
    structureTree.setVisibleRowCount(20);
    structureTree.addMouseListener(new StructrueTreeMouseListener());
    // Both width and height come from the viewport height that 20 visible rows give, so the
    // preferred size is square.
    treeScrollPane.setPreferredSize(
        new Dimension(
            structureTree.getPreferredScrollableViewportSize().height,
            structureTree.getPreferredScrollableViewportSize().height));
    treeScrollPane.setViewportView(structureTree);

    buttonPanel = new JPanel();
    buttonPanel.setLayout(new BorderLayout());
    this.getContentPane().add(buttonPanel, new GridBagConstraints(0, 3, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    westPanel = new JPanel();
    westPanel.setLayout(new BorderLayout());
    // westPanel is handed to the worker in attachDesktop when the frame opens, while flowPanel
    // keeps the find buttons right-aligned.
    buttonPanel.add(westPanel, "West");

    flowPanel = new JPanel();
    FlowLayout flowPanelLayout = new FlowLayout();
    flowPanelLayout.setAlignment(FlowLayout.RIGHT);
    flowPanel.setLayout(flowPanelLayout);
    buttonPanel.add(flowPanel, "Center");

    findButton = new JButton();
    findButton.setAction(findAction);
    flowPanel.add(findButton);

    findNextButton = new JButton();
    findNextButton.setAction(findNextAction);
    flowPanel.add(findNextButton);

    // Starts empty; the right-click handler rebuilds its items every time.
    popupMenu = new JPopupMenu();
  }

  // The following fields are used to record data on nodes.
  private class NodeInfo {
    private BigDecimal unitId;
    private BigDecimal ownerId;
    private String label;
    /**
     * Usually one entry, but more when consecutive rows repeat the same unit. Blank types are
     * never added.
     */
    private ArrayList<String> unitTypes = new ArrayList<String>();

    @Override
    public String toString() {
      return label;
    }
  }

  /**
   * Unit ID to node, refilled by rebuildTree. The root is stored under 0, and each row finds its
   * parent here by the last ID in its HIERARCHY path.
   */
  private HashMap<BigDecimal, DefaultMutableTreeNode> nodesById =
    new HashMap<BigDecimal, DefaultMutableTreeNode>();
  /**
   * These three maps are filled for each right-click and cleared before the popup is rebuilt. They
   * let the shared menu listener recover the unit type, unit ID and owner ID of the clicked item.
   */
  private HashMap<JMenuItem, String> menuItemTypes =
    new HashMap<JMenuItem, String>();
  // Record node and owner ID corresponding to the pop-up menu item.
  private HashMap<JMenuItem, BigDecimal> menuItemNodeIds =
    new HashMap<JMenuItem, BigDecimal>();
  private HashMap<JMenuItem, BigDecimal> menuItemOwnerIds =
    new HashMap<JMenuItem, BigDecimal>();

  /**
   * Code "A01", name "Sales" and input code "XS" give "[A01] Sales-XS"; an empty input code gives
   * "[A01] Sales". inputCode must be non-null, since its length is read.
   */
  private String formatNodeLabel(String code, String name, String inputCode) {
    if (inputCode.length() > 0)
      return "[" + code + "] " + name + "-" + inputCode;

    return "[" + code + "] " + name;
  }

  /**
   * Replaces the model with a new root whose label is the hierarchy caption, then appends one node
   * per unit. Rows must list parents before their children; a row whose parent is not yet mapped
   * is skipped, and so are all its descendants.
   */
  private void rebuildTree(RecordSet rs) {
    this.nodesById.clear();

    NodeInfo rootNodeInfo = new NodeInfo();
    rootNodeInfo.unitId = new BigDecimal(0);
    rootNodeInfo.label = DataModel.getDefault().getCaption("SYS_UNIT_HIER");
    DefaultMutableTreeNode nodeParent = new DefaultMutableTreeNode(
        rootNodeInfo, true);
    this.nodesById.put(rootNodeInfo.unitId, nodeParent);

    this.structureTree.setModel(new DefaultTreeModel(nodeParent, true));

    // Leaves only the root, which is hidden because rootVisible is false, so the tree shows zero
    // rows.
    if (rs == null)
      return;

    // The first row goes under the root whatever its HIERARCHY says; only later rows resolve a
    // parent from their path.
    boolean visit = false;
    for (int i = 0, count = rs.recordCount(); i < count; i++) {
      BigDecimal unitId =
        rs.getRecord(i).getField("UNIT_ID").getNumber();
      BigDecimal ownerId =
        rs.getRecord(i).getField("OWNER_ID").getNumber();
      String hierarchy =
        rs.getRecord(i).getField("HIERARCHY").getString();

      String unitCode =
        rs.getRecord(i).getField("UNIT_CODE").getString();
      String unitName =
        rs.getRecord(i).getField("UNIT_NAME").getString();
      String unitType =
        rs.getRecord(i).getField("UNIT_TYPE").getString();
      // Obtain unit input code
      String inputCode =
        rs.getRecord(i).getField("INPUT_CODE").getString();
      // The inner loop below leaves i on the last consecutive row that has this UNIT_ID, so the
      // outer increment moves on to the next unit. Repeats that are not adjacent become separate
      // nodes, and the later one replaces the earlier in nodesById.
      NodeInfo nodeInfo = new NodeInfo();
      nodeInfo.unitId = unitId;
      nodeInfo.ownerId = ownerId;
      nodeInfo.label = formatNodeLabel(unitCode, unitName, inputCode);
      if (unitType.trim().length() > 0)
        nodeInfo.unitTypes.add(unitType);

      // 雖然每個機構只有唯一的機構類型，但是層級結構可能會重複包含同一個機構，例如：
      // 1, 1
      // 1, 1|2
      // 1, 1|2|3
      // 他們的ID是一致的，在這種情況下來自前一行的機構類型，應該被儲存起來，而且可能不
      // 只一個
      for (;i + 1 < count; i++)
        if (rs.getRecord(i + 1).getField("UNIT_ID").getNumber().equals(unitId)) {
          if (rs.getRecord(i + 1).getField("UNIT_TYPE").getString().trim().
              length() > 0)
            nodeInfo.unitTypes.add(
                rs.getRecord(i + 1).getField("UNIT_TYPE").getString());
        } else
          break;

      DefaultMutableTreeNode node = null;
      DefaultMutableTreeNode parentNode = null;
      if (!visit) {
        visit = true;
        parentNode = nodesById.get(
            rootNodeInfo.unitId);
      } else {
        // For HIERARCHY "1|2|3" the parent is the node for unit 3. A last part that is not numeric
        // makes new BigDecimal throw a NumberFormatException.
        String[] movedParentHierarchy = hierarchy.split("\\|");
        parentNode = nodesById.get(new BigDecimal(
            movedParentHierarchy[movedParentHierarchy.length - 1]));
        if (parentNode == null)
          continue;
        // 展開父節點
        this.structureTree.expandPath(new TreePath(parentNode.getPath()));
      }

      node = new DefaultMutableTreeNode(nodeInfo, true);
      // Inserting at the child count appends, so siblings keep the order of their rows.
      parentNode.insert(node, parentNode.getChildCount());
      nodesById.put(nodeInfo.unitId, node);
    }

    ((DefaultTreeModel)this.structureTree.getModel()).reload();
  }

  /**
   * Does nothing off the event thread. Otherwise it enables both find actions only when the tree
   * shows at least one row.
   */
  protected void showStatus() {
    if (!SwingUtilities.isEventDispatchThread())
      return;

    boolean enabled = (this.structureTree.getRowCount() > 0);
    this.findAction.setEnabled(enabled);
    this.findNextAction.setEnabled(enabled);
  }

  /**
   * For example, "H01|A;B" sets the ID to "H01" and the filters to {"A", "B"}, while "|A" sets
   * only the filters. Both fields must be set before setVisible, because opening the frame starts
   * the load that reads them.
   */
  public void run(String parameter) {
    String[] params = parameter.split("\\|");
    if (params[0].trim().length() > 0)
      this.initialHierarchyId = params[0];
    if (params.length > 1 && params[1].trim().length() > 0)
      this.hierarchyFilters = params[1].split(";");
    this.setVisible(true);
  }

  /**
   * Opens the unit for the clicked item by passing its unit type and the key {unitId, ownerId} to
   * SysUnitHelper.showByKey.
   */
  private class MenuItemListenerActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (!(e.getSource() instanceof JMenuItem))
        return;
      String unitType = menuItemTypes.get((JMenuItem)e.getSource());
      Object[] unitKey = new Object[2];
      unitKey[0] = menuItemNodeIds.get((JMenuItem)e.getSource());
      unitKey[1] = menuItemOwnerIds.get((JMenuItem)e.getSource());
      SysUnitHelper.showByKey(SysUnitHierarchyTreeFrame.this, unitType, unitKey);
    }
  }

  private class HierarchyComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // DESELECTED events are ignored, so each change of hierarchy fills the name field and
      // reloads the branch only once.
      if (e.getStateChange() != ItemEvent.SELECTED)
        return;

      String hierarchyId =
        (String)((CodeValue)
              hierarchyComboBox.getSelectedItem()).code;
      hierarchyNameField.setText(unitHierNames.get(hierarchyId));

      // doClick runs RefreshAction, which starts the background fetch of the chosen hierarchy's
      // branch.
      refreshButton.doClick();
    }
  }

  private class StructrueTreeMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // Acts on the last selected node rather than on the node under the pointer; with nothing
      // selected, no popup appears.
      if (e.getButton() == MouseEvent.BUTTON3) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)
          structureTree.getLastSelectedPathComponent();
        if (node == null)
          return;

        NodeInfo info = (NodeInfo)node.getUserObject();
        ArrayList<String> unitTypes = info.unitTypes;

        popupMenu.removeAll();
        menuItemTypes.clear();
        menuItemNodeIds.clear();
        menuItemOwnerIds.clear();
        // Each menu item is labelled with the DESCRIPTION of its UNIT_TYPE code. A node with no
        // recorded types gets a popup with no items.
        for (int i = 0; i < unitTypes.size(); i++) {
          String unitTypeDesc = SysCodeHelper.getByCode("UNIT_TYPE",
              unitTypes.get(i)).getField("DESCRIPTION").getString();
          JMenuItem menuItem = new JMenuItem(
              unitTypeDesc + DataModel.getDefault().popUpSymbol);
          menuItem.addActionListener(new MenuItemListenerActionListener());
          menuItemTypes.put(menuItem, unitTypes.get(i));
          menuItemNodeIds.put(menuItem, info.unitId);
          menuItemOwnerIds.put(menuItem, info.ownerId);
          popupMenu.add(menuItem);
        }

        popupMenu.show(structureTree, e.getX(), e.getY());
      }
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
      // The worker is attached to the desktop with westPanel and the three main panels before the
      // first start.
      worker.attachDesktop(getTitle(), 3, westPanel,
          new Component[] { structurePanel, toolBar, infoPanel });

      worker.setWorker(new WireWorker.Worker() {
        // Runs off the event thread: it loads the hierarchy list first and then checks the view
        // right, so a load failure goes to the corrector.
        public Object work() throws Throwable {
          Object result = loadHierarchies();
          checkViewPermission();

          return result;
        }
      });

      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // Each of the three open callbacks clears all three, so a later refresh, which sets only
          // a worker and hook, does not reuse the corrector or resumer from here.
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          boolean succeeded = true;
          try {
            populateHierarchyCombo(result);
          } catch (Exception ex) {
            succeeded = false;
            JOptionPane.showMessageDialog(SysUnitHierarchyTreeFrame.this,
              ExceptionFormat.format(ex), getTitle(),
                JOptionPane.ERROR_MESSAGE);
          }

          // When the right is missing, the combo has already been filled, but the frame closes
          // anyway.
          if (!canView || !succeeded)
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });

      worker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable cause) {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          // Any failure of the opening load closes the frame, and so does the resume path.
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });

      worker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });

      worker.start();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      // Interrupting first stops a load or refresh still in progress before the frame goes away.
      worker.interrupt();
      dispose();
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      // When the toolbar's top-level ancestor is a Window, that window is disposed along with the
      // frame.
      Container container = SysUnitHierarchyTreeFrame.this.toolBar.
          getTopLevelAncestor();
      if (container instanceof Window)
        ((Window)container).dispose();
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      // The icon is loaded only at run time, so a GUI builder can create the action without the
      // resource.
      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().
            getResource(
                "com/jalratro/workbench/resources/buttons/close.png")));
      putValue(SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent ev) {
      // Follows the same closing path as the frame's close box.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().
            getResource(
                "com/jalratro/workbench/resources/buttons/refresh.png")));
      putValue(SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent ev) {
      // With no hierarchy selected there is nothing to fetch, so nothing runs.
      if (hierarchyComboBox.getSelectedItem() == null)
        return;

      // The ID is read on the event thread and kept in a final local, so the worker thread does
      // not touch the combo.
      final String hierarchyId = (String)
        ((CodeValue)hierarchyComboBox.getSelectedItem()).code;

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder recordSet = new VariantHolder();
          recordSet.value = new TransientRecordSet();
          VariantHolder errorMsg = new VariantHolder();
          if (!((SysUnitHierarchy)new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).
              newStub(SysUnitHierarchy.class)).getBranch(
                  hierarchyId,
                  (BigDecimal)Consumer.getDefaultConsumer().getEnv(
                      "OWNER_ID"),
                  hierarchyFilters,
                  recordSet, errorMsg))
            throw new RemoteException((String)errorMsg.value);

          return (RecordSet)recordSet.value;
        }
      });

      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // Only the hook is cleared here; a failed fetch therefore reaches whatever corrector is
          // set at that moment.
          worker.setHook(null);
          RecordSet rs = (RecordSet)result;
          rebuildTree(rs);

          // Any row count above zero means at least one unit sits under the hidden root. Row 0 is
          // selected and expanded in a later event, after the rebuild's own events have run.
          if (structureTree.getRowCount() > 0)
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                structureTree.setSelectionRow(0);
                structureTree.expandPath(structureTree.getPathForRow(0));
              }
            });
        }
      });

      worker.start();
    }
  }

  private class FindAction extends AbstractAction {
    FindAction() {
      super(DataModel.getDefault().getCaption("SEARCH"), null);
    }

    /**
     * The find dialog is parented to the Frame or Dialog ancestor, and find returns {field,
     * value}, or null when cancelled. The search runs breadth-first from the root, and the first
     * node that matches is selected and scrolled into view.
     */
    public void actionPerformed(ActionEvent ev) {
      Container topLevelTmp = getTopLevelAncestor();
      SysOwnerUnitFindDialog findDialog = topLevelTmp instanceof Frame ?
          new SysOwnerUnitFindDialog((Frame)topLevelTmp) :
            new SysOwnerUnitFindDialog((Dialog)topLevelTmp);
      String[] findCriterion = findDialog.find();

      if (findCriterion != null && structureTree.getModel().getRoot() != null) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)
          structureTree.getModel().getRoot();
        Enumeration enumeration = root.breadthFirstEnumeration();
        DefaultMutableTreeNode node;
        while (enumeration.hasMoreElements()) {
          boolean matched = false;
          node = (DefaultMutableTreeNode)enumeration.nextElement();
          // Only the root's caption label lacks '[', so the root is never matched.
          if (!node.getUserObject().toString().contains("["))
            continue;
          // UNIT_NUM compares the text between the first '[' and the first ']' exactly: "[A01]
          // Sales-XS" matches "A01".
          if (findCriterion[0].equals("UNIT_NUM"))
            matched = (node.getUserObject().toString().
                substring(node.getUserObject().toString().indexOf("[") + 1,
                    node.getUserObject().toString().indexOf("]")))
                    .equals(findCriterion[1]);
          else if (findCriterion[0].equals("UNIT_NAME")) {
            // For "[A01] Sales-XS" the name part is " Sales", the text after ']' up to the first
            // '-'. "Sal" is found at index 1 and matches; the leading space is why a value found
            // there always sits above index 0.
            int endPos = node.getUserObject().toString().indexOf("-");
            matched = (node.getUserObject().toString().
                substring(node.getUserObject().toString().indexOf("]") + 1,
                // If there is no unit input code.
                endPos > -1? endPos: node.getUserObject().toString().length())).
                    indexOf(findCriterion[1]) > 0;
          } else if (findCriterion[0].equals("INPUT_CODE")) {
            // INPUT_CODE skips nodes that have no input code and compares the text after the first
            // '-' exactly.
            if (node.getUserObject().toString().indexOf("-") < 0)
              continue;

            matched = (node.getUserObject().toString().
                substring(node.getUserObject().toString().indexOf("-") + 1,
                    node.getUserObject().toString().length())).
                        equals(findCriterion[1]);
          }

          if (matched) {
            TreePath targetPath = new TreePath(
                ((DefaultTreeModel)structureTree.getModel()).getPathToRoot(
                    node));
            structureTree.setSelectionPath(targetPath);
            structureTree.scrollPathToVisible(targetPath);
            break;
          }
        }
      }

      // Runs whether or not a match was found, so the find buttons follow the tree's current row
      // count.
      showStatus();
    }
  }

  private class FindNextAction extends AbstractAction {
    FindNextAction() {
      super(DataModel.getDefault().getCaption("NEXT"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      // Moves the selection to the next node in preorder without checking the find criteria again.
      // After the last node it wraps to row 0, and with nothing selected it does nothing.
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)
        structureTree.getLastSelectedPathComponent();
      if (node == null)
        return;

      if (node.getNextNode() == null)
        structureTree.setSelectionRow(0);
      else {
        TreePath targetPath = new TreePath(
            ((DefaultTreeModel)structureTree.getModel()).getPathToRoot(
                node.getNextNode()));
        // JTree expands the ancestors of a selected path by default, so the next node becomes
        // visible even when its parent was collapsed.
        structureTree.setSelectionPath(targetPath);
      }
    }
  }
}
