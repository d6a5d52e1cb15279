package com.jalratro.workbench.analysis.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.analysis.intf.ModelAnalyzer;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.ChartPanel;
import com.jalratro.workbench.panelbase.ConditionTreeChangeListener;
import com.jalratro.workbench.security.client.SysPrivilegeFrame;
import com.jalratro.workbench.security.intf.SysPrivilege;
import com.jalratro.workbench.types.Global;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Model analyzer.
 */
public class ModelAnalyzerFrame extends FunctionFrame {

	private JToggleButton chartModeButton;
	private StorageDataSet almFldDataSet;
	private StorageDataSet fieldDataSet;
	private StorageDataSet templetDataSet;
	private StorageDataSet fieldSet;
	private StorageDataSet atpCondDataSet;
	private StorageDataSet atpSumDataSet;
	private JdbTextField pathField;
	private JComboBox templetComboBox;
	private JdbTable dataTable;
	private JPanel cardPanel;
	private ChartPanel chartPanel;
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	private String modelId;
	private String atpType;
	private String templetName = "";
	private String chartId;
	private StorageDataSet chartDataSet;
	private Component[] designPanels = null;
	private Component[] expressionComponents = null;
	private Component[] chartComponents = null;
	/**
	 * The privilege record last picked in the dialog. It is valid only until the next PRIV_ID
	 * validation clears it.
	 */
	private Record currentRecord = null;
	private boolean detailMode = false;
	/**
	 * Set by edits to any templet data set, and cleared only after a templet is loaded, reloaded
	 * or cancelled.
	 */
	private boolean dirty = false;
	private boolean closing = false;

	private static void attachPopupMenu(Component component, JPopupMenu menu) {
	}

	private class AlmEntDataSetNavigationListener implements NavigationListener {

		@Override
		public void navigated(NavigationEvent e) {
			// The filter depends on another data set's current row, so it must be re-run by hand
			// after navigation. Moving to first then puts the cursor on a visible row before the
			// buttons are updated.
			ModelAnalyzerFrame.this.fieldDataSet.refilter();
			ModelAnalyzerFrame.this.fieldDataSet.first();
			ModelAnalyzerFrame.this.updateFieldButtons();
		}
	}

	private class AlmFldDataSetRowFilterListener implements RowFilterListener {

		@Override
		public void filterRow(ReadRow row, RowFilterResponse response) {
			// Rows are kept only when their ENT_ID matches the current almFldDataSet row. With no
			// current row, every row is ignored and the view is empty.
			if (!ModelAnalyzerFrame.this.almFldDataSet.inBounds()) {
				response.ignore();
			} else {
				String entId = ModelAnalyzerFrame.this.almFldDataSet
						.getString("ENT_ID");

				if (row.getString("ENT_ID").equals(entId)) {
					response.add();
				}
			}
		}
	}

	/**
	 * Wraps a templet record for the combo box; toString supplies the displayed text.
	 */
	private class AnalysisTempletWrapper {
		private Record record;

		public AnalysisTempletWrapper(Record record) {
			this.record = record;
		}

		public Record getRecord() {
			return this.record;
		}

		@Override
		public String toString() {
			if (this.record == null) {
				return "";
			} else if (this.record.getField("ATP_NUM").getString().length() == 0) {
				return ("[#]" + this.record.getField("ATP_NAME").getString());
			} else {
				Record sysCode = SysCodeHelper.getByCode("ATP_TYPE", this.record
						.getField("ATP_TYPE").getString());

				return ("[" + sysCode.getField("DESCRIPTION").getString() + "]" + this.record
						.getField("ATP_NAME").getString());
			}
		}
	}

	private class AtpBndTreePanelConditionTreeChangeListener implements
		ConditionTreeChangeListener {

		@Override
		public void changed(EventObject event) {
			// Dirty is only raised here, never cleared, and the buttons are updated only on the
			// first change. Changes in detail mode do not count.
			if (!ModelAnalyzerFrame.this.detailMode
					&& !ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}
	}

	private class AtpBndTreePanelPropertyChangeListener implements
		PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Only "data" property changes mark the templet dirty.
			if (evt.getPropertyName().equals("data")
					&& !ModelAnalyzerFrame.this.detailMode
					&& !ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}
	}

	private class AtpComboItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Selection changes are ignored while the frame is closing, so no load is started.
			if (ModelAnalyzerFrame.this.closing) {
				return;
			}

			// Only the SELECTED event is handled, so each switch of templet loads once, not once
			// more for the deselection.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				Record newTemplet = ((AnalysisTempletWrapper) e.getItem()).getRecord();

				ModelAnalyzerFrame.this.atpType = newTemplet.getField("ATP_TYPE").getString();
				ModelAnalyzerFrame.this.templetName = newTemplet.getField("ATP_NUM").getString();
				// An empty ATP_NUM means the templet has not been saved, so the views are cleared
				// locally without a server call.
				if (ModelAnalyzerFrame.this.templetName.length() > 0) {
					ModelAnalyzerFrame.this.wireWorker
							.setWorker(new WireWorker.Worker() {
								@Override
								public Object work() throws Throwable {
									VariantHolder resultSets = new VariantHolder();
									resultSets.value = new TransientRecordSet();

									VariantHolder messageHolder = new VariantHolder();

									// A false return from prepareTemplet is turned into a
									// RemoteException that carries the server message.
									if (!((ModelAnalyzer) new RMIProxy(Consumer
											.getDefaultConsumer()
											.getSession())
											.newStub(ModelAnalyzer.class))
											.prepareTemplet(
													ModelAnalyzerFrame.this.modelId,
													ModelAnalyzerFrame.this.atpType,
													ModelAnalyzerFrame.this.templetName,
													resultSets, messageHolder)) {
										throw new RemoteException(
												(String) messageHolder.value);
									}

									return resultSets.value;
								}
							});
					ModelAnalyzerFrame.this.wireWorker
							.setHook(new WireWorker.Hook() {
								@Override
								public void hook(final Object result) {
									ModelAnalyzerFrame.this.atpType = ModelAnalyzerFrame.this.atpType;
									ModelAnalyzerFrame.this.templetName = ModelAnalyzerFrame.this.templetName;
									// Type "S" templets get the grid name "model:type:templet".
									// Every other type also embeds the session user id, so the
									// name is per user. For example, model M1, type U, user 42 and
									// templet T1 give "M1:U@42:T1".
									if (ModelAnalyzerFrame.this.atpType
											.equals("S")) {
										ModelAnalyzerFrame.this.dataTable
												.setName(ModelAnalyzerFrame.this.modelId
														+ ":"
														+ ModelAnalyzerFrame.this.atpType
														+ ":"
														+ ModelAnalyzerFrame.this.templetName);
									} else {
										ModelAnalyzerFrame.this.dataTable
												.setName(ModelAnalyzerFrame.this.modelId
														+ ":"
														+ ModelAnalyzerFrame.this.atpType
														+ "@"
														+ Consumer
																.getDefaultConsumer()
																.getSession()
																.getContext()
																.getTopic(
																		"USER_ID")
														+ ":"
														+ ModelAnalyzerFrame.this.templetName);
									}

									// Both apply calls run before dirty is cleared, so change
									// events they fire on the data sets cannot leave the frame
									// marked dirty. The work is posted to the Swing event thread
									// because it touches data sets and buttons.
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											RecordSet[] resultSets = (RecordSet[]) result;

											ModelAnalyzerFrame.this
													.applyRecordSets(resultSets);
											ModelAnalyzerFrame.this
													.applyFieldSets(resultSets);
											ModelAnalyzerFrame.this.dirty = false;
											ModelAnalyzerFrame.this
													.updateTempletButtons();
										}
									});
								}
							});
					ModelAnalyzerFrame.this.wireWorker.start();
				} else {
					ModelAnalyzerFrame.this.atpType = ModelAnalyzerFrame.this.atpType;
					ModelAnalyzerFrame.this.templetName = ModelAnalyzerFrame.this.templetName;
					ModelAnalyzerFrame.this.dataTable.setName(null);
					ModelAnalyzerFrame.this.applyRecordSets(null);
					ModelAnalyzerFrame.this.applyFieldSets(null);
					ModelAnalyzerFrame.this.dirty = false;
					ModelAnalyzerFrame.this.updateTempletButtons();
				}
			}
		}
	}

	private class AtpCondTreePanelConditionTreeChangeListener implements
		ConditionTreeChangeListener {

		@Override
		public void changed(EventObject event) {
			if (!ModelAnalyzerFrame.this.detailMode
					&& !ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}
	}

	private class AtpDataSetAtpPrivIdColumnCustomEditListener implements
		ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = (new SysPrivilegeFrame())
					.select(ModelAnalyzerFrame.this, null, false);

			// A null result means the dialog produced no selection, and no value is returned.
			if (recordSet != null) {
				// Kept so the PRIV_ID validator can take PRIV_NAME from this record instead of
				// querying the server again. Only the first selected row is used.
				ModelAnalyzerFrame.this.currentRecord = recordSet.getRecord(0);

				Variant v = new Variant(Variant.STRING);

				v.setString(ModelAnalyzerFrame.this.currentRecord.getField(
						"PRIV_ID").getString());

				return v;
			}

			return null;
		}
	}

	private class AtpDataSetAtpTypeColumnChangeListener extends
		ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// A "U" type templet belongs to the session user. Any other type is stored under
			// Global.GLOBAL_ID.
			if (newValue.getString().equals("U")) {
				dataSet.setBigDecimal("USER_ID", (BigDecimal) Consumer
						.getDefaultConsumer().getSession().getContext()
						.getTopic("USER_ID"));
			} else {
				dataSet.setBigDecimal("USER_ID", Global.GLOBAL_ID);
			}
		}
	}

	private class AtpDataSetDataChangeListener extends DataChangeAdapter {

		@Override
		public void dataChanged(DataChangeEvent event) {
			if (!ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}
	}

	private class AtpDataSetEditListener extends EditAdapter {

		@Override
		public void adding(DataSet dataSet, ReadWriteRow row)
				throws Exception {
			// A new row is checked with no original row; an update passes the original row as
			// "where".
			ModelAnalyzerFrame.this.checkAtpRow(row, null);
		}

		@Override
		public void inserted(DataSet dataSet) {
			// Defaults for a new templet row: user type, TD_ARG_TYPE "V", DFLT_TD "F".
			dataSet.setString("ATP_TYPE", "U");
			dataSet.setString("TD_ARG_TYPE", "V");
			dataSet.setString("DFLT_TD", "F");
		}

		@Override
		public void modifying(DataSet dataSet) {
			if (!ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow row, ReadRow where)
				throws Exception {
			ModelAnalyzerFrame.this.checkAtpRow(row, where);
		}
	}

	private class AtpDataSetPrivIdColumnChangeListener extends
		ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// An empty PRIV_ID is stored as null and PRIV_NAME is cleared with it.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("PRIV_NAME");
			} else {
				// A record just picked in the privilege dialog is reused when its PRIV_ID matches,
				// which avoids a server lookup. Any other value is fetched through SysPrivilege. A
				// failed lookup becomes a DataAwareException tied to the column and pathField, and
				// PRIV_NAME is left unchanged.
				if (ModelAnalyzerFrame.this.currentRecord == null
						|| !ModelAnalyzerFrame.this.currentRecord.getField(
								"PRIV_ID").getString()
								.equals(newValue.getString())) {
					SysPrivilege intf = (SysPrivilege) (new RMIProxy(
							Consumer.getDefaultConsumer().getSession()))
							.newStub(SysPrivilege.class);
					VariantHolder resultSet = new VariantHolder();

					resultSet.value = new TransientRecordSet();

					VariantHolder messageHolder = new VariantHolder();

					try {
						if (!intf.get(newValue.getString(), resultSet,
								messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}

						ModelAnalyzerFrame.this.currentRecord = ((RecordSet) resultSet.value)
								.getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column,
								ModelAnalyzerFrame.this.pathField);
					}
				}

				try {
					dataSet.setString("PRIV_NAME",
							ModelAnalyzerFrame.this.currentRecord.getField(
									"DESCRIPTION").getString());
				} finally {
					// The cached record is cleared even if setString throws, so a dialog pick
					// serves only the one validation that follows it.
					ModelAnalyzerFrame.this.currentRecord = null;
				}
			}
		}
	}

	private class AtpFldDataSetDataChangeListener extends DataChangeAdapter {

		@Override
		public void dataChanged(DataChangeEvent event) {
			if (!ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}
	}

	private class AtpFldDataSetEditListener extends EditAdapter {

		@Override
		public void adding(DataSet dataSet, ReadWriteRow row)
				throws Exception {
			ModelAnalyzerFrame.this.checkFieldRow(row, null);
		}

		@Override
		public void deleting(DataSet dataSet) {
			// Deleting a field also removes a condition row whose EXPRESSION equals the field id
			// and a summary row with the same FLD_ID. At most one row in each is removed per
			// deletion.
			DataRow dataRow = new DataRow(
					ModelAnalyzerFrame.this.atpCondDataSet, new String[] { "EXPRESSION" });

			dataRow.setString("EXPRESSION", dataSet.getString("FLD_ID"));
			if (ModelAnalyzerFrame.this.atpCondDataSet.locate(dataRow,
					32)) {
				ModelAnalyzerFrame.this.atpCondDataSet.deleteRow();
			}
			dataRow = new DataRow(ModelAnalyzerFrame.this.atpSumDataSet,
					new String[] { "FLD_ID" });
			dataRow.setString("FLD_ID", dataSet.getString("FLD_ID"));
			if (ModelAnalyzerFrame.this.atpSumDataSet.locate(dataRow,
					32)) {
				ModelAnalyzerFrame.this.atpSumDataSet.deleteRow();
			}
			ModelAnalyzerFrame.this.updateLineButtons();
		}

		@Override
		public void inserted(DataSet dataSet) {
			// A new field row defaults to FLD_KIND "C".
			dataSet.setString("FLD_KIND", "C");
			ModelAnalyzerFrame.this.updateLineButtons();
		}

		@Override
		public void modifying(DataSet dataSet) {
			if (!ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow row, ReadRow where)
				throws Exception {
			ModelAnalyzerFrame.this.checkFieldRow(row, where);
		}
	}

	private class AtpFldDataSetNavigationListener implements NavigationListener {

		@Override
		public void navigated(NavigationEvent e) {
			ModelAnalyzerFrame.this.updateLineButtons();
		}
	}

	private class AtpSortDataSetDataChangeListener extends DataChangeAdapter {

		@Override
		public void dataChanged(DataChangeEvent event) {
			if (!ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}
	}

	private class AtpSortDataSetEditListener extends EditAdapter {

		@Override
		public void adding(DataSet dataSet, ReadWriteRow row)
				throws Exception {
			ModelAnalyzerFrame.this.checkTrendRow(row, null);
		}

		@Override
		public void modifying(DataSet dataSet) {
			if (!ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow row, ReadRow where)
				throws Exception {
			ModelAnalyzerFrame.this.checkTrendRow(row, where);
		}
	}

	private class AtpSortDataSetNavigationListener implements
		NavigationListener {

		@Override
		public void navigated(NavigationEvent e) {
			ModelAnalyzerFrame.this.updateSortButtons();
		}
	}

	private class AtpSumDataSetDataChangeListener extends DataChangeAdapter {

		@Override
		public void dataChanged(DataChangeEvent event) {
			if (!ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}
	}

	private class AtpSumDataSetEditListener extends EditAdapter {

		@Override
		public void adding(DataSet dataSet, ReadWriteRow row)
				throws Exception {
			ModelAnalyzerFrame.this.checkSummaryRow(row, null);
		}

		@Override
		public void modifying(DataSet dataSet) {
			if (!ModelAnalyzerFrame.this.dirty) {
				ModelAnalyzerFrame.this.dirty = true;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow row, ReadRow where)
				throws Exception {
			ModelAnalyzerFrame.this.checkSummaryRow(row, where);
		}
	}

	private class AtpSumDataSetNavigationListener implements
		NavigationListener {

		@Override
		public void navigated(NavigationEvent e) {
			ModelAnalyzerFrame.this.updateRowButtons();
		}
	}

	private class CancelAction extends AbstractAction {
		public CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/cancel.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CANCEL"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Ignored while a server request is still running.
			if (ModelAnalyzerFrame.this.wireWorker.isIdle()) {
				RecordSet[] resultSets = null;

				// A templet with an ATP_NUM is restored from its data sets. Pending edits are
				// cancelled and each set is reset, then they are saved into four record sets in
				// the order templet, fields, conditions, summaries. A templet without an ATP_NUM
				// gets null, which clears the views.
				if (((AnalysisTempletWrapper) (ModelAnalyzerFrame.this.templetComboBox
						.getSelectedItem())).getRecord().getField("ATP_NUM")
						.getString().length() > 0) {
					ModelAnalyzerFrame.this.templetDataSet.cancel();
					ModelAnalyzerFrame.this.templetDataSet.reset();
					ModelAnalyzerFrame.this.fieldSet.cancel();
					ModelAnalyzerFrame.this.fieldSet.reset();
					ModelAnalyzerFrame.this.atpCondDataSet.cancel();
					ModelAnalyzerFrame.this.atpCondDataSet.reset();
					ModelAnalyzerFrame.this.atpSumDataSet.cancel();
					ModelAnalyzerFrame.this.atpSumDataSet.reset();

					TransientRecordSet recordSet0 = new TransientRecordSet();
					TransientRecordSet recordSet1 = new TransientRecordSet();
					TransientRecordSet recordSet2 = new TransientRecordSet();
					TransientRecordSet recordSet3 = new TransientRecordSet();

					DataSetHelper.saveToRecordSet(
							ModelAnalyzerFrame.this.templetDataSet, recordSet0,
							true, null);
					DataSetHelper.saveToRecordSet(ModelAnalyzerFrame.this.fieldSet,
							recordSet1, true, null);
					DataSetHelper.saveToRecordSet(
							ModelAnalyzerFrame.this.atpCondDataSet, recordSet2,
							true, null);
					DataSetHelper.saveToRecordSet(
							ModelAnalyzerFrame.this.atpSumDataSet, recordSet3,
							true, null);
					resultSets = new RecordSet[] { recordSet0, recordSet1,
							recordSet2, recordSet3 };
				}
				ModelAnalyzerFrame.this.applyFieldSets(resultSets);
				ModelAnalyzerFrame.this.applyRecordSets(resultSets);
				ModelAnalyzerFrame.this.dirty = false;
				ModelAnalyzerFrame.this.updateTempletButtons();
			}
		}
	}

	private class AllToAtpFieldButtonActionListener implements ActionListener {

		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			// fieldDataSet is filtered to the current entity, so only that entity's fields are
			// added, one per visible row.
			ModelAnalyzerFrame.this.fieldDataSet.first();
			while (ModelAnalyzerFrame.this.fieldDataSet.inBounds()) {
				ModelAnalyzerFrame.this.addFieldFromEntity();
				ModelAnalyzerFrame.this.fieldDataSet.next();
			}
			ModelAnalyzerFrame.this.updateLineButtons();
		}
	}

	private class ChartModeAction extends AbstractAction {
		public ChartModeAction() {
			super(DataModel.getDefault().getCaption("CHART"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/chart.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CHART"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Ignored while a server request is still running.
			if (ModelAnalyzerFrame.this.wireWorker.isIdle()) {
				if (ModelAnalyzerFrame.this.chartModeButton.isSelected()
						&& !ModelAnalyzerFrame.this.chartPanel.isOpen()) {
					// The chart panel is prepared only once, with the grid id and chart id as
					// context. Later activations only refresh it.
					if (!ModelAnalyzerFrame.this.chartPanel.isPrepared()) {
						Map<String, Object> context = new HashMap<>();

						context.put("GRID_ID", ModelAnalyzerFrame.this.dataTable.getID());
						context.put("CHT_ID", ModelAnalyzerFrame.this.chartId);
						ModelAnalyzerFrame.this.chartPanel.prepare(
								ModelAnalyzerFrame.this.chartDataSet, context);
					}
					ModelAnalyzerFrame.this.chartPanel.refresh();
				}

				for (Component element : ModelAnalyzerFrame.this.designPanels) {
					element.setVisible(false);
				}

				for (Component element : ModelAnalyzerFrame.this.expressionComponents) {
					element.setVisible(false);
				}

				for (Component element : ModelAnalyzerFrame.this.chartComponents) {
					element.setVisible(true);
				}
				((CardLayout) ModelAnalyzerFrame.this.cardPanel.getLayout())
						.show(ModelAnalyzerFrame.this.cardPanel,
								ModelAnalyzerFrame.this.chartPanel.getName());
			}
		}
	}

}
