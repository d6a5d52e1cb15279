/*
 * Picks which queued messages to send and sends them one by one through the SmsQueue service stub
 * bound to the task's session. An optional sub_task_id parameter of the form "remainder@divisor"
 * narrows the list with a modulo condition on SMS_ID. The optional sending_interval parameter sets
 * a pause between successful sends. A failed send is logged and skipped, while a failed listing or
 * any thrown error is logged and ends the run.
 */
package com.jalratro.workbench.sms.task;

import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;
import com.jalratro.workbench.sms.intf.SmsQueue;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * 发送短信的后台作业定义
 * 
 */
public class SmsQueueTask extends Task {
	/**
	 * 作业主入口方法
	 */
	@SuppressWarnings(value = { "unchecked" })
	@Override
	public void run() {
		String subTaskId = this.getParameters().getProperty("sub_task_id");
		String sendingInterval = this.getParameters().getProperty(
				"sending_interval");

		HashMap criteria = null;

		// With "1@4" the condition reads SMS_ID - FLOOR(SMS_ID / 4) * 4 = 1, which is SMS_ID mod 4
		// equal to 1, so it selects ids 1, 5, 9 and so on; tasks given 0@4 to 3@4 each take a
		// separate share of the queue.
		if (subTaskId != null && subTaskId.length() > 0) {
			String[] params = subTaskId.split("@");

			ConditionTree cndTree = new ConditionTree();
			ConditionLeafNode cndLeaf = new ConditionLeafNode(
					"SMS_ID - $FLOOR$(SMS_ID / " + params[1] + ") * "
							+ params[1], 1, "=");
			cndLeaf.setNumber(new BigDecimal(params[0]));
			cndTree.setRoot(cndLeaf);

			criteria = new HashMap();
			criteria.put("bound", cndTree);
		}

		SmsQueue smsQueue = (SmsQueue) new RMIProxy(this.getSession())
				.newStub(SmsQueue.class);

		VariantHolder recordSetHolder = new VariantHolder();
		// list casts the holder's value to RecordSet and loads rows into it, so an empty RecordSet
		// must be placed there before the call.
		recordSetHolder.value = new RecordSet();
		VariantHolder errorHolder = new VariantHolder();

		try {
			if (smsQueue.list(criteria, recordSetHolder, errorHolder)) {
				RecordSet recordSet = (RecordSet) recordSetHolder.value;

				for (int i = 0; i < recordSet.recordCount(); ++i) {
					if (smsQueue.send(
							new Object[] {
									recordSet.getRecord(i).getField("UNIT_ID")
											.getNumber(),
									recordSet.getRecord(i).getField("SMS_ID")
											.getNumber() }, errorHolder)) {
						long minMillis = 0;
						try {
							// A missing or non-numeric interval leaves minMillis at 0, and then
							// there is no pause.
							minMillis = Long.parseLong(sendingInterval);
						} catch (Exception e) {
						}
						if (minMillis != 0) {
							Thread.sleep(minMillis);
						}
					} else {
						// A failed send does not stop the loop, and the message stays for a later
						// run.
						this.getOwner().log((String) errorHolder.value, false);
					}
				}
			} else {
				throw new Exception((String) errorHolder.value);
			}
		} catch (Throwable e) {
			this.getOwner().log(e.getMessage(), false);
		}
	}
}
