/*
 * Runs a remote system initialization whose scope is chosen with three reset check boxes. On open,
 * the worker is attached to the south panel and the SYS_CREATOR privilege is checked on the
 * calling thread, and a closing event is fired when it is missing. The run action demands at least
 * one ticked box, then starts the worker. The worker's work() sends the three choices as Booleans
 * to SysCreator.initialize and throws on failure, and its finished() shows a done message. Two
 * change listeners chain the boxes, so the document box implies the current-data box, which
 * implies the transaction box. Each implied box stays locked while the box above it is ticked.
 */
package com.jalratro.workbench.maintenance.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.maintenance.intf.SysCreator;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysCreatorFrame extends FunctionFrame {

    private JPanel spacerPanel;
    private JButton runButton;
    private JButton closeButton;
    private JToolBar toolBar;
    private JCheckBox resetDocumentCheckBox;
    private JCheckBox resetCurrentDataCheckBox;
    private JCheckBox resetTransactionCheckBox;
    private JPanel southPanel;
    private JPanel optionsPanel;
    /**
     * Set by loadPrivileges when the frame opens, and false until then.
     */
    private boolean privileged;
    private CloseAction closeAction = new CloseAction();
    private ExecuteAction executeAction = new ExecuteAction();
    /**
     * The check boxes are read when work() runs, so their states at start time are what the server
     * receives.
     */
    private VisibleWireWorker worker = new VisibleWireWorker() {

        @Override
        protected Object work() throws Throwable {
            HashMap params = new HashMap();

            // The server gets three Boolean entries under "resetTransaction", "resetCurrentData"
            // and "resetDocument". Because of the listeners, resetDocument true always arrives
            // with the other two true.
            params.put("resetTransaction", Boolean.valueOf(SysCreatorFrame.this.resetTransactionCheckBox.isSelected()));
            params.put("resetCurrentData", Boolean.valueOf(SysCreatorFrame.this.resetCurrentDataCheckBox.isSelected()));
            params.put("resetDocument", Boolean.valueOf(SysCreatorFrame.this.resetDocumentCheckBox.isSelected()));

            VariantHolder errorMessage = new VariantHolder();
            VariantHolder implicitTransactionId = new VariantHolder();

            // initialize returns false and puts its text in errorMessage. That text is rethrown as
            // a RemoteException so the failure leaves through the worker.
            if (!((SysCreator) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                    .newStub(SysCreator.class)).initialize(params, errorMessage)) {
                throw new RemoteException((String) errorMessage.value);
            }

            return implicitTransactionId.value;
        }

        @Override
        protected void finished() {
            // The superclass finishing runs before the message dialog is shown.
            super.finished();
            JOptionPane.showMessageDialog(SysCreatorFrame.this, resourceBundle.getString("MSG_SYSTEM_INTIALIZATION_DONE"), SysCreatorFrame.this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        }
    };
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(SysCreatorFrame.class.getPackage().getName()
            + ".Res");

    public SysCreatorFrame() {
        super();
        // pack replaces the 400x300 size with the preferred size, so only the origin remains from
        // setBounds.
        this.setBounds(0, 0, 400, 300);
        initComponents();
        this.pack();
    }

    private void loadPrivileges() {
        VariantHolder errorMessage = new VariantHolder();
        // Only the boolean is kept; the filled error message is not used.
        this.privileged = SysUserPaHelper.validate(null, "SYS_CREATOR", Global.UNKNOWN_ID, errorMessage);
    }

    private void initComponents() {
        this
                .setTitle(DataModel.getDefault().getCaption("INITIALIZE"));
        this.setClosable(true);
        this.setResizable(true);
        this.setIconifiable(true);
        this.setMaximizable(true);

        this.addInternalFrameListener(new ThisInternalFrameListener());
        {
            optionsPanel = new JPanel();
            optionsPanel.setBorder(new TitledBorder(null, DataModel
                    .getDefault().getCaption("OPTION"),
                    TitledBorder.DEFAULT_JUSTIFICATION,
                    TitledBorder.DEFAULT_POSITION, null, null));
            GridBagLayout optionsPanelLayout = new GridBagLayout();
            // Boxes sit in rows 0, 2 and 4 with 5-pixel gaps in rows 1 and 3. Row 5 is at least
            // 100 high for the spacer, and column 2 is at least 100 wide.
            optionsPanelLayout.rowHeights = new int[]{0, 5, 0, 5, 0, 100};
            optionsPanelLayout.columnWidths = new int[]{5, 0, 100};
            optionsPanel.setLayout(optionsPanelLayout);
            getContentPane().add(optionsPanel, BorderLayout.CENTER);
            {
                resetTransactionCheckBox = new JCheckBox();
                optionsPanel.add(resetTransactionCheckBox,
                        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
                // MessageFormat fills the CLEAR_OBJECT caption's placeholder with the TX_DATA
                // caption, so the three boxes share one phrase with different objects.
                resetTransactionCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption(
                        "CLEAR_OBJECT"), DataModel.getDefault().getCaption(
                        "TX_DATA")));
            }
            {
                resetCurrentDataCheckBox = new JCheckBox();
                optionsPanel.add(resetCurrentDataCheckBox,
                        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
                resetCurrentDataCheckBox.addChangeListener(new ResetCurrentDataCheckChangeListener());
                resetCurrentDataCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption(
                        "CLEAR_OBJECT"), DataModel.getDefault().getCaption(
                        "INSTANT_DATA")));
            }
            {
                resetDocumentCheckBox = new JCheckBox();
                optionsPanel.add(resetDocumentCheckBox,
                        new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
                resetDocumentCheckBox.addChangeListener(new ResetDocumentCheckChangeListener());
                resetDocumentCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption(
                        "CLEAR_OBJECT"), DataModel.getDefault().getCaption(
                        "DOC_DATA")));
            }
            {
                spacerPanel = new JPanel();
                BorderLayout spacerPanelLayout = new BorderLayout();
                spacerPanel.setLayout(spacerPanelLayout);
                // The spacer has weight 1.0 both ways in the last row and column, which pushes the
                // boxes to the top left.
                optionsPanel.add(spacerPanel, new GridBagConstraints(2, 5, 1,
                        1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }
        }
        {
            southPanel = new JPanel();
            BorderLayout southPanelLayout = new BorderLayout();
            southPanel.setLayout(southPanelLayout);
            getContentPane().add(southPanel, BorderLayout.SOUTH);
        }
        {
            toolBar = new JToolBar(DataModel.getDefault()
                    .getCaption("TOOL_BAR"));
            getContentPane().add(toolBar, BorderLayout.NORTH);
            {
                closeButton = new JButton();
                closeButton.setAction(closeAction);
                closeButton.setText("");
                toolBar.add(closeButton);
            }
            {
                toolBar.addSeparator();
                runButton = new JButton();
                runButton.setAction(executeAction);
                runButton.setText("");
                toolBar.add(runButton);
            }
        }
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {

        @Override
        public void internalFrameOpened(InternalFrameEvent e) {
            // The worker is bound to the south panel and given the options panel and toolbar
            // before any run.
            worker.attachDesktop(SysCreatorFrame.this.getTitle(), 3, southPanel, new Component[]{SysCreatorFrame.this.optionsPanel, SysCreatorFrame.this.toolBar});
            // Any exception from the privilege check is rethrown unchecked, carrying only its
            // message.
            try {
                loadPrivileges();
            } catch (Exception ex) {
                throw new RuntimeException(ex.getMessage());
            }
            // An unprivileged user triggers a closing event right after opening. No closing
            // handler is registered here, so nothing else reacts to the event in this class.
            if (!privileged) {
                SysCreatorFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                return;
            }
        }

        public void internalFrameClosed(InternalFrameEvent e) {
            // A Window found here holds the toolbar outside the frame, as when it has been
            // floated, and it is disposed with the frame.
            Container c = toolBar.getTopLevelAncestor();

            if (c instanceof Window) {
                ((Window) c).dispose();
            }
        }
    }

    private class CloseAction extends AbstractAction {

        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                        "com/jalratro/workbench/resources/"
                        + "buttons/close.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Disposes directly, without firing a closing event and without interrupting the
            // worker.
            SysCreatorFrame.this.dispose();
        }
    }

    private class ExecuteAction extends AbstractAction {

        ExecuteAction() {
            super(DataModel.getDefault().getCaption("RUN"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                        "com/jalratro/workbench/resources/"
                        + "buttons/run.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("RUN"));
        }

        public void actionPerformed(ActionEvent e) {
            // With all three boxes clear, an error dialog is shown and no remote call is made.
            // Ticking only the document box passes this check with all three set.
            if (!resetTransactionCheckBox.isSelected() && !resetCurrentDataCheckBox.isSelected()
                    && !resetDocumentCheckBox.isSelected()) {
                JOptionPane.showMessageDialog(SysCreatorFrame.this, resourceBundle.getString("MSG_INTIALIZATION_OPTION_IS_REQUIRED"), SysCreatorFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            worker.start();
        }
    }

    private class ResetCurrentDataCheckChangeListener implements ChangeListener {

        /**
         * Ticking current data ticks the transaction box and disables it. Unticking current data
         * re-enables the transaction box but leaves it ticked.
         */
        public void stateChanged(ChangeEvent e) {
            if (resetCurrentDataCheckBox.isSelected()) {
                resetTransactionCheckBox.setSelected(true);
            }
            resetTransactionCheckBox.setEnabled(!resetCurrentDataCheckBox.isSelected());
        }
    }

    private class ResetDocumentCheckChangeListener implements ChangeListener {

        /**
         * Ticking documents ticks current data, whose own listener then ticks and disables
         * transactions. One tick therefore sets all three, with the lower two locked.
         */
        public void stateChanged(ChangeEvent e) {
            if (resetDocumentCheckBox.isSelected()) {
                resetCurrentDataCheckBox.setSelected(true);
            }
            resetCurrentDataCheckBox.setEnabled(!resetDocumentCheckBox.isSelected());
        }
    }
}
