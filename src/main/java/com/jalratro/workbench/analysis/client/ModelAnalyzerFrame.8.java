package com.jalratro.workbench.analysis.client;

import com.borland.dbswing.DBTableModel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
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
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.ChartPanel;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.panelbase.MdTablePanel;
import com.jalratro.workbench.panelbase.ParameterListPanel;
import com.jalratro.workbench.panelbase.SortListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;

public class ModelAnalyzerFrame extends FunctionFrame {
  private static ResourceBundle bundle = ResourceBundle.getBundle(ModelAnalyzerFrame.class.getPackage().getName() + ".Res"); //$NON-NLS-1$

  private JToggleButton chartModeButton;
  private StorageDataSet templetDataSet;
  private StorageDataSet fieldSet;
  private StorageDataSet atpCondDataSet;
  private StorageDataSet atpSumDataSet;
  private JCheckBox activeCheckBox;
  private JToggleButton detailToggleButton;
  private ConditionTreePanel conditionTreePanel;
  private ConditionTreePanel bindingTreePanel;
  private JComboBox templetComboBox;
  private SortListPanel sortListPanel;
  private ConditionTreePanel filterPanel;
  private ParameterListPanel parameterPanel2;
  private JdbTable dataTable;
  private JCheckBox autoRefreshCheckBox;
  private JSpinner maxRowsSpinner;
  private JToggleButton expressionToggle;
  private JToggleButton dataModeButton;
  private MdTablePanel mdTablePanel;
  private ChartPanel chartPanel;
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private String modelId;
  private String analyzerId;
  private String chartId;
  private StorageDataSet chartDataSet;
  private TdDataSet spreadedDataSet;
  private RecordSet templetRecordSet;
  private RecordSet linkRecords;
  private ArrayList<JMenuItem> menuItems = new ArrayList<JMenuItem>();
  private boolean dirty = false;
  private boolean closing = false;

  private class AnalysisTempletWrapper {
    private Record record;
    
    public AnalysisTempletWrapper(Record r) {
      this.record = r;
    }
    
    public Record getRecord() {
      return record;
    }
    
    @Override
    public String toString() {
      // Templets with an empty ATP_NUM are shown with a "[#]" prefix; all others are prefixed with
      // the ATP_TYPE code's DESCRIPTION from SysCodeHelper.
      if (record == null) return ""; //$NON-NLS-1$
      if (record.getField("ATP_NUM").getString().length() == 0) //$NON-NLS-1$
        return "[#]" + record.getField("ATP_NAME").getString(); //$NON-NLS-1$ //$NON-NLS-2$
      Record attRec = SysCodeHelper.getByCode("ATP_TYPE", record.getField("ATP_TYPE").getString()); //$NON-NLS-1$ //$NON-NLS-2$
      return "[" + attRec.getField("DESCRIPTION").getString() + "]" +  //$NON-NLS-1$ //$NON-NLS-2$
      	record.getField("ATP_NAME").getString(); //$NON-NLS-1$
    }
  }
  
  private class RefreshAction extends AbstractAction {
    public RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null); //$NON-NLS-1$
      if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/refresh.png"))); //$NON-NLS-1$
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH")); //$NON-NLS-1$
    }
    
    public void actionPerformed(ActionEvent ae) {
      // A refresh is ignored while another remote call is still running on the shared worker.
      if (!wireWorker.isIdle()) return;
      
      // Pending edits are posted first so that saveToRecordSet below sees them.
      fieldSet.post();
      atpCondDataSet.post();
      atpSumDataSet.post();
      
      // With no fields there is nothing to analyse, so the server is not called.
      if (fieldSet.getRowCount() == 0) {
				JOptionPane.showMessageDialog(ModelAnalyzerFrame.this,
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_TABLE_CAN_NOT_BE_EMPTY"), //$NON-NLS-1$
								DataModel.getDefault().getCaption("SYS_ATP_FLD")), getTitle(), 0); //$NON-NLS-1$
        return;
      }
      
      // doClick is used rather than setSelected so that the toggle's own action runs and the
      // detail view is shown.
      if (!detailToggleButton.isSelected()) {
				detailToggleButton.doClick();
      }
      
      final HashMap params = new HashMap();
      try {
				params.put("parameters", parameterPanel2.getList()); //$NON-NLS-1$
				
				TransientRecordSet fieldRecords = new TransientRecordSet();
				DataSetHelper.saveToRecordSet(fieldSet, fieldRecords, true, null);
				params.put("fields", fieldRecords); //$NON-NLS-1$
				
				params.put("bound", bindingTreePanel.getTree()); //$NON-NLS-1$
				
				params.put("filter", filterPanel.getTree()); //$NON-NLS-1$
				params.put("sort", sortListPanel.getList()); //$NON-NLS-1$
				
				AnalysisTempletWrapper w = (AnalysisTempletWrapper)templetComboBox.getSelectedItem();
				// The owner and number are sent only for a saved templet, meaning one with a
				// non-empty ATP_NUM.
				if (w != null && w.record.getField("ATP_NUM").getString().length() > 0) { //$NON-NLS-1$
					params.put("userId", w.record.getField("USER_ID").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
					params.put("atpNumber", w.record.getField("ATP_NUM").getString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				params.put("maxRows", maxRowsSpinner.getValue()); //$NON-NLS-1$
				params.put("saveToFile", BoolStr.getString(activeCheckBox.isSelected())); //$NON-NLS-1$
				  
      } catch (Exception ce) {
				JOptionPane.showMessageDialog(ModelAnalyzerFrame.this, ExceptionFormat.format(ce), getTitle(), 0);
				return;
      }
      
      class AnalysisWorker implements WireWorker.Worker {
		private Object params;
		
		public AnalysisWorker(Object p) {
		  this.params = p;
		}
		
		/**
		 * This runs on the worker thread. A false return from run is turned into a RemoteException
		 * carrying the server's failure text.
		 */
		public Object work() throws Throwable {
		  VariantHolder results = new VariantHolder();
		  // The holder starts with an empty record set, so the hook still receives a RecordSet if
		  // the server fills nothing in.
		  results.value = new TransientRecordSet();
		  VariantHolder failure = new VariantHolder();
		  if (!((ModelAnalyzer)new RMIProxy(Consumer.getDefaultConsumer().
					getSession()).newStub(ModelAnalyzer.class)).run(modelId, 
						params, results, failure)) {
		    throw new RemoteException((String)failure.value);
		  }
		  return results.value;
		}
      }

      wireWorker.setWorker(new AnalysisWorker(params));
      
      class AnalysisHook implements WireWorker.Hook {
				public void hook(Object results) {
				  // The hook clears itself so that a later worker on the same WireWorker does not
				  // run this hook again.
				  wireWorker.setHook(null);
				  
				  // The spread view is detached before the data is emptied, and the chart data is
				  // emptied before new results are loaded.
				  spreadedDataSet.setDataSet(null);
				  spreadedDataSet.empty();
					
          chartDataSet.empty();
          mdTablePanel.close();
          chartPanel.close();

				  // With saveToFile set, the result is a report-file description, shown in a
				  // message instead of being loaded as data.
				  if (!activeCheckBox.isSelected()) {
				    DataSetHelper.loadFromRecordSet(chartDataSet, (RecordSet)results, false, null);
				    chartDataSet.first();
				    
				    if (dataModeButton.isSelected()) {
						  // In data mode, the spread view is bound to the new data only when auto
						  // refresh is checked.
						  if (autoRefreshCheckBox.isSelected()) {
						    spreadedDataSet.setDataSet(chartDataSet);
						    spreadedDataSet.first();
						  }
						  
				    } else if (expressionToggle.isSelected()){
				      
				      // The panel is prepared once, with grid and analyzer ids; later refreshes
				      // reuse that setup.
				      if (!mdTablePanel.isPrepared()) {
				        HashMap resourceMap = new HashMap();
				        resourceMap.put("GRID_ID", dataTable.getID()); //$NON-NLS-1$
				        resourceMap.put("MDA_ID", analyzerId); //$NON-NLS-1$
				      	mdTablePanel.prepare(chartDataSet, resourceMap);
					  }
					  mdTablePanel.refresh();
							
				    } else if (chartModeButton.isSelected()) {
							    
				      if (!chartPanel.isPrepared()) {
				        HashMap resourceMap = new HashMap();
				        resourceMap.put("GRID_ID", dataTable.getID()); //$NON-NLS-1$
				        resourceMap.put("CHT_ID", chartId); //$NON-NLS-1$
				      	chartPanel.prepare(chartDataSet, resourceMap);
					  }
				      chartPanel.refresh();
				    }  
				  } else {
				    JOptionPane.showMessageDialog(ModelAnalyzerFrame.this, MessageFormat.format(bundle
								.getString("MSG_REPORT_FILE_GENERATED"), //$NON-NLS-1$
								results), getTitle(), 1);
					}
				}
      }
      
      wireWorker.setHook(new AnalysisHook());
      wireWorker.start();
    }
  }

  private class ResultTableMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				// A double click does nothing unless there are link records and at least one link
				// menu item.
				if (ModelAnalyzerFrame.this.linkRecords == null || menuItems.size() == 0)
					return;
				// If no link matches the clicked column, the first menu item is used.
				int selected = 0;
            // The view column index is mapped to the model index before the column name is read.
            // i2 is reused below as the loop counter.
            int i2 = ModelAnalyzerFrame.this.dataTable.getSelectedColumn();
            if (i2 >= 0) {
            	int d2 = ModelAnalyzerFrame.this.dataTable.getColumnModel().getColumn(i2).getModelIndex();
            	String fldId = ((DBTableModel)ModelAnalyzerFrame.this.dataTable.getModel()).getColumn(d2).getColumnName();
            	Column column = ModelAnalyzerFrame.this.dataTable.getDataSet().hasColumn(fldId);
            	// For a pick-list column, the single destination column is used as the field id;
            	// with zero or several destinations the name is kept.
            	if (column != null && column.getPickList() != null &&
            			column.getPickList().getDestinationColumns() != null &&
            			column.getPickList().getDestinationColumns().length == 1) { //Should be only one
            		fldId = column.getPickList().getDestinationColumns()[0];
            	}
            	DataRow fldRow = new DataRow(ModelAnalyzerFrame.this.fieldSet, "FLD_ID"); //$NON-NLS-1$
            	fldRow.setString("FLD_ID", fldId); //$NON-NLS-1$
            	if (ModelAnalyzerFrame.this.fieldSet.locate(fldRow, 32)) {
            		String expression = ModelAnalyzerFrame.this.fieldSet.getString("EXPRESSION"); //$NON-NLS-1$
            		// A menu item's name is matched to OBJ_ID; items with no link record are
            		// skipped.
            		for (i2 = 0; i2 < ModelAnalyzerFrame.this.menuItems.size(); i2++) {
            			int rowIndex = ModelAnalyzerFrame.this.linkRecords.locate(0, "OBJ_ID", //$NON-NLS-1$
            					menuItems.get(i2).getName(), 0);
            			if (rowIndex < 0)
            				continue;
            			Record linkRecord = ModelAnalyzerFrame.this.linkRecords.getRecord(rowIndex);
            			// KEY_FLDS is split on both '=' and ';'. For example, "A=B;C=D" gives A,
            			// B, C, D, and the link matches if any part equals the field's EXPRESSION.
            			String[] arr = linkRecord.getField("KEY_FLDS").getString().replace('=', ';').split(";"); //$NON-NLS-1$ //$NON-NLS-2$
            			boolean isTrue = false;
            			for (String s : arr) {
            				if (s.equals(expression)) {
            					isTrue = true;
            					break;
            				}
            			}
            			if (isTrue) {
            				selected = i2;
            				break;
            			}
            		}
            	}
            }
            menuItems.get(selected).doClick();
			}
		}
   }
  
  private class RunModeAction extends AbstractAction {
    public RunModeAction() {
      super(DataModel.getDefault().getCaption("RUN_MODE"), null); //$NON-NLS-1$
      if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/run.png"))); //$NON-NLS-1$
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RUN_MODE")); //$NON-NLS-1$
    }
    
    public void actionPerformed(ActionEvent ae) {
      if (!wireWorker.isIdle()) return;
      
      setDetailMode(true);
      
      TransientRecordSet templetRecords = new TransientRecordSet();
      TransientRecordSet fieldRecords = new TransientRecordSet();
      TransientRecordSet condRecords = new TransientRecordSet();
      TransientRecordSet sumRecords = new TransientRecordSet();
      
      String bindingStr = new String(bindingTreePanel.getTree().marshal());
      // BND_TREE and COND_TREE are written only when the marshalled tree differs, so an unchanged
      // tree does not modify the row.
      if (!templetDataSet.getString("BND_TREE").equals(bindingStr)) { //$NON-NLS-1$
				templetDataSet.setString("BND_TREE", bindingStr); //$NON-NLS-1$
      }
      
      String condStr = new String(conditionTreePanel.getTree().marshal());
      if (!templetDataSet.getString("COND_TREE").equals(condStr)) { //$NON-NLS-1$
				templetDataSet.setString("COND_TREE", condStr); //$NON-NLS-1$
      }
      
      DataSetHelper.saveToRecordSet(templetDataSet, templetRecords, true, null);
      
      // An empty templet set still gets one blank posted record, so the run always has a templet
      // row.
      if (templetRecords.recordCount() == 0) {
				templetRecords.insert(0);
				templetRecords.post();
      }
      
      DataSetHelper.saveToRecordSet(fieldSet, fieldRecords, true, null);
      DataSetHelper.saveToRecordSet(atpCondDataSet, condRecords, true, null);
      DataSetHelper.saveToRecordSet(atpSumDataSet, sumRecords, true, null);
      
      // The order of the array, templet, fields, conditions, sums, is part of what startRun
      // receives.
      startRun(new RecordSet[] {
        templetRecords, fieldRecords, condRecords, sumRecords
      });
    }
  }
  
  private class SaveAction extends AbstractAction {
    public SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null); //$NON-NLS-1$
      if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/save.png"))); //$NON-NLS-1$
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE")); //$NON-NLS-1$
    }
    
    public void actionPerformed(ActionEvent ae) {
      if (!wireWorker.isIdle()) return;
      
      String bindingStr = new String(bindingTreePanel.getTree().marshal());
      if (!templetDataSet.getString("BND_TREE").equals(bindingStr)) { //$NON-NLS-1$
				templetDataSet.setString("BND_TREE", bindingStr); //$NON-NLS-1$
      }
      
      String condStr = new String(conditionTreePanel.getTree().marshal());
      if (!templetDataSet.getString("COND_TREE").equals(condStr)) { //$NON-NLS-1$
				templetDataSet.setString("COND_TREE", condStr); //$NON-NLS-1$
      }
      // All four data sets are posted before the deltas are taken, so that edits still in progress
      // are included.
      templetDataSet.post();
      
      fieldSet.post();
      atpCondDataSet.post();
      atpSumDataSet.post();
      
      DeltaRecordSet templetRecords = new DeltaRecordSet();
      DeltaRecordSet fieldRecords = new DeltaRecordSet();
      DeltaRecordSet condRecords = new DeltaRecordSet();
      DeltaRecordSet sumRecords = new DeltaRecordSet();
      
      DataSetHelper.saveToDeltaRecordSet(templetDataSet, templetRecords, false, false);
      DataSetHelper.saveToDeltaRecordSet(fieldSet, fieldRecords, false, false);
      DataSetHelper.saveToDeltaRecordSet(atpCondDataSet, condRecords, false, false);
      DataSetHelper.saveToDeltaRecordSet(atpSumDataSet, sumRecords, false, false);
      
      // The idle state is checked again before the worker is replaced.
      if (!wireWorker.isIdle()) return;
      
      class TempletSaveWorker implements WireWorker.Worker {
				private String templetType, templetNum;
				private Object sets;
				
				/**
				 * The constructor takes the type before the number; the call below passes ATP_TYPE
				 * then ATP_NUM.
				 */
				public TempletSaveWorker(String ty, String tn, Object sets) {
					templetNum = tn;
					templetType = ty; 
					this.sets = sets;
				}
				
				public Object work() throws Throwable {
					VariantHolder failure = new VariantHolder();
					if (!((ModelAnalyzer)new RMIProxy(Consumer.getDefaultConsumer().
							getSession()).newStub(ModelAnalyzer.class)).saveTemplet(modelId, 
									templetType, templetNum, sets, failure)) {
						throw new RemoteException((String)failure.value);
					}
					return null;
				}
      }

      wireWorker.setWorker(new TempletSaveWorker(
					templetDataSet.getString("ATP_TYPE"), //$NON-NLS-1$
					templetDataSet.getString("ATP_NUM"), //$NON-NLS-1$
					new DeltaRecordSet[] {
						templetRecords, fieldRecords, condRecords, sumRecords
					}));
      
      class TempletSaveHook implements WireWorker.Hook {
				public void hook(Object failure) {
					wireWorker.setHook(null);
					
					// status bit 4 marks a newly inserted templet row
					boolean templetAdded = (templetDataSet.getStatus() & 4) != 0;
					
					// mergeChanges runs only after the status has been read, because the inserted
					// flag is taken from the status beforehand.
					templetDataSet.mergeChanges(true);
					fieldSet.mergeChanges(true);
					atpCondDataSet.mergeChanges(true);
					atpSumDataSet.mergeChanges(true);
					
					dirty = false;
					
					// The saved row is copied once here and then used either for a new combo entry
					// or to update the selected entry.
					DataRow cachedRow = new DataRow(templetDataSet);
					templetDataSet.getDataRow(cachedRow);
					
					if (templetAdded) {
					  
						// A newly inserted templet is appended to the end of templetRecordSet, and
						// that last record is wrapped for the combo box below.
						Record rec = templetRecordSet.insert(templetRecordSet.recordCount()); 
						
						DataSetHelper.saveRowToRecord(cachedRow, rec);
						
						// System templets (type "S") are owned by Global.GLOBAL_ID; all others are
						// owned by the session's USER_ID.
						rec.getField("USER_ID").setNumber((BigDecimal)((rec.getField("ATP_TYPE").getString()). //$NON-NLS-1$
								equals("S") ? //$NON-NLS-1$
										Global.GLOBAL_ID : Consumer.getDefaultConsumer().getSession().
										getContext().getTopic("USER_ID"))); //$NON-NLS-1$
						rec.post();
						
						// closing is raised while the combo box is changed, and the finally block
						// lowers it even if adding or selecting throws.
						closing = true;
						try {
							templetComboBox.addItem(new AnalysisTempletWrapper(
									templetRecordSet.getRecord(templetRecordSet.recordCount() - 1)));
							// Selects the item just added, which is always the last one.
							templetComboBox.setSelectedIndex(templetComboBox.getItemCount() - 1);
						} finally {
							closing = false; 
						}
					} else {
						// The selected wrapper's record is updated in place, so repaint is enough
						// to show the new name.
						DataSetHelper.saveRowToRecord(cachedRow, ((AnalysisTempletWrapper)templetComboBox.
								getSelectedItem()).record);
						templetComboBox.repaint();
					}
					updateTempletButtons();
				}
      }
      wireWorker.setHook(new TempletSaveHook());
      wireWorker.start();
    }
  }

}
