/*
 * Lets an operator set a new password for one user, picked by domain ID and user number, in an
 * internal frame with a toolbar and a small form. The reset action checks the form on the event
 * thread. Only when every check passes does it hand ResetWorker and ResetHook to the shared
 * VisibleWireWorker and start it. ResetWorker looks up the domain over RMI to get its unit ID,
 * then asks the user service to reset the password. ResetHook confirms with a message and clears
 * the user and password fields. Closing the frame, from the title bar or the toolbar, goes through
 * the frame listener, which interrupts the wire worker before disposing.
 */
package com.jalratro.workbench.security.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.security.intf.SysUser;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysPasswordResetFrame extends FunctionFrame {
    private JPanel spacerPanel;
    private JPanel southPanel;
    private JPasswordField confirmPasswordField;
    private JLabel confirmLabel;
    private JPasswordField newPasswordField;
    private JLabel newPasswordLabel;
    private JTextField userNumField;
    private JLabel userNumLabel;
    private JLabel domainIdLabel;
    private JPanel formPanel;
    private JButton resetButton;
    private JButton closeButton;
    private JToolBar toolBar;
    private JPanel domainIdPanel;
    private JButton domainIdButton;
    private JTextField domainIdField;
    /**
     * These initializers run before the constructor body, so the actions already exist when
     * buildUi assigns them to the toolbar buttons; moving them into the constructor after buildUi
     * would leave the buttons without actions.
     */
    private ResetWorker resetWorker = new ResetWorker();
    private ResetHook resetHook = new ResetHook();
    private ResetAction resetAction = new ResetAction();
    private CloseAction closeAction = new CloseAction();
    private VisibleWireWorker wireWorker;

    /**
     * Messages not served by DataModel come from a bundle whose base name is this class's package
     * plus ".Res".
     */
    private static ResourceBundle bundle = ResourceBundle
            .getBundle(SysPasswordResetFrame.class.getPackage().getName()
                    + ".Res");

    public SysPasswordResetFrame() {
        this.addInternalFrameListener(new ThisInternalFrameListener());
        // pack() below resizes the frame to its preferred size, so of these bounds only the 0,0
        // location survives.
        this.setBounds(0, 0, 500, 375);
        this.buildUi();

        this.pack();

        // The wire worker is tied to the frame title, the south panel and the reset button; it is
        // created after buildUi because those components must exist first.
        this.wireWorker = new VisibleWireWorker();
        this.wireWorker.attachDesktop(this.getTitle(), 3, this.southPanel,
                new Component[] { this.resetButton });

        // The domain field starts from the consumer's DOMAIN_ID environment entry, so the user
        // usually only has to type the user number.
        this.domainIdField.setText((String) Consumer.getDefaultConsumer()
                .getEnv("DOMAIN_ID"));
    }

    private void buildUi() {
        this.getContentPane().setLayout(new BorderLayout());
        this.setMaximizable(true);
        this.setResizable(true);
        this.setIconifiable(true);
        this.setClosable(true);
        // Closing is left to ThisInternalFrameListener, which interrupts any running reset before
        // it disposes the frame.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // The title is the RESET_OF caption pattern with the password caption filled in as its
        // argument.
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
                "RESET_OF"), DataModel.getDefault().getCaption(
                "SYS_USER.USER_PSWD")));

        this.formPanel = new JPanel();
        this.formPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        final GridBagLayout layout = new GridBagLayout();
        // Eight rows: the form rows sit at even indexes 0, 2, 4 and 6, and rows 1, 3, 5 and 7 are
        // at least 5 pixels high to act as gaps.
        final int[] rowHeights = new int[8];
        rowHeights[1] = 5;
        rowHeights[3] = 5;
        rowHeights[5] = 5;
        rowHeights[7] = 5;
        layout.rowHeights = rowHeights;
        // Columns 0 and 3 are 5-pixel margins, so labels go in column 1 and inputs in column 2.
        final int[] columnWidths = new int[4];
        columnWidths[0] = 5;
        columnWidths[3] = 5;
        layout.columnWidths = columnWidths;
        this.formPanel.setLayout(layout);
        this.getContentPane().add(this.formPanel);

        this.domainIdLabel = new JLabel();
        this.domainIdLabel.setText(DataModel.getDefault().getLabel(
                "SYS_DOMAIN.DOMAIN_ID"));
        this.formPanel.add(this.domainIdLabel, new GridBagConstraints(1, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.domainIdPanel = new JPanel();
        this.domainIdPanel.setLayout(new BorderLayout());
        // Weight x 1.0 on the domain cell lets column 2 take all extra width, so the other input
        // fields stretch with it.
        this.formPanel.add(this.domainIdPanel, new GridBagConstraints(2, 0, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.domainIdField = new JTextField();
        // Both ID fields use a DBPlainDocument set to upper case with a limit argument of 25, so
        // typed IDs are folded to upper case.
        this.domainIdField.setDocument(new DBPlainDocument(
                CharacterCase.upperCase, 25));
        this.domainIdPanel.add(this.domainIdField);

        this.domainIdButton = new JButton();
        this.domainIdButton
                .addActionListener(new DomainIdButtonActionListener());
        this.domainIdButton.setMargin(new Insets(0, 0, 0, 0));
        this.domainIdButton
                .setIcon(new ImageIcon(
                        this
                                .getClass()
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/find.png")));
        // The find button sits to the right of the domain field and opens a domain picker through
        // DomainIdButtonActionListener.
        this.domainIdPanel.add(this.domainIdButton, BorderLayout.EAST);

        this.userNumLabel = new JLabel();
        this.userNumLabel.setText(DataModel.getDefault().getLabel(
                "USER.USER_NUM"));
        this.formPanel
                .add(this.userNumLabel, new GridBagConstraints(1, 2, 1, 1,
                        0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.userNumField = new JTextField();
        this.userNumField.setColumns(30);
        this.formPanel.add(this.userNumField, new GridBagConstraints(2, 2, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.userNumField.setDocument(new DBPlainDocument(
                CharacterCase.upperCase, 25));

        this.newPasswordLabel = new JLabel();
        this.newPasswordLabel.setText(MessageFormat.format(DataModel
                .getDefault().getLabel("NEW_VALUE"), DataModel.getDefault()
                .getCaption("SYS_USER.USER_PSWD")));
        this.formPanel.add(this.newPasswordLabel, new GridBagConstraints(1, 4,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.newPasswordField = new JPasswordField();
        this.formPanel.add(this.newPasswordField, new GridBagConstraints(2, 4,
                1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.confirmLabel = new JLabel();
        // The confirmation label nests two formats: NEW_VALUE applied to the password caption,
        // then REINPUT_OF applied to that result.
        this.confirmLabel.setText(MessageFormat.format(DataModel.getDefault()
                .getLabel("REINPUT_OF"), MessageFormat.format(DataModel
                .getDefault().getCaption("NEW_VALUE"), DataModel.getDefault()
                .getCaption("SYS_USER.USER_PSWD"))));
        this.formPanel.add(this.confirmLabel, new GridBagConstraints(1, 6, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.confirmPasswordField = new JPasswordField();
        this.formPanel.add(this.confirmPasswordField, new GridBagConstraints(2,
                6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // The spacer fills row 7 with weight y 1.0, so extra height collects below the fields and
        // keeps them at the top of the form.
        this.spacerPanel = new JPanel();
        this.spacerPanel.setPreferredSize(new Dimension(0,
                this.userNumLabel.getPreferredSize().width));
        this.formPanel.add(this.spacerPanel, new GridBagConstraints(1, 7, 2, 1,
                0.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.toolBar = new JToolBar(DataModel.getDefault().getCaption(
                "TOOL_BAR"));
        this.getContentPane().add(this.toolBar, BorderLayout.NORTH);

        this.closeButton = new JButton();
        // setAction copies the action's name into the button text; clearing it afterwards leaves
        // an icon-only button whose tooltip comes from SHORT_DESCRIPTION. Reversing these two
        // calls would bring the text back.
        this.closeButton.setAction(this.closeAction);
        this.closeButton.setText("");
        this.toolBar.add(this.closeButton);
        this.toolBar.addSeparator();

        this.resetButton = new JButton();
        this.resetButton.setAction(this.resetAction);
        this.resetButton.setText("");
        this.toolBar.add(this.resetButton);

        // The south panel is handed to the wire worker in the constructor; buildUi leaves it
        // empty.
        this.southPanel = new JPanel();
        this.getContentPane().add(this.southPanel, BorderLayout.SOUTH);
        this.southPanel.setLayout(new BorderLayout());
    }

    /**
     * Frame lifecycle handling: interrupt and dispose on closing, dispose of a hosting window once
     * closed, and initial focus on open.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        @Override
        public void internalFrameClosed(InternalFrameEvent event) {
            // When the frame is hosted inside its own top-level window, that window is disposed
            // too; for any other ancestor nothing more happens.
            Container container = SysPasswordResetFrame.this.toolBar
                    .getTopLevelAncestor();
            if (container instanceof Window) {
                ((Window) container).dispose();
            }
        }

        @Override
        public void internalFrameClosing(InternalFrameEvent event) {
            // Interrupting first keeps a reset started from this frame from continuing once the
            // frame is gone.
            SysPasswordResetFrame.this.wireWorker.interrupt();
            SysPasswordResetFrame.this.dispose();
        }

        @Override
        public void internalFrameOpened(InternalFrameEvent event) {
            // Deferring the focus request lets the open event finish first, so the user-number
            // field ends up with focus.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    SysPasswordResetFrame.this.userNumField
                            .requestFocusInWindow();
                }
            });
        }
    }

    /**
     * Runs the remote part of a reset. It reads the three inputs, trimmed, and returns null when
     * both remote calls succeed. Otherwise it throws with the server's error text in errMsgHolder.
     */
    private class ResetWorker implements WireWorker.Worker {
        public Object work() throws Throwable {
            // Both stubs are built from the default consumer's session, so the reset runs under
            // the operator's current login.
            SysUser sysUser = (SysUser) new RMIProxy(Consumer
                    .getDefaultConsumer().getSession()).newStub(SysUser.class);
            SysDomain sysDomain = (SysDomain) new RMIProxy(Consumer
                    .getDefaultConsumer().getSession())
                    .newStub(SysDomain.class);
            String domainId = SysPasswordResetFrame.this.domainIdField.getText()
                    .trim();
            String newPassword = new String(
                    SysPasswordResetFrame.this.newPasswordField.getPassword())
                    .trim();
            String userNum = SysPasswordResetFrame.this.userNumField.getText().trim();
            VariantHolder errMsgHolder = new VariantHolder();
            VariantHolder messageHolder = new VariantHolder();
            // get fills this empty record set with the domain's data; its first record is read
            // below for UNIT_ID.
            messageHolder.value = new TransientRecordSet();
            // The user is identified by its number together with the domain's unit id
            if (sysDomain.get(domainId, messageHolder, errMsgHolder)) {
                // Only the first record is used; the domain ID alone decides which unit the user
                // number is matched in.
                BigDecimal unitId = ((RecordSet) messageHolder.value)
                        .getRecord(0).getField("UNIT_ID").getNumber();
                if (!sysUser.resetPassword(new Object[] { userNum, unitId }, newPassword,
                        errMsgHolder)) {
                    // A refused reset surfaces as a RemoteException, while a failed domain lookup
                    // surfaces as a plain Exception.
                    throw new RemoteException((String) errMsgHolder.value);
                }
            } else {
                throw new Exception((String) errMsgHolder.value);
            }
            return null;
        }
    }

    /**
     * Shows the success message and then clears the user number and both password fields; the
     * domain field keeps its value so the next user in the same domain can be entered directly.
     */
    private class ResetHook implements WireWorker.Hook {
        public void hook(Object result) {
            JOptionPane.showMessageDialog(
                    SysPasswordResetFrame.this,
                    bundle.getString("MSG_PASSWORD_RESET"),
                    SysPasswordResetFrame.this.getTitle(),
                    JOptionPane.INFORMATION_MESSAGE);
            SysPasswordResetFrame.this.userNumField.setText("");
            SysPasswordResetFrame.this.newPasswordField.setText("");
            SysPasswordResetFrame.this.confirmPasswordField.setText("");
        }
    }

    /**
     * Backs the reset toolbar button. The constructor sets the caption, the icon outside design
     * time and the tooltip, and actionPerformed checks the form before starting the worker.
     */
    private class ResetAction extends AbstractAction {
        ResetAction() {
            super(DataModel.getDefault().getCaption("RESET"), null);
            // Loading the icon is skipped in a GUI builder's design mode.
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/save.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("RESET"));
        }

        /**
         * Checks run in order: domain ID, user number, then matching passwords. The first failure
         * shows an error, moves focus to the field at fault and stops. Both passwords are trimmed
         * before comparison, so "abc " and "abc" count as equal, matching the trim ResetWorker
         * applies.
         */
        public void actionPerformed(ActionEvent e) {
            String newPassword = String.valueOf(
                    SysPasswordResetFrame.this.newPasswordField.getPassword())
                    .trim();
            String confirmPassword = String
                    .valueOf(
                            SysPasswordResetFrame.this.confirmPasswordField
                                    .getPassword()).trim();
            String domainId = SysPasswordResetFrame.this.domainIdField.getText()
                    .trim();
            String userNum = SysPasswordResetFrame.this.userNumField.getText()
                    .trim();

            if (domainId.length() == 0) {
                JOptionPane
                        .showMessageDialog(
                                SysPasswordResetFrame.this,
                                MessageFormat.format(DataModel.getDefault()
                                        .getSentence(
                                                "MSG_FIELD_IS_REQUIRED"),
                                        DataModel.getDefault()
                                                .getCaption(
                                                        "SYS_DOMAIN.DOMAIN_ID")),
                                SysPasswordResetFrame.this.title,
                                JOptionPane.ERROR_MESSAGE);
                SysPasswordResetFrame.this.domainIdField
                        .requestFocusInWindow();
            } else if (userNum.length() == 0) {
                JOptionPane.showMessageDialog(SysPasswordResetFrame.this,
                        MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption(
                                        "USER.USER_NUM")),
                        SysPasswordResetFrame.this.title,
                        JOptionPane.ERROR_MESSAGE);
                SysPasswordResetFrame.this.userNumField.requestFocusInWindow();
            } else if (!newPassword.equals(confirmPassword)) {
                JOptionPane
                        .showMessageDialog(
                                SysPasswordResetFrame.this,
                                bundle
                                        .getString("MSG_PASSWORDS_INPUT_ON_TWO_TIMES_MUST_BE_THE_SAME"),
                                SysPasswordResetFrame.this.title,
                                JOptionPane.ERROR_MESSAGE);
                // On a mismatch focus goes to the first password field, so the user re-enters both
                // values.
                SysPasswordResetFrame.this.newPasswordField.requestFocusInWindow();
            } else {
                // Worker and hook are set again before each start, because the shared wire worker
                // may hold others.
                SysPasswordResetFrame.this.wireWorker.setWorker(SysPasswordResetFrame.this.resetWorker);
                SysPasswordResetFrame.this.wireWorker.setHook(SysPasswordResetFrame.this.resetHook);
                SysPasswordResetFrame.this.wireWorker.start();
            }
        }
    }

    /**
     * Backs the close button. The close goes through doDefaultCloseAction rather than dispose, so
     * the frame listener's closing handler runs for both the button and the title bar.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/close.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            SysPasswordResetFrame.this.doDefaultCloseAction();
        }
    }

    /**
     * Opens a SysDomainFrame selection. When it returns a record set, the DOMAIN_ID of its first
     * record replaces the domain field text; a null result leaves the field as it was.
     */
    private class DomainIdButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            RecordSet result;
            SysDomainFrame sysDomainFrame = new SysDomainFrame();
            if ((result = sysDomainFrame.select(SysPasswordResetFrame.this,
                    null, false, true)) != null) {
                SysPasswordResetFrame.this.domainIdField.setText(result
                        .getRecord(0).getField("DOMAIN_ID").getString());
            }
        }
    }
}
