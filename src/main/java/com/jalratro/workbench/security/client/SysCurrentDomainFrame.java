/*
 * Shows the current domain's unit record and its unit parameter profile in a tabbed internal
 * frame, lets a permitted user edit them, and saves the edits through remote calls. On the first
 * open a single background worker fetches the code tables and the user's permissions. Its hook
 * then fills the pick-list datasets and, on the event thread, applies the permissions and clicks
 * Refresh. Refresh reloads the domain and profile datasets. Edits in either dataset set the shared
 * modified flag, which enables or disables Refresh, Save and Cancel and decides whether closing
 * asks to save first. Save sends both datasets' changes in one call and then writes the returned
 * values back into them.
 */
package com.jalratro.workbench.security.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.intf.SysUnitProfile;
import com.jalratro.workbench.document.client.SysPersonnelHelper;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.intf.SysCurrentDomain;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysCurrentDomainFrame extends FunctionFrame {
    private JdbLabel updTimeLabel;
    private JLabel updTimeCaption;
    private JdbLabel oprNameLabel;
    private JdbLabel oprCodeLabel;
    private JLabel oprCaption;
    private JPanel eastPanel;
    private JPanel westPanel;
    private JPanel southPanel;
    private JdbTable parameterTable;
    private TableScrollPane tableScrollPane;
    private JPanel parameterPanel;
    private JPanel domainPanel;
    private JPanel contactFillerPanel;
    private JdbTextField lmNameField;
    private JLabel lmNameLabel;
    private JdbButton lmFindButton;
    private JdbTextField lmCodeField;
    private JPanel lmCodePanel;
    private JLabel lmCodeLabel;
    private JdbTextField addressField;
    private JLabel addressLabel;
    private JdbTextField postcodeField;
    private JLabel postcodeLabel;
    private JdbTextField websiteField;
    private JLabel websiteLabel;
    private JdbTextField emailField;
    private JLabel emailLabel;
    private JdbTextField faxField;
    private JLabel faxLabel;
    private JdbTextField telField;
    private JLabel telLabel;
    private JPanel contactPanel;
    private JPanel basicFillerPanel;
    private JdbComboBox unitStatusCombo;
    private JLabel unitStatusLabel;
    private JdbTextField seqNumField;
    private JLabel seqNumLabel;
    private JdbTextField inputCodeField;
    private JLabel inputCodeLabel;
    private JdbComboBox recruitableCombo;
    private JLabel recruitableLabel;
    private JdbComboBox sharedCombo;
    private JLabel sharedLabel;
    private JdbTextField ctrlUnitNameField;
    private JLabel ctrlUnitNameLabel;
    private JdbTextField ctrlUnitCodeField;
    private JLabel ctrlUnitCodeLabel;
    private JdbTextField licNumField;
    private JLabel licNumLabel;
    private JdbComboBox licTypeCombo;
    private JLabel licTypeLabel;
    private JPanel basicInfoPanel;
    private JTabbedPane tabbedPane;
    private JButton cancelButton;
    private JButton saveButton;
    private JButton refreshButton;
    private JButton closeButton;
    private JToolBar toolBar;
    private JLabel saCodeLabel;
    private JdbTextField saCodeField;
    private JPanel domainFillerPanel;
    private JLabel saNameLabel;
    private JdbTextField saNameField;
    private JLabel privDateLabel;
    private JdbTextField privDateField;
    private JLabel domainStatusLabel;
    private JdbTextField domainStatusField;
    private JPanel remarksPanel;
    private JScrollPane remarksScrollPane;
    private JdbTextArea remarksArea;
    /**
     * Receives the record set returned by the remote refresh call. Every control on the basic,
     * contact, domain and remarks tabs and the operator labels in the south bar bind to it by
     * column name, so the columns defined in initComponents must use exactly the names the
     * controls ask for.
     */
    private com.borland.dx.dataset.StorageDataSet domainDataSet;
    /**
     * The four code sets feed the description pick lists. They are filled only once, by
     * loadRecordSets during the first open, and Refresh never reloads them.
     */
    private com.borland.dx.dataset.StorageDataSet licTypeCodeSet;
    private com.borland.dx.dataset.StorageDataSet sharedCodeSet;
    private com.borland.dx.dataset.StorageDataSet unitStatusCodeSet;
    private com.borland.dx.dataset.StorageDataSet domainStatusCodeSet;
    /**
     * Holds the unit parameter profile shown in the parameter grid. The edit, load and store
     * listeners it shares with domainDataSet keep the one modified flag in step for both datasets.
     */
    private com.borland.dx.dataset.StorageDataSet parameterDataSet;
    /**
     * Kept as a field so applyProfilePermissions can make this column read-only once the
     * permissions have arrived, long after initComponents has finished.
     */
    private com.borland.dx.dataset.Column unitParmValColumn;
	/**
	 * Stays true until the open-time hook has run, so internalFrameOpened starts the code-table
	 * and permission fetch only once.
	 */
	private boolean firstOpen=true;
	/**
	 * The four permission flags start false and are set by loadPermissions on the worker thread.
	 * Until then Save and Cancel stay disabled even with edits, and a user without the view
	 * permission has the frame closed by the open hook.
	 */
	private boolean canView=false;
	private boolean canModify=false;
	private boolean canViewProfile=false;
	private boolean canModifyProfile=false;
    /**
     * The shared dirty flag. The edit listener's modifying sets it. Load and store events,
     * Refresh, Save and Cancel clear it. It drives updateActionStates, the save prompt on close,
     * and the cleaner that decides whether to dispose after a save.
     */
    boolean modified=false;
    /**
     * The one worker behind open, refresh and save. Refresh and Save ignore clicks while it is
     * busy, and each run installs its own worker and hook, so every hook clears the callbacks it
     * leaves behind.
     */
    private VisibleWireWorker wireWorker=new VisibleWireWorker();
    /**
     * Hands a selected personnel record from the LM code custom-edit listener to the LM code
     * validator, so a code just picked in the dialog is not looked up again remotely. The
     * validator clears it after use.
     */
    private Record personnelRecord=null;
    
    //Action
    private CloseAction closeAction=new CloseAction();
    /**
     * Built as field initialisers, so they already exist when the constructor runs initComponents
     * and binds them to the toolbar buttons.
     */
    private RefreshAction refreshAction=new RefreshAction();
    private SaveAction saveAction=new SaveAction();
    private CancelAction cancelAction=new CancelAction();

    //Construct the frame
    
    public SysCurrentDomainFrame() {
        // A failure while building the components is only printed, and the frame is still packed,
        // so it may open partly built.
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
    }

    private void initComponents() throws Exception{
        licTypeCodeSet = new StorageDataSet();
        sharedCodeSet = new StorageDataSet();
        unitStatusCodeSet = new StorageDataSet();
        domainStatusCodeSet = new StorageDataSet();
        parameterDataSet = new StorageDataSet();
        // Both datasets get their own instances of the same three listener classes. The edit
        // listener tells the datasets apart through getStorageDataSet and runs the required-field
        // checks only for the domain dataset.
        parameterDataSet.addEditListener(new DataSetEditListener());
        parameterDataSet.addLoadListener(new DataSetLoadListener());
        parameterDataSet.addStoreListener(new DataSetStoreListener());
        domainDataSet = new StorageDataSet();
        domainDataSet.addEditListener(new DataSetEditListener());
        domainDataSet.addStoreListener(new DataSetStoreListener());
        domainDataSet.addLoadListener(new DataSetLoadListener());

        // Each coded field comes as a pair: a hidden column holding the stored code, and a visible
        // description column whose pick list writes that code back.
        Column licTypeColumn = new Column();
        licTypeColumn.setVisible(0);
        licTypeColumn.setModel("SYS_UNIT.LIC_TYPE");

        Column licTypeDescColumn = new Column();
        licTypeDescColumn.setModel("SYS_CODE_DESC.LIC_TYPE_DESC");
        // The pick list matches the code set's CODE column to the hidden LIC_TYPE column, shows
        // DESCRIPTION in the combo, and its final true argument makes the chosen description match
        // an entry in the code set.
        licTypeDescColumn.setPickList(new PickListDescriptor(licTypeCodeSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},new String[] {"LIC_TYPE"},"DESCRIPTION",true));

        Column licNumColumn = new Column();
        licNumColumn.setModel("SYS_UNIT.LIC_NUM");

        Column ctrlUnitIdColumn = new Column();
        ctrlUnitIdColumn.setVisible(0);
        ctrlUnitIdColumn.setModel("SYS_UNIT.CTRL_UNIT_ID");

        Column ctrlUnitCodeColumn = new Column();
        ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");

        Column ctrlUnitNameColumn = new Column();
        ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");

        Column sharedColumn = new Column();
        sharedColumn.setVisible(0);
        sharedColumn.setModel("SYS_UNIT.SHARED");

        Column sharedDescColumn = new Column();
        sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");
        sharedDescColumn.setPickList(new PickListDescriptor(sharedCodeSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},new String[] {"SHARED"},"DESCRIPTION",true));

        Column recruitableColumn = new Column();
        recruitableColumn.setVisible(0);
        recruitableColumn.setModel("SYS_UNIT.RECRUITABLE");

        Column recruitableDescColumn = new Column();
        recruitableDescColumn.setModel("SYS_CODE_DESC.RECRUITABLE_DESC");
        // Recruitable reuses sharedCodeSet, because that set is loaded from the BOOLEAN code table
        // and serves both yes/no style fields.
        recruitableDescColumn.setPickList(new PickListDescriptor(sharedCodeSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},new String[] {"RECRUITABLE"},"DESCRIPTION",true));

        Column inputCodeColumn = new Column();
        inputCodeColumn.setModel("SYS_UNIT.INPUT_CODE");

        Column seqNumColumn = new Column();
        seqNumColumn.setModel("SYS_UNIT.SEQ_NUM");

        Column unitStatusColumn = new Column();
        unitStatusColumn.setVisible(0);
        unitStatusColumn.setModel("SYS_UNIT.UNIT_STATUS");

        Column unitStatusDescColumn = new Column();
        unitStatusDescColumn.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC");
        unitStatusDescColumn.setPickList(new PickListDescriptor(unitStatusCodeSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},new String[] {"UNIT_STATUS"},"DESCRIPTION",true));

        Column telNumColumn = new Column();
        telNumColumn.setModel("SYS_UNIT.TEL_NUM");

        Column faxNumColumn = new Column();
        faxNumColumn.setModel("SYS_UNIT.FAX_NUM");

        Column emailAddrColumn = new Column();
        emailAddrColumn.setModel("SYS_UNIT.EMAIL_ADDR");

        Column websiteColumn = new Column();
        websiteColumn.setModel("SYS_UNIT.WEBSITE");

        Column postcodeColumn = new Column();
        postcodeColumn.setModel("SYS_UNIT.POSTCODE");

        Column addressColumn = new Column();
        addressColumn.setModel("SYS_UNIT.ADDRESS");

        Column lmIdColumn = new Column();
        lmIdColumn.setVisible(0);
        lmIdColumn.setModel("SYS_UNIT.LM_ID");

        Column lmCodeColumn = new Column();
        lmCodeColumn.setModel("LM.LM_CODE");
        // Typing an LM code is checked and resolved to LM_ID and LM_NAME by the change listener.
        // The custom-edit listener lets the user pick the person from a selection dialog instead.
        lmCodeColumn.addColumnChangeListener(new dataSetLmCodeColumnChangeListener());
        lmCodeColumn.addColumnCustomEditListener(new dataSetLmCodeColumnCustomEditListener());

        Column lmNameColumn = new Column();
        lmNameColumn.setModel("LM.LM_NAME");

        Column domainIdColumn = new Column();
        domainIdColumn.setModel("SYS_DOMAIN.DOMAIN_ID");

        Column saIdColumn = new Column();
        saIdColumn.setVisible(0);
        saIdColumn.setModel("SYS_DOMAIN.SA_ID");

        Column saCodeColumn = new Column();
        // SA code uses the same lookup scheme as LM code, but its result fills SA_ID and SA_NAME.
        // Its field is made read-only by makeDomainFieldsReadOnly.
        saCodeColumn.addColumnCustomEditListener(new DataSetSaCodeColumnCustomEditListener());
        saCodeColumn.addColumnChangeListener(new DataSetSaCodeColumnChangeListener());
        saCodeColumn.setModel("SA.SA_CODE");

        Column saNumColumn = new Column();
        saNumColumn.setModel("SA.SA_NUM");

        Column saNameColumn = new Column();
        saNameColumn.setModel("SA.SA_NAME");

        Column privDateFmlColumn = new Column();
        privDateFmlColumn.setVisible(0);
        privDateFmlColumn.setModel("SYS_DOMAIN.PRIV_DATE_FML");

        Column domainStatusColumn = new Column();
        domainStatusColumn.setVisible(0);
        domainStatusColumn.setModel("SYS_DOMAIN.DOMAIN_STATUS");

        Column domainStatusDescColumn = new Column();
        domainStatusDescColumn.setPickList(new PickListDescriptor(domainStatusCodeSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},new String[] {"DOMAIN_STATUS"},"DESCRIPTION",true));
        domainStatusDescColumn.setModel("SYS_CODE_DESC.DOMAIN_STATUS_DESC");
        domainStatusDescColumn.setCalcType(3);

        Column oprIdColumn = new Column();
        oprIdColumn.setVisible(0);
        oprIdColumn.setModel("SYS_DOMAIN.OPR_ID");

        Column oprCodeColumn = new Column();
        oprCodeColumn.setModel("OPR.OPR_CODE");

        Column oprNameColumn = new Column();
        oprNameColumn.setModel("OPR.OPR_NAME");

        Column updTimeColumn = new Column();
        updTimeColumn.setModel("SYS_DOMAIN.UPD_TIME");

        Column remarksColumn = new Column();
        remarksColumn.setModel("SYS_UNIT.REMARKS");

        // The column set has to be assigned before open. Controls and DataSetHelper loads find
        // columns by name, so renaming a column here means renaming it wherever it is referenced
        // below.
        domainDataSet.setColumns(new Column[] {licTypeColumn,licTypeDescColumn,licNumColumn,ctrlUnitIdColumn,ctrlUnitCodeColumn,ctrlUnitNameColumn,sharedColumn,sharedDescColumn,recruitableColumn,recruitableDescColumn,inputCodeColumn,seqNumColumn,unitStatusColumn,unitStatusDescColumn,telNumColumn,faxNumColumn,emailAddrColumn,websiteColumn,postcodeColumn,addressColumn,lmIdColumn,lmCodeColumn,lmNameColumn,domainIdColumn,saIdColumn,saCodeColumn,saNumColumn,saNameColumn,privDateFmlColumn,domainStatusColumn,domainStatusDescColumn,oprIdColumn,oprCodeColumn,oprNameColumn,updTimeColumn,remarksColumn});

        // Opened empty here. Data arrives only when Refresh's hook loads the remote record set.
        domainDataSet.open();

        Column parmIdColumn = new Column();
        parmIdColumn.setModel("SYS_PARAMETER.PARM_ID");
        // Of the parameter columns only UNIT_PARM_VAL is left editable, and
        // applyProfilePermissions may lock that one too.
        parmIdColumn.setEditable(false);

        Column descriptionColumn = new Column();
        descriptionColumn.setModel("SYS_PARAMETER.DESCRIPTION");
        descriptionColumn.setEditable(false);

        Column dfltParmValColumn = new Column();
        dfltParmValColumn.setModel("SYS_PARAMETER.DFLT_PARM_VAL");
        dfltParmValColumn.setEditable(false);

        unitParmValColumn = new Column();
        unitParmValColumn.setModel("SYS_PARAMETER.UNIT_PARM_VAL");
        // Recomputes PARM_VAL whenever the unit-level value changes, so the grid always shows the
        // value that takes effect.
        unitParmValColumn.addColumnChangeListener(new ProfileDataSetUnitParmValColumnChangeListener());

        Column parmValColumn = new Column();
        parmValColumn.setModel("SYS_PARAMETER.PARM_VAL");
        parmValColumn.setEditable(false);

        Column parmSeqNumColumn = new Column();
        parmSeqNumColumn.setModel("SYS_PARAMETER.SEQ_NUM");
        parmSeqNumColumn.setEditable(false);

        parameterDataSet.setColumns(new Column[] {parmIdColumn,descriptionColumn,dfltParmValColumn,unitParmValColumn,parmValColumn,parmSeqNumColumn});
        parameterDataSet.open();
        // The profile rows come from the server, so the grid may edit existing rows but not insert
        // or delete them.
        parameterDataSet.setEnableInsert(false);
        parameterDataSet.setEnableDelete(false);
        // The CURRENT_VALUE caption is a MessageFormat pattern, and the SYS_DOMAIN caption is put
        // into its {0} slot.
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("CURRENT_VALUE"),new Object[]{DataModel.getDefault().getCaption("SYS_DOMAIN")}));

        // Closing is left entirely to internalFrameClosing, which may ask to save, cancel the
        // close, or dispose.
        this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
        this.addInternalFrameListener(new ThisInternalFrameListener());
        this.setIconifiable(true);
        this.setClosable(true);
        this.setResizable(true);
        this.setMaximizable(true);
        
        //frame content pane
        toolBar = new JToolBar();
        getContentPane().add(toolBar,BorderLayout.NORTH);

        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // setAction copies the action's caption into the button text, so it is blanked afterwards
        // and the toolbar shows icons only, with the caption kept as the tooltip.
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

        toolBar.addSeparator();

        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        cancelButton.setText("");
        toolBar.add(cancelButton);

        tabbedPane = new JTabbedPane();
        getContentPane().add(tabbedPane);

        basicInfoPanel = new JPanel();
        GridBagLayout gridBagLayout8 = new GridBagLayout();
        // Rows and columns of width or height 5 are spacers, so the label/field pairs sit in the
        // odd rows and in columns 1, 2, 4 and 5.
        gridBagLayout8.rowHeights = new int[] {5,0,5,0,5,0,5,0,5,0,5};
        gridBagLayout8.columnWidths = new int[] {5,0,0,5,0,0,5};
        basicInfoPanel.setLayout(gridBagLayout8);
        tabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),null,basicInfoPanel,null);

        licTypeLabel = new JLabel();
        licTypeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_TYPE"));
        basicInfoPanel.add(licTypeLabel,new GridBagConstraints(1,1,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        licTypeCombo = new JdbComboBox();
        licTypeCombo.setPrototypeDisplayValue("");
        licTypeCombo.setDataSet(domainDataSet);
        licTypeCombo.setColumnName("LIC_TYPE_DESC");
        basicInfoPanel.add(licTypeCombo,new GridBagConstraints(2,1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        licNumLabel = new JLabel();
        licNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_NUM"));
        basicInfoPanel.add(licNumLabel,new GridBagConstraints(4,1,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        licNumField = new JdbTextField();
        licNumField.setDataSet(domainDataSet);
        licNumField.setColumnName("LIC_NUM");
        basicInfoPanel.add(licNumField,new GridBagConstraints(5,1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        ctrlUnitCodeLabel = new JLabel();
        ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE"));
        basicInfoPanel.add(ctrlUnitCodeLabel,new GridBagConstraints(1,3,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        ctrlUnitCodeField = new JdbTextField();
        ctrlUnitCodeField.setColumns(15);
        ctrlUnitCodeField.setDataSet(domainDataSet);
        ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");
        basicInfoPanel.add(ctrlUnitCodeField,new GridBagConstraints(2,3,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        ctrlUnitNameLabel = new JLabel();
        ctrlUnitNameLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME"));
        basicInfoPanel.add(ctrlUnitNameLabel,new GridBagConstraints(4,3,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        ctrlUnitNameField = new JdbTextField();
        ctrlUnitNameField.setColumns(15);
        ctrlUnitNameField.setDataSet(domainDataSet);
        ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");
        basicInfoPanel.add(ctrlUnitNameField,new GridBagConstraints(5,3,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        sharedLabel = new JLabel();
        sharedLabel.setForeground(SystemColor.activeCaption);
        sharedLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.SHARED_DESC"));
        basicInfoPanel.add(sharedLabel,new GridBagConstraints(1,5,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        sharedCombo = new JdbComboBox();
        sharedCombo.setPrototypeDisplayValue("");
        sharedCombo.setDataSet(domainDataSet);
        sharedCombo.setColumnName("SHARED_DESC");
        basicInfoPanel.add(sharedCombo,new GridBagConstraints(2,5,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        recruitableLabel = new JLabel();
        recruitableLabel.setForeground(SystemColor.activeCaption);
        recruitableLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.RECRUITABLE_DESC"));
        basicInfoPanel.add(recruitableLabel,new GridBagConstraints(4,5,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        recruitableCombo = new JdbComboBox();
        recruitableCombo.setPrototypeDisplayValue("");
        recruitableCombo.setDataSet(domainDataSet);
        recruitableCombo.setColumnName("RECRUITABLE_DESC");
        basicInfoPanel.add(recruitableCombo,new GridBagConstraints(5,5,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        inputCodeLabel = new JLabel();
        inputCodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.INPUT_CODE"));
        basicInfoPanel.add(inputCodeLabel,new GridBagConstraints(1,7,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        inputCodeField = new JdbTextField();
        inputCodeField.setDataSet(domainDataSet);
        inputCodeField.setColumnName("INPUT_CODE");
        basicInfoPanel.add(inputCodeField,new GridBagConstraints(2,7,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        seqNumLabel = new JLabel();
        seqNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SEQ_NUM"));
        basicInfoPanel.add(seqNumLabel,new GridBagConstraints(4,7,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        seqNumField = new JdbTextField();
        seqNumField.setDataSet(domainDataSet);
        seqNumField.setColumnName("SEQ_NUM");
        basicInfoPanel.add(seqNumField,new GridBagConstraints(5,7,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        unitStatusLabel = new JLabel();
        unitStatusLabel.setForeground(SystemColor.activeCaption);
        unitStatusLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.UNIT_STATUS_DESC"));
        basicInfoPanel.add(unitStatusLabel,new GridBagConstraints(1,9,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        unitStatusCombo = new JdbComboBox();
        unitStatusCombo.setPrototypeDisplayValue("");
        unitStatusCombo.setDataSet(domainDataSet);
        unitStatusCombo.setColumnName("UNIT_STATUS_DESC");
        basicInfoPanel.add(unitStatusCombo,new GridBagConstraints(2,9,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        basicFillerPanel = new JPanel();
        basicFillerPanel.setLayout(new BorderLayout());
        // This empty filler takes all the vertical weight (weighty 1.0), which keeps the field
        // rows packed at the top of the tab.
        basicInfoPanel.add(basicFillerPanel,new GridBagConstraints(2,10,1,1,0.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));

        contactPanel = new JPanel();
        GridBagLayout gridBagLayout7 = new GridBagLayout();
        gridBagLayout7.rowHeights = new int[] {5,0,5,0,5,0,5,0,5};
        gridBagLayout7.columnWidths = new int[] {5,0,0,5,0,0,5};
        contactPanel.setLayout(gridBagLayout7);
        tabbedPane.addTab(DataModel.getDefault().getCaption("CONTACT_INFO"),null,contactPanel,null);

        telLabel = new JLabel();
        telLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.TEL_NUM"));
        contactPanel.add(telLabel,new GridBagConstraints(1,1,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        telField = new JdbTextField();
        telField.setDataSet(domainDataSet);
        telField.setColumnName("TEL_NUM");
        contactPanel.add(telField,new GridBagConstraints(2,1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        faxLabel = new JLabel();
        faxLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.FAX_NUM"));
        contactPanel.add(faxLabel,new GridBagConstraints(4,1,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        faxField = new JdbTextField();
        faxField.setDataSet(domainDataSet);
        faxField.setColumnName("FAX_NUM");
        contactPanel.add(faxField,new GridBagConstraints(5,1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        emailLabel = new JLabel();
        emailLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.EMAIL_ADDR"));
        contactPanel.add(emailLabel,new GridBagConstraints(1,3,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        emailField = new JdbTextField();
        emailField.setColumns(15);
        emailField.setDataSet(domainDataSet);
        emailField.setColumnName("EMAIL_ADDR");
        contactPanel.add(emailField,new GridBagConstraints(2,3,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        websiteLabel = new JLabel();
        websiteLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.WEBSITE"));
        contactPanel.add(websiteLabel,new GridBagConstraints(4,3,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        websiteField = new JdbTextField();
        websiteField.setColumns(15);
        websiteField.setDataSet(domainDataSet);
        websiteField.setColumnName("WEBSITE");
        contactPanel.add(websiteField,new GridBagConstraints(5,3,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        postcodeLabel = new JLabel();
        postcodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.POSTCODE"));
        contactPanel.add(postcodeLabel,new GridBagConstraints(1,5,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        postcodeField = new JdbTextField();
        postcodeField.setDataSet(domainDataSet);
        postcodeField.setColumnName("POSTCODE");
        contactPanel.add(postcodeField,new GridBagConstraints(2,5,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        addressLabel = new JLabel();
        addressLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.ADDRESS"));
        contactPanel.add(addressLabel,new GridBagConstraints(4,5,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        addressField = new JdbTextField();
        addressField.setDataSet(domainDataSet);
        addressField.setColumnName("ADDRESS");
        contactPanel.add(addressField,new GridBagConstraints(5,5,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        lmCodeLabel = new JLabel();
        lmCodeLabel.setText(DataModel.getDefault().getLabel("LM.LM_CODE"));
        contactPanel.add(lmCodeLabel,new GridBagConstraints(1,7,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        lmCodePanel = new JPanel();
        lmCodePanel.setLayout(new BorderLayout());
        contactPanel.add(lmCodePanel,new GridBagConstraints(2,7,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        lmCodeField = new JdbTextField();
        lmCodeField.setDataSet(domainDataSet);
        lmCodeField.setColumnName("LM_CODE");
        lmCodePanel.add(lmCodeField);

        lmFindButton = new JdbButton();
        lmFindButton.setMargin(new Insets(0,0,0,0));
        lmFindButton.setDataSet(domainDataSet);
        lmFindButton.setColumnName("LM_CODE");
        // The icon is loaded as a classpath resource through this class's loader, so the image
        // must ship on the classpath under that path.
        lmFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        lmCodePanel.add(lmFindButton,BorderLayout.EAST);

        lmNameLabel = new JLabel();
        lmNameLabel.setText(DataModel.getDefault().getLabel("LM.LM_NAME"));
        contactPanel.add(lmNameLabel,new GridBagConstraints(4,7,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        lmNameField = new JdbTextField();
        lmNameField.setDataSet(domainDataSet);
        // LM name is display-only. The LM code validator fills it with the looked-up full name.
        lmNameField.setEditable(false);
        lmNameField.setColumnName("LM_NAME");
        contactPanel.add(lmNameField,new GridBagConstraints(5,7,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        contactFillerPanel = new JPanel();
        contactFillerPanel.setLayout(new BorderLayout());
        // Spans all seven grid columns and takes the vertical weight, pushing the contact rows to
        // the top.
        contactPanel.add(contactFillerPanel,new GridBagConstraints(0,8,7,1,0.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        domainPanel = new JPanel();
        GridBagLayout gridBagLayout6 = new GridBagLayout();
        gridBagLayout6.columnWidths = new int[] {5,0,0,5,0,0,5};
        gridBagLayout6.rowHeights = new int[] {5,0,5,0,5};
        domainPanel.setLayout(gridBagLayout6);
        tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),new Object[]{DataModel.getDefault().getCaption("SYS_DOMAIN")}),null,domainPanel,null);

        saCodeLabel = new JLabel();
        domainPanel.add(saCodeLabel,new GridBagConstraints(1,1,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
        saCodeLabel.setText(DataModel.getDefault().getLabel("SA.SA_CODE"));

        saCodeField = new JdbTextField();
        saCodeField.setColumns(10);
        saCodeField.setDataSet(domainDataSet);
        saCodeField.setColumnName("SA_CODE");
        domainPanel.add(saCodeField,new GridBagConstraints(2,1,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        saNameLabel = new JLabel();
        saNameLabel.setText(DataModel.getDefault().getLabel("SA.SA_NAME"));
        domainPanel.add(saNameLabel,new GridBagConstraints(4,1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        saNameField = new JdbTextField();
        saNameField.setColumns(10);
        saNameField.setDataSet(domainDataSet);
        saNameField.setColumnName("SA_NAME");
        domainPanel.add(saNameField,new GridBagConstraints(5,1,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        privDateLabel = new JLabel();
        privDateLabel.setText(DataModel.getDefault().getLabel("SYS_DOMAIN.PRIV_DATE_FML"));
        domainPanel.add(privDateLabel,new GridBagConstraints(1,3,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        privDateField = new JdbTextField();
        privDateField.setDataSet(domainDataSet);
        privDateField.setColumnName("PRIV_DATE_FML");
        domainPanel.add(privDateField,new GridBagConstraints(2,3,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        domainStatusLabel = new JLabel();
        domainPanel.add(domainStatusLabel,new GridBagConstraints(4,3,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
        domainStatusLabel.setText(DataModel.getDefault().getLabel("SYS_DOMAIN.DOMAIN_STATUS"));

        domainStatusField = new JdbTextField();
        domainPanel.add(domainStatusField,new GridBagConstraints(5,3,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
        domainStatusField.setDataSet(domainDataSet);
        domainStatusField.setColumnName("DOMAIN_STATUS_DESC");

        domainFillerPanel = new JPanel();
        domainFillerPanel.setLayout(new BorderLayout());
        domainPanel.add(domainFillerPanel,new GridBagConstraints(2,4,1,1,0.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        parameterPanel = new JPanel();
        parameterPanel.setLayout(new BorderLayout());
        tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_PARAMETER"),null,parameterPanel,null);

        tableScrollPane = new TableScrollPane();
        parameterPanel.add(tableScrollPane,BorderLayout.CENTER);

        parameterTable = new JdbTable();
        parameterTable.setName("parameterTable");
        tableScrollPane.setViewportView(parameterTable);
        // The grid shows every column of parameterDataSet. Which cells can be edited follows the
        // column settings above.
        parameterTable.setDataSet(parameterDataSet);

        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_UNIT.REMARKS"),null,remarksPanel,null);

        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);

        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(domainDataSet);
        remarksArea.setRows(5);
        remarksArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksArea);

        southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout());
        getContentPane().add(southPanel,BorderLayout.SOUTH);

        westPanel = new JPanel();
        southPanel.add(westPanel);

        eastPanel = new JPanel();
        southPanel.add(eastPanel,BorderLayout.EAST);

        oprCaption = new JLabel();
        oprCaption.setText(DataModel.getDefault().getLabel("OPR"));
        eastPanel.add(oprCaption);

        oprCodeLabel = new JdbLabel();
        oprCodeLabel.setDataSet(domainDataSet);
        oprCodeLabel.setColumnName("OPR_CODE");
        eastPanel.add(oprCodeLabel);

        oprNameLabel = new JdbLabel();
        oprNameLabel.setDataSet(domainDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        eastPanel.add(oprNameLabel);

        updTimeCaption = new JLabel();
        updTimeCaption.setText(DataModel.getDefault().getLabel("SYS_DOMAIN.UPD_TIME"));
        eastPanel.add(updTimeCaption);

        updTimeLabel = new JdbLabel();
        updTimeLabel.setDataSet(domainDataSet);
        updTimeLabel.setColumnName("UPD_TIME");
        eastPanel.add(updTimeLabel);

        // Runs last because the four domain fields must exist. These fields stay read-only
        // whatever permissions the user holds.
        makeDomainFieldsReadOnly();
    }

    /**
     * Runs on the worker thread and fetches the four code tables loadRecordSets expects. The slot
     * order must match the order loadRecordSets reads: BOOLEAN, UNIT_STATUS, LIC_TYPE,
     * DOMAIN_STATUS.
     */
    private Object fetchCodeTables() throws Exception {
        Object[] recordSets=new Object[5];
        recordSets[0]=SysCodeHelper.getRecordSet("BOOLEAN");
        recordSets[1]=SysCodeHelper.getRecordSet("UNIT_STATUS");
        recordSets[2]=SysCodeHelper.getRecordSet("LIC_TYPE");
        recordSets[3]=SysCodeHelper.getRecordSet("DOMAIN_STATUS");
        return recordSets;
    }

    /**
     * Called from the open-time hook with the array built by fetchCodeTables. Slot 0 (BOOLEAN)
     * fills sharedCodeSet, which also serves the recruitable pick list.
     */
    private void loadRecordSets(Object value) throws Exception {
        Object[] recordSets=(Object[])value;
        DataSetHelper.loadFromRecordSet(sharedCodeSet,(RecordSet)recordSets[0]);
        DataSetHelper.loadFromRecordSet(unitStatusCodeSet,(RecordSet)recordSets[1]);
        DataSetHelper.loadFromRecordSet(licTypeCodeSet,(RecordSet)recordSets[2]);
        DataSetHelper.loadFromRecordSet(domainStatusCodeSet,(RecordSet)recordSets[3]);
        // Deferred to a later event-thread turn so permissions are applied and Refresh is clicked
        // only after the hook has returned and cleared its callbacks. The click goes through
        // refreshButton so it honours RefreshAction's idle guard.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                disableEditingWithoutModify();
                applyProfilePermissions();
                refreshButton.doClick();
            }
        });        
    }
    
    /**
     * Runs before a domain row is posted. The first missing value, checked in the order
     * recruitable, shared, unit status, aborts the post with a ColumnRequiredException naming the
     * description column and its combo. Recruitable is tested by an empty description, the other
     * two by a null code.
     */
    private void checkRequiredColumns(ReadWriteRow row, ReadRow oldRow) throws Exception {
        if (row.getString("RECRUITABLE_DESC").length()==0){
            throw new ColumnRequiredException(row.getColumn("RECRUITABLE_DESC"),recruitableCombo);
        }else if(row.isNull("SHARED")){
            throw new ColumnRequiredException(row.getColumn("SHARED_DESC"),sharedCombo);
        }else if(row.isNull("UNIT_STATUS")){
            throw new ColumnRequiredException(row.getColumn("UNIT_STATUS_DESC"),unitStatusCombo);
        }
    }
    
    /**
     * Runs on the worker thread after the code tables are fetched. Each permission key is checked
     * against Global.UNKNOWN_ID, and one holder is reused for all four calls.
     */
    private void loadPermissions() throws Exception {
        VariantHolder pvh=new VariantHolder();
		canView=SysUserPaHelper.validate(null,"SYS_CURRENT_DOMAIN_VIEW",Global.UNKNOWN_ID,pvh);
		canModify=SysUserPaHelper.validate(null,"SYS_CURRENT_DOMAIN_MODIFY",Global.UNKNOWN_ID,pvh);
		canViewProfile=SysUserPaHelper.validate(null,"SYS_CURRENT_DOMAIN_PROFILE_VIEW",Global.UNKNOWN_ID,pvh);
		canModifyProfile=SysUserPaHelper.validate(null,"SYS_CURRENT_DOMAIN_PROFILE_MODIFY",Global.UNKNOWN_ID,pvh);
    }
    
    /**
     * Refresh is enabled only without pending edits. Save and Cancel need pending edits and either
     * modify permission. With modified true, canModify false and canModifyProfile true, Refresh is
     * off and Save and Cancel are on. Calls made off the event thread change nothing and wait for
     * the next call on it.
     */
    private void updateActionStates(){
        if (!SwingUtilities.isEventDispatchThread()) return;
        boolean e1=!modified;
        boolean e2=modified && (canModify||canModifyProfile);
        boolean e3=modified && (canModify||canModifyProfile);
        refreshAction.setEnabled(e1);
        saveAction.setEnabled(e2);
        cancelAction.setEnabled(e3);
    }

    /**
     * The SA code, SA name, privilege date and domain status fields are for display only here.
     */
    private void makeDomainFieldsReadOnly(){
        saCodeField.setEditable(false);
        saNameField.setEditable(false);
        privDateField.setEditable(false);
        domainStatusField.setEditable(false);    
    }
    
    /**
     * Only locks controls. Nothing here turns them back on, so running it again after permissions
     * change does not restore editing.
     */
    private void disableEditingWithoutModify() {
        if (!canModify){
            licNumField.setEditable(false);
            licTypeCombo.setEnabled(false);
            ctrlUnitCodeField.setEditable(false);
            ctrlUnitNameField.setEditable(false);
            sharedCombo.setEnabled(false);
            recruitableCombo.setEnabled(false);
            inputCodeField.setEditable(false);
            seqNumField.setEditable(false);
            unitStatusCombo.setEnabled(false);
            lmNameField.setEditable(false);
            lmFindButton.setEnabled(false);
            lmCodeField.setEditable(false);
            addressField.setEditable(false);
            postcodeField.setEditable(false);
            websiteField.setEditable(false);
            emailField.setEditable(false);
            faxField.setEditable(false);
            telField.setEditable(false);
            remarksArea.setEditable(false);
        }
    }
    
    /**
     * Without view permission the parameter tab is disabled and the modify check is skipped. With
     * view but no modify permission, the only editable parameter column is locked, which makes the
     * whole grid read-only.
     */
    private void applyProfilePermissions(){
        if (!canViewProfile) {
            this.tabbedPane.setEnabledAt(this.tabbedPane.indexOfComponent(parameterPanel),false);
            return;
        }
        if (!canModifyProfile) {
            this.unitParmValColumn.setEditable(false);
        }
    }
    
    /**
     * Lists the unit profile for the OWNER_ID held in the consumer environment, which must be a
     * BigDecimal. The holder is seeded with an empty TransientRecordSet, and whatever the call
     * leaves there is returned. A false result throws RemoteException carrying the server's error
     * text.
     */
    private RecordSet fetchUnitProfiles() throws Exception {
		VariantHolder value=new VariantHolder();
		VariantHolder error=new VariantHolder();
        value.value=new TransientRecordSet();
		BigDecimal ownerId=(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
		if (!((SysUnitProfile)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUnitProfile.class)).list(ownerId,value,error))
			throw new RemoteException((String)error.value);
		return (RecordSet)value.value;
    }

    /**
     * Calls the remote refresh for the current domain and returns the record set left in the
     * holder. A false result becomes an Exception with the server's error text, which fails the
     * running worker.
     */
    private RecordSet fetchCurrentDomain() throws Exception {
        SysCurrentDomain stub=(SysCurrentDomain)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysCurrentDomain.class);
		VariantHolder value=new VariantHolder();
		value.value=new TransientRecordSet();
		VariantHolder error=new VariantHolder();
		if (!stub.refresh(value,error))
			throw new Exception((String)error.value);
		return (RecordSet)value.value;
    }
    
    /**
     * Drives the frame's life cycle: starting the first background load on open, guarding unsaved
     * edits on close, and releasing dataset registrations once closed.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {

        /**
         * Only the first open starts the load. firstOpen is cleared inside the hook, so the guard
         * relies on the hook having run.
         */
        public void internalFrameOpened(InternalFrameEvent e){
            if (!firstOpen) return;
            // Hands the worker the title, the west panel of the status bar, and the toolbar and
            // tab pane it works against while busy.
            wireWorker.attachDesktop(getTitle(),3,westPanel,new Component[]{
               toolBar,tabbedPane 
            });
            // Registers the domain dataset with the shared exception adapter, which is how errors
            // such as ColumnRequiredException from the edit listener reach the user.
            DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(new DataSet[]{domainDataSet},SysCurrentDomainFrame.this);
            wireWorker.setHook(new WireWorker.Hook(){
                public void hook(Object rsObj){
                    // Clears all three callbacks first, because Refresh and Save install only a
                    // worker and a hook. Without this, a later failure would run this open-time
                    // corrector and close the frame.
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    firstOpen=false;
                    boolean openError=false;
                    try{
                        loadRecordSets(rsObj);
                    }catch (Exception ex){
                        openError=true;
                        JOptionPane.showMessageDialog(SysCurrentDomainFrame.this,ExceptionFormat.format(ex),getTitle(),JOptionPane.ERROR_MESSAGE);
                    }
                    // The frame stays open only when the code tables loaded and the user may view.
                    // Otherwise it fires a closing event, which disposes the frame, since modified
                    // is still false.
                    if (canView&&!openError) return;
                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            // Receives a Throwable from the open-time work. Like the resumer below, it clears all
            // three callbacks and closes the frame, so a failed first load never leaves a
            // half-initialised window open.
            wireWorker.setCorrector(new WireWorker.Corrector(){
                public void correct(Throwable t){
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            wireWorker.setResumer(new WireWorker.Resumer(){
                public void resume(){
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            // Fetches the code tables before the permissions. The returned array reaches the hook
            // as rsObj, and the permission flags are already set by the time the hook's
            // invokeLater applies them.
            wireWorker.setWorker(new WireWorker.Worker(){
                public Object work() throws Throwable{
                    Object recordSetObj=fetchCodeTables();
                    loadPermissions();
                    return recordSetObj;
                }
            });
            wireWorker.start();
        }
        
        /**
         * Without edits the worker is interrupted and the frame disposed. With edits the user
         * chooses Yes (save, then close only if the save succeeds), No (discard and close) or
         * Cancel.
         */
        public void internalFrameClosing(InternalFrameEvent e){
            if (modified){
                switch (JOptionPane.showConfirmDialog(SysCurrentDomainFrame.this,DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),getTitle(),JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE)){
                    case JOptionPane.YES_OPTION:
                        // The cleaner disposes only when the save hook has cleared modified. If
                        // the store call fails the flag stays true and the frame stays open with
                        // the edits intact.
                        wireWorker.setCleaner(new WireWorker.Cleaner(){
                            public void clean(){
                                wireWorker.setCleaner(null);
                                if (!modified) dispose();
                            }
                        });
                        // Calls Save directly rather than through a button, so Save's own guards
                        // still apply. If the worker is busy or nothing is open, no save starts.
                        saveAction.actionPerformed(new ActionEvent(saveAction,0,(String)saveAction.getValue(Action.ACTION_COMMAND_KEY)));
                        break;
                    case JOptionPane.NO_OPTION:
                        // Stops any running load or save before disposing, so its hook does not
                        // touch a disposed frame.
                        wireWorker.interrupt();
                        dispose();
                        break;
                    // Dismissing the dialog without choosing keeps the edits, as CANCEL does.
                    case JOptionPane.CANCEL_OPTION:
                    default:
                        break;
                }
            }else{
                wireWorker.interrupt();
                dispose();
            }
        }
        
        /**
         * Disposes the toolbar's top-level window only when that ancestor is still a Window at
         * this point, then deregisters both datasets from the exception adapter.
         */
        public void internalFrameClosed(InternalFrameEvent e){
            Container topAncestor=toolBar.getTopLevelAncestor();
            if (topAncestor instanceof Window) ((Window)topAncestor).dispose();
            DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(new DataSet[]{domainDataSet,parameterDataSet});
        }
    }
    
    /**
     * Closing goes through the same closing event as the frame's close box, so unsaved edits get
     * the same prompt.
     */
    private class CloseAction extends AbstractAction {

        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"),null);
            // Icons are loaded only outside design time. Caption and tooltip are set either way.
            if (!Beans.isDesignTime()) putValue(Action.SMALL_ICON,new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
            putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e){
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }
    
    private class RefreshAction extends AbstractAction {

        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"),null);
            if (!Beans.isDesignTime()) putValue(Action.SMALL_ICON,new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
            putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("REFRESH"));
        }

        public void actionPerformed(ActionEvent e){
            // A click while the open-time load or a save is running is ignored rather than queued.
            if (!wireWorker.isIdle()) return;
            wireWorker.setWorker(new WireWorker.Worker(){
                public Object work() throws Throwable{
                    // Fetches the domain first, then the profiles. The hook reads them by the same
                    // positions, 0 and 1.
                    RecordSet sysDiRecs=fetchCurrentDomain();            
                    RecordSet sysUpRecs=fetchUnitProfiles();
                    return new RecordSet[]{sysDiRecs,sysUpRecs};
                }
            });
            // Replaces both datasets' contents with the fresh record sets, discarding any unsaved
            // edits, which is why Refresh is enabled only when modified is false.
            wireWorker.setHook(new WireWorker.Hook(){
                public void hook(Object rsObj){
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    RecordSet sysDiRecs=((RecordSet[])rsObj)[0];
                    RecordSet sysUpRecs=((RecordSet[])rsObj)[1];
                    // Emptying before loading keeps rows from an earlier refresh from piling up
                    // alongside the new ones.
                    domainDataSet.empty();
                    parameterDataSet.empty();
                    DataSetHelper.loadFromRecordSet(domainDataSet,sysDiRecs,true,null);
                    DataSetHelper.loadFromRecordSet(parameterDataSet,sysUpRecs);
                    // Cleared again after both loads so the action buttons reflect the freshly
                    // loaded, unedited data.
                    modified=false;
                    updateActionStates();
                }
            });
            wireWorker.start();
        }
    }
    
    /**
     * Sends both datasets' pending changes to the server in one store call, then applies the
     * server's returned values and marks the data clean.
     */
    private class SaveAction extends AbstractAction {

        SaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"),null);
            if (!Beans.isDesignTime()) putValue(Action.SMALL_ICON,new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));
            putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("SAVE"));
        }

        public void actionPerformed(ActionEvent e){
            // Does nothing when a dataset is closed, nothing has changed, or the worker is busy.
            // Closing's Yes branch depends on these same guards.
            if (!domainDataSet.isOpen()||!parameterDataSet.isOpen()||!modified) return;
            if (!wireWorker.isIdle()) return;
            wireWorker.setWorker(new WireWorker.Worker(){
                public Object work() throws Throwable{
                    // The positions are fixed: 0 carries the domain changes and 1 the profile
                    // changes. The server's returned array is read by the same positions in the
                    // hook.
                    DeltaRecordSet rDRSs[]=new DeltaRecordSet[2];
                    for (int i=0,j=rDRSs.length;i<j;i++){
                        rDRSs[i]=new DeltaRecordSet();
                    }
                    DataSetHelper.saveToDeltaRecordSet(domainDataSet,rDRSs[0]);
                    DataSetHelper.saveToDeltaRecordSet(parameterDataSet,rDRSs[1]);
        		    VariantHolder value=new VariantHolder();
        		    VariantHolder error=new VariantHolder();
                    SysCurrentDomain stub=(SysCurrentDomain)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysCurrentDomain.class);
                    // A false result throws with the server's error text. The hook then does not
                    // run, so modified stays true and the edits remain for another try.
                    if (!stub.store(rDRSs,value,error)) throw new Exception((String)error.value);
                    return (DeltaRecordSet[])value.value;
                }
            });
            wireWorker.setHook(new WireWorker.Hook(){
                public void hook(Object deltasObj){
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    DeltaRecordSet sysDiDeltas=((DeltaRecordSet[])deltasObj)[0];
                    DeltaRecordSet sysUpDeltas=((DeltaRecordSet[])deltasObj)[1];
                    // The server may return values for stored rows. They are written back only
                    // when a delta set is present and not empty, so a side with no returned rows
                    // is left untouched.
                    if (sysDiDeltas!=null&&sysDiDeltas.recordCount()>0){
                        DataSetHelper.backfillFromDeltaRecordSet(domainDataSet,sysDiDeltas);
                    }
                    if (sysUpDeltas!=null&&sysUpDeltas.recordCount()>0){
                        DataSetHelper.backfillFromDeltaRecordSet(parameterDataSet,sysUpDeltas);
                    }
                    // Merging folds the saved edits into the datasets' base state, so a later
                    // Cancel reverts only to these saved values, not to the values from before the
                    // save.
                    domainDataSet.mergeChanges(true);
                    parameterDataSet.mergeChanges(true);
                    modified=false;
                    updateActionStates();
                }
            });
            wireWorker.start();
        }
    }
    
    /**
     * Drops the edits in both datasets without touching the server and marks the frame clean. It
     * has no worker guard, so it only restores local state.
     */
    private class CancelAction extends AbstractAction {

        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"),null);
            if (!Beans.isDesignTime()) putValue(Action.SMALL_ICON,new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
            putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("CANCEL"));
        }

        public void actionPerformed(ActionEvent e){
            // cancel abandons the row edit still in progress, then reset restores the last loaded
            // or merged contents. Running reset first would leave the open row edit pending.
            domainDataSet.cancel();
            domainDataSet.reset();
            parameterDataSet.cancel();
            parameterDataSet.reset();
            modified=false;
            updateActionStates();
        }
    }
    
    /**
     * Shared by both datasets. It checks required fields on the domain side and marks any edit
     * start in either dataset as a pending change.
     */
    private class DataSetEditListener extends EditAdapter {

        public void updating(DataSet ds,ReadWriteRow row,ReadRow dfltRow) throws Exception{
            // Profile rows are skipped, so required-field rules apply only to the domain row. A
            // failed check throws and stops the post.
            if (ds.getStorageDataSet()==parameterDataSet) return;
            checkRequiredColumns(row,dfltRow);
        }
        
        public void adding(DataSet ds,ReadWriteRow row) throws Exception{
            if (ds.getStorageDataSet()==parameterDataSet) return;
            checkRequiredColumns(row,null);
        }
        
        /**
         * Fires when editing of a row begins, so Save and Cancel become available as soon as the
         * user starts typing.
         */
        public void modifying(DataSet ds){
            modified=true;
            updateActionStates();
        }
    }
    
    /**
     * A finished load means the dataset matches its source, so any pending-change state is
     * cleared.
     */
    private class DataSetLoadListener implements LoadListener{

        public void dataLoaded(LoadEvent e) {
            modified=false;
            updateActionStates();
        }
    }
    
    /**
     * A store event likewise leaves nothing pending, so the flag is cleared and the buttons
     * updated.
     */
    private class DataSetStoreListener implements StoreListener {

        public void dataStored(StoreEvent e){
            modified=false;
            updateActionStates();
        }
    }
    
    /**
     * Keeps PARM_VAL equal to the value in effect: the unit value when one is given, otherwise the
     * default. With DFLT_PARM_VAL "10", clearing the unit value sets PARM_VAL to "10", and
     * entering "20" sets it to "20".
     */
    private class ProfileDataSetUnitParmValColumnChangeListener extends ColumnChangeAdapter{

        public void changed(DataSet ds, Column c, Variant newValue) {
            if (newValue.getString().length()==0) {
                ds.setString("PARM_VAL",ds.getString("DFLT_PARM_VAL"));
            } else {
                ds.setString("PARM_VAL",newValue.getString());
            }
        }
    }
    
    /**
     * Checks a typed SA code against personnel records before the value is accepted. A blank code
     * clears the SA columns, and a known code fills the SA id and name.
     */
    private class DataSetSaCodeColumnChangeListener extends ColumnChangeAdapter{
        public void validate(DataSet ds,Column c,Variant newValue){
            // A blank code is stored as an assigned null, and the id, number and name are nulled
            // with it, so no stale person stays attached.
            if (newValue.getString().length()==0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("SA_ID");
                ds.setAssignedNull("SA_NUM");
                ds.setAssignedNull("SA_NAME");
            }else{
                VariantHolder value=new VariantHolder();
                value.value=new TransientRecordSet();
                VariantHolder error=new VariantHolder();
                try{
                    // A successful lookup copies the first matching record's id and full name, and
                    // swaps the typed text for the code as stored on that record.
                    if (SysPersonnelHelper.get(null,newValue.toString(),null,true,SysCurrentDomainFrame.this,value,error)) {
                        RecordSet rs=(RecordSet)value.value;
                        ds.setBigDecimal("SA_ID",rs.getRecord(0).getField("PRSNL_ID").getNumber());
                        ds.setString("SA_NAME",rs.getRecord(0).getField("FULL_NAME").getString());
                        newValue.setString(rs.getRecord(0).getField("PRSNL_CODE").getString());
                    }else throw new Exception((String)error.value);
                }catch (Exception ex){
                    // Any failure, including an unknown code, becomes a DataAwareException tied to
                    // the column and the SA code field, which rejects the new value.
                    throw new DataAwareException(1004,ex.getMessage(),c,saCodeField);
                }
            }
        }
    }
    /**
     * Lets the user pick the SA from the personnel selection dialog. It returns the chosen
     * record's code as a string Variant, which then passes through the validator above, or null
     * when the dialog yields nothing.
     */
    private class DataSetSaCodeColumnCustomEditListener implements ColumnCustomEditListener{
        public Variant customEdit(DataSet ds,Column c){
            RecordSet rs=null;
            if ((rs=SysPersonnelSelectDialog.select(SysCurrentDomainFrame.this,null,false,true))!=null){
                Variant v=new Variant(Variant.STRING);
                v.setString(rs.getRecord(0).getField("PRSNL_CODE").getString());
                return v;
            }
            return null;
        }
    }
    /**
     * Resolves a typed or picked LM code to LM_ID and LM_NAME. It uses personnelRecord to skip the
     * remote lookup when the code just came from the selection dialog.
     */
    private class dataSetLmCodeColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet ds,Column c,Variant newValue){
            // A blank code becomes an assigned null and clears the linked id and name.
            if (newValue.getString().length()==0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("LM_ID");
                ds.setAssignedNull("LM_NAME");
            }else{
                // The lookup runs unless the cached record's code equals the new value. For
                // example, picking P01 in the dialog caches P01's record and returns "P01", so no
                // lookup happens. Typing "P02" afterwards fails the match and triggers a lookup.
                if (!(personnelRecord!=null&&(personnelRecord.getField("PRSNL_CODE").getString().equals(newValue.getString())))){
                    VariantHolder value=new VariantHolder();
                    value.value=new TransientRecordSet();
                    VariantHolder error=new VariantHolder();
                    try{
                        if (SysPersonnelHelper.get(null,newValue.toString(),null,true,SysCurrentDomainFrame.this,value,error)) {
                            personnelRecord=((RecordSet)value.value).getRecord(0);
                            newValue.setString(personnelRecord.getField("PRSNL_CODE").getString());
                        }else throw new Exception((String)error.value);
                    }catch (Exception ex){
                        // A failed lookup rejects the value through a DataAwareException on the LM
                        // code field. The cache is left as it was.
                        throw new DataAwareException(1004,ex.getMessage(),c,lmCodeField);
                    }
                }
                // By this point personnelRecord holds either the dialog's pick or the freshly
                // looked-up record, and its id and full name are copied into the row.
                ds.setBigDecimal("LM_ID",personnelRecord.getField("PRSNL_ID").getNumber());
                ds.setString("LM_NAME",personnelRecord.getField("FULL_NAME").getString());
                // Cleared so the next code typed by hand is always looked up and not matched
                // against this record.
                personnelRecord=null;
            }
        }
    }
    /**
     * Opens the personnel selection dialog for the LM code and caches the chosen record for the
     * validator before returning its code. It returns null when the dialog yields nothing, leaving
     * the cache unchanged.
     */
    private class dataSetLmCodeColumnCustomEditListener implements ColumnCustomEditListener{
        public Variant customEdit(DataSet ds,Column c){
            RecordSet rs=null;
            if ((rs=SysPersonnelSelectDialog.select(SysCurrentDomainFrame.this,null,false,true))!=null){
                personnelRecord=rs.getRecord(0);
                Variant v=new Variant(Variant.STRING);
                v.setString(personnelRecord.getField("PRSNL_CODE").getString());
                return v;
            }
            return null;
        }
    }
}
