/*
 * Stand-in for the Swing kit's CheckTreeManager, written for this project from its callers; not
 * the original library. Puts a check box before every node of a JTree. Clicking the box checks or
 * unchecks the node with its whole subtree. The checked paths live in a TreeSelectionModel of
 * their own (getSelectionModel), separate from the tree's selection: a checked path stands for
 * its subtree, and a parent whose children are all checked is stored as checked itself.
 */
package com.jalratro.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class CheckTreeManager {
    private final JTree tree;
    private final CheckSelectionModel selectionModel = new CheckSelectionModel();
    private final int checkBoxWidth = new JCheckBox().getPreferredSize().width;

    public CheckTreeManager(JTree tree) {
        this.tree = tree;
        TreeCellRenderer base = tree.getCellRenderer();
        tree.setCellRenderer(new CheckRenderer(base != null ? base : new DefaultTreeCellRenderer()));
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!tree.isEnabled()) {
                    return;
                }
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path == null) {
                    return;
                }
                Rectangle bounds = tree.getPathBounds(path);
                if (bounds == null || e.getX() > bounds.x + checkBoxWidth) {
                    return;
                }
                toggle(path);
            }
        });
        selectionModel.addTreeSelectionListener(e -> tree.repaint());
    }

    /** The model of the checked paths; add, remove and clear it to change the checks. */
    public TreeSelectionModel getSelectionModel() {
        return selectionModel;
    }

    /**
     * Returns the checked paths, or null when nothing is checked. With
     * TreeSelectionModel.CONTIGUOUS_TREE_SELECTION every node below a checked path is returned as
     * well (each checked path followed by its subtree, in tree order); with any other mode only the
     * stored paths are returned.
     */
    public TreePath[] getSelectionPaths(int mode) {
        TreePath[] stored = selectionModel.getSelectionPaths();
        if (stored == null || stored.length == 0) {
            return null;
        }
        if (mode != TreeSelectionModel.CONTIGUOUS_TREE_SELECTION) {
            return stored;
        }
        List<TreePath> all = new ArrayList<>();
        for (TreePath path : stored) {
            collect(path, all);
        }
        return all.toArray(new TreePath[0]);
    }

    private void collect(TreePath path, List<TreePath> into) {
        into.add(path);
        TreeModel model = tree.getModel();
        Object node = path.getLastPathComponent();
        for (int i = 0, n = model.getChildCount(node); i < n; i++) {
            collect(path.pathByAddingChild(model.getChild(node, i)), into);
        }
    }

    private void toggle(TreePath path) {
        if (selectionModel.isChecked(path)) {
            selectionModel.removeSelectionPath(path);
        } else {
            selectionModel.addSelectionPath(path);
        }
    }

    /** The checks. Adding and removing keep the stored set free of nested paths. */
    private final class CheckSelectionModel extends DefaultTreeSelectionModel {
        CheckSelectionModel() {
            setSelectionMode(DISCONTIGUOUS_TREE_SELECTION);
        }

        /** True when the path or one of its ancestors is stored. */
        boolean isChecked(TreePath path) {
            for (TreePath p = path; p != null; p = p.getParentPath()) {
                if (isPathSelected(p)) {
                    return true;
                }
            }
            return false;
        }

        /** True when the path is not checked but some node below it is. */
        boolean isPartlyChecked(TreePath path) {
            if (isChecked(path)) {
                return false;
            }
            TreePath[] paths = getSelectionPaths();
            if (paths != null) {
                for (TreePath p : paths) {
                    if (path.isDescendant(p)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void setSelectionPaths(TreePath[] paths) {
            clearSelection();
            if (paths != null) {
                addSelectionPaths(paths);
            }
        }

        @Override
        public void addSelectionPaths(TreePath[] paths) {
            if (paths == null) {
                return;
            }
            for (TreePath path : paths) {
                if (path == null || isChecked(path)) {
                    continue;
                }
                // Stored descendants are covered by the new path now.
                TreePath[] stored = getSelectionPaths();
                if (stored != null) {
                    List<TreePath> covered = new ArrayList<>();
                    for (TreePath p : stored) {
                        if (path.isDescendant(p)) {
                            covered.add(p);
                        }
                    }
                    if (!covered.isEmpty()) {
                        super.removeSelectionPaths(covered.toArray(new TreePath[0]));
                    }
                }
                // A parent whose children are now all checked is stored instead of them.
                TreePath top = path;
                while (top.getParentPath() != null && othersChecked(top)) {
                    TreePath parent = top.getParentPath();
                    TreeModel model = tree.getModel();
                    Object node = parent.getLastPathComponent();
                    List<TreePath> siblings = new ArrayList<>();
                    for (int i = 0, n = model.getChildCount(node); i < n; i++) {
                        siblings.add(parent.pathByAddingChild(model.getChild(node, i)));
                    }
                    super.removeSelectionPaths(siblings.toArray(new TreePath[0]));
                    top = parent;
                }
                super.addSelectionPaths(new TreePath[] { top });
            }
        }

        /** True when every sibling of the path is checked. */
        private boolean othersChecked(TreePath path) {
            TreePath parent = path.getParentPath();
            TreeModel model = tree.getModel();
            Object node = parent.getLastPathComponent();
            Object self = path.getLastPathComponent();
            for (int i = 0, n = model.getChildCount(node); i < n; i++) {
                Object child = model.getChild(node, i);
                if (child != self && !isPathSelected(parent.pathByAddingChild(child))) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void removeSelectionPaths(TreePath[] paths) {
            if (paths == null) {
                return;
            }
            for (TreePath path : paths) {
                if (path == null) {
                    continue;
                }
                if (isPathSelected(path)) {
                    super.removeSelectionPaths(new TreePath[] { path });
                } else if (isChecked(path)) {
                    // A checked ancestor is split: it is replaced by its checked parts.
                    TreePath ancestor = path.getParentPath();
                    while (!isPathSelected(ancestor)) {
                        ancestor = ancestor.getParentPath();
                    }
                    List<TreePath> keep = new ArrayList<>();
                    TreePath cur = path;
                    TreeModel model = tree.getModel();
                    while (!cur.equals(ancestor)) {
                        TreePath parent = cur.getParentPath();
                        Object node = parent.getLastPathComponent();
                        for (int i = 0, n = model.getChildCount(node); i < n; i++) {
                            Object child = model.getChild(node, i);
                            if (child != cur.getLastPathComponent()) {
                                keep.add(parent.pathByAddingChild(child));
                            }
                        }
                        cur = parent;
                    }
                    super.removeSelectionPaths(new TreePath[] { ancestor });
                    if (!keep.isEmpty()) {
                        super.addSelectionPaths(keep.toArray(new TreePath[0]));
                    }
                } else {
                    // Unchecking a partly checked node removes the checks below it.
                    TreePath[] stored = getSelectionPaths();
                    if (stored != null) {
                        List<TreePath> below = new ArrayList<>();
                        for (TreePath p : stored) {
                            if (path.isDescendant(p)) {
                                below.add(p);
                            }
                        }
                        if (!below.isEmpty()) {
                            super.removeSelectionPaths(below.toArray(new TreePath[0]));
                        }
                    }
                }
            }
        }
    }

    /** Draws a check box (checked, unchecked, or half-lit when partly checked) before the node. */
    private final class CheckRenderer extends JPanel implements TreeCellRenderer {
        private final TreeCellRenderer base;
        private final JCheckBox checkBox = new JCheckBox();

        CheckRenderer(TreeCellRenderer base) {
            super(new BorderLayout());
            this.base = base;
            setOpaque(false);
            checkBox.setOpaque(false);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree t, Object value, boolean selected,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Component inner = base.getTreeCellRendererComponent(t, value, selected, expanded, leaf,
                    row, hasFocus);
            removeAll();
            TreePath path = value instanceof DefaultMutableTreeNode
                    ? new TreePath(((DefaultMutableTreeNode) value).getPath())
                    : t.getPathForRow(row);
            boolean partly = path != null && selectionModel.isPartlyChecked(path);
            checkBox.setSelected(path != null && (selectionModel.isChecked(path) || partly));
            checkBox.setEnabled(t.isEnabled() && !partly);
            checkBox.setBackground(UIManager.getColor("Tree.background"));
            add(checkBox, BorderLayout.WEST);
            add(inner, BorderLayout.CENTER);
            return this;
        }
    }
}
