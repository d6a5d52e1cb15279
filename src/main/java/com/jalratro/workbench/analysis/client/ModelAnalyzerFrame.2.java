package com.jalratro.workbench.analysis.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CharacterCase;
import com.jalratro.econnect.dataformat.DataType;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.analysis.intf.ModelAnalyzer;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AttributeChecker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.client.SysPhraseHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.ParameterListPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;
import java.awt.CardLayout;
import java.awt.Component;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class ModelAnalyzerFrame extends FunctionFrame {
  private JToggleButton chartModeButton;
  private StorageDataSet almFldDataSet;
  private StorageDataSet fieldDataSet;
  private StorageDataSet templetDataSet;
  private StorageDataSet fieldSet;
  private StorageDataSet atpCondDataSet;
  private StorageDataSet atpSumDataSet;
  private StorageDataSet parameterDataSet;
  private StorageDataSet chartDataSet2;
  private StorageDataSet charCaseCodes;
  private StorageDataSet filterDataSet;
  private StorageDataSet codeTableCodes;
  private StorageDataSet detailDataSet;
  private StorageDataSet keyDataSet;
  private StorageDataSet booleanCodes;
  private StorageDataSet displayModeCodes;
  private StorageDataSet fieldKindCodes;
  private JButton cancelButton;
  private JButton deleteButton;
  private JButton printButton;
  private JButton exportButton;
  private JButton addButton;
  private JButton lineMoveDownButton;
  private JButton lineMoveUpButton;
  private JButton lineCopyButton;
  private JButton fieldMoveDownButton;
  private JButton detailRefreshButton;
  private JButton lineNewButton;
  private JButton keyRefreshButton;
  private JButton fieldMoveUpButton;
  private JLabel infoLabel;
  private JdbTextField atpNumField;
  private JdbComboBox sortComboBox;
  private JToggleButton detailToggleButton;
  private JButton addConditionButton;
  private JButton copyButton;
  private JButton propertiesButton;
  private JButton downConditionButton;
  private JPanel chartPanelHolder;
  private JPanel cardContainer;
  private JComboBox templetComboBox;
  private JSplitPane detailSplitPane;
  private JCheckBoxMenuItem separatorAnchorMenuItem;
  private JCheckBoxMenuItem parameterMenuItem;
  private JPopupMenu viewPopupMenu;
  private ParameterListPanel parameterPanel2;
  private JdbTable dataTable;
  private JSpinner maxRowsSpinner;
  private JButton viewButton;
  private JToggleButton expressionToggle;
  private JToggleButton dataModeButton;
  private JToolBar mainToolBar;

  private boolean busy = false;
  private boolean allowSaveNew = false;
  private boolean canDefineSystemTemplet = false;
  private boolean exporting = false;
  private int defaultMaxRows = 1000;
  private int mandatoryMaxRows = 0;
  private int maxRows = 0;

  private String modelId;
  private String atpType;
  private String templetName = "";

  private RecordSet modelRecordSet;
  private RecordSet fieldRecords;
  private RecordSet entityRecordSet;
  private RecordSet fieldRecordSet;
  private RecordSet templetRecordSet;
  private RecordSet linkRecords;

  private ArrayList<JMenuItem> menuItems = new ArrayList<JMenuItem>();

  private Component[] designPanels = null;
  private Component[] expressionComponents = null;
  private Component[] chartComponents = null;

  private boolean detailMode = false;
  private boolean dirty = false;

  /**
   * Combo box item for one templet record. The label comes from toString and the record is handed
   * back through getRecord.
   */
  private class AnalysisTempletWrapper {
    private Record record;

    public AnalysisTempletWrapper(Record record) {
      this.record = record;
    }

    public Record getRecord() {
      return record;
    }

    /**
     * Templets with an empty ATP_NUM are labelled "[#]" plus the name. All others are prefixed
     * with their ATP_TYPE description, which requires getByCode to find that code.
     */
    public String toString() {
      if (record == null) {
        return "";
      }
      if (record.getField("ATP_NUM").getString().length() == 0) {
        return "[#]" + record.getField("ATP_NAME").getString();
      } else {
        Record typeCodeRecord = SysCodeHelper.getByCode("ATP_TYPE",
            record.getField("ATP_TYPE").getString());

        return '[' + typeCodeRecord.getField("DESCRIPTION").getString()
            + "]" + record.getField("ATP_NAME").getString();
      }
    }
  }

  /**
   * Returns Object[]{RecordSet[10] of code tables, the holder value filled by prepare}.
   * applyLoadedData reads both slots by position.
   */
  private Object loadInitialData() throws Exception {
    // The order of this array is the contract with applyLoadedData, which loads result[0] to
    // result[9] into fixed data sets. Inserting or reordering an entry shifts every later target.
    RecordSet[] result = new RecordSet[] {
        SysCodeHelper.getRecordSet("ATP_TYPE"),
        SysCodeHelper.getRecordSet("DATA_TYPE"),
        SysCodeHelper.getRecordSet("CHAR_CASE"),
        SysCodeHelper.getRecordSet("SUM_OPR"),
        SysPhraseHelper.getRecordSet("CODE_TBL"),
        SysCodeHelper.getRecordSet("TD_ARG_TYPE"),
        SysCodeHelper.getRecordSet("TREND"),
        SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("FLD_KIND"),
        SysCodeHelper.getRecordSet("DSP_MODE")
    };

    VariantHolder records = new VariantHolder();

    // The holder starts as an empty TransientRecordSet. prepare fills or replaces it.
    records.value = new TransientRecordSet();

    VariantHolder result2 = new VariantHolder();

    // When prepare returns false, result2.value carries the message text, which is rethrown as
    // RemoteException.
    if (!((ModelAnalyzer) new RMIProxy(Consumer
        .getDefaultConsumer().getSession()).newStub(ModelAnalyzer.class))
        .prepare(modelId, records, result2)) {
      throw new RemoteException((String) result2.value);
    }
    // result2 is reused as the output holder for each permission check.
    busy = SysUserPaHelper.validate(null, "SYS_ANALYSIS_MODEL_RUN",
        Global.UNKNOWN_ID, result2);
    allowSaveNew = SysUserPaHelper.validate(null,
        "SYS_ANALYSIS_TEMPLET_USER_DEFINE", Global.UNKNOWN_ID, result2);
    canDefineSystemTemplet = SysUserPaHelper.validate(null,
        "SYS_ANALYSIS_TEMPLET_SYSTEM_DEFINE", Global.UNKNOWN_ID,
        result2);
    // The right to define system templets implies the right to save new ones.
    if (canDefineSystemTemplet) {
      allowSaveNew = true;
    }
    exporting = AttributeChecker.isEnabled("SYSTEM.FILE");
    // An unparsable or absent parameter keeps the defaults of 1000 and 0.
    try {
      defaultMaxRows = Integer.parseInt(SysParameterHelper.getValue("DEFAULT_MAX_ROWS"));
    } catch (Exception ex) {
    }
    try {
      mandatoryMaxRows = Integer.parseInt(SysParameterHelper.getValue("MANDATORY_MAX_ROWS"));
    } catch (Exception ex) {
    }
    // maxRows changes only while exporting is enabled. If the second parse fails, it stays at
    // mandatoryMaxRows.
    if (exporting) {
      maxRows = mandatoryMaxRows;
      String value = SysParameterHelper.getValue("MANDATORY_MAX_ROWS");
      if (value.length() > 0) {
        try {
          maxRows = Integer.parseInt(value);
        } catch (Exception ex) {}
      }
    }
    return new Object[] {
        result,
        records.value
    };
  }

  private void applyLoadedData(Object loadedData) throws Exception {
    // loadedData must be the two-element array built by loadInitialData.
    RecordSet[] result = (RecordSet[]) ((Object[]) loadedData)[0];

    DataSetHelper.loadFromRecordSet(parameterDataSet, result[0]);
    DataSetHelper.loadFromRecordSet(chartDataSet2, result[1]);
    DataSetHelper.loadFromRecordSet(charCaseCodes, result[2]);
    DataSetHelper.loadFromRecordSet(filterDataSet, result[3]);
    DataSetHelper.loadFromRecordSet(codeTableCodes, result[4]);
    DataSetHelper.loadFromRecordSet(detailDataSet, result[5]);
    DataSetHelper.loadFromRecordSet(keyDataSet, result[6]);
    DataSetHelper.loadFromRecordSet(booleanCodes, result[7]);
    DataSetHelper.loadFromRecordSet(fieldKindCodes, result[8]);
    DataSetHelper.loadFromRecordSet(displayModeCodes, result[9]);

    // The cast expects prepare to have left a RecordSet[] with at least six entries: model,
    // parameter fields, entities, fields, templets and links.
    RecordSet[] modelAndTempletRecordSet = (RecordSet[]) ((Object[]) loadedData)[1];

    modelRecordSet = modelAndTempletRecordSet[0];
    fieldRecords = modelAndTempletRecordSet[1];
    entityRecordSet = modelAndTempletRecordSet[2];
    fieldRecordSet = modelAndTempletRecordSet[3];
    templetRecordSet = modelAndTempletRecordSet[4];
    linkRecords = modelAndTempletRecordSet[5];
    entityRecordSet.setTrace(false);
    // Fills blank entity names. For type T, the table caption is used; for M, the sub-model name;
    // for S, the entity id. Other types stay blank.
    for (int i = 0; i < entityRecordSet.recordCount(); i++) {
      Record entityRecord = entityRecordSet.getRecord(i);
      String entityName = entityRecord.getField("ENT_NAME").getString();

      if (entityName == null || entityName.length() == 0) {
        String entityType = entityRecord.getField("ENT_TYPE").getString();

        if (entityType.equals("T")) {
          entityRecord.getField("ENT_NAME").setString(
              DataModel.getDefault().getCaption(
              entityRecord.getField("TBL_ID").getString()));
        } else if (entityType.equals("M")) {
          entityRecord.getField("ENT_NAME").setString(
              entityRecord.getField("SUB_ALM_NAME").getString());
        } else if (entityType.equals("S")) {
          entityRecord.getField("ENT_NAME").setString(
              entityRecord.getField("ENT_ID").getString());
        }
      }
    }
    fieldRecordSet.setTrace(false);
    // Only fields with a format string are touched. Type, length and decimals are always taken
    // from the format. Name and width are filled only when blank or null, so values already stored
    // win.
    for (int i = 0; i < fieldRecordSet.recordCount(); i++) {
      Record fieldRecord = fieldRecordSet.getRecord(i);
      String formatString = fieldRecord.getField("FLD_RS_ID").getString();

      if (formatString != null && formatString.length() > 0) {
        RecordFieldFormat format = new RecordFieldFormat(formatString);
        String fieldName = fieldRecord.getField("FLD_NAME").getString();

        if (fieldName == null || fieldName.length() == 0) {
          fieldRecord.getField("FLD_NAME")
              .setString(format.getLabel());
        }
        fieldRecord.getField("DATA_TYPE")
            .setString(DataType.getDescription(format.getType()));
        fieldRecord.getField("DATA_LEN")
            .setNumber(new BigDecimal(format.getLength()));
        fieldRecord.getField("DATA_DEC")
            .setNumber(new BigDecimal(format.getDecimal()));
        if (fieldRecord.getField("WIDTH").isNull()) {
          fieldRecord.getField("WIDTH")
              .setNumber(new BigDecimal(format.getWidth()));
        }
        // Character case maps to U (upper), L (lower) or N (anything else).
        fieldRecord.getField("CHAR_CASE")
            .setString(format.getCharacterCase() == CharacterCase.upperCase ? "U"
                : (format.getCharacterCase() == CharacterCase.lowerCase ? "L"
                  : "N"));
      }
    }
    // Assumes the model record set holds at least one record.
    setTitle(modelRecordSet.getRecord(0).getField("ALM_NAME").getString());
    parameterPanel2.setList(fieldRecords);
    // With no parameter fields, the parameter menu item is toggled once and then locked, so it
    // cannot be toggled back.
    if (fieldRecords.recordCount() == 0) {
      parameterMenuItem.doClick();
      parameterMenuItem.setEnabled(false);
    }
    // Walks backwards so that delete(i) never shifts a record that has not been visited yet. A
    // given atpType keeps only that type. Otherwise a given templetName keeps only records whose
    // ATP_NUM matches.
    for (int i = templetRecordSet.recordCount() - 1; i >= 0; i--) {
      Record templetRecord = templetRecordSet.getRecord(i);

      if (atpType != null && atpType.length() > 0
          && !templetRecord.getField("ATP_TYPE").getString().equals(atpType)) {
        templetRecordSet.delete(i);
      } else if (templetName != null && templetName.length() > 0
          && !templetRecord.getField("ATP_NUM").getString()
          .equals(templetName)) {
        templetRecordSet.delete(i);
      }
    }
    // A fresh "U" record is offered at index 0 unless both type and name were passed in. It is
    // offered only to users allowed to save new templets.
    if ((atpType == null || atpType.length() == 0)
        || (templetName == null || templetName.length() == 0)) {
      if (allowSaveNew) {
        templetRecordSet.insert(0);
        templetRecordSet.getRecord(0).getField("ATP_TYPE").setString("U");
      }
    }

    // Combo items are built in record-set order, so a combo index equals a templetRecordSet index.
    // The locate result below depends on this.
    Vector templetItems = new Vector();

    for (int i = 0; i < templetRecordSet.recordCount(); i++) {
      templetItems.add(
          new AnalysisTempletWrapper(templetRecordSet.getRecord(i)));
    }
    templetComboBox.setModel(
        new DefaultComboBoxModel(templetItems));
    // Nothing is selected yet. The deferred task below makes the initial choice.
    templetComboBox.setSelectedIndex(-1);
    almFldDataSet.empty();
    DataSetHelper.loadFromRecordSet(almFldDataSet, entityRecordSet);
    fieldDataSet.empty();
    DataSetHelper.loadFromRecordSet(fieldDataSet, fieldRecordSet);
    almFldDataSet.first();
    updateFieldButtons();
    if (!canDefineSystemTemplet) {
      sortComboBox.setEnabled(false);
    }
    fieldSet.setSort(fieldSortDescriptor);
    atpCondDataSet.setSort(rowSort);
    atpSumDataSet.setSort(columnSort);
    if (templetComboBox.getItemCount() > 0) {
      // Deferred so that it runs after this setup finishes. It switches detail mode first, then
      // selects the requested templet, or else the first item.
      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
          detailToggleButton.doClick();
          if (templetName.length() > 0) {
            int index = templetRecordSet.locate(0, new String[] {
                "ATP_TYPE",
                "ATP_NUM"
            }, new Object[] {
                atpType,
                templetName
            }, 0);

            if (index >= 0) {
              templetComboBox.setSelectedIndex(index);
            }
          }
          if (templetComboBox.getSelectedIndex() < 0
              && templetComboBox.getModel().getSize() > 0) {
            templetComboBox.setSelectedIndex(0);
          }
        }
      });
    }
  }

  /**
   * Rebuilds the link entries that follow separatorAnchorMenuItem in the view popup.
   */
  private void rebuildObjectMenu() {
    menuItems.clear();
    if (linkRecords != null && fieldSet.getRowCount() > 0) {
      for (int i = 0; i < linkRecords.recordCount(); i++) {
        Record link = linkRecords.getRecord(i);
        String objectId = link.getField("OBJ_ID").getString();
        String objectName = link.getField("OBJ_NAME").getString();

        if (objectName.length() == 0) {
          objectName = objectId;
        }
        // Only the part of KEY_FLDS before the first "=" is used. It is split on ";" into key
        // expressions.
        String keyFields = link.getField("KEY_FLDS").getString().trim();

        if (keyFields.length() > 0) {
          keyFields = keyFields.split("=")[0];
        }
        String display = link.getField("DSP_FML").getString().trim();

        // Links lacking key fields or a display formula get no menu item.
        if (keyFields.length() == 0 || display.length() == 0) {
          continue;
        }
        String[] keys = keyFields.split(";");
        boolean valid = true;
        DataSet dataSet = dataTable.getDataSet();
        DataRow findRow = new DataRow(fieldSet, "EXPRESSION");

        // Every key expression must map to a field whose column is shown in the table
        for (String key : keys) {
          findRow.setString("EXPRESSION", key);
          // locate moves fieldSet's current row. The FLD_ID read on the next check relies on that
          // position.
          if (!fieldSet.locate(findRow, 32)) {
            valid = false;
            break;
          }
          if (dataSet.hasColumn(fieldSet.getString("FLD_ID")) == null) {
            valid = false;
            break;
          }
        }
        if (valid) {
          JMenuItem menuItem = new JMenuItem(objectName);

          menuItem.setName(objectId);
          menuItem.addActionListener(menuItemListener);
          menuItems.add(menuItem);
        }
      }
    }
    // Items above and including the anchor stay. Everything after it is removed from the end
    // backwards so that indexes stay valid.
    int index = viewPopupMenu.getComponentIndex(separatorAnchorMenuItem);

    for (int i = viewPopupMenu.getComponentCount() - 1; i > index; i--) {
      viewPopupMenu.remove(i);
    }
    // The separator is added only when at least one link qualifies.
    if (menuItems.size() > 0) {
      viewPopupMenu.addSeparator();
      for (JMenuItem item : menuItems) {
        viewPopupMenu.add(item);
      }
    }
  }

  /**
   * The argument has the form "modelId,atpType,templetName". Missing parts keep their previous
   * values, and templetName defaults to "". String.split drops trailing empty parts, so "id,,"
   * yields only the id.
   */
  public void run(String argument) {
    String[] arguments = argument.split(",");

    if (arguments.length > 0) {
      modelId = arguments[0];
    }
    if (arguments.length > 1) {
      atpType = arguments[1];
    }
    if (arguments.length > 2) {
      templetName = arguments[2];
    }
    setVisible(true);
  }

  /**
   * Switches the toolbar and the card view between detail mode and design mode.
   */
  private void setDetailMode(boolean detail) {
    detailMode = detail;
    viewButton.setVisible(detail);
    // The toolbar component right after viewButton is hidden and shown along with it. The same
    // rule holds after downConditionButton, copyButton and addConditionButton, so those pairs must
    // stay adjacent in the toolbar.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(viewButton) + 1)
        .setVisible(detail);
    dataModeButton.setVisible(detail);
    expressionToggle.setVisible(detail);
    chartModeButton.setVisible(detail);
    // A group is visible only in detail mode with its own toggle selected.
    for (Component designPanel : designPanels) {
      designPanel.setVisible(detail && dataModeButton.isSelected());
    }
    for (Component designPanel : expressionComponents) {
      designPanel.setVisible(detail && expressionToggle.isSelected());
    }
    for (Component chartPanel : chartComponents) {
      chartPanel.setVisible(detail && chartModeButton.isSelected());
    }
    infoLabel.setVisible(detail);
    maxRowsSpinner.setVisible(detail);
    downConditionButton.setVisible(!detail);
    mainToolBar.getComponent(
        mainToolBar.getComponentIndex(downConditionButton) + 1)
        .setVisible(!detail);
    propertiesButton.setVisible(!detail);
    keyRefreshButton.setVisible(!detail);
    copyButton.setVisible(!detail);
    mainToolBar.getComponent(
        mainToolBar.getComponentIndex(copyButton) + 1)
        .setVisible(!detail);
    addConditionButton.setVisible(!detail);
    mainToolBar.getComponent(
        mainToolBar.getComponentIndex(addConditionButton) + 1)
        .setVisible(!detail);
    ((CardLayout) cardContainer.getLayout()).show(cardContainer, detail
        ? detailSplitPane.getName() : chartPanelHolder.getName());
  }

  /**
   * Works from the current templet row. dirty blocks "new" and enables save and cancel.
   */
  private void updateTempletButtons() {
    String templetType = templetDataSet.getString("ATP_TYPE");

    // Each action is toggled to the opposite state first so that the final state always fires a change
    boolean newEnabled =
        allowSaveNew && !dirty;

    newAction.setEnabled(!newEnabled);
    newAction.setEnabled(newEnabled);

    // && binds tighter than ||. A system-templet user may always save when dirty. Others need
    // save-new rights plus a new row, the status bit, or a "U" templet.
    boolean saveEnabled =
        dirty && (
        canDefineSystemTemplet
        ||
        allowSaveNew

        &&

        (templetDataSet.isEditingNewRow()
        || (templetDataSet.getStatus() & 4) != 0
        || templetType.equals("U")));

    saveAction.setEnabled(!saveEnabled);
    saveAction.setEnabled(saveEnabled);

    boolean saveAsEnabled =
        allowSaveNew && !templetDataSet.isEditingNewRow()
        && (templetDataSet.getStatus() & 4) == 0;

    saveAsAction.setEnabled(!saveAsEnabled);
    saveAsAction.setEnabled(saveAsEnabled);

    boolean cancelEnabled = dirty;

    cancelAction.setEnabled(!cancelEnabled);
    cancelAction.setEnabled(cancelEnabled);

    boolean deleteEnabled =
        (!templetDataSet.isEmpty() || templetDataSet.isEditingNewRow()
        || (templetDataSet.getStatus() & 4) != 0)
        && (canDefineSystemTemplet
        || allowSaveNew
        && (templetDataSet.isEditingNewRow() || templetType.equals("U")));

    deleteAction.setEnabled(!deleteEnabled);
    deleteAction.setEnabled(deleteEnabled);
    // ATP_NUM and the sort choice are editable only while a new row is being entered.
    if (templetDataSet.isEditingNewRow()) {
      atpNumField.setEditable(true);
      sortComboBox.setEnabled(true);
    } else {
      atpNumField.setEditable(false);
      sortComboBox.setEnabled(false);
    }
  }

  private void updateFieldButtons() {
    boolean enabled = fieldDataSet.inBounds();

    fieldMoveUpButton.setEnabled(enabled);
    fieldMoveDownButton.setEnabled(enabled);
  }

  /**
   * Line buttons follow the current fieldSet row against its MIN_LINE_NUM and MAX_LINE_NUM.
   */
  private void updateLineButtons() {
    lineNewButton.setEnabled(true);
    if (!fieldSet.isEditingNewRow() && fieldSet.getRowCount() <= 0) {
      lineCopyButton.setEnabled(false);
      lineMoveUpButton.setEnabled(false);
      lineMoveDownButton.setEnabled(false);
      addButton.setEnabled(false);
      exportButton.setEnabled(false);
    } else {
      lineCopyButton.setEnabled(true);

      BigDecimal max = fieldSet.getBigDecimal("MAX_LINE_NUM");
      BigDecimal min = fieldSet.getBigDecimal("MIN_LINE_NUM");
      BigDecimal now = fieldSet.getBigDecimal("LINE_NUM");
      // Null bounds become -1 and a null LINE_NUM becomes 0. With all three null, "up" is enabled
      // (0 > -1) and "down" is disabled (0 < -1 is false).
      int maxNum = max == null ? -1 : max.intValue();
      int minNum = min == null ? -1 : min.intValue();
      int nowNum = now == null ? 0 : now.intValue();

      lineMoveUpButton.setEnabled(nowNum > minNum);
      lineMoveDownButton.setEnabled(nowNum < maxNum);
      String fieldKind = fieldSet.getString("FLD_KIND");

      addButton.setEnabled(true);
      // Export is offered only for fields of kind S.
      exportButton.setEnabled(fieldKind.equals("S"));
    }
  }

  /**
   * Same bound rule as updateLineButtons, applied to atpCondDataSet. deleteButton follows the
   * lower bound and cancelButton follows the upper one.
   */
  private void updateRowButtons() {
    detailRefreshButton.setEnabled(true);
    if (atpCondDataSet.getRowCount() > 0
        || atpCondDataSet.isEditingNewRow()) {
      printButton.setEnabled(true);

      BigDecimal max = atpCondDataSet.getBigDecimal("MAX_LINE_NUM");
      BigDecimal min = atpCondDataSet.getBigDecimal("MIN_LINE_NUM");
      BigDecimal now = atpCondDataSet.getBigDecimal("LINE_NUM");
      int maxNum = max == null ? -1 : max.intValue();
      int minNum = min == null ? -1 : min.intValue();
      int nowNum = now == null ? 0 : now.intValue();

      deleteButton.setEnabled(nowNum > minNum);
      cancelButton.setEnabled(nowNum < maxNum);
    } else {
      printButton.setEnabled(false);
      deleteButton.setEnabled(false);
      cancelButton.setEnabled(false);
    }
  }

  /**
   * Each data set gets its own descriptor. All three sort on LINE_NUM under the default locale.
   */
  private SortDescriptor fieldSortDescriptor = new SortDescriptor("IDX$",
      new String[] {
      "LINE_NUM"
  },
      new boolean[1], Locale.getDefault().toString(),
      0);
  private SortDescriptor rowSort = new SortDescriptor("IDX$",
      new String[] {
      "LINE_NUM"
  },
      new boolean[1], Locale.getDefault().toString(),
      0);
  private SortDescriptor columnSort = new SortDescriptor("IDX$",
      new String[] {
      "LINE_NUM"
  },
      new boolean[1], Locale.getDefault().toString(),
      0);

  private NewAction newAction = new NewAction();
  private SaveAction saveAction = new SaveAction();
  private SaveAsAction saveAsAction = new SaveAsAction();
  private CancelAction cancelAction = new CancelAction();
  private DeleteAction deleteAction = new DeleteAction();
}
