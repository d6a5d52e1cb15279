package com.jalratro.workbench.analysis.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.SortItem;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.condutil.SortNode;
import com.jalratro.econnect.dataformat.CharacterCase;
import com.jalratro.econnect.dataformat.DataType;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.CodeTable;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.ChartPanel;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.panelbase.MdTablePanel;
import com.jalratro.workbench.panelbase.ParameterListPanel;
import com.jalratro.workbench.panelbase.SortListPanel;
import com.jalratro.workbench.panelbase.SumListPanel;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

/**
 * Model analyzer frame.
 */
public class ModelAnalyzerFrame extends FunctionFrame {

  private boolean allowSaveNew = false;

  private boolean exporting = false;
  private int maxRows = 0;
  private int defaultMaxRows = 1000;
  private int mandatoryMaxRows = 0;
  private int activeMaxRows = 0;

  private StorageDataSet templetDataSet;
  private StorageDataSet fieldSet;
  private StorageDataSet atpCondDataSet;
  private StorageDataSet atpSumDataSet;

  private JButton resultRefreshButton;
  private JButton saveButton;
  private JButton closeButton;
  private JCheckBox activeCheckBox;
  private JdbComboBox sortComboBox;

  private ConditionTreePanel conditionTreePanel;
  private ConditionTreePanel bindingTreePanel;
  private SortListPanel sortListPanel;
  private ConditionTreePanel filterPanel;

  private JCheckBoxMenuItem separatorAnchorMenuItem;
  private SumListPanel sumListPanel;
  private ParameterListPanel parameterPanel2;

  private JdbTable dataTable;
  private JCheckBox autoRefreshCheckBox;
  private JSpinner maxRowsSpinner;

  private JButton runButton;
  private JToggleButton dataModeButton;
  private MdTablePanel mdTablePanel;
  private ChartPanel chartPanel;
  private JToggleButton expressionToggle;
  private JToggleButton chartModeButton;
  private String analyzerId;
  private String chartId;
  private StorageDataSet chartDataSet;
  private TdDataSet spreadedDataSet;

  private RecordSet fieldRecordSet;

  private void updateResultButtons() {
    // A new row still being edited counts as present, so the buttons stay enabled before the first
    // row is posted.
    if (atpSumDataSet.getRowCount() <= 0
        && !atpSumDataSet.isEditingNewRow()) {
      resultRefreshButton.setEnabled(false);

      saveButton.setEnabled(false);
      closeButton.setEnabled(false);
    } else {
      resultRefreshButton.setEnabled(true);

      BigDecimal max_line_num = atpSumDataSet.getBigDecimal("MAX_LINE_NUM");
      BigDecimal min_line_num = atpSumDataSet.getBigDecimal("MIN_LINE_NUM");
      BigDecimal line_num = atpSumDataSet.getBigDecimal("LINE_NUM");
      // A missing MIN_LINE_NUM or MAX_LINE_NUM becomes -1 and a missing LINE_NUM becomes 0. E.g.
      // MIN 1, MAX 5, LINE 3 enables both buttons, and LINE 1 disables only saveButton. With both
      // bounds null, LINE 0 gives 0 > -1 true and 0 < -1 false.
      int maxLineNum = max_line_num == null ? -1 : max_line_num.intValue();
      int minLineNum = min_line_num == null ? -1 : min_line_num.intValue();
      int lineNum = line_num == null ? 0 : line_num.intValue();
      
      saveButton.setEnabled(lineNum > minLineNum);
      closeButton.setEnabled(lineNum < maxLineNum);
    }
  }

  private void loadResultSets(RecordSet[] resultSets) {
    // Each set's pending edit is cancelled before it is emptied, so no half-edited row survives
    // into the reload.
    templetDataSet.cancel();
    templetDataSet.empty();
    fieldSet.cancel();
    fieldSet.empty();
    atpCondDataSet.cancel();
    atpCondDataSet.empty();
    atpSumDataSet.cancel();
    atpSumDataSet.empty();

    // A null argument means a new analysis template: a single row of type "U", condition items
    // from the model fields only, and both trees cleared.
    if (resultSets == null) {
      templetDataSet.insertRow(false);
      templetDataSet.setString("ATP_TYPE", "U");
      sortComboBox.setEnabled(allowSaveNew);
      ArrayList items = new ArrayList();
      ConditionItemsHelper.load(items, this.fieldRecordSet, this);
      this.bindingTreePanel.setItems(items);
      this.conditionTreePanel.setItems(items);
      this.bindingTreePanel.setTree(null);
      this.conditionTreePanel.setTree(null);
    } else {
      // The four record sets must arrive in this order: template, fields, conditions, sums.
      RecordSet atpSet = resultSets[0];
      RecordSet fldSet = resultSets[1];
      RecordSet codSet = resultSets[2];
      RecordSet sumSet = resultSets[3];

      fldSet.setTrace(false);
      for (int i = fldSet.recordCount() - 1; i >= 0; i--) {
        Record fldRecord = fldSet.getRecord(i);
        String fld_id = fldRecord.getField("FLD_ID").getString();
        String fld_kind = fldRecord.getField("FLD_KIND").getString();
        String code_tbl = fldRecord.getField("CODE_TBL").getString();
        String expression = fldRecord.getField("EXPRESSION").getString();
        // An empty EXPRESSION falls back to the field's own FLD_ID.
        if (expression.length() == 0) {
          expression = fld_id;
        }
        if (fld_kind.equals("S")) {
          // A kind S expression must have exactly two dot-separated parts, read as ENT_ID and
          // FLD_ID in fieldRecordSet; e.g. "A.B" is looked up as entity A, field B. Any other part
          // count leaves loc at -1 and the field is treated as unresolved.
          String[] ids = expression.split("\\.");
          int loc = -1;
          if (ids.length == 2) {
            loc = this.fieldRecordSet.locate(0,
                new String[] { "ENT_ID", "FLD_ID" }, ids, 0);
          }
          // When the model field is found, type, length, decimals, case and FLD_RS_ID are always
          // overwritten from it. Name and width are only filled in when the stored value is empty.
          if (loc >= 0) {
            String fld_name = fldRecord.getField("FLD_NAME").getString();
            if (fld_name == null || fld_name.length() == 0) {
              fldRecord.getField("FLD_NAME").setString(
                  this.fieldRecordSet.getRecord(loc).getField("FLD_NAME").getString());
            }
            fldRecord.getField("FLD_RS_ID").setString(
                this.fieldRecordSet.getRecord(loc).getField("FLD_RS_ID").getString());
            fldRecord.getField("DATA_TYPE").setString(
                this.fieldRecordSet.getRecord(loc).getField("DATA_TYPE").getString());
            fldRecord.getField("DATA_LEN").setNumber(
                this.fieldRecordSet.getRecord(loc).getField("DATA_LEN").getNumber());
            fldRecord.getField("DATA_DEC").setNumber(
                this.fieldRecordSet.getRecord(loc).getField("DATA_DEC").getNumber());
            if (fldRecord.getField("WIDTH").isNull()) {
              fldRecord.getField("WIDTH").setNumber(
                  this.fieldRecordSet.getRecord(loc).getField("WIDTH").getNumber());
            }
            fldRecord.getField("CHAR_CASE").setString(
                this.fieldRecordSet.getRecord(loc).getField("CHAR_CASE").getString());
            if (fldRecord.getField("CODE_TBL").isNull()) {
              fldRecord.getField("CODE_TBL").setString(code_tbl);
            }
          } else {
            fldRecord.getField("DATA_TYPE").setString(
                com.jalratro.workbench.config.types.DataType.OBJECT);
            fldRecord.getField("CODE_TBL").clear();
            fldRecord.getField("EXPRESSION").clear();
          }
        } else if (fld_kind.equals("C")) {
          String fld_rs_id = fldRecord.getField("FLD_RS_ID").getString();
          // A calculated field without FLD_RS_ID is left exactly as loaded.
          if (fld_rs_id != null && fld_rs_id.length() > 0) {
            RecordFieldFormat fldRsFldFormat = new RecordFieldFormat(fld_rs_id);
            String fld_name = fldRecord.getField("FLD_NAME").getString();
            if (fld_name == null || fld_name.length() == 0) {
              fldRecord.getField("FLD_NAME").setString(
                  fldRsFldFormat.getLabel());
            }
            fldRecord.getField("DATA_TYPE").setString(
                DataType.getDescription(fldRsFldFormat.getType()));
            fldRecord.getField("DATA_LEN").setNumber(
                new BigDecimal(fldRsFldFormat.getLength()));
            fldRecord.getField("DATA_DEC").setNumber(
                new BigDecimal(fldRsFldFormat.getDecimal()));
            if (fldRecord.getField("WIDTH").isNull()) {
              fldRecord.getField("WIDTH").setNumber(
                  new BigDecimal(fldRsFldFormat.getWidth()));
            }
            // Character case is stored as "U", "L" or "N", where "N" covers every case that is not
            // upper or lower.
            fldRecord.getField("CHAR_CASE").setString(
                fldRsFldFormat.getCharacterCase() == CharacterCase.upperCase ? "U"
                    : fldRsFldFormat.getCharacterCase() == CharacterCase.lowerCase ? "L"
                        : "N");
          }
        } else {
          fldRecord.getField("DATA_TYPE").setString(
              com.jalratro.workbench.config.types.DataType.OBJECT);
          fldSet.getRecord(i).getField("EXPRESSION").clear();
          fldRecord.getField("CODE_TBL").clear();
        }
      }

      codSet.setTrace(false);
      for (int i = 0; i < codSet.recordCount(); i++) {
        Record codRecord = codSet.getRecord(i);
        String fld_rs_id = codRecord.getField("FLD_RS_ID").getString();
        if (fld_rs_id != null && fld_rs_id.length() > 0) {
          RecordFieldFormat fldRsFldFormat = new RecordFieldFormat(fld_rs_id);
          String fld_name = codRecord.getField("FLD_NAME").getString();
          if (fld_name == null || fld_name.length() == 0) {
            codRecord.getField("FLD_NAME").setString(
                fldRsFldFormat.getLabel());
          }
          codRecord.getField("DATA_TYPE").setString(
              DataType.getDescription(fldRsFldFormat.getType()));
          codRecord.getField("DATA_LEN").setNumber(
              new BigDecimal(fldRsFldFormat.getLength()));
          codRecord.getField("DATA_DEC").setNumber(
              new BigDecimal(fldRsFldFormat.getDecimal()));
          if (codRecord.getField("WIDTH").isNull()) {
            codRecord.getField("WIDTH").setNumber(
                new BigDecimal(fldRsFldFormat.getWidth()));
          }
          codRecord.getField("CHAR_CASE").setString(
              fldRsFldFormat.getCharacterCase() == CharacterCase.upperCase ? "U"
                  : fldRsFldFormat.getCharacterCase() == CharacterCase.lowerCase ? "L"
                      : "N");
        }
      }

      sumSet.setTrace(false);
      // Walks backwards because sum rows whose FLD_ID has no match in fldSet are deleted here, and
      // deleting from the end keeps the lower indices still to be visited valid.
      for (int i = sumSet.recordCount() - 1; i >= 0; i--) {
        Record record = sumSet.getRecord(i);
        int loc = fldSet.locate(0, "FLD_ID",
            record.getField("FLD_ID").getString(), 0);
        if (loc >= 0) {
          record.getField("FLD_NAME").setString(
              fldSet.getRecord(loc).getField("FLD_NAME").getString());
        } else {
          sumSet.delete(i);
        }
      }

      templetDataSet.mergeChanges(true);
      DataSetHelper.loadFromRecordSet(templetDataSet, atpSet);
      fieldSet.mergeChanges(true);
      DataSetHelper.loadFromRecordSet(fieldSet, fldSet);
      atpCondDataSet.mergeChanges(true);
      DataSetHelper.loadFromRecordSet(atpCondDataSet, codSet);
      atpSumDataSet.mergeChanges(true);
      DataSetHelper.loadFromRecordSet(atpSumDataSet, sumSet);
      fieldSet.first();
      atpCondDataSet.first();
      atpSumDataSet.first();
      ArrayList items = new ArrayList();
      ConditionItemsHelper.load(items, this.fieldRecordSet, this);
      // Only calculated fields without a SUM_OPR become extra condition items; summarised fields
      // cannot be used in conditions.
      for (int i = 0; i < fldSet.recordCount(); i++) {
        Record record = fldSet.getRecord(i);
        if (record.getField("FLD_KIND").getString().equals("C")
            && record.getField("SUM_OPR").getString().length() == 0) {
          ConditionItemsHelper.load(items, record, this);
        }
      }
      this.bindingTreePanel.setItems(items);
      this.conditionTreePanel.setItems(items);

      // Only the first template record is read. Both trees are stored as strings and turned into
      // bytes with the platform default charset before unmarshalling.
      Record atpRecord = atpSet.getRecord(0);
      ConditionTree bdTree = new ConditionTree();
      bdTree.unmarshal(atpRecord.getField("BND_TREE").getString().getBytes());
      this.bindingTreePanel.setTree(bdTree);
      ConditionTree condTree = new ConditionTree();
      condTree.unmarshal(atpRecord.getField("COND_TREE").getString().getBytes());
      this.conditionTreePanel.setTree(condTree);
    }
    // Button states depend on the freshly loaded rows, so they are refreshed last.
    updateLineButtons();
    updateRowButtons();
    updateResultButtons();
  }

  private void showAnalysisResult(RecordSet[] resultSets) {
    // The table and sum panel are detached before the old data sets are closed and replaced. Every
    // run works on fresh chart and spread data sets.
    dataTable.setDataSet(null);
    sumListPanel.setDataSet(null);

    if (chartDataSet != null) {
      chartDataSet.close();
    }
    chartDataSet = new StorageDataSet();
    chartDataSet.setEditable(false);
    if (spreadedDataSet != null) {
      spreadedDataSet.close();
      spreadedDataSet.setDataSet(null);
    }
    spreadedDataSet = new TdDataSet();
    spreadedDataSet.setEditable(false);
    mdTablePanel.close();
    chartPanel.close();

    if (resultSets == null) {
      if (autoRefreshCheckBox.isSelected()) {
        // doClick fires the box's action listeners as a user click would; the object menu is only
        // rebuilt directly when no click happens.
        autoRefreshCheckBox.doClick();
      } else {
        rebuildObjectMenu();
      }
      filterPanel.setTree(null);
      sortListPanel.setList(null);
      sortListPanel.setItems(null);
    } else {
      // This method expects a different order than loadResultSets: template, fields, sums, sorts.
      RecordSet atpSet = resultSets[0];
      RecordSet fldSet = resultSets[1];
      RecordSet sumSet = resultSets[2];
      RecordSet sorSet = resultSets[3];

      Record atpRecord = atpSet.getRecord(0);
      // A null MAX_ROWS is stored as 0, which refreshMaxRows turns into the default.
      maxRows = atpRecord.getField("MAX_ROWS").isNull() ? 0
          : atpRecord.getField("MAX_ROWS").getInt();
      String keyFml = atpRecord.getField("KEY_FML").getString();
      String valFml = atpRecord.getField("VAL_FML").getString();
      String tdKey = atpRecord.getField("TD_KEY").getString();
      String tdCodeTbl = atpRecord.getField("TD_CODE_TBL").getString();
      String tdArgType = atpRecord.getField("TD_ARG_TYPE").getString();
      String defaultTd = atpRecord.getField("DFLT_TD").getString();
      String rptId = atpRecord.getField("RPT_ID").getString();
      String dspMode = atpRecord.getField("DSP_MODE").getString();
      analyzerId = atpRecord.getField("DFLT_MDA_ID").getString();
      chartId = atpRecord.getField("DFLT_CHT_ID").getString();

      // A failure to build the metadata is only printed; the run continues with whatever columns
      // chartDataSet has.
      try {
        DataSetHelper.buildMeta(chartDataSet, fldSet, sumSet);
      } catch (Exception e) {
        System.out.println(ExceptionFormat.format(e));
      }

      dataTable.setDataSet(chartDataSet);
      sumListPanel.setDataSet(chartDataSet);
      sumListPanel.setList(sumSet);
      // The separator anchor is forced off and disabled when there are no sum rows, and forced on
      // otherwise. Changes go through doClick so its listeners run.
      if (sumSet.recordCount() == 0) {
        if (separatorAnchorMenuItem.isSelected()) {
          separatorAnchorMenuItem.doClick();
        }
        separatorAnchorMenuItem.setEnabled(false);
      } else {
        separatorAnchorMenuItem.setEnabled(true);
        if (!separatorAnchorMenuItem.isSelected()) {
          separatorAnchorMenuItem.doClick();
        }
      }

      ArrayList items = new ArrayList();
      ConditionItemsHelper.load(items, this.fieldRecordSet, this);
      for (int i = 0; i < fldSet.recordCount(); i++) {
        Record record = fldSet.getRecord(i);
        if (record.getField("FLD_KIND").getString().equals("C")
            && record.getField("SUM_OPR").getString().length() == 0) {
          ConditionItemsHelper.load(items, record, this);
        }
      }
      filterPanel.setItems(items);
      ConditionTree condTree = new ConditionTree();
      condTree.unmarshal(atpRecord.getField("COND_TREE").getString().getBytes());
      filterPanel.setTree(condTree);

      ArrayList fields = new ArrayList();
      for (int i = 0; i < fldSet.recordCount(); i++) {
        Record record = fldSet.getRecord(i);
        String fld_kind = record.getField("FLD_KIND").getString();
        String dataType = record.getField("DATA_TYPE").getString();
        // Only stored fields of a sortable type are offered for sorting.
        if (fld_kind.equals("S")
            && !dataType.equals(com.jalratro.workbench.config.types.DataType.BLOB)
            && !dataType.equals(com.jalratro.workbench.config.types.DataType.CLOB)
            && !dataType.equals(com.jalratro.workbench.config.types.DataType.OBJECT)) {
          fields.add(new SortItem(record.getField("FLD_ID").getString(),
              record.getField("FLD_NAME").getString()));
        }
      }
      sortListPanel.setItems(fields);
      SortList sorList = new SortList();
      for (int i = 0; i < sorSet.recordCount(); i++) {
        Record record = sorSet.getRecord(i);
        String fld_id = record.getField("FLD_ID").getString();
        String trend = record.getField("TREND").getString();
        sorList.add(new SortNode(fld_id, trend));
      }
      sortListPanel.setList(sorList);
      refreshMaxRows();

      // The active limit checkbox is only shown while exporting.
      this.activeCheckBox.setVisible(this.exporting);

      // Default table header arrangement.
      dataTable
          .setMultiLineHeaderMode(JdbTable.MultiLineHeaderMode.highlight);
      dataTable.setHeaderFixedLineCount(-1);
      dataTable.setHeaderGroupMap(null);
      dataTable.setHeaderGroupColumnName(null);

      // Spread (cross-tab) settings.
      spreadedDataSet
          .setArrangeType(tdArgType.equals("C") ? TdArrangeType.byColumn
              : TdArrangeType.byValue);
      // Both formulas are pipe-separated lists. An empty string still splits into one empty
      // element, so the length checks below only guard against null.
      spreadedDataSet.setKeyColumns(keyFml.split("\\|"));
      String[] prepares = valFml.split("\\|");
      spreadedDataSet.setValueColumns(prepares);
      String[] enable = prepares.clone();
      // Enabled value columns take the text before the first '=', e.g. "A=x|B" gives {"A", "B"}.
      for (int i = 0; i < enable.length; i++) {
        int index = enable[i].indexOf('=');
        enable[i] = index >= 0 ? enable[i].substring(0, index) : enable[i];
      }
      spreadedDataSet.setEnabledValueColumns(enable);
      spreadedDataSet.setExpandedKeyName(tdKey);
      // Code-table expansion needs both a code table and an expanded key. The key column must
      // exist in chartDataSet, and code keys are converted to that column's data type.
      if (tdCodeTbl.length() > 0 && tdKey.length() > 0) {
        int type = chartDataSet.getColumn(tdKey).getDataType();
        ArrayList keys = CodeTable.defaultCodeTable.getKeys(tdCodeTbl);
        ArrayList<Variant> variants = new ArrayList<Variant>();
        for (int i = 0; i < keys.size(); i++) {
          Variant v = new Variant();
          v.setAsObject(keys.get(i), type);
          variants.add(v);
        }
        spreadedDataSet.setExpandedKeyValues(variants);
        HashMap captions = CodeTable.defaultCodeTable
            .getCaptions(tdCodeTbl);
        HashMap<Variant, String> tdCaptions = new HashMap<Variant, String>();
        for (Object key : captions.keySet()) {
          Variant v = new Variant();
          v.setAsObject(key, type);
          tdCaptions.put(v, (String) captions.get(key));
        }
        spreadedDataSet.setExpandedKeyCaptions(tdCaptions);
        Object value = CodeTable.defaultCodeTable.getDefaultKey(tdCodeTbl);
        if (value != null) {
          Variant variant = new Variant();
          if (value instanceof String) {
            variant.setString((String) value);
          } else if (value instanceof BigDecimal) {
            variant.setBigDecimal((BigDecimal) value);
          } else if (value instanceof Date) {
            // A java.util.Date default is converted to java.sql.Date before it is stored in the
            // Variant.
            variant.setDate(new java.sql.Date(((Date) value).getTime()));
          }
          spreadedDataSet.setDefaultExpandedKeyValue(variant);
        }

        // Header arrangement from the code table's spread options.
        HashMap spreadedOptionMap = CodeTable.defaultCodeTable
            .getSpreadedOptions(tdCodeTbl);
        if (spreadedOptionMap != null) {
          JdbTable.MultiLineHeaderMode multiLineHeaderMode = (JdbTable.MultiLineHeaderMode) spreadedOptionMap
              .get("multiLineHeaderMode");
          Integer headerFixedLineCount = (Integer) spreadedOptionMap
              .get("headerFixedLineCount");
          ArrayList headerGroupMap = (ArrayList) spreadedOptionMap
              .get("headerGroupMap");
          String headerGroupColumnName = (String) spreadedOptionMap
              .get("headerGroupColumnName");
          // The code table's header options replace the defaults set above only when all four are
          // present.
          if (multiLineHeaderMode != null && headerFixedLineCount != null
              && headerGroupMap != null && headerGroupColumnName != null) {
            dataTable.setMultiLineHeaderMode(multiLineHeaderMode);
            dataTable.setHeaderFixedLineCount(headerFixedLineCount);
            dataTable.setHeaderGroupMap(headerGroupMap);
            dataTable.setHeaderGroupColumnName(headerGroupColumnName);
          }
        }
      }

      // Auto refresh can only be enabled when key columns, value columns and an expanded key name
      // are all set. DFLT_TD then switches it on through a click.
      if (this.spreadedDataSet.getKeyColumns().length > 0
          && this.spreadedDataSet.getValueColumns().length > 0
          && this.spreadedDataSet.getExpandedKeyName().length() > 0) {
        autoRefreshCheckBox.setEnabled(true);
      } else {
        autoRefreshCheckBox.setEnabled(false);
      }
      if (this.autoRefreshCheckBox.isEnabled() && BoolStr.getBoolean(defaultTd)) {
        autoRefreshCheckBox.doClick();
      } else {
        rebuildObjectMenu();
      }
      if (rptId.length() > 0) {
        // The builder reads parameterPanel2 and the chartDataSet field when the report is built,
        // so it uses the data set of the latest run.
        this.printAction.reportAction = Report.buildReportAction(
            runButton, rptId, new Report.Builder() {
              public void build(String actNO,
                  VariantHolder<HashMap<String, Object>> parameterHolder,
                  VariantHolder<Object> dataSetHolder) {
                // Build the report parameters.
                parameterHolder.value = Report.buildParametersFromRow(
                    parameterPanel2.getEditSet(), null);
                // Build the input data set.
                dataSetHolder.value = chartDataSet;
              }
            });
        this.printAction.setEnabled(true);
      } else {
        this.printAction.reportAction = null;
        this.printAction.setEnabled(false);
      }
      // The panel for the currently selected mode is re-run with the new data before the display
      // mode is switched.
      if (this.expressionToggle.isSelected()) {
        HashMap<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("GRID_ID", this.dataTable.getID());
        parameter.put("MDA_ID", this.analyzerId);
        this.mdTablePanel.run(this.chartDataSet, parameter);
      } else if (this.chartModeButton.isSelected()) {
        HashMap<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("GRID_ID", this.dataTable.getID());
        parameter.put("CHT_ID", this.chartId);
        this.chartPanel.run(this.chartDataSet, parameter);
      }
      // DSP_MODE "MD" selects the expression view and "CT" the chart; anything else falls back to
      // data mode. A click happens only when the target is not already selected.
      if (dspMode.equals("MD") && !this.expressionToggle.isSelected()) {
        this.expressionToggle.doClick();
      } else if (dspMode.equals("CT") && !this.chartModeButton.isSelected()) {
        this.chartModeButton.doClick();
      } else if (!this.dataModeButton.isSelected()) {
        this.dataModeButton.doClick();
      }
    }
  }

  private void refreshMaxRows() {
    // init max rows.
    int maxRows = this.maxRows <= 0 ? defaultMaxRows : this.maxRows;
    if (maxRows <= 0) {
      maxRows = 0;
    }
    // With activeCheckBox selected the cap is activeMaxRows, otherwise mandatoryMaxRows. A cap of
    // 0 or less means no cap.
    int limit = this.activeCheckBox.isSelected() ? this.activeMaxRows
        : this.mandatoryMaxRows;
    // For example, MAX_ROWS 0 with a cap of 500 shows min(1000, 500) = 500, and the spinner is
    // bounded to 1..500. Without a cap it is bounded to 0..Integer.MAX_VALUE.
    if (limit > 0) {
      maxRows = Math.min(maxRows, limit);
    }
    this.maxRowsSpinner.setValue(maxRows);

    SpinnerNumberModel model = (SpinnerNumberModel) this.maxRowsSpinner.getModel();
    if (limit > 0) {
      model.setMinimum(1);
      model.setMaximum(limit);
    } else {
      model.setMinimum(0);
      model.setMaximum(Integer.MAX_VALUE);
    }
  }

  private PrintAction printAction = new PrintAction();
}
