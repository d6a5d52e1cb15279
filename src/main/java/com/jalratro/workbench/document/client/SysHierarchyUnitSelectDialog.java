/*
 * Lets the user pick units of one unit hierarchy from a modal tree and returns the picked rows.
 * select() builds the dialog, stores its arguments and blocks in setVisible. On opening, the
 * worker loads the joined hierarchies and any rights away from the event thread, and its hook
 * fills the combo. Each combo selection then starts a branch load whose hook rebuilds the tree.
 * Tree selection enables the Select action, and SelectAction copies the chosen rows into
 * selectedResult and disposes, which lets select() return. Cancel, the Escape key, closing the
 * window or a failed first load all leave selectedResult null.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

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
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Modal dialog that shows the units below an owner unit in one unit hierarchy as a tree and
 * returns the chosen units. select() returns the chosen SYS_UNIT_HIER_DTL rows as delivered by
 * SysUnitHierarchy.getBranch (UNIT_ID, UNIT_CODE, UNIT_NUM, UNIT_NAME, UNIT_TYPE, ...), or null
 * when the dialog is cancelled.
 */
public class SysHierarchyUnitSelectDialog extends JDialog {
  /**
   * One action serves the Select button, the hot key and double clicks, so its enabled state
   * governs all three.
   */
  private SelectAction selectAction = new SelectAction();
  private CancelAction cancelAction = new CancelAction();

  /**
   * A single worker runs both the first load and every branch load; its hook, corrector and
   * resumer are swapped for each task.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  /**
   * Set false by the first hook, so the hierarchy list is loaded on the first windowOpened only.
   */
  private boolean initialLoad = true;

  /**
   * These six fields are set by select() before the dialog is shown and are only read afterwards,
   * partly on the worker thread.
   */
  private BigDecimal ownerId;
  private String unitHierId;
  private String[] visibleTypes;
  private String[] selectableTypes;
  private String privId;
  private boolean pathToRoot;

  /** True when privId is null or grants every unit; otherwise only authorizedIds are selectable. */
  private boolean authorizedAll = true;
  /**
   * Granted unit ids, compared with compareTo in isSelectable, so 5 and 5.00 match.
   */
  private BigDecimal[] authorizedIds = new BigDecimal[0];

  /**
   * Maps hierarchy id to name. populateHierarchyCombo refills it, and the combo listener reads it
   * to fill the name field.
   */
  private HashMap<String, String> unitHierNames = new HashMap<String, String>();
  /**
   * Rows of the branch now shown. It is null while a branch loads, and SelectAction then returns
   * without a result.
   */
  private RecordSet branchRecords = null;
  /**
   * Non-null only after SelectAction; select() resets it before showing and returns it after
   * dispose.
   */
  private RecordSet selectedResult = null;

  private JPanel infoPanel;
  private JLabel hierarchyIdLabel;
  private JComboBox hierarchyComboBox;
  private JLabel hierarchyNameLabel;
  private JTextField hierarchyNameField;
  private JPanel structurePanel;
  private JScrollPane treeScrollPane;
  private JTree structureTree;
  private JPanel southPanel;
  private JPanel buttonPanel;
  private JButton selectButton;
  private JButton cancelButton;

  /**
   * One unit of the tree. A unit listed once per unit type is folded into one node holding all
   * its types.
   */
  private class NodeInfo {
    /**
     * The first row seen for the unit; its columns are what SelectAction returns.
     */
    private Record record;
    private String label;
    /**
     * Non-blank UNIT_TYPE values of every row folded into this node, matched against
     * selectableTypes.
     */
    private ArrayList<String> unitTypes = new ArrayList<String>();
    /**
     * Computed once per rebuild by isSelectable; chosenNodes ignores nodes where it is false.
     */
    private boolean selectable = false;

    @Override
    public String toString() {
      // The tree shows this label, e.g. "[0102] Sales-XS" for UNIT_NUM 0102, UNIT_NAME Sales and
      // INPUT_CODE XS, or "[0102] Sales" when INPUT_CODE is empty.
      return label;
    }
  }

  public SysHierarchyUnitSelectDialog() {
    super();
    initialize();
  }

  public SysHierarchyUnitSelectDialog(Dialog owner) {
    super(owner);
    initialize();
  }

  public SysHierarchyUnitSelectDialog(Frame owner) {
    super(owner);
    initialize();
  }

  private void initialize() {
    buildComponents();
    // Starts with a null root, so nothing shows until rebuildTree installs a real model.
    structureTree.setModel(new DefaultTreeModel(null, true));
    pack();

    // Hot keys as in the other select dialogs: "SL" selects, "ES" cancels, overridable through
    // the DEFAULT_HOT_KEYS parameter ("SL=F9;ES=ESC").
    HashMap<String, String> hotKeys = new HashMap<String, String>();
    // Each entry is split at its first "=". Entries with nothing before or after the "=" are
    // skipped, so "SL=F9;XX;ES=" keeps only SL=F9.
    for (String entry : SysParameterHelper.getValue("DEFAULT_HOT_KEYS").split(";")) {
      int ix = entry.indexOf('=');
      if (ix > 0 && ix < entry.length() - 1) {
        hotKeys.put(entry.substring(0, ix), entry.substring(ix + 1));
      }
    }
    String[] keyNames = {"SL", "ES"};
    String[] defaultKeys = {"F9", "ESC"};
    Action[] actions = {selectAction, cancelAction};
    InputMap inputMap = ((JComponent) getContentPane()).getInputMap(
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();
    for (int i = 0; i < keyNames.length; i++) {
      String hotKey = hotKeys.get(keyNames[i]);
      // hotKey is null when the parameter has no entry for this action, which is the case the
      // default key covers below.
      KeyStroke stroke = KeyStrokeHelper.buildKeyStroke(hotKey);
      // A configured key that cannot be parsed leaves the action without a key.
      if (stroke == null && hotKey == null) {
        stroke = KeyStrokeHelper.buildKeyStroke(defaultKeys[i]);
      }
      if (stroke != null) {
        inputMap.put(stroke, keyNames[i]);
        actionMap.put(keyNames[i], actions[i]);
      }
    }
    // Select starts disabled; updateSelectAction enables it once a choosable unit is picked.
    selectAction.setEnabled(false);
  }

  private void buildComponents() {
    // Modal, so setVisible in select() blocks until the dialog is disposed.
    setModal(true);
    // Closing the window disposes it without touching selectedResult, so it acts like Cancel, and
    // windowClosed stops any running load.
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"),
        DataModel.getDefault().getCaption("SYS_UNIT")));
    addWindowListener(new ThisWindowListener());
    getContentPane().setLayout(new BorderLayout());

    infoPanel = new JPanel();
    GridBagLayout infoLayout = new GridBagLayout();
    // Columns 0, 3 and 6 are 5-pixel spacers around the two label and field pairs.
    infoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    // The second row is a 5-pixel gap below the label and field row.
    infoLayout.rowHeights = new int[] {0, 5};
    infoPanel.setLayout(infoLayout);
    infoPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    getContentPane().add(infoPanel, BorderLayout.NORTH);

    hierarchyIdLabel = new JLabel();
    hierarchyIdLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER.UNIT_HIER_ID"));
    infoPanel.add(hierarchyIdLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    hierarchyComboBox = new JComboBox();
    hierarchyComboBox.addItemListener(new HierarchyComboItemListener());
    infoPanel.add(hierarchyComboBox, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    hierarchyNameLabel = new JLabel();
    hierarchyNameLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER.UNIT_HIER_NAME"));
    infoPanel.add(hierarchyNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    hierarchyNameField = new JTextField();
    hierarchyNameField.setColumns(15);
    hierarchyNameField.setEditable(false);
    infoPanel.add(hierarchyNameField, new GridBagConstraints(5, 0, 1, 1, 2.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    structurePanel = new JPanel();
    structurePanel.setLayout(new BorderLayout());
    structurePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("STRUCTURE"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    getContentPane().add(structurePanel, BorderLayout.CENTER);

    treeScrollPane = new JScrollPane();
    structurePanel.add(treeScrollPane);

    structureTree = new JTree();
    structureTree.setRootVisible(false);
    structureTree.setShowsRootHandles(true);
    structureTree.setVisibleRowCount(20);
    structureTree.addTreeSelectionListener(new StructureTreeSelectionListener());
    structureTree.addMouseListener(new StructureTreeMouseListener());
    // The scroll pane is made square, both sides set to the tree's preferred viewport height for
    // 20 rows.
    treeScrollPane.setPreferredSize(new Dimension(
        structureTree.getPreferredScrollableViewportSize().height,
        structureTree.getPreferredScrollableViewportSize().height));
    treeScrollPane.setViewportView(structureTree);

    JPanel bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    getContentPane().add(bottomPanel, BorderLayout.SOUTH);

    // The worker shows its progress here while it runs.
    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    bottomPanel.add(southPanel, BorderLayout.WEST);

    buttonPanel = new JPanel();
    FlowLayout buttonLayout = new FlowLayout();
    buttonLayout.setAlignment(FlowLayout.RIGHT);
    buttonPanel.setLayout(buttonLayout);
    bottomPanel.add(buttonPanel, BorderLayout.CENTER);

    selectButton = new JButton();
    selectButton.setAction(selectAction);
    buttonPanel.add(selectButton);

    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton);
  }

  /**
   * Same as the full form without rights key and path to root.
   */
  public static RecordSet select(Component parent, BigDecimal ownerId, String unitHierId,
      String[] visibleTypes, String[] selectableTypes, boolean multiSelect) {
    // No rights key, no superior units and no extra argument; otherwise the same as the full form.
    return select(parent, ownerId, unitHierId, visibleTypes, selectableTypes, multiSelect, null,
        false, null);
  }

  /**
   * Shows the dialog modally and blocks until it is closed.
   *
   * @param parent component the dialog is shown for
   * @param ownerId unit whose branch is shown; null for the session's OWNER_ID
   * @param unitHierId unit hierarchy shown (the choice is then fixed); null lets the user choose
   *     among the hierarchies the owner unit has joined
   * @param visibleTypes unit types shown, null for all
   * @param selectableTypes unit types that can be chosen, null for all
   * @param multiSelect whether several units can be chosen
   * @param privId privilege whose granted units alone can be chosen; null for no check
   * @param pathToRoot whether the result also holds the superior units of each chosen unit, up to
   *     the top of the tree
   * @param extra not used by the hierarchy listing; callers pass null
   * @return the chosen unit rows in tree order, or null when cancelled
   */
  public static RecordSet select(Component parent, BigDecimal ownerId, String unitHierId,
      String[] visibleTypes, String[] selectableTypes, boolean multiSelect, String privId,
      boolean pathToRoot, Object extra) {
    // Creating the dialog with the caller's window as owner keeps it modal over that window.
    SysHierarchyUnitSelectDialog dialog;
    if (parent instanceof Dialog) {
      dialog = new SysHierarchyUnitSelectDialog((Dialog) parent);
    } else if (parent instanceof Frame) {
      dialog = new SysHierarchyUnitSelectDialog((Frame) parent);
    } else {
      // The nearest enclosing Dialog or Frame owns the dialog; with none it has no owner.
      Container owner = parent == null ? null : parent.getParent();
      // A button in a panel of a frame walks up from the button through its containers until it
      // reaches the Frame, which becomes the owner.
      while (owner != null && !(owner instanceof Dialog || owner instanceof Frame)) {
        owner = owner.getParent();
      }
      if (owner instanceof Dialog) {
        dialog = new SysHierarchyUnitSelectDialog((Dialog) owner);
      } else if (owner instanceof Frame) {
        dialog = new SysHierarchyUnitSelectDialog((Frame) owner);
      } else {
        dialog = new SysHierarchyUnitSelectDialog();
      }
    }
    // ownerId falls back to the session's OWNER_ID. An empty unitHierId or privId is turned into
    // null so that later checks only need to test for null.
    dialog.ownerId = ownerId != null ? ownerId
        : (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    dialog.unitHierId = unitHierId != null && unitHierId.length() > 0 ? unitHierId : null;
    dialog.visibleTypes = visibleTypes;
    dialog.selectableTypes = selectableTypes;
    dialog.privId = privId != null && privId.length() > 0 ? privId : null;
    dialog.pathToRoot = pathToRoot;
    // multiSelect only sets the tree's selection mode; chosenNodes still filters out what cannot
    // be returned.
    dialog.structureTree.getSelectionModel().setSelectionMode(multiSelect
        ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
        : TreeSelectionModel.SINGLE_TREE_SELECTION);
    // Reset before showing, because the field is read right after setVisible returns.
    dialog.selectedResult = null;
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
    return dialog.selectedResult;
  }

  /**
   * Lists the hierarchies the owner unit has joined and, with a rights key, the units it grants.
   * Runs on the worker thread.
   */
  private Object loadHierarchies() throws Exception {
    VariantHolder recordSet = new VariantHolder();
    // The remote call fills this record set in place through the holder.
    recordSet.value = new TransientRecordSet();
    VariantHolder errorMsg = new VariantHolder();
    // A false result becomes a RemoteException carrying the server's message, which ends the first
    // load as failed.
    if (!((SysUnitHierarchy) new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(SysUnitHierarchy.class)).listJoined(ownerId, recordSet, errorMsg)) {
      throw new RemoteException((String) errorMsg.value);
    }

    // Without privId, authorizedAll stays true and every unit of an allowed type is selectable.
    if (privId != null) {
      VariantHolder isAuthorized = new VariantHolder();
      VariantHolder authorizedKeys = new VariantHolder();
      // A failed rights lookup makes no unit selectable rather than every unit.
      if (!SysUserPaHelper.examine(null, privId, isAuthorized, authorizedKeys, errorMsg)) {
        authorizedAll = false;
        authorizedIds = new BigDecimal[0];
      } else if (!((Boolean) isAuthorized.value)) {
        authorizedAll = false;
        authorizedIds = (BigDecimal[]) authorizedKeys.value;
      }
    }
    return recordSet.value;
  }

  private void populateHierarchyCombo(RecordSet rs) {
    Vector<CodeValue> codeValues = new Vector<CodeValue>();
    unitHierNames.clear();
    // Position of unitHierId in the list; it stays -1 when no id was given or the owner has not
    // joined that hierarchy.
    int index = -1;
    for (int i = 0; i < rs.recordCount(); i++) {
      String id = rs.getRecord(i).getField("UNIT_HIER_ID").getString();
      // The id serves as both code and shown text, and the name is kept aside for the name field.
      codeValues.add(new CodeValue(id, id));
      unitHierNames.put(id, rs.getRecord(i).getField("UNIT_HIER_NAME").getString());
      if (id.equals(unitHierId)) {
        index = i;
      }
    }
    hierarchyComboBox.setModel(new DefaultComboBoxModel(codeValues));
    // Starting from no selection makes the selection below fire the event that loads the tree.
    hierarchyComboBox.setSelectedIndex(-1);
    if (unitHierId != null) {
      // A given hierarchy is fixed; when the owner has not joined it, nothing is shown.
      hierarchyComboBox.setEnabled(false);
      if (index >= 0) {
        hierarchyComboBox.setSelectedIndex(index);
      }
    } else if (codeValues.size() > 0) {
      hierarchyComboBox.setSelectedIndex(0);
    }
  }

  /**
   * A node is selectable when one of its types is in selectableTypes, or that array is null.
   * Unless authorizedAll is true, its UNIT_ID must also equal one of authorizedIds. For example,
   * types [DEPT, STORE] against selectableTypes [STORE] pass the type test. A node with no
   * non-blank type passes only when selectableTypes is null.
   */
  private boolean isSelectable(NodeInfo info) {
    boolean typeAllowed = selectableTypes == null;
    for (int i = 0; !typeAllowed && i < info.unitTypes.size(); i++) {
      // Membership uses String.equals, so a type must match exactly, including case and spaces.
      typeAllowed = Arrays.asList(selectableTypes).contains(info.unitTypes.get(i));
    }
    if (!typeAllowed) {
      return false;
    }
    if (authorizedAll) {
      return true;
    }
    BigDecimal unitId = info.record.getField("UNIT_ID").getNumber();
    for (BigDecimal id : authorizedIds) {
      if (id.compareTo(unitId) == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the tree from the branch rows, which come ordered by HIERARCHY (the "|"-separated path
   * of superior unit ids). Each unit hangs under its nearest superior present in the tree, so
   * units below a hidden type are not lost.
   */
  private void rebuildTree(RecordSet rs) {
    // Set first, so a call with null also clears what SelectAction would return.
    branchRecords = rs;
    DefaultMutableTreeNode root = new DefaultMutableTreeNode(
        DataModel.getDefault().getCaption("SYS_UNIT_HIER"), true);
    HashMap<BigDecimal, DefaultMutableTreeNode> nodesById =
        new HashMap<BigDecimal, DefaultMutableTreeNode>();

    // A null rs, used while a branch loads, leaves only the hidden root.
    for (int i = 0; rs != null && i < rs.recordCount(); i++) {
      Record record = rs.getRecord(i);
      BigDecimal unitId = record.getField("UNIT_ID").getNumber();
      String unitType = record.getField("UNIT_TYPE").getString();

      // A unit of several types comes once per type; the rows are folded into one node.
      DefaultMutableTreeNode node = nodesById.get(unitId.stripTrailingZeros());
      // Ids are keyed without trailing zeros because BigDecimal.equals also compares scale, so 10
      // and 10.0 would otherwise be two units. A repeat row only adds its type; its other columns
      // are dropped, and a repeat with a blank type adds nothing.
      if (node != null) {
        if (unitType.trim().length() > 0) {
          ((NodeInfo) node.getUserObject()).unitTypes.add(unitType);
        }
        continue;
      }

      NodeInfo info = new NodeInfo();
      info.record = record;
      String inputCode = record.getField("INPUT_CODE").getString();
      info.label = "[" + record.getField("UNIT_NUM").getString() + "] "
          + record.getField("UNIT_NAME").getString()
          + (inputCode.length() > 0 ? "-" + inputCode : "");
      if (unitType.trim().length() > 0) {
        info.unitTypes.add(unitType);
      }

      // This relies on superiors coming before their units in rs. A unit read before its superior
      // hangs under a higher ancestor already present, or under the root.
      DefaultMutableTreeNode parent = root;
      // "|1|7|12|" splits into "", "1", "7", "12". The loop tries 12 first, then 7, then 1, and
      // stops at the first id already in the tree; if none is found, the unit goes under the root.
      String[] path = record.getField("HIERARCHY").getString().split("\\|");
      for (int j = path.length - 1; j >= 0; j--) {
        if (path[j].trim().length() == 0) {
          continue;
        }
        // new BigDecimal throws NumberFormatException on a non-numeric path entry, which ends the
        // rebuild.
        DefaultMutableTreeNode superior = nodesById.get(
            new BigDecimal(path[j].trim()).stripTrailingZeros());
        if (superior != null) {
          parent = superior;
          break;
        }
      }
      node = new DefaultMutableTreeNode(info, true);
      parent.add(node);
      nodesById.put(unitId.stripTrailingZeros(), node);
    }

    // Selectability is set only after all rows are read, since a folded repeat row can add the
    // type that makes a node choosable.
    Enumeration nodes = root.breadthFirstEnumeration();
    while (nodes.hasMoreElements()) {
      Object userObject = ((DefaultMutableTreeNode) nodes.nextElement()).getUserObject();
      if (userObject instanceof NodeInfo) {
        ((NodeInfo) userObject).selectable = isSelectable((NodeInfo) userObject);
      }
    }

    // JTree.setModel clears the old selection, so the updateSelectAction call below disables
    // Select until a new pick.
    structureTree.setModel(new DefaultTreeModel(root, true));
    // The top units are shown opened one level.
    for (int i = 0; i < root.getChildCount(); i++) {
      structureTree.expandPath(new TreePath(
          ((DefaultMutableTreeNode) root.getChildAt(i)).getPath()));
    }
    updateSelectAction();
  }

  /** The chosen nodes that can be selected, in tree order, with their superiors if asked. */
  private ArrayList<DefaultMutableTreeNode> chosenNodes() {
    // A LinkedHashSet drops a node that appears twice among the selection paths.
    LinkedHashSet<DefaultMutableTreeNode> chosen = new LinkedHashSet<DefaultMutableTreeNode>();
    TreePath[] paths = structureTree.getSelectionPaths();
    if (paths != null) {
      for (TreePath path : paths) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        // Picks that are not selectable are ignored here, so selecting only such nodes leaves
        // Select disabled.
        if (node.getUserObject() instanceof NodeInfo
            && ((NodeInfo) node.getUserObject()).selectable) {
          chosen.add(node);
        }
      }
    }
    ArrayList<DefaultMutableTreeNode> result = new ArrayList<DefaultMutableTreeNode>();
    if (chosen.isEmpty()) {
      return result;
    }
    DefaultMutableTreeNode root = (DefaultMutableTreeNode) structureTree.getModel().getRoot();
    // The preorder walk gives tree order, superiors before their units, whatever the order of the
    // clicks.
    Enumeration nodes = root.preorderEnumeration();
    while (nodes.hasMoreElements()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
      if (!(node.getUserObject() instanceof NodeInfo)) {
        continue;
      }
      boolean wanted = chosen.contains(node);
      // With pathToRoot, a node is also kept when it is an ancestor of a chosen node. Choosing 12
      // under 1→7 returns 1, 7, 12, even when 1 and 7 are not selectable themselves.
      if (!wanted && pathToRoot) {
        for (DefaultMutableTreeNode c : chosen) {
          if (node.isNodeDescendant(c)) {
            wanted = true;
            break;
          }
        }
      }
      if (wanted) {
        result.add(node);
      }
    }
    return result;
  }

  /**
   * Runs on every selection change and after every rebuild.
   */
  private void updateSelectAction() {
    selectAction.setEnabled(!chosenNodes().isEmpty());
  }

  private class ThisWindowListener extends WindowAdapter {
    @Override
    public void windowOpened(WindowEvent e) {
      // Later openings do nothing, because the first hook sets initialLoad false.
      if (!initialLoad) {
        return;
      }
      worker.attachDesktop(getTitle(), 3, southPanel,
          new Component[] {infoPanel, structurePanel, buttonPanel});
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return loadHierarchies();
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The handlers are cleared first so that later branch loads, which set only a worker and
          // a hook, do not inherit close-on-failure.
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          initialLoad = false;
          try {
            // Filling the combo selects a hierarchy, and that selection starts the branch load on
            // this same worker from within this hook.
            populateHierarchyCombo((RecordSet) result);
          } catch (Exception ex) {
            JOptionPane.showMessageDialog(SysHierarchyUnitSelectDialog.this,
                ExceptionFormat.format(ex), getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
          }
        }
      });
      // A failed or abandoned first load closes the dialog as cancelled.
      worker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable t) {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          dispose();
        }
      });
      worker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          dispose();
        }
      });
      worker.start();
    }

    @Override
    public void windowClosed(WindowEvent e) {
      // Interrupts a load still running, whichever path disposed the dialog.
      worker.interrupt();
    }
  }

  private class HierarchyComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Deselection events are ignored; the setSelectedIndex(-1) in populateHierarchyCombo
      // produces no SELECTED event.
      if (e.getStateChange() != ItemEvent.SELECTED) {
        return;
      }
      final String hierarchyId = (String) ((CodeValue) hierarchyComboBox.getSelectedItem()).code;
      hierarchyNameField.setText(unitHierNames.get(hierarchyId));
      // Clearing the tree also nulls branchRecords, so nothing from the previous hierarchy can be
      // returned while the new branch loads.
      rebuildTree(null);
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder recordSet = new VariantHolder();
          recordSet.value = new TransientRecordSet();
          VariantHolder errorMsg = new VariantHolder();
          // ownerId and visibleTypes are read here on the worker thread; select() fixed them
          // before the dialog was shown.
          if (!((SysUnitHierarchy) new RMIProxy(Consumer.getDefaultConsumer().getSession())
              .newStub(SysUnitHierarchy.class)).getBranch(hierarchyId, ownerId, visibleTypes,
                  recordSet, errorMsg)) {
            throw new RemoteException((String) errorMsg.value);
          }
          return recordSet.value;
        }
      });
      // Only the hook is set for branch loads; the corrector and resumer cleared by the first hook
      // stay unset.
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook clears itself before rebuilding, so it cannot run again for a later task.
          worker.setHook(null);
          rebuildTree((RecordSet) result);
        }
      });
      worker.start();
    }
  }

  private class StructureTreeSelectionListener implements TreeSelectionListener {
    public void valueChanged(TreeSelectionEvent e) {
      updateSelectAction();
    }
  }

  private class StructureTreeMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // A double click on a unit that can be chosen selects it, as the Select button does.
      if (e.getClickCount() == 2 && structureTree.getPathForLocation(e.getX(), e.getY()) != null
          && selectAction.isEnabled()) {
        // doClick goes through the button, so the double click runs the same SelectAction.
        selectButton.doClick();
      }
    }
  }

  private class SelectAction extends AbstractAction {
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      ArrayList<DefaultMutableTreeNode> nodes = chosenNodes();
      // Guards against the hot key firing while no choosable unit is picked or a branch is still
      // loading.
      if (nodes.isEmpty() || branchRecords == null) {
        return;
      }
      // The result keeps the branch's record format, so callers read the same columns as getBranch
      // delivered.
      RecordSet result = new RecordSet(branchRecords.getFormat());
      result.setTrace(false);
      for (DefaultMutableTreeNode node : nodes) {
        // Each row is inserted as a clone of the node's record; appending at recordCount keeps the
        // tree order from chosenNodes.
        result.insert((Record) ((NodeInfo) node.getUserObject()).record.clone(),
            result.recordCount());
      }
      selectedResult = result;
      // Disposing ends the modal wait, and select() then returns selectedResult.
      dispose();
    }
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Cleared explicitly, so Cancel always makes select() return null.
      selectedResult = null;
      dispose();
    }
  }
}
