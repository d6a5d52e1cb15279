/*
 * Shows a modal dialog that reads a payment code or a refund reference, sends a pay or refund
 * request through an RMI stub of AlipayPay2 on a VisibleWireWorker, and returns the outcome to the
 * caller as a map. progress picks an owner window, installs the caller's parameters and outHolder,
 * sets the title and prompt from the ACTION option, and blocks in setVisible until the dialog is
 * disposed. ConfirmAction, which Enter in the code field also triggers, adds request keys to
 * parameters, makes the remote call in the worker and reads the reply in the worker's hook.
 * CancelAction and every outcome branch write PAY_STATUS and related keys into resultMap, which
 * progress returns after the dialog closes.
 */
package com.jalratro.workbench.device.alipay2.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.alipay2.intf.AlipayPay2;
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
import javax.swing.border.TitledBorder;

public class AliPayBarCodePay2Dialog extends JDialog {
  private JPanel padPanel;

  private JLabel promptLabel;

  private JTextField codeField;

  private JLabel messageLabel;

  private JButton cancelButton;

  private JButton confirmButton;

  private JPanel bottomPanel;

  private JPanel inputPanel;

  private JPanel buttonsPanel;

  private JPanel westPanel;

  private JPanel centerPanel;

  /**
   * Runs the remote call off the event thread. It is shared by the first run in windowOpened and
   * by every Confirm, and each of these replaces its worker and hook before calling start.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();

  /**
   * Map that progress returns. PAY_STATUS holds the string "true" or "false", not a Boolean, and
   * the success branches add trade_no and the other reply keys.
   */
  private HashMap<String, Object> resultMap = new HashMap<String, Object>();

  /**
   * Replaced in progress by the caller's own map, so dynamic_id, out_trade_no and refund_amount,
   * which ConfirmAction puts here, are also visible to the caller afterwards.
   */
  private HashMap<String, Object> parameters = new HashMap<String, Object>();

  private VariantHolder<HashMap<String, Object>> outHolder = new VariantHolder<HashMap<String, Object>>();

  /**
   * Set from options in progress. "pay" selects the payment path, and every other value is handled
   * as a refund by the actions below.
   */
  private String action = "";

  private ConfirmAction confirmAction = new ConfirmAction();

  private CancelAction cancelAction = new CancelAction();

  /**
   * buildLayout runs before pack so that pack sizes the window from the finished component tree.
   * With DO_NOTHING_ON_CLOSE, and no windowClosing handler in this class, the dialog closes only
   * through the dispose calls in CancelAction and in the success branches.
   */
  private void initialize() {
    this.buildLayout();

    this.pack();

    HelpManager.getDefault().registerHelpKey(this.getRootPane(),
        this.getClass().getName());

    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.addWindowListener(new WindowListener());
  }

  public AliPayBarCodePay2Dialog() {
    this.initialize();
  }

  public AliPayBarCodePay2Dialog(Dialog dialog) {
    super(dialog);

    this.initialize();
  }

  public AliPayBarCodePay2Dialog(Frame frame) {
    super(frame);

    this.initialize();
  }

  private void buildLayout() {
    this.setModal(true);

    this.inputPanel = new JPanel();
    this.inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout gridBagLayout = new GridBagLayout();
    // Rows 1, 3 and 5 and columns 0 and 4 are 5-pixel spacers around the prompt (row 0), code
    // field (row 2) and message (row 4).
    gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
    gridBagLayout.columnWidths = new int[] { 5, 0, 0, 0, 5 };
    this.inputPanel.setLayout(gridBagLayout);
    this.getContentPane().add(this.inputPanel, BorderLayout.CENTER);

    this.promptLabel = new JLabel();
    this.promptLabel.setText("");
    this.inputPanel.add(this.promptLabel, new GridBagConstraints(1, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.codeField = new JTextField();
    this.codeField.addKeyListener(new AuthCodeFieldKeyListener());

    this.inputPanel.add(this.codeField, new GridBagConstraints(1, 2, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.messageLabel = new JLabel();
    this.messageLabel.setText("");
    this.messageLabel.setForeground(Color.RED);
    this.messageLabel.setFont(new Font("宋体", Font.BOLD, 20));
    // Spans grid columns 1 and 2 and fills both directions, so long messages use the full width.
    this.inputPanel.add(this.messageLabel, new GridBagConstraints(1, 4, 2, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    this.padPanel = new JPanel();
    this.padPanel.setLayout(new BorderLayout());
    // weighty 1.0 makes this row take all extra vertical space, which keeps the rows above pinned
    // to the top.
    this.inputPanel.add(this.padPanel, new GridBagConstraints(1, 5, 1, 1, 0.0,
        1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.padPanel.setPreferredSize(new Dimension(0,
        this.codeField.getPreferredSize().width));

    this.bottomPanel = new JPanel();
    this.bottomPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.bottomPanel, BorderLayout.PAGE_END);

    this.buttonsPanel = new JPanel();
    FlowLayout flowLayout = new FlowLayout();
    flowLayout.setAlignment(FlowLayout.RIGHT);
    this.buttonsPanel.setLayout(flowLayout);
    this.bottomPanel.add(this.buttonsPanel, BorderLayout.EAST);

    this.confirmButton = new JButton();
    this.confirmButton.setAction(confirmAction);
    this.buttonsPanel.add(this.confirmButton);
    this.cancelButton = new JButton();
    this.cancelButton.setAction(this.cancelAction);
    this.buttonsPanel.add(this.cancelButton);

    this.westPanel = new JPanel();
    this.westPanel.setLayout(new BorderLayout());
    this.bottomPanel.add(this.westPanel, BorderLayout.WEST);

    this.centerPanel = new JPanel();
    this.westPanel.add(this.centerPanel, BorderLayout.CENTER);
  }

  /**
   * Result is handed to applyData by the hook that windowOpened installs.
   */
  private Object fetchData() throws Exception {
    return null;
  }

  private void applyData(Object object) {

  }

  public static HashMap<String, Object> progress(Component ancestor,
      HashMap<String, Object> options, HashMap<String, Object> parameters,
      VariantHolder<HashMap<String, Object>> outHolder,
      VariantHolder<String> errMsg) {
    AliPayBarCodePay2Dialog dialog;

    // The owner chosen here decides which window the modal dialog blocks and stays above. Example:
    // a JPanel inside a JFrame is not a Dialog or Frame itself, so the loop below climbs to the
    // JFrame.
    if (ancestor instanceof Dialog)
      dialog = new AliPayBarCodePay2Dialog((Dialog) ancestor);
    else if (ancestor instanceof Frame)
      dialog = new AliPayBarCodePay2Dialog((Frame) ancestor);
    else {
      // Walks up to the nearest Dialog or Frame so the modal dialog has an owner. With none, the
      // dialog has no owner. ancestor must not be null.
      Container owner = ancestor.getParent();

      while (owner != null
          && !(owner instanceof Dialog || owner instanceof Frame))
        owner = owner.getParent();

      if (owner != null) {
        if (owner instanceof Dialog)
          dialog = new AliPayBarCodePay2Dialog((Dialog) owner);
        else
          dialog = new AliPayBarCodePay2Dialog((Frame) owner);
      } else
        dialog = new AliPayBarCodePay2Dialog();
    }

    dialog.setLocationRelativeTo(ancestor);

    // Stored by reference rather than copied, so the remote call reads and writes the caller's own
    // map and holder.
    dialog.parameters = parameters;
    dialog.outHolder = outHolder;

    // ACTION must be present. Only "pay" and "refund" set a title and prompt, and any other value
    // leaves both empty.
    dialog.action = (String) options.get("ACTION");
    if (dialog.action.equals("pay")) {
      dialog.setTitle("支付处理窗口");
      dialog.promptLabel.setText("请录入付款码：");
    } else if (dialog.action.equals("refund")) {
      dialog.setTitle("退款处理窗口");
      dialog.promptLabel.setText("请录入零售小票中的参考号：");
    }

    dialog.setSize(400, 200);
    // Because the dialog is modal, this call blocks until dispose runs, and only then is resultMap
    // returned with whatever the actions wrote.
    dialog.setVisible(true);

    return dialog.resultMap;
  }

  private class WindowListener extends WindowAdapter {

    public void windowClosed(WindowEvent windowEvent) {

    }

    /**
     * On first showing, attaches the worker to westPanel along with the input and button panels,
     * then runs fetchData through it and passes its result to applyData when it completes.
     */
    public void windowOpened(WindowEvent windowEvent) {
      worker.attachDesktop(getTitle(), 2, westPanel,
          new Component[] { inputPanel, buttonsPanel });

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return fetchData();
        }
      });

      worker.setHook(new WireWorker.Hook() {
        public void hook(Object object) {
          applyData(object);
        }
      });

      worker.start();
    }
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    /**
     * Clears the field and records a failed status with a cancel message that depends on action,
     * then disposes, which releases the blocked setVisible in progress.
     */
    public void actionPerformed(ActionEvent event) {
      codeField.setText("");
      resultMap.put("PAY_STATUS", "false");
      resultMap.put("ERR_MSG",
          action.equals("pay") ? "您取消了支付！" : "您取消了退款！");

      dispose();
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent event) {
      // Returns at once while worker.isIdle() is false, so clicks or Enter presses during a
      // running call start no second request.
      if (!worker.isIdle())
        return;

      final String codeStr = codeField.getText().trim();
      if (codeStr.length() == 0) {
        JOptionPane.showMessageDialog(AliPayBarCodePay2Dialog.this,
            action.equals("pay") ? "付款码不能为空，请输入付款码！" : "参考号不能为空，请输入参考号！",
            getTitle(), JOptionPane.ERROR_MESSAGE);
        codeField.requestFocusInWindow();
        return;
      }

      // Pay sends the entered code as dynamic_id. Refund sends it as out_trade_no, with
      // refund_amount taken either from an input box when IS_PORTAL is "T" or from PAY_VAL in
      // parameters.
      if (action.equals("pay")) {
        parameters.put("dynamic_id", codeStr);
      } else {
        String isPortal = (String) parameters.get("IS_PORTAL");
        String payVal = "";
        if (isPortal != null && isPortal.equals("T")) {
          payVal = JOptionPane.showInputDialog("请输入退款金额！");
          // Cancelling or leaving the amount box blank returns focus to the field without changing
          // parameters or calling the service.
          if (payVal == null || payVal.trim().length() == 0) {
            codeField.requestFocusInWindow();
            return;
          }
        } else {
          payVal = (String) parameters.get("PAY_VAL");
        }
        parameters.put("out_trade_no", codeStr);
        parameters.put("refund_amount", payVal);
      }
      // total_fee comes from the caller's parameters and is used only in the pay-success branch,
      // where it becomes the BigDecimal stored under PAY_VAL.
      final String payVal = (String) parameters.get("total_fee");

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {

          // A new stub is built from the default consumer session on every Confirm. The call fills
          // outHolder and errMsg, and both are returned as a two-element array for the hook.
          AlipayPay2 pay2Intf = (AlipayPay2) new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(AlipayPay2.class);

          VariantHolder<String> errMsg = new VariantHolder<String>();

          if (action.equals("pay"))
            pay2Intf.tradePay(parameters, outHolder, errMsg);
          else
            pay2Intf.refund(parameters, outHolder, errMsg);

          return new Object[] { outHolder.value, errMsg.value };
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object object) {
          // Removes the corrector and this hook from the worker before the reply is read, so
          // neither stays attached once this Confirm is done.
          worker.setCorrector(null);
          worker.setHook(null);

          HashMap<String, Object> map = (HashMap<String, Object>) ((Object[]) object)[0];
          String errMsg = (String) ((Object[]) object)[1];

          if (action.equals("pay")) {
            String tradeNo = (String) map.get("trade_no");
            String tradeStatus = (String) map.get("trade_status");

            // Payment counts as successful only with a non-blank trade_no and a trade_status of
            // exactly ORDER_SUCCESS_PAY_SUCCESS. For example, trade_no "2001" with any other
            // status takes the failure branch.
            if (tradeNo == null
                || tradeNo.trim().length() <= 0
                || tradeStatus == null
                || !tradeStatus.equals("ORDER_SUCCESS_PAY_SUCCESS")) {
              resultMap.put("PAY_STATUS", "false");
              resultMap.put("ERR_MSG", errMsg);

              JOptionPane.showMessageDialog(AliPayBarCodePay2Dialog.this,
                  "支付失败了：" + errMsg, getTitle(), JOptionPane.ERROR_MESSAGE);

              // On failure the dialog stays open with empty fields, so the user can enter a new
              // code and confirm again, and a later success overwrites PAY_STATUS.
              codeField.setText("");
              messageLabel.setText("");
            } else {
              resultMap.put("PAY_STATUS", "true");
              resultMap.put("PAY_VAL", new BigDecimal(payVal));
              resultMap.put("out_trade_no", map.get("out_trade_no"));
              resultMap.put("trade_no", tradeNo);
              resultMap.put("trade_status_des", map.get("trade_status_des"));
              resultMap.put("DDT_PAY_VAL", map.get("DDT_PAY_VAL"));

              JOptionPane.showMessageDialog(AliPayBarCodePay2Dialog.this,
                  "支付成功了！", getTitle(), JOptionPane.INFORMATION_MESSAGE);

              // Disposal is queued on the event thread instead of being done inside the hook, so
              // the hook finishes before the modal loop in progress ends.
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  dispose();
                }
              });
            }
          } else {
            Boolean isSuccess = (Boolean) map.get("is_success");
            String resultCode = (String) map.get("result_code");
            String tradeNo = (String) map.get("trade_no");

            // Refund success requires is_success to be true and result_code to equal "SUCCESS".
            // Unlike a payment, a successful refund puts no PAY_VAL into resultMap.
            if (!isSuccess || resultCode == null
                || !resultCode.equals("SUCCESS")) {
              resultMap.put("PAY_STATUS", "false");
              resultMap.put("ERR_MSG", errMsg);

              JOptionPane.showMessageDialog(AliPayBarCodePay2Dialog.this,
                  "退款失败了：" + errMsg, getTitle(), JOptionPane.ERROR_MESSAGE);

              codeField.setText("");
              messageLabel.setText("");
            } else {
              resultMap.put("PAY_STATUS", "true");
              resultMap.put("out_trade_no", map.get("out_trade_no"));
              resultMap.put("trade_no", tradeNo);
              resultMap.put("trade_status_des", map.get("trade_status_des"));
              resultMap.put("DDT_PAY_VAL", map.get("DDT_PAY_VAL"));

              JOptionPane.showMessageDialog(AliPayBarCodePay2Dialog.this,
                  "退款成功了！", getTitle(), JOptionPane.INFORMATION_MESSAGE);

              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  dispose();
                }
              });
            }
          }
        }
      });
      // If the call is interrupted, the hook is removed so the reply handling above does not run
      // for that call, and the inputs are cleared for a fresh entry.
      worker.setInterrupter(new WireWorker.Interrupter() {
        public void interrupt() {
          worker.setHook(null);

          codeField.setText("");
          messageLabel.setText("");
        }
      });
      worker.start();
    }
  }

  private class AuthCodeFieldKeyListener extends KeyAdapter {
    /**
     * Enter in the code field clicks Confirm, so entering a code and pressing Enter submits it
     * without using the mouse.
     */
    public void keyPressed(KeyEvent event) {
      if (event.getKeyCode() == KeyEvent.VK_ENTER)
        confirmButton.doClick();
    }
  }
}
