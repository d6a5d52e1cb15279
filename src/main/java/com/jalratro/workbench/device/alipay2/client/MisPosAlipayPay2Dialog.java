/*
 * Shows a modal payment dialog for an Alipay QR trade and reports, as show's return value, whether
 * the trade was paid. show fills one shared instance from a parameter map, renders the QR image
 * both in the dialog and in a separate floating window, then blocks while the dialog is visible.
 * After the window opens, a background step hands off to showPaymentReport, which prepares the
 * print action and starts a timer that queries trade status through an RMI stub; pushed
 * notifications arrive through post instead. A TRADE_SUCCESS result writes the payment numbers
 * back into the caller's map and closes the dialog, while a timeout or a confirmed exit first asks
 * the server to cancel the trade.
 */
package com.jalratro.workbench.device.alipay2.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.LaunchDirectory;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.alipay2.intf.AlipayPay2;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * 支付宝扫码支付窗
 * 查询trade status：窗口打开后，用定时器定时查询
 * 
 */
public class MisPosAlipayPay2Dialog extends JDialog {
	/**
	 * Each field below is a read-only JdbTextField bound by column name to dataSet, so values
	 * written to dataSet by show or checkTradeStatus appear without touching the fields directly.
	 */
	private JLabel valueLabel;
	private JdbTextField valueField;
	private JLabel refNumLabel;
	private JdbTextField refNumField;
	private JLabel swfNumLabel;
	private JdbTextField swfNumField;
	private JLabel progressLabel;
	private JdbTextField remarksField;
	private JButton cancelButton;
	private JButton confirmButton;
	private JPanel mainPanel;
	private StorageDataSet dataSet;
	private JPanel southPanel;
	private JPanel centerPanel;
	private JPanel spacerPanel;
	private JButton printButton;

	private JPanel qrPanel;
	private JPanel qrFooterPanel;
	private JCheckBox showQrCheckBox;
	private JPanel eastPanel;
	private JLabel qrImageLabel;
	private JPanel imagePanel;
	/**
	 * Undecorated top-level window that shows the QR image apart from the dialog; windowClosed
	 * hides it again.
	 */
	private JWindow qrWindow;
	private JLabel qrWindowLabel;
	/**
	 * Path of the PNG that show writes from the unscaled QR bytes; the report builder passes it as
	 * the QR_CODE parameter.
	 */
	private String qrFilePath = null;

	private PrintQrCodeAction printAction = new PrintQrCodeAction();
	private ScreenShowQrCodeAction screenShowAction = new ScreenShowQrCodeAction();
	private ConfirmAction confirmAction = new ConfirmAction();
	private CancelAction cancelAction = new CancelAction();

	/**
	 * Value returned by show; set true only by checkTradeStatus on TRADE_SUCCESS with a non-null
	 * SWF_NUM, and set false on the cancel and timeout paths.
	 */
	private boolean paid = false;

	private BigDecimal amount = null; // 支付总金额
	/**
	 * Holds the caller's own map reference, so when checkTradeStatus clears and refills it, the
	 * caller sees VAL, REF_NUM and SWF_NUM after show returns.
	 */
	private HashMap<String, Object> params = null; // 流程参数

	private VisibleWireWorker worker = new VisibleWireWorker(); // 后台执行器
	/**
	 * Encoded image bytes from the QR_CODE parameter, decoded with ImageIO in show.
	 */
	private byte[] qrCodeBytes;

	private String refNum; // 客户系统订单号
	private String swfNum; // 支付宝订单号
	private String payMode;// 支付模式
	private String payModeCode;// 支付产品码

	/**
	 * Shared by show, post and the report builder; windowClosed sets it back to null, so the next
	 * show builds a fresh dialog.
	 */
	private static MisPosAlipayPay2Dialog instance = null; // 单例
	private Timer pollTimer;
	private static final int POLL_DELAY_MS = 5000;
	/**
	 * Number of silent status queries the poll listener makes before it gives up and cancels the
	 * trade.
	 */
	private static final int MAX_POLLS = 5;
	/**
	 * Only incremented, by pollListener; a new dialog starts it at zero.
	 */
	private int pollCount = 0;
	/**
	 * Value of the KEY parameter, passed unchanged as the first argument of the query call.
	 */
	private Object key = null;
	/**
	 * Outcome of the latest cancelPayment call; confirmExit compares it with its earlier value to
	 * decide whether to stay open.
	 */
	private boolean cancelFailed = false;

	/**
	 * Loaded once for the class; getString throws MissingResourceException if a key such as ALIPAY
	 * is absent.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(MisPosAlipayPay2Dialog.class.getPackage()
			.getName()
			+ ".Res"); // 根据本地化语言读入资源

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		// A layout failure is only printed, and the setup below still runs.
		try {
			this.buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.pack();
		HelpManager.getDefault().registerHelpKey(this.getRootPane(),
				this.getClass().getName());
		this.addWindowListener(new WindowListener());
		// With DO_NOTHING_ON_CLOSE, the window's close box only reaches confirmExit through
		// windowClosing, and confirmExit decides whether to dispose.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// Binds Enter to each button while that button has focus, so Enter on a focused button
		// runs its action.
		confirmButton.registerKeyboardAction(confirmAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
		cancelButton.registerKeyboardAction(cancelAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
	}

	/**
	 * Constructor
	 */
	public MisPosAlipayPay2Dialog() {
		// Every constructor builds the full layout through initialize; show picks the one that
		// matches the owner it finds.
		super();
		this.initialize();
	}

	/**
	 * Constructor
	 */
	public MisPosAlipayPay2Dialog(Dialog parent) {
		super(parent);
		this.initialize();
	}

	/**
	 * Constructor
	 */
	public MisPosAlipayPay2Dialog(Frame parent) {
		super(parent);
		this.initialize();
	}

	/**
	 * This method initializes the visual components with a GridBagLayout.
	 */
	private void buildLayout() throws Exception {
		// Local storage holding one set of displayed values; in this code only show and
		// checkTradeStatus write to it.
		dataSet = new StorageDataSet();
		Column column;
		column = new Column();
		column.setModel("RLB_DTL.VAL");
		Column column_1;
		column_1 = new Column();
		column_1.setModel("RLB_PAY.REF_NUM");
		Column column_2;
		column_2 = new Column();
		column_2.setModel("RLB_PAY.SWF_NUM");
		Column column_3;
		column_3 = new Column();
		column_3.setModel("RLB.REMARKS");
		// The status column reuses the remarks model but is renamed TRADE_STATUS, so it and the
		// fourth column can be told apart by name; confirmExit and checkTradeStatus read it.
		column_3.setColumnName("TRADE_STATUS");
		Column column_4;
		column_4 = new Column();
		column_4.setModel("RLB.REMARKS");
		dataSet.setColumns(new Column[] { column, column_1, column_2, column_3,
				column_4 });
		dataSet.open();
		this.setTitle(bundle.getString("ALIPAY")); //$NON-NLS-1$
		this.setModal(true);
		mainPanel = new JPanel();
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Columns 0 and 3 and the odd rows are fixed 5-pixel gaps; labels go in column 1 and
		// fields in column 2, on rows 0, 2, 4 and 6.
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
		mainPanel.setLayout(gridBagLayout);
		this.getContentPane().add(mainPanel, BorderLayout.CENTER);
		mainPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		valueLabel = new JLabel();
		valueLabel.setText(DataModel.getDefault().getLabel(
				"RLB_DTL.VAL"));
		mainPanel.add(valueLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
		valueField = new JdbTextField();
		valueField.setColumns(30);
		valueField.setDataSet(dataSet);
		valueField.setEditable(false);
		valueField.setColumnName("VAL"); //$NON-NLS-1$
		mainPanel.add(valueField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
		refNumLabel = new JLabel();
		refNumLabel.setText(DataModel.getDefault().getLabel(
				"RLB_PAY.REF_NUM"));
		mainPanel.add(refNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
		refNumField = new JdbTextField();
		refNumField.setColumns(30);
		refNumField.setDataSet(dataSet);
		refNumField.setEditable(false);
		refNumField.setColumnName("REF_NUM"); //$NON-NLS-1$
		mainPanel.add(refNumField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
		swfNumLabel = new JLabel();
		swfNumLabel.setText(DataModel.getDefault().getLabel(
				"RLB_PAY.SWF_NUM"));
		mainPanel.add(swfNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
		swfNumField = new JdbTextField();
		swfNumField.setColumns(30);
		swfNumField.setDataSet(dataSet);
		swfNumField.setEditable(false);
		swfNumField.setColumnName("SWF_NUM"); //$NON-NLS-1$
		mainPanel.add(swfNumField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
		progressLabel = new JLabel();
		progressLabel.setText(DataModel.getDefault().getLabel("RLB.PROGRESS")); //$NON-NLS-1$
		mainPanel.add(progressLabel, new GridBagConstraints(1, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
		remarksField = new JdbTextField();
		remarksField.setColumns(30);
		remarksField.setDataSet(dataSet);
		remarksField.setEditable(false);
		remarksField.setColumnName("REMARKS"); //$NON-NLS-1$
		mainPanel.add(remarksField, new GridBagConstraints(2, 6, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
		centerPanel = new JPanel();
		BorderLayout borderLayout_1 = new BorderLayout();
		centerPanel.setLayout(borderLayout_1);
		// Spans three columns on row 7 with weighty 1.0, so extra height goes to this empty panel
		// instead of spreading out the field rows.
		mainPanel.add(centerPanel, new GridBagConstraints(1, 7, 3, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
						0, 0, 0), 0, 0));
		southPanel = new JPanel();
		GridBagLayout gridBagLayout_1 = new GridBagLayout();
		gridBagLayout_1.rowHeights = new int[] { 5, 0, 5 };
		// Controls sit in columns 1, 3, 5 and 7 with 5-pixel gaps between them; the spacer in
		// column 2 has weightx 1.0, so the print button stays left and the others are pushed
		// right.
		gridBagLayout_1.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		southPanel.setLayout(gridBagLayout_1);
		this.getContentPane().add(southPanel, BorderLayout.SOUTH);
		spacerPanel = new JPanel();
		southPanel.add(spacerPanel, new GridBagConstraints(2, 1, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
		
		showQrCheckBox = new JCheckBox();
		// Starts selected, matching show making qrWindow visible in QR_CODE_OFFLINE mode.
		showQrCheckBox.setSelected(true);
		showQrCheckBox.setAction(screenShowAction);
		southPanel.add(showQrCheckBox, new GridBagConstraints(3, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
		confirmButton = new JButton();
		southPanel.add(confirmButton, new GridBagConstraints(5, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
		confirmButton.setAction(confirmAction);
		cancelButton = new JButton();
		southPanel.add(cancelButton, new GridBagConstraints(7, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
		cancelButton.setAction(cancelAction);
		printButton = new JButton();
		southPanel.add(printButton, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
		printButton.setAction(printAction);

		eastPanel = new JPanel();
		this.getContentPane().add(eastPanel, BorderLayout.EAST);
		eastPanel.setLayout(new BorderLayout(0, 0));
		qrPanel = new JPanel();
		eastPanel.add(qrPanel, BorderLayout.WEST);
		qrPanel.setBorder(new TitledBorder(null, bundle
				.getString("QR_CODE"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		imagePanel = new JPanel();
		// Fixed 256 by 256 area; show scales the QR image to the size of qrImageLabel inside it.
		imagePanel.setPreferredSize(new Dimension(256, 256));
		imagePanel.setName("imagePanel");
		imagePanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		imagePanel.setLayout(new BorderLayout());
		qrPanel.add(imagePanel, new GridBagConstraints(1, 0, 4, 4, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0)); // $NON-NLS-1$
		qrImageLabel = new JLabel();
		qrImageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		qrImageLabel.setVerticalAlignment(SwingConstants.CENTER);
		imagePanel.add(qrImageLabel);
		qrFooterPanel = new JPanel();
		qrPanel.add(qrFooterPanel, new GridBagConstraints(1, 7, 2, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0)); // $NON-NLS-1$

		// Separate 400 by 400 window at a default screen position; show can move it through
		// QR_CODE_POS, and the checkbox toggles it.
		qrWindow = new JWindow();
		qrWindow.setPreferredSize(new Dimension(400, 400));
		qrWindowLabel = new JLabel();
		qrWindowLabel.setHorizontalAlignment(SwingConstants.CENTER);
		qrWindowLabel.setVerticalAlignment(SwingConstants.CENTER);
		qrWindow.add(qrWindowLabel);
		qrWindow.pack();
		qrWindow.setLocation(1100, 100);

	}

	/**
	 * 提示是否同意关闭，由于窗口在取消按钮或者窗口关闭按键时被关闭，需在此处获得用户同意或取消
	 */
	private void confirmExit() {
		// Acts only while a row exists and the status is not TRADE_SUCCESS; otherwise the cancel
		// button and the close box do nothing here.
		if ((dataSet.getRowCount() > 0 && (!dataSet.getString("TRADE_STATUS")
				.equals("TRADE_SUCCESS")))) {
			// 交易还没完成时提示退出
			switch (JOptionPane.showConfirmDialog(this, bundle
					.getString("MSG_EXIT_PAY_PROMPT"), this.getTitle(),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
			case JOptionPane.OK_OPTION:
				// Comparing with the value before this cancel separates a new failure from a
				// repeated one: on the first failed cancel failedBefore is false and the dialog
				// stays open, and on the next failed cancel it is true, so the code falls through
				// to dispose.
				boolean failedBefore = cancelFailed;
				cancelPayment(); // 需要撤销交易
				// paid being true means the status recheck inside cancelPayment found the trade
				// paid and has already disposed the dialog.
				if (paid || (cancelFailed && !failedBefore)) {
					break;
				}
				paid = false;
				this.dispose();
				break;
			case JOptionPane.CANCEL_OPTION:
				break;
			}
		}
	}

	/**
	 * 窗口打开后在后台执行的工作，目前无动作
	 * 
	 * @return
	 * @throws Exception
	 */
	private Object prepareWork() throws Exception {
		// Returns null; the worker hook still passes that result to showPaymentReport, which
		// ignores it.
		return null;
	}

	/**
	 * 准备二维码打印报表，并启动定时查询交易状态
	 * 
	 * @param data
	 *            未被用
	 */
	private void showPaymentReport(Object data) {
		// The builder fills the report parameters from the dataSet row plus the saved PNG path and
		// uses dataSet itself as report data; the listener this returns is what the print button
		// calls.
		printAction.printListener = Report.buildReportAction(null,
				"com/jalratro/workbench/device/alipay/client/reports/AlipayQrCode",
				new String[] { "general" }, new Report.Builder() {
					public void build(String reportName,
							VariantHolder<HashMap<String, Object>> parameters,
							VariantHolder<Object> reportData) {
						parameters.value = Report.buildParametersFromRow(dataSet, null);
						parameters.value.put("QR_CODE", instance.qrFilePath);
						reportData.value = dataSet;
					}
				}, null);
		confirmButton.requestFocusInWindow();
		// Polling starts only here, after the window-opened background step; the first query comes
		// about 5 s later, because the Timer's initial delay equals POLL_DELAY_MS.
		pollTimer = new Timer(POLL_DELAY_MS, pollListener);
		pollTimer.start();
	}

	/**
	 * 显示支付窗，返回是否支付成功
	 * 
	 * @param parent
	 */
	public static boolean show(Component parent, HashMap<String, Object> params) {
		// Reuses the existing instance if there is one; otherwise the owner is the parent itself
		// when it is a Dialog or Frame, else its nearest such ancestor, else none.
		if (instance == null) {
			if (parent instanceof Dialog) {
				instance = new MisPosAlipayPay2Dialog((Dialog) parent);
			} else if (parent instanceof Frame) {
				instance = new MisPosAlipayPay2Dialog((Frame) parent);
			} else { // find owner
				Container root = parent.getParent();
				while (root != null) {
					if (root instanceof Dialog) {
						break;
					} else if (root instanceof Frame) {
						break;
					}
					root = root.getParent();
				}
				if (root != null) {
					if (root instanceof Dialog) {
						instance = new MisPosAlipayPay2Dialog((Dialog) root);
					} else {
						instance = new MisPosAlipayPay2Dialog((Frame) root);
					}
				} else
					instance = new MisPosAlipayPay2Dialog();
			}
		}
		// All inputs are reassigned on each call, even when the instance is reused.
		instance.params = params;
		instance.amount = (BigDecimal) params.get("VAL");
		instance.qrCodeBytes = (byte[]) params.get("QR_CODE");
		instance.refNum = (String) params.get("REF_NUM");
		instance.swfNum = (String) params.get("SWF_NUM");
		instance.payMode = (String) params.get("PAY_MODE");
		instance.payModeCode = (String) params.get("PAY_MODE_CODE");
		instance.key = params.get("KEY");

		// An empty or missing QR_CODE clears the panel icon; the floating window keeps whatever
		// icon it had.
		if (instance.qrCodeBytes != null && instance.qrCodeBytes.length > 0) {
			try {
				Image img = ImageIO.read(new ByteArrayInputStream(
						instance.qrCodeBytes));

				// Fits the image to the label's current size while keeping its aspect ratio.
				// Example: a 200x100 label gives ratioFrame 2.0 and a 300x300 image gives
				// ratioImage 1.0, so width becomes floor(1.0*100) = 100 and the image is drawn at
				// 100x100.
				int widthFrame = instance.qrImageLabel.getWidth();
				int heightFrame = instance.qrImageLabel.getHeight();
				double ratioFrame = (double) widthFrame / heightFrame;
				double ratioImage = (double) img.getWidth(null)
						/ img.getHeight(null);
				if (ratioFrame > ratioImage)
					widthFrame = (int) Math.floor(ratioImage * heightFrame);
				else if (ratioFrame < ratioImage)
					heightFrame = (int) Math.floor(widthFrame / ratioImage);

				img = img.getScaledInstance(widthFrame, heightFrame,
						Image.SCALE_DEFAULT);

				// The file is written from the bytes decoded again at full size, not from the
				// scaled image, so the report gets the original resolution.
				instance.qrFilePath = LaunchDirectory.getFileName("qr.png");
				ImageIO.write(ImageIO.read(new ByteArrayInputStream(
						instance.qrCodeBytes)), "PNG", new FileImageOutputStream(
						new File(instance.qrFilePath)));
				// Both labels get the same scaled image, so the floating window shows it at the
				// panel label's size rather than at its own 400x400.
				ImageIcon ico = new ImageIcon(img);
				instance.qrWindowLabel.setIcon(ico);
				ImageIcon ico2 = new ImageIcon(img);
				instance.qrImageLabel.setIcon(ico2);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			instance.qrImageLabel.setIcon(null);
		}
		// QR_CODE_POS is "x,y" in screen pixels: " 1200, 80 " moves the window to (1200, 80), a
		// lone "1200" gives y 0, and a non-numeric part makes Integer.valueOf throw out of show.
		String qrPosString = (String) params.get("QR_CODE_POS");
		if (qrPosString != null && qrPosString.trim().length() > 0) {
			String[] qrPosStrings = qrPosString.trim().split(",");
			int qrX = 0;
			int qrY = 0;
			qrX = qrPosStrings.length > 0 ? Integer.valueOf(qrPosStrings[0].trim()) : 0;
			qrY = qrPosStrings.length > 1 ? Integer.valueOf(qrPosStrings[1].trim()) : 0;
			instance.qrWindow.setLocation(qrX, qrY);
		}

		// Only QR_CODE_OFFLINE mode shows the QR panel, the print button, the checkbox and the
		// floating window; any other mode hides all four.
		if (!instance.payMode.equals("QR_CODE_OFFLINE")) {
			instance.qrPanel.setVisible(false);
			instance.printButton.setVisible(false);
			instance.showQrCheckBox.setVisible(false);
			instance.qrWindow.setVisible(false);
		} else {
			instance.qrPanel.setVisible(true);
			instance.printButton.setVisible(true);
			instance.showQrCheckBox.setVisible(true);
			instance.qrWindow.setVisible(true);
		}

		// TRADE_STATUS and REMARKS come straight from the caller's map, while the other three
		// values come from the fields set above.
		instance.dataSet.setBigDecimal("VAL", instance.amount);
		instance.dataSet.setString("REF_NUM", instance.refNum);
		instance.dataSet.setString("SWF_NUM", instance.swfNum);
		instance.dataSet.setString("TRADE_STATUS",
				(String) params.get("TRADE_STATUS"));
		instance.dataSet.setString("REMARKS", (String) params.get("REMARKS"));
		// pack runs again because showing or hiding the QR panel changes the preferred size.
		instance.pack();
		
		instance.setLocationRelativeTo(parent);
		
		// The dialog is modal, so this call blocks, and paid is read only after the dialog has
		// gone through a success, a cancel or a confirmed exit.
		instance.setVisible(true);
		return instance.paid;
	}

	/**
	 * 此方法负责将通知消息传递到本页
	 * 
	 * @param notify
	 */
	public static void post(HashMap<String, Object> notify) {
		// Notifications are ignored unless the dialog is showing and out_trade_no equals the
		// displayed REF_NUM; a match is checked with errors shown, using the notification map
		// itself instead of a server query.
		if (instance != null && instance.isVisible()) {
			if (notify != null
					&& notify.get("out_trade_no") != null
					&& notify.get("out_trade_no").equals(
							instance.dataSet.getString("REF_NUM"))) {
				instance.checkTradeStatus(notify, true);
			}
		}
	}

	/**
	 * 检查交易状态，ret为空时向服务端查询；如果支付成功，关闭窗口
	 */
	public void checkTradeStatus(HashMap<String, Object> ret, boolean notify) {
		try {
			// With ret null the status comes from the server: the query sends REF_NUM as
			// out_trade_no, the pay product code and the amount as text, and a false return
			// becomes an exception carrying exceptionMsgH's message.
			if (ret == null) {
				HashMap<String, Object> params = 
						new HashMap<String, Object>();
				params.put("out_trade_no", dataSet.getString("REF_NUM"));
				VariantHolder retH = new VariantHolder();
				retH.value = 
						new HashMap<String, Object>();
				VariantHolder exceptionMsgH = new VariantHolder();
				params.put("PAY_MODE_CODE", payModeCode);
				params.put("PAY_VAL", amount.toString());
				com.jalratro.workbench.device.alipay2.intf.AlipayPay2 ali = (AlipayPay2) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(com.jalratro.workbench.device.alipay2.intf.AlipayPay2.class);
				if (!ali.query(key, params, retH, exceptionMsgH)) {
					throw new Exception((String) exceptionMsgH.value);
				}
				ret = (HashMap<String, Object>) retH.value;
			}
			// These fields overwrite SWF_NUM, status and remarks on every call that reaches here,
			// even while the trade is still pending, so the dialog shows the latest reported
			// state.
			String ts = (String) ret.get("trade_status");
			String sn = (String) ret.get("trade_no");
			String tsDes = (String) ret.get("trade_status_des");
			dataSet.setString("SWF_NUM", sn);
			dataSet.setString("TRADE_STATUS", ts);
			dataSet.setString("REMARKS", tsDes);
			if (ts != null && ts.equals("TRADE_SUCCESS")) {
				// post commits the pending row edits before they are read back below.
				dataSet.post();
				// A success without a trade number still closes the dialog, but show then returns
				// false.
				if (!dataSet.isNull("SWF_NUM")) { // 交易成功，回写结果到流程参数
					// This is the caller's map held in the field, not the local map of the query
					// branch; clearing it leaves only VAL, REF_NUM and SWF_NUM for the caller.
					params.clear();
					params.put("VAL", dataSet.getBigDecimal("VAL"));
					if (!dataSet.isNull("REF_NUM")) {
						params.put("REF_NUM", dataSet.getString("REF_NUM"));
					}
					if (!dataSet.isNull("SWF_NUM")) {
						params.put("SWF_NUM", dataSet.getString("SWF_NUM"));
					}
					paid = true;
				} else {
					paid = false;
				}
				this.dispose();
			}
		} catch (Exception e) {
			// Polling and cancel rechecks pass notify false, so their failures are dropped
			// silently; user clicks and pushed notifications show the message.
			if (notify) {
				JOptionPane.showMessageDialog(this, e.getMessage(), this
						.getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * 撤销交易
	 */
	private void cancelPayment() {
		HashMap<String, Object> params =
				new HashMap<String, Object>();
		// The cancel request names the trade by REF_NUM, asks for the full amount as
		// refund_amount, and sets SYS_AUTO_CANCEL to "true".
		params.put("out_trade_no", dataSet.getString("REF_NUM"));
		VariantHolder retH = new VariantHolder();
		retH.value = new HashMap<String, Object>();
		VariantHolder exceptionMsgH = new VariantHolder();
		params.put("PAY_MODE_CODE", payModeCode);
		params.put("refund_amount", amount.toString());
		params.put("SYS_AUTO_CANCEL", "true");
		AlipayPay2 ali = (AlipayPay2) new RMIProxy(Consumer
				.getDefaultConsumer().getSession()).newStub(AlipayPay2.class);
		boolean ok = false;
		try {
			// When cancel fails, the trade status is queried again and, unless it is paid, the
			// message is shown and the dialog stays open; a second confirmed exit closes it.
			ok = ali.cancel(params, retH, exceptionMsgH);
		} catch (RemoteException e) {
			// A transport failure counts as a failed cancel, and its message is shown the same way
			// as a server error.
			e.printStackTrace();
			exceptionMsgH.value = e.getMessage();
		}
		// Set on every call, so a later successful cancel clears an earlier failure.
		cancelFailed = !ok;
		if (!ok) {
			checkTradeStatus(null, false);
			if (!paid) {
				JOptionPane.showMessageDialog(this, (String) exceptionMsgH.value,
						this.getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CANCEL"));
		}

		public void actionPerformed(ActionEvent e) {
			// Takes the same path as the close box: confirmExit decides whether anything happens.
			confirmExit();
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CONFIRM"));
		}

		public void actionPerformed(ActionEvent e) {
			// Clicks while the worker is not idle are ignored; otherwise the status is queried
			// with errors shown.
			if (!worker.isIdle()) {
				return;
			}
			checkTradeStatus(null,true);
		}
	}

	private class WindowListener extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent e) {
			// Runs prepareWork through the worker and then passes its result to showPaymentReport
			// through the hook, so polling and printing start only after that step.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return prepareWork();
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					showPaymentReport(result);
				}
			});
			worker.start();
		}

		@Override
		public void windowClosing(WindowEvent e) {
			confirmExit();
		}

		@Override
		public void windowClosed(WindowEvent e) {
			// pollTimer is still null if the dialog closed before showPaymentReport ran.
			if (pollTimer != null) {
				pollTimer.stop();
			}
			qrWindow.setVisible(false);
			// Clearing the shared instance makes the next show build a new dialog with fresh paid,
			// pollCount and cancelFailed values.
			instance = null;
		}
	}

	private class PrintQrCodeAction extends AbstractAction {
		private ActionListener printListener = null;
		PrintQrCodeAction() {
			super(DataModel.getDefault().getCaption("PRINT"), null);
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("PRINT"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}
			// printListener stays null until showPaymentReport sets it, so clicks before that do
			// nothing.
			if (printListener != null) {
				printListener.actionPerformed(e);
				return;
			}
		}
	}

	private class ScreenShowQrCodeAction extends AbstractAction {
		ScreenShowQrCodeAction() {
			super(bundle.getString("ACT_SHOW_QR_CODE"), null);
			putValue(AbstractAction.SHORT_DESCRIPTION,
					bundle.getString("ACT_SHOW_QR_CODE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}
			// The click has already toggled the checkbox: selected with the window hidden shows
			// the window, and every other combination hides it.
			if (showQrCheckBox.isSelected()&& (! qrWindow.isVisible())) {
				qrWindow.setVisible(true);
			} else {
				qrWindow.setVisible(false);
			}
		}
	}

	private ActionListener pollListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Stopping first and restarting only after the query keeps one query at a time and
			// measures each 5 s gap from the end of the previous query.
			pollTimer.stop();
			pollTimer.setDelay(POLL_DELAY_MS);
			pollCount++;
			// Ticks 1 to 5 each query silently, about 5 s apart. Tick 6 comes roughly 30 s after
			// polling starts; it cancels the trade and, if that succeeds, closes the dialog with paid false.
			if (pollCount > MAX_POLLS) {
				// 取消交易
				cancelPayment();
				// After a failed cancel the timer is not restarted, so polling ends and the dialog
				// stays open for the user; if the recheck found the trade paid, the dialog is
				// already closed.
				if (cancelFailed) {
					return;
				}
				paid = false;
				dispose();
				return;
			}
			checkTradeStatus(null,false);
			// Once paid, checkTradeStatus has disposed the dialog, so the timer stays stopped.
			if (!paid)
				pollTimer.start();
		}
	};

}
