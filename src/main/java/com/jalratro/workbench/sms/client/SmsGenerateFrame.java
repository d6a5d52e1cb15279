/*
 * Lets a user compose one SMS per selected row of a caller-supplied dataset and send the messages
 * through a remote Sms component. The static send method stores the dataset, the name of the
 * column holding phone numbers and an optional phrase-source suffix, then shows the frame. On
 * first open a shared VisibleWireWorker checks the SMS_SEND privilege and loads phrase and
 * template lists in the background. Its hook, applyRecordSets, then fills the UI and selects every
 * row. In template mode, {COLUMN} placeholders are filled per row. Sending first runs prepareSend
 * to build parallel receiver and content lists, then posts one delta per receiver on the same
 * worker and reports success and failure counts.
 */
package com.jalratro.workbench.sms.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.SymbolParser;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysPhraseHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.sms.intf.Sms;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.text.Caret;

public class SmsGenerateFrame extends FunctionFrame {

  /**
   * Builds the components and packs; the dataset from send is assigned only after construction, so
   * until then the table shows the empty listDataSet created in initComponents.
   */
  public SmsGenerateFrame() {
    // $JDE-BEGIN$
    this.initComponents();
    this.pack();
    // $JDE-END$
  }

  /**
   * Makes the background loading in internalFrameOpened run once; only the loading hook clears it,
   * so a failed load leaves it true.
   */
  private boolean firstOpen = true;
  /**
   * Written by loadRecordSets on the worker thread and read by applyRecordSets in the hook; false
   * makes the frame close itself.
   */
  private boolean hasPermission = false;

  /**
   * Parallel to contents: entry i of each belongs to the i-th selected table row; both are rebuilt
   * by prepareSend and read by the send worker.
   */
  private ArrayList<String> receivers = new ArrayList<String>();
  private ArrayList<String> contents = new ArrayList<String>();
  /**
   * Counts placeholder insertions during the current drag so a drag inserts at most one; a mouse
   * release resets it.
   */
  private int dragSelectCount = 0;
  /**
   * One worker serves both loading and sending, so each use installs its own worker, hook and
   * corrector and the hooks clear them.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();

  private StorageDataSet listDataSet;
  private StorageDataSet sendDataSet;
  /**
   * Name of the listDataSet column read as the receiver phone number.
   */
  private String contentField;
  /**
   * Optional; when non-empty, phrase and template lists named with a "$" plus this suffix are
   * appended to the base lists.
   */
  private String sourceSuffix;
  private RecordSet phraseRecords;
  private RecordSet templetRecords;

  // 加载记录集
  private Object loadRecordSets() {
    VariantHolder privilege = new VariantHolder();
    this.hasPermission = SysUserPaHelper.validate(null, "SMS_SEND", Global.UNKNOWN_ID, privilege);

    RecordSet[] resultRecordSets = new RecordSet[2];
    resultRecordSets[0] = SysPhraseHelper.getRecordSet("SMS_PHRASE");
    resultRecordSets[1] = SysPhraseHelper.getRecordSet("SMS_TEMPLET");
    if (this.sourceSuffix != null && this.sourceSuffix.length() > 0) {
      try {
        RecordSetHelper.appendFromRecordSet(resultRecordSets[0], SysPhraseHelper.getRecordSet("SMS_PHRASE$"
            + this.sourceSuffix));
        RecordSetHelper.appendFromRecordSet(resultRecordSets[1], SysPhraseHelper.getRecordSet("SMS_TEMPLET$"
            + this.sourceSuffix));
      } catch (InterruptedException e) {
        // nothing to do
      }
    }
    return resultRecordSets;
  }

  // 应用记录集
  private void applyRecordSets(Object resultObject) {
    if (!this.hasPermission) {
      this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
      return;
    }
    RecordSet[] recordSets = (RecordSet[]) resultObject;
    this.phraseRecords = recordSets[0];
    this.templetRecords = recordSets[1];
    // Selecting the template radio fires TempletModeRadioItemListener, which reads templetRecords
    // to fill the combo, so both record fields must be set before this line.
    this.templetRadio.setSelected(true);
    this.rowCountValue.setText(this.listDataSet.rowCount() + "");
    // Rebinds the table from the empty dataset bound in initComponents to the one assigned by
    // send.
    this.listTable.setDataSet(this.listDataSet);
    // Starts with every row selected, so a send goes to all rows unless the user narrows the
    // selection.
    this.selectAllButton.doClick();
  }

  // 准备发送的内容
  private boolean prepareSend() {
    this.receivers.clear();
    this.contents.clear();

    String contentText = this.contentArea.getText();
    if (contentText.length() == 0) {
      JOptionPane.showMessageDialog(SmsGenerateFrame.this, MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_FIELD_IS_REQUIRED"), new Object[] { DataModel.getDefault().getCaption("SMS_LOG.CONTENT") }),
          this.title, JOptionPane.ERROR_MESSAGE);
      return false;
    }

    // Scans the text for tokens between '{' and '}'; the text returned by getNet for each token is
    // used as a column name of listDataSet.
    SymbolParser parser = new SymbolParser(contentText, '{', '}');
    // 模板，检查每个参数是否为接收者数据集中的列
    if (this.templetRadio.isSelected()) {
      // Validates every placeholder before anything is built, so one unknown column rejects the
      // whole send.
      while (parser.find()) {
        String netValue = parser.getNet();
        // A null result from hasColumn means the dataset has no column of that name.
        if (this.listDataSet.hasColumn(netValue) == null) {
          JOptionPane.showMessageDialog(SmsGenerateFrame.this, MessageFormat.format(SmsGenerateFrame.resources
              .getString("MSG_TEMPLET_PARAMETER_NOT_FOUND_IN_RECEIVER_DATASET"), new Object[] { netValue }),
              getTitle(), JOptionPane.ERROR_MESSAGE);
          return false;
        }
      }
    }

    // 确保有一行特别选择该行
    if (this.listTable.getSelectedRowCount() == 0) {
      if (this.listDataSet.getRowCount() > 0) {
        this.listDataSet.goToRow(this.listDataSet.getRow());
      }
    }
    // Selected table rows are used directly as dataset row numbers for both the number column and
    // the placeholder columns.
    int[] rows = this.listTable.getSelectedRows();
    Variant variant = new Variant();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < rows.length; i++) {
      // 接收者准备
      this.listDataSet.getVariant(this.contentField, rows[i], variant);
      // The number is trimmed; an empty number is still added here so indexes stay aligned, and
      // the send worker skips it.
      String tonum = variant.getString().trim();
      this.receivers.add(tonum);

      // Example: text "Dear {NAME}, owe {AMT}" with NAME=Li and AMT=5 gives "Dear Li, owe 5"; a
      // null AMT gives "Dear Li, owe ".
      if (this.templetRadio.isSelected()) { // 模板处理每个手机号码
        // The parser was consumed by the validation loop or by the previous row, so it is
        // rescanned from the start for each row.
        parser.reset();
        int startIndex = 0;
        sb.setLength(0);
        while (parser.find()) {
          // Copies the literal text between the previous token's end and this token's start.
          sb.append(contentText.substring(startIndex, parser.getBeginIndex()));

          this.listDataSet.getVariant(parser.getNet(), rows[i], variant);
          if (!variant.isNull()) {
            sb.append(variant.getAsObject().toString());
          }
          startIndex = parser.getEndIndex();
        }
        // Appends the text after the last token, or the whole text when there are no tokens.
        sb.append(contentText.substring(startIndex));
        this.contents.add(sb.toString());
      } else {
        // Phrase mode sends the text unchanged to every receiver; braces are not substituted.
        this.contents.add(contentText);
      }

    }
    return true;
  }

  // 初始化组件
  private void initComponents() {
    // $JDE-BEGIN$
    this.listDataSet = new StorageDataSet();
    // Scratch dataset with SMS_LOG columns: the send worker inserts one row per receiver, turns it
    // into a delta and then resets it.
    this.sendDataSet = new StorageDataSet();
    Column UNIT_ID = new Column();
    UNIT_ID.setModel("SMS_LOG.UNIT_ID"); // 批次标识
    Column SMS_ID = new Column();
    SMS_ID.setModel("SMS_LOG.SMS_ID"); // 短信标识
    Column SNDR_ID = new Column();
    SNDR_ID.setModel("SMS_LOG.SNDR_ID"); // 发送账号
    Column TO_NUM = new Column();
    TO_NUM.setModel("SMS_LOG.TO_NUM"); // 接收号码
    Column CONTENT = new Column();
    CONTENT.setModel("SMS_LOG.CONTENT"); // 短信内容
    Column OP_TIME = new Column();
    OP_TIME.setModel("SMS_UNIT_SA.OP_TIME"); // 操作时间
    // 发送完成
    Column SENT = new Column();
    SENT.setModel("SMS_LOG.SENT");
    // 发送时间
    Column SENT_TIME = new Column();
    SENT_TIME.setModel("SMS_LOG.SENT_TIME");
    // A visibility of 0 hides the column; the same convention decides which columns count as
    // visible in SelectColumnButtonAction.
    SENT_TIME.setVisible(0);
    // 成功接收者序号
    Column SUCCESS_NUM = new Column();
    SUCCESS_NUM.setModel("SMS_LOG.SUCCESS_NUM");
    // 成功接收者数量
    Column SUCCESS_CNT = new Column();
    SUCCESS_CNT.setModel("SMS_LOG.SUCCESS_CNT");
    // 失败接收者序号
    Column FAILED_NUM = new Column();
    FAILED_NUM.setModel("SMS_LOG.FAILED_NUM");
    // 失败接收者数量
    Column FAILED_CNT = new Column();
    FAILED_CNT.setModel("SMS_LOG.FAILED_CNT");
    this.sendDataSet.setColumns(new Column[] { UNIT_ID, SMS_ID, SNDR_ID, TO_NUM, CONTENT, OP_TIME, SENT, SENT_TIME,
        SUCCESS_NUM, SUCCESS_CNT, FAILED_NUM, FAILED_CNT });

    // Opened once here, because the send worker inserts and posts rows without opening it.
    this.sendDataSet.open();

    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setClosable(true);
    // Closing is handled only by ThisInternalFrameListener.internalFrameClosing, which interrupts
    // the worker before disposing; every close path fires INTERNAL_FRAME_CLOSING.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new ThisInternalFrameListener());

    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("GENERATOR_OF"), new Object[] { DataModel
        .getDefault().getCaption("SMS") }));

    this.mainToolBar = new JToolBar();
    this.getContentPane().add(this.mainToolBar, java.awt.BorderLayout.NORTH);

    this.closeButton = new JButton();
    this.closeButton.setAction(this.closeAction);
    // Text is blanked after setAction so the button shows only the action's icon;
    // SHORT_DESCRIPTION still supplies the tooltip.
    this.closeButton.setText("");
    this.mainToolBar.add(this.closeButton);

    this.mainToolBar.addSeparator();

    this.selectAllButton = new JButton();
    this.selectAllButton.setAction(this.selectAllAction);
    this.selectAllButton.setText("");
    this.mainToolBar.add(this.selectAllButton);

    this.mainToolBar.addSeparator();

    this.sendButton = new JButton();
    this.sendButton.setAction(this.sendAction);
    this.sendButton.setText("");
    this.mainToolBar.add(this.sendButton);

    this.southPanel = new JPanel();
    this.southPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.southPanel, java.awt.BorderLayout.SOUTH);

    this.southCenterPanel = new JPanel();
    this.southCenterPanel.setLayout(new BorderLayout());
    this.southPanel.add(this.southCenterPanel);

    this.countPanel = new JPanel();
    GridBagLayout countPanelLayout = new GridBagLayout();
    // Row heights of 5, 0 and 5 put 5-pixel gaps above and below row 1, where both count labels
    // sit; the last column width of 5 adds a right margin.
    countPanelLayout.rowHeights = new int[] { 5, 0, 5 };
    countPanelLayout.columnWidths = new int[] { 0, 0, 5 };
    this.countPanel.setLayout(countPanelLayout);
    this.southPanel.add(this.countPanel, java.awt.BorderLayout.EAST);

    this.rowCountLabel = new JLabel();
    this.rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    this.countPanel.add(this.rowCountLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.rowCountValue = new JLabel();
    this.countPanel.add(this.rowCountValue, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.splitPane = new JSplitPane();
    this.splitPane.setOneTouchExpandable(true);
    this.getContentPane().add(this.splitPane);

    this.leftPanel = new JPanel();
    this.leftPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    this.leftPanel.setLayout(new BorderLayout());
    this.splitPane.setLeftComponent(this.leftPanel);

    this.selectToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.leftPanel.add(this.selectToolBar, java.awt.BorderLayout.NORTH);

    this.selectColumnButton = new JButton();
    this.selectColumnButton.setAction(this.selectColumnAction);
    this.selectColumnButton.setText("");
    this.selectToolBar.add(this.selectColumnButton);

    this.listScrollPane = new TableScrollPane();
    this.leftPanel.add(this.listScrollPane, java.awt.BorderLayout.CENTER);

    this.listTable = new JdbTable();
    this.listTable.setName("listTable");
    this.listTable.setDataSet(this.listDataSet);
    this.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    this.listTable.addMouseMotionListener(new ListTableMouseMotionListener());
    this.listTable.addMouseListener(new ListTableMouseListener());
    this.listTable.setEditable(false);
    this.listScrollPane.setViewportView(this.listTable);
    // Preferred size is 10 row heights wide and 20 tall; with a 16-pixel row height that is 160 by
    // 320 pixels.
    this.listScrollPane.setPreferredSize(new java.awt.Dimension(this.listTable.getRowHeight() * 10, this.listTable
        .getRowHeight() * 20));

    this.rightPanel = new JPanel();
    this.rightPanel.setLayout(new java.awt.BorderLayout());
    this.splitPane.setRightComponent(this.rightPanel);

    this.modePanel = new JPanel();
    this.modePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    this.modePanel.setLayout(new GridBagLayout());
    this.rightPanel.add(this.modePanel, java.awt.BorderLayout.NORTH);

    this.phraseRadio = new JRadioButton();
    this.phraseRadio.addItemListener(new PhraseModeRadioItemListener());
    // Both radios share modeGroup, so selecting one deselects the other; the DESELECTED events are
    // ignored by both listeners.
    this.modeGroup.add(this.phraseRadio);
    this.phraseRadio.setText(DataModel.getDefault().getCaption("SYS_PHRASE"));
    this.modePanel.add(this.phraseRadio, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.templetRadio = new JRadioButton();
    this.templetRadio.addItemListener(new TempletModeRadioItemListener());
    this.modeGroup.add(this.templetRadio);
    this.templetRadio.setText(DataModel.getDefault().getCaption("TEMPLET"));
    this.modePanel.add(this.templetRadio, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.editorPanel = new JPanel();
    GridBagLayout editorPanelLayout = new GridBagLayout();
    // Columns 0 and 3 and rows 0, 3 and 5 are 5-pixel margins; the content area spans rows 1 and 2
    // of column 2, and the combo sits in row 4.
    editorPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    editorPanelLayout.rowHeights = new int[] { 5, 0, 0, 5, 0, 5 };
    this.editorPanel.setLayout(editorPanelLayout);
    this.rightPanel.add(this.editorPanel, java.awt.BorderLayout.CENTER);

    this.contentScrollPane = new JScrollPane();
    this.editorPanel.add(this.contentScrollPane, new GridBagConstraints(2, 1, 1, 2, 0, 1, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.contentArea = new JdbTextArea();
    this.contentScrollPane.setViewportView(this.contentArea);
    // Size is scaled by the tab size, 50 by 40 of it; with a tab size of 8 that is 400 by 320
    // pixels.
    this.contentScrollPane.setPreferredSize(new java.awt.Dimension(this.contentArea.getTabSize() * 50,
        this.contentArea.getTabSize() * 40));

    this.contentLabel = new JLabel();
    this.contentLabel.setText(DataModel.getDefault().getLabel("CONTENT"));
    this.editorPanel.add(this.contentLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.modeLabel = new JLabel();
    this.modeLabel.setText(DataModel.getDefault().getLabel("TEMPLET"));
    this.editorPanel.add(this.modeLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.phraseCombo = new JComboBox<String>();
    // Editable so a user can type an entry; choosing an item copies it into the content area
    // through StyleComboBoxItemListener.
    this.phraseCombo.setEditable(true);
    this.phraseCombo.addItemListener(new StyleComboBoxItemListener());
    this.editorPanel.add(this.phraseCombo, new GridBagConstraints(2, 4, 1, 1, 1, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // $JDE-END$
  }

  // 发送
  public static void send(com.borland.dx.dataset.DataSet dataSet, String contentField, String sourceSuffix) {
    SmsGenerateFrame frame = new SmsGenerateFrame();
    frame.listDataSet = (StorageDataSet) dataSet;
    frame.contentField = contentField;
    frame.sourceSuffix = sourceSuffix;

    Workbench.workArea.add(frame);
    frame.show();
  }

  /**
   * Same as the three-argument send with no phrase-source suffix.
   */
  public static void send(com.borland.dx.dataset.DataSet dataSet, String contentField) {
    send(dataSet, contentField, null);
  }

  /**
   * Bundle named after the package of SmsSendFrame with ".Res" appended; it supplies the MSG_ keys
   * used in this frame.
   */
  private static ResourceBundle resources = ResourceBundle.getBundle(SmsSendFrame.class.getPackage().getName()
      + ".Res"); //$NON-NLS-1$

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameOpened(InternalFrameEvent iFrameEvent) {
      // Later opens are ignored; loading is installed and started only while firstOpen is true.
      if (!SmsGenerateFrame.this.firstOpen) {
        return;
      }
      SmsGenerateFrame.this.worker.attachDesktop(SmsGenerateFrame.this.getTitle(), 3,
          SmsGenerateFrame.this.southCenterPanel, new Component[] {
          SmsGenerateFrame.this.mainToolBar, SmsGenerateFrame.this.leftPanel, SmsGenerateFrame.this.rightPanel });
      // The worker body runs loadRecordSets off the event thread.
      SmsGenerateFrame.this.worker.setWorker(new WireWorker.Worker() {
        @Override
        public Object work() throws Throwable {
          return SmsGenerateFrame.this.loadRecordSets();
        }
      });
      SmsGenerateFrame.this.worker.setHook(new WireWorker.Hook() {
        @Override
        public void hook(Object result) {

          // Clears all loading callbacks first, so a later worker start for sending cannot call
          // them.
          SmsGenerateFrame.this.worker.setHook(null);
          SmsGenerateFrame.this.worker.setCorrector(null);
          SmsGenerateFrame.this.worker.setResumer(null);
          SmsGenerateFrame.this.firstOpen = false;

          // An exception from applyRecordSets is shown in a dialog and then the frame closes.
          boolean success = true;
          try {
            SmsGenerateFrame.this.applyRecordSets(result);
          } catch (Exception e) {
            success = false;
            JOptionPane.showMessageDialog(SmsGenerateFrame.this, ExceptionFormat.format(e),
                SmsGenerateFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
          }
          if (!success) {
            SmsGenerateFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        }
      });
      // A failed load clears the callbacks and closes the frame; firstOpen stays true.
      SmsGenerateFrame.this.worker.setCorrector(new WireWorker.Corrector() {
        @Override
        public void correct(Throwable throwable) {
          SmsGenerateFrame.this.worker.setHook(null);
          SmsGenerateFrame.this.worker.setCorrector(null);
          SmsGenerateFrame.this.worker.setResumer(null);
          SmsGenerateFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      // The resumer also clears the callbacks and closes the frame.
      SmsGenerateFrame.this.worker.setResumer(new WireWorker.Resumer() {
        @Override
        public void resume() {
          SmsGenerateFrame.this.worker.setHook(null);
          SmsGenerateFrame.this.worker.setCorrector(null);
          SmsGenerateFrame.this.worker.setResumer(null);
          SmsGenerateFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      SmsGenerateFrame.this.worker.start();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent iFrameEvent) {
      // Interrupts any running load or send before the frame is disposed.
      SmsGenerateFrame.this.worker.interrupt();
      SmsGenerateFrame.this.dispose();
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent iFrameEvent) {
      // Disposes the toolbar's top-level ancestor when it is a Window; other ancestors are left
      // alone.
      Container tla = SmsGenerateFrame.this.mainToolBar.getTopLevelAncestor();
      if (tla instanceof Window) {
        ((Window) tla).dispose();
      }
    }
  }

  /**
   * Initialized at declaration so initComponents can hand it to closeButton.
   */
  private CloseAction closeAction = new CloseAction();

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!java.beans.Beans.isDesignTime()) {
        this.putValue(javax.swing.Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));
      }
      this.putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    /**
     * Closes through the same closing event as the title-bar button, so the worker is interrupted
     * first.
     */
    public void actionPerformed(ActionEvent event) {
      SmsGenerateFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private ButtonGroup modeGroup = new ButtonGroup();

  /**
   * Phrase mode: clears the text, fills the combo from phraseRecords and disables placeholder
   * insertion, because phrase text is not substituted.
   */
  private class PhraseModeRadioItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent itemEvent) {
      if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
        SmsGenerateFrame.this.contentArea.setText("");
        SmsGenerateFrame.this.modeLabel.setText(DataModel.getDefault().getLabel("SYS_PHRASE"));

        Vector<String> v = new Vector<String>();
        // The blank first entry gives the combo a choice that empties the content area.
        v.add(new String(""));
        for (int i = 0; i < SmsGenerateFrame.this.phraseRecords.recordCount(); i++) {
          v.add(new String(SmsGenerateFrame.this.phraseRecords.getRecord(i).getField("PHRASE").getString()));
        }
        SmsGenerateFrame.this.phraseCombo.setModel(new DefaultComboBoxModel<String>(v));

        SmsGenerateFrame.this.selectColumnButton.setEnabled(false);
        SmsGenerateFrame.this.selectColumnAction.setEnabled(false);
        SmsGenerateFrame.this.listTable.addMouseMotionListener(null);
        SmsGenerateFrame.this.listTable.addMouseListener(null);
      }
    }
  }

  /**
   * Template mode: clears the text, fills the combo from templetRecords, enables placeholder
   * insertion and attaches new drag and release listeners to the table.
   */
  private class TempletModeRadioItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent itemEvent) {
      if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
        SmsGenerateFrame.this.contentArea.setText("");
        SmsGenerateFrame.this.modeLabel.setText(DataModel.getDefault().getLabel("TEMPLET"));

        Vector<String> v = new Vector<String>();
        v.add(new String(""));
        for (int i = 0; i < SmsGenerateFrame.this.templetRecords.recordCount(); i++) {
          v.add(new String(SmsGenerateFrame.this.templetRecords.getRecord(i).getField("PHRASE").getString()));
        }
        SmsGenerateFrame.this.phraseCombo.setModel(new DefaultComboBoxModel<String>(v));

        SmsGenerateFrame.this.selectColumnButton.setEnabled(true);
        SmsGenerateFrame.this.selectColumnAction.setEnabled(true);
        SmsGenerateFrame.this.listTable.addMouseMotionListener(new ListTableMouseMotionListener());
        SmsGenerateFrame.this.listTable.addMouseListener(new ListTableMouseListener());
      }
    }
  }

  private class ListTableMouseListener extends MouseAdapter {
    @Override
    public void mouseReleased(MouseEvent mouseEvent) {
      // Allows the next drag to insert a placeholder again.
      SmsGenerateFrame.this.dragSelectCount = 0;
    }
  }

  /**
   * During a table drag, clicks the select-column button once when the pointer is strictly inside
   * the content area's screen rectangle.
   */
  private class ListTableMouseMotionListener extends MouseMotionAdapter {
    @Override
    public void mouseDragged(MouseEvent mouseEvent) {
      if (SmsGenerateFrame.this.dragSelectCount > 0) {
        return;
      }
      // Only the width and height of the bounds are used; the screen origin comes from
      // getLocationOnScreen. Example: an area at screen (100,200) sized 300 by 150 accepts pointer
      // (250,260) but not (100,260).
      Rectangle rc = SmsGenerateFrame.this.contentArea.getBounds();
      Point tableLo = SmsGenerateFrame.this.contentArea.getLocationOnScreen();
      PointerInfo pointerInfo = MouseInfo.getPointerInfo();
      Point point = pointerInfo.getLocation();

      if (point.x > tableLo.x && point.x < tableLo.x + rc.width && point.y > tableLo.y
          && point.y < tableLo.y + rc.height) {
        SmsGenerateFrame.this.selectColumnButton.doClick();
        SmsGenerateFrame.this.dragSelectCount++;
      }
    }
  }

  private class SelectColumnButtonAction extends AbstractAction {
    public SelectColumnButtonAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
      if (!java.beans.Beans.isDesignTime()) {
        this.putValue(javax.swing.Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/select.png")));
      }
      this.putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT"));
    }

    public void actionPerformed(ActionEvent event) {
      if (SmsGenerateFrame.this.listTable.getRowCount() > 0) {
        // Maps view column c to the c-th dataset column whose visibility is non-zero. Example:
        // with A visible, B at 0 and C visible, view column 1 gives C and inserts "{C}".
        int c = SmsGenerateFrame.this.listTable.getSelectedColumn();
        Column[] columns = SmsGenerateFrame.this.listDataSet.getColumns();
        Vector<Column> vector = new Vector<Column>();
        for (int i = 0; i < columns.length; i++) {
          if (columns[i].getVisible() != 0) {
            vector.add(columns[i]);
          }
        }
        String text = "{" + vector.get(c).getColumnName() + "}";
        Caret caret = SmsGenerateFrame.this.contentArea.getCaret();
        // Inserts at the caret, leaving the rest of the text intact.
        SmsGenerateFrame.this.contentArea.insert(text, caret.getDot());
      }
    }
  }

  private class StyleComboBoxItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent itemEvent) {
      if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
        // Replaces the whole content with the chosen phrase or template; the blank entry empties
        // it.
        SmsGenerateFrame.this.contentArea.setText(SmsGenerateFrame.this.phraseCombo.getSelectedItem().toString());
      }
    }
  }

  private class SelectAllAction extends AbstractAction {
    public SelectAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
      if (!java.beans.Beans.isDesignTime()) {
        this.putValue(javax.swing.Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/selectAll.png")));
      }
      this.putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT_ALL"));
    }

    public void actionPerformed(ActionEvent evt) {
      // Also reached through doClick from applyRecordSets after loading.
      SmsGenerateFrame.this.listTable.selectAll();
    }
  }

  private class SendAction extends AbstractAction {
    SendAction() {
      super(DataModel.getDefault().getCaption("SEND"), null);
      if (!java.beans.Beans.isDesignTime()) {
        this.putValue(javax.swing.Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/send.png")));
      }
      this.putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SEND"));
    }

    public void actionPerformed(ActionEvent event) {
      // Nothing is started unless prepareSend built the receiver and content lists.
      if (!SmsGenerateFrame.this.prepareSend()) {
        return;
      }

      // Shared by the worker thread and the corrector: holds the index of the receiver being sent,
      // so a failure can be traced back to its row.
      final VariantHolder indexHolder = new VariantHolder();

      SmsGenerateFrame.this.worker.setWorker(new WireWorker.Worker() {
        @Override
        public Object work() throws Throwable {
          // A new stub is made for each send run from the default consumer's session.
          RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
          Sms smsComponent = (Sms) proxy.newStub(Sms.class);

          VariantHolder unitId = new VariantHolder();
          VariantHolder delayed = new VariantHolder();
          delayed.value = new TransientRecordSet();
          VariantHolder aFailedNum = new VariantHolder();

          VariantHolder index = indexHolder;
          // One slot per receiver; slots for skipped empty numbers stay null, and the hook relies
          // on that.
          Object[] resultRecordSets = new Object[SmsGenerateFrame.this.receivers.size()];
          for (int i = 0; i < SmsGenerateFrame.this.receivers.size(); i++) {
            String tonum = SmsGenerateFrame.this.receivers.get(i);
            if (tonum.length() == 0) {
              continue;
            }
            // Recorded before the remote call, so on failure it names the receiver that failed.
            index.value = i;
            SmsGenerateFrame.this.worker.stepInto(MessageFormat.format(resources
                .getString("MSG_SENDING_SMS_TO_NUMBER"), new Object[] { tonum }));

            // Each receiver gets its own row: insert, fill, post, then save as a delta; reset is
            // called only after the delta has been taken.
            SmsGenerateFrame.this.sendDataSet.insertRow(false);
            SmsGenerateFrame.this.sendDataSet.setString("TO_NUM", tonum);
            SmsGenerateFrame.this.sendDataSet.setString("CONTENT", SmsGenerateFrame.this.contents.get(i));
            SmsGenerateFrame.this.sendDataSet.setString("SENT", "T");
            SmsGenerateFrame.this.sendDataSet.post();

            DeltaRecordSet deltaRecordSet = new DeltaRecordSet();
            DataSetHelper.saveToDeltaRecordSet(SmsGenerateFrame.this.sendDataSet, deltaRecordSet, false, false);
            SmsGenerateFrame.this.sendDataSet.reset();

            // A false result throws with the text from aFailedNum, which stops the loop for all
            // remaining receivers and hands control to the corrector.
            if (!smsComponent.add(null, deltaRecordSet, unitId, delayed, aFailedNum)) {
              throw new RemoteException((String) aFailedNum.value);
            }
            // The value left in delayed after add is kept as this receiver's result record set.
            resultRecordSets[i] = delayed.value;
          }
          return resultRecordSets;
        }
      });
      SmsGenerateFrame.this.worker.setHook(new WireWorker.Hook() {
        // Counts each non-null result as failed when FAILED_NUM in its first record is non-empty,
        // otherwise as succeeded. Example: 5 receivers, one empty number and one filled FAILED_NUM
        // give 3 succeeded and 1 failed.
        public void hook(Object result) {
          SmsGenerateFrame.this.worker.setHook(null);
          SmsGenerateFrame.this.worker.setCorrector(null);

          Object[] recordSets = (Object[]) result;
          int successCount = 0;
          int failedCount = 0;

          for (int i = 0; i < recordSets.length; i++) {
            // 空号码未发送，没有结果
            if (recordSets[i] == null) {
              continue;
            }
            if (((RecordSet) recordSets[i]).getRecord(0).getField("FAILED_NUM").getString().length() > 0) {
              failedCount++;
            } else {
              successCount++;
            }
          }
          JOptionPane.showMessageDialog(SmsGenerateFrame.this, MessageFormat.format(resources
              .getString("MSG_SMS_SENT"), new Object[] { successCount, failedCount }), SmsGenerateFrame.this.title,
              JOptionPane.INFORMATION_MESSAGE);
        }
      });
      SmsGenerateFrame.this.worker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable throwable) {
          SmsGenerateFrame.this.worker.setHook(null);
          SmsGenerateFrame.this.worker.setCorrector(null);

          // Receiver i came from the i-th selected row in prepareSend, so rows[index] is the
          // failing row; the bounds check covers a selection that has changed since sending began.
          if (indexHolder.value != null) {
            int index = (Integer) indexHolder.value;
            int[] rows = SmsGenerateFrame.this.listTable.getSelectedRows();
            if (index >= 0 && index < rows.length) {
              SmsGenerateFrame.this.listDataSet.goToRow(rows[index]);
            }
          }
        }
      });
      SmsGenerateFrame.this.worker.start();

    }
  }

  /**
   * All of these components are created and wired in initComponents.
   */
  private JButton closeButton;
  private JToolBar mainToolBar;
  private JButton sendButton;
  private JButton selectAllButton;
  private JPanel southPanel;
  private JScrollPane contentScrollPane;
  private JdbTextArea contentArea;
  private JRadioButton phraseRadio;
  private JRadioButton templetRadio;
  private JPanel rightPanel;
  private JPanel editorPanel;
  private JPanel modePanel;
  private JLabel contentLabel;
  private JLabel modeLabel;
  private JPanel southCenterPanel;
  private JPanel countPanel;
  private JLabel rowCountLabel;
  private JLabel rowCountValue;
  private JComboBox phraseCombo;
  private JSplitPane splitPane;
  private JPanel leftPanel;
  private TableScrollPane listScrollPane;
  private JdbTable listTable;
  private JToolBar selectToolBar;
  private JButton selectColumnButton;

  /**
   * These actions are built before the constructor body runs, so initComponents can attach them to
   * their buttons, and the template listener can enable selectColumnAction.
   */
  private SelectColumnButtonAction selectColumnAction = new SelectColumnButtonAction();

  private SelectAllAction selectAllAction = new SelectAllAction();

  private SendAction sendAction = new SendAction();

}
