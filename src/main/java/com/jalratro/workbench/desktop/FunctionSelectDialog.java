/*
 * Shows a modal picker over the list of system functions and hands the chosen row back as a
 * Record. The static select call builds the dialog for a Frame or Dialog owner, centres it and
 * blocks while it is visible. The select and cancel actions set the shared confirmed flag and
 * dispose the dialog, after which select reads the current dataSet row. Rows reach the table
 * through recordSetProvider, which is enabled and refreshed when the window opens and which pulls
 * its data from the nested reader's remote call. A load that brings at least one row enables the
 * select button.
 */
package com.jalratro.workbench.desktop;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.intf.SysFunction;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class FunctionSelectDialog extends JDialog {
	/**
	 * The same action instances back the buttons and, in the Dialog constructor, the hot-key
	 * bindings, so they must exist before initComponents runs; field initializers guarantee that.
	 */
	private FunctionSelectDialog.SelectAction selectAction = new FunctionSelectDialog.SelectAction();
	private FunctionSelectDialog.CancelAction cancelAction = new FunctionSelectDialog.CancelAction();
	private JPanel westPanel;
	private JPanel southPanel;
	private TableScrollPane tableScrollPane;
	private JdbTable listTable;
	private JPanel buttonPanel;
	private JButton selectButton;
	private JButton cancelButton;
	private FlowLayout buttonLayout;
	private JPanel listPanel;
	private BorderLayout listLayout;
	private StorageDataSet dataSet;
	private FunctionSelectDialog.SysFunctionBean sysFunctionBean = new FunctionSelectDialog.SysFunctionBean();
	/**
	 * Shared with recordSetProvider and attached to the west panel in initComponents.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	private RecordSetProvider recordSetProvider;
	/**
	 * Written by the constructors and the two actions, and read by select after the modal dialog
	 * returns; closing the window any other way leaves it false.
	 */
	private boolean confirmed;

	/**
	 * Registers a help key for the content pane but, unlike the Dialog constructor, binds no hot
	 * keys.
	 */
	private FunctionSelectDialog(Frame frame) {
		super(frame);
		// The provider must exist before initComponents, which installs it on the data set.
		this.recordSetProvider = new RecordSetProvider(this.sysFunctionBean, this.wireWorker);
		this.confirmed = false;
		this.initComponents();
		this.pack();
		HelpManager.getDefault().registerHelpKey(this.getContentPane(), this.getClass().getName());
	}

	private FunctionSelectDialog(Dialog dialog) {
		super(dialog);
		this.recordSetProvider = new RecordSetProvider(this.sysFunctionBean, this.wireWorker);
		this.confirmed = false;
		this.initComponents();
		this.pack();
		// An empty configured value leaves the map empty, so each action falls back to its default
		// key below.
		String hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
		HashMap hotKeyMap = new HashMap();
		String[] keys;
		int i;
		if (hotKeys.length() > 0) {
			int count = (keys = hotKeys.split(";")).length;

			// entries are NAME=KEY pairs separated by ';'
			for(i = 0; i < count; ++i) {
				String entry;
				// An entry is kept only when it is non-empty and its separator appears before the
				// last character, so a pair with no key text is dropped; with the layout above,
				// SL=F10 maps SL to F10. A later entry with the same name replaces an earlier one.
				if ((entry = keys[i]).length() != 0 && entry.indexOf(61) >= 0 && entry.indexOf(61) != entry.length() - 1) {
					int separatorIndex = entry.indexOf(61);
					hotKeyMap.put(entry.substring(0, separatorIndex), entry.substring(separatorIndex + 1));
				}
			}
		}

		// Parallel arrays: the hot-key name, its default stroke and its action share an index, so
		// SL is the select action with default F9 and ES is cancel with default ESC.
		keys = new String[]{"SL", "ES"};
		String[] defaultKeys = new String[]{"F9", "ESC"};
		Action[] actions = new Action[]{this.selectAction, this.cancelAction};
		// Bindings use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT on the content pane, so they fire while
		// focus is anywhere inside the dialog, including the table.
		InputMap inputMap = ((JComponent)this.getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = ((JComponent)this.getContentPane()).getActionMap();

		for(i = 0; i < keys.length; ++i) {
			String key = keys[i];
			String keyText;
			KeyStroke stroke;
			// When no stroke comes back, configured text that fails to build leaves that action
			// with no key at all, while a name missing from the map falls back to its default.
			if ((stroke = KeyStrokeHelper.buildKeyStroke(keyText = (String)hotKeyMap.get(key))) == null) {
				if (keyText != null) {
					continue;
				}

				stroke = KeyStrokeHelper.buildKeyStroke(defaultKeys[i]);
			}

			// The hot-key name doubles as the action-map key that links the stroke to its action.
			inputMap.put(stroke, key);
			actionMap.put(key, actions[i]);
		}

	}

	/**
	 * Returns null when the owner is null, is neither a Frame nor a Dialog, or the user does not
	 * confirm; otherwise returns the row current in the table when the dialog closed.
	 */
	public static Record select(Window window) {
		if (window != null && (window instanceof Frame || window instanceof Dialog)) {
			FunctionSelectDialog dialog;
			if (window instanceof Frame) {
				dialog = new FunctionSelectDialog((Frame)window);
			} else {
				dialog = new FunctionSelectDialog((Dialog)window);
			}

			Dimension preferredSize = dialog.getPreferredSize();
			Dimension size = window.getSize();
			Point location = window.getLocation();
			// Centres the dialog on the owner: an 800x600 owner at (100,50) with a 400x300 dialog
			// puts the dialog at (300,200).
			dialog.setLocation((size.width - preferredSize.width) / 2 + location.x, (size.height - preferredSize.height) / 2 + location.y);
			dialog.pack();
			// The dialog is modal, so this call blocks until an action or the window close
			// disposes it.
			dialog.setVisible(true);
			if (dialog.confirmed) {
				// The Record's format is rebuilt from the data set's column metadata before the
				// row is copied into it.
				RecordFormat format = new RecordFormat("@");
				DataSetHelper.saveMetaToRecordFormat(dialog.dataSet, format);
				DataRow row = new DataRow(dialog.dataSet);
				// Copies the row the table cursor is on when the dialog closed.
				dialog.dataSet.getDataRow(row);
				Record record = new Record(format);
				DataSetHelper.saveRowToRecord(row, record);
				return record;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	private void initComponents() {
		this.dataSet = new StorageDataSet();
		this.dataSet.addLoadListener(new FunctionSelectDialog.ListDataSetLoadListener());
		Column funcIdColumn;
		(funcIdColumn = new Column()).setModel("SYS_FUNCTION.FUNC_ID");
		Column descriptionColumn;
		(descriptionColumn = new Column()).setModel("SYS_FUNCTION.DESCRIPTION");
		Column privSelfChkColumn;
		(privSelfChkColumn = new Column()).setModel("SYS_FUNCTION.PRIV_SELF_CHK");
		// Hidden in the table but still kept as a data set column.
		privSelfChkColumn.setVisible(0);
		Column privIdColumn;
		(privIdColumn = new Column()).setModel("SYS_FUNCTION.PRIV_ID");
		Column privNameColumn;
		(privNameColumn = new Column()).setModel("SYS_PRIVILEGE.PRIV_NAME");
		Column moduleColumn;
		(moduleColumn = new Column()).setModel("SYS_FUNCTION.MODULE");
		Column methodColumn;
		(methodColumn = new Column()).setModel("SYS_FUNCTION.METHOD");
		Column parmStrColumn;
		(parmStrColumn = new Column()).setModel("SYS_FUNCTION.PARM_STR");
		Column iconPathColumn;
		(iconPathColumn = new Column()).setModel("SYS_FUNCTION.ICON_PATH");
		Column funcTypeColumn;
		(funcTypeColumn = new Column()).setModel("SYS_FUNCTION.FUNC_TYPE");
		// This array sets the data set's column order, which differs from the order the columns
		// were created in.
		this.dataSet.setColumns(new Column[]{funcIdColumn, descriptionColumn, privIdColumn, privNameColumn, privSelfChkColumn, moduleColumn, methodColumn, parmStrColumn, iconPathColumn, funcTypeColumn});
		// Modality is what makes select's setVisible call wait for the user's choice.
		this.setModal(true);
		this.addWindowListener(new FunctionSelectDialog.ThisWindowListener());
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"), DataModel.getDefault().getCaption("SYS_FUNCTION")));
		// windowOpened enables this provider and refreshes, so the data set is first filled when
		// the dialog opens.
		this.dataSet.setProvider(this.recordSetProvider);
		this.tableScrollPane = new TableScrollPane();
		this.listTable = new JdbTable();
		this.listTable.setName("listTable");
		// Sizes the table view in row heights, 30 wide by 20 tall; a 16-pixel row gives 480x320.
		this.listTable.setPreferredScrollableViewportSize(new Dimension(this.listTable.getRowHeight() * 30, this.listTable.getRowHeight() * 20));
		this.listPanel = new JPanel();
		this.getContentPane().add(this.listPanel);
		this.listLayout = new BorderLayout();
		this.listPanel.setLayout(this.listLayout);
		this.listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.listTable.setDataSet(this.dataSet);
		this.listTable.setEditable(false);
		this.tableScrollPane.getViewport().add(this.listTable);
		this.listPanel.add(this.tableScrollPane, "Center");
		this.southPanel = new JPanel();
		this.southPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.southPanel, "South");
		this.buttonPanel = new JPanel();
		this.southPanel.add(this.buttonPanel, "East");
		this.selectButton = new JButton();
		this.selectButton.setAction(this.selectAction);
		this.cancelButton = new JButton();
		this.cancelButton.setAction(this.cancelAction);
		this.buttonLayout = new FlowLayout();
		// Starts disabled; ListDataSetLoadListener enables it once a load returns rows.
		this.selectButton.setEnabled(false);
		this.selectButton.setText(DataModel.getDefault().getCaption("SELECT"));
		this.cancelButton.setText(DataModel.getDefault().getCaption("CANCEL"));
		this.buttonPanel.setLayout(this.buttonLayout);
		this.buttonLayout.setAlignment(FlowLayout.RIGHT);
		this.buttonPanel.add(this.selectButton);
		this.buttonPanel.add(this.cancelButton);
		this.westPanel = new JPanel();
		this.westPanel.setLayout(new BorderLayout());
		this.southPanel.add(this.westPanel, "West");
		// Hands the title, the west panel and the list and button panels to the wire worker shared
		// with the provider.
		this.wireWorker.attachDesktop(this.getTitle(), 3, this.westPanel, new Object[]{this.listPanel, this.buttonPanel});
	}

	private class ThisWindowListener extends WindowAdapter {
		private ThisWindowListener() {
		}

		@Override
		public void windowOpened(WindowEvent event) {
			// Enables the provider first so the refresh that follows can pull rows through it.
			FunctionSelectDialog.this.recordSetProvider.setEnabled(true);
			FunctionSelectDialog.this.dataSet.refresh();
		}
	}

	private class ListDataSetLoadListener implements LoadListener {
		private ListDataSetLoadListener() {
		}

		public void dataLoaded(LoadEvent event) {
			// Only ever enables the button; a later load with no rows leaves it in whatever state
			// it had.
			if (((DataSet)event.getSource()).getRowCount() > 0) {
				FunctionSelectDialog.this.selectButton.setEnabled(true);
			}

		}
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent event) {
			FunctionSelectDialog.this.confirmed = false;
			// Disposing returns control to select, which then sees confirmed false and returns
			// null.
			FunctionSelectDialog.this.dispose();
		}
	}

	private class SelectAction extends AbstractAction {
		SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// Set before dispose so select, resuming after the modal call, sees the confirmation.
			FunctionSelectDialog.this.confirmed = true;
			FunctionSelectDialog.this.dispose();
		}
	}

	/**
	 * Supplies the provider's rows by asking the remote SysFunction service, through a stub on the
	 * default consumer's session, to list its entries with a null argument.
	 */
	private class SysFunctionBean implements RecordSetReader {
		public RecordSet read() throws RemoteException {
			VariantHolder dataHolder;
			(dataHolder = new VariantHolder()).value = new TransientRecordSet();
			VariantHolder messageHolder = new VariantHolder();
			// A false return turns the text in the message holder into a RemoteException.
			if (!((SysFunction)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysFunction.class)).list((String)null, dataHolder, messageHolder)) {
				throw new RemoteException((String)messageHolder.value);
			} else {
				return (RecordSet)dataHolder.value;
			}
		}
	}
}
