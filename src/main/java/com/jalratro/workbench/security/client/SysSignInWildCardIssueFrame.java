/*
 * Shows an internal frame that requests a sign-in wild card for one user of one domain and
 * displays the resulting authorization code. The issue action checks that the domain id and user
 * number fields are filled, then hands IssueWorker and IssueHook to a VisibleWireWorker and starts
 * it. IssueWorker reads the domain's UNIT_ID through a SysDomain stub and passes it with the user
 * number to SysUser.issueWildCard. IssueHook writes its argument into the read-only auth code
 * field, and the copy action puts that text on the clipboard. Closing goes only through the frame
 * listener, which interrupts the worker before disposing the frame.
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

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysSignInWildCardIssueFrame extends FunctionFrame {
  public SysSignInWildCardIssueFrame() {
    this.addInternalFrameListener(new ThisInternalFrameListener());
    this.setBounds(0, 0, 500, 375);
    this.initComponents();
    this.pack();

    // Must run after initComponents, because southPanel and issueButton are created there and
    // handed to attachDesktop.
    wireWorker = new VisibleWireWorker();
    wireWorker.attachDesktop(this.getTitle(), 3,
        southPanel, new Component[] { issueButton });

    // Replacing the documents after initComponents applies the upper-case rule to both fields, and
    // the environment default set below passes through the new document.
    domainIdField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
    userNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));

    // Prefills the domain from the consumer environment, so normally only the user number has to
    // be typed; the opened handler focuses that field.
    domainIdField.setText((String) Consumer.getDefaultConsumer().getEnv(
        "DOMAIN_ID"));
  }

  private void initComponents() {
    getContentPane().setLayout(new BorderLayout());

    this.setMaximizable(true);
    this.setResizable(true);
    this.setIconifiable(true);
    this.setClosable(true);
    // With DO_NOTHING_ON_CLOSE, the closing handler in ThisInternalFrameListener does all the
    // cleanup and disposal, including for the close button, which calls doDefaultCloseAction.
    this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);

    // Inserts the SIGN_IN_WILD_CARD caption into the ISSUE_FOR pattern; the resulting title also
    // labels the validation dialogs and is passed to the wire worker.
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("ISSUE_FOR"),
        DataModel.getDefault().getCaption("SIGN_IN_WILD_CARD")));

    contentPanel = new JPanel();
    contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout gridBagLayout = new GridBagLayout();
    // Rows 1, 3 and 5 are 5-pixel gaps between the components in rows 0, 2 and 4, and columns 0
    // and 3 are 5-pixel side margins around the label column 1 and field column 2.
    gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
    gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    contentPanel.setLayout(gridBagLayout);
    getContentPane().add(this.contentPanel);

    domainIdLabel = new JLabel();
    domainIdLabel.setText(DataModel.getDefault().getLabel("SYS_DOMAIN.DOMAIN_ID"));
    this.contentPanel.add(domainIdLabel, new GridBagConstraints(1, 0, 1, 1,
        0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    domainIdPanel = new JPanel();
    domainIdPanel.setLayout(new BorderLayout());
    // Only this cell has weightx 1.0, so column 2 takes all extra horizontal space and the other
    // fields, which fill horizontally, widen with it.
    this.contentPanel.add(domainIdPanel, new GridBagConstraints(2, 0, 1, 1,
        1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    domainIdField = new JTextField();
    domainIdPanel.add(domainIdField);

    findButton = new JButton();
    findButton.addActionListener(new DomainIdButtonActionListener());
    findButton.setMargin(new Insets(0, 0, 0, 0));
    findButton
        .setIcon(new ImageIcon(
            getClass()
                .getClassLoader()
                .getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
    domainIdPanel.add(findButton, BorderLayout.EAST);

    userNumLabel = new JLabel();
    userNumLabel.setText(DataModel.getDefault().getLabel("USER.USER_NUM"));
    this.contentPanel.add(userNumLabel, new GridBagConstraints(1, 2, 1, 1,
        0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    userNumField = new JTextField();
    // Thirty columns set the preferred width of column 2 and so the packed width of the frame.
    userNumField.setColumns(30);
    this.contentPanel.add(userNumField, new GridBagConstraints(2, 2, 1, 1,
        0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    authCodeLabel = new JLabel();
    authCodeLabel.setText(DataModel.getDefault().getLabel("AUTH_CODE"));
    this.contentPanel.add(authCodeLabel, new GridBagConstraints(1, 4, 1, 1,
        0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    authCodeField = new JTextField();
    // Read-only because only IssueHook fills it, with the server's result.
    authCodeField.setEditable(false);
    this.contentPanel.add(authCodeField, new GridBagConstraints(2, 4, 1, 1,
        0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    spacerPanel = new JPanel();
    spacerPanel.setPreferredSize(new Dimension(0, (int) userNumLabel
        .getPreferredSize().getWidth()));
    // weighty 1.0 makes this row absorb extra vertical space, keeping the three rows pinned to the
    // top when the frame is resized.
    this.contentPanel.add(spacerPanel, new GridBagConstraints(1, 5, 2, 1, 0.0D,
        1.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));

    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(this.toolBar, BorderLayout.NORTH);

    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Clearing the text after setAction leaves an icon-only toolbar button, while the action's
    // SHORT_DESCRIPTION still supplies the tooltip.
    closeButton.setText("");
    this.toolBar.add(closeButton);

    this.toolBar.addSeparator();

    issueButton = new JButton();
    issueButton.setAction(issueAction);
    issueButton.setText("");
    this.toolBar.add(issueButton);

    this.toolBar.addSeparator();

    copyButton = new JButton();
    copyButton.setAction(copyAction);
    copyButton.setText("");
    this.toolBar.add(copyButton);

    southPanel = new JPanel();
    getContentPane().add(this.southPanel, BorderLayout.SOUTH);
    southPanel.setLayout(new BorderLayout());
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    public void internalFrameClosed(InternalFrameEvent e) {
      // When the frame sits inside its own Window, that window is disposed too; for any other
      // ancestor, including none, instanceof is false and nothing happens.
      Container container = toolBar.getTopLevelAncestor();

      if (container instanceof Window) {
        ((Window) container).dispose();
      }
    }

    public void internalFrameClosing(InternalFrameEvent e) {
      // Stops any running issue request before disposing, since DO_NOTHING_ON_CLOSE means no other
      // code disposes the frame on close.
      wireWorker.interrupt();
      SysSignInWildCardIssueFrame.this.dispose();
    }

    public void internalFrameOpened(InternalFrameEvent e) {
      // Deferred with invokeLater so the focus request runs after the open event finishes.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          userNumField.requestFocusInWindow();
        }
      });
    }
  }

  private class DomainIdButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // A null result means no domain was chosen and the field is left unchanged; otherwise only
      // the first record's DOMAIN_ID is used.
      RecordSet rs = new SysDomainFrame().select(SysSignInWildCardIssueFrame.this, null,
          false, true);

      if (rs != null) {
        domainIdField.setText(rs.getRecord(0).getField("DOMAIN_ID").getString());
      }
    }
  }

  /**
   * Called through the wire worker, so both remote calls run in the worker, not in the action
   * handler; the value returned is the issued code that IssueHook shows.
   */
  private class IssueWorker implements WireWorker.Worker {
    public Object work() throws Throwable {
      SysUser su = (SysUser) (new RMIProxy(Consumer.getDefaultConsumer()
          .getSession())).newStub(SysUser.class);
      SysDomain sd = (SysDomain) (new RMIProxy(
          Consumer.getDefaultConsumer().getSession()))
          .newStub(SysDomain.class);
      String domainId = domainIdField.getText().trim();
      String userNum = userNumField.getText().trim();

      VariantHolder vh0 = new VariantHolder();
      VariantHolder vh1 = new VariantHolder();
      // sd.get receives an empty TransientRecordSet in vh1, and the domain record is read back
      // from vh1.value as a RecordSet; on failure vh0.value carries the message text.
      vh1.value = new TransientRecordSet();

      if (!sd.get(domainId, vh1, vh0)) {
        throw new Exception((String) vh0.value);
      }

      // Uses the first record only, so the lookup is expected to return the domain's single row.
      BigDecimal unitId = ((RecordSet) vh1.value).getRecord(0).getField(
          "UNIT_ID").getNumber();

      // A fresh holder, so the output of issueWildCard is not mixed with the domain record set
      // still held by the old vh1.
      vh1 = new VariantHolder();

      // The arguments are passed positionally as user number then unit id; a false result turns
      // the message in vh0 into a RemoteException.
      if (!su.issueWildCard(new Object[] { userNum, unitId }, vh1, vh0)) {
        throw new RemoteException((String) vh0.value);
      }

      return vh1.value;
    }
  }

  /**
   * Casts its argument to String, which relies on issueWildCard placing a String in vh1.value.
   */
  private class IssueHook implements WireWorker.Hook {
    public void hook(Object obj) {
      authCodeField.setText((String) obj);
    }
  }

  private class IssueAction extends AbstractAction {
    IssueAction() {
      super(DataModel.getDefault().getCaption("ISSUE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/run.png")));
      }

      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("ISSUE"));
    }

    /**
     * Both values are trimmed, so whitespace-only input counts as empty; the domain is checked
     * first, and only the first empty field is reported and focused.
     */
    public void actionPerformed(ActionEvent e) {
      String domainId = domainIdField.getText().trim();
      String userNum = userNumField.getText().trim();

      if (domainId.length() == 0) {
        JOptionPane.showMessageDialog(SysSignInWildCardIssueFrame.this,
            MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
                .getCaption("SYS_DOMAIN.DOMAIN_ID")), title,
            JOptionPane.ERROR_MESSAGE);
        domainIdField.requestFocusInWindow();

        // Returning here means no request starts while a required field is empty.
        return;
      }

      if (userNum.length() == 0) {
        JOptionPane.showMessageDialog(SysSignInWildCardIssueFrame.this,
            MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
                .getCaption("USER.USER_NUM")), title,
            JOptionPane.ERROR_MESSAGE);
        userNumField.requestFocusInWindow();

        return;
      }

      // Worker and hook are set again on every press, right before start, so each issue runs this
      // frame's worker and hook.
      wireWorker.setWorker(issueWorker);
      wireWorker.setHook(issueHook);
      wireWorker.start();
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/close.png")));
      }

      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Fires the normal closing sequence, so the listener interrupts the worker and disposes the
      // frame.
      doDefaultCloseAction();
    }
  }

  private class CopyAction extends AbstractAction {
    CopyAction() {
      super(DataModel.getDefault().getCaption("COPY"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/copy.png")));
      }

      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("COPY"));
    }

    public void actionPerformed(ActionEvent e) {
      // JTextComponent.copy copies only the current selection, so the whole code is selected
      // first; an empty field copies nothing.
      authCodeField.selectAll();
      authCodeField.copy();
    }
  }

  private JPanel spacerPanel;
  private JPanel southPanel;
  private JTextField authCodeField;
  private JLabel authCodeLabel;
  private JTextField userNumField;
  private JLabel userNumLabel;
  private JLabel domainIdLabel;
  private JPanel contentPanel;
  private JButton issueButton;
  private JButton closeButton;
  private JToolBar toolBar;
  private JPanel domainIdPanel;
  private JButton findButton;
  private JTextField domainIdField;
  private JButton copyButton;
  private VisibleWireWorker wireWorker;
  /**
   * Field initializers run before the constructor body, so these helpers and actions already exist
   * when initComponents binds the toolbar buttons to them.
   */
  private IssueWorker issueWorker = new IssueWorker();
  private IssueHook issueHook = new IssueHook();
  private IssueAction issueAction = new IssueAction();
  private CopyAction copyAction = new CopyAction();
  private CloseAction closeAction = new CloseAction();
}
