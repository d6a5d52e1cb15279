/*
 * Shows an internal frame for filing one OTA request with its privilege rows, or for viewing an
 * existing one to withdraw, approve or refuse it. When the frame first opens, a background wire
 * worker fetches code tables, and in view mode the stored header and privileges, and checks three
 * permissions. Its hook then fills the data sets and sets buttons by mode, by the current user's
 * role on the record and by its status. Column listeners resolve typed or picked approver, unit
 * and privilege values through server lookups. Every server action runs through the same
 * wireWorker, and when a parent data set is bound each change is copied into it. Callers choose
 * the mode through apply, showByKey or bindParent before the frame opens, because the opening
 * handler reads newMode.
 */
package com.jalratro.workbench.security.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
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
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.EntityDisplayer;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelHelper;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.intf.SysOta;
import com.jalratro.workbench.security.intf.SysOtaApply;
import com.jalratro.workbench.security.intf.SysOtaApprove;
import com.jalratro.workbench.security.intf.SysPrivilege;
import com.jalratro.workbench.swing.JInternalDialog;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysOtaFrame extends FunctionFrame {
	/**
	 * Holds a single header row that every form field is bound to. Rows are created by insertRow
	 * in new mode or loaded from the server in view mode.
	 */
	private StorageDataSet otaDataSet;
	/**
	 * Privilege rows for the request, shown in privTable. Its columns are PRIV_ID plus a read-only
	 * DESCRIPTION that is filled by the PRIV_ID column listener.
	 */
	private StorageDataSet privDataSet;
	/**
	 * The four code sets below are filled in showLoadedData. They feed the pick lists behind the
	 * *_DESC columns of otaDataSet.
	 */
	private StorageDataSet typeCodeDataSet;
	private StorageDataSet reasonCodeDataSet;
	private StorageDataSet objTypeCodeDataSet;
	private StorageDataSet statusCodeDataSet;
	private JToolBar toolBar;
	private JButton closeButton;
	private JButton applyButton;
	private JButton withdrawButton;
	private JButton approveButton;
	private JButton refuseButton;
	private JPanel contentPanel;
	private JPanel formPanel;
	private JLabel otaIdLabel;
	private JdbTextField otaIdField;
	private JLabel aplctNumLabel;
	private JdbTextField aplctNumField;
	private JLabel aplctNameLabel;
	private JdbTextField aplctNameField;
	private JLabel apvrNumLabel;
	private JPanel apvrNumPanel;
	private JdbTextField apvrNumField;
	private JdbButton apvrFindButton;
	private JLabel apvrNameLabel;
	private JdbTextField apvrNameField;
	private JLabel otaTypeLabel;
	private JdbComboBox otaTypeCombo;
	private JLabel otaRsnLabel;
	private JdbComboBox otaRsnCombo;
	private JTabbedPane tabbedPane;
	private JScrollPane descScrollPane;
	private JdbTextArea descField;
	private JLabel otaUnitNumLabel;
	private JPanel otaUnitNumPanel;
	private JdbTextField otaUnitNumField;
	private JdbButton otaUnitFindButton;
	private JLabel otaUnitNameLabel;
	private JdbTextField otaUnitNameField;
	private JLabel appTimeLabel;
	private JdbTextField appTimeField;
	private JLabel apvTimeLabel;
	private JdbTextField apvTimeField;
	private JLabel expdTimeLabel;
	private JdbTextField expdTimeField;
	private JLabel statusLabel;
	private JdbTextField statusField;
	private JLabel objTypeLabel;
	private JdbTextField objTypeField;
	private JLabel objKeyLabel;
	private JdbTextField objKeyField;
	private JPanel privPanel;
	private JToolBar privToolBar;
	private JButton addPrivButton;
	private JButton deletePrivButton;
	private TableScrollPane privScrollPane;
	private JdbTable privTable;
	private JPanel southPanel;
	/**
	 * True when filing a new request and false when viewing one by key. It must be set before the
	 * frame opens, because both the loader and showLoadedData branch on it.
	 */
	private boolean newMode = true;
	/**
	 * Key of the record fetched in view mode. It is set by showByKey, or by bindParent from the
	 * parent's current row.
	 */
	private BigDecimal otaId = null;
	/**
	 * Preset type passed to apply. The type column listener overwrites it with whatever type is
	 * chosen later.
	 */
	private String otaType = null;

	/**
	 * List owned by the caller. bindParent adds this frame to it, and internalFrameClosed removes
	 * the frame again.
	 */
	private ArrayList<JInternalFrame> openerFrames = null;
	/**
	 * Caller's list data set, or null. Submit, withdraw and approve/refuse mirror their results
	 * into it so the caller's list stays current without a reload.
	 */
	private StorageDataSet parentDataSet = null;

	/**
	 * The three permission flags are written by loadPermissions on the worker thread and read by
	 * the load hook, which closes the frame if the mode is not permitted.
	 */
	private boolean canView = false;
	private boolean canApply = false;
	private boolean canApprove = false;

	/**
	 * Per-type settings read from OtaType.properties, with keys of the form
	 * "<type>.OTA_UNIT_TYPES", "<type>.OTA_UNIT_REQIRED" and "<type>.PRIVILEGES".
	 */
	private Properties typeProperties = new Properties();

	/**
	 * Called from the load worker after loadLookupData. Each validate call returns a boolean for
	 * one permission code checked against the current user. A single reason holder is passed to
	 * all three calls.
	 */
	private void loadPermissions() {
		VariantHolder validateReason = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "SYS_OTA_VIEW",
				Global.UNKNOWN_ID, validateReason);
		canApply = SysUserPaHelper.validate(null, "SYS_OTA_APPLY",
				Global.UNKNOWN_ID, validateReason);
		canApprove = SysUserPaHelper.validate(null, "SYS_OTA_APPROVE",
				Global.UNKNOWN_ID, validateReason);
	}

	/**
	 * Runs off the UI thread and returns an array in the layout showLoadedData expects. Slots 0 to
	 * 3 hold the OTA_TYPE, OTA_RSN, OBJ_TYPE and OTA_STATUS code sets. In view mode slot 4 holds
	 * the header and slot 5 the privileges. A server failure is raised as an Exception carrying
	 * the server's error text.
	 */
	private Object loadLookupData() throws Exception {
		// Type properties are only read in new mode, where the type can be chosen. If the resource
		// is missing the set stays empty, so every type then gives no unit type, no unit
		// requirement and a free privilege list.
		if (newMode) {
			InputStream stream = ResourceLocater.loadStream("OtaType.properties");
			if (stream != null) {
				this.typeProperties.load(stream);
				stream.close();
			}
		}

		// The array has 3 + 1 = 4 slots in new mode and 3 + 3 = 6 in view mode. That matches
		// exactly the indexes filled below for each case.
		RecordSet[] recordSets = new RecordSet[3
				+ (newMode ? 1 : 3)];

		recordSets[0] = SysCodeHelper.getRecordSet("OTA_TYPE");
		recordSets[1] = SysCodeHelper.getRecordSet("OTA_RSN");
		recordSets[2] = SysCodeHelper.getRecordSet("OBJ_TYPE");
		recordSets[3] = SysCodeHelper.getRecordSet("OTA_STATUS");

		if (!newMode) {
			VariantHolder responseRecordSets = new VariantHolder();
			// Two empty record sets are supplied for the server to fill: first the header rows,
			// then the privilege rows.
			responseRecordSets.value = new RecordSet[] {
					new TransientRecordSet(), new TransientRecordSet() };
			VariantHolder error = new VariantHolder();
			SysOta intfc = (SysOta) new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(SysOta.class);
			if (intfc.get(this.otaId, responseRecordSets, error)) {
				recordSets[4] = ((RecordSet[]) responseRecordSets.value)[0];
				recordSets[5] = ((RecordSet[]) responseRecordSets.value)[1];
			} else
				throw new Exception((String) error.value);
		}

		return recordSets;
	}

	/**
	 * Runs in the load hook on the UI thread. The code sets are loaded first so the pick-list
	 * description columns can resolve once the header row exists.
	 */
	private void showLoadedData(Object loadedData) {
		RecordSet[] recordSets = (RecordSet[]) loadedData;
		DataSetHelper.loadFromRecordSet(this.typeCodeDataSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(this.reasonCodeDataSet, recordSets[1]);
		DataSetHelper.loadFromRecordSet(this.objTypeCodeDataSet, recordSets[2]);
		DataSetHelper
				.loadFromRecordSet(this.statusCodeDataSet, recordSets[3]);

		if (this.newMode) {
			// A new request has no stored record yet, so only submitting applies. Delete starts
			// disabled because the privilege list is still empty.
			this.withdrawButton.setVisible(false);
			this.approveButton.setVisible(false);
			this.refuseButton.setVisible(false);

			this.newPrivAction.setEnabled(true);
			this.deletePrivAction.setEnabled(false);

			// Highlights the approver as a required field. The header's adding check rejects a row
			// with no APVR_ID when submit posts it.
			this.apvrNumLabel.setForeground(SystemColor.activeCaption);

			// Opens the blank header row. The edit listener's inserted callback stamps OWNER_ID
			// from the session onto it.
			this.otaDataSet.insertRow(false);
			if ((this.otaType != null) && (this.otaType.length() > 0)) {
				// Setting the type goes through the type column listener, which sets the unit
				// type, the unit requirement and any fixed privilege list. The combo is then
				// locked so the preset type cannot be changed.
				this.otaDataSet.setString("OTA_TYPE", this.otaType);
				this.otaTypeCombo.setEnabled(false);
			}

		} else {
			// View mode: submitting is hidden and all editors are made read-only below. Only the
			// workflow buttons can act on the record.
			this.applyButton.setVisible(false);

			this.newPrivAction.setEnabled(false);
			this.deletePrivAction.setEnabled(false);

			DataSetHelper.loadFromRecordSet(this.otaDataSet, recordSets[4]);
			DataSetHelper.loadFromRecordSet(this.privDataSet, recordSets[5]);

			// The current user's id comes from the session environment. Withdraw is shown only to
			// the applicant, and approve and refuse only to the approver. compareTo is used
			// instead of equals so that ids differing only in scale, such as 5 and 5.0, still
			// match.
			BigDecimal userId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("USER_ID");
			this.withdrawButton.setVisible(otaDataSet.getBigDecimal("APLCT_ID").compareTo(userId) == 0);
			this.approveButton.setVisible(otaDataSet.getBigDecimal("APVR_ID").compareTo(userId) == 0);
			this.refuseButton.setVisible(otaDataSet.getBigDecimal("APVR_ID").compareTo(userId) == 0);

			// Status decides which visible actions are enabled. PG enables all three. RF enables
			// only approve, CK enables only refuse, and any other status disables all three.
			String status = otaDataSet.getString("OTA_STATUS");
			this.withdrawAction.setEnabled(status.equals("PG"));
			this.approveAction.setEnabled(status.equals("PG")
					|| status.equals("RF"));
			this.refuseAction.setEnabled(status.equals("PG")
					|| status.equals("CK"));

			this.apvrNumField.setEditable(false);
			this.apvrFindButton.setEnabled(false);
			this.otaTypeCombo.setEnabled(false);
			this.otaRsnCombo.setEnabled(false);
			this.otaUnitNumField.setEditable(false);
			this.otaUnitFindButton.setEnabled(false);
			this.descField.setEditable(false);
			this.privTable.setEditable(false);
		}
	}

	/**
	 * Posting both sets first pushes any pending field or table edit through the edit listeners. A
	 * failed check throws and stops the submit before any server call is made.
	 */
	private void submit() {
		this.otaDataSet.post();
		this.privDataSet.post();
		// A request with no privilege rows is rejected locally with the required-field message,
		// naming the SYS_OTA_PRIV caption. Nothing is sent to the server.
		if (privDataSet.isEmpty()) {
			JOptionPane.showMessageDialog(this, java.text.MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), 
					DataModel.getDefault().getCaption("SYS_OTA_PRIV")),
					getTitle(), JOptionPane.ERROR_MESSAGE);
		} else {
		VariantHolder recordSets = new VariantHolder();
		recordSets.value = new RecordSet[] { new TransientRecordSet(), null };

		this.wireWorker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				// Both data sets are turned into delta record sets and sent together. The header
				// goes first and the privileges second, and the hook relies on that order when it
				// reads the result.
				DeltaRecordSet deltaRecordSet = new DeltaRecordSet();
				DataSetHelper.saveToDeltaRecordSet(otaDataSet, deltaRecordSet,
						false, false);
				DeltaRecordSet deltaRecordSet1 = new DeltaRecordSet();
				DataSetHelper.saveToDeltaRecordSet(privDataSet, deltaRecordSet1,
						false, false);
				SysOtaApply apply = (SysOtaApply) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(SysOtaApply.class);
				VariantHolder responseRecordSets = new VariantHolder();
				VariantHolder pkFields = new VariantHolder();
				VariantHolder error = new VariantHolder();

				if (apply
						.apply(new DeltaRecordSet[] { deltaRecordSet,deltaRecordSet1 },
								responseRecordSets, pkFields, error)) {
					// On success the worker hands pkFields.value to the hook, which reads it as a
					// DeltaRecordSet array of server-assigned keys in header-then-privileges
					// order.
					return pkFields.value;
				} else
					throw new Exception((String) error.value);
			}
		});
		this.wireWorker.setHook(new WireWorker.Hook() {
			public void hook(Object loadedData) {
				// Clearing the hook first ensures that later uses of the shared wireWorker by
				// another action do not run this completion code again.
				wireWorker.setHook(null);
				DeltaRecordSet[] deltaRecordSets = (DeltaRecordSet[]) loadedData;
				// Keys filled in by the server are copied back into the local rows. mergeChanges
				// then marks the rows as saved, so they no longer count as pending inserts.
				if (deltaRecordSets[0] != null)
					DataSetHelper.backfillFromDeltaRecordSet(otaDataSet,
							deltaRecordSets[0]);
				otaDataSet.mergeChanges(false);
				if (deltaRecordSets[1] != null)
					DataSetHelper.backfillFromDeltaRecordSet(privDataSet,
							deltaRecordSets[1]);
				privDataSet.mergeChanges(false);

				// Copies the new header into the caller's list. Inserting is enabled only for this
				// step, and the finally block restores the caller's setting even if the copy or
				// post fails.
				if (parentDataSet != null) {
					boolean enableInsert = parentDataSet.isEnableInsert();
					try {
						parentDataSet.setEnableInsert(true);
						parentDataSet.insertRow(false);
						otaDataSet.copyTo(parentDataSet);
						parentDataSet.post();

						parentDataSet.mergeChanges(false);
					} finally {
						parentDataSet.setEnableInsert(enableInsert);
					}
				}

				JOptionPane.showMessageDialog(
						SysOtaFrame.this,
						DataModel.getDefault().getSentence("MSG_DONE"),
						SysOtaFrame.this.getTitle(),
						JOptionPane.INFORMATION_MESSAGE);
				// Clicking close runs CloseAction, so the frame shuts down through the same
				// closing path as the title-bar button.
				SysOtaFrame.this.closeButton.doClick();
			}
		});
		this.wireWorker.start();
		}
	}

	private void withdraw() {
		VariantHolder recordSets = new VariantHolder();
		recordSets.value = new RecordSet[] { new TransientRecordSet(), null };

		// The server call needs only the record key and returns nothing. A false result is raised
		// as an Exception carrying the server's error text.
		this.wireWorker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				SysOtaApply apply = (SysOtaApply) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(SysOtaApply.class);
				VariantHolder error = new VariantHolder();

				if (apply.withdraw(otaDataSet.getBigDecimal("OTA_ID"), error)) {
					return null;
				} else
					throw new Exception((String) error.value);
			}
		});
		this.wireWorker.setHook(new WireWorker.Hook() {
			public void hook(Object loadedData) {
				wireWorker.setHook(null);

				// Keep the key before the row is removed
				BigDecimal withdrawnId = otaDataSet.getBigDecimal("OTA_ID");
				// Removes the local header and privilege rows and merges the deletions, so the
				// frame is left holding no pending changes.
				otaDataSet.deleteRow();
				otaDataSet.mergeChanges(false);
				privDataSet.deleteAllRows();
				privDataSet.mergeChanges(false);
				
				if (parentDataSet != null) {
					// Finds the matching row in the caller's list with a one-column search row
					// keyed on OTA_ID. If no row is found, the parent is left untouched.
					DataRow dataRow = new DataRow(
							parentDataSet, new String[] { "OTA_ID" });
					dataRow.setBigDecimal("OTA_ID", withdrawnId);
					if (parentDataSet.locate(dataRow,
							32)) {
						// Delete is enabled only for this one row and then restored to the
						// caller's setting in the finally block.
						boolean enableDelete = parentDataSet
								.isEnableDelete();
						try {
							parentDataSet.setEnableDelete(true);
							parentDataSet.deleteRow();
							parentDataSet.mergeChanges(false);
						} finally {
							parentDataSet
									.setEnableDelete(enableDelete);
						}
					}
				}

				JOptionPane.showMessageDialog(
						SysOtaFrame.this,
						DataModel.getDefault().getSentence("MSG_DONE"),
						SysOtaFrame.this.getTitle(),
						JOptionPane.INFORMATION_MESSAGE);
				SysOtaFrame.this.closeButton.doClick();
			}
		});
		this.wireWorker.start();
	}

	/**
	 * A single routine serves both buttons, and the refuse flag picks the server call. Both calls
	 * return the updated header in slot 0 of responseRecordSets.
	 */
	private void approveOrRefuse(final boolean refuse) {
		VariantHolder recordSets = new VariantHolder();
		recordSets.value = new RecordSet[] { new TransientRecordSet(), null };

		this.wireWorker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				SysOtaApprove approve = (SysOtaApprove) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(SysOtaApprove.class);
				VariantHolder responseRecordSets = new VariantHolder();
				// Slot 0 is a fresh record set for the server to fill with the updated header row.
				responseRecordSets.value = new RecordSet[] { new TransientRecordSet(), null };
				VariantHolder error = new VariantHolder();

				if (!refuse ? approve.approve(otaDataSet
						.getBigDecimal("OTA_ID"), responseRecordSets, error)
						: approve.refuse(otaDataSet.getBigDecimal("OTA_ID"),
								responseRecordSets, error)) {
					return responseRecordSets.value;
				} else
					throw new Exception((String) error.value);
			}
		});
		this.wireWorker.setHook(new WireWorker.Hook() {
			public void hook(Object loadedData) {
				// Unlike submit and withdraw, this hook leaves the frame open. The user sees the
				// new status and can still act on it.
				wireWorker.setHook(null);

				RecordSet[] recordSets = (RecordSet[]) loadedData;
				// The returned first record replaces the local header values. mergeChanges then
				// makes the replaced values the saved state.
				if (recordSets[0] != null) {
					DataSetHelper.loadRowFromRecord(otaDataSet,
							recordSets[0].getRecord(0));
				}
				otaDataSet.mergeChanges(false);

				// Finds the caller's row by OTA_ID and reloads it from the same record. Update is
				// enabled only for this step, with the caller's setting restored in the finally
				// block.
				if (parentDataSet != null) {
					DataRow dataRow = new DataRow(
							parentDataSet, new String[] { "OTA_ID" });
					dataRow.setBigDecimal("OTA_ID", otaDataSet
							.getBigDecimal("OTA_ID"));
					if (parentDataSet.locate(dataRow,
							32)) {
						boolean enableUpdate = parentDataSet
								.isEnableUpdate();
						try {
							parentDataSet.setEnableUpdate(true);
							DataSetHelper.loadRowFromRecord(
									parentDataSet,
									recordSets[0].getRecord(0), true);
							parentDataSet.mergeChanges(false);
						} finally {
							parentDataSet.setEnableUpdate(enableUpdate);
						}
					}
				}

				// Re-runs the status rules from showLoadedData on the new status. For example, if
				// the record is now RF, approve stays enabled and refuse is disabled. The withdraw
				// action is not recomputed here.
				String status = otaDataSet.getString("OTA_STATUS");
				approveAction.setEnabled(status.equals("PG")
						|| status.equals("RF"));
				refuseAction.setEnabled(status.equals("PG")
						|| status.equals("CK"));

				JOptionPane.showMessageDialog(
						SysOtaFrame.this,
						DataModel.getDefault().getSentence("MSG_DONE"),
						SysOtaFrame.this.getTitle(),
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
		this.wireWorker.start();
	}
	
	/**
	 * Unit type for the selected request type, taken from typeProperties. It filters both the unit
	 * lookup and the unit picker, and null means no filter value is passed.
	 */
	private String unitType = null;
	
	/**
	 * Set from the type's OTA_UNIT_REQIRED property. The header's adding check then demands an
	 * OTA_UNIT_ID before a new header can be posted.
	 */
	private boolean unitRequired = false;
	
	/**
	 * Semicolon-separated fixed privilege ids for the selected type. While it is non-empty, the
	 * privilege table is locked and the data-change listener stops re-enabling the add and delete
	 * actions.
	 */
	private String privilegeList = null;

	/**
	 * Reacts to every change of OTA_TYPE, whether from the combo or from the preset in
	 * showLoadedData, by reloading the per-type settings from typeProperties.
	 */
	private class OtaDataSetOtaTypeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant value) {
			otaType = value.getString();
			if (otaType == null || otaType.length() == 0) {
				unitType = null;
				unitRequired = false;
				privilegeList = null;
			} else {
				unitType = typeProperties.getProperty(otaType+".OTA_UNIT_TYPES");
				unitRequired = BoolStr.getBoolean(typeProperties.getProperty(otaType+".OTA_UNIT_REQIRED"));
				privilegeList = typeProperties.getProperty(otaType+".PRIVILEGES");
			}
			
			// With no fixed list, the user edits privileges freely. Rows left over from a previous
			// type with a fixed list are kept in this case.
			if (privilegeList == null || privilegeList.length() == 0) {
				privTable.setEditable(true);
				
				newPrivAction.setEnabled(true);
				deletePrivAction.setEnabled(privDataSet.getRowCount() > 0);
			} else {
				privTable.setEditable(false);    //table不可编辑
				// A fixed list replaces all rows. For example, "A;B;" splits into A and B, because
				// String.split drops trailing empty strings, so two rows are inserted. Each insert
				// runs the PRIV_ID listener, which fetches its DESCRIPTION, and the cursor is then
				// returned to the first row.
				privDataSet.deleteAllRows();
				for (String privId : privilegeList.split(";")) {
					privDataSet.insertRow(false);
					privDataSet.setString("PRIV_ID", privId);
					privDataSet.post();
				}
				privDataSet.first();
				
				newPrivAction.setEnabled(false);
				deletePrivAction.setEnabled(false);
			}
		}
	}
	
	/**
	 * Hands a record from the approver picker to the approver column listener. A match lets the
	 * listener skip the server lookup, and the listener clears it after each use.
	 */
	private Record apvrRecord = null;

	private class OtaDataSetApvrNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * An empty entry clears the approver id and name, and stores the value as an assigned
		 * null. The entry "*" sets the approver id to Global.GLOBAL_ID with no name. Any other
		 * value is resolved to a personnel record.
		 */
		public void validate(DataSet set, Column column, Variant value) {
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				set.setAssignedNull("APVR_ID");
				set.setAssignedNull("APVR_NAME");
			} else if (value.getString().equals("*")) {
				set.setBigDecimal("APVR_ID", Global.GLOBAL_ID);
				set.setAssignedNull("APVR_NAME");
			} else {
				// Resolve apvrRecord
				if (apvrRecord == null
						|| !apvrRecord.getField("PRSNL_NUM").getString()
								.equals(value.getString())) {
					VariantHolder values = new VariantHolder();
					values.value = new TransientRecordSet();
					VariantHolder error = new VariantHolder();

					try {
						if (SysPersonnelHelper.get(set
								.getBigDecimal("OWNER_ID"), value.toString(),
								"US", true, SysOtaFrame.this, values, error)) {
							apvrRecord = ((RecordSet) values.value).getRecord(0);
							value.setString(apvrRecord.getField("PRSNL_NUM")
									.getString());
						} else
							throw new Exception((String) error.value);
					} catch (Exception e) {
						// Lookup failures are rethrown as a DataAwareException tied to the column
						// and apvrNumField, so the error is reported against that field and the
						// value is rejected.
						throw new DataAwareException(
								1004, e
										.getMessage(), column, apvrNumField);
					}
				}

				set
						.setBigDecimal("APVR_ID", apvrRecord.getField(
								"PRSNL_ID").getNumber());
				set.setString("APVR_NAME", apvrRecord.getField("FULL_NAME")
						.getString());

				// Clearing the cache makes the next typed number go back to the server instead of
				// reusing a stale pick.
				apvrRecord = null;
			}
		}
	}

	private class OtaDataSetApvrNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Runs when the approver find button is pressed. It opens the personnel picker for the
		 * row's owner and caches the picked record for the column listener. It returns the
		 * record's number, or null when the dialog yields no selection.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectedRS;
			if ((selectedRS = SysOwnerPersonnelSelectDialog.select(
					SysOtaFrame.this, dataSet.getBigDecimal("OWNER_ID"), "US",
					null, false, true)) != null) {
				apvrRecord = selectedRS.getRecord(0);

				Variant current = new Variant(Variant.STRING);
				current.setString(apvrRecord.getField("PRSNL_NUM").getString());
				return current;
			} else
				return null;
		}
	}
	
	/**
	 * Same hand-off as apvrRecord, but between the unit picker and the unit column listener.
	 */
	private Record unitRecord = null;

	private class OtaDataSetOtaUnitNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Follows the approver pattern without the "*" case. The lookup is limited to the current
		 * unitType, so changing the request type changes which unit numbers will resolve.
		 */
		public void validate(DataSet set, Column column, Variant value) {
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				set.setAssignedNull("OTA_UNIT_ID");
				set.setAssignedNull("OTA_UNIT_NAME");
			} else {
				// Resolve unitRecord
				if (unitRecord == null
						|| !unitRecord.getField("UNIT_NUM").getString()
								.equals(value.getString())) {
					VariantHolder values = new VariantHolder();
					values.value = new TransientRecordSet();
					VariantHolder error = new VariantHolder();

					try {
						if (SysUnitHelper.get(set
								.getBigDecimal("OWNER_ID"), value.toString(),
								unitType, true, SysOtaFrame.this, values, error)) {
							unitRecord = ((RecordSet) values.value).getRecord(0);
							value.setString(unitRecord.getField("UNIT_NUM")
									.getString());
						} else
							throw new Exception((String) error.value);
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), column, otaUnitNumField);
					}
				}

				set
						.setBigDecimal("OTA_UNIT_ID", unitRecord.getField(
								"UNIT_ID").getNumber());
				set.setString("OTA_UNIT_NAME", unitRecord.getField("UNIT_NAME")
						.getString());

				unitRecord = null;
			}
		}
	}

	/**
	 * Opens the unit picker for the row's owner, filtered by unitType. It caches the pick for the
	 * unit listener and returns the unit number, or null when nothing is selected.
	 */
	private class OtaDataSetOtaUnitNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectedRS;
			if ((selectedRS = SysOwnerUnitSelectDialog.select(
					SysOtaFrame.this, dataSet.getBigDecimal("OWNER_ID"), unitType,
					null, false, true, null)) != null) {
				unitRecord = selectedRS.getRecord(0);

				Variant current = new Variant(Variant.STRING);
				current.setString(unitRecord.getField("UNIT_NUM").getString());
				return current;
			} else
				return null;
		}
	}

	private class OtaPrivDataSetPrivIdColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * An empty PRIV_ID is stored as null and clears DESCRIPTION; the privilege edit listener
		 * then rejects posting that row. Any other id is checked against the privilege service,
		 * and only its DESCRIPTION is copied.
		 */
		public void validate(DataSet set, Column column, Variant value) {
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				set.setAssignedNull("DESCRIPTION");
			} else {
				// Resolve privRecord
				if (privRecord == null
						|| !privRecord.getField("PRIV_ID").getString()
								.equals(value.getString())) {
					SysPrivilege intfc = (SysPrivilege) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(SysPrivilege.class);
					VariantHolder values = new VariantHolder();
					values.value = new TransientRecordSet();
					VariantHolder error = new VariantHolder();

					try {
						if (intfc.get(value.getString(), values, error)) {
							privRecord = ((RecordSet) values.value).getRecord(0);
						} else
							throw new Exception((String) error.value);
					} catch (Exception e) {
						// An unknown id is rejected through a DataAwareException tied to
						// privTable, so the cell keeps its previous value.
						throw new DataAwareException(
								1004, e
										.getMessage(), column, privTable);
					}
				}

				// The finally block clears the cache even when setting the description throws, so
				// a failed pick is never reused for the next id.
				try {
					set.setString("DESCRIPTION", privRecord.getField(
							"DESCRIPTION").getString());
				} finally {
					privRecord = null;
				}
			}
		}
	}

	/**
	 * Cache filled by the privilege picker and read by the PRIV_ID listener. Its position after
	 * the listener makes no difference to inner-class access.
	 */
	private Record privRecord = null;

	private class OtaPrivDataSetPrivIdColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Runs from the PRIV_ID cell editor, which is enabled by setCustomEditable in buildUI. It
		 * opens a new privilege selection frame and returns the chosen id, or null when nothing is
		 * selected.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectedRS;
			if ((selectedRS = new SysPrivilegeFrame().select(
					SysOtaFrame.this, null, false)) != null) {
				privRecord = selectedRS.getRecord(0);

				Variant current = new Variant(Variant.STRING);
				current.setString(privRecord.getField("PRIV_ID").getString());
				return current;
			} else
				return null;
		}
	}

	public SysOtaFrame() {
		super();

		// These bounds stay in effect only at design time; at run time pack() below resizes the
		// frame to its preferred layout.
		this.setBounds(0, 0, 600, 600);

		try {
			// A failure while building is printed and construction carries on with whatever parts
			// were built.
			buildUI();
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		}
		UIHelper.enableHyperlink(this.objKeyLabel, true);  //打开链接
		
		if (!java.beans.Beans.isDesignTime())
			this.pack();
	}

	/**
	 * Worker shared by the initial load and all three server actions. Each use installs its own
	 * worker and hook before start, and each hook removes itself.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Stays true until the load hook decides to keep the frame open. Until then,
	 * internalFrameOpened performs its one-time setup.
	 */
	private boolean firstOpen = true;

	/**
	 * Frame-specific messages, such as the approver-is-current-user error, come from the Res
	 * bundle in this class's package.
	 */
	private static ResourceBundle resources = ResourceBundle
			.getBundle(SysOtaFrame.class.getPackage().getName() + ".Res");

	/**
	 * Starts new mode with an optional preset type. An empty or null type leaves the type combo
	 * editable.
	 */
	public void apply(String otaType) {
		this.newMode = true;
		this.otaType = otaType;
		show();
	}

	/**
	 * Switches to view mode for the given key. With no parent the frame is just made visible. With
	 * a desktop it is moved there from any earlier container. Any other component gets it as a
	 * dialog.
	 */
	public void showByKey(Component parent, BigDecimal otaId) {
		this.otaId = otaId;
		newMode = false;
		
		if (parent == null)
			setVisible(true);
		else if (parent instanceof JDesktopPane) {
			if (this.getParent() != null)
				this.getParent().remove(this);
			((JDesktopPane) parent).add(this);
			setVisible(true);
		} else
			JInternalDialog.showAsDialog(parent, this);
	}

	public void showByKey(BigDecimal otaId) {
		this.showByKey(null, otaId);
	}

	/**
	 * The text key is parsed with new BigDecimal, so non-numeric text throws NumberFormatException
	 * before anything is shown.
	 */
	public void showByKeyString(Component parent, String otaId) {
		this.showByKey(parent, new BigDecimal(otaId));
	}

	public void showByKeyString(String otaId) {
		this.showByKey(new BigDecimal(otaId));
	}

	/**
	 * Opens the frame linked to a caller's list. In view mode the key is taken from the parent's
	 * current row, and an empty parent makes this return without registering or showing the frame.
	 */
	public void bindParent(ArrayList<JInternalFrame> openerFrames,
			StorageDataSet parentDataSet, boolean newMode) {
		if (!newMode) {
			if (parentDataSet.isEmpty())
				return;
			else
				this.otaId = parentDataSet.getBigDecimal("OTA_ID");
		}

		this.openerFrames = openerFrames;
		this.parentDataSet = parentDataSet;

		this.newMode = newMode;

		// The frame registers in the caller's list and the workbench work area before show(), so
		// the opening handler runs with the frame already placed.
		openerFrames.add(this);
		Workbench.workArea.add(this);

		show();
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(
					DataModel.getDefault()
							.getCaption("CLOSE"), null);
			if (!java.beans.Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Raises a closing event instead of disposing directly, so internalFrameClosing
			// interrupts any running call first. The title-bar close takes the same route because
			// of DO_NOTHING_ON_CLOSE.
			SysOtaFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class ApplyAction extends AbstractAction {
		ApplyAction() {
			super(
					DataModel.getDefault()
							.getCaption("SUBMIT"), null);
			if (!java.beans.Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/apply.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption("SUBMIT"));
		}

		public void actionPerformed(ActionEvent e) {
			SysOtaFrame.this.submit();
		}
	}

	private class WithdrawAction extends AbstractAction {
		WithdrawAction() {
			super(
					DataModel.getDefault()
							.getCaption("GIVE_UP"), null);
			if (!java.beans.Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/delete.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption("GIVE_UP"));
		}

		public void actionPerformed(ActionEvent e) {
			SysOtaFrame.this.withdraw();
		}
	}

	/**
	 * The action fields are created by instance initializers, which run after super() and before
	 * the constructor calls buildUI, so the buttons can bind to them.
	 */
	private WithdrawAction withdrawAction = new WithdrawAction();

	private class ApproveAction extends AbstractAction {
		ApproveAction() {
			super(
					DataModel.getDefault()
							.getCaption("APPROVE"), null);
			if (!java.beans.Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/pass.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption("APPROVE"));
		}

		public void actionPerformed(ActionEvent e) {
			SysOtaFrame.this.approveOrRefuse(false);
		}
	}

	private ApproveAction approveAction = new ApproveAction();

	private class RefuseAction extends AbstractAction {
		RefuseAction() {
			super(
					DataModel.getDefault()
							.getCaption("REFUSE"), null);
			if (!java.beans.Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/stop.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption("REFUSE"));
		}

		public void actionPerformed(ActionEvent e) {
			SysOtaFrame.this.approveOrRefuse(true);
		}
	}

	private RefuseAction refuseAction = new RefuseAction();

	private CloseAction closeAction = new CloseAction();

	private ApplyAction applyAction = new ApplyAction();

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		/**
		 * One-time setup that runs only while firstOpen is true. If the hook closes the frame for
		 * lack of permission, the flag is never cleared.
		 */
		public void internalFrameOpened(InternalFrameEvent e) {
			if (!firstOpen)
				return;

			// Registers both data sets with the shared exception adapter, which links their errors
			// to this frame. internalFrameClosed deregisters them.
			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
					new DataSet[] { otaDataSet, privDataSet },
					SysOtaFrame.this);  //注册表
					
			otaDataSet.addEditListener(new EditAdapter() {  //监听表
				public void inserted(DataSet ds) {
					ds
							.setBigDecimal("OWNER_ID",
									(BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID"));
				}

				// Checks run when submit posts the new header. An approver is required and may not
				// be the current user. A unit is required only when the type sets unitRequired.
				public void adding(DataSet ds, ReadWriteRow newRow)
						throws Exception {
					if (otaDataSet.isNull("APVR_ID"))
						throw new ColumnRequiredException(newRow.getColumn("APVR_NUM"), apvrNumField);
					if (otaDataSet.getBigDecimal("APVR_ID").compareTo(
							(BigDecimal) Consumer.getDefaultConsumer().getEnv(
									"USER_ID")) == 0)
						throw new Exception(resources
								.getString("MSG_APPROVER_CAN_NOT_BE_CURRENT_USER"));
					if (otaDataSet.isNull("OTA_UNIT_ID") && unitRequired)
						throw new ColumnRequiredException(newRow.getColumn("OTA_UNIT_NUM"), otaUnitNumField);
				}
			});
			
			privDataSet.addEditListener(new EditAdapter() {
				// Adding and updating both reject a row whose PRIV_ID is empty, pointing the error
				// at privTable.
				public void adding(DataSet ds, ReadWriteRow newRow) throws Exception {
					if (newRow.getString("PRIV_ID").length() == 0)
						throw new ColumnRequiredException(newRow.getColumn("PRIV_ID"), privTable);
				}
				
				public void updating(DataSet ds, ReadWriteRow newRow, ReadRow newRow2) throws Exception {
					if (newRow.getString("PRIV_ID").length() == 0)
						throw new ColumnRequiredException(newRow.getColumn("PRIV_ID"), privTable);
				}
			});
			
			// After each privilege change in free mode, add stays enabled and delete is enabled
			// only while at least one row exists. For example, removing the last row disables
			// delete.
			privDataSet.addDataChangeListener(new DataChangeAdapter() {
				public void dataChanged(DataChangeEvent e) {
					if (privilegeList != null && privilegeList.length() > 0)
						return;
					
					newPrivAction.setEnabled(true);
					deletePrivAction.setEnabled(privDataSet.getRowCount() > 0);
				}
			});

			// Ties the worker to this frame's title, its south panel, and the toolbar and content
			// panel.
			wireWorker.attachDesktop(SysOtaFrame.this.getTitle(),
					3, southPanel,
					new Object[] { toolBar, contentPanel });
			// Lookups are loaded before permissions. A load failure therefore throws before
			// loadPermissions runs.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object loadedData = loadLookupData();
					loadPermissions();
					return loadedData;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object loadedData) {
					wireWorker.setHook(null);
					showLoadedData(loadedData);
					// Closes the frame if the mode is not permitted. New mode needs canApply. View
					// mode needs canView or canApprove, so an approver without view rights can
					// still open it.
					if ((newMode && !canApply)
							|| (!newMode && (!canView && !canApprove)))
						SysOtaFrame.this
								.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					else
						firstOpen = false;
				}
			});
			wireWorker.start();
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			// Stops any call still in progress before disposing, so its hook does not touch a
			// disposed frame.
			wireWorker.interrupt();
			SysOtaFrame.this.dispose();
		}

		public void internalFrameClosed(InternalFrameEvent e) {
			if (openerFrames != null)
				openerFrames.remove(SysOtaFrame.this);

			// A toolbar dragged out into a floating window can keep that window as its top-level
			// ancestor. Disposing the window keeps it from lingering after the frame closes.
			for (JToolBar toolBar : new JToolBar[] { toolBar, privToolBar }) {
				Container topLevelAncestor = toolBar.getTopLevelAncestor();
				if (topLevelAncestor instanceof Window)
					((Window) topLevelAncestor).dispose();
			}

			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
					new DataSet[] { otaDataSet, privDataSet });
		}
	}

	/**
	 * Builds the data sets and then the components. The data sets must exist first, because the
	 * fields and the table bind to them.
	 */
	private void buildUI() throws Exception {
		this.setTitle(DataModel.getDefault()
				.getCaption("SYS_OTA"));
		this.setResizable(true);
		this.setMaximizable(true);
		this.setIconifiable(true);
		this.setClosable(true);
		// Title-bar closing is routed through ThisInternalFrameListener so the worker is
		// interrupted before disposal.
		this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());

		typeCodeDataSet = new StorageDataSet();
		reasonCodeDataSet = new StorageDataSet();
		objTypeCodeDataSet = new StorageDataSet();
		statusCodeDataSet = new StorageDataSet();
		otaDataSet = new StorageDataSet();
		Column otaDataSetOtaId = new Column();
		// Each setModel name links the column to the data model's metadata for that table and
		// field.
		otaDataSetOtaId.setModel("SYS_OTA.OTA_ID");
		Column otaDataSetAplctId = new Column();
		otaDataSetAplctId.setModel("SYS_OTA.APLCT_ID");
		Column otaDataSetAplctNum = new Column();
		otaDataSetAplctNum.setModel("APLCT.APLCT_NUM");
		Column otaDataSetAplctName = new Column();
		otaDataSetAplctName.setModel("APLCT.APLCT_NAME");
		Column otaDataSetApvrId = new Column();
		otaDataSetApvrId.setModel("SYS_OTA.APVR_ID");
		Column otaDataSetApvrNum = new Column();
		otaDataSetApvrNum.setModel("APVR.APVR_NUM");
		// The approver number column both resolves typed values and supplies the picker used by
		// apvrFindButton.
		otaDataSetApvrNum
				.addColumnChangeListener(new OtaDataSetApvrNumColumnChangeListener());
		otaDataSetApvrNum
				.addColumnCustomEditListener(new OtaDataSetApvrNumColumnCustomEditListener());
		Column otaDataSetApvrName = new Column();
		otaDataSetApvrName.setModel("APVR.APVR_NAME");
		Column otaDataSetOwnerId = new Column();
		otaDataSetOwnerId.setModel("SYS_OTA.OWNER_ID");
		Column otaDataSetOtaType = new Column();
		otaDataSetOtaType.setModel("SYS_OTA.OTA_TYPE");
		otaDataSetOtaType
				.addColumnChangeListener(new OtaDataSetOtaTypeColumnChangeListener());
		Column otaDataSetOtaTypeDesc = new Column();
		otaDataSetOtaTypeDesc.setModel("SYS_CODE_DESC.OTA_TYPE_DESC");
		otaDataSetOtaTypeDesc.setCalcType(3);
		// Choosing a description in the type combo writes the matching CODE into OTA_TYPE. That
		// change then runs the type column listener.
		otaDataSetOtaTypeDesc.setPickList(new PickListDescriptor(
				typeCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "OTA_TYPE" },
				"DESCRIPTION", true));
		Column otaDataSetOtaRsn = new Column();
		otaDataSetOtaRsn.setModel("SYS_OTA.OTA_RSN");
		Column otaDataSetOtaRsnDesc = new Column();
		otaDataSetOtaRsnDesc.setModel("SYS_CODE_DESC.OTA_RSN_DESC");
		otaDataSetOtaRsnDesc.setCalcType(3);
		otaDataSetOtaRsnDesc.setPickList(new PickListDescriptor(
				reasonCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "OTA_RSN" },
				"DESCRIPTION", true));
		Column otaDataSetDescription = new Column();
		otaDataSetDescription.setModel("SYS_OTA.DESCRIPTION");
		Column otaDataSetOtaUnitId = new Column();
		otaDataSetOtaUnitId.setModel("SYS_OTA.OTA_UNIT_ID");
		Column otaDataSetOtaUnitNum = new Column();
		otaDataSetOtaUnitNum.setModel("OTA_UNIT.OTA_UNIT_NUM");
		otaDataSetOtaUnitNum
				.addColumnChangeListener(new OtaDataSetOtaUnitNumColumnChangeListener());
		otaDataSetOtaUnitNum
				.addColumnCustomEditListener(new OtaDataSetOtaUnitNumColumnCustomEditListener());
		Column otaDataSetOtaUnitName = new Column();
		otaDataSetOtaUnitName.setModel("OTA_UNIT.OTA_UNIT_NAME");
		Column otaDataSetAppTime = new Column();
		otaDataSetAppTime.setModel("SYS_OTA.APP_TIME");
		Column otaDataSetApvTime = new Column();
		otaDataSetApvTime.setModel("SYS_OTA.APV_TIME");
		Column otaDataSetExpdTime = new Column();
		otaDataSetExpdTime.setModel("SYS_OTA.EXPD_TIME");
		Column otaDataSetObjType = new Column();
		otaDataSetObjType.setModel("SYS_OTA.OBJ_TYPE");
		Column otaDataSetObjTypeDesc = new Column();
		otaDataSetObjTypeDesc.setModel("SYS_CODE_DESC.OBJ_TYPE_DESC");
		otaDataSetObjTypeDesc.setCalcType(3);
		otaDataSetObjTypeDesc.setPickList(new PickListDescriptor(
				objTypeCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "OBJ_TYPE" },
				"DESCRIPTION", true));
		Column otaDataSetObjKey = new Column();
		otaDataSetObjKey.setModel("SYS_OTA.OBJ_KEY");
		Column otaDataSetOtaStatus = new Column();
		otaDataSetOtaStatus.setModel("SYS_OTA.OTA_STATUS");
		Column otaDataSetOtaStatusDesc = new Column();
		otaDataSetOtaStatusDesc.setModel("SYS_CODE_DESC.OTA_STATUS_DESC");
		otaDataSetOtaStatusDesc.setCalcType(3);
		otaDataSetOtaStatusDesc.setPickList(new PickListDescriptor(
				statusCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "OTA_STATUS" },
				"DESCRIPTION", true));
		// The column order given here is the order of the header's columns. Opening the set lets
		// the fields and listeners use it.
		otaDataSet.setColumns(new Column[] { otaDataSetOtaId,
				otaDataSetAplctId, otaDataSetAplctNum, otaDataSetAplctName,
				otaDataSetApvrId, otaDataSetApvrNum, otaDataSetApvrName,
				otaDataSetOwnerId, otaDataSetOtaType, otaDataSetOtaTypeDesc,
				otaDataSetOtaRsn, otaDataSetOtaRsnDesc, otaDataSetDescription,
				otaDataSetOtaUnitId, otaDataSetOtaUnitNum, otaDataSetOtaUnitName,
				otaDataSetAppTime, otaDataSetApvTime, otaDataSetExpdTime,
				otaDataSetObjType, otaDataSetObjTypeDesc, otaDataSetObjKey,
				otaDataSetOtaStatus, otaDataSetOtaStatusDesc });
		otaDataSet.open();

		privDataSet = new StorageDataSet();
		Column otaPrivDataSetPrivId = new Column();
		otaPrivDataSetPrivId.setModel("SYS_OTA_PRIV.PRIV_ID");
		// Lets the privilege id cell open the picker from
		// OtaPrivDataSetPrivIdColumnCustomEditListener.
		otaPrivDataSetPrivId.setCustomEditable(true);
		otaPrivDataSetPrivId
				.addColumnChangeListener(new OtaPrivDataSetPrivIdColumnChangeListener());
		otaPrivDataSetPrivId
				.addColumnCustomEditListener(new OtaPrivDataSetPrivIdColumnCustomEditListener());
		Column otaPrivDataSetDescription = new Column();
		otaPrivDataSetDescription.setModel("SYS_PRIVILEGE.DESCRIPTION");
		// The description is filled only by the PRIV_ID listener, so users cannot type in it.
		otaPrivDataSetDescription.setEditable(false);
		privDataSet.setColumns(new Column[] { otaPrivDataSetPrivId,
				otaPrivDataSetDescription });
		// Adds an index named UIDX$ over PRIV_ID. The single boolean is false, giving ascending
		// order, and the current locale is passed.
		privDataSet
				.addIndex(
						new SortDescriptor("UIDX$", new String[] { "PRIV_ID" },
								new boolean[1],
								Locale.getDefault().toString(),
								3),
						null);
		privDataSet.open();

		toolBar = new JToolBar(
				DataModel.getDefault()
						.getCaption("TOOL_BAR"));
		this.getContentPane().add(toolBar, BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Clearing the text after setAction leaves an icon-only button. The action's
		// ShortDescription still provides the tooltip.
		closeButton.setText("");
		toolBar.add(closeButton);

		toolBar.addSeparator();

		applyButton = new JButton();
		applyButton.setAction(applyAction);
		applyButton.setText("");
		toolBar.add(applyButton);

		withdrawButton = new JButton();
		withdrawButton.setAction(withdrawAction);
		withdrawButton.setText("");
		toolBar.add(withdrawButton);

		approveButton = new JButton();
		approveButton.setAction(approveAction);
		approveButton.setText("");
		toolBar.add(approveButton);

		refuseButton = new JButton();
		refuseButton.setAction(refuseAction);
		refuseButton.setText("");
		toolBar.add(refuseButton);

		contentPanel = new JPanel();
		this.getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));

		formPanel = new JPanel();
		formPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		contentPanel.add(formPanel, BorderLayout.NORTH);
		GridBagLayout gbl_formPanel = new GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel margins, and the odd rows are 5-pixel gaps. Labels sit in
		// columns 1 and 4 and fields in 2 and 5, the only columns that take extra width.
		gbl_formPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		gbl_formPanel.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
				5, 0, 5, 0, 5 };
		gbl_formPanel.columnWeights = new double[] { 0.0, 0.0, 1.0, 0.0, 0.0,
				1.0, 0.0 };
		formPanel.setLayout(gbl_formPanel);

		otaIdLabel = new JLabel(DataModel
				.getDefault().getLabel("SYS_OTA.OTA_ID"));
		formPanel.add(otaIdLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		otaIdField = new JdbTextField();
		otaIdField.setEditable(false);
		otaIdField.setDataSet(otaDataSet);
		otaIdField.setColumnName("OTA_ID");
		formPanel.add(otaIdField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		aplctNumLabel = new JLabel(DataModel
				.getDefault().getLabel("APLCT.APLCT_NUM"));
		formPanel.add(aplctNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		aplctNumField = new JdbTextField();
		aplctNumField.setColumns(15);
		aplctNumField.setDataSet(otaDataSet);
		aplctNumField.setColumnName("APLCT_NUM");
		aplctNumField.setEditable(false);
		formPanel.add(aplctNumField, new GridBagConstraints(2, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		aplctNameLabel = new JLabel(DataModel
				.getDefault().getLabel("APLCT.APLCT_NAME"));
		formPanel.add(aplctNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		aplctNameField = new JdbTextField();
		aplctNameField.setColumns(15);
		aplctNameField.setDataSet(otaDataSet);
		aplctNameField.setColumnName("APLCT_NAME");
		aplctNameField.setEditable(false);
		formPanel.add(aplctNameField, new GridBagConstraints(5, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		apvrNumLabel = new JLabel(DataModel
				.getDefault().getLabel("APVR.APVR_NUM"));
		formPanel.add(apvrNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		apvrNumPanel = new JPanel();
		formPanel.add(apvrNumPanel, new GridBagConstraints(2, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		apvrNumPanel.setLayout(new BorderLayout(0, 0));

		apvrNumField = new JdbTextField();
		apvrNumField.setDataSet(otaDataSet);
		apvrNumField.setColumnName("APVR_NUM");
		apvrNumPanel.add(apvrNumField, BorderLayout.CENTER);

		apvrFindButton = new JdbButton();
		apvrFindButton.setMargin(new Insets(0, 0, 0, 0));
		apvrFindButton
				.setIcon(new javax.swing.ImageIcon(this.getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
		// Binding the button to APVR_NUM makes it invoke that column's custom edit listener, which
		// opens the personnel picker.
		apvrFindButton.setDataSet(otaDataSet);
		apvrFindButton.setColumnName("APVR_NUM");
		apvrNumPanel.add(apvrFindButton, BorderLayout.EAST);

		apvrNameLabel = new JLabel(DataModel
				.getDefault().getLabel("APVR.APVR_NAME"));
		formPanel.add(apvrNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		apvrNameField = new JdbTextField();
		apvrNameField.setDataSet(otaDataSet);
		apvrNameField.setColumnName("APVR_NAME");
		apvrNameField.setEditable(false);
		formPanel.add(apvrNameField, new GridBagConstraints(5, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		otaTypeLabel = new JLabel(DataModel
				.getDefault().getLabel("SYS_OTA.OTA_TYPE"));
		formPanel.add(otaTypeLabel, new GridBagConstraints(1, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		otaTypeCombo = new JdbComboBox();
		otaTypeCombo.setDataSet(otaDataSet);
		otaTypeCombo.setColumnName("OTA_TYPE_DESC");
		formPanel.add(otaTypeCombo, new GridBagConstraints(2, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// An empty prototype sizes the combo without measuring every code description; the grid
		// cell then stretches it horizontally.
		otaTypeCombo.setPrototypeDisplayValue("");

		otaRsnLabel = new JLabel(DataModel
				.getDefault().getLabel("SYS_OTA.OTA_RSN"));
		formPanel.add(otaRsnLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		otaRsnCombo = new JdbComboBox();
		otaRsnCombo.setDataSet(otaDataSet);
		otaRsnCombo.setColumnName("OTA_RSN_DESC");
		formPanel.add(otaRsnCombo, new GridBagConstraints(5, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		otaRsnCombo.setPrototypeDisplayValue("");
		
		otaUnitNumLabel = new JLabel(DataModel
				.getDefault().getLabel("OTA_UNIT.OTA_UNIT_NUM"));
		formPanel.add(otaUnitNumLabel, new GridBagConstraints(1, 8, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		otaUnitNumPanel = new JPanel();
		formPanel.add(otaUnitNumPanel, new GridBagConstraints(2, 8, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		otaUnitNumPanel.setLayout(new BorderLayout(0, 0));

		otaUnitNumField = new JdbTextField();
		otaUnitNumField.setDataSet(otaDataSet);
		otaUnitNumField.setColumnName("OTA_UNIT_NUM");
		otaUnitNumPanel.add(otaUnitNumField, BorderLayout.CENTER);

		otaUnitFindButton = new JdbButton();
		otaUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
		otaUnitFindButton
				.setIcon(new javax.swing.ImageIcon(this.getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
		otaUnitFindButton.setDataSet(otaDataSet);
		otaUnitFindButton.setColumnName("OTA_UNIT_NUM");
		otaUnitNumPanel.add(otaUnitFindButton, BorderLayout.EAST);

		otaUnitNameLabel = new JLabel(DataModel
				.getDefault().getLabel("OTA_UNIT.OTA_UNIT_NAME"));
		formPanel.add(otaUnitNameLabel, new GridBagConstraints(4, 8, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		otaUnitNameField = new JdbTextField();
		otaUnitNameField.setDataSet(otaDataSet);
		otaUnitNameField.setColumnName("OTA_UNIT_NAME");
		otaUnitNameField.setEditable(false);
		formPanel.add(otaUnitNameField, new GridBagConstraints(5, 8, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		
		appTimeLabel = new JLabel(DataModel
				.getDefault().getLabel("SYS_OTA.APP_TIME"));
		formPanel.add(appTimeLabel, new GridBagConstraints(1, 10, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		appTimeField = new JdbTextField();
		appTimeField.setDataSet(otaDataSet);
		appTimeField.setColumnName("APP_TIME");
		appTimeField.setEditable(false);
		formPanel.add(appTimeField, new GridBagConstraints(2, 10, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		apvTimeLabel = new JLabel(DataModel
				.getDefault().getLabel("SYS_OTA.APV_TIME"));
		formPanel.add(apvTimeLabel, new GridBagConstraints(4, 10, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		apvTimeField = new JdbTextField();
		apvTimeField.setDataSet(otaDataSet);
		apvTimeField.setColumnName("APV_TIME");
		apvTimeField.setEditable(false);
		formPanel.add(apvTimeField, new GridBagConstraints(5, 10, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		expdTimeLabel = new JLabel(DataModel
				.getDefault().getLabel("SYS_OTA.EXPD_TIME"));
		formPanel.add(expdTimeLabel, new GridBagConstraints(1, 12, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		expdTimeField = new JdbTextField();
		expdTimeField.setDataSet(otaDataSet);
		expdTimeField.setColumnName("EXPD_TIME");
		expdTimeField.setEditable(false);
		formPanel.add(expdTimeField, new GridBagConstraints(2, 12, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		statusLabel = new JLabel(DataModel
				.getDefault().getLabel("SYS_OTA.OTA_STATUS"));
		formPanel.add(statusLabel, new GridBagConstraints(4, 12, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		statusField = new JdbTextField();
		statusField.setDataSet(otaDataSet);
		statusField.setColumnName("OTA_STATUS_DESC");
		statusField.setEditable(false);
		formPanel.add(statusField, new GridBagConstraints(5, 12, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		objTypeLabel = new JLabel(DataModel
				.getDefault().getLabel("SYS_OTA.OBJ_TYPE"));
		formPanel.add(objTypeLabel, new GridBagConstraints(1, 14, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		objTypeField = new JdbTextField();
		objTypeField.setDataSet(otaDataSet);
		objTypeField.setColumnName("OBJ_TYPE_DESC");
		objTypeField.setEditable(false);
		formPanel.add(objTypeField, new GridBagConstraints(2, 14, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		objKeyLabel = new JLabel(DataModel
				.getDefault().getLabel("SYS_OTA.OBJ_KEY"));
		formPanel.add(objKeyLabel, new GridBagConstraints(4, 14, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		objKeyField = new JdbTextField();
		// Double-clicking the object key opens the referenced entity. The label is styled as a
		// hyperlink in the constructor.
		objKeyField.addMouseListener(new ObjKeyFieldMouseListener());
		objKeyField.setDataSet(otaDataSet);
		objKeyField.setColumnName("OBJ_KEY");
		objKeyField.setEditable(false);
		formPanel.add(objKeyField, new GridBagConstraints(5, 14, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		contentPanel.add(tabbedPane, BorderLayout.CENTER);

		privPanel = new JPanel();
		tabbedPane.addTab(DataModel
				.getDefault().getCaption("SYS_PRIVILEGE"), null, privPanel,
				null);
		privPanel.setLayout(new BorderLayout(0, 0));

		privToolBar = new JToolBar(MessageFormat.format(DataModel
				.getDefault().getCaption("TOOL_BAR"),DataModel
				.getDefault().getCaption("SYS_PRIVILEGE")));
		privPanel.add(privToolBar, BorderLayout.NORTH);

		addPrivButton = new JButton();
		addPrivButton.setAction(newPrivAction);
		addPrivButton.setText("");
		privToolBar.add(addPrivButton);

		deletePrivButton = new JButton();
		deletePrivButton.setAction(deletePrivAction);
		deletePrivButton.setText("");
		privToolBar.add(deletePrivButton);

		privScrollPane = new TableScrollPane();
		privPanel.add(privScrollPane, BorderLayout.CENTER);

		privTable = new JdbTable();
		privScrollPane.setViewportView(privTable);
		// Sized in table rows: 20 row heights wide and 4 tall. A 16-pixel row, for example, gives
		// 320 by 64.
		privScrollPane.setPreferredSize(new Dimension(privTable.getRowHeight() * 20,
				privTable.getRowHeight() * 4));
		privTable.setDataSet(privDataSet);

		descScrollPane = new JScrollPane();
		tabbedPane.addTab(DataModel
				.getDefault().getCaption("SYS_OTA.DESCRIPTION"), null,
				descScrollPane, null);

		descField = new com.borland.dbswing.JdbTextArea();
		descField.setDataSet(otaDataSet);
		descField.setColumnName("DESCRIPTION");
		descScrollPane.setViewportView(descField);

		// Empty panel given to the wire worker in internalFrameOpened.
		southPanel = new JPanel();
		this.getContentPane().add(southPanel, BorderLayout.SOUTH);
		southPanel.setLayout(new BorderLayout());
	}

	private class ObjKeyFieldMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// Acts only on a double click when a header row exists and both OBJ_TYPE and OBJ_KEY
			// are non-empty. The entity is then opened in the workbench area.
			if (e.getClickCount() >= 2) {
				if (otaDataSet.getRowCount() <= 0)
					return;

				if ((otaDataSet.getString("OBJ_TYPE").length() <= 0)
						|| (otaDataSet.getString("OBJ_KEY").length() <= 0))
					return;

				EntityDisplayer.defaultDisplayer.display(Workbench.workArea,
						otaDataSet.getString("OBJ_TYPE"), null, otaDataSet
								.getString("OBJ_KEY"));
			}
		}
	}
	
	private class OtaPrivNewAction extends AbstractAction {
		public OtaPrivNewAction() {
			super(
					DataModel.getDefault()
							.getCaption("NEW_LINE"), null);
			if (!java.beans.Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Moving to the last row before inserting with false places the new row after it, at
			// the end of the list.
			try {
				privDataSet.last();
				privDataSet.insertRow(false);
			} catch (DataSetException ex) {
				// Errors go to any registered data set exception listeners, with privTable as the
				// source. If none are registered, the error is rethrown.
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(privDataSet, privTable, ex));
				else
					throw ex;
			}
		}
	}
	
	private class OtaPrivDeleteAction extends AbstractAction {
		public OtaPrivDeleteAction() {
			super(
					DataModel.getDefault()
							.getCaption("DELETE_LINE"), null);
			if (!java.beans.Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Internal row ids are collected before anything is deleted, because each deletion
			// shifts the visible positions. If rows 1 and 3 are selected, deleting row 1 first
			// would move the old row 3 to position 2.
			if (privTable.getSelectedRowCount() > 1) {
				int[] selects = privTable.getSelectedRows();
				long[] removeds = new long[selects.length];
				for (int i = 0; i < selects.length; i++) {
					privDataSet.goToRow(selects[i]);
					removeds[i] = privDataSet.getInternalRow();
				}

				for (long removed : removeds) {
					privDataSet.goToInternalRow(removed);
					privDataSet.deleteRow();
				}
			} else
				privDataSet.deleteRow();
		}
	}

	/**
	 * Created at instance initialization, before buildUI binds them to the privilege toolbar.
	 * showLoadedData and the listeners enable and disable these actions later.
	 */
	private OtaPrivNewAction newPrivAction = new OtaPrivNewAction();
	private OtaPrivDeleteAction deletePrivAction = new OtaPrivDeleteAction();
}
