package com.jalratro.workbench.desktop;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.ColorUtilities;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.todo.intf.SysTodoConsole;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class TodoBarPanel extends JPanel {
    /**
     * 创建一个 TodoBarPanel 对象。
     */
    public TodoBarPanel() {
        super();

        initComponents();

        // This must follow initComponents, which creates both the table panel and the refresh
        // button.
        todoTablePanel.bind(refreshButton);
    }

    /**
     * Repeated calls with the same value do nothing. Turning scrolling on creates a fresh daemon
     * timer whose first rotation comes one scrollInterval later. Turning it off cancels and drops
     * that timer.
     */
    private void setScrolling(boolean scrolling) {
        if (this.scrolling == scrolling) {
            return;
        }

        if (scrolling) {
            scrollTimer = new Timer("TODO-Scrolling", true);
            scrollTimer.scheduleAtFixedRate(new ScrollTask(), scrollInterval,
                    scrollInterval);
        } else {
            if (scrollTimer != null) {
                scrollTimer.cancel();
            }

            scrollTimer = null;
        }

        this.scrolling = scrolling;
    }

    public void start() {
        String refreshIntervalStr = SysParameterHelper
                .getValue("TODO_REFRESH_INTERVAL");

        try {
            refreshInterval = Integer.parseInt(refreshIntervalStr);
        } catch (Exception e) {
            ; // Do nothing
        }

        // Zero or negative means poll only once. Any positive value is raised to at least 30000
        // ms: "10000" becomes 30000, while "60000" stays 60000.
        if (refreshInterval <= 0) {
            refreshInterval = 0;
        } else {
            refreshInterval = Math.max(refreshInterval, DEFAULT_REFRESH_INTERVAL);
        }

        String scrollIntervalStr = SysParameterHelper
                .getValue("TODO_SCROLL_INTERVAL");

        try {
            scrollInterval = Integer.parseInt(scrollIntervalStr);
        } catch (Exception e) {
            ; // Do nothing
        }

        // The scroll interval has no "off" value; it is simply held at 2000 ms or more.
        scrollInterval = Math.max(scrollInterval, DEFAULT_SCROLL_INTERVAL);

        // Colour names are separated by ';', trimmed and upper-cased, and blank ones are skipped.
        // A name that ColorUtilities rejects is dropped without error, so the array holds only the
        // resolved colours.
        String[] colorNames = SysParameterHelper.getValue(
                "TODO_FONT_FAVORITE_COLORS").split(";");
        ArrayList<Color> cl = new ArrayList<Color>();

        for (String n : colorNames) {
            n = n.trim().toUpperCase();

            if (n.length() == 0) {
                continue;
            }

            try {
                cl.add(ColorUtilities.getColor(n));
            } catch (Exception e) {
                ; // Do nothing
            }
        }

        favoriteColors = cl.toArray(new Color[0]);

        pollTimer = new Timer("TODO-Polling", true);

        // The first poll runs after 100 ms either way. With a zero interval, that single poll is
        // the only automatic one.
        if (refreshInterval <= 0) {
            pollTimer.schedule(new RefreshTask(), 100);
        } else {
            pollTimer.scheduleAtFixedRate(new RefreshTask(), 100,
                    refreshInterval);
        }
    }

    public void stop() {
        // Scrolling is switched off through setScrolling, so its flag and timer stay consistent.
        setScrolling(false);

        if (pollTimer != null) {
            pollTimer.cancel();
        }

        pollTimer = null;
    }

    private void initComponents() {
        this.setLayout(new BorderLayout());

        iconLabel = new JLabel();
        iconLabel
                .setIcon(new ImageIcon(
                        TodoBarPanel.class
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/todo.png")));
        this.add(iconLabel, BorderLayout.WEST);

        itemsPanel = new JPanel();
        // Resizes re-check for overflow, so scrolling starts or stops when the bar's width
        // changes.
        itemsPanel.addComponentListener(new MainPanelComponentListener());
        this.add(itemsPanel, BorderLayout.CENTER);
        itemsPanel.setLayout(new BoxLayout(itemsPanel, BoxLayout.X_AXIS));

        emptyLabel = new JLabel();
        emptyLabel.setText(MessageFormat.format(DataModel.getDefault()
                .getCaption("EMPTY_OBJECT"), DataModel.getDefault().getCaption(
                "SYS_TODO")));
        // emptyLabel is created once and added back by RefreshTask whenever the server returns no
        // records.
        itemsPanel.add(emptyLabel);

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        this.add(buttonPanel, BorderLayout.EAST);

        refreshButton = new JButton();
        refreshButton.setToolTipText(DataModel.getDefault().getCaption(
                "REFRESH"));
        refreshButton.addActionListener(new RefreshButtonActionListener());
        buttonPanel.add(refreshButton, BorderLayout.WEST);
        refreshButton.setMargin(new Insets(0, 0, 0, 0));
        refreshButton
                .setIcon(new ImageIcon(
                        TodoBarPanel.class
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/refresh.png")));

        detailButton = new JButton();
        detailButton.setToolTipText(DataModel.getDefault()
                .getCaption("DETAIL"));
        detailButton.addActionListener(new PopupButtonActionListener());
        buttonPanel.add(detailButton, BorderLayout.EAST);
        detailButton.setMargin(new Insets(0, 0, 0, 0));
        detailButton
                .setIcon(new ImageIcon(
                        TodoBarPanel.class
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/table.png")));

        // The table panel lives inside tablePopup, so it is only visible while that popup is
        // shown.
        todoTablePanel = new TodoTablePanel();

        tablePopup = new JPopupMenu();
        tablePopup.add(todoTablePanel);

        // actionPopup is emptied and refilled on each click of a label that offers choices.
        actionPopup = new JPopupMenu();
    }

    private class MainPanelComponentListener extends ComponentAdapter {
        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.ComponentAdapter#componentResized(java
         * .awt.event.ComponentEvent)
         */
        @Override
        public void componentResized(ComponentEvent e) {
            if (!itemsPanel.isVisible()) {
                return;
            }

            boolean needsScroll = false;

            // Starts at index 1, so the first component is never tested. Scrolling is needed as
            // soon as any later component ends past the panel's right edge.
            for (int i = 1; i < itemsPanel.getComponentCount(); i++) {
                Component c = itemsPanel.getComponent(i);

                if (c.getX() + c.getWidth() > itemsPanel.getWidth()) {
                    needsScroll = true;

                    break;
                }
            }

            setScrolling(needsScroll);
        }
    }

    private class PopupButtonActionListener implements ActionListener {
        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event
         * .ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            // The table is loaded with the bar's own filtered records before it is shown; detail
            // records with zero quantities come only from a later refresh.
            todoTablePanel.setDisplayAllItems(false);
            todoTablePanel.load(todoRecords);

            // A negative x right-aligns the popup with the button; y places it below.
            int x = detailButton.getWidth()
                    - (int) tablePopup.getPreferredSize().getWidth();
            int y = detailButton.getY() + detailButton.getHeight();

            tablePopup.show(detailButton, x, y);
        }
    }

    private class RefreshButtonActionListener implements ActionListener {
        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event
         * .ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            // Each click gets its own daemon timer running one RefreshTask after 100 ms, so the
            // RMI call stays off the event thread.
            Timer refreshTimer = new Timer("TODO-Refreshing", true);

            refreshTimer.schedule(new RefreshTask(), 100);
        }
    }

    private class RefreshTask extends TimerTask {
        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        public void run() {
            try {
                // A new stub is made on every run from the default consumer's current session.
                SysTodoConsole stc = (SysTodoConsole) new RMIProxy(Consumer
                        .getDefaultConsumer().getSession())
                        .newStub(SysTodoConsole.class);
                VariantHolder vh = new VariantHolder();
                VariantHolder vh2 = new VariantHolder();

                vh.value = new TransientRecordSet();

                // Zero-quantity records are requested only while the table is open in show-all
                // mode. In every other case the server filters them out.
                boolean filterZero = !todoTablePanel.isVisible()
                        || !todoTablePanel.isDisplayAllItems();

                // On failure, vh2 carries the message, which is thrown and then printed by the
                // catch at the end.
                if (!stc.enquire(null, null, filterZero, vh, vh2)) {
                    throw new Exception((String) vh2.value);
                }

                final RecordSet records;

                final RecordSet detailRecords;

                if (filterZero) {
                    records = (RecordSet) vh.value;
                    records.setTrace(false);

                    detailRecords = null;
                } else {
                    detailRecords = (RecordSet) vh.value;
                    detailRecords.setTrace(false);

                    // The bar never shows zero quantities. If the detail set has QTY 3, 0 and 5,
                    // records gets clones of the first and third, while detailRecords keeps all
                    // three for the table.
                    records = new RecordSet(((RecordSet) vh.value).getFormat());
                    records.setTrace(false);
                    for (int i = 0; i < detailRecords.recordCount(); i++) {
                        if (detailRecords.getRecord(i).getField("QTY")
                                .getNumber().intValue() != 0) {
                            records.append((Record) detailRecords.getRecord(i)
                                    .clone());
                        }
                    }
                }

                RecordSet todoRecords2 = todoRecords;

                // Records count as changed if the count differs or any position differs in TTP_ID
                // or QTY; a reordering is a change, but edits to other fields such as TITLE are
                // not.
                boolean changed = todoRecords2.recordCount() != records
                        .recordCount();

                if (!changed) {
                    for (int i = 0; i < todoRecords2.recordCount(); i++) {
                        if (!todoRecords2.getRecord(i).getField("TTP_ID")
                                .getString().equals(
                                        records.getRecord(i).getField("TTP_ID")
                                                .getString())
                                || todoRecords2.getRecord(i).getField("QTY")
                                        .getNumber().intValue() != records
                                        .getRecord(i).getField("QTY")
                                        .getNumber().intValue()) {
                            changed = true;

                            break;
                        }
                    }
                }

                // displayAllItems holds filterZero, so updateTablePanel is true only when the
                // table is visible and filterZero is false, that is, when the table shows all
                // items.
                final boolean displayAllItems = filterZero;
                final boolean tablePanelVisible = todoTablePanel.isVisible();
                final boolean tableChanged = changed;

                boolean updateTablePanel = tablePanelVisible && !displayAllItems;

                if (tableChanged || updateTablePanel) {
                    // invokeAndWait keeps every Swing change on the event thread and blocks this
                    // timer thread until it is done.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            if (tableChanged) {
                                todoRecords = records;

                                // Removing from the end keeps the remaining indices valid while
                                // the panel is emptied.
                                for (int i = itemsPanel.getComponentCount() - 1; i >= 0; i--) {
                                    itemsPanel.remove(i);
                                }

                                if (records.recordCount() > 0) {
                                    for (int i = 0; i < records.recordCount(); i++) {
                                        Record r = records.getRecord(i);
                                        JLabel l = new JLabel(r.getField(
                                                "TITLE").getString()
                                                + "[" + r.getField("QTY")
                                                        .getNumber() + "]");

                                        UIHelper.enableHyperlink(l, true);

                                        // Colours repeat in order: with 3 colours, label 4 gets
                                        // favoriteColors[1].
                                        if (favoriteColors.length > 0) {
                                            l.setForeground(favoriteColors[i
                                                    % favoriteColors.length]);
                                        }

                                        l.setName(Integer.toString(i));

                                        String parmStr = r.getField("PARM_STR")
                                                .getString();

                                        // For example, "{A=Approve}x" gets the menu listener,
                                        // while "" or "abc" launches directly.
                                        if (parmStr.length() > 0
                                                && parmStr.charAt(0) == '{'
                                                && parmStr.indexOf('}') > 0) {
                                            l.addMouseListener(menuClickListener);
                                        } else {
                                            l.addMouseListener(launchClickListener);
                                        }

                                        JPanel p = new JPanel();
                                        // Each label is followed by a 5x5 spacer, so ScrollTask
                                        // always moves components in label-plus-spacer pairs.
                                        p.setPreferredSize(new Dimension(5, 5));

                                        itemsPanel.add(l);
                                        itemsPanel.add(p);
                                    }
                                } else {
                                    itemsPanel.add(emptyLabel);
                                }

                                itemsPanel.doLayout();
                            }

                            // The overflow check is repeated here because the labels or the table
                            // may have changed the layout; it matches the resize listener.
                            boolean needsScroll = false;

                            for (int i = 1; i < itemsPanel.getComponentCount(); i++) {
                                Component c = itemsPanel.getComponent(i);

                                if (c.getX() + c.getWidth() > itemsPanel
                                        .getWidth()) {
                                    needsScroll = true;

                                    break;
                                }
                            }

                            setScrolling(needsScroll);

                            if (tablePanelVisible && !displayAllItems) {
                                // The table gets the full detail set when one was fetched, and the
                                // bar's records otherwise.
                                TodoBarPanel.this.detailRecords = detailRecords;
                                todoTablePanel
                                        .load(TodoBarPanel.this.detailRecords != null ? TodoBarPanel.this.detailRecords
                                                : todoRecords);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure, including a failed enquiry, is only printed, and the bar keeps what
                // it showed before.
                System.out.println(ExceptionFormat.format(e));
            }
        }
    }

    private class ScrollTask extends TimerTask {
        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        public void run() {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        // Two components or fewer means a single label with its spacer, or just
                        // emptyLabel, so there is nothing to rotate.
                        if (itemsPanel.getComponentCount() <= 2) {
                            return;
                        }

                        // Moves the first label and its spacer to the end: [L0,P0,L1,P1,L2,P2]
                        // becomes [L1,P1,L2,P2,L0,P0].
                        for (int i = 0; i < 2; i++) {
                            Component c = itemsPanel.getComponent(0);

                            itemsPanel.remove(c);
                            itemsPanel.add(c);
                        }

                        itemsPanel.doLayout();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles a choice from actionPopup; its action command has the form "index;parameters", built
     * by menuClickListener.
     */
    private ActionListener menuItemListener = new ActionListener() {
        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event
         * .ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            String actionCommand = e.getActionCommand();

            if (actionCommand == null || actionCommand.length() == 0) {
                return;
            }

            String indexStr = null;
            String parmStr = null;

            // The split is at the first ';'. With no ';', indexStr stays null, parsing fails,
            // index remains -1 and the method returns.
            int i = actionCommand.indexOf(';');

            if (i >= 0) {
                indexStr = actionCommand.substring(0, i);
                parmStr = actionCommand.substring(i + 1);
            }

            int index = -1;

            try {
                index = Integer.parseInt(indexStr);
            } catch (Exception ex) {
                ; // Do nothing
            }

            if (index < 0 || index >= todoRecords.recordCount()) {
                return;
            }

            Record r = todoRecords.getRecord(index);
            String moduleName = r.getField("MODULE").getString();

            // A record with an empty MODULE launches nothing.
            if (moduleName.length() == 0) {
                return;
            }

            String methodName = r.getField("METHOD").getString();

            Workbench.launchFunction(moduleName, methodName, parmStr);
        }
    };

    private MouseListener menuClickListener = new MouseAdapter() {
        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.MouseAdapter#mouseClicked(java.awt.event
         * .MouseEvent)
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            int index = -1;

            try {
                index = Integer.parseInt(e.getComponent().getName());
            } catch (Exception ex) {
                ; // Do nothing
            }

            if (index < 0 || index >= todoRecords.recordCount()) {
                return;
            }

            // Brace syntax: "{key=caption[,extra];...}rest". Each entry must contain '=', as s2[1]
            // is read unconditionally.
            String parmStr = todoRecords.getRecord(index).getField("PARM_STR")
                    .getString();

            actionPopup.removeAll();

            int pos1 = parmStr.length() > 0 && parmStr.charAt(0) == '{' ? 1
                    : -1;
            int pos2 = parmStr.indexOf('}');

            if (pos1 >= 0 && pos2 >= 0) {
                // For index 0 and "{A=Approve,3;R=Reject}id=7", this gives "Approve[3]" with
                // command "0;<A>id=7" and "Reject" with command "0;<R>id=7".
                for (String s1 : parmStr.substring(pos1, pos2).split(";")) {
                    String[] s2 = s1.split("=");
                    JMenuItem item = new JMenuItem();
                    String[] s3 = s2[1].split(",");

                    item.setText(s3[0] + (s3.length > 1 ? "[" + s3[1] + "]" : ""));
                    item.setActionCommand(index + ";" + "<" + s2[0] + ">"
                            + parmStr.substring(pos2 + 1));
                    item.addActionListener(menuItemListener);
                    actionPopup.add(item);
                }
            }

            // The menu opens just below the clicked label, and only when at least one choice was
            // built.
            if (actionPopup.getComponentCount() > 0) {
                actionPopup.show(e.getComponent(), 0, e.getComponent()
                        .getHeight());
            }
        }
    };

    /**
     * Labels without a brace group launch at once and pass the whole PARM_STR unchanged.
     */
    private MouseListener launchClickListener = new MouseAdapter() {
        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.MouseAdapter#mouseClicked(java.awt.event
         * .MouseEvent)
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            int index = -1;

            try {
                index = Integer.parseInt(e.getComponent().getName());
            } catch (Exception ex) {
                ; // Do nothing
            }

            if (index < 0 || index >= todoRecords.recordCount()) {
                return;
            }

            Record r = todoRecords.getRecord(index);
            String moduleName = r.getField("MODULE").getString();

            if (moduleName.length() == 0) {
                return;
            }

            String methodName = r.getField("METHOD").getString();
            String parmStr = r.getField("PARM_STR").getString();

            Workbench.launchFunction(moduleName, methodName, parmStr);
        }
    };

    private JLabel iconLabel;
    private JPopupMenu tablePopup;
    private TodoTablePanel todoTablePanel;
    private JLabel emptyLabel;
    private JButton refreshButton;
    private JPanel buttonPanel;
    private JButton detailButton;
    private JPanel itemsPanel;
    private JPopupMenu actionPopup;
    /**
     * These defaults are also the minimums that start() enforces on the configured intervals.
     */
    private static int DEFAULT_REFRESH_INTERVAL = 30000;
    private static int DEFAULT_SCROLL_INTERVAL = 2000;
    private int refreshInterval = DEFAULT_REFRESH_INTERVAL;
    private int scrollInterval = DEFAULT_SCROLL_INTERVAL;
    private Timer pollTimer = null;
    private Timer scrollTimer = null;
    private RecordSet detailRecords = new RecordSet(); // 含数量为0的全部待办记录，可能为null
    /**
     * The records currently shown as labels on the bar, with no zero quantities. Each label's name
     * is an index into this set.
     */
    private RecordSet todoRecords = new RecordSet();
    /**
     * Mirrors whether scrollTimer is running; setScrolling compares against it.
     */
    private boolean scrolling = false;
    /**
     * When this is empty, the labels keep their default foreground colour.
     */
    private Color[] favoriteColors = new Color[0];
}
