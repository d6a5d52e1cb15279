/*
 * Builds and runs the main workbench window on top of ClientFrame: the constructor lays out the
 * actions, menus, tree and work area, and the sign-in hooks fill them once a user is known. After
 * sign-in, prepareData reads the desktop parameters and the user's menu off the Swing thread, and
 * prepared applies them on it. Every later menu read or save also runs in a VisibleWireWorker
 * whose work() calls SysMenu through an RMI stub and whose finished() calls applyMenu. applyMenu
 * is the one place that replaces menuId, menuRecord and nodeSet and rebuilds the tree, so the
 * enabled actions, the hint page and the selection all follow from it. Signing out closes the
 * function frames, drops the hint frame and clears the menu so the window can be used again.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.client.BrowserExecutor;
import com.jalratro.workbench.client.CommandExecutor;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.intf.SysMenu;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The desktop: a menu bar and a tool bar with the frame's actions, the signed-in user's menu as a
 * tree at the left, the work area (a JDesktopPane, published as Workbench.workArea) at the right
 * and the to-do bar at the bottom.
 * <p>
 * The menu comes from SYS_MENU / SYS_MENU_DTL through intf SysMenu. An item node opens its
 * function with Workbench.launchFunction(MODULE, METHOD, PARM_STR), or its URL in an embedded
 * browser frame when it has no function; a path node with a URL shows that page in the hint frame
 * behind the other frames. The menu is edited in place: nodes through NodePropertyDialog, menus
 * through MenuAddDialog, MenuDeleteDialog and MenuSelectDialog; every change is saved at once.
 */
@SuppressWarnings("serial")
public class DesktopFrame extends ClientFrame {

    /**
     * The editable values of one menu node, as NodePropertyDialog shows and changes them. They
     * mirror SYS_MENU_DTL joined with its SYS_FUNCTION and SYS_PRIVILEGE rows.
     */
    public static class NodeInfo {
        /**
         * Of these values only description, url, remarks, seqNum, isPath and funcId are written
         * back into a node row by fromNodeInfo; the rest are filled by toNodeInfo and never
         * written back here.
         */
        public String description;
        public String path;
        public String url;
        public String remarks;
        /**
         * Boxed so it can be null, which fromNodeInfo stores as 0.
         */
        public Integer seqNum;
        public boolean isPath;
        public String funcId;
        public String funcName;
        public String module;
        public String method;
        public String parmStr;
        public boolean privSelfChk;
        public String privId;
        public String privName;
        public String iconPath;
    }

    /**
     * What prepareData() fetches off the Swing thread for prepared().
     */
    private static class DesktopData {
        /**
         * menuId is the user's own menu id; menu stays null and menuError holds the message when
         * there is no menu id or the menu cannot be read.
         */
        String menuId;
        /**
         * The pair fetchMenu returns: the SYS_MENU header set first, then the node rows.
         */
        RecordSet[] menu;
        String menuError;
        boolean menuVisible;
        boolean toolBarVisible;
        boolean menuToolBarVisible;
        boolean todoBarVisible;
        boolean functionMaximized;
        String desktopUrl;
    }

    /**
     * The user object of a tree node: one SYS_MENU_DTL row.
     */
    private static class MenuNode {
        /**
         * The row itself: modifyNode clones it before editing, and every save rebuilds the tree
         * from freshly read rows.
         */
        private Record record;

        MenuNode(Record record) {
            this.record = record;
        }

        boolean isPath() {
            // IS_PATH must be in the row, as its text is read without a null check and turned into
            // a boolean through BoolStr.
            return BoolStr.getBoolean(record.getField("IS_PATH").getString());
        }

        long getId() {
            // A null NODE_ID reads as 0.
            BigDecimal id = record.getField("NODE_ID").getNumber();
            return id == null ? 0 : id.longValue();
        }

        @Override
        public String toString() {
            // The tree shows this text, and pathOf builds node paths from it.
            return record.getField("DESCRIPTION").getString();
        }
    }

    /**
     * Module handed to Workbench.launchFunction for an item with a URL but no module.
     */
    private static final String EMBEDDED_BROWSER_MODULE = "com.jalratro.workbench.client.EmbeddedBrowserFrame";

    /**
     * Field initialisers, the actions among them, run before this body, so initComponents2 can
     * place them; updateActions then sets their enabled state for the current sign-in.
     */
    public DesktopFrame() {
        initComponents2();
        // ClientFrame publishes this pane as Workbench.workArea when the window opens.
        this.workAreaPane = desktopPane;
        updateActions();
    }

    private JDesktopPane desktopPane;
    private JToolBar toolBar;
    private JSplitPane splitPane;
    private JPanel menuPanel;
    private JToolBar menuToolBar;
    private JTree menuTree;
    private DefaultTreeModel menuTreeModel;
    private JPopupMenu treePopup;
    private TodoBarPanel todoBarPanel;
    private JMenu toolsMenu;
    private JMenu windowMenu;
    private JCheckBoxMenuItem toolBarItem;
    private JCheckBoxMenuItem menuItem;
    private JCheckBoxMenuItem menuToolBarItem;
    private JCheckBoxMenuItem todoBarItem;
    /**
     * Made on first use by showHint; skipped wherever the function frames are listed, closed or
     * maximised.
     */
    private HintFrame hintFrame = null;
    /**
     * Divider location in pixels, saved when the menu panel is hidden and restored when it is
     * shown again.
     */
    private int menuPanelWidth = 300;

    /** The menu shown in the tree, its SYS_MENU row and its SYS_MENU_DTL rows. */
    private String menuId = null;
    private Record menuRecord = null;
    private RecordSet nodeSet = null;
    /** The signed-in user's own menu. */
    private String userMenuId = null;
    /**
     * Set from the parameters in prepared() and read by WorkAreaContainerListener.
     */
    private boolean functionMaximized = false;
    /**
     * The DESKTOP_URL parameter, shown when the shown menu has no URL of its own.
     */
    private String desktopUrl = "";
    /**
     * Icons by ICON_PATH; a path whose resource is missing maps to null so it is not looked up
     * again.
     */
    private HashMap<String, Icon> icons = new HashMap<String, Icon>();

    /**
     * Resources are looked up through this class's loader; a missing one gives null, so the action
     * or cell shows no icon.
     */
    private static Icon icon(String resource) {
        URL url = DesktopFrame.class.getClassLoader().getResource(resource);
        return url == null ? null : new ImageIcon(url);
    }

    /**
     * A tool bar button showing its action's text beside the icon (the icons are placeholders).
     */
    private static JButton toolButton(AbstractAction action) {
        // Not focusable, so clicking a tool button leaves the focus where it was.
        JButton button = new JButton(action);
        button.setFocusable(false);
        button.setMargin(new Insets(1, 2, 1, 2));
        return button;
    }

    /**
     * An action named and described by the caption, with the icon buttons/<iconName>.png (null: none).
     */
    private static AbstractAction action(String caption, String iconName, Runnable run) {
        // The initialiser runs with the captured caption and icon name, so the action is fully set
        // up before it is added to any bar or menu.
        return new AbstractAction() {
            {
                putValue(NAME, caption);
                putValue(SHORT_DESCRIPTION, caption);
                if (iconName != null) {
                    putValue(SMALL_ICON, icon("com/jalratro/workbench/resources/buttons/" + iconName + ".png"));
                }
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                run.run();
            }
        };
    }

    private static String caption(String key) {
        return DataModel.getDefault().getCaption(key);
    }

    private static String caption(String key, String argumentKey) {
        // The caption of key is a MessageFormat pattern and the caption of argumentKey fills its
        // first argument; NEW_OBJECT with PATH gives the NEW_OBJECT pattern with the PATH caption
        // in it.
        return MessageFormat.format(caption(key), caption(argumentKey));
    }

    protected AbstractAction signOutAction = new AbstractAction() {
        {
            // The button and menu text is the pop-up text of SIGN_OUT, while the tooltip is its
            // caption.
            putValue(NAME, DataModel.getDefault().getPopUp("SIGN_OUT"));
            putValue(SHORT_DESCRIPTION, caption("SIGN_OUT"));
            putValue(MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_O));
            putValue(SMALL_ICON, icon("com/jalratro/workbench/resources/buttons/switchOff.png"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            signOutDesktop();
        }
    };

    protected AbstractAction toolSetupAction = new AbstractAction() {
        {
            putValue(NAME, MessageFormat.format(DataModel.getDefault().getPopUp("CONFIGURER_OF"), caption("TOOL")));
            putValue(SHORT_DESCRIPTION, caption("CONFIGURER_OF", "TOOL"));
            putValue(SMALL_ICON, icon("com/jalratro/workbench/resources/buttons/config.png"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The tools menu is reloaded only when the dialog reports a change.
            if (ToolDialog.edit(DesktopFrame.this)) {
                loadTools();
            }
        }
    };

    /**
     * Uses the selection at the moment the action runs, so Enter in the tree, the pop-up and the
     * menu bar all open the same node.
     */
    protected AbstractAction openNodeAction = action(caption("OPEN"), "run", () -> openNode(getSelectedNode()));

    /**
     * Reads the shown menu again, or the user's own when none is shown; reportMissing is true, so
     * a failed read is shown to the user.
     */
    protected AbstractAction refreshMenuAction = action(caption("REFRESH"), "refresh",
            () -> showMenu(menuId == null ? userMenuId : menuId, null, true));

    protected AbstractAction expandAction = action(caption("SPREAD_OUT"), "ungroup", () -> {
        // getRowCount grows as rows expand, so the loop also reaches rows uncovered by earlier
        // expansions and opens the whole tree.
        for (int i = 0; i < menuTree.getRowCount(); i++) {
            menuTree.expandRow(i);
        }
    });

    protected AbstractAction collapseAction = action(caption("COLLAPSE"), "group", () -> {
        // Works from the bottom up and stops before row 0, so deeper rows collapse before their
        // parents and the root stays expanded.
        for (int i = menuTree.getRowCount() - 1; i > 0; i--) {
            menuTree.collapseRow(i);
        }
    });

    protected AbstractAction newPathAction = action(caption("NEW_OBJECT", "PATH"), "folder", () -> addNode(true));

    protected AbstractAction newItemAction = action(caption("NEW_OBJECT", "ITEM"), "add", () -> addNode(false));

    protected AbstractAction nodePropertyAction = action(caption("PROPERTY_OF", "NODE"), "detail", () -> modifyNode());

    protected AbstractAction deleteNodeAction = action(caption("DELETE_OBJECT", "NODE"), "delete", () -> deleteNode());

    /**
     * select returns the chosen SYS_MENU row, or null on cancel; the chosen menu replaces the
     * shown one for viewing and editing.
     */
    protected AbstractAction selectMenuAction = action(caption("SELECT_OF", "SYS_MENU"), null, () -> {
        MenuSelectDialog dialog = new MenuSelectDialog();
        dialog.setLocationRelativeTo(DesktopFrame.this);
        Record selected = dialog.select();
        if (selected != null) {
            showMenu(selected.getField("MENU_ID").getString(), null, true);
        }
    });

    protected AbstractAction addMenuAction = action(caption("NEW_OBJECT", "SYS_MENU"), null, () -> addMenu());

    protected AbstractAction deleteMenuAction = action(caption("DELETE_OBJECT", "SYS_MENU"), null, () -> {
        // The menu is read again afterwards without reporting, since the shown one may no longer
        // exist.
        MenuDeleteDialog dialog = new MenuDeleteDialog();
        dialog.setLocationRelativeTo(DesktopFrame.this);
        dialog.setVisible(true);
        // The shown menu may be gone now; then the user's own one is shown.
        showMenu(menuId, null, false);
    });

    /**
     * Uses the same close path as signing out, so a frame that refuses to close stops the rest.
     */
    protected AbstractAction closeAllAction = action(caption("CLOSE_OBJECT", "ALL"), null, () -> closeFunctionFrames());

    /**
     * Builds the layout once: the split pane with tree and work area in the centre, the tool bar
     * at the top, the to-do bar at the bottom and the menu bar; each action appears in several
     * places and only updateActions sets whether it is enabled.
     */
    private void initComponents2() {
        setTitle(caption("WORKBENCH"));
        // ClientFrame's window listener decides about closing (checkClosing, report queue).
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Starting size in pixels.
        setSize(1024, 720);

        desktopPane = new JDesktopPane();
        desktopPane.setBackground(SystemColor.desktop);
        // One listener maximises new function frames, the other keeps the hint frame the size of
        // the work area.
        desktopPane.addContainerListener(new WorkAreaContainerListener());
        desktopPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                fitHintFrame();
            }
        });

        // A placeholder root until applyMenu sets the root of a read menu.
        menuTreeModel = new DefaultTreeModel(new DefaultMutableTreeNode(caption("SYS_MENU")));
        menuTree = new JTree(menuTreeModel);
        menuTree.setName("menuTree");
        // Single selection, because every node action works on getSelectedNode.
        menuTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        menuTree.setRootVisible(true);
        menuTree.setShowsRootHandles(true);
        menuTree.setCellRenderer(new MenuTreeCellRenderer());
        menuTree.addMouseListener(new MenuTreeMouseListener());
        menuTree.addTreeSelectionListener(new MenuTreeSelectionListener());
        // Enter on the focused tree runs openNodeAction through the action map key openNode.
        menuTree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openNode");
        menuTree.getActionMap().put("openNode", openNodeAction);

        // Editing stays in the Menu menu and the tree's pop-up menu.
        menuToolBar = new JToolBar();
        menuToolBar.setFloatable(false);
        menuToolBar.add(toolButton(refreshMenuAction));
        menuToolBar.add(toolButton(expandAction));
        menuToolBar.add(toolButton(collapseAction));

        menuPanel = new JPanel(new BorderLayout());
        menuPanel.add(menuToolBar, BorderLayout.NORTH);
        menuPanel.add(new JScrollPane(menuTree), BorderLayout.CENTER);

        // The divider starts at menuPanelWidth, the same width setMenuVisible restores.
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, menuPanel, desktopPane);
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerLocation(menuPanelWidth);
        getContentPane().add(splitPane, BorderLayout.CENTER);

        toolBar = new JToolBar();
        toolBar.setFloatable(false);
        // signInAction, connectAction and the other actions not declared in this class come from
        // ClientFrame.
        toolBar.add(toolButton(signInAction));
        toolBar.add(toolButton(signOutAction));
        toolBar.add(toolButton(connectAction));
        toolBar.add(toolButton(connectionSetupAction));
        toolBar.addSeparator();
        toolBar.add(toolButton(helpTopicAction));
        toolBar.add(toolButton(exitAction));
        getContentPane().add(toolBar, BorderLayout.NORTH);

        todoBarPanel = new TodoBarPanel();
        // Hidden until prepared() applies DESKTOP_TODO_TOOLBAR_DEFAULT_VISIBLE.
        todoBarPanel.setVisible(false);
        getContentPane().add(todoBarPanel, BorderLayout.SOUTH);

        treePopup = new JPopupMenu();
        treePopup.add(openNodeAction);
        treePopup.addSeparator();
        treePopup.add(newPathAction);
        treePopup.add(newItemAction);
        treePopup.add(nodePropertyAction);
        treePopup.add(deleteNodeAction);
        treePopup.addSeparator();
        treePopup.add(refreshMenuAction);

        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);

        JMenu fileMenu = new JMenu(caption("FILE"));
        fileMenu.setMnemonic(KeyEvent.VK_F);
        fileMenu.add(signInAction);
        fileMenu.add(signOutAction);
        fileMenu.add(connectAction);
        fileMenu.add(connectionSetupAction);
        fileMenu.addSeparator();
        fileMenu.add(printerSetupAction);
        fileMenu.add(clearBufferAction);
        fileMenu.add(gcAction);
        fileMenu.addSeparator();
        fileMenu.add(exitAction);
        menuBar.add(fileMenu);

        JMenu sysMenu = new JMenu(caption("SYS_MENU"));
        sysMenu.setMnemonic(KeyEvent.VK_M);
        sysMenu.add(openNodeAction);
        sysMenu.add(refreshMenuAction);
        sysMenu.addSeparator();
        sysMenu.add(newPathAction);
        sysMenu.add(newItemAction);
        sysMenu.add(nodePropertyAction);
        sysMenu.add(deleteNodeAction);
        sysMenu.addSeparator();
        sysMenu.add(selectMenuAction);
        sysMenu.add(addMenuAction);
        sysMenu.add(deleteMenuAction);
        menuBar.add(sysMenu);

        toolsMenu = new JMenu(caption("TOOL"));
        toolsMenu.setMnemonic(KeyEvent.VK_T);
        menuBar.add(toolsMenu);
        // Called after toolsMenu exists, since loadTools fills it.
        loadTools();

        JMenu viewMenu = new JMenu(caption("VIEW"));
        viewMenu.setMnemonic(KeyEvent.VK_V);
        // Each view item toggles its part directly; prepared() later sets both the part and the
        // check box from the parameters.
        toolBarItem = new JCheckBoxMenuItem(caption("TOOL_BAR"), true);
        toolBarItem.addActionListener(e -> toolBar.setVisible(toolBarItem.isSelected()));
        viewMenu.add(toolBarItem);
        menuItem = new JCheckBoxMenuItem(caption("SYS_MENU"), true);
        menuItem.addActionListener(e -> setMenuVisible(menuItem.isSelected()));
        viewMenu.add(menuItem);
        menuToolBarItem = new JCheckBoxMenuItem(caption("TOOL_BAR_OF", "SYS_MENU"), true);
        menuToolBarItem.addActionListener(e -> menuToolBar.setVisible(menuToolBarItem.isSelected()));
        viewMenu.add(menuToolBarItem);
        todoBarItem = new JCheckBoxMenuItem(caption("TOOL_BAR_OF", "SYS_TODO"), false);
        todoBarItem.addActionListener(e -> setTodoBarVisible(todoBarItem.isSelected()));
        viewMenu.add(todoBarItem);
        menuBar.add(viewMenu);

        windowMenu = new JMenu(caption("WINDOW"));
        windowMenu.setMnemonic(KeyEvent.VK_W);
        // The window menu is rebuilt every time it opens, so it lists the frames open at that
        // moment.
        windowMenu.addMenuListener(new WindowMenuListener());
        menuBar.add(windowMenu);

        JMenu helpMenu = new JMenu(caption("HELP"));
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.add(helpTopicAction);
        helpMenu.add(networkTestAction);
        helpMenu.addSeparator();
        helpMenu.add(aboutAction);
        menuBar.add(helpMenu);
    }

    /**
     * Enables what needs a signed-in user; editing needs a shown menu as well.
     */
    private void updateActions() {
        // online requires signedIn; editable also requires a shown menu with its node rows; the
        // node actions further need a selected MenuNode rather than the root.
        boolean online = signedIn;
        boolean editable = online && menuId != null && nodeSet != null;
        DefaultMutableTreeNode selected = getSelectedNode();
        boolean nodeSelected = editable && selected != null && selected.getUserObject() instanceof MenuNode;

        signOutAction.setEnabled(online);
        // Refresh needs a menu id to read: the shown one or the user's own.
        refreshMenuAction.setEnabled(online && (menuId != null || userMenuId != null));
        // Opening needs no editable menu, only a signed-in user and a selected node.
        openNodeAction.setEnabled(online && selected != null && selected.getUserObject() instanceof MenuNode);
        newPathAction.setEnabled(editable);
        newItemAction.setEnabled(editable);
        nodePropertyAction.setEnabled(nodeSelected);
        deleteNodeAction.setEnabled(nodeSelected);
        selectMenuAction.setEnabled(online);
        addMenuAction.setEnabled(online);
        deleteMenuAction.setEnabled(online);
    }

    /**
     * Fills the tools menu from the tools file (TOOL_NAME=COMMAND, see ToolDialog).
     */
    private void loadTools() {
        // Rebuilt from scratch each time, so the tools appear sorted by name and the setup entry
        // is always last.
        toolsMenu.removeAll();

        Properties tools = new Properties();
        try {
            // A missing or unreadable tools file is only printed, leaving just the setup entry.
            InputStream stream = ResourceLocater.loadStream(Workbench.toolsFileName);
            if (stream != null) {
                tools.load(stream);
                stream.close();
            }
        } catch (Exception e) {
            System.out.println(ExceptionFormat.format(e));
        }

        // The TreeMap sorts the tool names; every key from Properties.load is a String, which the
        // String array conversion relies on.
        for (String name : new TreeMap<Object, Object>(tools).keySet().toArray(new String[0])) {
            final String command = tools.getProperty(name);
            // Entries with a blank command get no menu item.
            if (command == null || command.trim().length() == 0) {
                continue;
            }
            JMenuItem item = new JMenuItem(name);
            // Each item captures its own command, trimmed when run.
            item.addActionListener(e -> runTool(command.trim()));
            toolsMenu.add(item);
        }

        if (toolsMenu.getItemCount() > 0) {
            toolsMenu.addSeparator();
        }
        toolsMenu.add(toolSetupAction);
    }

    /**
     * A tool whose command is a web address opens in the browser; any other runs as a command.
     */
    private void runTool(String command) {
        try {
            if (command.matches("(?i)(https?|ftp|file):.*")) {
                BrowserExecutor.execute(command);
            } else {
                CommandExecutor.execute(command);
            }
        } catch (Exception e) {
            // Failures are shown in a dialog rather than thrown, so a broken tool leaves the
            // desktop usable.
            JOptionPane.showMessageDialog(this, ExceptionFormat.format(e), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void setMenuVisible(boolean visible) {
        // The width is saved only when a shown panel is hidden, so hiding it twice does not
        // overwrite the saved width with the collapsed position.
        if (!visible && menuPanel.isVisible()) {
            menuPanelWidth = splitPane.getDividerLocation();
        }
        menuPanel.setVisible(visible);
        // A divider size of 0 hides the divider with the panel; a new JSplitPane supplies the
        // default size to restore.
        splitPane.setDividerSize(visible ? new JSplitPane().getDividerSize() : 0);
        if (visible) {
            splitPane.setDividerLocation(menuPanelWidth);
        }
        // Keeps the View check box in step when called from prepared().
        menuItem.setSelected(visible);
    }

    private void setTodoBarVisible(boolean visible) {
        todoBarPanel.setVisible(visible);
        todoBarItem.setSelected(visible);
        // The bar is always stopped first so a toggle never leaves it running twice; it starts
        // again only when shown and signed in.
        todoBarPanel.stop();
        if (visible && signedIn) {
            todoBarPanel.start();
        }
        // Lays out the content pane again so the bottom area takes or gives back its space.
        getContentPane().validate();
    }

    // ---- Menu tree ----

    private static SysMenu getSysMenu() {
        // A new stub on the default Consumer's current session for every call.
        return (SysMenu) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMenu.class);
    }

    /**
     * Reads a menu: its SYS_MENU row and its SYS_MENU_DTL rows (with their functions). Runs off
     * the Swing thread.
     */
    private static RecordSet[] fetchMenu(String menuId) throws Exception {
        VariantHolder<Object> result = new VariantHolder<Object>();
        // result starts as two empty record sets, header then nodes, and is cast back to
        // RecordSet[] after the call.
        result.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
        VariantHolder<String> error = new VariantHolder<String>();

        // A false return carries its message in error and becomes an exception, so callers handle
        // one kind of failure.
        if (!getSysMenu().get(menuId, result, error)) {
            throw new Exception(error.value);
        }

        return (RecordSet[]) result.value;
    }

    /**
     * Reads a menu off the Swing thread and shows it; a menu that cannot be read leaves the user's
     * own menu shown (or none), with a message when reportMissing. selectNodeId, when given, is
     * selected afterwards.
     */
    private void showMenu(final String id, final Long selectNodeId, final boolean reportMissing) {
        // No id means no menu: the tree is cleared without a server call.
        if (id == null || id.length() == 0) {
            applyMenu(null, null, null);
            return;
        }

        VisibleWireWorker worker = new VisibleWireWorker(getTitle()) {
            @Override
            protected Object work() throws Throwable {
                try {
                    return fetchMenu(id);
                } catch (Exception e) {
                    // When another menu fails, the user's own menu is read instead and returned
                    // with the error as a pair, which finished() applies and reports; when the
                    // failing menu is the user's own, or there is none, the error goes on to
                    // failed().
                    if (userMenuId != null && userMenuId.length() > 0 && !userMenuId.equals(id)) {
                        return new Object[] { fetchMenu(userMenuId), e };
                    }
                    throw e;
                }
            }

            @Override
            protected void finished() {
                Object value = getValue();
                // A plain array means the requested menu itself was read.
                if (value instanceof RecordSet[]) {
                    applyMenu(id, (RecordSet[]) value, selectNodeId);
                } else {
                    // The fallback menu gets no selection, since selectNodeId belongs to the menu
                    // that failed.
                    applyMenu(userMenuId, (RecordSet[]) ((Object[]) value)[0], null);
                    if (reportMissing) {
                        JOptionPane.showMessageDialog(DesktopFrame.this,
                                ExceptionFormat.format((Throwable) ((Object[]) value)[1]), getTitle(), JOptionPane.ERROR_MESSAGE);
                    }
                }
            }

            @Override
            protected void failed(Throwable throwable) {
                // After the worker's own failure handling the tree is emptied, so no stale menu
                // stays editable.
                super.failed(throwable);
                applyMenu(null, null, null);
            }
        };
        worker.start();
    }

    /**
     * Builds the tree of a menu. Children follow SEQ_NUM, then NODE_ID; a node whose parent is
     * unknown hangs at the root.
     */
    private void applyMenu(String id, RecordSet[] menu, Long selectNodeId) {
        // The paths open in the shown menu stay open when the same menu is shown again.
        ArrayList<Long> expandedIds = new ArrayList<Long>();
        // Expanded paths are recorded only when a menu was read and it is the one already shown;
        // another menu, or none, starts with just the root open. They are taken before menuId and
        // the root are replaced below.
        if (menu != null && id != null && id.equals(menuId)) {
            DefaultMutableTreeNode oldRoot = (DefaultMutableTreeNode) menuTreeModel.getRoot();
            Enumeration<TreePath> expanded = menuTree.getExpandedDescendants(new TreePath(oldRoot));
            while (expanded != null && expanded.hasMoreElements()) {
                Object o = ((DefaultMutableTreeNode) expanded.nextElement().getLastPathComponent()).getUserObject();
                if (o instanceof MenuNode) {
                    expandedIds.add(Long.valueOf(((MenuNode) o).getId()));
                }
            }
        }

        // The three fields change together: a null menu clears id, header and nodes alike, which
        // disables editing in updateActions.
        menuId = menu == null ? null : id;
        // A menu without a header row keeps a null menuRecord and the default root caption.
        menuRecord = menu == null || menu[0].recordCount() == 0 ? null : menu[0].getRecord(0);
        nodeSet = menu == null ? null : menu[1];

        String rootText = caption("SYS_MENU");
        if (menuRecord != null) {
            rootText = menuRecord.getField("DESCRIPTION").getString();
            if (rootText.length() == 0) {
                // An empty DESCRIPTION falls back to the menu id.
                rootText = menuId;
            }
        }
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(rootText);
        DefaultMutableTreeNode selectNode = null;

        if (nodeSet != null) {
            ArrayList<Record> records = new ArrayList<Record>();
            for (int i = 0; i < nodeSet.recordCount(); i++) {
                records.add(nodeSet.getRecord(i));
            }
            // Children are added in this order: SEQ_NUM first, then NODE_ID, so rows with SEQ_NUM
            // 2 and 1 come out as 1, 2, and two rows with the same SEQ_NUM follow their NODE_IDs.
            Collections.sort(records, new Comparator<Record>() {
                public int compare(Record a, Record b) {
                    int c = Integer.compare(a.getField("SEQ_NUM").getInt(), b.getField("SEQ_NUM").getInt());
                    return c != 0 ? c : Long.compare(new MenuNode(a).getId(), new MenuNode(b).getId());
                }
            });

            HashMap<Long, DefaultMutableTreeNode> nodes = new HashMap<Long, DefaultMutableTreeNode>();
            for (Record record : records) {
                MenuNode menuNode = new MenuNode(record);
                // Only paths allow children, which the parent check below and addNode rely on.
                DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(menuNode, menuNode.isPath());
                // All nodes are made before any is linked, so a child finds its parent whatever
                // the row order.
                nodes.put(menuNode.getId(), treeNode);
                if (selectNodeId != null && selectNodeId.longValue() == menuNode.getId()) {
                    selectNode = treeNode;
                }
            }
            for (Record record : records) {
                DefaultMutableTreeNode treeNode = nodes.get(new MenuNode(record).getId());
                BigDecimal parentId = record.getField("PARN_NODE_ID").getNumber();
                DefaultMutableTreeNode parent = parentId == null ? null : nodes.get(parentId.longValue());
                // A node goes to the root when its parent id is null or names no node, when it
                // names the node itself, or when it names an item.
                if (parent == null || parent == treeNode || !parent.getAllowsChildren()) {
                    parent = root;
                }
                // Records are walked in sorted order, so each parent gets its children in that
                // order.
                parent.add(treeNode);
            }
        }

        // setRoot discards the old tree, which is why the expanded ids were collected first.
        menuTreeModel.setRoot(root);
        // Row 0 is the root; expanding it shows the top level.
        menuTree.expandRow(0);

        // The menu's page (else DESKTOP_URL) first; a selected path with a page of its own then
        // replaces it.
        String url = menuRecord == null ? "" : menuRecord.getField("URL").getString();
        // Every rebuild resets the hint page; an empty value hides the hint frame.
        showHint(url.trim().length() > 0 ? url : desktopUrl);

        // expandPath also opens the ancestors of a path, so expanding each saved node in any order
        // restores every saved path.
        for (Enumeration<TreeNode> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) e.nextElement();
            if (treeNode.getUserObject() instanceof MenuNode
                    && expandedIds.contains(Long.valueOf(((MenuNode) treeNode.getUserObject()).getId()))) {
                menuTree.expandPath(new TreePath(treeNode.getPath()));
            }
        }
        if (selectNode != null) {
            TreePath path = new TreePath(selectNode.getPath());
            // The parent path is expanded so the node can be shown, then selected; selecting fires
            // the selection listener, which updates the actions and may show a path's page.
            menuTree.expandPath(path.getParentPath());
            menuTree.setSelectionPath(path);
            menuTree.scrollPathToVisible(path);
            menuTree.requestFocusInWindow();
        }

        // Runs last, so the enabled state matches the new menu and selection.
        updateActions();
    }

    /**
     * Drops the shown menu without a server call and leaves the hint frame as it is.
     */
    private void clearMenu() {
        menuId = null;
        menuRecord = null;
        nodeSet = null;
        menuTreeModel.setRoot(new DefaultMutableTreeNode(caption("SYS_MENU")));
        updateActions();
    }

    private DefaultMutableTreeNode getSelectedNode() {
        // Null until initComponents2 has built the tree.
        if (menuTree == null) {
            return null;
        }
        TreePath path = menuTree.getSelectionPath();
        return path == null ? null : (DefaultMutableTreeNode) path.getLastPathComponent();
    }

    /**
     * Opens an item: its function through Workbench.launchFunction, or else its URL in an embedded
     * browser frame. The desktop checks the function's privilege unless the function checks it
     * itself (PRIV_SELF_CHK).
     */
    private void openNode(DefaultMutableTreeNode treeNode) {
        if (treeNode == null || !(treeNode.getUserObject() instanceof MenuNode)) {
            return;
        }
        MenuNode menuNode = (MenuNode) treeNode.getUserObject();
        // Opening a path expands or collapses it instead of launching anything.
        if (menuNode.isPath()) {
            TreePath path = new TreePath(treeNode.getPath());
            if (menuTree.isExpanded(path)) {
                menuTree.collapsePath(path);
            } else {
                menuTree.expandPath(path);
            }
            return;
        }

        Record record = menuNode.record;
        String module = record.getField("MODULE").getString().trim();
        String url = record.getField("URL").getString().trim();

        // Without a MODULE, a URL opens in the embedded browser frame, a FUNC_ID alone is reported
        // as unknown, and a node with neither does nothing.
        if (module.length() == 0) {
            if (url.length() > 0) {
                Workbench.launchFunction(EMBEDDED_BROWSER_MODULE, "open", url);
            } else if (record.getField("FUNC_ID").getString().length() > 0) {
                JOptionPane.showMessageDialog(this, MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                        caption("SYS_FUNCTION"), record.getField("FUNC_ID").getString()), getTitle(), JOptionPane.ERROR_MESSAGE);
            }
            return;
        }

        String privId = record.getField("PRIV_ID").getString().trim();
        // The check runs only when PRIV_ID is set and PRIV_SELF_CHK is off; an exception counts as
        // a refusal, with its text as the message.
        if (privId.length() > 0 && !BoolStr.getBoolean(record.getField("PRIV_SELF_CHK").getString())) {
            VariantHolder<String> errMsg = new VariantHolder<String>();
            boolean granted;
            try {
                // The check is made synchronously on the calling thread, before anything is
                // launched.
                granted = SysUserPaHelper.validate(null, privId, Global.UNKNOWN_ID, errMsg);
            } catch (Exception e) {
                granted = false;
                errMsg.value = ExceptionFormat.format(e);
            }
            if (!granted) {
                JOptionPane.showMessageDialog(this, errMsg.value, getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // MODULE is trimmed, while METHOD and PARM_STR are passed as stored.
        Workbench.launchFunction(module, record.getField("METHOD").getString(), record.getField("PARM_STR").getString());
    }

    // ---- Menu editing ----

    /**
     * The path of a tree node as its ancestors' descriptions, e.g. "/Security/".
     */
    private static String pathOf(DefaultMutableTreeNode treeNode) {
        // Starts with '/' and adds each MenuNode on the way from the root, the node itself
        // included, followed by '/'; the root is skipped, so a node Security under Admin gives
        // /Admin/Security/.
        StringBuilder sb = new StringBuilder("/");
        for (Object o : treeNode.getUserObjectPath()) {
            if (o instanceof MenuNode) {
                sb.append(o.toString()).append('/');
            }
        }
        return sb.toString();
    }

    private static NodeInfo toNodeInfo(Record record, String path) {
        NodeInfo info = new NodeInfo();
        info.description = record.getField("DESCRIPTION").getString();
        info.path = path;
        info.url = record.getField("URL").getString();
        info.remarks = record.getField("REMARKS").getString();
        info.seqNum = Integer.valueOf(record.getField("SEQ_NUM").getInt());
        info.isPath = BoolStr.getBoolean(record.getField("IS_PATH").getString());
        info.funcId = record.getField("FUNC_ID").getString();
        info.funcName = record.getField("FUNC_DESC").getString();
        info.module = record.getField("MODULE").getString();
        info.method = record.getField("METHOD").getString();
        info.parmStr = record.getField("PARM_STR").getString();
        info.privSelfChk = BoolStr.getBoolean(record.getField("PRIV_SELF_CHK").getString());
        info.privId = record.getField("PRIV_ID").getString();
        info.privName = record.getField("PRIV_DESC").getString();
        // ICON_PATH may be missing from the row format, so the field is tested before it is read.
        info.iconPath = record.getField("ICON_PATH") == null ? "" : record.getField("ICON_PATH").getString();
        return info;
    }

    private static void setText(Record record, String field, String value) {
        // Null or empty values are stored as null, never as empty text.
        if (value == null || value.length() == 0) {
            record.getField(field).setNull();
        } else {
            record.getField(field).setString(value);
        }
    }

    /**
     * Writes the SYS_MENU_DTL values of a NodeInfo into a node row.
     */
    private static void fromNodeInfo(NodeInfo info, Record record) {
        setText(record, "DESCRIPTION", info.description);
        setText(record, "URL", info.url);
        setText(record, "REMARKS", info.remarks);
        // A missing seqNum is stored as 0.
        record.getField("SEQ_NUM").setNumber(new BigDecimal(info.seqNum == null ? 0 : info.seqNum.intValue()));
        record.getField("IS_PATH").setString(BoolStr.getString(info.isPath));
        // A path never keeps a FUNC_ID, so turning an item into a path clears it.
        setText(record, "FUNC_ID", info.isPath ? null : info.funcId);
    }

    /**
     * Adds a path or an item under the selected path (or beside the selected item).
     */
    private void addNode(boolean isPath) {
        // With no selection the node goes to the top level; with an item selected it goes beside
        // that item under the item's parent.
        DefaultMutableTreeNode parent = getSelectedNode();
        if (parent == null) {
            parent = (DefaultMutableTreeNode) menuTreeModel.getRoot();
        } else if (!parent.getAllowsChildren()) {
            parent = (DefaultMutableTreeNode) parent.getParent();
        }

        // The proposed SEQ_NUM puts the node after its siblings: one above the highest, so
        // siblings 1, 5 and 3 give 6, and no siblings give 1.
        int seqNum = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            Object o = ((DefaultMutableTreeNode) parent.getChildAt(i)).getUserObject();
            if (o instanceof MenuNode) {
                seqNum = Math.max(seqNum, ((MenuNode) o).record.getField("SEQ_NUM").getInt());
            }
        }

        NodeInfo info = new NodeInfo();
        info.isPath = isPath;
        info.path = pathOf(parent);
        info.seqNum = Integer.valueOf(seqNum + 1);

        // The dialog edits info in place and returns false on cancel.
        if (!NodePropertyDialog.add(this, info)) {
            return;
        }

        // The row takes the node set's format; updateActions only enables adding when nodeSet is
        // set.
        Record record = new Record(nodeSet.getFormat());
        // NODE_ID starts at zero; the id the node is given is read back from the saved delta in
        // saveNode.
        record.getField("NODE_ID").setNumber(BigDecimal.ZERO);
        if (parent.getUserObject() instanceof MenuNode) {
            Record parentRecord = ((MenuNode) parent.getUserObject()).record;
            record.getField("PARN_NODE_ID").setNumber(parentRecord.getField("NODE_ID").getNumber());
            // HIERARCHY is the parent's HIERARCHY, the parent's NODE_ID and '|', so a parent with
            // '|' and id 12 gives '|12|'; a top-level node gets Global.GLOBAL_ID as parent and
            // '|'.
            record.getField("HIERARCHY").setString(parentRecord.getField("HIERARCHY").getString()
                    + parentRecord.getField("NODE_ID").getNumber().toPlainString() + "|");
        } else {
            record.getField("PARN_NODE_ID").setNumber(Global.GLOBAL_ID);
            record.getField("HIERARCHY").setString("|");
        }
        fromNodeInfo(info, record);

        saveNode(DeltaRecordSet.STATE_ADDED, record, null);
    }

    private void modifyNode() {
        DefaultMutableTreeNode treeNode = getSelectedNode();
        if (treeNode == null || !(treeNode.getUserObject() instanceof MenuNode)) {
            return;
        }
        Record oldRecord = ((MenuNode) treeNode.getUserObject()).record;
        // The path shown is that of the node's parent.
        NodeInfo info = toNodeInfo(oldRecord, pathOf((DefaultMutableTreeNode) treeNode.getParent()));

        if (!NodePropertyDialog.modify(this, info)) {
            return;
        }

        // The old row stays unchanged as the before image of the delta; only the clone gets the
        // edits.
        Record newRecord = (Record) oldRecord.clone();
        fromNodeInfo(info, newRecord);
        saveNode(DeltaRecordSet.STATE_MODIFIED, newRecord, oldRecord);
    }

    private void deleteNode() {
        DefaultMutableTreeNode treeNode = getSelectedNode();
        if (treeNode == null || !(treeNode.getUserObject() instanceof MenuNode)) {
            return;
        }
        Record record = ((MenuNode) treeNode.getUserObject()).record;

        // Asks with the node's description; any answer but Yes cancels.
        if (JOptionPane.showConfirmDialog(this, MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DELETE_OBJECT_PROMPT"),
                caption("NODE") + " \"" + record.getField("DESCRIPTION").getString() + "\""), getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        // The waiter removes the node's descendants with it.
        saveNode(DeltaRecordSet.STATE_DELETED, record, record);
    }

    /**
     * Saves one node change of the shown menu (SysMenu.modify with a detail delta only), then
     * reads the menu again and selects the changed node.
     */
    private void saveNode(final int state, final Record newRecord, final Record oldRecord) {
        // The shown menu and node set are captured now, so switching menus later does not change
        // where the save goes.
        final String id = menuId;
        final RecordSet format = nodeSet;

        VisibleWireWorker worker = new VisibleWireWorker(getTitle()) {
            private Long nodeId = null;

            @Override
            protected Object work() throws Throwable {
                DeltaRecordSet delta = new DeltaRecordSet(format.getFormat());
                // One change at index 0 with its after and before rows; a delete passes the same
                // row as both.
                delta.append(0, state, newRecord, oldRecord);

                VariantHolder<Object> newKey = new VariantHolder<Object>();
                newKey.value = id;
                VariantHolder<Object> result = new VariantHolder<Object>();
                VariantHolder<String> error = new VariantHolder<String>();

                // The header slot of the delta pair is null, so only node rows change; newKey
                // starts as the menu id.
                if (!getSysMenu().modify(id, new DeltaRecordSet[] { null, delta }, newKey, result, error)) {
                    throw new Exception(error.value);
                }

                // nodeId decides what applyMenu selects after the reload; when it stays null
                // nothing is selected.
                if (state == DeltaRecordSet.STATE_MODIFIED) {
                    nodeId = Long.valueOf(new MenuNode(newRecord).getId());
                } else if (state == DeltaRecordSet.STATE_DELETED) {
                    // The parent of a removed node is selected instead.
                    BigDecimal parentId = newRecord.getField("PARN_NODE_ID").getNumber();
                    // When the parent id names no node, applyMenu selects nothing.
                    nodeId = parentId == null ? null : Long.valueOf(parentId.longValue());
                } else if (state == DeltaRecordSet.STATE_ADDED && result.value instanceof DeltaRecordSet[]) {
                    // The waiter hands back the saved delta, with the NODE_ID it gave the node.
                    DeltaRecordSet saved = ((DeltaRecordSet[]) result.value)[1];
                    if (saved != null && saved.recordCount() > 0) {
                        // The id is taken from the after image of the first saved change.
                        nodeId = Long.valueOf(new MenuNode(saved.getNewRecord(0)).getId());
                    }
                }

                // The menu is read again in the same worker, so the tree shows the stored rows,
                // server-set values included.
                return fetchMenu(id);
            }

            @Override
            protected void finished() {
                // The id and the node id computed in work() decide what is shown and selected.
                applyMenu(id, (RecordSet[]) getValue(), nodeId);
            }
        };
        worker.start();
    }

    /**
     * Adds a menu (SysMenu.add with the header only), copies the nodes of the chosen source menu
     * into it (SysMenu.copyDetail) and shows it.
     */
    private void addMenu() {
        MenuAddDialog dialog = new MenuAddDialog();
        dialog.setLocationRelativeTo(this);
        final HashMap<String, Object> values = new HashMap<String, Object>();
        if (!dialog.execute(values)) {
            return;
        }

        // MENU_ID, DESCRIPTION and SOURCE_MENU_ID are read from the values the dialog filled in.
        final String newMenuId = (String) values.get("MENU_ID");

        VisibleWireWorker worker = new VisibleWireWorker(getTitle()) {
            @Override
            protected Object work() throws Throwable {
                SysMenu sysMenu = getSysMenu();
                VariantHolder<Object> result = new VariantHolder<Object>();
                VariantHolder<String> error = new VariantHolder<String>();

                // The empty structure supplies the SYS_MENU row format for the new header row.
                if (!sysMenu.getStructure(result, error)) {
                    throw new Exception(error.value);
                }
                RecordSet header = ((RecordSet[]) result.value)[0];
                Record record = new Record(header.getFormat());
                record.getField("MENU_ID").setString(newMenuId);
                record.getField("DESCRIPTION").setString((String) values.get("DESCRIPTION"));

                DeltaRecordSet delta = new DeltaRecordSet(header.getFormat());
                delta.append(0, DeltaRecordSet.STATE_ADDED, record, null);

                VariantHolder<Object> newKey = new VariantHolder<Object>();
                result = new VariantHolder<Object>();
                // The node slot is null, so the new menu starts empty unless a source menu is
                // copied below.
                if (!sysMenu.add(newMenuId, new DeltaRecordSet[] { delta, null }, newKey, result, error)) {
                    throw new Exception(error.value);
                }

                String sourceMenuId = (String) values.get("SOURCE_MENU_ID");
                // Copying happens after the header is saved because it writes into the new menu;
                // an empty source skips it.
                if (sourceMenuId != null && sourceMenuId.length() > 0
                        && !sysMenu.copyDetail(sourceMenuId, newMenuId, error)) {
                    throw new Exception(error.value);
                }

                // Reading it back shows the new menu, even though it is not the user's own.
                return fetchMenu(newMenuId);
            }

            @Override
            protected void finished() {
                applyMenu(newMenuId, (RecordSet[]) getValue(), null);
            }
        };
        worker.start();
    }

    // ---- Hint page ----

    /**
     * Shows a page in the hint frame, which lies behind every other frame and fills the work
     * area; an empty address hides it.
     */
    private void showHint(String url) {
        // A blank address hides the frame rather than disposing of it, so it can be reused.
        if (url == null || url.trim().length() == 0) {
            if (hintFrame != null) {
                hintFrame.setVisible(false);
            }
            return;
        }

        try {
            // Made on first use and added to the work area once.
            if (hintFrame == null) {
                hintFrame = new HintFrame();
                desktopPane.add(hintFrame);
            }
            // Sized before loading so the page lays out over the whole work area.
            fitHintFrame();
            hintFrame.load(url.trim());
        } catch (Exception e) {
            // A page that fails to load is only printed; the desktop keeps working.
            System.out.println(ExceptionFormat.format(e));
        }
    }

    private void fitHintFrame() {
        if (hintFrame != null) {
            // Also called on every resize of the work area, so the hint frame always covers the
            // whole pane from its top left corner.
            hintFrame.setBounds(0, 0, desktopPane.getWidth(), desktopPane.getHeight());
        }
    }

    private void removeHintFrame() {
        if (hintFrame != null) {
            // Disposed, removed and set to null together, so the next showHint builds a new frame.
            hintFrame.dispose();
            desktopPane.remove(hintFrame);
            hintFrame = null;
            desktopPane.repaint();
        }
    }

    // ---- Work area ----

    /**
     * Closes every function frame through its own close action; false when one stays open.
     */
    private boolean closeFunctionFrames() {
        // getAllFrames gives an array, so closing frames does not disturb the loop.
        for (JInternalFrame subFrame : desktopPane.getAllFrames()) {
            if (subFrame == hintFrame) {
                continue;
            }

            // An iconified frame is restored before it is closed; a veto counts as the frame
            // staying open.
            if (subFrame.isIcon()) {
                try {
                    subFrame.setIcon(false);
                } catch (PropertyVetoException pve) {
                    return false;
                }
            }
            subFrame.moveToFront();
            // doDefaultCloseAction follows the frame's own close setting, which may leave it open.
            subFrame.doDefaultCloseAction();

            // A frame still visible and still in the pane has stayed open; the loop stops there
            // and the frames after it are left open.
            if (subFrame.isVisible() && subFrame.getParent() != null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Functions open maximised when DESKTOP_FUNCTION_DEFAULT_MAXIMIZED is on.
     */
    private class WorkAreaContainerListener extends ContainerAdapter {
        @Override
        public void componentAdded(ContainerEvent e) {
            final Component child = e.getChild();
            // Only function frames are maximised, never the hint frame, and only while
            // DESKTOP_FUNCTION_DEFAULT_MAXIMIZED is on.
            if (functionMaximized && child instanceof JInternalFrame && child != hintFrame) {
                // Deferred until the frame has been added and set up; a frame removed in the
                // meantime, or one that cannot be maximised, is left alone.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JInternalFrame frame = (JInternalFrame) child;
                        if (frame.isMaximizable() && frame.getParent() != null) {
                            try {
                                frame.setMaximum(true);
                            } catch (PropertyVetoException pve) {
                                // Ignore
                            }
                        }
                    }
                });
            }
        }
    }

    private class WindowMenuListener implements MenuListener {
        public void menuSelected(MenuEvent e) {
            // Rebuilt on every opening: close-all first, then a separator and one radio item per
            // visible function frame, with the selected frame checked.
            windowMenu.removeAll();
            windowMenu.add(closeAllAction);

            JInternalFrame selected = desktopPane.getSelectedFrame();
            boolean first = true;
            for (final JInternalFrame subFrame : desktopPane.getAllFrames()) {
                if (subFrame == hintFrame || !subFrame.isVisible()) {
                    continue;
                }
                if (first) {
                    windowMenu.addSeparator();
                    first = false;
                }
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(subFrame.getTitle(), subFrame == selected);
                // Restores an iconified frame and selects it; if that is vetoed the frame is still
                // brought to the front.
                item.addActionListener(ev -> {
                    try {
                        if (subFrame.isIcon()) {
                            subFrame.setIcon(false);
                        }
                        subFrame.setSelected(true);
                    } catch (PropertyVetoException pve) {
                        // Ignore
                    }
                    subFrame.moveToFront();
                });
                windowMenu.add(item);
            }
            // Close-all is enabled only when at least one frame was listed.
            closeAllAction.setEnabled(!first);
        }

        public void menuDeselected(MenuEvent e) {
        }

        public void menuCanceled(MenuEvent e) {
        }
    }

    // ---- ClientFrame hooks ----

    @Override
    protected boolean beforeSignIn() {
        // The to-do bar stops before a new sign-in; returning true lets the sign-in go on.
        todoBarPanel.stop();
        return true;
    }

    @Override
    protected void afterSignIn() {
        // The title shows USER_NAME and, when set, ' @ ' with CONNECTION_ALIAS, as in caption -
        // user @ alias.
        Consumer consumer = Consumer.getDefaultConsumer();
        Object userName = consumer.getEnv("USER_NAME");
        Object alias = consumer.getEnv("CONNECTION_ALIAS");
        setTitle(caption("WORKBENCH") + " - " + (userName == null ? "" : userName)
                + (alias == null ? "" : " @ " + alias));
        // MENU_ID from the session is the user's own menu; the tree stays empty until prepared()
        // applies it.
        userMenuId = (String) consumer.getEnv("MENU_ID");
        clearMenu();
    }

    /**
     * Runs on ClientFrame's post-sign-in worker: reads the desktop's parameters and the user's menu.
     */
    @Override
    protected Object prepareData() throws Exception {
        DesktopData data = new DesktopData();

        // A parameter left empty takes the default given here.
        data.menuVisible = flag("MENU_DEFAULT_VISIBLE", true);
        data.toolBarVisible = flag("DESKTOP_START_UP_TOOLBAR_DEFAULT_VISIBLE", true);
        data.menuToolBarVisible = flag("DESKTOP_MENU_TOOLBAR_DEFAULT_VISIBLE", true);
        data.todoBarVisible = flag("DESKTOP_TODO_TOOLBAR_DEFAULT_VISIBLE", false);
        data.functionMaximized = flag("DESKTOP_FUNCTION_DEFAULT_MAXIMIZED", false);
        data.desktopUrl = SysParameterHelper.getValue("DESKTOP_URL");

        data.menuId = userMenuId;
        // A user without MENU_ID gets a message naming USER_NUMBER instead of a menu.
        if (data.menuId == null || data.menuId.length() == 0) {
            data.menuError = MessageFormat.format(DataModel.getDefault().getSentence("MSG_NO_MENU"),
                    Consumer.getDefaultConsumer().getEnv("USER_NUMBER"));
        } else {
            try {
                data.menu = fetchMenu(data.menuId);
            } catch (Exception e) {
                // A missing menu must not close the desktop; it is reported in prepared().
                data.menuError = ExceptionFormat.format(e);
            }
        }

        return data;
    }

    private static boolean flag(String parameterId, boolean defaultValue) {
        String value = SysParameterHelper.getValue(parameterId);
        // An empty value means not set and gives the default; any other value is read through
        // BoolStr.
        return value.length() == 0 ? defaultValue : BoolStr.getBoolean(value);
    }

    @Override
    protected void prepared(Object o) throws Exception {
        DesktopData data = (DesktopData) o;

        // Runs on the Swing thread with what prepareData fetched; desktopUrl is set before
        // applyMenu, which shows it when the menu has no URL.
        functionMaximized = data.functionMaximized;
        desktopUrl = data.desktopUrl;

        toolBar.setVisible(data.toolBarVisible);
        toolBarItem.setSelected(data.toolBarVisible);
        menuToolBar.setVisible(data.menuToolBarVisible);
        menuToolBarItem.setSelected(data.menuToolBarVisible);
        setMenuVisible(data.menuVisible);

        // A null menu gives an empty tree and only the desktop page.
        applyMenu(data.menuId, data.menu, null);
        // Set after applyMenu; the bar starts only when shown, since signedIn already holds here.
        setTodoBarVisible(data.todoBarVisible);

        if (data.menuError != null) {
            JOptionPane.showMessageDialog(this, data.menuError, getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Closes the function frames first; a frame that refuses stops the sign-in or the closing.
     */
    @Override
    protected boolean checkClosing() {
        // signOutDesktop uses this check as well.
        return closeFunctionFrames();
    }

    /**
     * Signs out and leaves an empty desktop, from which the user can sign in again or exit.
     */
    public void signOutDesktop() {
        // Does nothing when no one is signed in or when a function frame stays open.
        if (!signedIn || !checkClosing()) {
            return;
        }

        // The to-do bar stops and the hint frame goes before signOut; the user's menu id and the
        // tree are then cleared, so updateActions disables the signed-in actions.
        todoBarPanel.stop();
        removeHintFrame();
        signOut();
        userMenuId = null;
        clearMenu();
        setTitle(caption("WORKBENCH"));
    }

    // ---- Tree listeners and renderer ----

    private class MenuTreeMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a left double click on an item opens it.
            if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                TreePath path = menuTree.getPathForLocation(e.getX(), e.getY());
                if (path != null) {
                    DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path.getLastPathComponent();
                    // A double click on a path toggles it already.
                    if (treeNode.getUserObject() instanceof MenuNode && !((MenuNode) treeNode.getUserObject()).isPath()) {
                        openNode(treeNode);
                    }
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            popup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            popup(e);
        }

        private void popup(MouseEvent e) {
            // Checked on both press and release, since the pop-up trigger comes with either
            // depending on the platform; a right click on a row selects it first, and outside any
            // row the selection is kept.
            if (!e.isPopupTrigger() || !signedIn) {
                return;
            }
            TreePath path = menuTree.getPathForLocation(e.getX(), e.getY());
            if (path != null) {
                menuTree.setSelectionPath(path);
            }
            treePopup.show(menuTree, e.getX(), e.getY());
        }
    }

    private class MenuTreeSelectionListener implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent e) {
            // The actions follow the new selection before anything else.
            updateActions();

            DefaultMutableTreeNode treeNode = getSelectedNode();
            if (treeNode != null && treeNode.getUserObject() instanceof MenuNode) {
                MenuNode menuNode = (MenuNode) treeNode.getUserObject();
                String url = menuNode.record.getField("URL").getString();
                // A selected path with its own URL replaces the hint page; items, and paths
                // without a URL, leave it as it is.
                if (menuNode.isPath() && url.trim().length() > 0) {
                    showHint(url);
                }
            }
        }
    }

    /**
     * Paths show as folders; items show their function's icon (ICON_PATH, a class path resource)
     * when there is one.
     */
    private class MenuTreeCellRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
            // The root is no MenuNode and counts as a path, so it draws as a folder.
            boolean path = !(treeNode.getUserObject() instanceof MenuNode) || ((MenuNode) treeNode.getUserObject()).isPath();

            // leaf is passed as !path, so an empty path still draws as a folder and an item always
            // draws as a leaf.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, !path, row, hasFocus);

            // A collapsed path always uses the closed folder icon.
            if (path && !expanded) {
                setIcon(getClosedIcon());
            } else if (!path) {
                Record record = ((MenuNode) treeNode.getUserObject()).record;
                String iconPath = record.getField("ICON_PATH") == null ? "" : record.getField("ICON_PATH").getString().trim();
                if (iconPath.length() > 0) {
                    Icon icon = icons.get(iconPath);
                    // containsKey tells a cached null from a missing entry, so a resource that
                    // cannot be found is looked up only once.
                    if (icon == null && !icons.containsKey(iconPath)) {
                        icon = icon(iconPath);
                        icons.put(iconPath, icon);
                    }
                    if (icon != null) {
                        setIcon(icon);
                    }
                }
                // The tooltip is the item's FUNC_DESC.
                setToolTipText(record.getField("FUNC_DESC").getString());
            }
            return this;
        }
    }
}
