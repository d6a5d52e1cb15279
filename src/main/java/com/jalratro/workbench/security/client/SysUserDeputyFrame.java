/*
 * Builds an internal frame for maintaining user deputies, with one tab holding an editable list of
 * deputies and their effective and expiry dates, and a read-only log tab filtered by deputy code.
 * The list dataset loads and saves through DeputyBean, which the provider and resolver wrap around
 * the shared VisibleWireWorker, and DeputyBean calls the remote SysUserDeputy list and flush
 * operations. Opening the frame checks privileges, registers both datasets and runs loadData once;
 * its hook fills the code lookup and then triggers the first refresh. Edit, load and store
 * listeners maintain the modified flag, from which updateActions derives toolbar and dataset
 * permissions. Every close request goes through confirmClose.
 */
package com.jalratro.workbench.security.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.RowStatus;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.intf.SysPersonnelOfType;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.intf.SysUserDeputy;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * <p>
 * Title: SysUserDeputyFrame
 * </p>
 * 
 * <p>
 * Description: 委托代理
 * </p>
 * 在委托代理管理界面中，创建某个用户的委托代理，设置委托人和被委托人，
 * 设置委托的生效日期以及失效日期。
 * 
 */

public class SysUserDeputyFrame extends FunctionFrame {
	private JPanel filterSpacerPanel;

	private JButton findDeputyButton;

	/**
	 * Read-only log rows filled by the log tab's refresh; its DEPUTY_CODE precision also limits
	 * the filter field's length.
	 */
	private StorageDataSet logDataSet;

	private StorageDataSet listDataSet;

	/**
	 * Lookup rows for the GR_RV code group, loaded once by loadData and used by the log's
	 * description pick list.
	 */
	private StorageDataSet codeDataSet;

	private JPanel logListPanel;

	private JPanel listPanel;

	private JLabel logLineCountLabel;

	private JLabel logLineCaptionLabel;

	private JPanel logStatusPanel;

	private JLabel lineCountLabel;

	private JLabel listLineCaptionLabel;

	private JPanel listStatusPanel;

	private JButton closeButton;

	private JPanel southPanel;

	private JToolBar toolBar;

	private JPanel logSouthPanel;

	private JdbTable logTable;

	private TableScrollPane logScrollPane;

	private JTextField deputyCodeField;

	private JLabel deputyCodeLabel;

	private JPanel filterPanel;

	private JButton cancelButton;

	private JButton saveButton;

	private JButton deleteButton;

	private JButton newButton;

	private JButton refreshButton;

	private JPanel listSouthPanel;

	private JdbTable listTable;

	private TableScrollPane listScrollPane;

	private JPanel logPanel;

	private JPanel listTabPanel;

	private JTabbedPane tabbedPane;

	/**
	 * True while the list holds unsaved inserts, deletes or edits; setModified keeps the toolbar
	 * in step with it.
	 */
	private boolean modified = false;

	/**
	 * Privilege flags filled by checkPrivileges; all stay false until it has run.
	 */
	private boolean canView = false;

	private boolean canAdd = false;

	private boolean canModify = false;

	private boolean canDelete = false;

	/**
	 * Guards loadData so the code lookup and first refresh happen only once; the load hook clears
	 * it.
	 */
	private boolean loadPending = true;

	private RefreshAction refreshAction = new RefreshAction();

	private ListNewAction newAction = new ListNewAction();

	private ListRemoveAction removeAction = new ListRemoveAction();

	private ListSaveAction saveAction = new ListSaveAction();

	private ListCancelAction cancelAction = new ListCancelAction();

	private CloseAction closeAction = new CloseAction();

	private DeputyBean deputyBean = new DeputyBean();

	/**
	 * Single worker shared by every remote call in the frame, so each caller installs its own
	 * worker body or hook before starting it.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * The provider and resolver both route through deputyBean and the same worker, so list loads
	 * and saves share the worker's hook.
	 */
	private RecordSetProvider provider = new RecordSetProvider(deputyBean,
			worker);

	private DeltaRecordSetResolver resolver = new DeltaRecordSetResolver(
			deputyBean, worker);

	public SysUserDeputyFrame() {
		/* super title is set in initComponents() */
		this.setBounds(0, 0, 480, 320);

		// Building the components is attempted first; a failure is only printed, and the lines
		// after it still expect the fields to exist.
		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Needs both the filter field and logDataSet from initComponents; the document upper-cases
		// input and caps its length at the DEPUTY_CODE column's precision.
		this.deputyCodeField.setDocument(new DBPlainDocument(
				CharacterCase.upperCase, this.logDataSet.getColumn(
						"DEPUTY_CODE").getPrecision()));

		// The frame is packed after the document swap so the final size comes from the components'
		// preferred sizes, not the initial 480 by 320 bounds.
		this.pack();

		// Attaches the worker to the desktop under this frame's title, handing it the south panel
		// and the toolbar and tabbed pane.
		this.worker.attachDesktop(this.getTitle(),
				3, this.southPanel, new Component[] {
						this.toolBar, this.tabbedPane });
	}

	/**
	 * Every change of the flag immediately recomputes the actions, so callers never need to call
	 * updateActions themselves.
	 */
	private void setModified(boolean value) {
		this.modified = value;
		this.updateActions();
	}

	private boolean isModified() {
		return this.modified;
	}

	/**
	 * Derives the toolbar state, the list's edit permissions and the row-count labels from the
	 * selected tab, the modified flag and the privilege flags.
	 */
	private void updateActions() {
		if (this.tabbedPane.getSelectedComponent() == this.listTabPanel) {
			this.refreshAction.setEnabled(this.isModified());
			this.newAction.setEnabled(false);
			this.saveAction.setEnabled(!this.isModified());
			this.cancelAction.setEnabled(!this.isModified());
			this.removeAction.setEnabled(this.listDataSet.getRowCount() == 0);

			// Inserts follow the add privilege alone, while delete and update need a non-empty
			// list plus the privilege, or a current row that was just inserted, so a user may
			// still fix or drop a row they added without holding modify or delete rights.
			this.listDataSet.setEnableInsert(this.canAdd);
			this.listDataSet.setEnableDelete((!this.listDataSet.isEmpty() && this.canDelete)
					|| ((this.listDataSet.getStatus() & RowStatus.INSERTED) != 0));
			this.listDataSet.setEnableUpdate((!this.listDataSet.isEmpty() && this.canModify)
					|| ((this.listDataSet.getStatus() & RowStatus.INSERTED) != 0));

			// Effective list-tab rules: refresh only with no pending changes, new always, save and
			// cancel only with pending changes, delete only when rows exist.
			this.refreshAction.setEnabled(!this.isModified());
			this.newAction.setEnabled(true);
			this.saveAction.setEnabled(this.isModified());
			this.cancelAction.setEnabled(this.isModified());
			this.removeAction.setEnabled(this.listDataSet.getRowCount() != 0);

			// The log tab is disabled while changes are pending, so unsaved edits cannot be left
			// behind by switching tabs.
			this.tabbedPane.setEnabledAt(this.tabbedPane
					.indexOfComponent(this.logPanel), !this.isModified());

			this.lineCountLabel
					.setText(Integer.toString(this.listDataSet.getRowCount()));
		} else {
			// On the log tab only refresh is offered, since the log is read-only.
			this.refreshAction.setEnabled(true);
			this.newAction.setEnabled(false);
			this.saveAction.setEnabled(false);
			this.cancelAction.setEnabled(false);
			this.removeAction.setEnabled(false);

			this.logLineCountLabel.setText(Integer.toString(this.logDataSet
					.getRowCount()));

		}
	}

	/**
	 * Runs at most once per frame, on first open, after privileges have allowed viewing.
	 */
	private void loadData() {
		if (!this.loadPending) {
			return;
		}

		// The worker body fetches the GR_RV code rows and re-checks privileges, returning a
		// one-element array the hook unpacks.
		this.worker.setWorker(new WireWorker.Worker() {
			@Override
			public Object work() throws Throwable {
				RecordSet[] result = new RecordSet[1];

				result[0] = SysCodeHelper.getRecordSet("GR_RV");

				SysUserDeputyFrame.this.checkPrivileges();

				return result;
			}
		});
		// Both a failure and a resume request stop the worker and dispose the frame, so a failed
		// initial load never leaves a half-loaded window open.
		this.worker.setCorrector(new WireWorker.Corrector() {
			@Override
			public void correct(Throwable ex) {
				SysUserDeputyFrame.this.worker.interrupt();
				SysUserDeputyFrame.this.dispose();
			}
		});
		this.worker.setResumer(new WireWorker.Resumer() {
			@Override
			public void resume() {
				SysUserDeputyFrame.this.worker.interrupt();
				SysUserDeputyFrame.this.dispose();
			}
		});
		// The list's provider is enabled only here, after the view privilege is confirmed, so the
		// list's first load happens through the refresh issued at the end of this hook.
		this.worker.setHook(new WireWorker.Hook() {
			@Override
			public void hook(Object result) {
				DataSetHelper.loadFromRecordSet(SysUserDeputyFrame.this.codeDataSet,
						((RecordSet[]) result)[0]);

				SysUserDeputyFrame.this.updateActions();

				SysUserDeputyFrame.this.loadPending = false;

				// A user who lost view rights between opening and loading is sent through the
				// normal closing path; with nothing modified, confirmClose disposes at once.
				if (!SysUserDeputyFrame.this.canView) {
					SysUserDeputyFrame.this
							.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					return;
				}

				SysUserDeputyFrame.this.provider.setEnabled(true);
				// Invokes the refresh action directly, as a toolbar click would, so the first list
				// load uses the same hook and path as a manual refresh.
				SysUserDeputyFrame.this.refreshAction.actionPerformed(new ActionEvent(
						SysUserDeputyFrame.this.refreshAction, 0,
						(String) SysUserDeputyFrame.this.refreshAction
								.getValue(Action.ACTION_COMMAND_KEY)));
			}
		});
		this.worker.start();
	}

	/**
	 * Central close path for the title-bar close, the close button and a denied view privilege,
	 * since the frame's own close operation does nothing.
	 */
	private void confirmClose() {
		if (this.isModified()) {
			// Yes saves and then closes, No drops the changes and closes, and Cancel keeps the
			// frame open. Any other result also keeps the frame open.
			switch (JOptionPane.showConfirmDialog(this,
					DataModel.getDefault().getSentence(
							"MSG_EXIT_WITHOUT_SAVING_PROMPT"), this.getTitle(),
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE)) {
			case JOptionPane.YES_OPTION:
				this.saveAction.actionPerformed(new ActionEvent(this.saveAction,
						0,
						(String) this.saveAction
								.getValue(Action.ACTION_COMMAND_KEY)));

				// The hook is replaced after the save has been started so the frame disposes when
				// the worker finishes; it clears itself first so later work on the worker cannot
				// close the frame again.
				this.worker.setHook(new WireWorker.Hook() {
					@Override
					public void hook(Object result) {
						SysUserDeputyFrame.this.worker.setHook(null);
						SysUserDeputyFrame.this.dispose();
					}
				});

				break;
			// Discarding changes stops any running remote call before disposing.
			case JOptionPane.NO_OPTION:
				this.worker.interrupt();
				this.dispose();

				break;
			case JOptionPane.CANCEL_OPTION:
				break;
			default:
				break;
			}
		} else {
			this.worker.interrupt();
			this.dispose();
		}
	}

	/**
	 * Builds the two datasets and their columns first, then the toolbar, the list tab and the log
	 * tab; the column model strings tie each column to a field of the remote record sets.
	 */
	private void initComponents()
	throws Exception {
		this.codeDataSet = new StorageDataSet();
		this.listDataSet = new StorageDataSet();
		this.listDataSet
				.addStoreListener(new com.jalratro.workbench.security.client.SysUserDeputyFrame.DeputyDataSetStoreListener());
		this.listDataSet
				.addLoadListener(new com.jalratro.workbench.security.client.SysUserDeputyFrame.DeputyDataSetLoadListener());
		this.listDataSet
				.addEditListener(new com.jalratro.workbench.security.client.SysUserDeputyFrame.DeputyDataSetEditListener());
		// Loads and saves of the list go through the provider and resolver, which both call
		// DeputyBean on the shared worker.
		this.listDataSet.setProvider(this.provider);
		this.listDataSet.setResolver(this.resolver);
		Column deputyIdColumn3 = new Column();
		Column deputyCodeColumn3 = new Column();
		Column deputyNameColumn2 = new Column();
		Column effDateColumn2 = new Column();
		Column expdDateColumn2 = new Column();
		Column userIdColumn2 = new Column();
		// The deputy and user ids stay hidden; DEPUTY_ID is filled by the deputy-code validator
		// from the chosen person.
		deputyIdColumn3.setVisible(0);
		deputyIdColumn3.setModel("SYS_USER_DPT.DEPUTY_ID");
		deputyCodeColumn3.setHeaderForeground(SystemColor.activeCaption);
		deputyCodeColumn3
				.addColumnChangeListener(new com.jalratro.workbench.security.client.SysUserDeputyFrame.DeputyDataSetDeputyCodeColumnChangeListener());
		deputyCodeColumn3
				.addColumnCustomEditListener(new com.jalratro.workbench.security.client.SysUserDeputyFrame.DeputyDataSetDeputyCodeColumnCustomEditListener());
		// The code column opens the personnel picker through its custom editor, and typed or
		// picked codes are checked by its change listener.
		deputyCodeColumn3.setCustomEditable(true);
		deputyCodeColumn3.setModel("DEPUTY.DEPUTY_CODE");
		// The name is read-only because the code validator writes it from the personnel lookup.
		deputyNameColumn2.setEditable(false);
		deputyNameColumn2.setModel("DEPUTY.DEPUTY_NAME");
		effDateColumn2.setModel("SYS_USER_DPT.EFF_DATE");
		expdDateColumn2.setModel("SYS_USER_DPT.EXPD_DATE");
		userIdColumn2.setVisible(0);
		userIdColumn2.setModel("SYS_USER_DPT.USER_ID");
		this.listDataSet.setColumns(new Column[] { deputyIdColumn3,
				deputyCodeColumn3, deputyNameColumn2, effDateColumn2,
				expdDateColumn2, userIdColumn2 });
		this.listDataSet
				.addNavigationListener(new com.jalratro.workbench.security.client.SysUserDeputyFrame.DataSetNavigationListener());
		this.logDataSet = new StorageDataSet();
		this.logDataSet.setEditable(false);
		Column logGrRvColumn2 = new Column();
		Column grRvDescColumn = new Column();
		Column logDeputyIdColumn2 = new Column();
		Column logDeputyCodeColumn2 = new Column();
		Column logDeputyNameColumn2 = new Column();
		Column logEffDateColumn2 = new Column();
		Column logExpdDateColumn2 = new Column();
		Column opTimeColumn2 = new Column();
		logGrRvColumn2.setVisible(0);
		logGrRvColumn2.setModel("SYS_USER_DA.GR_RV");
		// The description column resolves the row's GR_RV value against CODE in codeDataSet and
		// shows the matching DESCRIPTION, so codeDataSet must be loaded before the log rows
		// display meaningful text.
		grRvDescColumn.setCalcType(3);
		PickListDescriptor picklistDescriptor1 = new PickListDescriptor(this.codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "GR_RV" }, "DESCRIPTION", true);
		grRvDescColumn.setPickList(picklistDescriptor1);
		grRvDescColumn.setVisible(1);
		grRvDescColumn.setModel("SYS_CODE_DESC.GR_RV_DESC");
		logDeputyIdColumn2.setVisible(0);
		logDeputyIdColumn2.setModel("SYS_USER_DPT.DEPUTY_ID");
		logDeputyCodeColumn2.setModel("DEPUTY.DEPUTY_CODE");
		logDeputyNameColumn2.setModel("DEPUTY.DEPUTY_NAME");
		logEffDateColumn2.setModel("SYS_USER_DPT.EFF_DATE");
		logExpdDateColumn2.setModel("SYS_USER_DPT.EXPD_DATE");
		opTimeColumn2.setEditable(false);
		opTimeColumn2.setModel("SYS_USER_DA.OP_TIME");
		this.logDataSet.setColumns(new Column[] { logGrRvColumn2,
				grRvDescColumn, logDeputyIdColumn2, logDeputyCodeColumn2,
				logDeputyNameColumn2, logEffDateColumn2, logExpdDateColumn2,
				opTimeColumn2 });
		this.setTitle(DataModel.getDefault().getCaption("DEPUTY"));
		this.setResizable(true);
		this.setMaximizable(true);
		this.setIconifiable(true);
		this.setClosable(true);
		// Closing is left to the frame listener, which routes it through confirmClose so pending
		// edits can be saved or kept.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new com.jalratro.workbench.security.client.SysUserDeputyFrame.ThisInternalFrameListener());
		this.southPanel = new JPanel();
		BorderLayout borderLayout1 = new BorderLayout();
		
		this.southPanel.setLayout(borderLayout1);
		this.getContentPane().add(this.southPanel, "South");
		this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		
		this.getContentPane().add(this.toolBar, "North");
		this.closeButton = new JButton();
		
		this.toolBar.add(this.closeButton);
		this.closeButton.setAction(this.closeAction);
		this.closeButton.setText("");
		this.toolBar.addSeparator();
		this.refreshButton = new JButton();
		
		this.toolBar.add(this.refreshButton);
		this.refreshButton.setAction(this.refreshAction);
		this.refreshButton.setText("");
		this.toolBar.addSeparator();
		this.newButton = new JButton();
		
		this.toolBar.add(this.newButton);
		this.newButton.setAction(this.newAction);
		this.newButton.setText("");
		this.saveButton = new JButton();
		
		this.toolBar.add(this.saveButton);
		this.saveButton.setAction(this.saveAction);
		this.saveButton.setText("");
		this.cancelButton = new JButton();
		
		this.toolBar.add(this.cancelButton);
		this.cancelButton.setAction(this.cancelAction);
		this.cancelButton.setText("");
		this.toolBar.addSeparator();
		this.deleteButton = new JButton();
		
		this.toolBar.add(this.deleteButton);
		this.deleteButton.setAction(this.removeAction);
		this.deleteButton.setText("");
		this.tabbedPane = new JTabbedPane();
		this.tabbedPane
				.addChangeListener(new com.jalratro.workbench.security.client.SysUserDeputyFrame.ContentPaneChangeListener());
		this.getContentPane().add(this.tabbedPane);
		this.listTabPanel = new JPanel();
		BorderLayout borderLayout8 = new BorderLayout();
		
		this.listTabPanel.setLayout(borderLayout8);
		this.tabbedPane.addTab(DataModel.getDefault().getCaption("DEPUTY"),
				null,
				this.listTabPanel, null);
		this.listSouthPanel = new JPanel();
		BorderLayout borderLayout9 = new BorderLayout();
		
		this.listSouthPanel.setLayout(borderLayout9);
		this.listTabPanel.add(this.listSouthPanel, "South");
		this.listStatusPanel = new JPanel();
		GridBagLayout gbl_statusPanel = new GridBagLayout();
		
		// Rows of 5, 0 and 5 pixels and columns of 5, 0, 0 and 5 pixels put a 5-pixel margin
		// around the caption and count labels placed in the middle cells.
		int[] gbl_statusPanel_rowHeights = new int[3];
		
		gbl_statusPanel_rowHeights[0] = 5;
		
		gbl_statusPanel_rowHeights[2] = 5;
		gbl_statusPanel.rowHeights = gbl_statusPanel_rowHeights;
		int[] gbl_statusPanel_colWidths = new int[4];
		
		gbl_statusPanel_colWidths[0] = 5;
		
		gbl_statusPanel_colWidths[3] = 5;
		gbl_statusPanel.columnWidths = gbl_statusPanel_colWidths;
		this.listStatusPanel.setLayout(gbl_statusPanel);
		this.listSouthPanel.add(this.listStatusPanel, "East");
		this.listLineCaptionLabel = new JLabel();
		
		this.listLineCaptionLabel.setText(DataModel.getDefault().getLabel(
						"LINE_COUNT"));
		this.listStatusPanel.add(this.listLineCaptionLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.lineCountLabel = new JLabel();
		
		this.lineCountLabel.setText("0");
		this.listStatusPanel.add(this.lineCountLabel, new GridBagConstraints(2, 1, 1, 1,
						0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.listPanel = new JPanel();
		
		this.listPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("LIST"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		BorderLayout borderLayout3 = new BorderLayout();
		
		this.listPanel.setLayout(borderLayout3);
		this.listTabPanel.add(this.listPanel);
		this.listScrollPane = new TableScrollPane();
		
		this.listPanel.add(this.listScrollPane);
		this.listTable = new JdbTable();
		
		this.listTable.setName("listTable");
		this.listTable.setDataSet(this.listDataSet);
		// The list viewport asks for 25 by 15 row heights; with a 16-pixel row that is 400 by 240
		// pixels.
		this.listScrollPane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 25,
				this.listTable.getRowHeight() * 15));
		this.listScrollPane.setViewportView(this.listTable);
		this.logPanel = new JPanel();
		BorderLayout borderLayout4 = new BorderLayout();
		
		this.logPanel.setLayout(borderLayout4);
		this.tabbedPane.addTab(DataModel.getDefault().getCaption("LOG"),
				null,
				this.logPanel, null);
		this.logSouthPanel = new JPanel();
		BorderLayout borderLayout5 = new BorderLayout();
		
		this.logSouthPanel.setLayout(borderLayout5);
		this.logPanel.add(this.logSouthPanel, "South");
		this.logStatusPanel = new JPanel();
		GridBagLayout gbl_statusPanel1 = new GridBagLayout();
		
		int[] gbl_statusPanel_rowHeights1 = new int[3];
		
		gbl_statusPanel_rowHeights1[0] = 5;
		
		gbl_statusPanel_rowHeights1[2] = 5;
		gbl_statusPanel1.rowHeights = gbl_statusPanel_rowHeights1;
		int[] gbl_statusPanel_colWidths1 = new int[4];
		
		gbl_statusPanel_colWidths1[0] = 5;
		
		gbl_statusPanel_colWidths1[3] = 5;
		gbl_statusPanel1.columnWidths = gbl_statusPanel_colWidths1;
		this.logStatusPanel.setLayout(gbl_statusPanel1);
		this.logSouthPanel.add(this.logStatusPanel, "East");
		this.logLineCaptionLabel = new JLabel();
		
		this.logLineCaptionLabel.setText(DataModel.getDefault().getLabel(
						"LINE_COUNT"));
		this.logStatusPanel.add(this.logLineCaptionLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.logLineCountLabel = new JLabel();
		
		this.logLineCountLabel.setText("0");
		this.logStatusPanel.add(this.logLineCountLabel, new GridBagConstraints(2, 1, 1, 1,
						0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.filterPanel = new JPanel();
		
		this.logPanel.add(this.filterPanel, "North");
		this.filterPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("FILTER_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout gbl_filterPanel = new GridBagLayout();
		
		int[] gbl_filterPanel_rowHeights = new int[2];
		
		gbl_filterPanel_rowHeights[1] = 5;
		gbl_filterPanel.rowHeights = gbl_filterPanel_rowHeights;
		int[] gbl_filterPanel_colWidths = new int[5];
		
		gbl_filterPanel_colWidths[0] = 5;
		
		gbl_filterPanel_colWidths[4] = 5;
		gbl_filterPanel.columnWidths = gbl_filterPanel_colWidths;
		this.filterPanel.setLayout(gbl_filterPanel);
		this.deputyCodeLabel = new JLabel();
		
		this.deputyCodeLabel.setText(DataModel.getDefault().getLabel(
						"DEPUTY.DEPUTY_CODE"));
		this.filterPanel.add(this.deputyCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.deputyCodeField = new JTextField();
		
		this.deputyCodeField.setColumns(10);
		this.filterPanel.add(this.deputyCodeField, new GridBagConstraints(2, 0, 1, 1, 0.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));
		this.findDeputyButton = new JButton();
		
		this.findDeputyButton
				.addActionListener(new com.jalratro.workbench.security.client.SysUserDeputyFrame.LogDeputyCodeButtonActionListener());
		this.findDeputyButton.setMargin(new Insets(0, 0, 0, 0));
		this.findDeputyButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		this.filterPanel.add(this.findDeputyButton, new GridBagConstraints(3, 0, 1, 1, 0.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.filterSpacerPanel = new JPanel();
		BorderLayout borderLayout2 = new BorderLayout();
		
		this.filterSpacerPanel.setLayout(borderLayout2);
		// The spacer in the last column takes all extra width with weight 1.0, keeping the code
		// field and find button at the left of the filter panel.
		this.filterPanel.add(this.filterSpacerPanel, new GridBagConstraints(4, 0, 1, 1, 1.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.logListPanel = new JPanel();
		
		this.logListPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("LIST"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		BorderLayout borderLayout7 = new BorderLayout();
		
		this.logListPanel.setLayout(borderLayout7);
		this.logPanel.add(this.logListPanel);
		this.logScrollPane = new TableScrollPane();
		
		this.logListPanel.add(this.logScrollPane);
		this.logTable = new JdbTable();
		
		this.logTable.setName("logTable");
		this.logScrollPane.setPreferredSize(new Dimension(this.logTable.getRowHeight() * 25,
				this.logTable.getRowHeight() * 15));
		this.logTable.setDataSet(this.logDataSet);
		this.logScrollPane.setViewportView(this.logTable);
	}

	/**
	 * Queries the four deputy privileges with no object id; runs both from the open handler and
	 * inside the load worker, reusing one holder for all four calls.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder variantHolder = new VariantHolder();

		this.canView = SysUserPaHelper.validate(null, "SYS_USER_DEPUTY_VIEW",
				Global.UNKNOWN_ID, variantHolder);
		this.canAdd = SysUserPaHelper.validate(null, "SYS_USER_DEPUTY_ADD",
				Global.UNKNOWN_ID, variantHolder);
		this.canModify = SysUserPaHelper.validate(null, "SYS_USER_DEPUTY_MODIFY",
				Global.UNKNOWN_ID, variantHolder);
		this.canDelete = SysUserPaHelper.validate(null, "SYS_USER_DEPUTY_DELETE",
				Global.UNKNOWN_ID, variantHolder);
	}

	/**
	 * 内部窗口事件处理监听器
	 * 
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		/**
		 * Rejects a user without view rights before any dataset is registered or loaded; otherwise
		 * registers both datasets with the shared exception adapter and starts the one-time load.
		 */
		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			try {
				SysUserDeputyFrame.this.checkPrivileges();
				if (!SysUserDeputyFrame.this.canView) {
					SysUserDeputyFrame.this
							.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					return;
				}
			} catch (Exception e1) {
				throw new RuntimeException();
			}

			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
					new DataSet[] { SysUserDeputyFrame.this.listDataSet,
							SysUserDeputyFrame.this.logDataSet },
					SysUserDeputyFrame.this);

			SysUserDeputyFrame.this.loadData();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			SysUserDeputyFrame.this.confirmClose();
		}

		/**
		 * Disposes the Window the toolbar still belongs to, if any, and unregisters the datasets
		 * that the open handler registered.
		 */
		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			Container topContainer = SysUserDeputyFrame.this.toolBar
					.getTopLevelAncestor();

			if (topContainer instanceof Window) {
				((Window) topContainer).dispose();
			}

			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
					new DataSet[] { SysUserDeputyFrame.this.listDataSet,
							SysUserDeputyFrame.this.logDataSet });
		}
	}

	/**
	 * 关闭窗口事件处理
	 * 
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			if (!java.beans.Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/close.png")));
			}

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		/**
		 * Fires a closing event instead of disposing, so the button follows the same confirmation
		 * path as the title-bar close.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			SysUserDeputyFrame.this
					.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class LogDeputyCodeButtonActionListener implements
			ActionListener {
		/**
		 * Picks a person for the log filter and copies the first returned record's PRSNL_CODE into
		 * the field; a null result leaves the field unchanged.
		 */
		public void actionPerformed(ActionEvent event) {
			RecordSet rs = SysPersonnelSelectDialog.select(SysUserDeputyFrame.this,
					null, false, true);

			if (rs != null) {
				SysUserDeputyFrame.this.deputyCodeField.setText(rs.getRecord(0).getField(
						"PRSNL_CODE").getString());
			}
		}
	}

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);

			if (!java.beans.Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/refresh.png")));
			}

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
		}

		/**
		 * Acts on the visible tab: the list reloads through its provider, while the log runs its
		 * own remote query on the worker.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (SysUserDeputyFrame.this.tabbedPane.getSelectedComponent().equals(SysUserDeputyFrame.this.listTabPanel)) {
				// The hook is installed before refresh so it is in place when the reload, done by
				// the provider on the shared worker, completes.
				SysUserDeputyFrame.this.worker.setHook(new WireWorker.Hook() {
					@Override
					public void hook(Object result) {
						SysUserDeputyFrame.this.updateActions();
					}
				});

				SysUserDeputyFrame.this.listDataSet.refresh();
			} else if (SysUserDeputyFrame.this.tabbedPane.getSelectedComponent().equals(SysUserDeputyFrame.this.logPanel)) {
				SysUserDeputyFrame.this.worker.setWorker(new WireWorker.Worker() {
					@Override
					public Object work() throws Throwable {
						// The filter is an AND root that gets a DEPUTY_CODE equality leaf only
						// when the trimmed field is non-empty; for example, " AB12 " becomes
						// "AB12", while an empty field sends the root with no children.
						ConditionTree conditionTree = new ConditionTree();

						conditionTree.setRoot(new ConditionJointNode("AND"));

						String deputyCode = SysUserDeputyFrame.this.deputyCodeField
								.getText().trim();

						if (deputyCode.length() != 0) {
							ConditionLeafNode leaf = new ConditionLeafNode(
									"DEPUTY_CODE", 22, "=");

							leaf.setString(deputyCode);
							conditionTree.addChildLast(conditionTree.getRoot(), leaf);
						}

						HashMap<String, Object> importHolder = new HashMap();
						VariantHolder errcodeHolder = new VariantHolder();
						VariantHolder exportHolder = new VariantHolder();

						importHolder.put("filter", conditionTree);

						exportHolder.value = new TransientRecordSet();

						// A false return from viewLog carries the server's error text in
						// errcodeHolder, which is rethrown so the worker's failure handling sees
						// it.
						if (!((SysUserDeputy) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(SysUserDeputy.class)).viewLog(null,
								importHolder, exportHolder, errcodeHolder)) {
							throw new RemoteException((String) errcodeHolder.value);
						}

						return exportHolder.value;
					}
				});
				SysUserDeputyFrame.this.worker.setHook(new WireWorker.Hook() {
					@Override
					public void hook(Object result) {
						// The hook removes itself first so a later worker run does not reload the
						// log again.
						SysUserDeputyFrame.this.worker.setHook(null);

						SysUserDeputyFrame.this.updateActions();

						// The dataset is emptied before loading because loadFromRecordSet is
						// called on whatever rows are already there.
						SysUserDeputyFrame.this.logDataSet.empty();

						RecordSet rs = (RecordSet) result;

						DataSetHelper
								.loadFromRecordSet(SysUserDeputyFrame.this.logDataSet,
										rs);

						SysUserDeputyFrame.this.logDataSet.first();

						SysUserDeputyFrame.this.updateActions();
					}
				});
				SysUserDeputyFrame.this.worker.start();
			}
		}
	}

	private class ListNewAction extends AbstractAction {
		ListNewAction() {
			super(DataModel.getDefault().getCaption("NEW"), null);

			if (!java.beans.Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/add.png")));
			}

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Inserting marks the list modified through the edit listener, which enables save and
			// cancel.
			SysUserDeputyFrame.this.listDataSet.insertRow(false);
		}
	}

	private class ListRemoveAction extends AbstractAction {
		ListRemoveAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);

			if (!java.beans.Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/delete.png")));
			}

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			SysUserDeputyFrame.this.listDataSet.deleteRow();
		}
	}

	private class ListSaveAction extends AbstractAction {
		ListSaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);

			if (!java.beans.Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/save.png")));
			}

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
		}

		/**
		 * Posting first commits the row being edited, so it is part of the changes saveChanges
		 * hands to the resolver; the store listener clears the modified flag once they are stored.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			SysUserDeputyFrame.this.listDataSet.post();
			SysUserDeputyFrame.this.listDataSet.saveChanges();
		}
	}

	private class ListCancelAction extends AbstractAction {
		ListCancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);

			if (!java.beans.Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/cancel.png")));
			}

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
		}

		/**
		 * Cancel drops the edit of the current row and reset returns the list to its last loaded
		 * or saved state; the flag is cleared directly afterwards.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			SysUserDeputyFrame.this.listDataSet.cancel();
			SysUserDeputyFrame.this.listDataSet.reset();
			SysUserDeputyFrame.this.setModified(false);
		}
	}

	private class ContentPaneChangeListener implements ChangeListener {
		/**
		 * The visibility check keeps updateActions from running while tabs are added during
		 * construction, before the count labels it writes exist.
		 */
		@Override
		public void stateChanged(ChangeEvent e) {
			if (SysUserDeputyFrame.this.isVisible()) {
				SysUserDeputyFrame.this.updateActions();
			}
		}
	}

	/**
	 * Each row move recomputes the actions because delete and update depend on the current row's
	 * status.
	 */
	private class DataSetNavigationListener implements NavigationListener {
		@Override
		public void navigated(NavigationEvent e) {
			SysUserDeputyFrame.this.updateActions();
		}
	}

	/**
	 * Bridges the list dataset to the remote SysUserDeputy service: read supplies the rows for the
	 * provider, write sends the resolver's changes.
	 */
	private class DeputyBean implements RecordSetReader,
			DeltaRecordSetWriter {
		public RecordSet read() throws RemoteException {
			VariantHolder exportHolder = new VariantHolder();
			VariantHolder errcodeHolder = new VariantHolder();

			exportHolder.value = new TransientRecordSet();

			// A false return from list becomes a RemoteException carrying the server's error text.
			if (!((SysUserDeputy) new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(SysUserDeputy.class)).list(null,
					exportHolder, errcodeHolder)) {
				throw new RemoteException((String) errcodeHolder.value);
			}

			return (RecordSet) exportHolder.value;
		}

		public DeltaRecordSet write(DeltaRecordSet source)
				throws RemoteException {
			VariantHolder exportHolder = new VariantHolder();
			VariantHolder errcodeHolder = new VariantHolder();

			// Sends the change set to flush; a false return is reported the same way as in read.
			if (!((SysUserDeputy) new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(SysUserDeputy.class)).flush(source,
					exportHolder, errcodeHolder)) {
				throw new RemoteException((String) errcodeHolder.value);
			}
			return null;
		}
	}

	private class DeputyDataSetStoreListener implements
			StoreListener {
		/**
		 * A completed save means nothing is pending, so the flag resets.
		 */
		public void dataStored(StoreEvent e) {
			SysUserDeputyFrame.this.setModified(false);
		}
	}

	private class DeputyDataSetLoadListener implements LoadListener {
		/**
		 * A fresh load replaces any edits, so the flag resets.
		 */
		public void dataLoaded(LoadEvent e) {
			SysUserDeputyFrame.this.setModified(false);
		}
	}

	private class DeputyDataSetEditListener extends EditAdapter {
		@Override
		public void inserted(DataSet ds) {
			SysUserDeputyFrame.this.setModified(true);
		}

		@Override
		public void deleted(DataSet ds) {
			SysUserDeputyFrame.this.setModified(true);
		}

		@Override
		public void modifying(DataSet ds) {
			SysUserDeputyFrame.this.setModified(true);
		}
	}

	private class DeputyDataSetDeputyCodeColumnChangeListener
			extends ColumnChangeAdapter {
		/**
		 * Clearing the code deletes the whole row; any other code is looked up as personnel of
		 * type "US", and the first matching record supplies DEPUTY_ID from PRSNL_ID and
		 * DEPUTY_NAME from FULL_NAME.
		 */
		public void validate(DataSet ds, Column column, Variant value) {

			if (value.getString().length() == 0) {
				ds.deleteRow();

				return;
			}

			SysPersonnelOfType personnelOfType = (SysPersonnelOfType) new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(SysPersonnelOfType.class);
			VariantHolder iPersonnelHolder = new VariantHolder();
			VariantHolder errcodeHolder = new VariantHolder();

			iPersonnelHolder.value = new TransientRecordSet();

			try {
				if (!personnelOfType.get(value.getString(), "US",
						iPersonnelHolder, errcodeHolder)) {
					throw new Exception((String) errcodeHolder.value);
				}

				RecordSet rs = (RecordSet) iPersonnelHolder.value;

				ds.setBigDecimal("DEPUTY_ID", rs.getRecord(0)
						.getField("PRSNL_ID").getNumber());
				ds.setString("DEPUTY_NAME", rs.getRecord(0).getField("FULL_NAME")
						.getString());
			} catch (Exception e) {
				// Every lookup failure is rethrown as a DataAwareException tied to this column and
				// the list table, which rejects the entered code.
				throw new DataAwareException(
						1004, e
								.getMessage(), column,
						SysUserDeputyFrame.this.listTable);
			}
		}
	}

	private class DeputyDataSetDeputyCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		/**
		 * Opens the personnel picker limited to type "US" and returns the first pick's PRSNL_CODE
		 * as a string Variant; returning null when the dialog yields nothing leaves the cell
		 * unchanged.
		 */
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet rs;

			if ((rs = SysPersonnelSelectDialog.select(
					SysUserDeputyFrame.this, "US", null, false, true)) != null) {

				Variant v = new Variant(Variant.STRING);

				v.setString(rs.getRecord(0).getField("PRSNL_CODE").getString());

				return v;
			} else {
				return null;
			}
		}
	}
}
