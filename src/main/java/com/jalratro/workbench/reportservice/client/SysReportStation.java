/*
 * Keeps an in-memory print queue of report jobs and a log of failed jobs, and prints queued jobs
 * one at a time on a background worker thread. queue() numbers a job, appends it and starts the
 * worker if none is running. The worker takes entries from the head, builds a Report and prints
 * it, then tells listeners the job was dequeued, or on failure stores an error entry and calls
 * errorOccurred. The queue list's lock guards the queue, the job counter and the worker field, and
 * where both locks are held it is taken before the listener list's lock. Jobs are refused until
 * open() is called, and close() empties both lists.
 */
package com.jalratro.workbench.reportservice.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.ReportBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * 
 * 报表站
 * 
 */
public class SysReportStation {
	/**
	 * 默认报表站
	 */
	public static SysReportStation defaultInstance = new SysReportStation();
	
	/**
	 * Both layouts are looked up once, when the instance is created, and give the fields that
	 * buildQueueRecord and buildErrorRecord fill.
	 */
	private RecordFormat queueFormat = DataModel.getDefault().getFormatTable().getRecord("RPT_Q");
	private RecordFormat errorFormat = DataModel.getDefault().getFormatTable().getRecord("RPT_ERR_LOG");

	/**
	 * Only queue() checks this flag, so after close() a job the worker has already taken still
	 * runs.
	 */
	private boolean opened = false;

	/**
	 * 返回报表站是否打开
	 * 
	 * @return 是否打开
	 */
	public boolean isOpen() {
		return this.opened;
	}

	/**
	 * 打开报表站
	 */
	public void open() {
		this.opened = true;
	}

	/**
	 * 关闭报表站，清空队列和错误记录
	 */
	public void close() {
		this.clearQueue();
		this.clearErrorLog();

		this.opened = false;
	}

	/**
	 * Next job number, read and incremented only under the queue lock so numbers are unique per
	 * station; close() does not reset it.
	 */
	private int jobSeq = 1;
	/* Entry: Object[5] { jobSeq (Integer), reportType (String), rpeExecParams (HashMap), report (byte[] or report key), joinTime (Date) } */
	private ArrayList<Object[]> queue = new ArrayList<Object[]>();
	/* Entry: Object[5] { jobSeq (Integer), reportType (String), rpeExecParams (HashMap), evtTime (Date), description (String) } */
	private ArrayList<Object[]> errorLog = new ArrayList<Object[]>();

	/**
	 * Copies an entry into a posted Record; machine id and user code come from the RMT_ keys of
	 * the params map, and the report payload at index 3 is not copied.
	 */
	private Record buildQueueRecord(Object[] queueRecord) {
		Record qRecord = new Record(this.queueFormat);

		qRecord.getField("JOB_ID").setNumber(new BigDecimal(((Integer) queueRecord[0]).intValue()));
		qRecord.getField("RPT_TYPE").setString(((String) queueRecord[1]));
		qRecord.getField("RMT_MACH_ID")
				.setString(((String) ((HashMap<?, ?>) queueRecord[2]).get("RMT_MACH_ID")));
		qRecord.getField("RMT_USER_CODE")
				.setString(((String) ((HashMap<?, ?>) queueRecord[2]).get("RMT_USER_CODE")));
		qRecord.getField("JOIN_TIME").setTime(((Date) queueRecord[4]));

		qRecord.post();

		return qRecord;
	}

	/**
	 * 返回队列长度
	 * 
	 * @return 队列长度
	 */
	public int getQueueLength() {
		return this.queue.size();
	}

	/**
	 * 列出队列
	 * 
	 * @return 队列记录集
	 */
	public RecordSet listQueue() {
		RecordSet rs = new RecordSet(this.queueFormat);
		rs.setTrace(false);

		// Holding the queue lock makes the record set a snapshot that concurrent queue, dequeue or
		// worker takes cannot change halfway.
		synchronized (this.queue) {
			for (int i = 0; i < this.queue.size(); i++) {
				rs.append(this.buildQueueRecord(this.queue.get(i)));
			}
		}

		rs.setTrace(true);
		return rs;
	}

	/**
	 * 将一个报表加入本地队列
	 * 
	 * @param reportType
	 *            报表类型
	 * @param report
	 *            报表数据
	 * @return 作业号
	 * @throws Exception
	 *             本地报表站未打开
	 */
	public int queue(String reportType, HashMap<String, Object> rpeExecParams, Object report)
			throws Exception {
		if (!this.opened) {
			throw new Exception(messages.getString("MSG_REPORT_STATION_IS_NOT_OPENED")); 
		}

		int jobId;

		synchronized (this.queue) {
			// The number is captured before the increment: on a fresh station the first call
			// returns 1 and leaves jobSeq at 2.
			jobId = this.jobSeq;

			Object[] queueRecord = new Object[] { this.jobSeq, reportType, rpeExecParams, report,
					new Date() };
			this.queue.add(queueRecord);
			this.jobSeq++;

			// Listeners run while the queue lock is still held, so a slow listener delays other
			// callers and the worker's next take.
			synchronized (this.listeners) {
				for (int i = 0; i < this.listeners.size(); i++) {
					this.listeners.get(i).queued(jobId, this.buildQueueRecord(queueRecord));
				}
			}

			// The worker sets this field to null under the same lock before it exits, so a
			// non-null value means a running thread and at most one worker exists.
			if (this.worker == null) {
				this.worker = new Thread(this.workerTask);
				this.worker.start();
			}
		}

		return jobId;
	}

	/**
	 * 按作业号使报表出队
	 * 
	 * @param jobId
	 *            作业号
	 * @return 操作是否成功
	 */
	public boolean dequeue(int jobId) {
		// Only the first entry with the job number is removed; a job the worker has already taken
		// is no longer in the list, so this returns false for it.
		int index = -1;

		synchronized (this.queue) {
			for (int i = 0; i < this.queue.size(); i++) {
				if (((Integer) queue.get(i)[0]).intValue() == jobId) {
					index = i;
					break;
				}
			}

			if (index >= 0) {
				this.queue.remove(index);

				synchronized (this.listeners) {
					for (int i = 0; i < this.listeners.size(); i++) {
						this.listeners.get(i).dequeued(jobId);
					}
				}
			}
		}

		return index >= 0 ? true : false;
	}

	/**
	 * 清空队列
	 */
	public void clearQueue() {
		// Listeners get cleared even when the queue was already empty; a job the worker is
		// printing is not affected.
		synchronized (this.queue) {
			this.queue.clear();

			synchronized (this.listeners) {
				for (int i = 0; i < this.listeners.size(); i++) {
					this.listeners.get(i).cleared();
				}
			}
		}
	}

	/**
	 * The description may be null when the failure carried no message.
	 */
	private Record buildErrorRecord(Object[] errorRecord) {
		Record eRecord = new Record(this.errorFormat);

		eRecord.getField("JOB_ID").setNumber(new BigDecimal(((Integer) errorRecord[0]).intValue()));
		eRecord.getField("RPT_TYPE").setString((String) errorRecord[1]);
		eRecord.getField("RMT_MACH_ID")
				.setString(((String) ((HashMap<?, ?>) errorRecord[2]).get("RMT_MACH_ID")));
		eRecord.getField("RMT_USER_CODE")
				.setString(((String) ((HashMap<?, ?>) errorRecord[2]).get("RMT_USER_CODE")));
		eRecord.getField("EVT_TIME").setTime((Date) errorRecord[3]);
		eRecord.getField("DESCRIPTION").setString((String) errorRecord[4]);

		eRecord.post();

		return eRecord;
	}

	/**
	 * 返回错误记录
	 * 
	 * @return 错误记录集
	 */
	public RecordSet listErrorLog() {
		RecordSet rs = new RecordSet(this.errorFormat);
		rs.setTrace(false);

		synchronized (this.errorLog) {
			for (int i = 0; i < this.errorLog.size(); i++) {
				rs.append(this.buildErrorRecord(this.errorLog.get(i)));
			}
		}

		rs.setTrace(true);
		return rs;
	}

	/**
	 * 清除错误记录
	 */
	public void clearErrorLog() {
		// Unlike clearQueue, no listener is told the log was emptied.
		synchronized (this.errorLog) {
			this.errorLog.clear();
		}
	}

	/**
	 * How the sender asked for the job to be printed (Report.run with action "remote" passes
	 * printerType/printerName for a bill printer): a bill printer, else the default printer.
	 */
	private static HashMap<String, String> printRun(HashMap<?, ?> rpeExecParams) {
		// The print action is always set; a missing printer key leaves a null value under that
		// key.
		HashMap<String, String> run = new HashMap<String, String>();
		run.put("action", "print");
		run.put("printerType", (String) rpeExecParams.get("printerType"));
		run.put("printerName", (String) rpeExecParams.get("printerName"));
		return run;
	}

	/**
	 * Guarded by the queue lock; null whenever no worker thread is running.
	 */
	private Thread worker = null;

	private Runnable workerTask = new Runnable() {
		public void run() {
			for (;;) {
				Object[] queueRecord = null;

				// The head is taken under the lock but printed outside it, so queue() and
				// dequeue() are not blocked while a report prints.
				synchronized (SysReportStation.this.queue) {
					if (SysReportStation.this.queue.size() > 0) {
						queueRecord = SysReportStation.this.queue.get(0);
						SysReportStation.this.queue.remove(0);
					}
				}

				if (queueRecord != null) {
					int jobId = ((Integer) queueRecord[0]).intValue();

					String reportType = (String) queueRecord[1];
					HashMap<?, ?> rpeExecParams = (HashMap<?, ?>) queueRecord[2];

					Object report = queueRecord[3];

					try {
						Report rep;
						// DATA means the payload is the report's bytes; KEY means it is handed
						// with the params to ReportBuilder. Any other type prints nothing but
						// still reaches the dequeued notice.
						if (reportType.equals("DATA")) {
							rep = new Report((byte[])report);
							rep.run(printRun(rpeExecParams));
							
						} else if (reportType.equals("KEY")) {
							rep = ReportBuilder.defaultInstance.build(report, (HashMap<String, Object>)rpeExecParams);
							if (rep == null)
								throw new Exception("Failed to build report.");
							rep.run(printRun(rpeExecParams));
							
						}

						// Listeners get the same dequeued event for a printed job as for one
						// removed by dequeue().
						synchronized (SysReportStation.this.listeners) {
							for (int i = 0; i < SysReportStation.this.listeners.size(); i++) {
								SysReportStation.this.listeners.get(i).dequeued(jobId);
							}
						}
					} catch (Throwable t) {
						// Catching Throwable keeps one failing job from ending the worker; the
						// entry records the failure time and the exception message.
						Object[] errorRecord = new Object[] { jobId, reportType, rpeExecParams,
								new Date(), t.getMessage() };
						SysReportStation.this.errorLog.add(errorRecord);

						synchronized (SysReportStation.this.listeners) {
							for (int i = 0; i < SysReportStation.this.listeners.size(); i++) {
								SysReportStation.this.listeners.get(i).errorOccurred(jobId,
										SysReportStation.this.buildErrorRecord(errorRecord));
							}
						}

						t.printStackTrace();
					}
				}

				synchronized (SysReportStation.this.queue) {
					// If a job arrived while the last one printed, the queue is not empty and the
					// loop goes on instead of exiting.
					if (SysReportStation.this.queue.isEmpty()) {
						// Cleared under the queue lock so queue() starts a new worker when needed
						SysReportStation.this.worker = null;
						break;
					}
				}
			}
		}
	};

	private ArrayList<QueueListener> listeners = new ArrayList<QueueListener>();

	/**
	 * 增加队列事件监听器
	 * 
	 * @param listener
	 *            队列事件监听器
	 */
	public void addQueueListener(QueueListener listener) {
		synchronized (this.listeners) {
			this.listeners.add(listener);
		}
	}

	/**
	 * 删除队列事件监听器
	 * 
	 * @param listener
	 *            队列事件监听器
	 */
	public void removeQueueListener(QueueListener listener) {
		synchronized (this.listeners) {
			this.listeners.remove(listener);
		}
	}

	/**
	 * Callbacks run on the thread that called queue, dequeue or clearQueue, or on the worker
	 * thread for finished and failed jobs.
	 */
	public interface QueueListener {
		void queued(int jobId, Record qRecord);
		
		void dequeued(int jobId);

		void cleared();

		void errorOccurred(int jobId, Record eRecord);
	}
	
	private static ResourceBundle messages = ResourceBundle.getBundle(
			SysReportStation.class.getPackage().getName() + ".Res");

}
