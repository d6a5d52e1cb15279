/*
 * Shows and edits the numbered phrase lines of one phrase type in a single-table frame, loading
 * and saving them through the remote SysPhrase service. The class comment requires config, which
 * stores the type that prepareData, listEntity and flushEntity pass to the service. prepareData
 * fetches a header and a detail record set; prepared uses the header description as the title and
 * loads the detail rows into dataSet. A toolbar action, enabled only when the list is idle,
 * unmodified and non-empty, opens a language detail frame that receives the shared openFrames list
 * and typeDataSet. Closing this frame tries to close every frame in that list.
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
import com.jalratro.workbench.config.intf.SysPhrase;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 使用该框架页面时必须调用 config() 方法
 * 
 */
// 当点击多语言按钮时，弹出一个frame框；关闭本页面时一并关闭已打开的内层frame
public class SysPhraseSingleFrame extends SingleDataSetFrame {

	/**
	 * Phrase type key sent with every SysPhrase call; it stays null until config runs.
	 */
	private String phraseType;

	private String descriptionText;

	private JButton detailButton;

	/**
	 * Shared with each detail frame through bindParent, so that the closing listener can reach and
	 * close them.
	 */
	private ArrayList<JInternalFrame> openFrames = new ArrayList<JInternalFrame>();

	private LangDetailAction detailAction = new LangDetailAction();

	/**
	 * One-column PH_TYPE dataset whose row config fills; it is the only way the detail frame is
	 * told which phrase type it belongs to.
	 */
	private StorageDataSet typeDataSet;

	public SysPhraseSingleFrame() {
		try {
			this.initLayout();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.pack();
		this.addInternalFrameListener(new ThisInternalFrameListener());
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameClosing(InternalFrameEvent e) {
			// Each frame's close is wrapped on its own, so an exception from one frame is
			// swallowed and the loop still goes on to the rest.
			if (openFrames.size() != 0) {
				for (int i = 0; i < openFrames.size(); i++) {
					JInternalFrame getter = openFrames.get(i);
					try {
						getter.setClosed(true);
						getter.dispose();
					} catch (Exception ex) {
					}
				}
			} else {
				return;
			}
		}
	}

	/*
	 * 在使用时必须调用该方法
	 */
	public void config(String phraseType) {
		this.phraseType = phraseType;

		// Each call inserts one more row, so calling config twice leaves two PH_TYPE rows in
		// typeDataSet.
		this.typeDataSet.insertRow(false);
		this.typeDataSet.setString("PH_TYPE", this.phraseType);

		this.setVisible(true);
	}

	/*
	 * 真正的加载数据方法
	 * 
	 * @see
	 * com.jalratro.workbench.framebase.SingleDataSetFrame#prepareData()
	 */
	@Override
	protected Object prepareData() throws Exception {

		this.entityClass = null;
		// 设置 Master KEY
		this.keyColumns = new String[] { "LINE_NUM" };
		this.uniqueColumns = new String[] { "LINE_NUM" };

		VariantHolder msgVar = new VariantHolder();
		VariantHolder dataVar = new VariantHolder();
		// Slot 0 receives the phrase header and slot 1 its detail lines; prepared reads them back
		// by these indexes.
		dataVar.value = new RecordSet[] { new TransientRecordSet(),
				new TransientRecordSet() };
		SysPhrase store = (SysPhrase) new RMIProxy(Consumer
				.getDefaultConsumer().getSession()).newStub(SysPhrase.class);
		// A false return means the service failed, and its message becomes the RemoteException
		// text.
		if (!store.get(this.phraseType, dataVar, msgVar))
			throw new RemoteException((String) msgVar.value);
		return dataVar.value;
	}

	/*
	 * 赋值到 dataSet
	 * 
	 * @see
	 * com.jalratro.workbench.framebase.SingleDataSetFrame#prepared(java
	 * .lang.Object)
	 */
	@Override
	protected void prepared(Object result) {
		RecordSet rsHed = ((RecordSet[]) result)[0];
		// No header record means the phrase type was not found, so the loader is stopped and the
		// frame disposed instead of being titled.
		if (rsHed.recordCount() > 0) {
			this.descriptionText = rsHed.getRecord(0).getField("DESCRIPTION").getString();
			this.setTitle(this.descriptionText);
		} else {
			this.worker.interrupt();
			this.dispose();
		}
		RecordSet rsDtl = ((RecordSet[]) result)[1];
		if (rsDtl != null) {
			// The flag is raised around the bulk load and cleared before setModified(false), so
			// the loaded rows start the frame in an unmodified state.
			this.loading = true;
			DataSetHelper.loadFromRecordSet(this.dataSet, rsDtl, false, null);
			if (!this.dataSet.isEmpty()) {
				// Moving to the first row is queued on the event thread rather than done during
				// the load.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						SysPhraseSingleFrame.this.dataSet.first();
					}
				});
			}
			this.loading = false;
			this.setModified(false);
		}

		this.showStatus();

	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder messageHolder = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null, "SYS_PHRASE_VIEW",
				Global.UNKNOWN_ID, messageHolder);
		this.canInsert = SysUserPaHelper.validate(null, "SYS_PHRASE_MODIFY",
				Global.UNKNOWN_ID, messageHolder);
		// Inserting, modifying and deleting all hang on the single SYS_PHRASE_MODIFY right.
		this.canModify = this.canInsert;
		this.canDelete = this.canInsert;
	}

	@Override
	protected void validateData(ReadWriteRow target, ReadRow source)
			throws Exception {
		// LINE_NUM is the key and unique column set in prepareData, so a row without it is
		// rejected before saving.
		if (target.isNull("LINE_NUM"))
			throw new ColumnRequiredException(target.getColumn("LINE_NUM"),
					this.listTable);
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		boolean enabled = !this.isSelecting() && !this.isModified()
				&& !this.dataSet.isEmpty();

		// Setting the opposite value first makes AbstractAction fire a property change even when
		// the final value equals the current one.
		this.detailAction.setEnabled(!enabled);
		this.detailAction.setEnabled(enabled);
	}

	@Override
	protected Object listEntity(Object parentEntity) throws Exception {

		VariantHolder msgVar = new VariantHolder();
		VariantHolder dataVar = new VariantHolder();
		// The header slot is null here, so only the detail set in slot 1 is filled and returned
		// for a list refresh.
		dataVar.value = new RecordSet[] { null,
				new TransientRecordSet() };
		SysPhrase store = (SysPhrase) new RMIProxy(Consumer
				.getDefaultConsumer().getSession()).newStub(SysPhrase.class);
		if (!store.get(this.phraseType, dataVar, msgVar))
			throw new RemoteException((String) msgVar.value);
		return ((RecordSet[]) dataVar.value)[1];

	}

	@Override
	protected boolean isEntityFlushable() {
		return true;
	}

	@Override
	protected Object flushEntity(Object entity) throws Exception {
		// The service expects header and detail deltas, so an empty header delta is paired with
		// the edited detail delta.
		DeltaRecordSet[] deltas = new DeltaRecordSet[] { new DeltaRecordSet(),
				(DeltaRecordSet) entity };
		VariantHolder dataVar = new VariantHolder();
		VariantHolder msgVar = new VariantHolder();
		VariantHolder errMsgVar = new VariantHolder();
		SysPhrase store = (SysPhrase) new RMIProxy(Consumer
				.getDefaultConsumer().getSession()).newStub(SysPhrase.class);
		// Failure text comes from errMsgVar, while on success the message in msgVar is returned to
		// the caller.
		if (!store.modify(this.phraseType, deltas, dataVar, msgVar, errMsgVar)) {
			throw new RemoteException((String) errMsgVar.value);
		}
		return msgVar.value;
	}

	private void initLayout() throws Exception {

		// 保存 phraseType 的数据集
		this.typeDataSet = new StorageDataSet();
		Column c_ph_type = new Column();
		c_ph_type.setModel("SYS_PHRASE.PH_TYPE");
		// Holds only the phrase type; it is opened here so config can insert into it right away.
		this.typeDataSet.setColumns(new Column[] { c_ph_type });
		this.typeDataSet.open();

		Column c_line_num = new Column();
		c_line_num.setHeaderForeground(SystemColor.activeCaption);
		c_line_num.setModel("SYS_PHRASE_DTL.LINE_NUM");
		Column c_phrase = new Column();
		c_phrase.setModel("SYS_PHRASE_DTL.PHRASE");
		this.dataSet.setColumns(new Column[] { c_line_num, c_phrase });

		// 隐藏查询
		this.filterAction.setEnabled(false);
		this.filterButton.setVisible(false);

		this.inletPanel.setLayout(new BorderLayout());
		this.filterPanel.setVisible(false);
		this.listPane.setTopComponent(null);
		this.listPane.setDividerSize(0);
		this.inletPanel.setVisible(false);
		this.mainPane.setResizeWeight(1);
		this.mainPane.setDividerSize(0);// 隐藏拖动分隔条
		// Sizes the table to a square of 15 row heights on each side; for a row height of 16 this
		// is 240 by 240.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 15, this.listTable.getRowHeight() * 15));

		// 加载多语言明细
		this.mainToolBar.addSeparator();
		this.detailButton = new JButton();
		this.detailButton.setAction(this.detailAction);
		// Clears the action name on the button so the toolbar shows only the icon, with the
		// caption kept as the tooltip.
		this.detailButton.setText("");
		this.mainToolBar.add(this.detailButton);
	}

	private class LangDetailAction extends AbstractAction {

		LangDetailAction() {
			super(DataModel.getDefault().getCaption("SYS_CODE_DTL_L"), null);
			// The icon is loaded from the class path only outside a GUI builder's design time.
			if (!Beans.isDesignTime())
				this.putValue(
						SMALL_ICON,
						new ImageIcon(this.getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/detail.png")));
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SYS_CODE_DTL_L"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// Each click opens a new detail frame; none is reused.
			new SysPhraseDetailLanguageFrame().bindParent(openFrames,
					typeDataSet);
		}
	}

}
