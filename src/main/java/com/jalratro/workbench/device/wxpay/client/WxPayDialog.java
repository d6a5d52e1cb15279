/*
 * Runs a modal pay-or-refund dialog: the static progress method builds it under the nearest owning
 * window, sets title and prompt from the ACTION entry, and blocks in setVisible until the dialog
 * disposes itself, then returns resultHolder. Confirm (button or Enter in the code field) puts the
 * entered code into the shared params map and runs a job on payWorker that calls micropay or
 * refund through an RMI stub; the job's hook reads the returned map and fills resultHolder. While
 * a payment waits for the customer, timers run a 60-second countdown and show the abort button
 * from 10 to 50 seconds; abort runs reverseByLoop on abortWorker. params, dataHolder and
 * resultHolder are shared by all these steps, and params and dataHolder are the caller's own
 * objects, so the caller sees every key written to them.
 */
package com.jalratro.workbench.device.wxpay.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.wxpay.intf.WXPay;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

/**
 * <p>微信支付</p>
 */

public class WxPayDialog extends JDialog {
	private JPanel padPanel;
	private JLabel promptLabel;
	private JTextField authCodeField;
	private JLabel messageLabel;
	private JButton cancelButton;
	private JButton confirmButton;
	private JPanel buttonBar;
	private JPanel inputPanel;
	private JPanel actionPanel;
	private JPanel statusPanel;
	private JPanel normalButtonPanel;
	/**
	 * Holds the abort button; buildLayout hides it, and only the timers, the pay hook and the
	 * abort hook or interrupter change its visibility.
	 */
	private JPanel abortPanel;
	private JButton abortButton;
	private JPanel indicatorPanel;

	/**
	 * Runs the startup job and every confirm job; AbortAction interrupts it before starting its
	 * own work.
	 */
	private VisibleWireWorker payWorker = new VisibleWireWorker();
	/**
	 * Runs only the reverse call started by AbortAction, so a reverse can be requested while the
	 * pay job is still busy.
	 */
	private VisibleWireWorker abortWorker = new VisibleWireWorker();

	/**
	 * Returned by progress after the dialog closes; PAY_STATUS is "true" or "false", and failures
	 * and cancels also set ERR_MSG.
	 */
	private HashMap<String, Object> resultHolder = new HashMap<String, Object>();
	/**
	 * Replaced by the caller's map in progress; the confirm job sends it to the remote calls, and
	 * keys such as auth_code, out_trade_no and refund_fee are added to it.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();
	/**
	 * Replaced by the caller's holder in progress; its value must be a non-null map because the
	 * confirm job clears it before each remote call.
	 */
	private VariantHolder<HashMap<String, Object>> dataHolder = new VariantHolder<HashMap<String, Object>>();

	/**
	 * Set from the ACTION entry in progress; every branch compares it with "pay" only, so any
	 * other value takes the refund path.
	 */
	private String action = "";
	private Timer abortButtonTimer = null;
	private Timer hideAbortTimer = null;
	private Timer countdownTimer = null;
	/**
	 * Seconds left in the on-screen countdown; reset to 60 each time a payment enters the waiting
	 * state.
	 */
	private int countdown = 60;

	private void initialize() {
		this.buildLayout();
		this.pack();

		HelpManager.getDefault().registerHelpKey(this.getRootPane(),
				this.getClass().getName());
		// Closing from the title bar does nothing, so the dialog ends only through cancel or a
		// successful pay or refund, which call dispose.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowListener());
	}

	public WxPayDialog() {
		this.initialize();
	}

	public WxPayDialog(Dialog owner) {
		super(owner);
		this.initialize();
	}

	public WxPayDialog(Frame owner) {
		super(owner);
		this.initialize();
	}

	/**
	 * Created as field initializers, which run before the constructor body calls initialize, so
	 * the buttons built in buildLayout already have their actions.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private CancelAction cancelAction = new CancelAction();
	private AbortAction abortAction = new AbortAction();
	private ShowAbortButtonAction showAbortButtonAction = new ShowAbortButtonAction();
	private HideAbortButtonAction hideAbortButtonAction = new HideAbortButtonAction();
	private ShowHintMsgAction showHintMsgAction = new ShowHintMsgAction();

	private void buildLayout() {
		// Modal, so setVisible in progress blocks until dispose is called.
		this.setModal(true);

		this.inputPanel = new JPanel();
		this.inputPanel
				.setBorder(new TitledBorder(null, DataModel.getDefault()
						.getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Rows 0, 2 and 4 hold the prompt, field and message; rows 1, 3 and 5 get a 5-pixel
		// minimum height as gaps. Columns 0 and 4 are 5-pixel margins.
		int[] rowHeights = new int[6];
		rowHeights[1] = 5;
		rowHeights[3] = 5;
		rowHeights[5] = 5;
		gridBagLayout.rowHeights = rowHeights;
		int[] columnWidths = new int[5];
		columnWidths[0] = 5;
		columnWidths[4] = 5;
		gridBagLayout.columnWidths = columnWidths;
		this.inputPanel.setLayout(gridBagLayout);
		this.getContentPane().add(this.inputPanel, BorderLayout.CENTER);

		this.promptLabel = new JLabel();
		this.promptLabel.setText("");
		this.inputPanel.add(this.promptLabel, new GridBagConstraints(1, 0, 1,
				1, 1D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		this.authCodeField = new JTextField();
		this.authCodeField.addKeyListener(new AuthCodeFieldKeyListener());
		this.inputPanel.add(this.authCodeField, new GridBagConstraints(1, 2, 1,
				1, 1D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		this.messageLabel = new JLabel();
		this.messageLabel.setText("");
		this.messageLabel.setForeground(Color.RED);
		this.messageLabel.setFont(new Font("宋体", Font.BOLD, 20));
		this.inputPanel.add(this.messageLabel, new GridBagConstraints(1, 4, 2,
				1, 1D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		this.padPanel = new JPanel();
		this.padPanel.setLayout(new BorderLayout());
		this.inputPanel.add(this.padPanel, new GridBagConstraints(1, 5, 1, 1,
				0D, 1.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		// Gives the bottom pad row a preferred height equal to the text field's preferred width,
		// which adds empty space under the message.
		this.padPanel.setPreferredSize(new Dimension(0, this.authCodeField
				.getPreferredSize().width));

		this.buttonBar = new JPanel();
		this.buttonBar.setLayout(new BorderLayout());
		getContentPane().add(this.buttonBar, BorderLayout.PAGE_END);

		this.actionPanel = new JPanel();
		this.actionPanel.setLayout(new BorderLayout());
		this.buttonBar.add(this.actionPanel, BorderLayout.EAST);

		this.normalButtonPanel = new JPanel();
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		this.normalButtonPanel.setLayout(flowLayout);
		this.actionPanel.add(this.normalButtonPanel, BorderLayout.CENTER);

		this.confirmButton = new JButton();
		this.confirmButton.setAction(this.confirmAction);
		this.normalButtonPanel.add(this.confirmButton);

		this.cancelButton = new JButton();
		this.cancelButton.setAction(this.cancelAction);
		this.normalButtonPanel.add(this.cancelButton);

		this.abortPanel = new JPanel();
		this.abortPanel.setVisible(false);
		FlowLayout flowLayout1 = new FlowLayout();
		flowLayout1.setAlignment(FlowLayout.RIGHT);
		this.abortPanel.setLayout(flowLayout1);
		this.actionPanel.add(this.abortPanel, BorderLayout.EAST);

		this.abortButton = new JButton();
		this.abortButton.setAction(this.abortAction);
		this.abortPanel.add(this.abortButton);

		this.statusPanel = new JPanel();
		this.statusPanel.setLayout(new BorderLayout());
		this.buttonBar.add(this.statusPanel, BorderLayout.WEST);

		this.indicatorPanel = new JPanel();
		this.statusPanel.add(this.indicatorPanel, BorderLayout.CENTER);
	}

	/**
	 * Returns null, so the startup job started in windowOpened hands null to applyData.
	 */
	private Object prepareData() throws Exception {
		return null;
	}

	private void applyData(Object data) {
	}

	/**
	 * Chooses the owner from comp: a Dialog or Frame is used directly, otherwise the parent chain
	 * is walked to the first Dialog or Frame, and with none found the dialog has no owner. comp
	 * must not be null, since a non-window comp has getParent called on it.
	 */
	public static HashMap<String, Object> progress(Component comp,
			HashMap<String, Object> data,
			HashMap<String, String> params,
			VariantHolder<HashMap<String, Object>> dataHolder,
			VariantHolder<String> errMsg) {

		WxPayDialog dlg = null;

		if (comp instanceof Dialog) {
			dlg = new WxPayDialog((Dialog) comp);
		} else if (comp instanceof Frame) {
			dlg = new WxPayDialog((Frame) comp);
		} else {
			Container parent = comp.getParent();

			while (parent != null
					&& !(parent instanceof Dialog || parent instanceof Frame)) {
				parent = parent.getParent();
			}

			if (parent != null) {
				if (parent instanceof Dialog) {
					dlg = new WxPayDialog((Dialog) parent);
				} else {
					dlg = new WxPayDialog((Frame) parent);
				}
			} else {
				dlg = new WxPayDialog();
			}
		}

		// data must carry an ACTION string; a missing entry would fail at the equals call, and
		// values other than "pay" or "refund" leave the title and prompt empty.
		dlg.setLocationRelativeTo(comp);
		dlg.params = params;
		dlg.dataHolder = dataHolder;
		String action = (String) data.get("ACTION");
		dlg.action = action;
		if (action.equals("pay")) {
			dlg.setTitle("支付处理窗口");
			dlg.promptLabel.setText("请录入付款码：");
		} else if (action.equals("refund")) {
			dlg.setTitle("退款处理窗口");
			dlg.promptLabel.setText("请录入零售小票中的参考号：");
		}
		dlg.setSize(400, 220);
		// Blocks here while the modal dialog is open; the code after it runs only after a hook or
		// CancelAction disposes the dialog.
		dlg.setVisible(true);

		// Empty if nothing has written to it, otherwise holds the keys written by the last hook or
		// by CancelAction.
		return dlg.resultHolder;
	}

	private class WindowListener extends java.awt.event.WindowAdapter {
		@Override
		public void windowClosed(WindowEvent e) {

		}

		/**
		 * Both workers are given the title, the status panel and a component list; the pay
		 * worker's list includes the normal buttons while the abort worker's includes the whole
		 * action panel with the abort button.
		 */
		public void windowOpened(WindowEvent e) {
			WxPayDialog.this.payWorker.attachDesktop(
					WxPayDialog.this.getTitle(), 2,
					WxPayDialog.this.statusPanel,
					new Component[] { WxPayDialog.this.inputPanel,
							WxPayDialog.this.normalButtonPanel });
			WxPayDialog.this.abortWorker.attachDesktop(
					WxPayDialog.this.getTitle(), 2,
					WxPayDialog.this.statusPanel,
					new Component[] { WxPayDialog.this.inputPanel,
							WxPayDialog.this.actionPanel });

			// This startup job and hook only pass prepareData's result to applyData; ConfirmAction
			// later replaces both with the real pay job and hook.
			WxPayDialog.this.payWorker
					.setWorker(new com.jalratro.econnect.client.WireWorker.Worker() {
						public Object work() throws Throwable {
							return WxPayDialog.this.prepareData();
						}
					});

			WxPayDialog.this.payWorker
					.setHook(new com.jalratro.econnect.client.WireWorker.Hook() {
						public void hook(Object result) {

							WxPayDialog.this.applyData(result);
						}
					});

			WxPayDialog.this.payWorker.start();
		}
	}

	/**
	 * Fired every second by countdownTimer: with countdown reset to 60 the first tick shows 59,
	 * the sixtieth shows 0, and the next tick takes it to -1 and stops the timer, leaving the text
	 * at 0.
	 */
	private class ShowHintMsgAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent ae) {
			countdown--;
			if (countdown < 0) {
				countdownTimer.stop();
			} else {
				messageLabel
						.setText("<html>如果顾客在<font size = '22' color='green'>"
								+ countdown
								+ "</font>秒内未成功输入密码，支付将自动撤销！</html>");
			}
		}
	}

	/**
	 * Fired once, 10 seconds after a payment enters the waiting state, so the abort button appears
	 * only after that delay.
	 */
	private class ShowAbortButtonAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent ae) {
			abortPanel.setVisible(true);
		}
	}

	/**
	 * Fired once at 50 seconds, so the abort button is offered for about 40 seconds of the
	 * 60-second countdown.
	 */
	private class HideAbortButtonAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent ae) {
			abortPanel.setVisible(false);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Ignores repeat clicks while a job is running, so only one remote call is in flight
			// on payWorker.
			if (!payWorker.isIdle()) {
				return;
			}

			// Trimmed so that whitespace only counts as empty; the error message names the pay
			// code or the reference number depending on the action.
			String authCode = authCodeField.getText().trim();
			if (authCode.length() == 0) {
				JOptionPane.showMessageDialog(WxPayDialog.this, action
						.equals("pay") ? "付款码不能为空，请输入付款码！" : "参考号不能为空，请输入参考号！",
						WxPayDialog.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);
				authCodeField.requestFocusInWindow();
				return;
			}

			boolean isPortal;
			if (action.equals("pay")) {
				params.put("auth_code", authCode);
			} else {
				isPortal = false;
				// Only the exact string "T" turns on portal mode, where the refund amount is typed
				// in; otherwise the amount comes from PAY_VAL in params.
				String is_portal = params.get("IS_PORTAL");
				if (is_portal != null && is_portal.equals("T")) {
					isPortal = true;
				}
				String payVal = "0";
				if (isPortal) {
					// A null result means the input box was dismissed, so nothing is sent.
					payVal = JOptionPane.showInputDialog("请输入退款金额！");
					if (payVal == null) {
						return;
					}
					// Parsed once only to check the text; the value used is parsed again below.
					try {
						new BigDecimal(payVal);
					} catch (NumberFormatException nfe) {
						JOptionPane.showMessageDialog(WxPayDialog.this,
								"退款金额无效，请输入数字！",
								WxPayDialog.this.getTitle(),
								JOptionPane.ERROR_MESSAGE);
						return;
					}
				} else {
					payVal = params.get("PAY_VAL");
				}
				// For refunds the entered text is the reference number and is sent as
				// out_trade_no, not as auth_code.
				params.put("out_trade_no", authCode);

				// Converts the amount to an integer in hundredths: "12.5" gives 1250 and "0.01"
				// gives 1; intValue drops any digits beyond the second decimal place, so "1.239"
				// gives 123.
				BigDecimal amt = new BigDecimal(payVal);
				BigDecimal b100 = new BigDecimal(100);
				int money = amt.multiply(b100).intValue();
				params.put("refund_fee", String.valueOf(money));
			}

			// Copied into finals because the anonymous job below reads them when it builds the
			// query attributes.
			final String totalFee = params.get("total_fee");
			final String PAY_MODE_CODE = params.get("PAY_MODE_CODE");
			final String SHOP_ID = params.get("SHOP_ID");
			final String MACH_ID = params.get("MACH_ID");
			final String CUST_ID = params.get("CUST_ID");
			final String CUST_OWNER_ID = params.get("CUST_OWNER_ID");
			final String OP_ENTER = params.get("OP_ENTER");
			payWorker
					.setWorker(new com.jalratro.econnect.client.WireWorker.Worker() {
						public Object work() throws Throwable {
							WXPay wxPay = (WXPay) new RMIProxy(Consumer
									.getDefaultConsumer().getSession())
									.newStub(WXPay.class);
							VariantHolder<String> errMsg = new VariantHolder<String>();
							// Cleared before each call so keys from an earlier attempt cannot
							// reach the hook.
							dataHolder.value.clear();
							if (action.equals("pay")) {
								wxPay.micropay(params, dataHolder, errMsg);
								HashMap<String, Object> dataMap = dataHolder.value;
								String status = ((String) dataMap
										.get("trade_status"));
								// The waiting status means the customer still has to confirm; the
								// job then starts the abort timers and the countdown and blocks in
								// queryPayResult until that call returns.
								if (status != null
										&& status.equals("ON_WAITING_USER_PAYING")) {
									messageLabel
											.setText("<html>如果顾客在<font size='22' color='green'>60</font>秒内未成功输入密码，支付将自动撤销！</html>");
									// Timers run on the Swing event thread, so their actions
									// change the panel and label there.
									abortButtonTimer = new Timer(10000,
											showAbortButtonAction);
									abortButtonTimer.setRepeats(false);
									abortButtonTimer.start();

									// 50秒后隐藏撤销按钮
									hideAbortTimer = new Timer(50000,
											hideAbortButtonAction);
									hideAbortTimer.setRepeats(false);
									hideAbortTimer.start();

									// The trade number from micropay is written back into params,
									// where a later abort's reverseByLoop call can use it.
									final String tradeNo = (String) dataMap
											.get("out_trade_no");
									Object key = dataMap.get("KEY");
									params.put("out_trade_no", tradeNo);
									HashMap<String, Object> attributes = new HashMap<String, Object>();
									attributes.put("total_fee", totalFee);
									attributes.put("out_trade_no", tradeNo);
									attributes.put("PAY_MODE_CODE",
											PAY_MODE_CODE);
									attributes.put("SHOP_ID", SHOP_ID);
									attributes.put("MACH_ID", MACH_ID);
									attributes.put("CUST_ID", CUST_ID);
									attributes.put("CUST_OWNER_ID",
											CUST_OWNER_ID);
									attributes.put("OP_ENTER", OP_ENTER);

									VariantHolder<HashMap<String, Object>> queryResultHolder = new VariantHolder<HashMap<String, Object>>();
									queryResultHolder.value = new HashMap<String, Object>();

									countdown = 60;
									countdownTimer = new Timer(1000,
											showHintMsgAction);
									countdownTimer.start();

									// A query pay_status of "success" copies its trade_status and
									// trade_no over the micropay values, so the hook judges the
									// payment by the query result.
									wxPay.queryPayResult(key, (HashMap) attributes,
											queryResultHolder, errMsg);
									HashMap<String, Object> queryResult = queryResultHolder.value;
									String queryStatus = (String) queryResult
											.get("pay_status");
									if (queryStatus != null
											&& queryStatus.equals("success")) {
										// 查询成功
										dataHolder.value.put("trade_status",
												queryResult
														.get("trade_status"));
										dataHolder.value.put("trade_no",
												queryResult
														.get("trade_no"));
									}
								}
							} else {
								wxPay.refund(params, dataHolder, errMsg);
							}
							// Element 0 is the result map and element 1 the error text, which is
							// the layout both hooks read back.
							return new Object[] { dataHolder.value,
									errMsg.value };
						}
					});
			payWorker
					.setHook(new com.jalratro.econnect.client.WireWorker.Hook() {
						public void hook(Object result) {
							// The hook clears itself and the corrector after running, so each
							// confirm sets a fresh job and hook before starting.
							payWorker.setCorrector(null);
							payWorker.setHook(null);
							HashMap<String, Object> resultData = (HashMap<String, Object>) ((Object[]) result)[0];
							String errMsg = (String) ((Object[]) result)[1];

							if (action.equals("pay")) {
								// Stops all three timers if they were created, so the countdown
								// and abort button stop once the pay result is in.
								if (countdownTimer != null) {
									countdownTimer.stop();
								}
								if (abortButtonTimer != null) {
									abortButtonTimer.stop();
								}
								if (hideAbortTimer != null) {
									hideAbortTimer.stop();
								}

								String tradeNo = (String) resultData
										.get("trade_no");
								String tradeStatus = (String) resultData
										.get("trade_status");

								// Success needs a non-blank trade_no and the status
								// ORDER_SUCCESS_PAY_SUCCESS; anything else, including a waiting
								// payment whose query did not succeed, is a failure.
								if (tradeNo != null
										&& tradeNo.trim().length() > 0
										&& tradeStatus != null
										&& tradeStatus
												.equals("ORDER_SUCCESS_PAY_SUCCESS")) {
									resultHolder.put("PAY_STATUS", "true");
									// PAY_VAL is built from the caller's total_fee, so total_fee
									// must be present and numeric for a successful payment.
									resultHolder.put("PAY_VAL", new BigDecimal(
											totalFee));
									resultHolder.put("out_trade_no",
											resultData.get("out_trade_no"));
									resultHolder.put("trade_no", tradeNo);
									resultHolder.put("trade_status_des",
											resultData.get("trade_status_des"));

									JOptionPane.showMessageDialog(
											WxPayDialog.this,
											"支付成功了！",
											WxPayDialog.this.getTitle(),
											JOptionPane.INFORMATION_MESSAGE);
									// Disposed through invokeLater so the dialog closes after the
									// current event handling finishes, which lets the blocked
									// progress call return.
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											dispose();
										}
									});
								} else {
									// On failure the code field and message are cleared and the
									// dialog stays open so the user can try again or cancel.
									resultHolder.put("PAY_STATUS", "false");
									resultHolder.put("ERR_MSG", errMsg);

									JOptionPane.showMessageDialog(
											WxPayDialog.this, "支付失败了："
													+ errMsg, WxPayDialog.this
													.getTitle(),
											JOptionPane.ERROR_MESSAGE);
									authCodeField.setText("");
									messageLabel.setText("");
								}

								// Removed so a later confirm or abort does not use the trade
								// number from this attempt.
								params.remove("out_trade_no");
								abortPanel.setVisible(false);
							} else {
								// A refund succeeds only when is_success is true and result_code
								// is ON_SUCCESS; is_success must be present because it is unboxed.
								boolean isSuccess = (Boolean) resultData
										.get("is_success");
								String resultCode = (String) resultData
										.get("result_code");
								// 退款成功后返回的退款对应的流水号
								String tradeNo = (String) resultData
										.get("trade_no");
								if (isSuccess && resultCode != null
										&& resultCode.equals("ON_SUCCESS")) {
									resultHolder.put("PAY_STATUS", "true");
									resultHolder.put("out_trade_no",
											resultData.get("out_trade_no"));
									resultHolder.put("trade_no", tradeNo);
									resultHolder.put("trade_status_des",
											resultData.get("trade_status_des"));

									JOptionPane.showMessageDialog(
											WxPayDialog.this,
											"退款成功了！",
											WxPayDialog.this.getTitle(),
											JOptionPane.INFORMATION_MESSAGE);
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											dispose();
										}
									});
								} else {
									resultHolder.put("PAY_STATUS", "false");
									resultHolder.put("ERR_MSG", errMsg);

									JOptionPane.showMessageDialog(
											WxPayDialog.this, "退款失败了："
													+ errMsg, WxPayDialog.this
													.getTitle(),
											JOptionPane.ERROR_MESSAGE);
									authCodeField.setText("");
									messageLabel.setText("");
								}
							}
						}
					});

			payWorker.start();
		}
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			authCodeField.setText("");
			// Sets the cancel status and message for the current action before closing; any
			// earlier result in resultHolder keeps its other keys.
			resultHolder.put("PAY_STATUS", "false");
			resultHolder.put("ERR_MSG", action.equals("pay") ? "您取消了支付！" : "您取消了退款！");
			dispose();
		}

	}

	/**
	 * Interrupts the pay job first, then runs reverseByLoop on its own worker; a second click
	 * while that job is running only interrupts again.
	 */
	private class AbortAction extends AbstractAction {
		AbortAction() {
			super("终止", null);
		}

		public void actionPerformed(ActionEvent ae) {
			payWorker.interrupt();
			if (!abortWorker.isIdle()) {
				return;
			}

			// countdownTimer and hideAbortTimer are created in the waiting branch of the pay job,
			// which is also where the abort button becomes visible.
			if (countdownTimer.isRunning()) {
				countdownTimer.stop();
			}
			if (hideAbortTimer.isRunning()) {
				hideAbortTimer.stop();
			}

			messageLabel.setText("撤销处理中，请稍等。。。");

			abortWorker
					.setWorker(new com.jalratro.econnect.client.WireWorker.Worker() {
						public Object work() throws Throwable {
							WXPay wxPay = (WXPay) new RMIProxy(Consumer
									.getDefaultConsumer().getSession())
									.newStub(WXPay.class);
							VariantHolder<String> errMsg = new VariantHolder<String>();
							// Uses the same params, including the out_trade_no written in the
							// waiting branch, and writes its result into the shared dataHolder.
							wxPay.reverseByLoop(params, dataHolder, errMsg);

							return new Object[] { dataHolder.value, errMsg.value };
						}
					});
			abortWorker
					.setHook(new com.jalratro.econnect.client.WireWorker.Hook() {
						public void hook(Object result) {
							// Clears the pay worker's corrector and hook, not the abort worker's,
							// so a pay result arriving after the interrupt is not reported.
							payWorker.setCorrector(null);
							payWorker.setHook(null);
							final HashMap<String, Object> resultData = (HashMap<String, Object>) ((Object[]) result)[0];
							String errMsg = (String) ((Object[]) result)[1];

							String reverseResult = (String) resultData
									.get("reverse_result");
							// Blank server text is replaced so the message box is never empty; the
							// same text is shown for success and failure, only the icon differs.
							if (errMsg == null || errMsg.trim().length() == 0) {
								errMsg = "未知错误！";
							}
							if (reverseResult != null
									&& reverseResult.equals("success")) {
								JOptionPane.showMessageDialog(
										WxPayDialog.this,
										errMsg,
										WxPayDialog.this.getTitle(),
										JOptionPane.INFORMATION_MESSAGE);
							} else {
								JOptionPane.showMessageDialog(
										WxPayDialog.this,
										errMsg,
										WxPayDialog.this.getTitle(),
										JOptionPane.ERROR_MESSAGE);
							}

							// Resets the input, message, trade number and abort button so the next
							// confirm starts from a clean state.
							authCodeField.setText("");
							messageLabel.setText("");
							params.remove("out_trade_no");
							abortPanel.setVisible(false);
						}
					});
			// If the reverse job is interrupted, the pay hook is dropped and the same fields are
			// reset as after a completed reverse.
			abortWorker
					.setInterrupter(new com.jalratro.econnect.client.WireWorker.Interrupter() {
						public void interrupt() {
							payWorker.setHook(null);
							authCodeField.setText("");
							messageLabel.setText("");
							params.remove("out_trade_no");
							abortPanel.setVisible(false);
						}
					});

			abortWorker.start();
		}
	}

	/**
	 * Enter in the code field triggers the confirm button, so a code followed by Enter is
	 * submitted without a click.
	 */
	private class AuthCodeFieldKeyListener extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				confirmButton.doClick();
			}
		}
	}
}
