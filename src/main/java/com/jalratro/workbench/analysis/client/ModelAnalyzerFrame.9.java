package com.jalratro.workbench.analysis.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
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
import com.jalratro.workbench.analysis.intf.ModelAnalyzer;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ModelAnalyzerFrame extends FunctionFrame
{
	private StorageDataSet templetDataSet;
	private StorageDataSet fieldSet;
	private StorageDataSet atpCondDataSet;
	private StorageDataSet atpSumDataSet;
	private ConditionTreePanel conditionTreePanel;
	private ConditionTreePanel bindingTreePanel;
	private JPanel cardContainer;
	private JComboBox templetComboBox;
	private JCheckBoxMenuItem separatorAnchorMenuItem;
	private JPopupMenu viewPopupMenu;
	private JPanel desktopPanel;
	private JPanel mainPanel;
	private JdbTable dataTable;
	private TableScrollPane mainScrollPane;
	private JCheckBox autoRefreshCheckBox;
	private JButton viewButton;
	private JToolBar mainToolBar;
	private JPanel cardPanel;
	/**
	 * Runs the server calls; most actions return early unless it is idle.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * Limits the initial load and data set registration to the first open of the frame.
	 */
	private boolean firstOpen = true;
	private boolean busy = false;
	private boolean allowSaveNew = false;
	private boolean canDefineSystemTemplet = false;
	private String modelId;
	private String templetName = "";
	private StorageDataSet chartDataSet;
	private TdDataSet spreadedDataSet;
	private RecordSet templetRecords;
	private Component[] designPanels = null;
	private Component[] expressionComponents = null;
	private Component[] chartComponents = null;
	/**
	 * Maps each toolbar to its home container, so that on close a toolbar found elsewhere can be
	 * told apart.
	 */
	private HashMap<JToolBar, Container> toolBarParents = new HashMap<>();
	private boolean dirty = false;
	// Set while the templet combo box is changed by code
	private boolean closing = false;
	private SaveAction saveAction = new SaveAction();

	/**
	 * Wraps a templet record for display in the templet combo box; a null record shows as an empty
	 * string.
	 */
	private class AnalysisTempletWrapper
	{
		private Record record;

		public AnalysisTempletWrapper(Record record)
		{
			this.record = record;
		}

		public Record getRecord()
		{
			return record;
		}

		@Override
		public String toString()
		{
			if(record == null) return "";

			// Templets without a number are shown with a "#" marker
			if(record.getField("ATP_NUM").getString().length() == 0)
				return new StringBuilder("[#]").append(record.getField("ATP_NAME").getString()).toString();

			// Numbered templets show their type's description in brackets, so a templet of type
			// "U" named "Sales" reads "[<description of U>]Sales".
			Record typeRecord = SysCodeHelper.getByCode("ATP_TYPE",record.getField("ATP_TYPE").getString());

			return new StringBuilder("[").append(typeRecord.getField("DESCRIPTION").getString()).append("]")
				.append(record.getField("ATP_NAME").getString()).toString();
		}
	}

	private class ToSumFieldButtonActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			addSummaryField();
		}
	}

	private class ToSortFieldButtonActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			addTrendField();
		}
	}

	private class ToAtpFieldButtonActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			addFieldFromEntity();
			updateLineButtons();
		}
	}

	private class SumMenuItemActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			mainPanel.setVisible(separatorAnchorMenuItem.isSelected());
		}
	}

	private class SpreadedCheckActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			if(autoRefreshCheckBox.isSelected())
			{
				// The spreaded data set is bound to the chart data the first time it is needed.
				if(spreadedDataSet.getDataSet() == null)
					spreadedDataSet.setDataSet(chartDataSet);

				dataTable.setDataSet(spreadedDataSet);

				spreadedDataSet.first();
			}
			else
			{
				dataTable.setDataSet(chartDataSet);

				chartDataSet.first();
			}

			// The object menu follows whichever data set the table now shows.
			rebuildObjectMenu();
		}
	}

	private class SaveToFileCheckItemListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			refreshSaveToFile();
		}
	}

	private class TableModeAction extends AbstractAction
	{
		public TableModeAction()
		{
			super(DataModel.getDefault().getCaption("TABLE"),null);

			// Icons are loaded only at run time.
			if(!Beans.isDesignTime())
			{
				putValue(SMALL_ICON,new ImageIcon(
					this.getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/table.png")));
			}

			putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("TABLE"));
		}

		public void actionPerformed(ActionEvent e)
		{
			// Ignored while a server call runs.
			if(!wireWorker.isIdle() || Beans.isDesignTime())
				return;

			if(autoRefreshCheckBox.isSelected() && spreadedDataSet.getDataSet() == null)
			{
				spreadedDataSet.setDataSet(chartDataSet);

				spreadedDataSet.first();
			}

			for(Component designPanel:designPanels) designPanel.setVisible(true);

			for(Component expressionComponent:expressionComponents)
				expressionComponent.setVisible(false);

			for(Component chartComponent:chartComponents)
				chartComponent.setVisible(false);

			((CardLayout)cardPanel.getLayout()).show(cardPanel,mainScrollPane.getName());
		}
	}

	private class SaveAsAction extends AbstractAction
	{
		public SaveAsAction()
		{
			super(DataModel.getDefault().getCaption("SAVE_AS"),null);

			if(!Beans.isDesignTime())
			{
				putValue(SMALL_ICON,new ImageIcon(
					this.getClass().getClassLoader().getResource(
					"com/jalratro/workbench/resources/buttons/saveAs.png")));
			}

			putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("SAVE_AS"));
		}

		public void actionPerformed(ActionEvent e)
		{
			if(!wireWorker.isIdle()) return;

			String[] allowedTypes;

			// A user who cannot define system templets may save only type "U", and only when
			// allowSaveNew is set.
			if(canDefineSystemTemplet)
				allowedTypes = null;
			else
			{
				if(!allowSaveNew) return;

				allowedTypes = new String[] {"U"};
			}

			Object[] result = AtpSaveAsDialog.input(ModelAnalyzerFrame.this,allowedTypes);

			// A null result ends the action with nothing saved.
			if(result == null) return;

			final String atpType = (String)result[0];
			final String atpNum = (String)result[1];
			final String atpName = (String)result[2];

			String bindingTree = new String(bindingTreePanel.getTree().marshal());

			if(!templetDataSet.getString("BND_TREE").equals(bindingTree))
				templetDataSet.setString("BND_TREE",bindingTree);

			String conditionTree = new String(conditionTreePanel.getTree().marshal());

			if(!templetDataSet.getString("COND_TREE").equals(conditionTree))
				templetDataSet.setString("COND_TREE",conditionTree);

			// Pending edits are posted first so the snapshots below include them.
			templetDataSet.post();
			fieldSet.post();
			atpCondDataSet.post();
			atpSumDataSet.post();

			final DeltaRecordSet templetDeltaRecordSet = new DeltaRecordSet();
			final DeltaRecordSet fieldDeltaRecordSet = new DeltaRecordSet();
			final DeltaRecordSet atpCondDeltaRecordSet = new DeltaRecordSet();
			final DeltaRecordSet atpSumDeltaRecordSet = new DeltaRecordSet();

			final RecordSet templetRecordSet = new TransientRecordSet();

			DataSetHelper.saveToRecordSet(templetDataSet,templetRecordSet,true,null);

			// Only the snapshot gets the new type, number and name; templetDataSet keeps its
			// current row until the hook inserts the saved record.
			templetRecordSet.getRecord(0).getField("ATP_TYPE").setString(atpType);
			templetRecordSet.getRecord(0).getField("ATP_NUM").setString(atpNum);
			templetRecordSet.getRecord(0).getField("ATP_NAME").setString(atpName);

			templetDeltaRecordSet.clear(templetRecordSet.getFormat());

			// Each record is cloned so the delta holds its own copy, keyed by the current row's
			// internal row.
			templetDeltaRecordSet.append((int)templetDataSet.getInternalRow(),
				1,(Record)templetRecordSet.getRecord(0).clone(),null);

			final RecordSet modelSet = new TransientRecordSet();

			DataSetHelper.saveToRecordSet(fieldSet,modelSet,true,null);

			fieldDeltaRecordSet.clear(modelSet.getFormat());

			// Record i is paired with the i-th row reached from first(), so the record set and the
			// data set must list rows in the same order; the next two loops rely on the same rule.
			fieldSet.first();

			for(int i = 0;i < modelSet.recordCount();i++)
			{
				fieldDeltaRecordSet.append((int)fieldSet.getInternalRow(),
					1,(Record)modelSet.getRecord(i).clone(),null);

				fieldSet.next();
			}

			final RecordSet atpCondSet = new TransientRecordSet();

			DataSetHelper.saveToRecordSet(atpCondDataSet,atpCondSet,true,null);

			atpCondDeltaRecordSet.clear(atpCondSet.getFormat());

			atpCondDataSet.first();

			for(int i = 0;i < atpCondSet.recordCount();i++)
			{
				atpCondDeltaRecordSet.append((int)atpCondDataSet.getInternalRow(),
					1,(Record)atpCondSet.getRecord(i).clone(),null);

				atpCondDataSet.next();
			}

			final RecordSet atpSumSet = new TransientRecordSet();

			DataSetHelper.saveToRecordSet(atpSumDataSet,atpSumSet,true,null);

			atpSumDeltaRecordSet.clear(atpSumSet.getFormat());

			atpSumDataSet.first();

			for(int i = 0;i < atpSumSet.recordCount();i++)
			{
				atpSumDeltaRecordSet.append((int)atpSumDataSet.getInternalRow(),
					1,(Record)atpSumSet.getRecord(i).clone(),null);

				atpSumDataSet.next();
			}

			if(!wireWorker.isIdle()) return;

			// Returns the delta array unchanged, so the hook finds the templet delta at index 0; a
			// false result from saveTemplet becomes a RemoteException carrying the server message.
			class SaveWorker implements WireWorker.Worker
			{
				private String atpType,atpNum;
				private Object delta;

				public SaveWorker(String atpType,String atpNum,Object delta)
				{
					this.atpNum = atpNum;
					this.atpType = atpType;
					this.delta = delta;
				}

				public Object work() throws Throwable
				{
					VariantHolder message = new VariantHolder();

					if(!((ModelAnalyzer)new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(
						ModelAnalyzer.class)).saveTemplet(modelId,atpType,atpNum,delta,
						message))
						throw new RemoteException((String)message.value);

					return delta;
				}
			}

			wireWorker.setWorker(new SaveWorker(atpType,atpNum,
				new DeltaRecordSet[] {templetDeltaRecordSet,fieldDeltaRecordSet,
					atpCondDeltaRecordSet,atpSumDeltaRecordSet}));

			class SaveHook implements WireWorker.Hook
			{
				public void hook(Object result)
				{
					// Cleared first so this hook runs once for this save.
					wireWorker.setHook(null);

					// The first new record of the templet delta is added as a new row.
					Record templetRecord = ((DeltaRecordSet[])result)[0].getNewRecord(0);

					templetDataSet.insertRow(false);
					DataSetHelper.loadRowFromRecord(templetDataSet,templetRecord);
					templetDataSet.post();

					DataRow dataRow = new DataRow(templetDataSet);

					templetDataSet.getDataRow(dataRow);

					// Inserting at recordCount() appends, so the new templet is the last record.
					Record tmpRecord = templetRecords.insert(templetRecords.recordCount());

					DataSetHelper.saveRowToRecord(dataRow,tmpRecord);

					// Merged only after a successful save; dirty is cleared with it, which the
					// closing prompt's cleaner checks.
					templetDataSet.mergeChanges(true);
					fieldSet.mergeChanges(true);
					atpCondDataSet.mergeChanges(true);
					atpSumDataSet.mergeChanges(true);

					dirty = false;

					// System templets (type "S") belong to Global.GLOBAL_ID, others to the
					// session's USER_ID.
					tmpRecord.getField("USER_ID").setNumber(
						(BigDecimal)(tmpRecord.getField("ATP_TYPE").getString().equals("S")?
							Global.GLOBAL_ID:
							Consumer.getDefaultConsumer().getSession().getContext().getTopic("USER_ID")));

					tmpRecord.post();

					// Reset in finally so an exception while updating the combo box cannot leave
					// it set.
					closing = true;

					try
					{
						// Adds and selects the record appended above.
						templetComboBox.addItem(new AnalysisTempletWrapper(
							templetRecords.getRecord(templetRecords.recordCount() - 1)));

						templetComboBox.setSelectedIndex(templetComboBox.getItemCount() - 1);
					}
					finally
					{
						closing = false;
					}

					updateTempletButtons();
				}
			}

			wireWorker.setHook(new SaveHook());

			wireWorker.start();
		}
	}

	private class ViewAction extends AbstractAction
	{
		public ViewAction()
		{
			super(DataModel.getDefault().getCaption("VIEW"),null);

			if(!Beans.isDesignTime())
			{
				putValue(SMALL_ICON,new ImageIcon(
					this.getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/view.png")));
			}

			putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("VIEW"));
		}

		public void actionPerformed(ActionEvent e)
		{
			if(!wireWorker.isIdle()) return;

			viewPopupMenu.show(viewButton,0,viewButton.getHeight());
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter
	{
		@Override
		public void internalFrameClosed(InternalFrameEvent e)
		{
			// Stops any running server call before the frame goes away.
			wireWorker.interrupt();

			for(JToolBar toolBar:toolBarParents.keySet())
			{
				// A toolbar no longer inside its recorded parent sits in another top-level window;
				// that window is disposed with the frame.
				if(toolBar.getParent() != toolBarParents.get(toolBar))
				{
					Container container = toolBar.getTopLevelAncestor();

					if(container instanceof Window) ((Window)container).dispose();
				}
			}

			// Matches the registration done on first open.
			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
				new DataSet[] {templetDataSet,fieldSet,atpCondDataSet,atpSumDataSet});
		}

		@Override
		public void internalFrameOpened(InternalFrameEvent e)
		{
			if(!firstOpen) return;

			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
				new DataSet[] {templetDataSet,fieldSet,atpCondDataSet,atpSumDataSet},
				ModelAnalyzerFrame.this);

			wireWorker.attachDesktop(getTitle(),3,desktopPanel,
				new Component[] {mainToolBar,cardContainer});

			wireWorker.setHook(new WireWorker.Hook()
				{
					public void hook(Object result)
					{
						// Hook, corrector and resumer are all cleared together, so whichever fires
						// first disables the others.
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						firstOpen = false;

						boolean shouldClose = true;

						try
						{
							applyLoadedData(result);
						}
						catch(Exception ex)
						{
							shouldClose = false;
							JOptionPane.showMessageDialog(ModelAnalyzerFrame.this,
								ExceptionFormat.format(ex),getTitle(),
								0);
						}

						if(!busy || !shouldClose)
							fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});

			// A failure of the initial load closes the frame.
			wireWorker.setCorrector(new WireWorker.Corrector()
				{
					public void correct(Throwable t)
					{
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						dispose();
					}
				});

			wireWorker.setResumer(new WireWorker.Resumer()
				{
					public void resume()
					{
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						dispose();
					}
				});

			wireWorker.setWorker(new WireWorker.Worker()
				{
					public Object work() throws Throwable
					{
						return loadInitialData();
					}
				});

			wireWorker.start();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e)
		{
			// Events with no source are ignored.
			if(e.getSource() == null) return;

			// Prompts only when a named templet has unsaved changes and saving is allowed;
			// otherwise the frame closes at once.
			if(dirty && templetName.length() > 0 && saveAction.isEnabled())
			{
				switch(JOptionPane.showConfirmDialog(ModelAnalyzerFrame.this,
					DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
					getTitle(),1,
					3))
				{
					case 0:
						// The frame closes only after a save that cleared dirty; if the save
						// fails, it stays open with the changes.
						wireWorker.setCleaner(new WireWorker.Cleaner()
							{
								public void clean()
								{
									wireWorker.setCleaner(null);

									if(!dirty)
										dispose();
								}
							});

						saveAction.actionPerformed(new ActionEvent(saveAction,
							0,
							(String)saveAction.getValue("ActionCommandKey")));

						break;

					case 1:
						wireWorker.interrupt();
						dispose();

						break;

					// Keeps the frame open.
					case 2:
						break;

					default:
						wireWorker.interrupt();
						dispose();
				}
			}
			else
			{
				wireWorker.interrupt();
				dispose();
			}
		}
	}
}
