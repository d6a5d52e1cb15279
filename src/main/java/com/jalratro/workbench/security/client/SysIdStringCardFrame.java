/*
 * Builds a desktop internal frame where a domain ID and a user number are typed in, then sent to
 * remote SysDomain and SysUser services from three toolbar actions. Each action checks that both
 * fields are filled, then gives the shared VisibleWireWorker a job. The job looks up the domain,
 * works out a unit ID and calls one SysUser method with the pair [userNum, unitId]. All jobs share
 * that one wireWorker, and each action replaces its worker and hook before calling start(). The
 * worker must first be attached to the desktop, which happens once, when the frame opens, through
 * a job that does nothing.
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

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 身份标识卡
 * 
 */
public class SysIdStringCardFrame extends FunctionFrame {

    private JButton closeButton;

    private JButton generateButton;

    private JButton abolishButton;

    private JButton magnetizeButton;

    private JLabel domainIdLabel;

    private JTextField domainIdField;

    private JLabel userNumLabel;

    private JTextField userNumField;

    private JPanel contentPanel;

    private JPanel spacerPanel;

    private JPanel centerPanel;

    private JToolBar toolBar;

    private JPanel domainIdPanel;

    private JButton findButton;

    /**
     * True until the first hook set in internalFrameOpened runs, so attaching the worker to the
     * desktop happens only once, even if the opened event is delivered again.
     */
    private boolean attachPending = true;

    /**
     * One worker serves every job of this frame, so whichever action calls setWorker and setHook
     * last decides what the next start() runs and what runs after it.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    private CloseAction closeAction = new CloseAction();

    private GenerateAction generateAction = new GenerateAction();

    private AbolishAction abolishAction = new AbolishAction();

    private MagnetizeAction magnetizeAction = new MagnetizeAction();

    /**
     * Builds the Swing tree, sizes the frame, then puts upper-case documents on both text fields
     * and fills the domain field from the consumer's DOMAIN_ID environment value.
     */
    public SysIdStringCardFrame() {
        super();

        try {
            buildComponents();
        } catch (Exception ex) {
            // A failure while building is only printed and construction goes on, so the lines
            // below still expect both text fields to exist.
            ex.printStackTrace();
        }

        // pack() runs before the documents are swapped, so the preferred size comes from the
        // 30-column domain field and not from any text.
        pack();

        // setDocument replaces the field's model, which throws away any text already in it, so the
        // default domain ID can only be set after both documents are in place.
        domainIdField.setDocument(
                new DBPlainDocument(CharacterCase.upperCase, -1));
        userNumField.setDocument(
                new DBPlainDocument(CharacterCase.upperCase, -1));

        // The DOMAIN_ID environment value is cast to String; if it is null the domain field starts
        // empty and the actions will ask for it.
        domainIdField.setText(
                (String) Consumer.getDefaultConsumer().getEnv("DOMAIN_ID"));
    }

    /**
     * Lays out the toolbar at NORTH, the empty centerPanel at CENTER and the content panel with
     * its labels and fields. centerPanel and the toolbar are later handed to
     * wireWorker.attachDesktop.
     */
    private void buildComponents() throws Exception {
        this.setClosable(true);
        // Closing is not left to Swing: doDefaultCloseAction only fires the closing event, and
        // ThisInternalFrameListener.internalFrameClosing disposes the frame.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setIconifiable(true);
        this.setResizable(true);
        this.setMaximizable(true);
        this.setTitle(DataModel.getDefault().getCaption("ID_STRING_CARD"));
        this.addInternalFrameListener(new ThisInternalFrameListener());

        centerPanel = new JPanel();
        this.getContentPane().add(centerPanel, BorderLayout.CENTER);

        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        this.getContentPane().add(toolBar, BorderLayout.NORTH);

        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // The button's text is cleared after setAction, because setAction copies the action's name
        // into the text; this leaves an icon-only button whose tooltip comes from
        // SHORT_DESCRIPTION.
        closeButton.setText("");
        toolBar.add(closeButton);

        toolBar.addSeparator();

        generateButton = new JButton();
        generateButton.setAction(generateAction);
        generateButton.setText("");
        toolBar.add(generateButton);

        abolishButton = new JButton();
        abolishButton.setAction(abolishAction);
        abolishButton.setText("");
        toolBar.add(abolishButton);

        toolBar.addSeparator();

        magnetizeButton = new JButton();
        magnetizeButton.setAction(magnetizeAction);
        magnetizeButton.setText("");
        toolBar.add(magnetizeButton);

        {
            contentPanel = new JPanel();
            contentPanel.setBorder(new TitledBorder(null,
                    DataModel.getDefault().getCaption("CONTENT"),
                    TitledBorder.DEFAULT_JUSTIFICATION,
                    TitledBorder.DEFAULT_POSITION, null, null));
            GridBagLayout layout = new GridBagLayout();
            // Rows 0 and 2 hold the domain and user-number lines, rows 1 and 3 are 5-pixel gaps,
            // and row 4 holds the spacer that absorbs extra height.
            layout.rowHeights = new int[] {
                    0, 5, 0, 5, 5 };
            // Columns 0 and 3 are 5-pixel margins, column 1 holds the labels and column 2 holds
            // the fields; only the domain panel has weightx 1, so column 2 takes any extra width.
            layout.columnWidths = new int[] {
                    5, 0, 0, 5 };

            contentPanel.setLayout(layout);
            this.getContentPane().add(contentPanel);
            {
                domainIdLabel = new JLabel();
                domainIdLabel.setText(
                        DataModel.getDefault().getLabel("SYS_DOMAIN.DOMAIN_ID"));
                contentPanel.add(domainIdLabel,
                        new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                domainIdPanel = new JPanel();
                contentPanel.add(domainIdPanel,
                        new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                {
                    // The domain field fills the panel's center and the find button sits to its
                    // east, so the button keeps its icon width while the field stretches.
                    domainIdPanel.setLayout(new BorderLayout(0, 0));
                    {
                        domainIdField = new JTextField();
                        domainIdPanel.add(domainIdField);
                        domainIdField.setColumns(30);
                    }

                    {
                        findButton = new JButton();
                        findButton.addActionListener(new DomainIdButtonActionListener());
                        findButton.setMargin(new Insets(0, 0, 0, 0));
                        // getResource returns null if the image is missing from the classpath, and
                        // ImageIcon(URL) then throws, which would abort buildComponents.
                        findButton.setIcon(new ImageIcon(getClass().getClassLoader()
                                .getResource("com/jalratro/workbench/resources/"
                                        + "buttons/find.png")));
                        domainIdPanel.add(findButton, BorderLayout.EAST);
                    }
                }
            }

            {
                userNumLabel = new JLabel();
                userNumLabel.setText(DataModel.getDefault().getLabel("USER.USER_NUM"));
                contentPanel.add(userNumLabel,
                        new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                userNumField = new JTextField();
                contentPanel.add(userNumField,
                        new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                spacerPanel = new JPanel();
                // The spacer's preferred height is taken from the user-number label's preferred
                // width. For example, a label 80 pixels wide gives an 80-pixel-high spacer, and
                // weighty 1 then lets it grow further.
                spacerPanel.setPreferredSize(new Dimension(0, (int) userNumLabel
                        .getPreferredSize().getWidth()));
                spacerPanel.setLayout(new BorderLayout());
                contentPanel.add(spacerPanel,
                        new GridBagConstraints(2, 4, 1, 1, 0, 1, GridBagConstraints.CENTER,
                                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            }
        }
    }

    /**
     * Toolbar action that closes the frame. Its icon is loaded only outside design time, while its
     * tooltip always uses the CLOSE caption.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(
                        getClass().getClassLoader().getResource("com/"
                                + "jalratro/workbench/resources/buttons/close.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLOSE"));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Fires INTERNAL_FRAME_CLOSING; since the default close operation is
            // DO_NOTHING_ON_CLOSE, the frame closes only because the listener calls dispose().
            doDefaultCloseAction();
        }
    }

    /**
     * Toolbar action that checks both fields and then runs a remote job ending in
     * SysUser.generateIdStringCard.
     */
    private class GenerateAction extends AbstractAction {
        GenerateAction() {
            super(DataModel.getDefault().getCaption("GENERATE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(
                        getClass().getClassLoader().getResource("com/"
                                + "jalratro/workbench/resources/buttons/generate.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("GENERATE"));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // OWNER_ID is read on the event thread and captured as final, so the worker can use it
            // as the fallback unit ID.
            final BigDecimal ownerId =
                    (BigDecimal) Consumer.getDefaultConsumer()
                            .getEnv("OWNER_ID");
            final String domainId = SysIdStringCardFrame.this.domainIdField
                    .getText().trim();
            final String userNum = SysIdStringCardFrame.this.userNumField.getText().trim();

            // The domain field is checked before the user number, so when both are blank only the
            // domain error is shown and the domain field gets focus.
            if (domainId.length() == 0) {
                JOptionPane.showMessageDialog(SysIdStringCardFrame.this,
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption("SYS_DOMAIN.DOMAIN_ID")),
                        SysIdStringCardFrame.this.title,
                        JOptionPane.ERROR_MESSAGE);
                SysIdStringCardFrame.this.domainIdField.requestFocusInWindow();
                return;
            }

            if (userNum.length() == 0) {
                JOptionPane.showMessageDialog(
                        SysIdStringCardFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption("USER.USER_NUM")),
                        SysIdStringCardFrame.this.title,
                        JOptionPane.ERROR_MESSAGE);
                SysIdStringCardFrame.this.userNumField.requestFocusInWindow();
                return;
            }

            // The fields are read again inside the job, trimmed as in the checks above; the job
            // uses these values, not the ones captured before it.
            SysIdStringCardFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
                    SysDomain domain = (SysDomain) proxy
                            .newStub(SysDomain.class);
                    VariantHolder resultHolder = new VariantHolder();

                    resultHolder.value = new TransientRecordSet();

                    VariantHolder messageHolder = new VariantHolder();

                    String domainId = SysIdStringCardFrame.this.domainIdField
                            .getText().trim();
                    String userNum = SysIdStringCardFrame.this.userNumField.getText().trim();

                    // A false return means the lookup failed; the text in messageHolder becomes
                    // the exception message, and the job stops before any SysUser call.
                    if (!domain.get(domainId, resultHolder, messageHolder)) {
                        throw new Exception(
                                (String) messageHolder.value);
                    }

                    RecordSet resultRs =
                            (RecordSet) resultHolder.value;

                    // The unit ID comes from the first UNIT_ID in the domain lookup. With zero
                    // records it stays OWNER_ID; with two records the first one wins and the
                    // second is ignored.
                    BigDecimal unitId = ownerId;

                    if (resultRs.recordCount() > 0) {
                        unitId = resultRs.getRecord(0).getField("UNIT_ID").getNumber();
                    }

                    // Every SysUser call in this frame gets the same two-element array: index 0 is
                    // the trimmed user number, index 1 is the unit ID as a BigDecimal.
                    Object[] params = {
                            userNum,
                            unitId };

                    // A fresh holder is used for the SysUser call, while messageHolder is reused,
                    // so a failure message from this call replaces the one left by the domain
                    // lookup.
                    resultHolder = new VariantHolder();

                    // A new proxy and stub are created for SysUser on the same default consumer
                    // session used for the domain lookup.
                    proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());

                    SysUser user = (SysUser) proxy
                            .newStub(SysUser.class);

                    if (!user.generateIdStringCard(params, resultHolder, messageHolder)) {
                        throw new Exception((String) messageHolder.value);
                    }

                    // The returned result holder is never read; the job returns null, so the
                    // hook's result argument carries nothing.
                    return null;
                }
            });

            SysIdStringCardFrame.this.wireWorker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object result) {
                    // The hook shows the MSG_DONE sentence and puts focus back on the domain
                    // field, ready for the next entry.
                    JOptionPane.showMessageDialog(
                            SysIdStringCardFrame.this,
                            DataModel.getDefault().getSentence("MSG_DONE"),
                            SysIdStringCardFrame.this.getTitle(),
                            JOptionPane.INFORMATION_MESSAGE);

                    SysIdStringCardFrame.this.domainIdField.requestFocusInWindow();
                    // This hook removes itself, so a later start() with no new hook set would not
                    // show MSG_DONE again.
                    SysIdStringCardFrame.this.wireWorker.setHook(null);
                }
            });

            SysIdStringCardFrame.this.wireWorker.start();
        }
    }

    /**
     * Toolbar action that checks both fields, asks for confirmation and then runs a remote job
     * ending in SysUser.abolishIdStringCard.
     */
    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(
                        getClass().getClassLoader().getResource("com/"
                                + "jalratro/workbench/resources/buttons/abolish.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("ABOLISH"));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            final BigDecimal ownerId =
                    (BigDecimal) Consumer.getDefaultConsumer()
                            .getEnv("OWNER_ID");
            final String domainId = SysIdStringCardFrame.this.domainIdField
                    .getText().trim();
            final String userNum = SysIdStringCardFrame.this.userNumField.getText().trim();

            if (domainId.length() == 0) {
                JOptionPane.showMessageDialog(SysIdStringCardFrame.this,
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption("SYS_DOMAIN.DOMAIN_ID")),
                        SysIdStringCardFrame.this.title,
                        JOptionPane.ERROR_MESSAGE);
                SysIdStringCardFrame.this.domainIdField.requestFocusInWindow();
                return;
            }

            if (userNum.length() == 0) {
                JOptionPane.showMessageDialog(
                        SysIdStringCardFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption("USER.USER_NUM")),
                        SysIdStringCardFrame.this.title,
                        JOptionPane.ERROR_MESSAGE);
                SysIdStringCardFrame.this.userNumField.requestFocusInWindow();
                return;
            }

            // Any answer other than OK_OPTION, including closing the dialog, ends the action
            // before the worker is touched, so the previous worker and hook stay in place.
            if (JOptionPane.showConfirmDialog(SysIdStringCardFrame.this,
                    MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                            DataModel.getDefault().getCaption("ID_STRING_CARD")),
                    SysIdStringCardFrame.this.getTitle(),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }

            SysIdStringCardFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
                    SysDomain domain = (SysDomain) proxy
                            .newStub(SysDomain.class);
                    VariantHolder resultHolder = new VariantHolder();

                    resultHolder.value = new TransientRecordSet();

                    VariantHolder messageHolder = new VariantHolder();

                    String domainId = SysIdStringCardFrame.this.domainIdField
                            .getText().trim();
                    String userNum = SysIdStringCardFrame.this.userNumField.getText().trim();

                    // As in the generate job, a failed domain lookup throws with the server's
                    // message and nothing is abolished.
                    if (!domain.get(domainId, resultHolder, messageHolder)) {
                        throw new Exception(
                                (String) messageHolder.value);
                    }

                    RecordSet resultRs =
                            (RecordSet) resultHolder.value;

                    BigDecimal unitId = ownerId;

                    if (resultRs.recordCount() > 0) {
                        unitId = resultRs.getRecord(0).getField("UNIT_ID").getNumber();
                    }

                    Object[] params = {
                            userNum,
                            unitId };

                    proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());

                    SysUser user = (SysUser) proxy
                            .newStub(SysUser.class);

                    // The abolish call takes only the parameter array and the message holder, so
                    // it has no result to read back.
                    if (!user.abolishIdStringCard(params, messageHolder)) {
                        throw new Exception((String) messageHolder.value);
                    }

                    return null;
                }
            });

            // Unlike the generate hook, this hook stays registered on wireWorker after it runs
            // until another action replaces it.
            SysIdStringCardFrame.this.wireWorker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object result) {
                    JOptionPane.showMessageDialog(
                            SysIdStringCardFrame.this,
                            DataModel.getDefault().getSentence("MSG_DONE"),
                            SysIdStringCardFrame.this.getTitle(),
                            JOptionPane.INFORMATION_MESSAGE);

                    SysIdStringCardFrame.this.domainIdField.requestFocusInWindow();
                }
            });

            SysIdStringCardFrame.this.wireWorker.start();
        }
    }

    /**
     * Toolbar action that checks both fields and then runs a remote job that resolves the unit ID
     * and calls SysUser.get with the same [userNum, unitId] array.
     */
    private class MagnetizeAction extends AbstractAction {
        MagnetizeAction() {
            super(DataModel.getDefault().getCaption("MAGNETIZE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(
                        getClass().getClassLoader().getResource("com/"
                                + "jalratro/workbench/resources/buttons/write.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("MAGNETIZE"));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            final BigDecimal ownerId =
                    (BigDecimal) Consumer.getDefaultConsumer()
                            .getEnv("OWNER_ID");
            final String domainId = SysIdStringCardFrame.this.domainIdField
                    .getText().trim();
            final String userNum = SysIdStringCardFrame.this.userNumField.getText().trim();

            if (domainId.length() == 0) {
                JOptionPane.showMessageDialog(SysIdStringCardFrame.this,
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption("SYS_DOMAIN.DOMAIN_ID")),
                        SysIdStringCardFrame.this.title,
                        JOptionPane.ERROR_MESSAGE);
                SysIdStringCardFrame.this.domainIdField.requestFocusInWindow();
                return;
            }

            if (userNum.length() == 0) {
                JOptionPane.showMessageDialog(
                        SysIdStringCardFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption("USER.USER_NUM")),
                        SysIdStringCardFrame.this.title,
                        JOptionPane.ERROR_MESSAGE);
                SysIdStringCardFrame.this.userNumField.requestFocusInWindow();
                return;
            }

            SysIdStringCardFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    // Here the holders are created before the proxy, but the calls run in the same
                    // order as in the other actions: domain lookup first, then the SysUser call.
                    VariantHolder resultHolder = new VariantHolder();

                    resultHolder.value = new TransientRecordSet();

                    VariantHolder messageHolder = new VariantHolder();

                    String domainId = SysIdStringCardFrame.this.domainIdField
                            .getText().trim();
                    String userNum = SysIdStringCardFrame.this.userNumField.getText().trim();

                    RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
                    SysDomain domain = (SysDomain) proxy
                            .newStub(SysDomain.class);

                    if (!domain.get(domainId, resultHolder, messageHolder)) {
                        throw new Exception(
                                (String) messageHolder.value);
                    }

                    RecordSet resultRs =
                            (RecordSet) resultHolder.value;

                    BigDecimal unitId = ownerId;

                    if (resultRs.recordCount() > 0) {
                        unitId = resultRs.getRecord(0).getField("UNIT_ID").getNumber();
                    }

                    Object[] params = {
                            userNum,
                            unitId };

                    resultHolder = new VariantHolder();
                    proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());

                    SysUser user = (SysUser) proxy
                            .newStub(SysUser.class);

                    // The record set filled in by this call is not read; success is judged only by
                    // the boolean result, and false throws with the server's message.
                    if (!user.get(params, resultHolder,
                            messageHolder)) {
                        throw new Exception((String) messageHolder.value);
                    }

                    return null;
                }
            });

            SysIdStringCardFrame.this.wireWorker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object result) {
                    JOptionPane.showMessageDialog(
                            SysIdStringCardFrame.this,
                            DataModel.getDefault().getSentence("MSG_DONE"),
                            SysIdStringCardFrame.this.getTitle(),
                            JOptionPane.INFORMATION_MESSAGE);

                    SysIdStringCardFrame.this.domainIdField.requestFocusInWindow();
                }
            });

            SysIdStringCardFrame.this.wireWorker.start();
        }
    }

    /**
     * Handles the frame's lifecycle: attaching the worker once on open, disposing on closing, and
     * cleaning up a floating toolbar window once closed.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        ThisInternalFrameListener() {
        }

        @Override
        public void internalFrameOpened(InternalFrameEvent ife) {
            // After the attach hook has run, attachPending is false and a repeated opened event is
            // ignored here.
            if (!attachPending) {
                return;
            }

            // The worker is attached with the frame title, centerPanel and an array holding the
            // toolbar and the content panel.
            wireWorker.attachDesktop(getTitle(),
                    3, centerPanel,
                    new Component[] {
                            toolBar,
                            contentPanel });

            // The first job does nothing and returns null; it exists so the hook below runs
            // through the worker once attachment is done.
            wireWorker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    return null;
                }
            });

            // The hook clears the hook, corrector and resumer, marks attachment as done and puts
            // focus on the user-number field, since the domain field is already filled from the
            // environment.
            wireWorker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object result) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    attachPending = false;
                    userNumField.requestFocusInWindow();
                }
            });

            wireWorker.start();
        }

        @Override
        public void internalFrameClosing(InternalFrameEvent ife) {
            // Closing is always accepted; there is no prompt, even while a job may still be
            // running on wireWorker.
            dispose();
        }

        @Override
        public void internalFrameClosed(InternalFrameEvent ife) {
            // A toolbar dragged off into a floating window has that window as its top-level
            // ancestor, and disposing it stops the floating window from outliving the frame.
            Container c = toolBar.getTopLevelAncestor();

            if (c instanceof Window) {
                ((Window) c).dispose();
            }
        }
    }

    /**
     * Opens a SysDomainFrame picker and copies the chosen domain's ID into the domain field.
     */
    private class DomainIdButtonActionListener implements ActionListener {
        DomainIdButtonActionListener() {
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            SysDomainFrame sysDomainFrame = new SysDomainFrame();
            RecordSet selectedRs;

            // select returns null when nothing is picked, and the field then keeps its text;
            // otherwise only the first record's DOMAIN_ID is used, even if more records come back.
            if ((selectedRs = sysDomainFrame.select(
                    SysIdStringCardFrame.this, null, false, true)) != null) {
                SysIdStringCardFrame.this.domainIdField
                        .setText(selectedRs.getRecord(0).getField("DOMAIN_ID")
                                .getString());
            }
        }
    }
}
