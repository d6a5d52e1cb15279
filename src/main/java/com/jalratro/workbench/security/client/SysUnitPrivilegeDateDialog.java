/*
 * Shows and edits the privilege date formula of one unit in a modal dialog, using remote stubs
 * built on the default consumer session. Opening the window calls loadData, whose background
 * worker fetches the unit record and the two privilege flags. Its hook fills the read-only code
 * and name fields and then clicks Refresh, which fetches the current formula through SysUnitPa.
 * Edits set the modified flag, which drives the toolbar state through updateControls. Save trims
 * the text and writes it back, and closing asks for confirmation while an edit is pending.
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
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.security.intf.SysUnitPa;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

/**
 * A single VisibleWireWorker runs every remote call, so loading, refreshing and saving share its
 * worker and hook slots. savedFormula holds the last value read or written, and Cancel restores
 * the field from it.
 */
public class SysUnitPrivilegeDateDialog extends JDialog {
  private JPanel bodyPanel;
  private JPanel contentPanel;
  private JToolBar toolBar;
  private JButton saveButton;
  private JButton refreshButton;
  private JButton closeButton;
  private JButton cancelButton;
  private JPanel infoPanel;
  private JPanel spacerPanel;
  private JPanel padPanel;
  private JTextField unitNameField;
  private JLabel domainNameLabel;
  private JTextField domainCodeField;
  private JLabel domainCodeLabel;
  private JTextField dateFormulaField;
  private JLabel dateFormulaLabel;
  private JPanel southPanel;

  private VisibleWireWorker worker = new VisibleWireWorker();
  private BigDecimal unitId = null;
  private String savedFormula = null;
  private boolean modified = false;
  /**
   * Stays true until the first load hook runs, so loadData runs its fetch only once.
   */
  private boolean pendingLoad = true;
  private boolean canView;
  private boolean canModify;

  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();
  private SaveAction saveAction = new SaveAction();
  private CancelAction cancelAction = new CancelAction();

  /**
   * Walks up from the given component to the nearest Frame or JDialog ancestor and builds the
   * dialog on it. If there is no such ancestor, it shows nothing and returns. Because the dialog
   * is modal, setVisible blocks until it is disposed.
   */
  public static void execute(Component parent, BigDecimal unitId) {
    // Find valid parent
    Component dialogParent = parent;

    while (dialogParent != null && !(dialogParent instanceof Frame) &&
           !(dialogParent instanceof JDialog)) {
      dialogParent = dialogParent.getParent();
    }

    SysUnitPrivilegeDateDialog dialog = null;

    if (dialogParent != null) {
      if (dialogParent instanceof Frame) {
        dialog =
            new SysUnitPrivilegeDateDialog((Frame)dialogParent, unitId);
      }
      else if (dialogParent instanceof JDialog) {
        dialog =
            new SysUnitPrivilegeDateDialog((Dialog)dialogParent, unitId);
      }
    }

    if (dialog == null) {
      return;
    }

    // The dialog is centred on the original component, not on the owner that was found.
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
  }

  public SysUnitPrivilegeDateDialog(Dialog parent, BigDecimal unitId) {
    super(parent);
    this.unitId = unitId;
    this.initDialog();
  }

  public SysUnitPrivilegeDateDialog(Frame parent, BigDecimal unitId) {
    super(parent);
    this.unitId = unitId;
    this.initDialog();
  }

  /**
   * Every change of the flag goes through here so the actions and field editability follow it at
   * once.
   */
  private void setModified(boolean modified) {
    this.modified = modified;
    this.updateControls();
  }

  private boolean isModified() {
    return this.modified;
  }

  /**
   * Runs inside the load worker, off the event thread, and fills canView and canModify for the
   * later hook and updateControls. The two checks share one message holder, so the second check's
   * message is the one left in it.
   */
  private void loadPrivileges() throws Exception {
    VariantHolder message = new VariantHolder();
    canView = SysUserPaHelper.validate(null,
                                   "SYS_UNIT_DATE_RANGE_VIEW",
                                   Global.UNKNOWN_ID,
                                   message);

    canModify = SysUserPaHelper.validate(null,
                                     "SYS_UNIT_DATE_RANGE_MODIFY",
                                     Global.UNKNOWN_ID,
                                     message);
  }

  /**
   * Any exception from building the UI is printed and construction continues, so pack and the
   * steps after it still run.
   */
  private void initDialog() {
    try {
      this.buildUi();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    this.pack();
    // Replacing the document after buildUi makes the formula field convert typed text to upper
    // case. The key listener stays attached because it is registered on the field, not on the
    // document.
    dateFormulaField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));

    HelpManager.getDefault().registerHelpKey(this.getRootPane(),
        this.getClass().getName());

    // Hands the worker the dialog title, the south panel and the toolbar and body components it
    // works with while a call runs.
    this.worker.attachDesktop(this.getTitle(), 3,
                              this.southPanel,
                              new Component[] {this.toolBar, this.bodyPanel});
  }

  /**
   * Asks only while an edit is pending, and otherwise interrupts any running call and disposes at
   * once.
   */
  private void confirmClose() {
    if (this.isModified()){
    // 0: save and close, 1: close without saving, 2: stay
    switch (JOptionPane.showConfirmDialog(this,
        DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
        this.getTitle(),
        JOptionPane.YES_NO_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE)) {
    case JOptionPane.YES_OPTION:
      // For Yes, the dialog closes only after the save. The cleaner removes itself and disposes
      // only if modified is false by then, which the save hook sets. A save that leaves the flag
      // set keeps the dialog open with the edit.
      this.worker.setCleaner(new WireWorker.Cleaner() {
        public void clean() {
          SysUnitPrivilegeDateDialog.this.worker.setCleaner(null);
          if (!SysUnitPrivilegeDateDialog.this.modified) {
            SysUnitPrivilegeDateDialog.this.dispose();
          }
        }
      });
      // The save action is fired directly instead of calling saveFormula, so the path is the same
      // as the toolbar button.
      this.saveAction.actionPerformed(new ActionEvent(this.saveAction,
          0,
          (String) this.saveAction.getValue(Action.ACTION_COMMAND_KEY)));
      break;
    case JOptionPane.NO_OPTION:
      this.worker.interrupt();
      this.dispose();
      break;
    // Any other result, such as dismissing the prompt, stays like Cancel.
    case JOptionPane.CANCEL_OPTION:
    default:
      break;
    }
    }else{
        this.worker.interrupt();
        this.dispose();
        }
  }

  /**
   * Runs from windowOpened. The worker fetches the unit through SysDomain.get into a
   * TransientRecordSet, loads the privileges, and returns the record sets as a one-element array
   * for the hook.
   */
  private void loadData() {
    if (!this.pendingLoad) {
      return;
    }

    this.worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        RecordSet[] rss;

        rss = new RecordSet[1];

        BigDecimal unitId = SysUnitPrivilegeDateDialog.this.unitId;
        VariantHolder message = new VariantHolder();

        VariantHolder rsHolder = new VariantHolder();

        rsHolder.value = new TransientRecordSet();

        if (!((SysDomain) new RMIProxy(
            Consumer.getDefaultConsumer().getSession()).
                newStub(SysDomain.class)).get(
            unitId,
            rsHolder,
            message)) {
          // A false return from the remote call is turned into a RemoteException carrying the
          // server's message.
          throw new RemoteException( (String) message.value);
        }

        rss[0] = (RecordSet) rsHolder.value;


        loadPrivileges();

        return rss;
      }
    });

    // The hook clears itself first so that the worker reused later by Refresh does not run this
    // load logic again.
    this.worker.setHook(new WireWorker.Hook() {
      public void hook(Object data) {
        SysUnitPrivilegeDateDialog.this.worker.setHook(null);

        if (!canView) {
          SysUnitPrivilegeDateDialog.this.worker.interrupt();
          SysUnitPrivilegeDateDialog.this.dispose();
        }

        RecordSet[] rss;

        rss = (RecordSet[]) data;

        // Only record 0 is read, so the fetch must return at least one record for the unit.
        RecordSet rs = rss[0];

        // Basic Info
        SysUnitPrivilegeDateDialog.this.unitId = rs.getRecord(0).getField("UNIT_ID").getNumber();
        SysUnitPrivilegeDateDialog.this.domainCodeField.setText(rs.getRecord(0).getField("UNIT_CODE").getString());
        SysUnitPrivilegeDateDialog.this.unitNameField.setText(rs.getRecord(0).getField("UNIT_NAME").getString());


        // load formula
        SysUnitPrivilegeDateDialog.this.savedFormula = rs.getRecord(0).getField("PRIV_DATE_FML").getString();
        // A null or empty stored formula leaves the field as it is. The Refresh click that follows
        // sets the field from the server either way.
        if (SysUnitPrivilegeDateDialog.this.savedFormula != null &&
            SysUnitPrivilegeDateDialog.this.savedFormula.length() > 0) {
          SysUnitPrivilegeDateDialog.this.dateFormulaField.setText(SysUnitPrivilegeDateDialog.this.savedFormula);
        }

        SysUnitPrivilegeDateDialog.this.pendingLoad = false;
        // Clicking Refresh, rather than calling it, goes through the action and fetches the
        // formula, which also calls setModified(false) and thus updateControls.
        SysUnitPrivilegeDateDialog.this.refreshButton.doClick();
      }
    });

    this.worker.start();
  }

  private void buildUi() throws Exception {
    this.setTitle(DataModel.getDefault().getCaption("SYS_DOMAIN.PRIV_DATE_FML"));
    this.setResizable(true);
    this.setModal(true);
    // Window close clicks go through windowClosing to confirmClose, which decides whether and when
    // to dispose.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.addWindowListener(new ThisDialogListener());

    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(toolBar, BorderLayout.NORTH);
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Clearing the text that setAction copied from the action name leaves icon-only buttons, with
    // the caption kept as the tooltip.
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();
    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    toolBar.add(refreshButton);
    toolBar.addSeparator();
    saveButton = new JButton();
    saveButton.setAction(saveAction);
    saveButton.setText("");
    toolBar.add(saveButton);
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    cancelButton.setText("");
    toolBar.add(cancelButton);

    bodyPanel = new JPanel();
    bodyPanel.setLayout(new BorderLayout());
    this.getContentPane().add(bodyPanel, BorderLayout.CENTER);

    infoPanel = new JPanel();
    GridBagLayout infoLayout = new GridBagLayout();
    // The zero-width entries are content columns. The 5-pixel columns 0 and 3 and row 1 act as
    // gaps, so the code pair sits at columns 1–2 and the name pair at columns 4–5.
    infoLayout.rowHeights = new int[] {0, 5};
    infoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0};
    infoPanel.setLayout(infoLayout);
    infoPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    bodyPanel.add(infoPanel, BorderLayout.NORTH);

    domainCodeLabel = new JLabel();
    domainCodeLabel.setText(DataModel.getDefault().getLabel("SYS_DOMAIN.DOMAIN_CODE"));
    infoPanel.add(domainCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    domainCodeField = new JTextField();
    domainCodeField.setColumns(10);
    domainCodeField.setEditable(false);
    infoPanel.add(domainCodeField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    domainNameLabel = new JLabel();
    domainNameLabel.setText(DataModel.getDefault().getLabel("SYS_DOMAIN.DOMAIN_NAME"));
    infoPanel.add(domainNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    unitNameField = new JTextField();
    unitNameField.setEditable(false);
    unitNameField.setColumns(20);
    infoPanel.add(unitNameField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    spacerPanel = new JPanel();
    // Weight 1.0 gives the spacer all extra width, which keeps the label and field pairs packed to
    // the left.
    infoPanel.add(spacerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));


   contentPanel = new JPanel();
   contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
  GridBagLayout contentLayout = new GridBagLayout();
  contentLayout.columnWidths = new int[] {5, 0, 0, 5};
  contentLayout.rowHeights = new int[] {0, 5};
  contentPanel.setLayout(contentLayout);
  bodyPanel.add(contentPanel, BorderLayout.CENTER);

  dateFormulaLabel = new JLabel();
  dateFormulaLabel.setText(DataModel.getDefault().getLabel("SYS_DOMAIN.PRIV_DATE_FML"));
  contentPanel.add(dateFormulaLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  dateFormulaField = new JTextField();
  dateFormulaField.addKeyListener(new PrivDateFmlFieldKeyLisnter());
  // The formula field takes all extra width of the content panel because of weight 1.0 and
  // horizontal fill.
  contentPanel.add(dateFormulaField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  padPanel = new JPanel();
  // The pad panel's vertical weight takes the remaining height and keeps the formula row at the
  // top.
  contentPanel.add(padPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));


    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    this.getContentPane().add(southPanel, BorderLayout.SOUTH);
  }


  /**
   * Returns silently while another call is running, so a save during a load or refresh is dropped.
   * The field is trimmed on the event thread before the worker reads it. For example, "  ABC " is
   * shown and sent as "ABC".
   */
  private void saveFormula() {
    if (!this.worker.isIdle()) {
      return;
    }
    dateFormulaField.setText(dateFormulaField.getText().trim());
    // execute save
    this.worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        VariantHolder message = new VariantHolder();

        if (!((SysUnitPa) new RMIProxy(Consumer.getDefaultConsumer().
                                          getSession()).
                newStub(SysUnitPa.class)).setDateFormula(SysUnitPrivilegeDateDialog.
            this.unitId,
            dateFormulaField.getText(),
            message)) {
          throw new RemoteException( (String) message.value);
        }

        return null;
      }
    });

    // Records the trimmed text as the saved value and clears the modified flag. The close
    // confirmation's cleaner depends on that flag.
    this.worker.setHook(new WireWorker.Hook() {
      public void hook(Object data) {
        SysUnitPrivilegeDateDialog.this.worker.setHook(null);
        savedFormula = dateFormulaField.getText();
        setModified(false);
      }
    });

    this.worker.start();
  }
    /**
     * The later call in each pair sets the final state. Refresh ends enabled only when there is no
     * pending edit, and Save and Cancel only when there is a pending edit and the user has the
     * modify privilege. Editability follows canModify alone.
     */
    private void updateControls() {
    this.refreshAction.setEnabled(this.isModified());
    this.refreshAction.setEnabled(!this.isModified());

    this.dateFormulaField.setEditable(canModify);

    this.saveAction.setEnabled(!this.isModified() || !canModify);
    this.saveAction.setEnabled( this.isModified() && canModify);


    this.cancelAction.setEnabled(!this.isModified() || !canModify);
    this.cancelAction.setEnabled( this.isModified() && canModify);

  }

  private class ThisDialogListener extends WindowAdapter {
    @Override
    public void windowClosing(WindowEvent e) {
      SysUnitPrivilegeDateDialog.this.confirmClose();
    }

    @Override
    public void windowOpened(WindowEvent e) {
      SysUnitPrivilegeDateDialog.this.loadData();
    }
  }


  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // The button icons are loaded only outside design time, when the class loader resources are
      // available.
      if (!Beans.isDesignTime()) {
        this.putValue(SMALL_ICON,
                      new ImageIcon(SysUnitPrivilegeDateDialog.class.
                                    getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));
      }
      this.putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      SysUnitPrivilegeDateDialog.this.confirmClose();
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(SMALL_ICON,
                      new ImageIcon(SysUnitPrivilegeDateDialog.class.
                                    getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      this.putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent e) {
      // Does nothing until a unit id is known, either passed to the constructor or read by the
      // load hook.
      if (SysUnitPrivilegeDateDialog.this.unitId == null) {
        return;
      }
      // Reads the stored formula through SysUnitPa.getDateFormual and returns its value to the
      // hook. This discards any unsaved edit without asking.
      SysUnitPrivilegeDateDialog.this.worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder message = new VariantHolder();
          VariantHolder formula = new VariantHolder();

          if (!((SysUnitPa) new RMIProxy(Consumer.getDefaultConsumer().
                  getSession()).
                  newStub(SysUnitPa.class)).getDateFormual(SysUnitPrivilegeDateDialog.
              this.unitId,
              formula,
              message)) {
            throw new RemoteException( (String) message.value);
          }

          return formula.value;
        }
      });
      SysUnitPrivilegeDateDialog.this.worker.setHook(new WireWorker.Hook() {
        public void hook(Object data) {
          SysUnitPrivilegeDateDialog.this.worker.setHook(null);
          savedFormula = (String) data;
          // A null formula shows as an empty field, while savedFormula itself stays null.
          dateFormulaField.setText(savedFormula==null?"":savedFormula);
          setModified(false);
        }
      });
      SysUnitPrivilegeDateDialog.this.worker.start();
    }
  }

  private class SaveAction extends AbstractAction {
    SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(SMALL_ICON,
                      new ImageIcon(SysUnitPrivilegeDateDialog.class.
                                    getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/save.png")));
      }
      this.putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("SAVE"));
    }

    public void actionPerformed(ActionEvent e) {
      SysUnitPrivilegeDateDialog.this.saveFormula();
    }
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(SMALL_ICON,
                      new ImageIcon(SysUnitPrivilegeDateDialog.class.
                                    getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/cancel.png")));
      }
      this.putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CANCEL"));
    }

    /**
     * Restores the field from the last loaded or saved value without any remote call, then clears
     * the flag. It is enabled only while an edit is pending.
     */
    public void actionPerformed(ActionEvent e) {
      dateFormulaField.setText(savedFormula==null?"":savedFormula);
      SysUnitPrivilegeDateDialog.this.setModified(false);
    }
  }


  /**
   * Any key press, including arrow or Shift keys that change nothing, marks the dialog modified.
   * For example, pressing Left in an unchanged field enables Save and Cancel and makes closing ask
   * for confirmation.
   */
  private class PrivDateFmlFieldKeyLisnter extends KeyAdapter {
    @Override
    public void keyPressed(KeyEvent e) {
      SysUnitPrivilegeDateDialog.this.setModified(true);
    }
  }




}
