/*
 * Ties a WireWorker's overridden hooks to Swing feedback. attachDesktop builds a ProgressPanel and
 * either remembers a host container or builds a modal dialog when none is given. watch disables
 * the target components, menus and actions, then shows the panel inside the container or opens the
 * dialog. stepReached forwards progress to the panel, and failed shows the formatted error. over
 * re-enables exactly what watch disabled, removes the panel or closes the dialog, and restores
 * focus; progress appears only if attachDesktop ran before watch.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class VisibleWireWorker
        extends WireWorker {

    /**
     * attachDesktop sets exactly one of container and dialog: the panel goes inline into
     * container, or into dialog when no container was given.
     */
    private Container container;
    private JDialog dialog;
    private ProgressPanel progressPanel;
    /**
     * disabledItems records only the targets that were enabled when watch ran, so over re-enables
     * just those.
     */
    private Object [] targets;
    private Object [] disabledItems;
    /**
     * Captured from the first Window ancestor of container in watch, and given focus back in over.
     */
    private Component focusOwner = null;

    /**
     * @param title String
     * @param style int
     * @param container Container
     * @param targets Object[]
     */
    public VisibleWireWorker(String title, int style, Container container, Object [] targets) {
        this();
        attachDesktop(title, style, container, targets);
    }
    /**
     * @param title String
     * @param style int
     * @param container Container
     * @param targets Component[]
     */
    public VisibleWireWorker(String title, int style, Container container, Component [] targets) {
        this();
        attachDesktop(title, style, container, targets);
    }

    public VisibleWireWorker() {
        super();
    }
    /**
     * @param title String
     */
    public VisibleWireWorker(String title) {
        // Passes style 3, no container and no targets, which resolves to the Component[] overload
        // and builds a modal dialog.
        this(title, 3, null, null);
    }
    /**
     * @param title String
     * @param style int
     * @param container Container
     * @param targets Component[]
     */
    public void attachDesktop(String title, int style, Container container, Component [] targets) {
        // The cast routes to the Object[] overload; without it this call would resolve to itself
        // and recurse.
        attachDesktop(title, style, container, (Object []) targets);
    }
    /**
     * @param title String
     * @param style int
     * @param container Container
     * @param targets Object[]
     */
    public void attachDesktop(String title, int style, Container container, Object [] targets) {
        // Each call replaces any earlier panel and display target.
        progressPanel = new ProgressPanel(title, style, this);
        if (container != null) {
            this.container = container;
            dialog = null;
        } else {
            this.container = null;
            dialog = new JDialog();
            dialog.setTitle(title);
            dialog.setModal(true);
            dialog.add(progressPanel);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            // The preferred width is raised to at least 400 before pack, e.g. 250 becomes 400
            // while 520 stays.
            Dimension d = progressPanel.getPreferredSize();
            d.width = Math.max(d.width, 400);
            progressPanel.setPreferredSize(d);

            dialog.pack();
            // Only the copy used for positioning is clamped, so a dialog 1200 wide on a 1024-wide
            // screen keeps its packed size and is placed at x 0.
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension dlgSize = dialog.getSize();
            if (dlgSize.height > screenSize.height) {
                dlgSize.height = screenSize.height;
            }
            if (dlgSize.width > screenSize.width) {
                dlgSize.width = screenSize.width;
            }
            dialog.setLocation((screenSize.width - dlgSize.width) / 2, (screenSize.height - dlgSize.height) / 2);

            dialog.addWindowListener(
                    new WindowAdapter() {
                // Closing the dialog window calls interrupt() on this worker.
                public void windowClosing(WindowEvent e) {
                    interrupt();
                }
            });
        }
        this.targets = targets;
    }

    public void detachDesktop() {
        // disabledItems and focusOwner are left as they are, so a later over still re-enables what
        // watch disabled but skips panel removal and dialog disposal.
        container = null;
        dialog = null;
        progressPanel = null;
        targets = null;
    }
    /**
     * @param step Object
     */
    protected void stepReached(Object step) {
        if (progressPanel == null) {
            return;
        }
        if (step instanceof String) {
            progressPanel.setProgressMessage(step.toString());
        } else if (step instanceof Integer) {
            progressPanel.setProgressValue(((Integer) step).intValue());
        } else if (step instanceof Object[]) {
            // An Object[] step carries a message at index 0 and an optional Integer at index 1;
            // e.g. {"Loading", 40} sets both, while {"Loading"} sets only the message.
            if (((Object []) step).length > 0) {
                progressPanel.setProgressMessage(((Object []) step)[0].toString());
            }
            if (((Object []) step).length > 1 && ((Object []) step)[1] instanceof Integer) {
                progressPanel.setProgressValue(((Integer) ((Object []) step)[1]).intValue());
            }
        }
    }

    protected void prepare() {
        super.prepare();
    }

    protected void watch() {
        super.watch();
        if (container != null) {
            // Only parents are tested, so if container is itself a Window its own focus owner is
            // not taken.
            for (Component comp = container; comp != null; comp = comp.getParent()) {
                Component next = comp.getParent();
                if (next instanceof Window) {
                    focusOwner = ((Window) next).getFocusOwner();
                    break;
                }
            }
        }
        if (targets != null && targets.length > 0) {
            // Actions are handled in a first pass and everything else in a second, so
            // disabledItems lists actions first.
            ArrayList disabledList = new ArrayList();
            for (Object target: targets) {
                if (target instanceof Action) {
                    disableComponents(target, disabledList);
                }
            }
            for (Object target: targets) {
                if (!(target instanceof Action)) {
                    disableComponents(target, disabledList);
                }
            }
            disabledItems = disabledList.toArray(new Object[0]);
        } else {
            disabledItems = null;
        }
        if (progressPanel != null) {
            progressPanel.clear();
        }
        if (container != null) {
            // An empty container gets a BorderLayout with the panel in the centre; a filled one
            // gets the panel at SOUTH under a BorderLayout, or appended under any other layout.
            LayoutManager layout = container.getLayout();
            if (container.getComponentCount() == 0) {
                if (!(layout instanceof BorderLayout)) {
                    container.setLayout(new BorderLayout());
                }
                container.add(progressPanel, BorderLayout.CENTER);
            } else {
                if (layout instanceof BorderLayout) {
                    container.add(progressPanel, BorderLayout.SOUTH);
                } else {
                    container.add(progressPanel);
                }
            }
            progressPanel.updateUI();
        } else if (dialog != null) {
            // Deferred to the event thread because setVisible(true) on a modal dialog blocks until
            // the dialog closes.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dialog.setVisible(true);
                }
            });
        }
    }
    /**
     * @param target Object
     * @param disabledList ArrayList
     */
    private void disableComponents(Object target, ArrayList disabledList) {
        // The panel is never disabled, even when it lies inside a target container.
        if (target == progressPanel) {
            return;
        }
        if (target instanceof Component) {
            Component component = (Component) target;
            // Labels and components that are already disabled are not recorded, but children of
            // any container are still walked.
            if (!(component instanceof JLabel) && !(component instanceof Label) && component.isEnabled()) {
                component.setEnabled(false);
                disabledList.add(component);
            }
            if (component instanceof Container) {
                for (Component subComponent: ((Container) component).getComponents()) {
                    disableComponents(subComponent, disabledList);
                }
            }
        } else if (target instanceof MenuBar) {
            MenuBar menubar = (MenuBar) target;
            // A MenuBar itself is not disabled; each of its menus is.
            for (int i = 0; i < menubar.getMenuCount(); i++) {
                disableComponents(menubar.getMenu(i), disabledList);
            }
        } else if (target instanceof Menu) {
            Menu menu = (Menu) target;
            if (menu.isEnabled()) {
                menu.setEnabled(false);
                disabledList.add(menu);
            }
        } else if (target instanceof Action) {
            Action action = (Action) target;
            if (action.isEnabled()) {
                action.setEnabled(false);
                disabledList.add(action);
            }
        }
    }
    /**
     * @param t Throwable
     */
    protected void failed(Throwable t) {
        super.failed(t);
        if (container != null) {
            // Looks for the nearest enclosing JInternalFrame, JDialog or JFrame to own the error
            // dialog; if none is found, comp ends null and the message has no owner.
            Component comp = container;
            while (comp != null) {
                if (comp instanceof JInternalFrame || comp instanceof JDialog || comp instanceof JFrame) {
                    break;
                }
                comp = comp.getParent();
            }
            // The panel's title becomes the message title; it is null after detachDesktop.
            JOptionPane.showMessageDialog(comp, ExceptionFormat.format(t), progressPanel == null ? null : progressPanel.getTitle(), JOptionPane.ERROR_MESSAGE);
        } else {
            JOptionPane.showMessageDialog((Component) null, ExceptionFormat.format(t), progressPanel == null ? null : progressPanel.getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    protected void over() {
        // Re-enabling by type mirrors the branches of disableComponents.
        if (disabledItems != null) {
            for (int i = 0; i < disabledItems.length; i++) {
                if (disabledItems[i] instanceof Component) {
                    ((Component) disabledItems[i]).setEnabled(true);
                } else if (disabledItems[i] instanceof Menu) {
                    ((Menu) disabledItems[i]).setEnabled(true);
                } else if (disabledItems[i] instanceof Action) {
                    ((Action) disabledItems[i]).setEnabled(true);
                }
            }
            disabledItems = null;
        }
        if (container != null) {
            container.remove(progressPanel);
            // A JComponent container refreshes itself with updateUI; other containers validate
            // their parent when they have one, so the parent's layout adjusts too.
            if (container instanceof JComponent) {
                ((JComponent) container).updateUI();
            } else if (container.getParent() != null) {
                container.getParent().validate();
            } else {
                container.validate();
            }
            if (focusOwner != null) {
                focusOwner.requestFocusInWindow();
            }
            // Cleared so the next watch captures the focus owner afresh.
            focusOwner = null;
        } else if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
        }
        // The base class's over runs last, after targets, panel and focus have been restored.
        super.over();
    }
}
