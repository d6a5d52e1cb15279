/*
 * Edits the detail codes of one code type in a single-table frame and opens a per-language detail
 * window. config stores the type in the field and in a one-row codeTypeDataSet, then shows the
 * frame. prepareData, listEntity and flushEntity all call the remote SysCode service with that
 * type, so config must run before any of them. prepareData fetches a pair of record sets, the type
 * and its codes; prepared uses the type to set the title and CODE width, then loads the codes.
 * flushEntity sends an empty delta for the type along with the code changes. Language frames
 * opened from here are kept in openFrames and closed together with this frame.
 */
package com.jalratro.workbench.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.intf.SysCode;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * <p>Title: SysCodeSingleFrame</p>
 *
 * <p>Description: 系统代码窗口</p>
 */
public class SysCodeSingleFrame extends SingleDataSetFrame {
	private String codeType;

	private String typeDescription;

	private JButton langButton;

	/**
	 * One-row dataset carrying CODE_TYPE; it is handed to each language detail frame.
	 */
	private StorageDataSet codeTypeDataSet;

	private ArrayList<JInternalFrame> openFrames = new ArrayList<JInternalFrame>();

	private LangDetailAction langDetailAction = new LangDetailAction();

	/**
	 * SysCodeSingleFrame
	 */
	public SysCodeSingleFrame() {
		super();

		try {
			this.setupComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();

		this.addInternalFrameListener(new ThisInternalFrameListener());
	}

        /**
         * config
         *
         * @param codeType String
         */
	public void config(String codeType) {
		this.codeType = codeType;

		// Inserts a new row on every call, so calling config twice leaves two rows in this
		// dataset.
		this.codeTypeDataSet.insertRow(false);
		this.codeTypeDataSet.setString("CODE_TYPE", this.codeType);

		this.setVisible(true);
	}

	/**
	 * prepareData
	 *
	 * @return Object
	 * @throws Exception
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = null;
		this.keyColumns = new String[] { "CODE" };
		this.uniqueColumns = new String[] { "CODE" };

		VariantHolder errorHolder = new VariantHolder();
		VariantHolder dataHolder = new VariantHolder();

		// Slot 0 receives the code type record and slot 1 receives its detail codes; prepared
		// relies on that order.
		dataHolder.value = new RecordSet[] { new TransientRecordSet(),
				new TransientRecordSet() };

		if (!((SysCode) new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SysCode.class)).get(this.codeType,
				dataHolder, errorHolder))
			throw new RemoteException((String) errorHolder.value);

		return dataHolder.value;
	}

	/**
	 * prepared
	 *
	 * @param data
	 *            Object
	 */
	protected void prepared(Object data) {
		RecordSet type = ((RecordSet[]) data)[0];

		// When the type exists, its CODE_LEN becomes the precision of the CODE column, so a
		// CODE_LEN of 4 limits codes to 4 characters.
		if (type.recordCount() > 0) {
			this.typeDescription = type.getRecord(0).getField("DESCRIPTION")
					.getString();
			this.setTitle(this.typeDescription);

			this.dataSet.getColumn("CODE")
					.setPrecision(type.getRecord(0).getField("CODE_LEN")
							.getInt());

			// Rebind the data set so the table picks up the new precision
			this.listTable.setDataSet(null);
			this.listTable.setDataSet(this.dataSet);
		} else {
			// An unknown type stops the worker and closes the frame, but any list returned is
			// still loaded below.
			this.worker.interrupt();
			this.dispose();
		}

		RecordSet list = ((RecordSet[]) data)[1];

		if (list != null) {
			// loading is raised around the bulk load, and modified is cleared afterwards, so the
			// fetched rows count as the unchanged starting state.
			this.loading = true;
			DataSetHelper.loadFromRecordSet(this.dataSet, list, false, null);

			if (!this.dataSet.isEmpty()) {
				// Moves to the first row on the event thread after the current work finishes, and
				// only when rows exist.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						SysCodeSingleFrame.this.dataSet.first();
					}
				});
			}

			this.loading = false;
			this.setModified(false);
		}

		this.showStatus();
	}

        /**
         * checkPrivileges
         *
         * @throws Exception
         */
	protected void checkPrivileges() throws Exception {
		VariantHolder errorHolder = new VariantHolder();

		// Viewing needs SYS_CODE_VIEW, and a single SYS_CODE_MODIFY check grants insert, modify
		// and delete together.
		this.canView = SysUserPaHelper.validate(null, "SYS_CODE_VIEW", Global.UNKNOWN_ID, errorHolder);
		this.canInsert = SysUserPaHelper.validate(null, "SYS_CODE_MODIFY", Global.UNKNOWN_ID, errorHolder);
		this.canModify = this.canInsert;
		this.canDelete = this.canInsert;
	}

	/**
	 * validateData
	 *
	 * @param row
	 *            ReadWriteRow
	 * @param temp
	 *            ReadRow
	 * @throws Exception
	 */
	protected void validateData(ReadWriteRow row, ReadRow temp) throws Exception {
		// Only CODE is checked here; an empty code is rejected and the error points at the list
		// table.
		if (row.getString("CODE").length() == 0)
			throw new ColumnRequiredException(row.getColumn("CODE"), this.listTable);
	}

	/**
	 * showStatus
	 */
	protected void showStatus() {
		super.showStatus();

		// The language detail action works only on saved, non-empty data that is not being
		// selected, so unsaved edits must be flushed before it can be used.
		boolean detailState = !isSelecting() && !isModified()
				&& !this.dataSet.isEmpty();

		this.langDetailAction.setEnabled(!detailState);
		this.langDetailAction.setEnabled(detailState);
	}

        /**
         * listEntity
         *
         * @param entityClass Object
         * @return Object
         * @throws Exception
         */
	protected Object listEntity(Object entityClass) throws Exception {
		VariantHolder errorHolder = new VariantHolder();
		VariantHolder dataHolder = new VariantHolder();

		// Slot 0 is left null, and only slot 1, the code list, is returned for a reload.
		dataHolder.value = new RecordSet[] { null, new TransientRecordSet() };

		if (!((SysCode) new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SysCode.class)).get(this.codeType,
				dataHolder, errorHolder))
			throw new RemoteException((String) errorHolder.value);

		return ((RecordSet[]) dataHolder.value)[1];
	}

	/**
	 * isEntityFlushable
	 *
	 * @return boolean
	 */
	protected boolean isEntityFlushable() {
		return true;
	}

	/**
	 * flushEntity
	 *
	 * @param changes
	 *            Object
	 * @return Object
	 * @throws Exception
	 */
	protected Object flushEntity(Object changes) throws Exception {
		// The first delta, for the type itself, is always empty, so only detail code changes are
		// sent.
		DeltaRecordSet[] deltas = new DeltaRecordSet[] { new DeltaRecordSet(),
				(DeltaRecordSet) changes };

		VariantHolder dataHolder = new VariantHolder();
		VariantHolder lockHolder = new VariantHolder();
		VariantHolder errorHolder = new VariantHolder();

		if (!((SysCode) new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SysCode.class)).modify(this.codeType,
				deltas, lockHolder, dataHolder, errorHolder))
			throw new RemoteException((String) errorHolder.value);

		return dataHolder.value;
	}

        /**
         * setupComponents
         *
         * @throws Exception
         */
	private void setupComponents() throws Exception {
		// The filter is disabled and its panel removed from the split pane, and the divider size
		// is set to 0, so only the list remains visible.
		this.filterAction.setEnabled(false);
		this.filterButton.setVisible(false);
		this.filterPanel.setVisible(false);
		this.listPane.setTopComponent(null);
		this.listPane.setDividerSize(0);

		this.codeTypeDataSet = new StorageDataSet();

		Column codeTypeCol = new Column();

		codeTypeCol.setModel("SYS_CODE.CODE_TYPE");

		this.codeTypeDataSet.setColumns(new Column[] { codeTypeCol });
		this.codeTypeDataSet.open();

		Column col = new Column();
		// The CODE header is drawn in the active caption color, which marks it apart from the
		// other columns.
		col.setHeaderForeground(SystemColor.activeCaption);
		col.setModel("SYS_CODE_DTL.CODE");

		Column col2 = new Column();

		col2.setModel("SYS_CODE_DTL.DESCRIPTION");

		Column col3 = new Column();

		col3.setModel("SYS_CODE_DTL.SEQ_NUM");

		this.dataSet.setColumns(new Column[] { col, col2, col3 });
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 15, this.listTable.getRowHeight() * 15));

		this.mainToolBar.addSeparator();

		this.langButton = new JButton();
		this.langButton.setAction(this.langDetailAction);
		// Clears the caption so the toolbar shows only the icon, with the tooltip set in
		// LangDetailAction.
		this.langButton.setText("");
		this.mainToolBar.add(this.langButton);
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameClosing(InternalFrameEvent e) {
			// Closes every language frame that was opened from this one; a frame that fails to
			// close is skipped, and the rest are still tried.
			if (SysCodeSingleFrame.this.openFrames.size() == 0) {
				return;
			}

			for (int i = 0; i < SysCodeSingleFrame.this.openFrames.size(); i++) {
				JInternalFrame jf = SysCodeSingleFrame.this.openFrames
						.get(i);

				try {
					jf.setClosed(true);
					jf.dispose();
				} catch (Exception ex) {
				}
			}
		}
	}

	private class LangDetailAction extends AbstractAction {
		LangDetailAction() {
			super(DataModel.getDefault().getCaption("SYS_CODE_DTL_L"), null);

			// The icon is loaded only outside design time; in a GUI builder the action has no
			// icon.
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/detail.png")));
			}

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("SYS_CODE_DTL_L"));
		}

		public void actionPerformed(ActionEvent e) {
			// Each click opens another language frame and passes it the shared openFrames list
			// along with the code type row.
			new SysCodeDetailLanguageFrame().bindParent(
					SysCodeSingleFrame.this.openFrames,
					SysCodeSingleFrame.this.codeTypeDataSet);
		}
	}
}
