/*
 * Lets a user change the account password for a domain and user number from an internal frame, and
 * sends the change to the server through RMI stubs. When the frame opens, a VisibleWireWorker is
 * created whose hook fills the domain and user number from the default consumer's environment.
 * Pressing the change button checks the fields, then gives the same wireWorker a ChangeWorker and
 * a ChangeHook and starts it again. The worker looks up the domain's unit id, then calls
 * changePassword, and the hook clears the password fields. The wireWorker field is only assigned
 * once the frame opens, so the change and closing paths depend on that event having fired first.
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
import com.jalratro.econnect.util.ExceptionFormat;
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
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysPasswordChangeFrame extends FunctionFrame {
    /**
     * These four helpers are built by field initializers, which run before the constructor body,
     * so the actions already exist when buildLayout hands them to the toolbar buttons.
     */
    private ChangeWorker worker = new ChangeWorker();
    private ChangeHook hook = new ChangeHook();
    private ChangeAction changeAction = new ChangeAction();
    private CloseAction closeAction = new CloseAction();
    private JPanel spacerPanel;
    private JPanel southPanel;
    private JPasswordField reinputField;
    private JLabel reinputLabel;
    private JPasswordField newPasswordField;
    private JLabel newPasswordLabel;
    private JPasswordField oldPasswordField;
    private JLabel userNumberLabel;
    private JTextField userNumberField;
    private JLabel domainIdLabel;
    private JLabel descriptionLabel;
    private JPanel contentPanel;
    private JButton changeButton;
    private JButton closeButton;
    private JToolBar toolBar;
    /**
     * Assigned only in internalFrameOpened and then reused for every change request; ChangeAction
     * and internalFrameClosing both dereference it.
     */
    private VisibleWireWorker wireWorker;
    private JPanel domainIdPanel;
    private JTextField domainIdField;
    private JButton findButton;

    /**
     * Loaded once per class from the base name "<this package>.Res" and used for the two messages
     * this frame defines itself; the other text comes from DataModel captions.
     */
    private static ResourceBundle bundle =
            ResourceBundle.getBundle(SysPasswordChangeFrame.class.getPackage().
                                     getName() + ".Res");

    /**
     * The bounds set here are only a starting point, because the final pack() resizes the frame to
     * the layout's preferred size.
     */
    public SysPasswordChangeFrame() {
        setBounds(0, 0, 500, 375);
        buildLayout();

        // This listener loads the default field values when the frame opens and handles closing,
        // which DO_NOTHING_ON_CLOSE leaves to code.
        addInternalFrameListener(new ThisInternalFrameListener());

        pack();
    }

    /**
     * The result argument is ignored; the values come from the default consumer's environment. A
     * value that is not a String fails the cast, and the exception reaches the catch in the
     * opening hook, which shows it in a dialog.
     */
    private void loadDefaults(Object result) throws Exception {
        domainIdField.setText((String)Consumer.getDefaultConsumer().getEnv(
                "DOMAIN_ID"));
        userNumberField.setText((String)Consumer.getDefaultConsumer().getEnv(
                "USER_NUMBER"));

        // Focus moves to the old password because the two fields above it have just been filled.
        oldPasswordField.requestFocusInWindow();
    }

    /**
     * Builds a grid whose even rows hold the label-and-field pairs and whose odd rows are 5-pixel
     * gaps, with a toolbar on top and an empty south panel for the wire worker.
     */
    private void buildLayout() {
        getContentPane().setLayout(new BorderLayout());
        this.setResizable(true);
        this.setMaximizable(true);
        this.setIconifiable(true);
        this.setClosable(true);
        // Closing is done by ThisInternalFrameListener.internalFrameClosing, which stops the
        // worker and disposes the frame; with this setting the frame would not close by itself.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // The title is the CHANGE_OF caption, used as a MessageFormat pattern, with the password
        // caption as its argument.
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
                "CHANGE_OF"),
                                           DataModel.getDefault().getCaption(
                "SYS_USER.USER_PSWD")));
        contentPanel = new JPanel();
        contentPanel.setBorder(new TitledBorder(null,
                                                DataModel.getDefault().
                                                getCaption("CONTENT"),
                                                TitledBorder.DEFAULT_JUSTIFICATION,
                                                TitledBorder.DEFAULT_POSITION,
                                                null, null));
        GridBagLayout layout = new GridBagLayout();
        // Entries of 0 let a row take its component's height, and the 5s give gaps, so content
        // sits in rows 0, 2, 4, 6 and 8.
        layout.rowHeights = new int[] {0, 5, 0, 5,
                                 0,
                                 5,
                                 0,
                                 5,
                                 0,
                                 5};
        // Columns 0 and 3 are 5-pixel side margins; labels go in column 1 and fields in column 2.
        layout.columnWidths = new int[] {5,
                                    0,
                                    0,
                                    5};
        contentPanel.setLayout(layout);
        getContentPane().add(contentPanel);
        domainIdLabel = new JLabel();
        domainIdLabel.setText(DataModel.getDefault().getLabel(
                "SYS_DOMAIN.DOMAIN_ID"));
        contentPanel.add(domainIdLabel,
                         new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.
                                                WEST,
                                                GridBagConstraints.
                                                NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
        domainIdPanel = new JPanel();
        domainIdPanel.setLayout(new BorderLayout());
        // This panel is the only cell with weightx 1.0, so column 2 takes all extra width when the
        // frame is widened.
        contentPanel.add(domainIdPanel,
                         new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.
                                                CENTER,
                                                GridBagConstraints.
                                                HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
        domainIdField = new JTextField();
        // The document is a DBPlainDocument set to upper case with a length of 25, so entered
        // domain ids arrive in that form before they are trimmed and sent.
        domainIdField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
                25));

        domainIdPanel.add(domainIdField);
        findButton = new JButton();
        findButton.addActionListener(new DomainIdButtonActionListener());
        findButton.setMargin(new Insets(0, 0, 0, 0));
        findButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));

        // The find button sits to the right of the domain field and opens the domain picker.
        domainIdPanel.add(findButton, "East");
        userNumberLabel = new JLabel();
        userNumberLabel.setText(DataModel.getDefault().getLabel(
                "USER.USER_NUM"));
        contentPanel.add(userNumberLabel,
                         new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.
                                                WEST,
                                                GridBagConstraints.
                                                NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
        userNumberField = new JTextField();
        userNumberField.setColumns(30);
        contentPanel.add(userNumberField,
                         new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.
                                                CENTER,
                                                GridBagConstraints.
                                                HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
        // Replacing the document after setColumns keeps the 30-column width while giving this
        // field the same upper-case, 25-length document as the domain field.
        userNumberField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
                25));
        descriptionLabel = new JLabel();
        descriptionLabel.setText(MessageFormat.format(DataModel.getDefault().
                getLabel("OLD_VALUE"),
                                                      DataModel.getDefault().
                getCaption("SYS_USER.USER_PSWD")));
        contentPanel.add(descriptionLabel,
                         new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.
                                                WEST,
                                                GridBagConstraints.
                                                NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
        oldPasswordField = new JPasswordField();
        contentPanel.add(oldPasswordField,
                         new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.
                                                CENTER,
                                                GridBagConstraints.
                                                HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
        newPasswordLabel = new JLabel();
        newPasswordLabel.setText(MessageFormat.format(DataModel.getDefault().
                getLabel("NEW_VALUE"),
                                                      DataModel.getDefault().
                getCaption("SYS_USER.USER_PSWD")));
        contentPanel.add(newPasswordLabel,
                         new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.
                                                WEST,
                                                GridBagConstraints.
                                                NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
        newPasswordField = new JPasswordField();
        contentPanel.add(newPasswordField,
                         new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.
                                                CENTER,
                                                GridBagConstraints.
                                                HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
        reinputLabel = new JLabel();
        // The NEW_VALUE pattern is formatted first and its result becomes the argument of
        // REINPUT_OF, so the label nests one caption inside the other.
        reinputLabel.setText(MessageFormat.format(DataModel.getDefault().
                                                  getLabel("REINPUT_OF"),
                                                  MessageFormat.format(
                DataModel.getDefault().getCaption("NEW_VALUE"),
                DataModel.getDefault().getCaption("SYS_USER.USER_PSWD"))));
        contentPanel.add(reinputLabel,
                         new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.
                                                WEST,
                                                GridBagConstraints.
                                                NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
        reinputField = new JPasswordField();
        contentPanel.add(reinputField,
                         new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.
                                                CENTER,
                                                GridBagConstraints.
                                                HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
        // Its preferred height is taken from the user-number label's preferred width.
        spacerPanel = new JPanel();
        spacerPanel.setPreferredSize(new Dimension(0,
                userNumberLabel.getPreferredSize().width));
        // The spacer spans both content columns in row 9 with weighty 1.0, so extra height
        // collects below the fields and leaves them at the top.
        contentPanel.add(spacerPanel,
                         new GridBagConstraints(1, 9, 2, 1, 0.0, 1.0,
                                                GridBagConstraints.
                                                CENTER,
                                                GridBagConstraints.
                                                NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        getContentPane().add(toolBar, BorderLayout.NORTH);
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // Clearing the text after setAction leaves only the icon on the button, while the action
        // keeps its name and tooltip.
        closeButton.setText("");
        toolBar.add(closeButton);
        toolBar.addSeparator();
        changeButton = new JButton();
        changeButton.setAction(changeAction);
        changeButton.setText("");
        toolBar.add(changeButton);
        southPanel = new JPanel();
        // Left empty here and passed to wireWorker.attachDesktop during a change request.
        getContentPane().add(southPanel, BorderLayout.SOUTH);
        southPanel.setLayout(new BorderLayout());
    }

    /**
     * Closes the frame through the normal internal-frame close path, so the closing listener still
     * runs.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            // Icons are loaded only at run time, not inside a GUI builder, while the caption and
            // tooltip are set in both cases.
            if (!java.beans.Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
            }

            putValue(SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            // This fires the closing event; with DO_NOTHING_ON_CLOSE set, internalFrameClosing is
            // what interrupts the worker and disposes the frame.
            doDefaultCloseAction();
        }
    }

    /**
     * Checks the form on the event thread and, if it passes, starts the server-side change through
     * the shared wireWorker.
     */
    private class ChangeAction extends AbstractAction {
        ChangeAction() {
            super(DataModel.getDefault().getCaption("CHANGE"), null);

            if (!java.beans.Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));
            }

            putValue(SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("CHANGE"));
        }

        /**
         * Checks run in order and stop at the first failure, which shows an error dialog using the
         * frame's title and moves focus to the field in question.
         */
        public void actionPerformed(ActionEvent e) {
            String domainId = domainIdField.getText().trim();
            String userNumber = userNumberField.getText().trim();
            // Both passwords are trimmed before being compared, so "abc " and "abc" count as the
            // same entry.
            String newPassword = String.valueOf(newPasswordField.getPassword()).
                                 trim();
            String reinput = String.valueOf(reinputField.getPassword()).trim();

            // The domain id and user number must be non-empty after trimming; the old password
            // field is not read here.
            if (domainId.length() == 0) {
                JOptionPane.showMessageDialog(
                        SysPasswordChangeFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_FIELD_IS_REQUIRED"),
                                             DataModel.getDefault().getCaption(
                        "SYS_DOMAIN.DOMAIN_ID")),
                        title, JOptionPane.ERROR_MESSAGE);
                domainIdField.requestFocusInWindow();
                return;
            }

            if (userNumber.length() == 0) {
                JOptionPane.showMessageDialog(
                        SysPasswordChangeFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_FIELD_IS_REQUIRED"),
                                             DataModel.getDefault().getCaption(
                        "USER.USER_NUM")),
                        title, JOptionPane.ERROR_MESSAGE);
                userNumberField.requestFocusInWindow();
                return;
            }

            // Only equality is tested, so two empty password fields pass this check.
            if (!newPassword.equals(reinput)) {
                JOptionPane.showMessageDialog(
                        SysPasswordChangeFrame.this,
                        bundle.getString(
                                "MSG_PASSWORDS_INPUT_ON_TWO_TIMES_MUST_BE_THE_SAME"),
                        title, JOptionPane.ERROR_MESSAGE);
                newPasswordField.requestFocusInWindow();
                return;
            }

            // The frame title, the value 3, the south panel and the change button are handed to
            // the worker here, before the worker and hook are swapped in.
            wireWorker.attachDesktop(getTitle(), 3,
                                     southPanel,
                                     new Component[] {changeButton});
            // This replaces the default-loading worker and hook set when the frame opened, so
            // every later start of wireWorker runs a change request.
            wireWorker.setWorker(worker);
            wireWorker.setHook(hook);
            wireWorker.start();
        }
    }

    /**
     * Performs the change in two remote calls: resolve the domain id to a unit id, then change the
     * password for that unit and user number.
     */
    private class ChangeWorker implements WireWorker.Worker {
        public Object work() throws Throwable {
            // Each stub is made from a new RMIProxy over the default consumer's session.
            SysUser sysUser =
                    (SysUser)(new RMIProxy(Consumer.getDefaultConsumer()
                                                 .
                                                 getSession())).newStub(SysUser.class);
            SysDomain sysDomain =
                    (SysDomain)(new RMIProxy(Consumer.getDefaultConsumer()
                                                 .
                                                 getSession())).
                    newStub(SysDomain.class);


            // The fields are read again here, so text edited after the checks in ChangeAction is
            // what gets sent.
            String domainId = domainIdField.getText().trim();
            String oldPassword = new String(oldPasswordField.getPassword()).
                                 trim();
            String newPassword = new String(newPasswordField.getPassword()).
                                 trim();
            String userNumber = userNumberField.getText().trim();
            VariantHolder messageHolder = new VariantHolder();
            VariantHolder sysDomainRs = new VariantHolder();
            // The holder is given an empty TransientRecordSet before the call, which get fills
            // with the domain's rows.
            sysDomainRs.value = new TransientRecordSet();

            // A false return means the lookup failed, and the server's message in messageHolder
            // becomes the exception text.
            if (!sysDomain.get(domainId, sysDomainRs, messageHolder)) {
                throw new Exception((String)messageHolder.value);
            }
            RecordSet sysDomainR = (RecordSet) sysDomainRs.value;
            // Only the first record is read; its UNIT_ID together with the user number forms the
            // key passed to changePassword, for example {"ADMIN", 1}.
            BigDecimal unitId = sysDomainR.getRecord(0).getField("UNIT_ID").
                                          getNumber();
            // The same messageHolder is reused; on a false return its message is thrown as a
            // RemoteException.
            if (!sysUser.changePassword(new Object[] {userNumber, unitId},
                                        oldPassword, newPassword, messageHolder)) {
                throw new RemoteException((String)messageHolder.value);
            }

            // There is no result to pass on; a successful return is the only signal the hook
            // needs.
            return null;
        }
    }

    /**
     * Installed with ChangeWorker for each change request; the result it receives is ignored.
     */
    private class ChangeHook implements WireWorker.Hook {
        public void hook(Object result) {
            JOptionPane.showMessageDialog(
                    SysPasswordChangeFrame.this,
                    bundle.getString("MSG_PASSWORD_CHANGED"),
                    getTitle(), JOptionPane.INFORMATION_MESSAGE);

            // All three password fields are cleared after the success message, so the next change
            // starts from empty fields, while the domain and user number stay filled.
            oldPasswordField.setText("");
            newPasswordField.setText("");
            reinputField.setText("");
        }
    }

    /**
     * Opens a SysDomainFrame picker and copies the chosen domain's id into the domain field.
     */
    private class DomainIdButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent actionEvent) {
            RecordSet selectedRecords = null;
            SysDomainFrame sysDomainFrame = new SysDomainFrame();
            // A null result leaves the field unchanged; otherwise only the first selected record's
            // DOMAIN_ID is used.
            if ((selectedRecords = sysDomainFrame.select(SysPasswordChangeFrame.this, null, false, true)) != null) {
                domainIdField.setText(selectedRecords.getRecord(0).getField("DOMAIN_ID").getString());
            }
        }
    }

    /**
     * Ties the wire worker's life to the frame: it is created and started on opening and
     * interrupted on closing.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        @Override
        public void internalFrameOpened(InternalFrameEvent e) {
            // A new worker is made on each opening, so the field is null until this event fires.
            wireWorker = new VisibleWireWorker();
            // The worker does nothing and returns null; the real work is in the hook, which fills
            // the defaults.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    return null;
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    try {
                        loadDefaults(result);
                    } catch (Exception ex) {
                        // Any exception from loadDefaults, including a failed cast of an
                        // environment value, is shown to the user instead of being thrown further.
                        JOptionPane.showMessageDialog(
                                SysPasswordChangeFrame.this,
                                ExceptionFormat.format(ex),
                                getTitle(), JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            wireWorker.start();
        }

        @Override
        public void internalFrameClosed(InternalFrameEvent e) {
            // Disposes the top-level window that holds this frame's toolbar. If the frame has
            // already been removed and there is no ancestor, null fails the instanceof test and
            // nothing happens.
            Container parent = toolBar.getTopLevelAncestor();
            if (parent instanceof Window) {
                ((Window)parent).dispose();
            }
        }

        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            // Interrupting first lets a running change or default load stop before the frame is
            // disposed, and disposing the frame then fires internalFrameClosed.
            wireWorker.interrupt();
            dispose();
        }
    }
}
