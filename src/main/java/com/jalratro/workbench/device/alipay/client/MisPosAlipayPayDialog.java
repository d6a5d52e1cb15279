/*
 * Shows a pending payment in a modal dialog, waits for its result, and reports back through the
 * caller's parameter map. The static show method reuses one shared instance. It copies the map's
 * values into fields and into a one-row data set bound to read-only text fields. It renders the QR
 * image into a preview label and a separate floating window, then blocks on setVisible. The result
 * comes from the Confirm button, which queries the server via checkTradeStatus(null), or from
 * post, which forwards a pushed result for the same out_trade_no. Cancel and the close box call
 * cancelTrade, and once the dialog is disposed the shared instance is cleared.
 */
package com.jalratro.workbench.device.alipay.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.LaunchDirectory;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.alipay.intf.AlipayPay;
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
import java.awt.image.BufferedImage;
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
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class MisPosAlipayPayDialog extends JDialog {
	/**
	 * Its listener stays null until showReport builds the report action, so printing is inert
	 * before the window-open hook has run.
	 */
	private MisPosAlipayPayDialog.PrintQrCodeAction printQrCodeAction = new MisPosAlipayPayDialog.PrintQrCodeAction();
	private MisPosAlipayPayDialog.ScreenShowQrCodeAction screenShowQrCodeAction = new MisPosAlipayPayDialog.ScreenShowQrCodeAction();

    /**
     * One-row in-memory store behind the text fields, which bind to it by column name;
     * cancelTrade, checkTradeStatus and post read REF_NUM from this row rather than from the
     * refNum field.
     */
    private StorageDataSet dataSet;

    private JPanel inputPanel;

	private JLabel valueLabel;

	private JdbTextField valueField;

	private JLabel refNumLabel;

	private JdbTextField refNumField;

	private JLabel swfNumLabel;

	private JdbTextField swfNumField;

	private JLabel progressLabel;

	private JdbTextField remarksField;

	private JPanel progressPanel;

	private JPanel buttonPanel;

	private JPanel buttonSpacerPanel;

    private JButton confirmButton;

	private MisPosAlipayPayDialog.ConfirmAction confirmAction = new MisPosAlipayPayDialog.ConfirmAction();

    private JButton cancelButton;

	private MisPosAlipayPayDialog.CancelAction cancelAction = new MisPosAlipayPayDialog.CancelAction();

    private JButton printButton;

    private JPanel qrCodePanel;

	private JCheckBox screenShowCheckBox;

	private JPanel eastPanel;

	private JLabel qrImageLabel;

	private JPanel imagePanel;

	private JPanel qrBottomPanel;

	/**
	 * Top-level window separate from the dialog that shows the same scaled QR image; it is placed
	 * at 1100,100 unless show receives QR_CODE_POS.
	 */
	private JWindow qrWindow;

	private JLabel qrWindowLabel;

	/**
	 * Path of the PNG that show writes from the QR bytes; the report builder passes it to the
	 * report as the QR_CODE parameter.
	 */
	private String qrFilePath = null;

	/**
	 * Value returned by show; only checkTradeStatus sets it true, on TRADE_SUCCESS with a non-null
	 * SWF_NUM, and every cancel path sets it false.
	 */
	private boolean confirmed = false;

	/**
	 * Set by show from the VAL entry; cancelTrade and checkTradeStatus call toString on it, so it
	 * must be present before either runs.
	 */
	private BigDecimal payValue = null;

	/**
	 * The caller's own map, kept by reference so it doubles as the output channel: it is cleared
	 * and refilled with VAL, REF_NUM and SWF_NUM on success, or with a single message entry after
	 * a cancel request.
	 */
	private HashMap<String, Object> params = null;

	/**
	 * Started when the window opens; the print, screen-show and confirm actions return early while
	 * it is not idle.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private byte[] qrCodeBytes;

	private String refNum; //本地支付流水号
	private String swfNum; //线上交易流水号（换票证号）
	private String payMode; //QR_CODE_OFFLINE : 生产二维码
	private String payModeCode;//支付方式
	/**
	 * Passed unchanged as the first argument of the server query in checkTradeStatus.
	 */
	private Object payKey = null;
	private String opEnter = "";

    public MisPosAlipayPayDialog() {
        super();
        init();
    }

    public MisPosAlipayPayDialog(Dialog owner) {
        super(owner);
        init();
    }

    public MisPosAlipayPayDialog(Frame owner) {
        super(owner);
        init();
    }

    /**
     * Runs from every constructor. An exception from buildComponents is only printed, and
     * construction carries on.
     */
    private void init() {
        try {
            buildComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.pack();
        HelpManager.getDefault().registerHelpKey(this.getRootPane(),
        		this.getClass().getName());
        this.addWindowListener(new MisPosAlipayPayDialog.WindowListener());
        // With DO_NOTHING_ON_CLOSE the close box never hides the dialog by itself; it goes through
        // windowClosing, which calls cancelTrade, and that disposes the dialog.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // WHEN_FOCUSED means Enter fires confirm or cancel only when that button has focus;
        // showReport moves focus to confirm, so Enter confirms by default.
        confirmButton.registerKeyboardAction(confirmAction, KeyStroke
                .getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
        cancelButton.registerKeyboardAction(cancelAction, KeyStroke
                .getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
    }

    private void buildComponents() throws Exception {
        dataSet = new StorageDataSet();

        com.borland.dx.dataset.Column valColumn = new Column();
        valColumn.setModel("RLB_DTL.VAL");

        com.borland.dx.dataset.Column refNumColumn = new Column();
        refNumColumn.setModel("RLB_PAY.REF_NUM");

        com.borland.dx.dataset.Column swfNumColumn = new Column();
        swfNumColumn.setModel("RLB_PAY.SWF_NUM");


        // Shares the RLB.REMARKS model with the progress column and gets its own name,
        // TRADE_STATUS, so the two stay separate; the progress column is read and written as
        // REMARKS.
        com.borland.dx.dataset.Column tradeStatusColumn = new Column();
        tradeStatusColumn.setModel("RLB.REMARKS");
        tradeStatusColumn.setColumnName("TRADE_STATUS");


        com.borland.dx.dataset.Column progressColumn = new Column();
        progressColumn.setModel("RLB.REMARKS");

        dataSet.setColumns(new Column[] {valColumn, refNumColumn, swfNumColumn, tradeStatusColumn, progressColumn });
        // The set must be open before the fields bind to it and before show writes the row.
        dataSet.open();

        this.setTitle(bundle.getString("ALIPAY"));
        this.setModal(true);

        inputPanel = new JPanel();
        GridBagLayout inputPanelLayout = new GridBagLayout();
        // Columns 0 and 3 are 5-pixel margins, labels sit in column 1 and fields in column 2; rows
        // alternate content and 5-pixel gaps, which is why the components use rows 0, 2, 4 and 6.
        inputPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
        inputPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
        inputPanel.setLayout(inputPanelLayout);
        this.getContentPane().add(inputPanel, BorderLayout.CENTER);
        inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        {
        	valueLabel = new JLabel();
            inputPanel.add(valueLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
            valueLabel.setText(DataModel.getDefault().getLabel("RLB_DTL.VAL"));
        }
        {
        	valueField = new JdbTextField();
            inputPanel.add(valueField, new GridBagConstraints(2, 0, 1, 1, 1,
                    0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                    0));
            valueField.setDataSet(dataSet);
            valueField.setColumns(30);
            valueField.setColumnName("VAL");
            // All four fields are read-only; their values change only through show and
            // checkTradeStatus writing the data set.
            valueField.setEditable(false);
        }
        {
        	refNumLabel = new JLabel();
            inputPanel.add(refNumLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
            refNumLabel.setText(DataModel.getDefault().getLabel("RLB_PAY.REF_NUM"));
        }
        {
        	refNumField = new JdbTextField();
            inputPanel.add(refNumField, new GridBagConstraints(2, 2, 1, 1, 1,
                    0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                    0));
            refNumField.setDataSet(dataSet);
            refNumField.setColumns(30);
            refNumField.setColumnName("REF_NUM");
            refNumField.setEditable(false);
        }
        {
        	swfNumLabel = new JLabel();
            inputPanel.add(swfNumLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
            swfNumLabel.setText(DataModel.getDefault().getLabel("RLB_PAY.SWF_NUM"));
        }
        {
        	swfNumField = new JdbTextField();
            inputPanel.add(swfNumField, new GridBagConstraints(2, 4, 1, 1, 1,
                    0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                    0));
            swfNumField.setDataSet(dataSet);
            swfNumField.setColumns(30);
            swfNumField.setColumnName("SWF_NUM");
            swfNumField.setEditable(false);
        }
        {
        	progressLabel = new JLabel();
            inputPanel.add(progressLabel, new GridBagConstraints(1, 6, 1, 1, 0,
                    0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
            // The label text comes from RLB.PROGRESS, but the field below it is bound to the
            // REMARKS column, which holds trade_status_des after a query.
            progressLabel.setText(DataModel.getDefault().getLabel("RLB.PROGRESS"));
        }
        {
        	remarksField = new JdbTextField();
            inputPanel.add(remarksField, new GridBagConstraints(2, 6, 1, 1,
                    1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                    0));
            remarksField.setDataSet(dataSet);
            remarksField.setColumns(30);
            remarksField.setColumnName("REMARKS");
            remarksField.setEditable(false);
        }
        {
        	progressPanel = new JPanel();
        	progressPanel.setLayout(new BorderLayout());
            inputPanel.add(progressPanel, new GridBagConstraints(1, 7, 3, 1, 0,
                    1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
        }
        {
        	buttonPanel = new JPanel();
            GridBagLayout buttonPanelLayout = new GridBagLayout();
            // Button row layout: print at column 1, then a spacer at column 2 whose weightx of 1
            // pushes the checkbox (3), confirm (5) and cancel (7) to the right; even columns are
            // 5-pixel gaps.
            buttonPanelLayout.rowHeights = new int[] { 5, 0, 5 };
            buttonPanelLayout
                    .columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
            buttonPanel.setLayout(buttonPanelLayout);
            this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        }
        {
        	buttonSpacerPanel = new JPanel();
            buttonPanel.add(buttonSpacerPanel, new GridBagConstraints(2, 1, 1,
                    1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }
        {
        	screenShowCheckBox = new JCheckBox();
        	// Starts selected, matching show, which makes qrWindow visible whenever the pay mode
        	// is QR_CODE_OFFLINE.
        	screenShowCheckBox.setSelected(true);
        	screenShowCheckBox.setAction(screenShowQrCodeAction);
            buttonPanel.add(screenShowCheckBox, new GridBagConstraints(3, 1, 1,
                    1, 0, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }
        {
        	confirmButton = new JButton();
            buttonPanel.add(confirmButton, new GridBagConstraints(5, 1, 1, 1,
                    0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
            confirmButton.setAction(confirmAction);
        }
        {
        	cancelButton = new JButton();
            buttonPanel.add(cancelButton, new GridBagConstraints(7, 1, 1, 1, 0,
                    0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
            cancelButton.setAction(cancelAction);
        }
        {
        	printButton = new JButton();
            buttonPanel.add(printButton, new GridBagConstraints(1, 1, 1, 1, 0,
                    0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
            printButton.setAction(printQrCodeAction);
        }
        {
            eastPanel = new JPanel();
            this.getContentPane().add(eastPanel, BorderLayout.EAST);
            BorderLayout jPanel1Layout = new BorderLayout();
            jPanel1Layout.setHgap(0);
            jPanel1Layout.setVgap(0);
            eastPanel.setLayout(jPanel1Layout);
        }
        {
        	qrCodePanel = new JPanel();
            eastPanel.add(qrCodePanel, BorderLayout.WEST);
            qrCodePanel.setBorder(new TitledBorder(null, bundle
                    .getString("QR_CODE"), TitledBorder.DEFAULT_JUSTIFICATION,
                    TitledBorder.DEFAULT_POSITION, null, null));
            {
                imagePanel = new JPanel();
                qrCodePanel.add(imagePanel, new GridBagConstraints(1, 0, 4, 4, 0,
                        0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
                // This 256 by 256 area bounds the preview. init packs the dialog before show runs,
                // so the label already has a laid-out size when show reads it to scale the image.
                imagePanel.setPreferredSize(new java.awt.Dimension(256, 256));
                imagePanel.setName("imagePanel");
                imagePanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
                imagePanel.setLayout(new BorderLayout());
                {
                	qrImageLabel = new JLabel();
                    imagePanel.add(qrImageLabel);

                    qrImageLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    qrImageLabel.setVerticalAlignment(SwingConstants.CENTER);
                }
            }
        }
        {
        	qrBottomPanel = new JPanel();
            qrCodePanel.add(qrBottomPanel, new GridBagConstraints(1, 7, 2, 1, 0,
                    1, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
        }
        {
        	qrWindow = new JWindow();
        	qrWindow.setPreferredSize(new Dimension(400, 400));

        	qrWindowLabel = new JLabel();
        	qrWindow.add(qrWindowLabel);

        	qrWindowLabel.setHorizontalAlignment(SwingConstants.CENTER);
        	qrWindowLabel.setVerticalAlignment(SwingConstants.CENTER);

        	qrWindow.pack();
        	// Default screen position; show overrides it when QR_CODE_POS is given.
        	qrWindow.setLocation(1100, 100);
        }
    }

    private static ResourceBundle bundle;

    static {
        // A static initializer runs when the class is initialised, before any constructor, so
        // buildComponents can already read titles from this bundle.
        bundle = ResourceBundle.getBundle(MisPosAlipayPayDialog.class.getPackage().getName() + ".Res"); //$NON-NLS-1$
    }

    //打印二维码
	private class PrintQrCodeAction extends AbstractAction {
    	private ActionListener listener = null;
        PrintQrCodeAction() {
            super(DataModel.getDefault().getCaption("PRINT"), null);

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "PRINT")); //$NON-NLS-1$
        }

        /**
         * Does nothing while the worker is busy or before showReport has set the listener;
         * afterwards it delegates to the report action.
         */
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }
            if (listener != null) {
            	listener.actionPerformed(e);
            }
        }
    }
    private class ScreenShowQrCodeAction extends AbstractAction {
        ScreenShowQrCodeAction() {
            super(bundle.getString("ACT_SHOW_QR_CODE"), null); //$NON-NLS-1$
            putValue(SHORT_DESCRIPTION, bundle
                    .getString("ACT_SHOW_QR_CODE")); //$NON-NLS-1$
        }

        /**
         * Shows the window only when the box is ticked and the window is hidden; in every other
         * case it hides it. For example, unticking hides it, and ticking while it is already
         * visible also hides it.
         */
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            if (screenShowCheckBox.isSelected()
            		&& !qrWindow.isVisible()) {
            	qrWindow.setVisible(true);
            } else {
            	qrWindow.setVisible(false);
            }
        }
    }
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CONFIRM")); //$NON-NLS-1$
        }

        /**
         * Confirm does not close the dialog directly. It asks the server for the trade status, and
         * only a TRADE_SUCCESS answer disposes the dialog; other statuses just refresh the fields.
         */
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }
			checkTradeStatus(null);
        }
    }

    //撤销·取消支付交易
    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CANCEL")); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
        	cancelTrade();
        }
    }
	/**
	 * Builds the cancel request from payValue, the REF_NUM in the row, payModeCode and opEnter,
	 * with SYS_AUTO_CANCEL set to "true". The dialog closes with confirmed false whatever the
	 * server answers. On an exception the caller's map is left unchanged and no message is added.
	 * The ret and des holders are filled by the stub but not read here.
	 */
	private void cancelTrade() {
		try {

			AlipayPay payService = (AlipayPay) new RMIProxy(Consumer.getDefaultConsumer()
	                .getSession()).newStub(AlipayPay.class);

			//请求撤销交易
			HashMap pms = new HashMap();
			pms.put("PAY_VAL", payValue.toString());
			pms.put("out_trade_no", dataSet.getString("REF_NUM"));
			pms.put("PAY_MODE_CODE", payModeCode);
			pms.put("OP_ENTER", opEnter);
			pms.put("SYS_AUTO_CANCEL", "true");
			VariantHolder ret = new VariantHolder();
			ret.value = new HashMap();
			VariantHolder des = new VariantHolder();
			String message = "";
			boolean isCancel = payService.cancel(pms, ret, des);
			//根据撤销结果设置提示信息，然后关闭窗口
			if (isCancel) {
				message = "交易已撤销成功，请重新下单支付！";
			} else {
				message = "交易撤销失败，如顾客已支付，请人工核实处理！";
			}
			// Clears the map first so the caller finds only the message key, not the request
			// values passed in.
			params.clear();
			params.put("message", message);
			confirmed = false;
			this.dispose();
		} catch (Exception ex) {
			confirmed = false;
			this.dispose();
		}
	}

    private class WindowListener extends WindowAdapter {
    	@Override
        public void windowOpened(WindowEvent e) {
            // The worker is installed on first open. runWorker returns null, so the hook receives
            // null; showReport ignores its argument and only wires up printing and focus.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    return runWorker();
                }
            });

            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object data) {
                    showReport(data);
                }
            });

            wireWorker.start();
        }

        @Override
        public void windowClosing(WindowEvent e) {
        	// The close box is treated as a cancel request, so closing the window also asks the
        	// server to cancel the trade.
        	cancelTrade();
        }

        @Override
        public void windowClosed(WindowEvent e) {
        	// qrWindow is created without an owner, so disposing the dialog does not hide it.
        	// Clearing instance makes the next show build a new dialog.
        	qrWindow.setVisible(false);
        	instance = null;
        }
    }

    private Object runWorker() throws Exception {
        return null;
    }

    private void showReport(Object data) {
    	// The builder runs when printing is triggered. It takes parameters from the current row
    	// and adds the saved PNG path through the static instance, which is this dialog while it
    	// is open.
    	printQrCodeAction.listener =
          Report.buildReportAction(null,
          "com/jalratro/workbench/device/alipay/client/reports/AlipayQrCode",
                new String[] { "general" }, new Report.Builder() {
            public void build(String reportName,
            		VariantHolder<HashMap<String, Object>> paramsHolder,
            		VariantHolder<Object> dataHolder) {
                paramsHolder.value = Report.buildParametersFromRow(dataSet,
                        null);
                paramsHolder.value.put("QR_CODE", instance.qrFilePath);
                dataHolder.value = dataSet;
            }
        }, null);
        confirmButton.requestFocusInWindow();
    }

    private static MisPosAlipayPayDialog instance = null;
    /**
     * 显示支付对话框，返回是否付款成功
     */
    public static boolean show(Component owner, HashMap<String, Object> params) {
        if (instance == null) {
            if (owner instanceof Dialog) {
            	instance = new MisPosAlipayPayDialog((Dialog) owner);
            } else if (owner instanceof Frame) {
                instance = new MisPosAlipayPayDialog((Frame) owner);
            } else {
                Container parent = owner.getParent();
                while ((parent != null)
                        && ((!(parent instanceof Dialog)) && (!(parent instanceof Frame)))) {
                        parent = parent.getParent();
                }
                if (parent != null) {
                    if (parent instanceof Dialog) {
                        instance = new MisPosAlipayPayDialog(
                                (Dialog) parent);
                    } else {
                        instance = new MisPosAlipayPayDialog(
                                (Frame) parent);
                    }
                } else {
                    instance = new MisPosAlipayPayDialog();
                }
            }
        }

        // Every later step reads these copies; PAY_MODE must be present, because equals is called
        // on it below.
        instance.params = params;

        instance.payValue = (BigDecimal) params.get("VAL");

        instance.qrCodeBytes = (byte[]) params.get("QR_CODE");

        instance.refNum = (String) params.get("REF_NUM");

        instance.swfNum = (String) params.get("SWF_NUM");

        instance.payMode = (String) params.get("PAY_MODE");

        instance.payModeCode = (String) params.get("PAY_MODE_CODE");

        instance.payKey = params.get("KEY");

        instance.opEnter = (String) params.get("OP_ENTER");

        // Decodes the bytes and scales the image to fit the preview label while keeping its aspect
        // ratio. For example, with a 256x256 label (wr 1.0) and a 300x200 image (br 1.5), wr is
        // less than br, so height becomes floor(256/1.5)=170 and the image is scaled to 256x170.
        if (instance.qrCodeBytes != null
        		&& instance.qrCodeBytes.length > 0) {
			BufferedImage bufferImage;
			try {
				bufferImage = ImageIO.read(new ByteArrayInputStream(instance.qrCodeBytes));
				// 根据容器调整图片大小
				int width = instance.qrImageLabel.getWidth();
				int height = instance.qrImageLabel.getHeight();
				double wr = (double)width/height;
				double br = (double)bufferImage.getWidth(null)/bufferImage.getHeight(null);
				if (wr > br) {
					width = (int) Math.floor((double)height*br);
				} else if (wr < br) {
					height = (int) Math.floor((double)width/br);
				}
				Image scaledInstance = bufferImage.getScaledInstance(width, height, Image.SCALE_DEFAULT);

				// The original bytes are decoded again and written unscaled as PNG to qr.png in
				// the launch directory, for the report.
				instance.qrFilePath = LaunchDirectory.getFileName("qr.png");
				ImageIO.write(ImageIO.read(new ByteArrayInputStream(instance.qrCodeBytes)),
						"PNG",
						new FileImageOutputStream(
								new File(instance.qrFilePath)));
				//设置二维码窗口图片
				ImageIcon imageIcon = new ImageIcon(scaledInstance);
				instance.qrWindowLabel.setIcon(imageIcon);
				// 预览
				imageIcon = new ImageIcon(scaledInstance);
				instance.qrImageLabel.setIcon(imageIcon);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} else {
			// Without bytes only the preview icon is cleared; the window label keeps whatever icon
			// it had.
			instance.qrImageLabel.setIcon(null);
		}

		//设置二维码窗口在屏幕的位置
        String wPos = (String) params.get("QR_CODE_POS");
		if (wPos != null && wPos.trim().length() > 0) {
			String[] wPoses = wPos.trim().split(",");
			int w = 0;
			int h = 0;
			if (wPoses.length > 0) {
				w = Integer.valueOf(wPoses[0].trim());
			}
			if (wPoses.length > 1) {
				h = Integer.valueOf(wPoses[1].trim());
			}
			instance.qrWindow.setLocation(w, h);
		}

		//根据支付方式，决定二维码展示用户哪些不需要的展示
		if (!instance.payMode.equals("QR_CODE_OFFLINE")) {
			instance.qrCodePanel.setVisible(false);
			instance.printButton.setVisible(false);
			instance.screenShowCheckBox.setVisible(false);
			instance.qrWindow.setVisible(false);
		} else {
			instance.qrCodePanel.setVisible(true);
			instance.printButton.setVisible(true);
			instance.screenShowCheckBox.setVisible(true);
			instance.qrWindow.setVisible(true);
		}

		//填充表单数据
        instance.dataSet.setBigDecimal("VAL", instance.payValue);
        instance.dataSet.setString("REF_NUM", instance.refNum);
        instance.dataSet.setString("SWF_NUM", instance.swfNum);
        instance.dataSet.setString("TRADE_STATUS", (String) params.get("TRADE_STATUS"));
        instance.dataSet.setString("REMARKS", (String) params.get("REMARKS"));

        // Packs again because component visibility may have changed. Being modal, setVisible
        // blocks until dispose, so the return below reads the final confirmed value.
        instance.pack();
        instance.setLocationRelativeTo(owner);
        instance.setVisible(true);
        return instance.confirmed;
    }

	/**
	 * Entry point for trade results pushed from elsewhere. The result is ignored when no dialog is
	 * visible or when its out_trade_no differs from the REF_NUM in the row. For example, a push
	 * for a different order leaves the open dialog untouched.
	 */
	public static void post(HashMap<String, Object> params) {
		if (instance == null || !instance.isVisible()) {
        	return;
        }
		if (params != null && params.get("out_trade_no") != null
				&& params.get("out_trade_no").equals(
						instance.dataSet.getString("REF_NUM"))) {
			// 按推送的交易结果更新交易状态
			instance.checkTradeStatus(params);
		}
	}

	/**
	 * With null params it queries the server by REF_NUM, PAY_MODE_CODE and PAY_VAL, and uses the
	 * returned map. A false return throws with the text from des, which the catch shows in an
	 * error box. Either way, the map's trade_status, trade_no and trade_status_des are written to
	 * SWF_NUM, TRADE_STATUS and REMARKS.
	 */
	public void checkTradeStatus(HashMap<String, Object> params) {
		try {
			if (params == null) {
				//调用服务器的查询订单交易
	        	HashMap<String, Object> pms = new HashMap();
		        pms.put("out_trade_no", dataSet.getString("REF_NUM"));
		        VariantHolder ret = new VariantHolder();
		        ret.value = new HashMap<String, Object>();
		        VariantHolder des = new VariantHolder();
				pms.put("PAY_MODE_CODE", payModeCode);
				pms.put("PAY_VAL", payValue.toString());
				AlipayPay payService = (AlipayPay) new RMIProxy(Consumer.getDefaultConsumer()
		                .getSession()).newStub(AlipayPay.class);
		        boolean q = payService.query(payKey, (HashMap) pms, ret, des);
		        if (!q) {
		        	throw new Exception((String) des.value);
		        }
		        params = (HashMap<String, Object>) ret.value;
			}

			//获取查询交易结果
	        String status = (String) params.get("trade_status");
			String trade_no = (String) params.get("trade_no");
			String remarks = (String) params.get("trade_status_des");

			//填充表单数据
			dataSet.setString("SWF_NUM", trade_no);
	        dataSet.setString("TRADE_STATUS", status);
	        dataSet.setString("REMARKS", remarks);
			// Only TRADE_SUCCESS closes the dialog. It also closes when SWF_NUM is still null, but
			// confirmed is then false and the caller's map is not rewritten.
			if (status != null && status.equals("TRADE_SUCCESS")) {

				//提交表单数据
				dataSet.post();

				//校验是否已取得线上交易流水号
				if (!dataSet.isNull("SWF_NUM")) {
					//给前端传递数据信息
					this.params.clear();
					this.params.put("VAL", dataSet.getBigDecimal("VAL"));
					if (!dataSet.isNull("REF_NUM")) {
						this.params.put("REF_NUM", dataSet.getString("REF_NUM"));
					}
					if (!dataSet.isNull("SWF_NUM")) {
						this.params.put("SWF_NUM", dataSet.getString("SWF_NUM"));
					}
					confirmed = true;
				} else {
					confirmed = false;
				}
				this.dispose();
			}
		} catch (Exception ex) {
			// The dialog stays open after an error, so the user can confirm again or cancel.
			JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(),
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
