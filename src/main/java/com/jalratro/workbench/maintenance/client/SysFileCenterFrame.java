/*
 * Shows the files a remote SysFile service holds, lets the user queue downloads and uploads, and
 * then runs those queues against the server. Three in-memory StorageDataSets hold the remote file
 * list, the download queue and the upload queue. Toolbar actions edit the two queues directly.
 * Listing, running and deleting are handed to one shared VisibleWireWorker: its Worker makes the
 * remote calls, and its Hook and Cleaner update the screen once the Worker has run. The
 * global/private radio pair picks the file scope that every remote call addresses.
 * updateActionStates enables or disables actions from the dataset contents, that scope, and the
 * permissions loaded when the frame first opens.
 */
package com.jalratro.workbench.maintenance.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteInputStream;
import com.jalratro.econnect.util.LaunchDirectory;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.maintenance.intf.SysFile;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.FileConvertUtilities;
import com.jalratro.workbench.util.PathUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Settings and permissions are loaded only from internalFrameOpened, so the static directory
 * fields and the permission flags keep their defaults until the frame has been opened as an
 * internal frame.
 */
public class SysFileCenterFrame extends FunctionFrame {
  //--------------------------------------------------------------------------
  /** Resource bundle */
  private static ResourceBundle resourceBundle;

  static {
    String className = SysFileCenterFrame.class.getName();

    // The bundle name is this class's package plus ".Res". For example,
    // "com.jalratro.workbench.maintenance.client.SysFileCenterFrame" gives
    // "com.jalratro.workbench.maintenance.client.Res". Its keys supply the progress and error
    // messages used by the worker code.
    resourceBundle = ResourceBundle
        .getBundle(className.substring(0, className.lastIndexOf('.'))
        + ".Res");
  }

  //--------------------------------------------------------------------------
  private CloseAction closeAction = new CloseAction();
  /**
   * Field initializers run before the constructor body, so every action exists before buildUi
   * binds it to a button. Enabling or disabling an action greys out its button, and the
   * double-click listeners check the button's enabled state.
   */
  private RefreshAction refreshAction = new RefreshAction();
  private ExecuteAction executeAction = new ExecuteAction();
  private DeleteFileAction deleteFileAction = new DeleteFileAction();
  private AddDownloadTaskAction addDownloadTaskAction = new AddDownloadTaskAction();
  private DeleteDownloadTaskAction deleteDownloadTaskAction = new DeleteDownloadTaskAction();
  private ClearDownloadTaskAction clearDownloadTaskAction = new ClearDownloadTaskAction();
  private DownloadDirectoryAction downloadDirectoryAction = new DownloadDirectoryAction();
  private AddUploadTaskAction addUploadTaskAction = new AddUploadTaskAction();
  private DeleteUpoadTaskAction deleteUploadTaskAction = new DeleteUpoadTaskAction();
  private ClearUploadTaskAction clearUploadTaskAction = new ClearUploadTaskAction();
  private UploadDirectoryAction uploadDirectoryAction = new UploadDirectoryAction();

  //--------------------------------------------------------------------------
  private JButton executeButton;
  private JButton closeButton;
  private JToolBar mainToolBar;
  private JSplitPane mainSplitPane;
  private JPanel southPanel;
  private JPanel fileListPanel;
  private JSplitPane taskSplitPane;
  private JPanel downloadPanel;
  private JPanel uploadPanel;
  private JToolBar fileToolBar;
  private TableScrollPane fileScrollPane;
  private JdbTable fileTable;
  private JToolBar downloadToolBar;
  private TableScrollPane downloadScrollPane;
  private JdbTable downloadTable;
  private JToolBar uploadToolBar;
  private TableScrollPane uploadScrollPane;
  private JdbTable uploadTable;
  private JButton refreshButton;
  private JButton deleteFileButton;
  private JPanel fileToolBarSpacer;
  private JButton addDownloadButton;
  private JButton deleteDownloadButton;
  private JButton clearDownloadButton;
  private JLabel fileConverterLabel;
  private JComboBox fileConverterComboBox;
  private JButton addUploadButton;
  private JButton deleteUploadButton;
  private JButton clearUploadButton;
  private JPanel mainToolBarSpacer;
  private JLabel downloadDirectoryLabel;
  private JTextField downloadDirectoryField;
  private JButton downloadDirectoryButton;
  private JLabel uploadDirectoryLabel;
  private JTextField uploadDirectoryField;
  private JButton uploadDirectoryButton;
  private JRadioButton globalRadioButton;
  private JRadioButton privateRadioButton;

  /**
   * Grouping the two scope buttons makes them mutually exclusive. buildUi selects global, so
   * exactly one scope is selected from then on.
   */
  private final ButtonGroup scopeButtonGroup = new ButtonGroup();
  //--------------------------------------------------------------------------
  private StorageDataSet fileDataSet;
  /**
   * One row per queued download: FILE_NAME is the remote name and LOCAL_FILE is the target path on
   * disk.
   */
  private StorageDataSet downloadTaskDataSet;
  /**
   * One row per queued upload: LOCAL_FILE is the source path and FILE_NAME is the name to store on
   * the server.
   */
  private StorageDataSet uploadTaskDataSet;

  //--------------------------------------------------------------------------
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * internalFrameOpened returns at once when this is false.
   */
  private boolean initPending = true;
  /**
   * Set to true inside the execute and delete workers and back to false by their cleaners. While
   * it is true, the datasets' deleted listeners skip updateActionStates, because the worker
   * removes rows one by one as it drains them.
   */
  private boolean busy = false;
  /**
   * Read from system parameters by loadSettings. An empty value makes showDefaultDirectories fall
   * back to a path under the launch directory.
   */
  private String defaultDownloadDirectory;
  private String defaultUploadDirectory;
  /**
   * Each flag is the result of one SysUserPaHelper.validate call in loadPermissions. The delete,
   * download and upload flags are combined with the selected scope in updateActionStates.
   */
  private boolean canViewFileCenter;
  private boolean canPrivateDownload;
  private boolean canPrivateUpload;
  private boolean canPrivateDelete;
  private boolean canGlobalDownload;
  private boolean canGlobalUpload;
  private boolean canGlobalDelete;

  //--------------------------------------------------------------------------
  private static String localFilesDirectory;
  /**
   * Both static paths are set by loadSettings. localFilesDirectory is the launch directory plus
   * "localfiles" and is the fallback download location; launchDirectory is the fallback upload
   * location.
   */
  private static String launchDirectory;

  //--------------------------------------------------------------------------
  public SysFileCenterFrame() {
    // The initial bounds are replaced by the later pack call, which sizes the frame from the
    // preferred sizes the scroll panes derive from table row height.
    this.setBounds(0, 0, 600, 400);
    buildUi();
    Vector<CodeValue> v = new Vector<CodeValue>();
    // The first entry has a null code and a blank caption and means no conversion. ExecuteAction
    // converts downloads only when the selected entry's code is non-null.
    v.add(new CodeValue(null, ""));
    v.add(new CodeValue("txt", DataModel.getDefault().getCaption("FILE_TYPE_TEXT")));
    v.add(new CodeValue("xls", DataModel.getDefault().getCaption("FILE_TYPE_EXCEL")));
    v.add(new CodeValue("xlsx", DataModel.getDefault().getCaption("FILE_TYPE_EXCEL_2007_PLUS")));
    // The model can only be set after buildUi, because buildUi creates the combo box.
    fileConverterComboBox.setModel(new DefaultComboBoxModel<>(v));
    pack();
  }

  //--------------------------------------------------------------------------
  /**
   * Load user permissions for file center controls.
   */
  private void loadPermissions() {
    // One error holder is shared by all seven checks. Its contents are not read here; each flag
    // keeps only the boolean that validate returns.
    VariantHolder errorHolder = new VariantHolder();

    // If this check fails, the init hook closes the frame instead of showing it.
    canViewFileCenter = SysUserPaHelper.validate(null,
        "SYS_FILE_CENTER", Global.UNKNOWN_ID, errorHolder);
    canPrivateDownload = SysUserPaHelper.validate(null,
        "SYS_FILE_PRIVATE_DOWNLOAD", Global.UNKNOWN_ID, errorHolder);
    canPrivateUpload = SysUserPaHelper.validate(null,
        "SYS_FILE_PRIVATE_UPLOAD", Global.UNKNOWN_ID, errorHolder);
    canPrivateDelete = SysUserPaHelper.validate(null,
        "SYS_FILE_PRIVATE_DELETE", Global.UNKNOWN_ID, errorHolder);
    canGlobalDownload = SysUserPaHelper.validate(null,
        "SYS_FILE_GLOBAL_DOWNLOAD", Global.UNKNOWN_ID, errorHolder);
    canGlobalUpload = SysUserPaHelper.validate(null,
        "SYS_FILE_GLOBAL_UPLOAD", Global.UNKNOWN_ID, errorHolder);
    canGlobalDelete = SysUserPaHelper.validate(null,
        "SYS_FILE_GLOBAL_DELETE", Global.UNKNOWN_ID, errorHolder);
  }

  //--------------------------------------------------------------------------
  /**
   * Load settings of file center.
   *
   * @return Not used (null)
   */
  private Object loadSettings() {
    //Local files directory
    localFilesDirectory = LaunchDirectory.getDirectory() + File.separator
        + "localfiles";
    //launch directory
    launchDirectory = LaunchDirectory.getDirectory();
    // Runs on the worker before loadPermissions. The null it returns becomes the Hook's parameter,
    // which showDefaultDirectories ignores.
    defaultDownloadDirectory = SysParameterHelper
        .getValue("FILE_DOWNLOAD_DEFAULT_DIRECTORY");
    defaultUploadDirectory = SysParameterHelper
        .getValue("FILE_UPLOAD_DEFAULT_DIRECTORY");
    return null;
  }

  //--------------------------------------------------------------------------
  /**
   * Display the default directories.
   * 
   * @param param
   *          Not used
   */
  private void showDefaultDirectories(Object param) {
    // A non-empty parameter goes through PathUtilities.parse. An empty one shows
    // localFilesDirectory for downloads and launchDirectory for uploads, so both fields start with
    // a usable path.
    downloadDirectoryField.setText(defaultDownloadDirectory.length() > 0 ? PathUtilities
        .parse(defaultDownloadDirectory) : localFilesDirectory);
    uploadDirectoryField.setText(defaultUploadDirectory.length() > 0 ? PathUtilities
        .parse(defaultUploadDirectory) : launchDirectory);
  }

  //--------------------------------------------------------------------------
  private static boolean isInsideDirectory(String directory, String fileName) {
    try {
      // The base is made absolute and normalized so that it compares like-for-like with the
      // resolved target; a relative directory is taken against the process working directory.
      Path base = Paths.get(directory).toAbsolutePath().normalize();
      // resolve followed by normalize collapses ".." segments. With base "/data/localfiles",
      // "a/b.txt" gives "/data/localfiles/a/b.txt", while "../x" gives "/data/x". An absolute
      // fileName such as "/etc/x" replaces the base entirely.
      Path target = base.resolve(fileName).normalize();

      // Path.startsWith compares whole name elements, so "/data/localfiles2/x" is not inside
      // "/data/localfiles". Names such as "" or "." resolve to the base itself and are rejected by
      // the equals test.
      return target.startsWith(base) && !target.equals(base);
    } catch (InvalidPathException ex) {
      // A string the platform cannot parse as a path, such as one containing a NUL character,
      // counts as outside the directory.
      return false;
    }
  }

  //--------------------------------------------------------------------------
  private void updateActionStates() {
    // Run is possible when either queue holds at least one row.
    executeAction.setEnabled(!downloadTaskDataSet.isEmpty()
        || !uploadTaskDataSet.isEmpty());
    // Deleting needs at least one listed file plus the delete permission of whichever scope is
    // currently selected.
    deleteFileAction.setEnabled(!fileDataSet.isEmpty()
        && ((globalRadioButton.isSelected() && canGlobalDelete) ||
            (privateRadioButton.isSelected() && canPrivateDelete)));
    // Queuing a download follows the same rule with the download permissions, since downloads are
    // picked from the file list.
    addDownloadTaskAction.setEnabled(!fileDataSet.isEmpty()
        && ((globalRadioButton.isSelected() && canGlobalDownload) ||
            (privateRadioButton.isSelected() && canPrivateDownload)));
    // The delete and clear task actions depend only on whether their queue has rows, not on scope
    // or permission.
    deleteDownloadTaskAction.setEnabled(!downloadTaskDataSet.isEmpty());
    clearDownloadTaskAction.setEnabled(!downloadTaskDataSet.isEmpty());
    // Uploads come from local files chosen in a dialog, so only the scope's upload permission
    // matters, not whether the remote list is empty.
    addUploadTaskAction.setEnabled((globalRadioButton.isSelected() && canGlobalUpload) ||
            (privateRadioButton.isSelected() && canPrivateUpload));
    deleteUploadTaskAction.setEnabled(!uploadTaskDataSet.isEmpty());
    clearUploadTaskAction.setEnabled(!uploadTaskDataSet.isEmpty());
  }

  //--------------------------------------------------------------------------
  private void buildUi() {
    this.setTitle(DataModel.getDefault().getCaption("FILE_CENTER"));
    this.setClosable(true);
    this.setResizable(true);
    this.setIconifiable(true);
    this.setMaximizable(true);
    // Loading settings and permissions happens when the frame is first opened, not here in
    // construction.
    addInternalFrameListener(new ThisInternalFrameListener());

    // <fileDataSet>
    fileDataSet = new StorageDataSet();

    // Each column takes its definition from the data model entry named in setModel. The rest of
    // the class reads them as FILE_NAME, FILE_SIZE and UPD_TIME.
    Column fileDataSetColumn1 = new Column();
    fileDataSetColumn1.setModel("FILE.FILE_NAME");

    Column fileDataSetColumn2 = new Column();
    fileDataSetColumn2.setModel("FILE.FILE_SIZE");

    Column fileDataSetColumn3 = new Column();
    fileDataSetColumn3.setModel("FILE.UPD_TIME");

    fileDataSet.setColumns(new Column[] { fileDataSetColumn1,
        fileDataSetColumn2, fileDataSetColumn3 });

    // Deleting a row can empty the list, which disables delete and download. Refreshing states
    // here keeps the buttons in step, except during a worker run, when busy defers that to the
    // cleaner.
    fileDataSet.addEditListener(new EditAdapter() {
      @Override
      public void deleted(DataSet dataSet) {
        if (busy) {
          return;
        }

        updateActionStates();
      }
    });

    // The dataset is opened before it is bound to fileTable, so the table sees an open, empty
    // dataset.
    fileDataSet.open();
    // </fileDataSet>

    // <downloadTaskDataSet>
    downloadTaskDataSet = new StorageDataSet();
    // Direct inserts from the table are blocked; AddDownloadTaskAction turns insert on only while
    // it adds rows.
    downloadTaskDataSet.setEnableInsert(false);

    Column downloadTaskDataSetColumn1 = new Column();
    downloadTaskDataSetColumn1.setModel("FILE.FILE_NAME");
    // FILE_NAME is locked so the user cannot retype which remote file a row fetches. LOCAL_FILE
    // stays editable, so the target path can be changed in the table before running.
    downloadTaskDataSetColumn1.setEditable(false);

    Column downloadTaskDataSetColumn2 = new Column();
    // A plain string column built by hand, since it has no data model entry. It allows up to 150
    // characters and has a display width of 50.
    downloadTaskDataSetColumn2.setColumnName("LOCAL_FILE");
    downloadTaskDataSetColumn2.setDataType(Variant.STRING);
    downloadTaskDataSetColumn2.setPrecision(150);
    downloadTaskDataSetColumn2.setWidth(50);
    // The caption is the LOCAL_OBJECT pattern with the FILE_NAME caption substituted for its
    // placeholder.
    downloadTaskDataSetColumn2.setCaption(MessageFormat.format(
        DataModel.getDefault().getCaption("LOCAL_OBJECT"),
        DataModel.getDefault().getCaption("FILE_NAME")));

    downloadTaskDataSet.setColumns(new Column[] { downloadTaskDataSetColumn1,
        downloadTaskDataSetColumn2 });

    downloadTaskDataSet.addEditListener(new EditAdapter() {
      @Override
      public void deleted(DataSet dataSet) {
        if (busy) {
          return;
        }

        updateActionStates();
      }
    });

    downloadTaskDataSet.open();
    // </downloadTaskDataSet>

    // <uploadTaskDataSet>
    uploadTaskDataSet = new StorageDataSet();
    // As for downloads, rows are added only by AddUploadTaskAction, which briefly enables insert.
    uploadTaskDataSet.setEnableInsert(false);

    Column uploadTaskDataSetColumn1 = new Column();
    uploadTaskDataSetColumn1.setColumnName("LOCAL_FILE");
    uploadTaskDataSetColumn1.setDataType(Variant.STRING);
    uploadTaskDataSetColumn1.setPrecision(150);
    uploadTaskDataSetColumn1.setWidth(50);
    uploadTaskDataSetColumn1.setCaption(MessageFormat.format(
        DataModel.getDefault().getCaption("LOCAL_OBJECT"),
        DataModel.getDefault().getCaption("FILE_NAME")));
    // The source path is locked once chosen. FILE_NAME stays editable so the server-side name can
    // be changed; an empty name falls back to the local file's name at run time.
    uploadTaskDataSetColumn1.setEditable(false);

    Column uploadTaskDataSetColumn2 = new Column();
    uploadTaskDataSetColumn2.setModel("FILE.FILE_NAME");

    uploadTaskDataSet.setColumns(new Column[] { uploadTaskDataSetColumn1,
        uploadTaskDataSetColumn2 });

    // Keeps the upload delete and clear buttons and Run in step when a row is removed, except
    // during a worker run.
    uploadTaskDataSet.addEditListener(new EditAdapter() {
      @Override
      public void deleted(DataSet dataSet) {
        if (busy) {
          return;
        }

        updateActionStates();
      }
    });

    uploadTaskDataSet.open();
    // </uploadTaskDataSet>

    // <mainToolBar>
    mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    // A JToolBar in the North slot stays draggable, which is why internalFrameClosed checks each
    // toolbar's top-level window.
    getContentPane().add(mainToolBar, "North");

    // <closeButton>
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // setAction copies the action's name into the button text, so the text is cleared afterwards.
    // The button shows only the icon, and the SHORT_DESCRIPTION tooltip still names it.
    closeButton.setText("");
    mainToolBar.add(closeButton);
    // </closeButton>

    mainToolBar.addSeparator();

    // <refreshButton>
    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    mainToolBar.add(refreshButton);
    // </refreshButton>

    mainToolBar.addSeparator();

    // <executeButton>
    executeButton = new JButton();
    executeButton.setAction(executeAction);
    executeButton.setText("");
    mainToolBar.add(executeButton);
    // </executeButton>

    // <mainToolBarSpacer>
    mainToolBarSpacer = new JPanel();
    // The empty panel absorbs the spare toolbar width, pushing the scope radio buttons that follow
    // to the far end.
    mainToolBar.add(mainToolBarSpacer);
    // </mainToolBarSpacer>

    // <globalRadioButton>
    globalRadioButton = new JRadioButton();
    // The listener is attached before setSelected(true), so that selection fires it. It does
    // nothing then, because the frame is not yet showing.
    globalRadioButton.addItemListener(new GlobalRadioItemListener());
    globalRadioButton.setText(DataModel.getDefault().getCaption("GLOBAL"));

    scopeButtonGroup.add(globalRadioButton);
    // Global is the starting scope, so the first listing and any permission checks in
    // updateActionStates use the global flags.
    globalRadioButton.setSelected(true);

    mainToolBar.add(globalRadioButton);
    // </globalRadioButton>

    // <privateRadioButton>
    privateRadioButton = new JRadioButton();
    privateRadioButton.addItemListener(new PrivateRadioItemListener());
    privateRadioButton.setText(DataModel.getDefault().getCaption("PRIVATE"));

    scopeButtonGroup.add(privateRadioButton);

    mainToolBar.add(privateRadioButton);
    // </privateRadioButton>
    // </mainToolBar>

    // <mainSplitPane>
    mainSplitPane = new JSplitPane();
    mainSplitPane.setOneTouchExpandable(true);
    // A weight of 0.5 shares extra width equally between the file list and the task panes when the
    // frame is resized.
    mainSplitPane.setResizeWeight(0.5);
    getContentPane().add(mainSplitPane, "Center");

    // <fileListPanel>
    fileListPanel = new JPanel();
    fileListPanel.setBorder(new TitledBorder(null,
        MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"),
            DataModel.getDefault().getCaption("FILE")),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.TOP, null, null));
    // The remote file list sits on the left; the right side holds the two task queues.
    mainSplitPane.setLeftComponent(fileListPanel);
    fileListPanel.setLayout(new BorderLayout(0, 0));

    // <fileToolBar>
    fileToolBar = new JToolBar();
    fileToolBar.setName(MessageFormat.format(
        DataModel.getDefault().getCaption("LIST_OF"),
        DataModel.getDefault().getCaption("FILE")));
    fileListPanel.add(fileToolBar, BorderLayout.NORTH);

    // <deleteFileButton>
    deleteFileButton = new JButton();
    deleteFileButton.setAction(deleteFileAction);
    deleteFileButton.setText("");
    fileToolBar.add(deleteFileButton);
    // </deleteFileButton>

    // <fileToolBarSpacer>
    fileToolBarSpacer = new JPanel();
    fileToolBar.add(fileToolBarSpacer);
    // </fileToolBarSpacer>

    // <addDownloadButton>
    addDownloadButton = new JButton();
    addDownloadButton.setAction(addDownloadTaskAction);
    addDownloadButton.setText("");
    fileToolBar.add(addDownloadButton);
    // </addDownloadButton>
    // </fileToolBar>

    // <fileScrollPane>
    fileScrollPane = new TableScrollPane();
    fileListPanel.add(fileScrollPane, "Center");

    // <fileTable>
    fileTable = new JdbTable();
    fileTable.addMouseListener(new FileListTableMouseListener());
    fileTable.setEditable(false);
    // The table is read-only, and its row selection is what DeleteFileAction and
    // AddDownloadTaskAction act on.
    fileTable.setDataSet(fileDataSet);

    fileScrollPane.setViewportView(fileTable);
    // Sizes scale with the current row height. A 16-pixel row gives a preferred area of 240 by 320
    // pixels, about 20 visible rows.
    fileScrollPane.setPreferredSize(new Dimension(fileTable.getRowHeight() * 15, fileTable.getRowHeight() * 20));
    // </fileTable>
    // </fileScrollPane>
    // </fileListPanel>

    // <taskSplitPane>
    taskSplitPane = new JSplitPane();
    taskSplitPane.setOneTouchExpandable(true);
    taskSplitPane.setResizeWeight(0.5);
    // A vertical split places the download queue above the upload queue.
    taskSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    mainSplitPane.setRightComponent(taskSplitPane);

    // <downloadPanel>
    downloadPanel = new JPanel();
    downloadPanel.setBorder(new TitledBorder(null,
        MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"),
            DataModel.getDefault().getCaption("DOWNLOAD")),
        TitledBorder.LEADING, TitledBorder.TOP, null, null));
    taskSplitPane.setLeftComponent(downloadPanel);
    downloadPanel.setLayout(new BorderLayout(0, 0));

    // <downloadToolBar>
    downloadToolBar = new JToolBar();
    downloadToolBar.setName(MessageFormat.format(
        DataModel.getDefault().getCaption("LIST_OF"),
        DataModel.getDefault().getCaption("DOWNLOAD")));
    downloadPanel.add(downloadToolBar, BorderLayout.NORTH);

    // <deleteDownloadButton>
    deleteDownloadButton = new JButton();
    deleteDownloadButton.setAction(deleteDownloadTaskAction);
    deleteDownloadButton.setText("");
    downloadToolBar.add(deleteDownloadButton);
    // </deleteDownloadButton>

    // <clearDownloadButton>
    clearDownloadButton = new JButton();
    clearDownloadButton.setAction(clearDownloadTaskAction);
    clearDownloadButton.setText("");
    downloadToolBar.add(clearDownloadButton);
    // </clearDownloadButton>

    downloadToolBar.addSeparator();

    // <downloadDirectoryLabel>
    downloadDirectoryLabel = new JLabel();
    downloadDirectoryLabel.setText(DataModel.getDefault().getLabel("DIRECTORY"));
    downloadToolBar.add(downloadDirectoryLabel);
    // </downloadDirectoryLabel>

    // <downloadDirectoryField>
    downloadDirectoryField = new JTextField();
    // Twenty-five columns sets the field's preferred width in characters; the text length is not
    // limited.
    downloadDirectoryField.setColumns(25);
    downloadToolBar.add(downloadDirectoryField);
    // </downloadDirectoryField>

    // <downloadDirectoryButton>
    downloadDirectoryButton = new JButton();
    downloadDirectoryButton.setAction(downloadDirectoryAction);
    downloadDirectoryButton.setText("");
    downloadToolBar.add(downloadDirectoryButton);
    // </downloadDirectoryButton>

    downloadToolBar.addSeparator();

    // <fileConverterLabel>
    fileConverterLabel = new JLabel();
    fileConverterLabel.setText(DataModel.getDefault().getLabel("FILE_CONVERTER"));
    downloadToolBar.add(fileConverterLabel);
    // </fileConverterLabel>

    // <fileConverterComboBox>
    fileConverterComboBox = new JComboBox<>();
    // The combo box stays empty until the constructor installs the conversion choices.
    downloadToolBar.add(fileConverterComboBox);
    // </fileConverterComboBox>
    // </downloadToolBar>

    // <downloadScrollPane>
    downloadScrollPane = new TableScrollPane();
    downloadPanel.add(downloadScrollPane, "Center");

    // <downloadTable>
    downloadTable = new JdbTable();
    // Double-clicking a queued download removes it, through the delete button so that its enabled
    // state applies.
    downloadTable.addMouseListener(new DownloadTaskTableMouseListener());
    downloadTable.setDataSet(downloadTaskDataSet);
    downloadScrollPane.setViewportView(downloadTable);
    // With a 16-pixel row this is 320 by 128 pixels, about eight visible rows.
    downloadScrollPane.setPreferredSize(new Dimension(downloadTable.getRowHeight() * 20, downloadTable.getRowHeight() * 8));
    // </downloadTable>
    // </downloadScrollPane>
    // </downloadPanel>

    // <uploadPanel>
    uploadPanel = new JPanel();
    uploadPanel.setBorder(new TitledBorder(null,
        MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"),
            DataModel.getDefault().getCaption("UPLOAD")),
        TitledBorder.LEADING, TitledBorder.TOP, null, null));
    taskSplitPane.setRightComponent(uploadPanel);
    uploadPanel.setLayout(new BorderLayout(0, 0));

    // <uploadToolBar>
    uploadToolBar = new JToolBar();
    uploadToolBar.setName(MessageFormat.format(
        DataModel.getDefault().getCaption("LIST_OF"),
        DataModel.getDefault().getCaption("UPLOAD")));
    uploadPanel.add(uploadToolBar, BorderLayout.NORTH);

    // <addUploadButton>
    addUploadButton = new JButton();
    addUploadButton.setAction(addUploadTaskAction);
    addUploadButton.setText("");
    uploadToolBar.add(addUploadButton);

    uploadToolBar.addSeparator();
    // </addUploadButton>

    // <deleteUploadButton>
    deleteUploadButton = new JButton();
    deleteUploadButton.setAction(deleteUploadTaskAction);
    deleteUploadButton.setText("");
    uploadToolBar.add(deleteUploadButton);
    // </deleteUploadButton>

    // <clearUploadButton>
    clearUploadButton = new JButton();
    clearUploadButton.setAction(clearUploadTaskAction);
    clearUploadButton.setText("");
    uploadToolBar.add(clearUploadButton);
    // </clearUploadButton>

    uploadToolBar.addSeparator();

    // <uploadDirectoryLabel>
    uploadDirectoryLabel = new JLabel();
    uploadDirectoryLabel.setText(DataModel.getDefault().getLabel("DIRECTORY"));
    uploadToolBar.add(uploadDirectoryLabel);
    // </uploadDirectoryLabel>

    // <uploadDirectoryField>
    uploadDirectoryField = new JTextField();
    uploadDirectoryField.setColumns(25);
    uploadToolBar.add(uploadDirectoryField);
    // </uploadDirectoryField>

    // <uploadDirectoryButton>
    uploadDirectoryButton = new JButton();
    uploadDirectoryButton.setAction(uploadDirectoryAction);
    uploadDirectoryButton.setText("");
    uploadToolBar.add(uploadDirectoryButton);
    // </uploadDirectoryButton>
    // </uploadToolBar>

    // <uploadScrollPane>
    uploadScrollPane = new TableScrollPane();
    uploadPanel.add(uploadScrollPane, "Center");

    // <uploadTable>
    uploadTable = new JdbTable();
    uploadTable.addMouseListener(new UploadTaskTableMouseListener());
    // The upload table is bound to the upload queue; its FILE_NAME cells are the only editable
    // ones.
    uploadTable.setDataSet(uploadTaskDataSet);

    uploadScrollPane.setViewportView(uploadTable);
    uploadScrollPane.setPreferredSize(new Dimension(uploadTable.getRowHeight() * 20, uploadTable.getRowHeight() * 8));
    // </uploadTable>
    // </uploadScrollPane>
    // </uploadPanel>
    // </taskSplitPane>
    // </mainSplitPane>

    // <southPanel>
    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    // Left empty here; internalFrameOpened passes it to wireWorker.attachDesktop together with the
    // split pane and main toolbar.
    getContentPane().add(southPanel, "South");
    // </southPanel>
  }

  //--------------------------------------------------------------------------
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    public void internalFrameOpened(InternalFrameEvent e) {
      if (!initPending) {
        return;
      }

      // Binds the shared worker to this frame before any start call. Every later refresh, run and
      // delete reuses this attachment.
      wireWorker.attachDesktop(getTitle(), 3, southPanel,
          new Component[] { mainSplitPane, mainToolBar });
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Settings load before permissions. Both run off the Swing thread because
          // SysParameterHelper and SysUserPaHelper are called from the Worker.
          Object result = loadSettings();

          loadPermissions();
          return result;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object param) {
          // The hook removes itself first. DeleteFileAction sets only a cleaner, so a leftover
          // init hook would otherwise run again after a delete.
          wireWorker.setHook(null);
          if (!canViewFileCenter) {
            // Without view permission, a closing event is fired and the method returns, so
            // directories and action states are never filled in.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            return;
          }
          showDefaultDirectories(param);
          // Actions stay in their initial states until this point, when permissions are known.
          updateActionStates();
          initPending = true;
        }
      });
      wireWorker.start();
    }

    public void internalFrameClosed(InternalFrameEvent e) {
      // Each toolbar whose top-level ancestor is a Window, such as one dragged out to float, has
      // that window disposed when the frame closes.
      for (JToolBar toolBar : new JToolBar[] { mainToolBar, fileToolBar,
          downloadToolBar, uploadToolBar }) {
        Container c = toolBar.getTopLevelAncestor();

        if (c instanceof Window) {
          ((Window) c).dispose();
        }
      }
    }
  }

  //--------------------------------------------------------------------------
  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      // Icon loading is skipped at design time, so GUI builders can create the action without the
      // resource on their class path.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent e) {
      // All three datasets are emptied before reloading. Queued tasks are dropped as well, since
      // they were built from the previous listing and scope.
      fileDataSet.empty();
      downloadTaskDataSet.empty();
      uploadTaskDataSet.empty();
      updateActionStates();

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder outputParamsHolder = new VariantHolder();
          // The holder is preset with an empty TransientRecordSet for the stub to fill as its
          // output.
          outputParamsHolder.value = new TransientRecordSet();

          VariantHolder errorHolder = new VariantHolder();

          // The current scope flag is read when the Worker runs. A false return turns the server's
          // error text into an exception, so the hook never loads a partial result.
          if (!((SysFile) new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(SysFile.class)).list(globalRadioButton.isSelected(),
              null, outputParamsHolder, errorHolder)) {
            throw new Exception((String) errorHolder.value);
          }

          return outputParamsHolder.value;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          // Loads the returned rows into fileDataSet; updateActionStates then enables delete and
          // download if any rows arrived.
          DataSetHelper.loadFromRecordSet(fileDataSet, (RecordSet) result);

          updateActionStates();
        }
      });
      wireWorker.start();
    }
  }

  //--------------------------------------------------------------------------
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Disposing the frame leads to internalFrameClosed, which cleans up any toolbar windows.
      dispose();
    }
  }

  //--------------------------------------------------------------------------
  private class ExecuteAction extends AbstractAction {
    ExecuteAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/run.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RUN"));
    }

    public void actionPerformed(ActionEvent e) {
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // busy is raised before any row is deleted, so the dataset listeners stay quiet for the
          // whole run until the cleaner resets it.
          busy = true;

          VariantHolder errorHolder = new VariantHolder();
          SysFile sysFile = (SysFile) new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(SysFile.class);

          // One holder is reused for every download; each successful download call overwrites it
          // with that file's stream.
          VariantHolder inputStreamHolder = new VariantHolder();

          // The loop always handles the first row and then deletes it, until the queue is empty.
          // If an exception stops the run, the finished rows are gone and the failing row and
          // those after it stay queued.
          for (downloadTaskDataSet.first(); !downloadTaskDataSet.isEmpty(); downloadTaskDataSet
              .deleteRow()) {
            String fileName = downloadTaskDataSet.getString("FILE_NAME");
            String file = downloadTaskDataSet.getString("LOCAL_FILE");

            // An empty LOCAL_FILE falls back to localFilesDirectory. For example, "a/b.txt"
            // becomes "<launch>/localfiles/a/b.txt", while "../x" fails with
            // MSG_FAILED_TO_CREATE_FILE. A non-empty LOCAL_FILE is used as given.
            if (file.length() == 0) {
              if (!isInsideDirectory(localFilesDirectory, fileName)) {
                throw new Exception(MessageFormat.format(
                    resourceBundle.getString("MSG_FAILED_TO_CREATE_FILE"),
                    fileName));
              }
              file = localFilesDirectory + File.separator + fileName;
            }
            wireWorker.stepInto(MessageFormat.format(
                resourceBundle.getString("MSG_DOWNLOADING_FILE"), fileName));

            // The download call fills inputStreamHolder with the remote stream. A false return
            // stops the run with the server's error text.
            if (!sysFile.download(globalRadioButton.isSelected(), fileName, inputStreamHolder,
                errorHolder)) {
              throw new Exception((String)errorHolder.value);
            }

            RemoteInputStream inputStream = (RemoteInputStream) inputStreamHolder.value;
            File localFile = new File(file);

            // An existing file is deleted first because createNewFile below returns false when the
            // file already exists.
            if (localFile.exists()) {
              if (!localFile.getAbsoluteFile().delete()) {
                throw new Exception(MessageFormat.format(
                    resourceBundle.getString("MSG_FAILED_TO_DELETE_FILE"),
                    fileName));
              }
            } else {
              // Missing ancestors are gathered from the innermost outward until an existing one,
              // or the root, is reached, then created outermost first. For "/d/a/b/x.txt" with
              // only "/d" present, the list is [/d/a/b, /d/a], and mkdir runs on /d/a, then
              // /d/a/b.
              File parent = localFile.getParentFile();

              if (!parent.exists()) {
                List<File> folders = new ArrayList<File>();

                do {
                  folders.add(parent);
                  parent = parent.getParentFile();
                } while (parent != null && !parent.exists());
                for (int i = folders.size() - 1; i >= 0; i--) {
                  if (!folders.get(i).mkdir()) {
                    throw new Exception(MessageFormat.format(
                        resourceBundle.getString("MSG_FAILED_TO_CREATE_DIRECTORY"),
                        folders.get(i).getName()));
                  }
                }
              }
            }
            if (!localFile.createNewFile()) {
              throw new Exception(MessageFormat.format(
                  resourceBundle.getString("MSG_FAILED_TO_CREATE_FILE"),
                  fileName));
            }

            // Copies in 32 KiB chunks until read returns a negative count. The file stream is
            // closed in finally; the remote stream is closed only after a successful copy.
            FileOutputStream fileOutputStream = new FileOutputStream(localFile);
            byte[] buff = new byte[32 * 1024];
            int count;

            try {
              while ((count = inputStream.read(buff)) >= 0) {
                fileOutputStream.write(buff, 0, count);
              }
              fileOutputStream.flush();
            } finally {
              fileOutputStream.close();
            }
            inputStream.close();

            String fileType = null;

            // The selected entry's code is the target extension. The blank first entry carries a
            // null code, which skips conversion.
            if (fileConverterComboBox.getSelectedIndex() >= 0) {
              fileType = (String) ((CodeValue) fileConverterComboBox
                  .getSelectedItem()).code;
            }
            if (fileType != null) {
              String tmpFile = file;
              // The converted name replaces the last extension. "C:\out\sales.dat" with "xls"
              // becomes "C:\out\sales.xls", and a name with no dot simply gets ".xls" appended.
              int dotPos = tmpFile.lastIndexOf('.');

              if (dotPos >= 0) {
                tmpFile = tmpFile.substring(0, dotPos);
              }
              tmpFile += "." + fileType;
              wireWorker.stepInto(MessageFormat.format(
                  resourceBundle.getString("MSG_CONVERTING_FILE"), file));

              File oldFile = new File(tmpFile);

              // An existing converted file is deleted first; if that fails, the run stops before
              // conversion.
              if (oldFile.exists()) {
                if (!oldFile.getAbsoluteFile().delete()) {
                  throw new Exception(MessageFormat.format(
                      resourceBundle.getString("MSG_FAILED_TO_DELETE_FILE"),
                      tmpFile));
                }
              }
              // The second argument is true when the downloaded name ends with ".datx", in any
              // letter case. The downloaded file itself is kept beside the converted one.
              FileConvertUtilities.dataFileToPlainFile(file,
                    file.toLowerCase().endsWith(".datx"),
                    tmpFile, fileType, true);
            }
          }
          // Uploads run only after every download has finished, and they drain their queue the
          // same first-row-then-delete way.
          for (uploadTaskDataSet.first(); !uploadTaskDataSet.isEmpty(); uploadTaskDataSet
              .deleteRow()) {
            String file = uploadTaskDataSet.getString("LOCAL_FILE");
            String fileName = uploadTaskDataSet.getString("FILE_NAME");

            wireWorker.stepInto(MessageFormat.format(
                    resourceBundle.getString("MSG_UPLOADING_FILE"), fileName));

            File localFile = new File(file);

            // A FILE_NAME cleared in the table falls back to the local file's own name, for
            // example "report.txt" for "C:\docs\report.txt".
            if (fileName.length() == 0) {
              fileName = localFile.getName();
            }

            // The local file is wrapped in a RemoteInputStream so that the upload call can pass
            // its contents to the server.
            RemoteInputStream inputStream = new RemoteInputStream(
                    new FileInputStream(localFile));

            if (!sysFile.upload(globalRadioButton.isSelected(), fileName, inputStream,
                errorHolder)) {
              throw new Exception((String)errorHolder.value);
            }
          }

          return null;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // Reports completion once the Worker has returned.
          JOptionPane.showMessageDialog(SysFileCenterFrame.this,
              DataModel.getDefault().getSentence("MSG_DONE"), getTitle(),
              JOptionPane.INFORMATION_MESSAGE);
        }
      });
      wireWorker.setCleaner(new WireWorker.Cleaner() {
        // Clears both the hook and itself, so later starts that set no hook do not show this
        // message. It also drops busy and refreshes states, since the queues were emptied while
        // the listeners were silent.
        public void clean() {
          wireWorker.setHook(null);
          wireWorker.setCleaner(null);
          busy = false;
          updateActionStates();
        }
      });
      wireWorker.start();
    }
  }

  //--------------------------------------------------------------------------
  private class DeleteFileAction extends AbstractAction {
    DeleteFileAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/delete.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Nothing is deleted unless the user answers yes.
      if (JOptionPane.showConfirmDialog(SysFileCenterFrame.this,
          DataModel.getDefault().getSentence("MSG_DELETE_PROMPT"),
          SysFileCenterFrame.this.getTitle(),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          busy = true;

          VariantHolder errorHolder = new VariantHolder();
          SysFile sysFile = (SysFile) new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(SysFile.class);

          // View positions are turned into internal row ids before any deletion, because deleting
          // shifts positions. With rows 2 and 5 selected, removing row 2 moves the old row 5 to
          // position 4, but its internal id still finds it.
          int[] rows = fileTable.getSelectedRows();

          long[] rowIDs = new long[rows.length];

          for (int i = 0; i < rows.length; i++) {
            fileDataSet.goToRow(rows[i]);
            rowIDs[i] = fileDataSet.getInternalRow();
          }
          for (long rowID : rowIDs) {
            fileDataSet.goToInternalRow(rowID);

            String fileName = fileDataSet.getString("FILE_NAME");
            wireWorker.stepInto(MessageFormat.format(
                resourceBundle.getString("MSG_DELETING_FILE"), fileName));

            // Each file is removed on the server before its row is deleted locally. If the server
            // refuses, the run stops and the remaining rows stay listed.
            if (!sysFile.delete(globalRadioButton.isSelected(), fileName, errorHolder)) {
              throw new Exception((String)errorHolder.value);
            }

            fileDataSet.deleteRow();
          }
          return null;
        }
      });
      // This action sets no hook and relies on earlier hooks having cleared themselves. Its
      // cleaner clears itself, restores busy and states, and shows the completion message.
      wireWorker.setCleaner(new WireWorker.Cleaner() {
        public void clean() {
          wireWorker.setCleaner(null);
          busy = false;
          updateActionStates();
          JOptionPane.showMessageDialog(SysFileCenterFrame.this, DataModel
              .getDefault().getSentence("MSG_DONE"), getTitle(),
              JOptionPane.INFORMATION_MESSAGE);
        }
      });
      wireWorker.start();
    }
  }

  //--------------------------------------------------------------------------
  private class AddDownloadTaskAction extends AbstractAction {
    AddDownloadTaskAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/select.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT"));
    }

    public void actionPerformed(ActionEvent e) {
      // A blank field falls back to localFilesDirectory. A separator is appended when absent, so
      // "C:\dl" plus "a.txt" becomes "C:\dl\a.txt".
      String downloadDirectory = downloadDirectoryField.getText().trim();

      if (downloadDirectory.length() == 0) {
        downloadDirectory = localFilesDirectory;
      }
      if (!downloadDirectory.endsWith(File.separator)) {
        downloadDirectory += File.separator;
      }

      // Insert and FILE_NAME edits are allowed only for this method. The finally block locks them
      // again even if adding rows throws.
      downloadTaskDataSet.setEnableInsert(true);
      downloadTaskDataSet.getColumn("FILE_NAME").setEditable(true);
      try {
        // A one-column DataRow serves as the key for locate, so a file already in the queue is not
        // queued twice.
        DataRow row = new DataRow(downloadTaskDataSet, "FILE_NAME");

        // Positioning on the last row makes insertRow(false), which inserts after the current row,
        // append new tasks at the end.
        downloadTaskDataSet.last();

        DataRow dataRow = new DataRow(fileDataSet);

        for (int selectedRow : fileTable.getSelectedRows()) {
          fileDataSet.getDataRow(selectedRow, dataRow);

          String fileName = dataRow.getString("FILE_NAME");

          // Names that would resolve outside the chosen directory are skipped without a message,
          // and the other selected rows are still queued.
          if (!isInsideDirectory(downloadDirectory, fileName)) {
            continue;
          }
          row.setString("FILE_NAME", fileName);
          if (!downloadTaskDataSet.locate(row, 32)) {
            downloadTaskDataSet.insertRow(false);
            downloadTaskDataSet.setString("FILE_NAME", fileName);
            // The target path is the directory plus the remote name; it stays editable in the
            // table until Run.
            downloadTaskDataSet.setString("LOCAL_FILE",
                downloadDirectory + fileName);
            downloadTaskDataSet.post();
          }
        }
      } finally {
        downloadTaskDataSet.setEnableInsert(false);
        downloadTaskDataSet.getColumn("FILE_NAME").setEditable(false);
        updateActionStates();
      }
    }
  }

  //--------------------------------------------------------------------------
  private class DeleteDownloadTaskAction extends AbstractAction {
    DeleteDownloadTaskAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/delete.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Removes the current row of the download queue; the deleted listener then updates the
      // button states.
      downloadTaskDataSet.deleteRow();
    }
  }

  //--------------------------------------------------------------------------
  private class ClearDownloadTaskAction extends AbstractAction {
    ClearDownloadTaskAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/clear.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      // Removes every queued download; the deleted listener updates the buttons.
      downloadTaskDataSet.deleteAllRows();
    }
  }

  //--------------------------------------------------------------------------
  private class DownloadDirectoryAction extends AbstractAction {
    DownloadDirectoryAction() {
      super(DataModel.getDefault().getCaption("DIRECTORY"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/folder.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DIRECTORY"));
    }

    public void actionPerformed(ActionEvent e) {
      // The trimmed text is written back, so the field and the starting directory agree.
      downloadDirectoryField.setText(downloadDirectoryField.getText().trim());

      JFileChooser chooser = new JFileChooser();

      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

      File selectedFile = new File(downloadDirectoryField.getText().length() > 0
          ? downloadDirectoryField.getText()
          : localFilesDirectory);

      // A path that does not exist falls back to the launch directory, so the chooser always
      // starts in an existing folder.
      if (!selectedFile.exists()) {
        selectedFile = new File(LaunchDirectory.getDirectory());
      }
      chooser.setCurrentDirectory(selectedFile);
      if (chooser.showOpenDialog(SysFileCenterFrame.this) == JFileChooser.APPROVE_OPTION) {
        // Only an approved choice replaces the field, with its absolute path; cancelling leaves
        // the old text.
        downloadDirectoryField.setText(chooser.getSelectedFile().getAbsolutePath());
      }
    }
  }

  //--------------------------------------------------------------------------
  private class AddUploadTaskAction extends AbstractAction {
    AddUploadTaskAction() {
      super(DataModel.getDefault().getCaption("NEW"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/add.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
    }

    public void actionPerformed(ActionEvent e) {
      uploadDirectoryField.setText(uploadDirectoryField.getText().trim());

      JFileChooser chooser = new JFileChooser();

      // Several files can be picked at once; each becomes its own upload row.
      chooser.setMultiSelectionEnabled(true);

      File selectedFile = new File(uploadDirectoryField.getText().length() > 0
          ? uploadDirectoryField.getText()
          : launchDirectory);

      if (!selectedFile.exists()) {
        selectedFile = new File(LaunchDirectory.getDirectory());
      }
      chooser.setCurrentDirectory(selectedFile);
      // Rows are added only on approval. Insert and LOCAL_FILE edits are unlocked for this block
      // and locked again in finally.
      if (chooser.showOpenDialog(SysFileCenterFrame.this) == JFileChooser.APPROVE_OPTION) {
        uploadTaskDataSet.setEnableInsert(true);
        uploadTaskDataSet.getColumn("LOCAL_FILE").setEditable(true);
        try {
          uploadTaskDataSet.last();

          DataRow row = new DataRow(uploadTaskDataSet, "LOCAL_FILE");

          for (File file : chooser.getSelectedFiles()) {
            String tmpFile = file.getAbsolutePath();

            row.setString("LOCAL_FILE", tmpFile);
            // Files whose absolute path is already queued are skipped. New rows default FILE_NAME
            // to the file's own name.
            if (!uploadTaskDataSet.locate(row, 32)) {
              uploadTaskDataSet.insertRow(false);
              uploadTaskDataSet.setString("LOCAL_FILE", tmpFile);
              uploadTaskDataSet.setString("FILE_NAME", file.getName());
              uploadTaskDataSet.post();
            }
          }
        } finally {
          uploadTaskDataSet.setEnableInsert(false);
          uploadTaskDataSet.getColumn("LOCAL_FILE").setEditable(false);
          updateActionStates();
        }
      }
    }
  }

  //--------------------------------------------------------------------------
  private class DeleteUpoadTaskAction extends AbstractAction {
    DeleteUpoadTaskAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/delete.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Removes the current row of the upload queue; the deleted listener updates the buttons.
      uploadTaskDataSet.deleteRow();
    }
  }

  //--------------------------------------------------------------------------
  private class ClearUploadTaskAction extends AbstractAction {
    ClearUploadTaskAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/clear.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      // Removes every queued upload; the deleted listener updates the buttons.
      uploadTaskDataSet.deleteAllRows();
    }
  }

  //--------------------------------------------------------------------------
  private class UploadDirectoryAction extends AbstractAction {
    UploadDirectoryAction() {
      super(DataModel.getDefault().getCaption("DIRECTORY"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/folder.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DIRECTORY"));
    }

    public void actionPerformed(ActionEvent e) {
      uploadDirectoryField.setText(uploadDirectoryField.getText().trim());

      JFileChooser chooser = new JFileChooser();

      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

      File selectedFile = new File(uploadDirectoryField.getText().length() > 0
          ? uploadDirectoryField.getText()
          : launchDirectory);

      // As for downloads, a missing directory makes the chooser open in the launch directory.
      if (!selectedFile.exists()) {
        selectedFile = new File(LaunchDirectory.getDirectory());
      }
      chooser.setCurrentDirectory(selectedFile);
      if (chooser.showOpenDialog(SysFileCenterFrame.this) == JFileChooser.APPROVE_OPTION) {
        uploadDirectoryField.setText(chooser.getSelectedFile()
            .getAbsolutePath());
      }
    }
  }

  //--------------------------------------------------------------------------
  private class FileListTableMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // Double-clicking the file list queues the selection through the add-download button. This
      // fires only when that button is enabled, so scope permissions still apply.
      if (e.getClickCount() >= 2 && addDownloadButton.isEnabled()) {
        addDownloadButton.doClick();
      }
    }
  }

  //--------------------------------------------------------------------------
  private class DownloadTaskTableMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // Double-clicking removes the current download task only when the delete button is enabled.
      if (e.getClickCount() >= 2 && deleteDownloadButton.isEnabled()) {
        deleteDownloadButton.doClick();
      }
    }
  }

  //--------------------------------------------------------------------------
  private class UploadTaskTableMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // Double-clicking removes the current upload task only when the delete button is enabled.
      if (e.getClickCount() >= 2 && deleteUploadButton.isEnabled()) {
        deleteUploadButton.doClick();
      }
    }
  }

  //--------------------------------------------------------------------------
  private class GlobalRadioItemListener implements ItemListener{
    @Override
    public void itemStateChanged(ItemEvent e) {
      // Item events fire for both the deselected and the newly selected button. Acting only for
      // the selected one gives a single refresh per scope switch, and isShowing skips the event
      // raised during construction.
      if (globalRadioButton.isSelected() && isShowing()) {
        refreshButton.doClick();
      }
    }
  }

  //--------------------------------------------------------------------------
  private class PrivateRadioItemListener implements ItemListener{
    @Override
    public void itemStateChanged(ItemEvent e) {
      // The private scope mirrors the global listener: it refreshes the list for the private scope
      // once the frame is showing.
      if (privateRadioButton.isSelected() && isShowing()) {
        refreshButton.doClick();
      }
    }
  }
}
