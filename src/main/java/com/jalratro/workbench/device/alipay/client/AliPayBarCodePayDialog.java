/*
 * Runs an Alipay barcode payment or refund as a modal dialog: the caller passes request
 * parameters, the cashier types a payment code or receipt reference number, and a background
 * VisibleWireWorker calls the remote AlipayPay stub. progress builds the dialog, copies the
 * caller's parameter map and response holder into it, and blocks in setVisible until a hook or
 * CancelAction disposes it; it then returns resultMap. When a payment is still waiting for the
 * customer's password, timers show a countdown and, from 10 to 50 seconds, an abort button. That
 * button interrupts the payment and starts a reversal on a second worker. requestParams and
 * responseHolder are shared by both workers and their hooks, and are written by them.
 */
package com.jalratro.workbench.device.alipay.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.alipay.intf.AlipayPay;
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
import java.awt.event.WindowAdapter;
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
 * 支付宝条码支付对话框，用于付款码支付及退款时输入零售小票中的参考号
 *
 */
public class AliPayBarCodePayDialog extends JDialog {
    private JPanel codePanel;
    private JLabel promptLabel;
    private JTextField inputField;
    private JLabel statusLabel;
    private JButton cancelButton;
    private JButton confirmButton;
    private JPanel southPanel;
    /**
     * Holds the prompt, the input field, the red status label and codePanel in a GridBagLayout; it
     * is also one of the components passed to both workers in windowOpened.
     */
    private JPanel inputPanel;
    /**
     * Holds mainButtonPanel in its centre and abortPanel on its east side; it is passed to
     * reverseWorker.attachDesktop in windowOpened.
     */
    private JPanel eastPanel;
    private JPanel westPanel;
    private JPanel mainButtonPanel;
    /**
     * Starts hidden. ShowAbortButtonAction shows it, and HideAbortButtonAction, the pay hook and
     * the reversal hook and interrupter hide it again.
     */
    private JPanel abortPanel;
    private JButton abortButton;
    private JPanel westCenterPanel;

    /**
     * Both workers are attached to westPanel when the window opens. payWorker also runs the
     * prepareData/applyData pair on opening before any confirm can use it.
     */
    private VisibleWireWorker payWorker = new VisibleWireWorker();                     //条码支付远程调用工作线程
    private VisibleWireWorker reverseWorker = new VisibleWireWorker();                 //撤销条码支付远程调用工作线程

    /**
     * Filled by CancelAction or by the worker hooks and returned by progress after the modal
     * dialog closes; each path in this class that disposes the dialog writes PAY_STATUS first.
     */
    private HashMap<String, Object> resultMap = new HashMap<String, Object>();          //作为函数的返回值，传回结果
    /**
     * Replaced in progress by the caller's map, so the dynamic_id, out_trade_no and refund_amount
     * entries written here are visible to the caller.
     */
    private HashMap<String, String> requestParams = new HashMap<String, String>();     //将支付请求封装在HashMap对象中
    /**
     * Replaced in progress by the caller's holder; every remote call writes its reply into this
     * holder's value, and the pay query merges trade_status and trade_no into that same map.
     */
    private VariantHolder<HashMap<String, Object>> responseHolder = new VariantHolder<HashMap<String, Object>>();  //远程方法返回值
    /**
     * Either "pay" or "refund" as set by progress. Any value other than "pay" takes the refund
     * branches in ConfirmAction and the hooks.
     */
    private String actionType = "";                                                                             //操作类型
    /**
     * Created only when a payment comes back in process; the timer is one-shot and fires after
     * 10,000 ms.
     */
    private Timer abortShowTimer = null;          //终止按钮显示延时，时间结束后触发
    private Timer abortHideTimer = null;          //终止按钮隐藏延时，时间结束后触发
    private Timer countdownTimer = null;          //倒计时时间，每秒钟调用一次显示倒计时信息
    /**
     * Reset to 60 for each in-process payment and decremented once a second by ShowHintMsgAction.
     */
    private int countdownSeconds = 60;            //倒计时秒数
    private ConfirmAction confirmAction = new ConfirmAction();
    private CancelAction cancelAction = new CancelAction();
    private AbortAction abortAction = new AbortAction();
    private ShowAbortButtonAction showAbortAction = new ShowAbortButtonAction();

    private HideAbortButtonAction hideAbortAction = new HideAbortButtonAction();
    private ShowHintMsgAction showHintAction = new ShowHintMsgAction();

    /**
     * Builds the layout and registers help under this class name. DO_NOTHING_ON_CLOSE makes the
     * window's close button do nothing, so the dialog closes only through dispose calls in the
     * actions and hooks.
     */
    private void initialize() {
        buildComponents();
        pack();
        HelpManager.getDefault().registerHelpKey(this.getRootPane(), this.getClass().getName());
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        this.addWindowListener(new WindowListener());
    }

    public AliPayBarCodePayDialog() {
        super();

        this.initialize();
    }

    public AliPayBarCodePayDialog(Dialog owner) {
        super(owner);

        this.initialize();
    }

    public AliPayBarCodePayDialog(Frame owner) {
        super(owner);

        this.initialize();
    }

    /**
     * setModal(true) here is what makes setVisible in progress block until the dialog is disposed.
     */
    private void buildComponents() {
        this.setModal(true);

        this.inputPanel = new JPanel();
        inputPanel.setBorder(new TitledBorder(null, DataModel
                .getDefault().getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout inputPanelLayout = new GridBagLayout();
        // Rows 0, 2 and 4 hold the prompt, field and status label, with 5-pixel gaps in rows 1 and
        // 3. Columns 0 and 4 are 5-pixel margins around the content in column 1.
        int[] rows = new int[] {
                0,5,0,5,0,5
        };
        inputPanelLayout.rowHeights = rows;
        int[] cols = new int[] {
                5,0,0,0,5
        };
        inputPanelLayout.columnWidths = cols;
        this.inputPanel.setLayout(inputPanelLayout);
        this.getContentPane().add(this.inputPanel, BorderLayout.CENTER);

        this.promptLabel = new JLabel();
        this.promptLabel.setText("");
        inputPanel.add(promptLabel, new GridBagConstraints(1, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));
        this.inputField = new JTextField();
        this.inputField.addKeyListener(new AuthCodeFieldKeyListener());
        this.inputPanel.add(inputField, new GridBagConstraints(1, 2, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        this.statusLabel = new JLabel();
        this.statusLabel.setText("");
        this.statusLabel.setForeground(Color.RED);
        // Status messages are shown in red, bold, 20-point type so the cashier sees the countdown
        // and reversal notices.
        this.statusLabel.setFont(new java.awt.Font("宋体", Font.BOLD, 20));//设置字体风格及大小
        // The status label spans two grid columns (1 and 2), while the prompt and field use only
        // column 1.
        this.inputPanel.add(this.statusLabel, new GridBagConstraints(1, 4, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                0, 0));

        this.codePanel = new JPanel();
        this.codePanel.setLayout(new BorderLayout());
        this.inputPanel.add(codePanel, new GridBagConstraints(1, 5, 1, 1, 0.0,
                1.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));
        // codePanel gets zero preferred width and a preferred height equal to the input field's
        // preferred width.
        this.codePanel.setPreferredSize(new Dimension(0, this.inputField.getPreferredSize().width));

        this.southPanel = new JPanel();
        this.southPanel.setLayout(new BorderLayout());
        this.getContentPane().add(this.southPanel, java.awt.BorderLayout.PAGE_END);

        this.eastPanel = new JPanel();
        this.eastPanel.setLayout(new BorderLayout());
        this.southPanel.add(this.eastPanel, java.awt.BorderLayout.EAST);

        this.mainButtonPanel = new JPanel();
        FlowLayout buttonPanelLayout = new FlowLayout();
        buttonPanelLayout.setAlignment(java.awt.FlowLayout.RIGHT);
        this.mainButtonPanel.setLayout(buttonPanelLayout);
        this.eastPanel.add(this.mainButtonPanel, java.awt.BorderLayout.CENTER);

        this.confirmButton = new JButton();
        this.confirmButton.setAction(confirmAction);
        this.mainButtonPanel.add(this.confirmButton);

        this.cancelButton = new JButton();
        this.cancelButton.setAction(cancelAction);
        this.mainButtonPanel.add(this.cancelButton);

        this.abortPanel = new JPanel();
        this.abortPanel.setVisible(false);
        FlowLayout gotBuddyPanelLayout = new FlowLayout();
        gotBuddyPanelLayout.setAlignment(java.awt.FlowLayout.RIGHT);
        this.abortPanel.setLayout(gotBuddyPanelLayout);
        this.eastPanel.add(this.abortPanel, BorderLayout.EAST);

        this.abortButton = new JButton();
        this.abortButton.setAction(abortAction);
        this.abortPanel.add(this.abortButton);

        this.westPanel = new JPanel();
        this.westPanel.setLayout(new BorderLayout());
        this.southPanel.add(this.westPanel, java.awt.BorderLayout.WEST);

        this.westCenterPanel = new JPanel();
        this.westPanel.add(this.westCenterPanel, java.awt.BorderLayout.CENTER);
    }

    /**
     * Run by payWorker from windowOpened; its return value is handed to applyData by that worker's
     * hook.
     */
    private Object prepareData() throws Exception {
        return null;
    }

    private void applyData(Object data) {

    }

    /**
     * Entry point. requestMap must contain ACTION; paramMap becomes requestParams and respMap
     * becomes responseHolder. parent must not be null, because the last branch calls
     * parent.getParent(). Returns resultMap once the modal dialog closes.
     */
    public static HashMap<String, Object> progress(Component parent, HashMap<String, Object> requestMap,
            HashMap<String, String> paramMap,
            VariantHolder<HashMap<String, Object>> respMap, VariantHolder<String> errMsg) {
        AliPayBarCodePayDialog dlg = null;

        if (parent instanceof Dialog) {
            dlg = new AliPayBarCodePayDialog((Dialog) parent);
        } else {
            if (parent instanceof Frame) {
                dlg = new AliPayBarCodePayDialog((Frame) parent);
            } else {
                // Walks up the container chain to the nearest Dialog or Frame to use as owner. For
                // example, a button inside a panel inside a frame gets the frame. If none is
                // found, the dialog has no owner.
                Container parentContainer = parent.getParent();

                while ((parentContainer != null)
                        && !((parentContainer instanceof Dialog) || (parentContainer instanceof Frame))) {
                    parentContainer = parentContainer.getParent();
                }

                if (parentContainer != null) {
                    if (parentContainer instanceof Dialog) {
                        dlg = new AliPayBarCodePayDialog((Dialog) parentContainer);
                    } else {
                        dlg = new AliPayBarCodePayDialog((Frame) parentContainer);
                    }
                } else {
                    dlg = new AliPayBarCodePayDialog();
                }
            }
        }

        dlg.setLocationRelativeTo(parent);

        dlg.requestParams = paramMap;                         //取得支付请求参数
        dlg.responseHolder = respMap;	                      //远程方法返回值

        // A missing ACTION gives null, and the equals call below then throws.
        String actionType = (String) requestMap.get("ACTION");     //动作类型标志
        dlg.actionType = actionType;
        if (actionType.equals("pay")) {                           //如果为付款码支付
            dlg.setTitle("支付处理窗口");
            dlg.promptLabel.setText("请录入付款码：");
        } else {
            if (actionType.equals("refund")) {                    //如果为退款
                dlg.setTitle("退款处理窗口");
                dlg.promptLabel.setText("请录入零售小票中的参考号：");
            }
        }
        // Called after pack in initialize, so this fixed 400x220 size replaces the packed size.
        dlg.setSize(400, 220);                         //支付对话框大小
        // Blocks here because the dialog is modal; control returns only after a hook or
        // CancelAction calls dispose.
        dlg.setVisible(true);

        return dlg.resultMap;
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Ignores Confirm (and Enter, which clicks it) while a payment or refund call, or the
            // opening preload, is still running on payWorker.
            if (!payWorker.isIdle()) {
                return;
            }

            final String authCode = inputField.getText().trim();  //付款码/参考号
            // Blank or all-space input shows an action-specific error, "payment code cannot be
            // empty" or "reference number cannot be empty", and puts focus back in the field.
            if (authCode.length() == 0) {
                JOptionPane
                        .showMessageDialog(
                                AliPayBarCodePayDialog.this,
                                actionType.equals("pay") ? "付款码不能为空，请输入付款码！"
                                        : "参考号不能为空，请输入参考号！", getTitle(),
                                JOptionPane.ERROR_MESSAGE);

                inputField.requestFocusInWindow();

                return;
            }

            if (actionType.equals("pay")) {
                requestParams.put("dynamic_id", authCode);        //付款码支付
            } else {
                String isPortObj = requestParams.get("IS_PORTAL");
                String amount = null;
                // When IS_PORTAL is "T", the operator types the refund amount; cancelling or
                // leaving it blank returns before any remote call. Otherwise the refund uses
                // PAY_VAL. The typed reference number goes out as out_trade_no.
                if (isPortObj != null && isPortObj.equals("T")) {    //由操作员输入退款金额
                    amount = JOptionPane.showInputDialog("请输入退款金额！");
                    if (amount == null || amount.trim().length() == 0) {
                        inputField.requestFocusInWindow();
                        return;
                    }
                } else {	//否则使用支付金额
                    amount = requestParams.get("PAY_VAL");
                }
                requestParams.put("out_trade_no", authCode);      //退款
                requestParams.put("refund_amount", amount);
            }

            // Copied into final locals so the anonymous worker and hook can use them. On a
            // successful payment the hook parses totalFee with new BigDecimal, so total_fee must
            // hold a decimal string.
            final String totalFee = requestParams.get("total_fee");
            final String payModeCode = requestParams.get("PAY_MODE_CODE");
            final String shopID = requestParams.get("SHOP_ID");
            final String machID = requestParams.get("MACH_ID");
            final String custID = requestParams.get("CUST_ID");
            final String custOwnerID = requestParams.get("CUST_OWNER_ID");
            final String operEnter = requestParams.get("OP_ENTER");

            // The worker builds a fresh AlipayPay stub over the default consumer session on each
            // run and returns an Object[] of the reply map and the error message.
            payWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    AlipayPay alipay = (AlipayPay) new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(AlipayPay.class);
                    VariantHolder<String> errMsg = new VariantHolder<String>();

                    if (actionType.equals("pay")) {
                        // createandpay fills responseHolder.value; the next line dereferences that
                        // map, so the call must leave it non-null.
                        alipay.createandpay(requestParams, responseHolder, errMsg);
                        HashMap<String, Object> resMap = responseHolder.value;
                        String tradeStatus = (String) resMap.get("trade_status");

                        // ORDER_SUCCESS_PAY_INPROCESS means the customer still has to enter a
                        // password. The dialog then shows a 60-second notice, shows the abort
                        // button after 10 s, hides it after 50 s and polls for the final result.
                        if (tradeStatus != null && tradeStatus.equals("ORDER_SUCCESS_PAY_INPROCESS")) {
                            statusLabel.setText("<html>如果顾客在<font size='22' color='green'>60</font>秒内未成功输入密码，支付将自动撤销！</html>");
                            abortShowTimer = new javax.swing.Timer(10000, showAbortAction);
                            abortShowTimer.setRepeats(false);
                            abortShowTimer.start();
                            abortHideTimer = new javax.swing.Timer(50000, hideAbortAction);
                            abortHideTimer.setRepeats(false);
                            abortHideTimer.start();
                            String outTradeNo = (String) resMap.get("out_trade_no");   //本地订单号
                            Object key = resMap.get("KEY");		                               //系统关键字
                            // Stores the order number from the pay reply so that a reversal
                            // started by AbortAction sends it. Both hooks remove it again
                            // afterwards.
                            requestParams.put("out_trade_no", outTradeNo);            //更新本地订单号
                            // The query parameters are the captured request values plus the new
                            // order number; KEY from the pay reply is passed separately.
                            HashMap<String, Object> paramMap = new HashMap<String, Object>();//查询支付结果请求参数
                            paramMap.put("total_fee", totalFee);
                            paramMap.put("out_trade_no", outTradeNo);
                            paramMap.put("PAY_MODE_CODE", payModeCode);
                            paramMap.put("SHOP_ID", shopID);
                            paramMap.put("MACH_ID", machID);
                            paramMap.put("CUST_ID", custID);
                            paramMap.put("CUST_OWNER_ID", custOwnerID);
                            paramMap.put("OP_ENTER", operEnter);
                            VariantHolder<HashMap<String, Object>> retMap = new VariantHolder<HashMap<String, Object>>();
                            retMap.value = new HashMap<String, Object>();

                            // The first tick, after 1 s, shows 59, replacing the 60 set at the
                            // start of the branch. The count then goes down to 0, and the tick
                            // after that stops the timer.
                            countdownSeconds = 60;
                            countdownTimer = new javax.swing.Timer(1000, showHintAction);
                            countdownTimer.start();

                            // The query returns its result in retMap.value, which is pre-filled
                            // with an empty map. If pay_status is not "success", responseHolder
                            // keeps the in-process status and the hook reports a failure.
                            alipay.queryPayResult(key, (HashMap) paramMap, retMap, errMsg);
                            HashMap<String, Object> queryResultMap = retMap.value;      //查询支付结果
                            String payStatus = (String) queryResultMap.get("pay_status");

                            if (payStatus != null && payStatus.equals("success")) {      //如果支付成功
                                // Copies the final status and Alipay trade number into the pay
                                // reply, which is what the hook checks.
                                responseHolder.value.put("trade_status", queryResultMap.get("trade_status"));
                                responseHolder.value.put("trade_no", queryResultMap.get("trade_no"));
                            }
                        }
                    } else {
                        alipay.refund(requestParams, responseHolder, errMsg);   //退款
                    }

                    return new Object[] { responseHolder.value, errMsg.value };
                }
            });

            // The hook first clears payWorker's corrector and hook, so this handler stays attached
            // only for this run.
            payWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    payWorker.setCorrector(null);
                    payWorker.setHook(null);

                    HashMap<String, Object> respMap = (HashMap<String, Object>) ((Object[]) result)[0];
                    String errMsg = (String) ((Object[]) result)[1];

                    if (actionType.equals("pay")) {
                        // The null checks are needed because the timers exist only if a payment
                        // went in process. They are stopped whatever the outcome.
                        if (countdownTimer != null) {
                            countdownTimer.stop();
                        }
                        if (abortShowTimer != null) {
                            abortShowTimer.stop();      //关闭终止按钮显示定时器
                        }
                        if (abortHideTimer != null) {
                            abortHideTimer.stop();      //关闭终止按钮隐藏定时器
                        }
                        String outTradeNo = (String) respMap.get("trade_no");
                        String tradeStatus = (String) respMap.get("trade_status");

                        // Success requires a non-blank trade_no and trade_status
                        // ORDER_SUCCESS_PAY_SUCCESS, either straight from createandpay or copied
                        // in after a successful query.
                        if (outTradeNo != null && outTradeNo.trim().length() > 0
                                && tradeStatus != null && tradeStatus.equals("ORDER_SUCCESS_PAY_SUCCESS")) {
                            resultMap.put("PAY_STATUS", "true");             //支付成功
                            resultMap.put("PAY_VAL", new BigDecimal(totalFee));//支付金额
                            resultMap.put("trade_status", tradeStatus);     //交易状态
                            resultMap.put("out_trade_no", respMap.get("out_trade_no"));
                            resultMap.put("trade_no", outTradeNo);          //支付宝订单号
                            resultMap.put("trade_status_des", respMap.get("trade_status_des"));
                            JOptionPane.showMessageDialog(AliPayBarCodePayDialog.this, "支付成功了！", getTitle(), JOptionPane.INFORMATION_MESSAGE);

                            // Disposal is queued with invokeLater so the hook returns first;
                            // closing the dialog releases the setVisible call in progress.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    AliPayBarCodePayDialog.this.dispose();
                                }
                            });
                        } else {
                            // On failure the dialog stays open with a cleared field, so the
                            // cashier can scan a new code. resultMap keeps the failure until a
                            // later outcome overwrites it.
                            resultMap.put("PAY_STATUS", "false");            //支付失败
                            resultMap.put("ERR_MSG", errMsg);              //失败信息
                            JOptionPane.showMessageDialog(AliPayBarCodePayDialog.this, "支付失败了：" + errMsg, getTitle(),
                                    JOptionPane.ERROR_MESSAGE);
                            inputField.setText("");
                            statusLabel.setText("");
                        }
                        // Removes the order number so that a later attempt or reversal does not
                        // reuse an old order.
                        requestParams.remove("out_trade_no");    //删除本地订单号参数
                        abortPanel.setVisible(false);                //隐藏终止按钮
                    } else {                                      //退款
                        // is_success must be present as a Boolean; a missing value would fail when
                        // unboxed.
                        boolean isSuccess = ((Boolean) respMap.get("is_success")).booleanValue();
                        String resultCode = (String) respMap.get("result_code");
                        String refundNo = (String) respMap.get("trade_no");//退款支付宝订单号

                        // A refund counts as successful only if is_success is true and result_code
                        // is "SUCCESS"; otherwise the error is shown and the field is cleared for
                        // another try.
                        if (isSuccess && resultCode != null && resultCode.equals("SUCCESS")) {
                            resultMap.put("PAY_STATUS", "true");      //退款成功
                            resultMap.put("out_trade_no", respMap.get("out_trade_no"));    //退款本地订单号
                            resultMap.put("trade_no", refundNo);                          //退款支付宝订单号
                            resultMap.put("trade_status_des", respMap.get("trade_status_des"));//退款状态描述
                            JOptionPane.showMessageDialog(AliPayBarCodePayDialog.this, "退款成功了！", getTitle(), JOptionPane.INFORMATION_MESSAGE);

                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    AliPayBarCodePayDialog.this.dispose();
                                }
                            });
                        } else {
                            resultMap.put("PAY_STATUS", "false");      //退款失败
                            resultMap.put("ERR_MSG", errMsg);         //失败信息
                            JOptionPane.showMessageDialog(AliPayBarCodePayDialog.this, "退款失败了：" + errMsg, getTitle(),
                                    JOptionPane.ERROR_MESSAGE);
                            inputField.setText("");
                            statusLabel.setText("");
                        }
                    }
                }
            });

            payWorker.start();
        }
    }

    /**
     * Records a cancelled outcome, "you cancelled the payment" or "you cancelled the refund", and
     * closes the dialog, so progress returns PAY_STATUS "false" with that message.
     */
    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        public void actionPerformed(ActionEvent e) {
            inputField.setText("");
            resultMap.put("PAY_STATUS", "false");
            resultMap.put("ERR_MSG", actionType.equals("pay") ? "您取消了支付！" : "您取消了退款！");

            AliPayBarCodePayDialog.this.dispose();
        }
    }

    /**
     * Reachable only through the abort button, which is visible from 10 s to 50 s after a payment
     * goes in process. It interrupts the running payment, then starts a reversal of that order on
     * reverseWorker.
     */
    private class AbortAction extends AbstractAction {
        AbortAction() {
            super("终止", null);
        }

        public void actionPerformed(ActionEvent e) {
            payWorker.interrupt();      //终止支付请求工作线程
            // payWorker is interrupted on each click, but only one reversal runs at a time; clicks
            // during a running reversal stop here.
            if (!reverseWorker.isIdle()) {
                return;
            }
            // Both timers were created in the in-process branch before abortShowTimer could show
            // the button, so they are not null here.
            if (countdownTimer.isRunning())	{
                countdownTimer.stop();
            }
            if (abortHideTimer.isRunning()) {
                abortHideTimer.stop();      //关闭终止按钮隐藏定时器
            }
            // Shows "reversal in progress, please wait" while reverseWorker runs.
            statusLabel.setText("撤销处理中，请稍等。。。");

            reverseWorker.setWorker(new WireWorker.Worker() {      //调用远程发起撤销支付方法
                public Object work() throws Throwable {
                    AlipayPay alipay = (AlipayPay) new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(AlipayPay.class);
                    VariantHolder<String> errMsg = new VariantHolder<String>();

                    // reverseByLoop receives requestParams with the out_trade_no stored by the pay
                    // worker, and writes its reply into the shared responseHolder.
                    alipay.reverseByLoop(requestParams, responseHolder, errMsg);

                    return new Object[] { responseHolder.value, errMsg.value };
                }
            });

            reverseWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    payWorker.setCorrector(null);
                    payWorker.setHook(null);

                    HashMap<String, Object> resp = (HashMap<String, Object>) ((Object[]) result)[0];
                    String errMsg = (String) ((Object[]) result)[1];

                    String reverseResult = (String) resp.get("reverse_result");

                    // A blank server message becomes "unknown error!", because this same text is
                    // shown whether the reversal succeeds or fails.
                    if (errMsg == null || errMsg.trim().length() == 0) {
                        errMsg = "未知错误！";
                    }
                    // An information message marks a successful reversal, an error message a failed
                    // one; the UI is reset either way.
                    if (reverseResult != null && reverseResult.equals("success")) {
                        JOptionPane.showMessageDialog(AliPayBarCodePayDialog.this, errMsg, getTitle(),
                                JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(AliPayBarCodePayDialog.this, errMsg, getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                    }

                    // After a reversal the dialog stays open and resultMap is left as it was, so
                    // the cashier can start a new payment or cancel.
                    inputField.setText("");
                    statusLabel.setText("");
                    requestParams.remove("out_trade_no");    //删除本地订单号参数
                    abortPanel.setVisible(false);
                }
            });

            // Runs if reverseWorker is interrupted: it detaches payWorker's hook and resets the
            // field, the status label, the order number and the abort button, as the reversal hook
            // does.
            reverseWorker.setInterrupter(new WireWorker.Interrupter() {
                public void interrupt() {
                    payWorker.setHook(null);
                    inputField.setText("");
                    statusLabel.setText("");
                    requestParams.remove("out_trade_no");    //删除本地订单号参数
                    abortPanel.setVisible(false);
                }
            });

            reverseWorker.start();
        }
    }

    /**
     * Fired once by abortShowTimer 10 s after a payment goes in process.
     */
    private class ShowAbortButtonAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            abortPanel.setVisible(true);       //显示终止按钮
        }
    }

    /**
     * Fired once by abortHideTimer 50 s after a payment goes in process, unless AbortAction or the
     * pay hook stops that timer first.
     */
    private class HideAbortButtonAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            abortPanel.setVisible(false);      //隐藏终止按钮
        }
    }

    /**
     * One tick per second of countdownTimer. Once countdownSeconds drops below 0 the timer stops,
     * and the label keeps its last "0" text.
     */
    private class ShowHintMsgAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            countdownSeconds --;
            if (countdownSeconds < 0) {
                countdownTimer.stop();
            } else {
                statusLabel.setText("<html>如果顾客在<font size = '22' color='green'>" + countdownSeconds + "</font>秒内未成功输入密码，支付将自动撤销！</html>");
            }
        }
    }

    /**
     * Enter clicks the Confirm button, so it goes through the same idle and blank checks as a
     * mouse click.
     */
    private class AuthCodeFieldKeyListener extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                confirmButton.doClick();
            }
        }
    }

    private class WindowListener extends WindowAdapter {
        public void windowClosed(WindowEvent e) {

        }

        /**
         * Attaches payWorker to westPanel with inputPanel and mainButtonPanel, and reverseWorker
         * with inputPanel and eastPanel. It then runs prepareData on payWorker and hands the
         * result to applyData. Until that run finishes, payWorker is not idle and Confirm returns
         * at once.
         */
        public void windowOpened(WindowEvent e) {
            payWorker.attachDesktop(getTitle(), 2,
                    westPanel,
                    new Component[] { inputPanel, mainButtonPanel });

            reverseWorker.attachDesktop(getTitle(),
                    2, westPanel, new Component[] {
                            inputPanel, eastPanel });

            // This worker and hook are replaced by ConfirmAction each time Confirm starts a
            // request.
            payWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    return prepareData();
                }
            });

            payWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    applyData(result);
                }
            });

            payWorker.start();

        }
    }
}
