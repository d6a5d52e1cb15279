package com.jalratro.workbench.analysis.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.MinAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.ChartPanel;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.panelbase.MdTablePanel;
import com.jalratro.workbench.panelbase.ParameterListPanel;
import com.jalratro.workbench.panelbase.SortListPanel;
import com.jalratro.workbench.panelbase.SumListPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.util.TooManyListenersException;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * Frame for designing and running the records held in atpDataSet, with a design card and a run
 * card. Source entities and fields come from the SYS_ALM_ENT and SYS_ALM_FLD data sets. The output
 * fields, sums and sort order go into the atpFld, atpSum and atpSort data sets.
 */
public class ModelAnalyzerFrame extends FunctionFrame {
  private JToggleButton chartModeButton;
  private StorageDataSet almEntDataSet;
  private StorageDataSet almFldDataSet;
  private StorageDataSet atpDataSet;
  private StorageDataSet atpFldDataSet;
  private StorageDataSet atpSumDataSet;
  private StorageDataSet atpSortDataSet;
  private StorageDataSet atpTypeDataSet;
  private StorageDataSet dataTypeDataSet;
  private StorageDataSet charCaseDataSet;
  private StorageDataSet sumOprDataSet;
  private StorageDataSet codeTableDataSet;
  private StorageDataSet tdArgTypeDataSet;
  private StorageDataSet trendDataSet;
  private StorageDataSet dfltTdDataSet;
  private StorageDataSet dspModeDataSet;
  private StorageDataSet fldKindDataSet;
  private JButton moveDownSortFieldButton;
  private JButton moveUpSortFieldButton;
  private JButton moveDownSumFieldButton;
  private JButton moveUpSumFieldButton;
  private JButton deleteSumFieldButton;
  private JButton toSortFieldButton;
  private JButton toSumFieldButton;
  private JButton moveDownFieldButton;
  private JButton moveUpFieldButton;
  private JButton deleteFieldButton;
  private JButton allToAtpFieldButton;
  private JdbTable atpSortTable;
  private TableScrollPane atpSortTablePane;
  private JButton deleteSortFieldButton;
  private JToolBar atpSortToolBar;
  private JPanel atpSortPanel;
  private JdbTable atpSumTable;
  private TableScrollPane atpSumTablePane;
  private JButton newSumFieldButton;
  private JToolBar atpSumToolBar;
  private JPanel atpSumPanel;
  private JSplitPane sumSortSplitPane;
  private JdbTable atpFldTable;
  private TableScrollPane atpFldTablePane;
  private JButton newFieldButton;
  private JToolBar atpFldToolBar;
  private JPanel atpFldPanel;
  private JdbTable almFldTable;
  private JButton saveAtpButton;
  private TableScrollPane almFldTablePane;
  private JButton toAtpFieldButton;
  private JToolBar almFldToolBar;
  private JPanel almFldPanel;
  private JdbTable almEntTable;
  private TableScrollPane almEntTablePane;
  private JSplitPane atpFldSplitPane;
  private JSplitPane almSplitPane;
  private JSplitPane outputSplitPane;
  private JdbTextArea remarksTextArea;
  private JScrollPane remarksScrollPane;
  private JPanel fillerPanel;
  private JdbTextField rptIdField;
  private JLabel rptIdLabel;
  private JdbComboBox dfltTdComboBox;
  private JLabel dfltTdLabel;
  private JdbComboBox tdArgTypeComboBox;
  private JLabel tdArgTypeLabel;
  private JdbComboBox tdCodeTblComboBox;
  private JLabel tdCodeTblLabel;
  private JdbTextField tdKeyField;
  private JLabel tdKeyLabel;
  private JdbTextField valFmlField;
  private JLabel valFmlLabel;
  private JdbTextField keyFmlField;
  private JLabel keyFmlLabel;
  private JCheckBox saveToFileCheck;
  private JdbTextField atpMaxRowsField;
  private JLabel maxRowsLabel;
  private JdbTextField privNameField;
  private JLabel privNameLabel;
  private JdbButton privIdButton;
  private JdbTextField privIdField;
  private JPanel privIdPanel;
  private JLabel privIdLabel;
  private JdbTextField atpNumField;
  private JLabel atpNumLabel;
  private JdbTextField atpNameField;
  private JLabel atpNameLabel;
  private JdbComboBox atpTypeComboBox;
  private JLabel atpTypeLabel;
  private ButtonGroup modeButtonGroup = new ButtonGroup();
  private JToggleButton designModeButton;
  private JButton exportButton;
  private JButton deleteAtpButton;
  private JButton newAtpButton;
  private JButton executeButton;
  private JPanel remarksPanel;
  private JPanel basicInfoPanel;
  private ConditionTreePanel atpCondTreePanel;
  private ConditionTreePanel atpBndTreePanel;
  private JTabbedPane designTabbedPane;
  private JPanel atpPanel;
  private JPanel designPanel;
  private JPanel cardPanel;
  private JComboBox atpCombo;
  private JLabel templetLabel;
  private JToggleButton runModeButton;
  private JCheckBoxMenuItem filterMenuItem;
  private SortListPanel sortListPanel;
  private ConditionTreePanel filterTreePanel;
  private JSplitPane filterSplitPane;
  private JPanel runTopPanel;
  private JSplitPane runPane;
  private JCheckBoxMenuItem sumMenuItem;
  private JCheckBoxMenuItem parameterMenuItem;
  private JPopupMenu viewPopupMenu;
  private JPanel statusPanel;
  private SumListPanel sumListPanel;
  private ParameterListPanel parameterListPanel;
  private JPanel sumPanel;
  private JdbTable resultTable;
  private TableScrollPane resultTablePane;
  private JPanel runBottomPanel;
  private JCheckBox spreadedCheck;
  private JSpinner maxRowsSpinner;
  private JLabel atpMaxRowsLabel;
  private JPanel atpSelectPanel;
  private JButton viewButton;
  private JButton helpButton;
  private JButton printButton;
  private JToggleButton mdTableModeButton;
  private JToggleButton tableModeButton;
  private JButton refreshButton;
  private JButton closeButton;
  private JPanel parameterPanel;
  private JToolBar toolBar;
  private JPanel resultPanel;
  private MdTablePanel resultMdTable;
  private ChartPanel resultChart;
  private JLabel dspModeLabel;
  private JdbComboBox dspModeComboBox;
  private JLabel dfltMdaIdLabel;
  private JdbTextField dfltMdaIdField;
  private JLabel dfltChtIdLabel;
  private JdbTextField dfltChtIdField;
  private StorageDataSet resultDataSet;

  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();
  private TableModeAction tableModeAction = new TableModeAction();
  private MdTableModeAction mdTableModeAction = new MdTableModeAction();
  private ChartModeAction chartModeAction = new ChartModeAction();

  /**
   * Builds every data set, toolbar and card of the frame in one pass. The order of the steps
   * matters: the lookup data sets are created first because pick lists and item lists below hold
   * on to them, and each bound data set gets its columns before it is opened. Some data set and
   * column listener registrations below accept only one listener and declare
   * TooManyListenersException, which is passed to the caller.
   */
  private void buildComponents() throws TooManyListenersException {

    // These lookup data sets must exist before any PickListDescriptor or ItemListDescriptor below
    // is built. The descriptors capture the field value at construction, so moving these lines
    // further down would hand them null.
    dataTypeDataSet = new StorageDataSet();
    charCaseDataSet = new StorageDataSet();
    sumOprDataSet = new StorageDataSet();
    atpTypeDataSet = new StorageDataSet();

    codeTableDataSet = new StorageDataSet();
    tdArgTypeDataSet = new StorageDataSet();
    trendDataSet = new StorageDataSet();
    dfltTdDataSet = new StorageDataSet();

    fldKindDataSet = new StorageDataSet();
    dspModeDataSet = new StorageDataSet();

    // Source entity list. The navigation listener is attached before open so it is already in
    // place for the first row positioning.
    almEntDataSet = new StorageDataSet(); {
      almEntDataSet.addNavigationListener(new AlmEntDataSetNavigationListener());
      Column column1 = new Column();
      column1.setModel("SYS_ALM_ENT.ENT_ID");

      Column column2 = new Column();
      column2.setModel("SYS_ALM_ENT.LINE_NUM");
      column2.setVisible(0);

      Column column3 = new Column();
      column3.setModel("SYS_ALM_ENT.ENT_TYPE");
      column3.setVisible(0);

      Column column4 = new Column();
      column4.setModel("SYS_ALM_ENT.TBL_ID");
      column4.setVisible(0);

      Column column5 = new Column();
      column5.setModel("SYS_SUB_ALM.SUB_ALM_NAME");
      column5.setVisible(0);

      Column column6 = new Column();
      column6.setModel("SYS_ALM_ENT.ENT_NAME");

      almEntDataSet.setColumns(new Column[] {column1, column2,
          column3, column4, column5, column6});
      // open comes after setColumns so that the data set opens with exactly the six columns above.
      almEntDataSet.open();
    }

    almFldDataSet = new StorageDataSet(); {
      // Registered before open. The rows shown in almFldTable are those the listener lets through,
      // so the same data set can show a different subset without being reloaded.
      almFldDataSet.addRowFilterListener(
          new AlmFldDataSetRowFilterListener());
      Column column1 = new Column();
      column1.setModel("SYS_ALM_FLD.FLD_ID");

      Column column2 = new Column();
      column2.setModel("SYS_ALM_FLD.LINE_NUM");
      column2.setVisible(0);

      Column column3 = new Column();
      column3.setModel("SYS_ALM_FLD.FLD_RS_ID");
      column3.setVisible(0);

      Column column4 = new Column();
      column4.setModel("SYS_ALM_FLD.FLD_NAME");

      Column column5 = new Column();
      column5.setModel("SYS_ALM_FLD.DATA_TYPE");
      column5.setVisible(0);

      Column column5a = new Column();
      column5a.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
      // A lookup column. The user picks a DESCRIPTION row from dataTypeDataSet, and the matching
      // CODE is written into DATA_TYPE (column5) of this same data set. The destination column
      // must therefore stay in setColumns. With the last argument true, only values present in the
      // pick list are accepted.
      column5a.setPickList(
          new PickListDescriptor(dataTypeDataSet, new String[] {"CODE"},
              new String[] {"DESCRIPTION"}, new String[] {"DATA_TYPE"},
              "DESCRIPTION", true));

      Column column6 = new Column();
      column6.setModel("SYS_ALM_FLD.DATA_LEN");

      Column column7 = new Column();
      column7.setModel("SYS_ALM_FLD.DATA_DEC");

      Column column8 = new Column();
      column8.setModel("SYS_ALM_FLD.WIDTH");

      Column column9 = new Column();
      column9.setModel("SYS_ALM_FLD.CHAR_CASE");
      column9.setVisible(0);

      Column column9a = new Column();
      column9a.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
      column9a.setPickList(
          new PickListDescriptor(charCaseDataSet, new String[] {"CODE"},
              new String[] {"DESCRIPTION"}, new String[] {"CHAR_CASE"},
              "DESCRIPTION", true));

      Column column10 = new Column();
      column10.setModel("SYS_ALM_FLD.CODE_TBL");
      // An item list, not a pick list. The PHRASE values of codeTableDataSet are offered, and the
      // chosen text is stored in CODE_TBL itself, so there is no separate description column.
      column10.setItemList(
          new ItemListDescriptor(codeTableDataSet,"PHRASE", true));

      Column column11 = new Column();
      column11.setModel("SYS_ALM_FLD.EDT_FML");
      column11.setVisible(0);

      almFldDataSet.setColumns(new Column[] {column1, column2,
          column3, column4, column5, column5a, column6,
          column7, column8, column9, column9a, column10,
          column11});
      almFldDataSet.open();
    }

    atpDataSet = new StorageDataSet(); {
      // atpDataSet holds one row for the record being edited. All design fields and combo boxes
      // further down bind to it by column name, so the names used there must match the columns
      // declared here.
      atpDataSet.addDataChangeListener(
          new AtpDataSetDataChangeListener());
      atpDataSet.addEditListener(new AtpDataSetEditListener());
      Column column1 = new Column();
      column1.setModel("SYS_ATP.ATP_NUM");

      Column column2 = new Column();
      column2.setModel("SYS_ATP.ATP_NAME");

      Column column3 = new Column();
      column3.addColumnChangeListener(
          new AtpDataSetAtpTypeColumnChangeListener());
      column3.setModel("SYS_ATP.ATP_TYPE");

      Column column3a = new Column();
      column3a.setModel("SYS_CODE_DESC.ATP_TYPE_DESC");
      column3a.setPickList(
            new PickListDescriptor(atpTypeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"ATP_TYPE"},
                "DESCRIPTION", true));

      Column column4 = new Column();
      column4.setModel("SYS_ATP.USER_ID");

      Column column5 = new Column();
      column5.addColumnChangeListener(
          new AtpDataSetPrivIdColumnChangeListener());
      column5.addColumnCustomEditListener(
          new AtpDataSetAtpPrivIdColumnCustomEditListener());
      column5.setModel("SYS_ATP.PRIV_ID");

      Column column5a = new Column();
      column5a.setModel("SYS_PRIVILEGE.PRIV_NAME");

      Column column6 = new Column();
      column6.setModel("SYS_ATP.BND_TREE");

      Column column7 = new Column();
      column7.setModel("SYS_ATP.COND_TREE");

      Column column8 = new Column();
      column8.setModel("SYS_ATP.MAX_ROWS");

      Column column9 = new Column();
      column9.setModel("SYS_ATP.KEY_FML");

      Column column10 = new Column();
      column10.setModel("SYS_ATP.VAL_FML");

      Column column11 = new Column();
      column11.setModel("SYS_ATP.TD_KEY");

      Column column12 = new Column();
      column12.setModel("SYS_ATP.TD_CODE_TBL");
      column12.setItemList(
            new ItemListDescriptor(codeTableDataSet,"PHRASE", true));

      Column column13 = new Column();
      column13.setModel("SYS_ATP.TD_ARG_TYPE");

      Column column13a = new Column();
      column13a.setModel("SYS_CODE_DESC.TD_ARG_TYPE_DESC");
      column13a.setPickList(
            new PickListDescriptor(tdArgTypeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"TD_ARG_TYPE"},
                "DESCRIPTION", true));

      Column column14 = new Column();
      column14.setModel("SYS_ATP.DFLT_TD");

      Column column14a = new Column();
      column14a.setModel("SYS_CODE_DESC.DFLT_TD_DESC");
      column14a.setPickList(
            new PickListDescriptor(dfltTdDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"DFLT_TD"},
                "DESCRIPTION", true));

      Column column15 = new Column();
      column15.setModel("SYS_ATP.RPT_ID");

      Column column16 = new Column();
      column16.setModel("SYS_ATP.DSP_MODE");

      Column column16a = new Column();
      column16a.setModel("SYS_CODE_DESC.DSP_MODE_DESC");
      column16a.setPickList(
            new PickListDescriptor(dspModeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"DSP_MODE"},
                "DESCRIPTION", true));

      Column column17 = new Column();
      column17.setModel("SYS_ATP.DFLT_MDA_ID");

      Column column18 = new Column();
      column18.setModel("SYS_ATP.DFLT_CHT_ID");

      Column column19 = new Column();
      column19.setModel("SYS_ATP.REMARKS");

      atpDataSet.setColumns(new Column[] {column1, column2, column3,
          column3a, column4, column5, column5a, column6, column7,
          column8, column9, column10, column11, column12, column13,
          column13a, column14, column14a, column15,
          column16, column16a, column17, column18, column19});
      atpDataSet.open();
    }

    atpFldDataSet = new StorageDataSet(); {
      atpFldDataSet.addDataChangeListener(
          new AtpFldDataSetDataChangeListener());
      atpFldDataSet.addEditListener(new AtpFldDataSetEditListener());
      atpFldDataSet.addNavigationListener(new AtpFldDataSetNavigationListener());
      Column column1 = new Column();
      column1.setModel("SYS_ATP_FLD.FLD_ID");

      Column column2 = new Column();
      column2.setModel("SYS_ATP_FLD.LINE_NUM");

      Column column3 = new Column();
      column3.setModel("SYS_ATP_FLD.FLD_KIND");
      column3.setVisible(0);

      Column column3a = new Column();
      column3a.setModel("SYS_CODE_DESC.FLD_KIND_DESC");
      column3a.setPickList(
          new PickListDescriptor(fldKindDataSet, new String[] {"CODE"},
              new String[] {"DESCRIPTION"}, new String[] {"FLD_KIND"},
              "DESCRIPTION", true));

      Column column4 = new Column();
      column4.setModel("SYS_ATP_FLD.FLD_RS_ID");

      Column column5 = new Column();
      column5.setModel("SYS_ATP_FLD.FLD_NAME");

      Column column6 = new Column();
      column6.setModel("SYS_ATP_FLD.DATA_TYPE");
      column6.setVisible(0);

      Column column6a = new Column();
      column6a.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
      column6a.setPickList(
            new PickListDescriptor(dataTypeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"DATA_TYPE"},
                "DESCRIPTION", true));

      Column column7 = new Column();
      column7.setModel("SYS_ATP_FLD.DATA_LEN");

      Column column8 = new Column();
      column8.setModel("SYS_ATP_FLD.DATA_DEC");

      Column column9 = new Column();
      column9.setModel("SYS_ATP_FLD.WIDTH");

      Column column10 = new Column();
      column10.setModel("SYS_ATP_FLD.CHAR_CASE");
      column10.setVisible(0);

      Column column10a = new Column();
      column10a.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
      column10a.setPickList(
            new PickListDescriptor(charCaseDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"CHAR_CASE"},
                "DESCRIPTION", true));

      Column column11 = new Column();
      column11.setModel("SYS_ATP_FLD.CODE_TBL");
      column11.setItemList(
            new ItemListDescriptor(codeTableDataSet,"PHRASE", true));

      Column column12 = new Column();
      column12.setModel("SYS_ATP_FLD.SUM_OPR");
      column12.setVisible(0);

      Column column12a = new Column();
      column12a.setModel("SYS_CODE_DESC.SUM_OPR_DESC");
      column12a.setPickList(
          new PickListDescriptor(sumOprDataSet, new String[] {"CODE"},
              new String[] {"DESCRIPTION"}, new String[] {"SUM_OPR"},
              "DESCRIPTION", true));

      Column column13 = new Column();
      column13.setModel("SYS_ATP_FLD.EXPRESSION");

      // Aggregate column over LINE_NUM with no group columns, so it spans every row of the data
      // set. For rows with LINE_NUM 1, 2, 3 and 4, MAX_LINE_NUM is 4 and MIN_LINE_NUM (column15)
      // is 1. setColumnName is the last call so that both aggregates carry names distinct from
      // each other and from the real LINE_NUM column, which shares the same model.
      Column column14 = new Column();
      column14.setVisible(0);
      column14.setModel("SYS_ATP_FLD.LINE_NUM");
      column14.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
      column14.setCalcType(2);
      column14.setColumnName("MAX_LINE_NUM");

      Column column15 = new Column();
      column15.setVisible(0);
      column15.setAgg(new AggDescriptor(null, "LINE_NUM", new MinAggOperator()));
      column15.setCalcType(2);
      column15.setModel("SYS_ATP_FLD.LINE_NUM");
      column15.setColumnName("MIN_LINE_NUM");

      // The order in this array, not the order of declaration, is the column order of the data set
      // and therefore of atpFldTable. LINE_NUM (column2) sits after the descriptive columns, and
      // the two aggregates come last.
      atpFldDataSet.setColumns(new Column[] {column1, column3,
          column3a, column5, column12, column12a, column13, column4,
          column6, column6a, column7, column8, column9, column10,
          column10a, column11, column2, column14, column15});
      atpFldDataSet.open();
    }

    atpSumDataSet = new StorageDataSet(); {
      atpSumDataSet.addNavigationListener(
          new AtpSumDataSetNavigationListener());
      atpSumDataSet.addDataChangeListener(
          new AtpSumDataSetDataChangeListener());
      atpSumDataSet.addEditListener(new AtpSumDataSetEditListener());
      Column column1 = new Column();
      column1.setModel("SYS_ATP_SUM.FLD_ID");

      Column column2 = new Column();
      column2.setModel("SYS_ATP_SUM.LINE_NUM");

      Column column3 = new Column();
      column3.setModel("SYS_ATP_SUM.FLD_RS_ID");
      column3.setVisible(0);

      Column column4 = new Column();
      column4.setModel("SYS_ATP_SUM.FLD_NAME");

      Column column5 = new Column();
      column5.setModel("SYS_ATP_SUM.DATA_TYPE");
      column5.setVisible(0);

      Column column5a = new Column();
      column5a.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
      column5a.setPickList(
            new PickListDescriptor(dataTypeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"DATA_TYPE"},
                "DESCRIPTION", true));

      Column column6 = new Column();
      column6.setModel("SYS_ATP_SUM.DATA_LEN");

      Column column7 = new Column();
      column7.setModel("SYS_ATP_SUM.DATA_DEC");

      Column column8 = new Column();
      column8.setModel("SYS_ATP_SUM.WIDTH");

      Column column9 = new Column();
      column9.setModel("SYS_ATP_SUM.CHAR_CASE");
      column9.setVisible(0);

      Column column9a = new Column();
      column9a.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
      column9a.setPickList(
            new PickListDescriptor(charCaseDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"CHAR_CASE"},
                "DESCRIPTION", true));

      Column column10 = new Column();
      column10.setModel("SYS_ATP_SUM.SUM_OPR");
      column10.setVisible(0);

      Column column10a = new Column();
      column10a.setModel("SYS_CODE_DESC.SUM_OPR_DESC");
      column10a.setPickList(
          new PickListDescriptor(sumOprDataSet, new String[] {"CODE"},
              new String[] {"DESCRIPTION"}, new String[] {"SUM_OPR"},
              "DESCRIPTION", true));

      Column column11 = new Column();
      column11.setModel("SYS_ATP_SUM.EXPRESSION");

      Column column12 = new Column();
      column12.setVisible(0);
      // Same MAX/MIN pair as in atpFldDataSet, here giving the LINE_NUM range of the sum rows.
      column12.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
      column12.setCalcType(2);
      column12.setModel("SYS_ATP_SUM.LINE_NUM");
      column12.setColumnName("MAX_LINE_NUM");

      Column column13 = new Column();
      column13.setVisible(0);
      column13.setAgg(new AggDescriptor(null, "LINE_NUM", new MinAggOperator()));
      column13.setCalcType(2);
      column13.setModel("SYS_ATP_SUM.LINE_NUM");
      column13.setColumnName("MIN_LINE_NUM");

      atpSumDataSet.setColumns(new Column[] {column1, column3, column4,
          column5, column5a, column6, column7, column8,
          column9, column9a, column10, column10a, column11,
          column2, column12, column13});
      atpSumDataSet.open();
    }

    atpSortDataSet = new StorageDataSet(); {
      atpSortDataSet.addNavigationListener(
          new AtpSortDataSetNavigationListener());
      atpSortDataSet.addDataChangeListener(
          new AtpSortDataSetDataChangeListener());
      atpSortDataSet.addEditListener(new AtpSortDataSetEditListener());
      // Rows cannot be inserted into the sort data set directly from its table. FLD_ID and
      // FLD_NAME are also read-only, so in the sort table only TREND (through its description) and
      // LINE_NUM stay editable.
      atpSortDataSet.setEnableInsert(false);
      Column column1 = new Column();
      column1.setEditable(false);
      column1.setModel("SYS_ATP_SORT.FLD_ID");

      Column column2 = new Column();
      column2.setModel("SYS_ATP_SORT.LINE_NUM");

      Column column3 = new Column();
      column3.setEditable(false);
      // The field name is declared with the SYS_ATP_FLD model even though it lives in the sort
      // data set.
      column3.setModel("SYS_ATP_FLD.FLD_NAME");

      Column column4 = new Column();
      column4.setModel("SYS_ATP_SORT.TREND");
      column4.setVisible(0);

      Column column4a = new Column();
      column4a.setModel("SYS_CODE_DESC.TREND_DESC");
      column4a.setPickList(
          new PickListDescriptor(trendDataSet, new String[] {"CODE"},
              new String[] {"DESCRIPTION"}, new String[] {"TREND"},
              "DESCRIPTION", true));

      Column column5 = new Column();
      column5.setVisible(0);
      // MAX/MIN of the sort rows' LINE_NUM; with no group columns every sort row counts.
      column5.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
      column5.setCalcType(2);
      column5.setModel("SYS_ATP_SORT.LINE_NUM");
      column5.setColumnName("MAX_LINE_NUM");

      Column column6 = new Column();
      column6.setVisible(0);
      column6.setAgg(new AggDescriptor(null, "LINE_NUM", new MinAggOperator()));
      column6.setCalcType(2);
      column6.setModel("SYS_ATP_SORT.LINE_NUM");
      column6.setColumnName("MIN_LINE_NUM");

      atpSortDataSet.setColumns(new Column[] {column1, column3, column4,
          column4a, column2, column5, column6});
      atpSortDataSet.open();
    }

    setTitle(DataModel.getDefault().getCaption("SYS_ALM"));
    // The frame's own close button does nothing by itself. Closing happens only if code reacting
    // to the closing event, delivered to the internal frame listener added below, disposes the
    // frame.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    setClosable(true);
    addInternalFrameListener(new ThisInternalFrameListener());
    setIconifiable(true);
    setMaximizable(true);
    setResizable(true);

    {
      statusPanel = new JPanel();
      // Status area at the bottom edge, the toolbar at the top, and the card panel in the centre.
      getContentPane().add(statusPanel, "South");
      statusPanel.setLayout(new BorderLayout());
    }

    {
      toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
      getContentPane().add(toolBar, "North");

      {
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // setAction copies the action's name into the button text. Clearing it afterwards leaves
        // an icon-only button. Swapping the two calls would let the action name return.
        closeButton.setText("");
        toolBar.add(closeButton);
      }

      toolBar.addSeparator();

      {
        refreshButton = new JButton();
        refreshButton.setAction(refreshAction);
        refreshButton.setText("");
        toolBar.add(refreshButton);
      }
      toolBar.addSeparator();

      {
        designModeButton = new JToggleButton();
        // The design and run buttons share a ButtonGroup, so selecting one deselects the other.
        // The three result-mode buttons further down are not in this group.
        modeButtonGroup.add(designModeButton);
        designModeButton.setAction(designModeAction);
        designModeButton.setText("");
        toolBar.add(designModeButton);
      }

      {
        runModeButton = new JToggleButton();
        modeButtonGroup.add(runModeButton);
        runModeButton.setAction(runModeAction);
        runModeButton.setText("");
        toolBar.add(runModeButton);
      }

      toolBar.addSeparator();

      {
        viewButton = new JButton();
        viewButton.setAction(viewAction);
        viewButton.setText("");
        toolBar.add(viewButton);

        viewPopupMenu = new JPopupMenu();
        attachPopupMenu(viewButton, viewPopupMenu);

        {
          parameterMenuItem = new JCheckBoxMenuItem();
          parameterMenuItem.addActionListener(
              new ParameterMenuItemActionListener());
          // setSelected does not fire ActionEvents, so the menu item's listener is not invoked by
          // this initial checked state, only by later user clicks.
          parameterMenuItem.setSelected(true);
          parameterMenuItem.setText(DataModel.getDefault().getCaption("PARAMETER"));
          viewPopupMenu.add(parameterMenuItem);
        }

        {
          filterMenuItem = new JCheckBoxMenuItem();
          filterMenuItem.addActionListener(
              new FilterMenuItemActionListener());
          filterMenuItem.setSelected(true);
          filterMenuItem.setText(DataModel.getDefault().getCaption("FILTER"));
          viewPopupMenu.add(filterMenuItem);
        }

        {
          sumMenuItem = new JCheckBoxMenuItem();
          sumMenuItem.addActionListener(
              new SumMenuItemActionListener());
          sumMenuItem.setSelected(true);
          sumMenuItem.setText(DataModel.getDefault().getCaption("SUM"));
          viewPopupMenu.add(sumMenuItem);
        }
      }

      toolBar.addSeparator();

      {
        executeButton = new JButton();
        executeButton.setAction(executeAction);
        executeButton.setText("");
        toolBar.add(executeButton);
      }
      toolBar.addSeparator();

      {
        newAtpButton = new JButton();
        newAtpButton.setAction(newAtpAction);
        newAtpButton.setText("");
        toolBar.add(newAtpButton);
      }

      {
        saveAtpButton = new JButton();
        saveAtpButton.setAction(saveAtpAction);
        saveAtpButton.setText("");
        toolBar.add(saveAtpButton);
      }

      {
        deleteAtpButton = new JButton();
        deleteAtpButton.setAction(deleteAtpAction);
        deleteAtpButton.setText("");
        toolBar.add(deleteAtpButton);
      }
      toolBar.addSeparator();

      {
        exportButton = new JButton();
        exportButton.setAction(exportAction);
        exportButton.setText("");
        toolBar.add(exportButton);
      }
      toolBar.addSeparator();

      {
        tableModeButton = new JToggleButton();
        tableModeButton.setAction(tableModeAction);
        tableModeButton.setText("");
        toolBar.add(tableModeButton);
      }

      {
        mdTableModeButton = new JToggleButton();
        mdTableModeButton.setAction(mdTableModeAction);
        mdTableModeButton.setText("");
        toolBar.add(mdTableModeButton);
      }
      {
        chartModeButton = new JToggleButton();
        chartModeButton.setAction(chartModeAction);
        chartModeButton.setText("");
        toolBar.add(chartModeButton);
      }
      toolBar.addSeparator();

      {
        printButton = new JButton();
        printButton.setAction(printAction);
        printButton.setText("");
        toolBar.add(printButton);
      }
      toolBar.addSeparator();

      {
        helpButton = new JButton();
        helpButton.setAction(helpAction);
        helpButton.setText("");
        toolBar.add(helpButton);
      }
      toolBar.addSeparator();

      {
        spreadedCheck = new JCheckBox();
        toolBar.add(spreadedCheck);
        spreadedCheck.addActionListener(
                new SpreadedCheckActionListener());
        spreadedCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
      }
      toolBar.addSeparator();

      {
        atpSelectPanel = new JPanel();
        GridBagLayout atpSelectLayout = new GridBagLayout();
        // GridBagLayout columnWidths are minimum widths. Column 2, which holds saveToFileCheck, is
        // kept at least 5 pixels wide, and the other columns size to their content.
        atpSelectLayout.columnWidths = new int[]{0, 0, 5, 0, 0};
        atpSelectPanel.setLayout(atpSelectLayout);
        toolBar.add(atpSelectPanel);

        {
          templetLabel = new JLabel();
          atpSelectPanel.add(templetLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
          templetLabel.setText(DataModel.getDefault().getLabel("TEMPLET"));
        }

        {
          atpCombo = new JComboBox();
          // With an empty prototype the combo's preferred width no longer grows with long item
          // texts. Its width comes from the horizontal fill and the 1.0 weightx below.
          atpCombo.setPrototypeDisplayValue("");
          atpCombo.addItemListener(new AtpComboItemListener());
          atpSelectPanel.add(atpCombo,
              new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                  GridBagConstraints.CENTER,
                  GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
        }

        {
          saveToFileCheck = new JCheckBox();
          saveToFileCheck.addItemListener(new SaveToFileCheckItemListener());
          saveToFileCheck.setText(DataModel.getDefault().getCaption("SAVE_TO_FILE"));
          atpSelectPanel.add(saveToFileCheck, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
        }

        {
          maxRowsLabel = new JLabel();
          atpSelectPanel.add(maxRowsLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
          maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
        }

        {
          // The spinner's text field is sized for seven characters; the model is left at
          // JSpinner's default.
          maxRowsSpinner = new JSpinner();
          ((JSpinner.DefaultEditor)maxRowsSpinner.getEditor()).
          getTextField().setColumns(7);
          atpSelectPanel.add(maxRowsSpinner, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
        }
      }
    }

    {
      cardPanel = new JPanel();
      // Two cards, the run view and the design view. CardLayout shows the first card added, so
      // runPane is visible until another card is selected by name.
      cardPanel.setLayout(new CardLayout());
      // With no constraint this goes to the centre of the content pane's BorderLayout, between the
      // toolbar (North) and the status panel (South).
      getContentPane().add(cardPanel);

      {
        runPane = new JSplitPane();
        runPane.setName("runPane");
        // The component name doubles as the CardLayout key. Code that switches cards must use the
        // same strings, "runPane" and "designPanel".
        cardPanel.add(runPane, runPane.getName());
        runPane.setOneTouchExpandable(true);
        // Vertical split: runTopPanel (parameters, filter and sort) above, runBottomPanel (result
        // and sum) below.
        runPane.setOrientation(JSplitPane.VERTICAL_SPLIT);

        {
          runBottomPanel = new JPanel();
          runBottomPanel.setLayout(new BorderLayout());
          runPane.setBottomComponent(runBottomPanel);

          {
            resultPanel = new JPanel();
            resultPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("RESULT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            runBottomPanel.add(resultPanel, BorderLayout.CENTER);
            // A second CardLayout, keyed by component name, for the three result views:
            // "resultTablePane", "resultMdTable" and "resultChart". The table pane is added first
            // and so is shown first.
            resultPanel.setLayout(new CardLayout(0, 0));

            {
              resultTablePane = new TableScrollPane();
              resultTablePane.setName("resultTablePane");
              resultPanel.add(resultTablePane, resultTablePane.getName());

              {
                resultTable = new JdbTable();
                resultTable.addMouseListener(
                    new ResultTableMouseListener());
                resultTable.setEditable(false);
                resultTable.setDataSet(resultDataSet);
                resultTablePane.setViewportView(resultTable);
                // Sized in rows so that it follows the font. For a 16-pixel row height the
                // preferred size is 560 by 160 pixels.
                resultTablePane.setPreferredSize(
                    new Dimension(
                        resultTable.getRowHeight() *35,
                        resultTable.getRowHeight() *10));
              }
            }

            {
              resultMdTable = MdTablePanel.newInstance();
              resultMdTable.setName("resultMdTable");
              // CardLayout's preferred size is the largest preferred size among its cards. Zero
              // here lets the result table pane alone decide the size of resultPanel.
              resultMdTable.setPreferredSize(new Dimension(0, 0));
              resultPanel.add(resultMdTable, resultMdTable.getName());
            }

            {
              resultChart = ChartPanel.newInstance();
              resultChart.setName("resultChart");
              resultChart.setPreferredSize(new Dimension(0, 0));
              resultPanel.add(resultChart, resultChart.getName());
            }
          }

          {
            sumPanel = new JPanel();
            runBottomPanel.add(sumPanel, BorderLayout.SOUTH);
            GridBagLayout sumLayout = new GridBagLayout();
            // Five-pixel spacer column on each side of column 1 and a 5-pixel row below.
            // sumListPanel fills the middle cell with weights 1.0.
            sumLayout.rowHeights = new int[]{0, 5};
            sumLayout.columnWidths = new int[]{5, 0, 5};
            sumPanel.setLayout(sumLayout);
            sumPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SUM"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

            {
              sumListPanel = new SumListPanel();
              sumPanel.add(sumListPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                  GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                  new Insets(0, 0, 0, 0), 0, 0));
           }
          }
        }

        {
          runTopPanel = new JPanel();
          runTopPanel.setLayout(new BorderLayout());
          runPane.setTopComponent(runTopPanel);

          {
            filterSplitPane = new JSplitPane();
            // The filter tree on the left receives 80% of any extra width, the sort list 20%.
            filterSplitPane.setResizeWeight(0.8);
            filterSplitPane.setOneTouchExpandable(true);
            filterSplitPane.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            runTopPanel.add(filterSplitPane);

            {
              filterTreePanel = new ConditionTreePanel();
              filterSplitPane.setLeftComponent(filterTreePanel);
            }

            {
              sortListPanel = new SortListPanel();
              filterSplitPane.setRightComponent(sortListPanel);
            }
          }

          {
            parameterPanel = new JPanel();
            runTopPanel.add(parameterPanel, BorderLayout.NORTH);
            GridBagLayout parameterLayout = new GridBagLayout();
            parameterLayout.columnWidths = new int[]{5, 0, 5};
            // Same 5-pixel frame as the sum panel: the list sits in cell (1, 0) between spacer
            // columns 0 and 2, above spacer row 1.
            parameterLayout.rowHeights = new int[]{0, 5};
            parameterPanel.setLayout(parameterLayout);
            parameterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PARAMETER"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

            {
              parameterListPanel = new ParameterListPanel();
              parameterPanel.add(parameterListPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                  GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                  new Insets(0, 0, 0, 0), 0, 0));
            }
          }
        }
      }

      /******** Design ********/
      {
        designPanel = new JPanel();
        designPanel.setName("designPanel");
        designPanel.setLayout(new BorderLayout());
        cardPanel.add(designPanel, designPanel.getName());

        {
          atpPanel = new JPanel();
          GridBagLayout atpLayout = new GridBagLayout();
          atpLayout.rowHeights = new int[]{0, 5};
          // Label and field pairs sit in columns 1-2, 4-5 and 7-8, with 5-pixel spacer columns at
          // 0, 3, 6 and 9. The grid x values below must keep to these slots.
          atpLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
          atpPanel.setLayout(atpLayout);
          atpPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SYS_ATP"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
          designPanel.add(atpPanel, BorderLayout.NORTH);

          {
            atpNumLabel = new JLabel();
            atpNumLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.ATP_NUM"));
            atpNumLabel.setForeground(SystemColor.activeCaption);
            atpPanel.add(atpNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
          }

          {
            atpNumField = new JdbTextField();
            atpNumField.setDataSet(atpDataSet);
            atpNumField.setColumnName("ATP_NUM");
            atpNumField.setColumns(15);
            atpPanel.add(atpNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
          }

          {
            atpNameLabel = new JLabel();
            atpNameLabel.setForeground(SystemColor.activeCaption);
            atpNameLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.ATP_NAME"));
            atpPanel.add(atpNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
          }

          {
            atpNameField = new JdbTextField();
            atpNameField.setDataSet(atpDataSet);
            atpNameField.setColumnName("ATP_NAME");
            atpNameField.setColumns(30);
            atpPanel.add(atpNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
          }

          {
            atpTypeLabel = new JLabel();
            atpTypeLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.ATP_TYPE"));
            atpPanel.add(atpTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
          }

          {
            atpTypeComboBox = new JdbComboBox();
            atpTypeComboBox.setDataSet(atpDataSet);
            // Bound to the description column, not to ATP_TYPE. A choice made here is written to
            // ATP_TYPE as a code through that column's pick list.
            atpTypeComboBox.setColumnName("ATP_TYPE_DESC");
            // Preferred width of ten 'A' characters, independent of the type descriptions loaded.
            atpTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
            atpPanel.add(atpTypeComboBox, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
          }
        }

        {
          designTabbedPane = new JTabbedPane();
          designPanel.add(designTabbedPane);

          {
            outputSplitPane = new JSplitPane();
            outputSplitPane.setOneTouchExpandable(true);
            outputSplitPane.setResizeWeight(0.3);
            // Tabs are indexed in the order added: output, BND_TREE, COND_TREE, basic info,
            // remarks.
            designTabbedPane.addTab(DataModel.getDefault().getCaption("OUTPUT"), null, outputSplitPane, null);

            {
              almSplitPane = new JSplitPane();
              almSplitPane.setOneTouchExpandable(true);
              almSplitPane.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SYS_ALM_ENT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
              // Entity table on top, field panel below; the top part receives 20% of any extra
              // height.
              almSplitPane.setResizeWeight(0.2);
              almSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
              // For a VERTICAL_SPLIT, the "left" component is the top one and the "right"
              // component is the bottom one.
              outputSplitPane.setLeftComponent(almSplitPane);

              {
                almEntTablePane = new TableScrollPane();
                almSplitPane.setLeftComponent(almEntTablePane);

                {
                  almEntTable = new JdbTable();
                  // The entity and field tables are read-only. Fields reach the output list only
                  // through the buttons on almFldToolBar.
                  almEntTable.setEditable(false);
                  almEntTable.setDataSet(almEntDataSet);
                  almEntTablePane.setViewportView(almEntTable);
                  // The entity table pane asks for a square of five row heights per side. For a
                  // 16-pixel row height that is 80 by 80 pixels.
                  almEntTablePane.setPreferredSize(
                      new Dimension(
                          almEntTable.getRowHeight() *5,
                          almEntTable.getRowHeight() *5));
                }
              }

              {
                almFldPanel = new JPanel();
                almFldPanel.setLayout(new BorderLayout());
                almFldPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SYS_ALM_FLD"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
                almSplitPane.setRightComponent(almFldPanel);

                {
                  almFldToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
                  almFldPanel.add(almFldToolBar, BorderLayout.NORTH);

                  {
                    toAtpFieldButton = new JButton();
                    toAtpFieldButton.setToolTipText(DataModel.getDefault().getCaption("OUTPUT"));
                    toAtpFieldButton.addActionListener(new ToAtpFieldButtonActionListener());
                    // getResource returns null when the image is missing from the class path, and
                    // new ImageIcon with a null URL throws a NullPointerException. A missing icon
                    // file therefore stops the frame from being built.
                    toAtpFieldButton.setIcon(
                        new ImageIcon(
                            getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/export.png")));
                    almFldToolBar.add(toAtpFieldButton);
                  }

                  {
                    allToAtpFieldButton = new JButton();
                    allToAtpFieldButton.setToolTipText(DataModel.getDefault().getCaption("OUTPUT_ALL"));
                    allToAtpFieldButton.addActionListener(new AllToAtpFieldButtonActionListener());
                    allToAtpFieldButton.setIcon(
                        new ImageIcon(
                            getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/exportAll.png")));
                    almFldToolBar.add(allToAtpFieldButton);
                  }
                }
                {
                  almFldTablePane = new TableScrollPane();
                  almFldPanel.add(almFldTablePane, BorderLayout.CENTER);

                  {
                    almFldTable = new JdbTable();
                    almFldTable.setEditable(false);
                    almFldTable.setDataSet(almFldDataSet);
                    almFldTablePane.setViewportView(almFldTable);
                    almFldTablePane.setPreferredSize(
                        new Dimension(almFldTable.getRowHeight() * 5, almFldTable.getRowHeight() * 5));
                  }
                }
              }
            }

            {
              atpFldSplitPane = new JSplitPane();
              atpFldSplitPane.setOneTouchExpandable(true);
              // atpFldTable on top keeps 80% of any extra height; the sum and sort panels share
              // the rest.
              atpFldSplitPane.setResizeWeight(0.8);
              atpFldSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
              outputSplitPane.setRightComponent(atpFldSplitPane);

              {
                atpFldPanel = new JPanel();
                atpFldPanel.setLayout(new BorderLayout());
                atpFldPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SYS_ATP_FLD"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
                atpFldSplitPane.setLeftComponent(atpFldPanel);

                {
                  atpFldToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
                  atpFldPanel.add(atpFldToolBar, BorderLayout.NORTH);

                  {
                    newFieldButton = new JButton();
                    newFieldButton.setToolTipText(DataModel.getDefault().getCaption("NEW"));
                    newFieldButton.addActionListener(new NewFieldButtonActionListener());
                    newFieldButton.setIcon(
                        new ImageIcon(
                            getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/add.png")));
                    atpFldToolBar.add(newFieldButton);
                  }

                  atpFldToolBar.addSeparator();

                  {
                    deleteFieldButton = new JButton();
                    deleteFieldButton.setToolTipText(DataModel.getDefault().getCaption("DELETE"));
                    deleteFieldButton.addActionListener(new DeleteFieldButtonActionListener());
                    deleteFieldButton.setIcon(
                        new ImageIcon(
                            getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/delete.png")));
                    atpFldToolBar.add(deleteFieldButton);
                  }

                  atpFldToolBar.addSeparator();

                  {
                    moveUpFieldButton = new JButton();
                    moveUpFieldButton.setToolTipText(DataModel.getDefault().getCaption("MOVE_UP"));
                    moveUpFieldButton.addActionListener(new MoveUpFieldButtonActionListener());
                    moveUpFieldButton.setIcon(new ImageIcon(
                          getClass().getClassLoader().getResource(
                              "com/jalratro/workbench/resources/buttons/moveUp.png")));
                    atpFldToolBar.add(moveUpFieldButton);
                  }

                  {
                    moveDownFieldButton = new JButton();
                    moveDownFieldButton.setToolTipText(DataModel.getDefault().getCaption("MOVE_DOWN"));
                    moveDownFieldButton.addActionListener(new MoveDownFieldButtonActionListener());
                    moveDownFieldButton.setIcon(new ImageIcon(
                        getClass().getClassLoader().getResource(
                            "com/jalratro/workbench/resources/buttons/moveDown.png")));
                    atpFldToolBar.add(moveDownFieldButton);
                  }

                  atpFldToolBar.addSeparator();

                  {
                    toSumFieldButton = new JButton();
                    toSumFieldButton.setToolTipText(DataModel.getDefault().getCaption("SUM"));
                    toSumFieldButton.addActionListener(new ToSumFieldButtonActionListener());
                    toSumFieldButton.setIcon(
                        new ImageIcon(
                            getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/sum.png")));
                    atpFldToolBar.add(toSumFieldButton);
                  }

                  {
                    toSortFieldButton = new JButton();
                    toSortFieldButton.setToolTipText(DataModel.getDefault().getCaption("SORT"));
                    toSortFieldButton.addActionListener(new ToSortFieldButtonActionListener());
                    toSortFieldButton.setIcon(
                        new ImageIcon(
                            getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/sort.png")));
                    atpFldToolBar.add(toSortFieldButton);
                  }
                }

                {
                  atpFldTablePane = new TableScrollPane();
                  atpFldPanel.add(atpFldTablePane, BorderLayout.CENTER);

                  {
                    atpFldTable = new JdbTable();
                    atpFldTable.setDataSet(atpFldDataSet);
                    atpFldTablePane.setViewportView(atpFldTable);
                    // Five rows wide and ten rows high. For a 16-pixel row height that is 80 by
                    // 160 pixels, a minimum-style hint rather than a fixed size.
                    atpFldTablePane.setPreferredSize(
                        new Dimension(atpFldTable.getRowHeight() *5, atpFldTable.getRowHeight() *10));
                  }
                }
              }

              {
                sumSortSplitPane = new JSplitPane();
                sumSortSplitPane.setOneTouchExpandable(true);
                // Sum and sort panels split the extra width evenly.
                sumSortSplitPane.setResizeWeight(0.5);
                atpFldSplitPane.setRightComponent(sumSortSplitPane);

                {
                  atpSumPanel = new JPanel();
                  atpSumPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SYS_ATP_SUM"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
                  atpSumPanel.setLayout(new BorderLayout());
                  sumSortSplitPane.setLeftComponent(atpSumPanel);

                  {
                    atpSumToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
                    atpSumPanel.add(atpSumToolBar, BorderLayout.NORTH);

                    {
                      newSumFieldButton = new JButton();
                      newSumFieldButton.setToolTipText(DataModel.getDefault().getCaption("NEW"));
                      newSumFieldButton.addActionListener(new NewSumFieldButtonActionListener());
                      newSumFieldButton.setIcon(
                          new ImageIcon(
                              getClass().getClassLoader().getResource(
                                  "com/jalratro/workbench/resources/buttons/add.png")));
                      atpSumToolBar.add(newSumFieldButton);
                    }

                    atpSumToolBar.addSeparator();

                    {
                      deleteSumFieldButton = new JButton();
                      deleteSumFieldButton.setToolTipText(DataModel.getDefault().getCaption("DELETE"));
                      deleteSumFieldButton.addActionListener(new DeleteSumFieldButtonActionListener());
                      deleteSumFieldButton.setIcon(
                          new ImageIcon(
                              getClass().getClassLoader().getResource(
                                  "com/jalratro/workbench/resources/buttons/delete.png")));
                      atpSumToolBar.add(deleteSumFieldButton);
                    }

                    atpSumToolBar.addSeparator();

                    {
                      moveUpSumFieldButton = new JButton();
                      moveUpSumFieldButton.setToolTipText(DataModel.getDefault().getCaption("MOVE_UP"));
                      moveUpSumFieldButton.addActionListener(new MoveUpSumFieldButtonActionListener());
                      moveUpSumFieldButton.setIcon(
                          new ImageIcon(
                              getClass().getClassLoader().getResource(
                                  "com/jalratro/workbench/resources/buttons/moveUp.png")));
                      atpSumToolBar.add(moveUpSumFieldButton);
                    }

                    {
                      moveDownSumFieldButton = new JButton();
                      moveDownSumFieldButton.setToolTipText(DataModel.getDefault().getCaption("MOVE_DOWN"));
                      moveDownSumFieldButton.addActionListener(new MoveDownSumFieldButtonActionListener());
                      moveDownSumFieldButton.setIcon(
                          new ImageIcon(
                              getClass().getClassLoader().getResource(
                                  "com/jalratro/workbench/resources/buttons/moveDown.png")));
                      atpSumToolBar.add(moveDownSumFieldButton);
                    }
                  }

                  {
                    atpSumTablePane = new TableScrollPane();
                    atpSumPanel.add(atpSumTablePane, BorderLayout.CENTER);

                    {
                      atpSumTable = new JdbTable();
                      atpSumTable.setDataSet(atpSumDataSet);
                      atpSumTablePane.setViewportView(atpSumTable);
                      // Five rows by three rows, matching the sort table pane below so the two
                      // sides of sumSortSplitPane start equal.
                      atpSumTablePane.setPreferredSize(
                          new Dimension(atpSumTable.getRowHeight() *5, atpSumTable.getRowHeight() *3));
                    }
                  }
                }

                {
                  atpSortPanel = new JPanel();
                  atpSortPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SYS_ATP_SORT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
                  atpSortPanel.setLayout(new BorderLayout());
                  sumSortSplitPane.setRightComponent(atpSortPanel);

                  {
                    atpSortToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
                    atpSortPanel.add(atpSortToolBar, BorderLayout.NORTH);

                    {
                      deleteSortFieldButton = new JButton();
                      deleteSortFieldButton.setToolTipText(DataModel.getDefault().getCaption("DELETE"));
                      deleteSortFieldButton.addActionListener(new DeleteSortFieldButtonActionListener());
                      deleteSortFieldButton.setIcon(
                          new ImageIcon(
                              getClass().getClassLoader().getResource(
                                  "com/jalratro/workbench/resources/buttons/delete.png")));
                      atpSortToolBar.add(deleteSortFieldButton);
                    }

                    atpSortToolBar.addSeparator();

                    {
                      moveUpSortFieldButton = new JButton();
                      moveUpSortFieldButton.setToolTipText(DataModel.getDefault().getCaption("MOVE_UP"));
                      moveUpSortFieldButton.addActionListener(new MoveUpSortFieldButtonActionListener());
                      moveUpSortFieldButton.setIcon(
                          new ImageIcon(
                              getClass().getClassLoader().getResource(
                                  "com/jalratro/workbench/resources/buttons/moveUp.png")));
                      atpSortToolBar.add(moveUpSortFieldButton);
                    }

                    {
                      moveDownSortFieldButton = new JButton();
                      moveDownSortFieldButton.setToolTipText(DataModel.getDefault().getCaption("MOVE_DOWN"));
                      moveDownSortFieldButton.addActionListener(new MoveDownSortFieldButtonActionListener());
                      moveDownSortFieldButton.setIcon(
                          new ImageIcon(
                              getClass().getClassLoader().getResource(
                                  "com/jalratro/workbench/resources/buttons/moveDown.png")));
                      atpSortToolBar.add(moveDownSortFieldButton);
                    }
                  }

                  {
                    atpSortTablePane = new TableScrollPane();
                    atpSortPanel.add(atpSortTablePane, BorderLayout.CENTER);

                    {
                      atpSortTable = new JdbTable();
                      atpSortTable.setDataSet(atpSortDataSet);
                      atpSortTablePane.setViewportView(atpSortTable);
                      atpSortTablePane.setPreferredSize(
                          new Dimension(atpSortTable.getRowHeight() *5, atpSortTable.getRowHeight() *3));
                    }
                  }
                }
              }
            }
          }

          {
            // The BND_TREE tab has both a condition-tree change listener and a property change
            // listener, while the COND_TREE tab below has only the change listener.
            atpBndTreePanel = new ConditionTreePanel();
            atpBndTreePanel.addChangeListener(
                new AtpBndTreePanelConditionTreeChangeListener());
            atpBndTreePanel.addPropertyChangeListener(
                new AtpBndTreePanelPropertyChangeListener());
            designTabbedPane.addTab(DataModel.getDefault().getCaption("SYS_ATP.BND_TREE"), null, atpBndTreePanel, null);
          }

          {
            atpCondTreePanel = new ConditionTreePanel();
            atpCondTreePanel.addChangeListener(
                new AtpCondTreePanelConditionTreeChangeListener());
            designTabbedPane.addTab(DataModel.getDefault().getCaption("SYS_ATP.COND_TREE"), null, atpCondTreePanel, null);
          }

          {
            basicInfoPanel = new JPanel();
            GridBagLayout basicInfoLayout = new GridBagLayout();
            // Content rows are at the odd indices 1 to 11, separated by 5-pixel spacer rows. The
            // grid y values of the components below must stay odd, apart from the filler in row
            // 12.
            basicInfoLayout.rowHeights = new int[]{5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
            // Same column plan as atpPanel: pairs in columns 1-2, 4-5 and 7-8 with 5-pixel spacers
            // between them.
            basicInfoLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
            basicInfoPanel.setLayout(basicInfoLayout);
            designTabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

            {
              privIdLabel = new JLabel();
              basicInfoPanel.add(privIdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
              privIdLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.PRIV_ID"));
            }

            {
              privIdPanel = new JPanel();
              privIdPanel.setLayout(new BorderLayout());
              basicInfoPanel.add(privIdPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));

              {
                privIdField = new JdbTextField();
                privIdField.setDataSet(atpDataSet);
                privIdField.setColumnName("PRIV_ID");
                privIdField.setColumns(15);
                privIdPanel.add(privIdField);
              }

              {
                // The find button sits at the east edge of privIdPanel, next to the PRIV_ID text
                // field, and is bound to the same PRIV_ID column. That column also has a custom
                // edit listener.
                privIdButton = new JdbButton();
                privIdButton.setDataSet(atpDataSet);
                privIdButton.setMargin(new Insets(0, 0, 0, 0));
                privIdButton.setIcon(
                    new ImageIcon(
                        getClass().getClassLoader().getResource(
                            "com/jalratro/workbench/resources/buttons/find.png")));
                privIdButton.setColumnName("PRIV_ID");
                privIdPanel.add(privIdButton, BorderLayout.EAST);
              }
            }

            {
              privNameLabel = new JLabel();
              basicInfoPanel.add(privNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
              privNameLabel.setText(DataModel.getDefault().getLabel("SYS_PRIVILEGE.PRIV_NAME"));
            }

            {
              privNameField = new JdbTextField();
              privNameField.setDataSet(atpDataSet);
              // PRIV_NAME has the SYS_PRIVILEGE model and is only displayed here; the user edits
              // PRIV_ID instead.
              privNameField.setEditable(false);
              privNameField.setColumnName("PRIV_NAME");
              basicInfoPanel.add(privNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
              privNameField.setColumns(15);
            }

            {
              atpMaxRowsLabel = new JLabel();
              atpMaxRowsLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.MAX_ROWS"));
              basicInfoPanel.add(atpMaxRowsLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              atpMaxRowsField = new JdbTextField();
              atpMaxRowsField.setDataSet(atpDataSet);
              atpMaxRowsField.setColumnName("MAX_ROWS");
              atpMaxRowsField.setColumns(5);
              basicInfoPanel.add(atpMaxRowsField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              keyFmlLabel = new JLabel();
              keyFmlLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.KEY_FML"));
              basicInfoPanel.add(keyFmlLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              keyFmlField = new JdbTextField();
              keyFmlField.setDataSet(atpDataSet);
              keyFmlField.setColumnName("KEY_FML");
              // gridwidth 7 spans columns 2 through 8, so the formula field runs across all three
              // pairs.
              basicInfoPanel.add(keyFmlField, new GridBagConstraints(2, 3, 7, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              valFmlLabel = new JLabel();
              valFmlLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.VAL_FML"));
              basicInfoPanel.add(valFmlLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              valFmlField = new JdbTextField();
              valFmlField.setDataSet(atpDataSet);
              valFmlField.setColumnName("VAL_FML");
              basicInfoPanel.add(valFmlField, new GridBagConstraints(2, 5, 7, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              tdKeyLabel = new JLabel();
              tdKeyLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.TD_KEY"));
              basicInfoPanel.add(tdKeyLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              tdKeyField = new JdbTextField();
              tdKeyField.setDataSet(atpDataSet);
              tdKeyField.setColumnName("TD_KEY");
              basicInfoPanel.add(tdKeyField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              tdCodeTblLabel = new JLabel();
              tdCodeTblLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.TD_CODE_TBL"));
              basicInfoPanel.add(tdCodeTblLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              tdCodeTblComboBox = new JdbComboBox();
              // Editable, so a value can be typed in addition to picking one of the PHRASE items.
              // It binds to TD_CODE_TBL directly, not to a description column.
              tdCodeTblComboBox.setEditable(true);
              tdCodeTblComboBox.setDataSet(atpDataSet);
              tdCodeTblComboBox.setColumnName("TD_CODE_TBL");
              tdCodeTblComboBox.setPrototypeDisplayValue("");
              basicInfoPanel.add(tdCodeTblComboBox, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              tdArgTypeLabel = new JLabel();
              tdArgTypeLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.TD_ARG_TYPE"));
              basicInfoPanel.add(tdArgTypeLabel, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              tdArgTypeComboBox = new JdbComboBox();
              tdArgTypeComboBox.setDataSet(atpDataSet);
              // Bound to the description column; the pick list writes the code into TD_ARG_TYPE.
              tdArgTypeComboBox.setColumnName("TD_ARG_TYPE_DESC");
              tdArgTypeComboBox.setPrototypeDisplayValue("");
              basicInfoPanel.add(tdArgTypeComboBox, new GridBagConstraints(8, 7, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              dfltTdLabel = new JLabel();
              dfltTdLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.DFLT_TD"));
              basicInfoPanel.add(dfltTdLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              dfltTdComboBox = new JdbComboBox();
              dfltTdComboBox.setDataSet(atpDataSet);
              // Bound to the description column; the pick list writes the code into DFLT_TD.
              dfltTdComboBox.setColumnName("DFLT_TD_DESC");
              basicInfoPanel.add(dfltTdComboBox, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              rptIdLabel = new JLabel();
              rptIdLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.RPT_ID"));
              basicInfoPanel.add(rptIdLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              rptIdField = new JdbTextField();
              rptIdField.setDataSet(atpDataSet);
              rptIdField.setColumnName("RPT_ID");
              // gridwidth 4 spans columns 5 through 8, the rest of the row.
              basicInfoPanel.add(rptIdField, new GridBagConstraints(5, 9, 4, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              dspModeLabel = new JLabel();
              dspModeLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.DSP_MODE"));
              basicInfoPanel.add(dspModeLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              dspModeComboBox = new JdbComboBox();
              dspModeComboBox.setDataSet(atpDataSet);
              // Bound to the description column; the pick list writes the code into DSP_MODE.
              dspModeComboBox.setColumnName("DSP_MODE_DESC");
              dspModeComboBox.setPrototypeDisplayValue("");
              basicInfoPanel.add(dspModeComboBox, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              dfltMdaIdLabel = new JLabel();
              dfltMdaIdLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.DFLT_MDA_ID"));
              basicInfoPanel.add(dfltMdaIdLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              dfltMdaIdField = new JdbTextField();
              dfltMdaIdField.setDataSet(atpDataSet);
              dfltMdaIdField.setColumnName("DFLT_MDA_ID");
              basicInfoPanel.add(dfltMdaIdField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              dfltChtIdLabel = new JLabel();
              dfltChtIdLabel.setText(DataModel.getDefault().getLabel("SYS_ATP.DFLT_CHT_ID"));
              basicInfoPanel.add(dfltChtIdLabel, new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              dfltChtIdField = new JdbTextField();
              dfltChtIdField.setDataSet(atpDataSet);
              dfltChtIdField.setColumnName("DFLT_CHT_ID");
              basicInfoPanel.add(dfltChtIdField, new GridBagConstraints(8, 11, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
            }

            {
              fillerPanel = new JPanel();
              fillerPanel.setLayout(new BorderLayout());
              // Only component with a nonzero weighty, placed in the last spacer row. It takes all
              // extra height, so the field rows stay packed at the top of the tab.
              basicInfoPanel.add(fillerPanel, new GridBagConstraints(1, 12, 1, 1, 0.0, 1.0,
                  GridBagConstraints.CENTER, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
            }
          }

          {
            remarksPanel = new JPanel();
            remarksPanel.setLayout(new BorderLayout());
            designTabbedPane.addTab(DataModel.getDefault().getCaption("SYS_ATP.REMARKS"), null, remarksPanel, null);

            {
              remarksScrollPane = new JScrollPane();
              remarksPanel.add(remarksScrollPane);

              {
                remarksTextArea = new JdbTextArea();
                // Bound to REMARKS of the same atpDataSet row, inside a scroll pane so that long
                // text scrolls.
                remarksTextArea.setDataSet(atpDataSet);
                remarksTextArea.setColumnName("REMARKS");
                remarksScrollPane.setViewportView(remarksTextArea);
              }
            }
          }
        }
      }
    }
  }
}
