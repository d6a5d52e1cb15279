/*
 * Runs one desktop window for composing, sending and reading short system messages, built on five
 * in-memory datasets (drafts, receivers of the current draft, senders seen in incoming messages,
 * friends, and the attachment being composed) bound to tables and text fields, plus a read-only
 * HTML conversation pane. Incoming messages enter through the static post, which appends them to
 * the conversation and records their senders, or passes them to the notification window when this
 * frame is hidden. Local editing actions change the datasets directly. Remote calls instead go
 * through one shared VisibleWireWorker: an action sets a worker that makes the call and a hook
 * that applies its result, then starts it. After dataset changes, updateButtons and
 * updateFriendButtons recompute which actions are enabled. The constructor builds the components
 * before it sets up the HTML body element and the worker, and the first open checks privileges
 * before it switches the draft view and refreshes.
 */
package com.jalratro.workbench.message.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowStatus;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.swing.ExtensionFileFilter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.intf.SysPersonnelOfType;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.message.intf.SysMessage;
import com.jalratro.workbench.message.intf.SysMessageFriend;
import com.jalratro.workbench.message.intf.SysMessageReceiver;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.text.Collator;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * 系统消息窗口
 * 
 */
public class SysMessageFrame extends FunctionFrame {
	/**
	 * The one frame handed out by getInstance; the constructor also stores itself here, and
	 * internalFrameClosed sets it back to null so the next open or post builds a fresh frame.
	 */
	private static SysMessageFrame instance = null;
	
	//是否第一次弹出此窗口
	private boolean firstOpen = true;
	//初始化打开时，是否忽略刷新动作
	private boolean skipDraftRefresh = false;
	
	/**
	 * Filled by checkPrivileges during the first open; when it stays false, internalFrameOpened
	 * closes the frame straight away.
	 */
	private boolean hasPrivilege = false; //是否拥有权限
	
	//异步操作执行器
	private VisibleWireWorker wireWorker;
	
	/**
	 * Personnel record picked in the receiver dialog or batch loop; the RCVR_CODE change listener
	 * reuses it when its PRSNL_CODE matches the typed code, saving a remote lookup, and then sets
	 * it back to null.
	 */
	private Record receiverRecord;
	/**
	 * Friend-side counterpart of receiverRecord, read and cleared by the FRND_CODE change listener
	 * in the same way.
	 */
	private Record friendRecord;
	
	/**
	 * Document of conversationPane, obtained after the HTML editor kit is installed; post and
	 * appendSentMessage append HTML fragments to it.
	 */
	private HTMLDocument htmlDocument;
    /**
     * Insertion point for conversation entries: after construction it is the empty paragraph
     * created inside BODY, so each new fragment is inserted at the end of that paragraph.
     */
    private javax.swing.text.Element bodyElement;
	
	/**
	 * Bundle named after this package plus ".Res"; it provides the INFO_* templates used to format
	 * conversation entries and the MSG_* error texts.
	 */
	private static ResourceBundle bundle =
		ResourceBundle.getBundle(
			SysMessageFrame.class.getPackage().getName() + ".Res");
	
	/**
	 * Actions are created as field initializers, which run before the constructor body, so they
	 * already exist when initComponents binds buttons to them.
	 */
	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private DraftAction draftAction = new DraftAction();
	private HistoryAction historyAction = new HistoryAction();
	
	/**
	 * Draft-list actions, used only while the draft panel is visible.
	 */
	private DraftRefreshAction draftRefreshAction = new DraftRefreshAction();
	private DraftRemoveAction draftRemoveAction = new DraftRemoveAction();
	
	/**
	 * SaveAction delegates to this action, and SendAction tells the two apart by the event source.
	 */
	private SendAction sendAction = new SendAction();
	private SaveAction saveAction = new SaveAction();
	private ClearAction clearAction = new ClearAction();
	private SenderToReceiverAction senderToReceiverAction = new SenderToReceiverAction();
	private SenderToFriendAction senderToFriendAction = new SenderToFriendAction();
	private SenderHideAction senderHideAction = new SenderHideAction();
	private ReceiverNewAction receiverNewAction = new ReceiverNewAction();
	private ReceiverBatchAction receiverBatchAction = new ReceiverBatchAction();
	private ReceiveRemoveAction receiveRemoveAction = new ReceiveRemoveAction();
	private ReceiverClearAction receiverClearAction = new ReceiverClearAction();
	
	/**
	 * Friend actions edit friendDataSet locally; only FriendSaveAction sends the pending changes
	 * to the server.
	 */
	private FriendToReceiverAction friendToReceiverAction = new FriendToReceiverAction();
	private FriendNewAction friendNewAction = new FriendNewAction();
	private FriendBatchAction friendBatchAction = new FriendBatchAction();
	private FriendSaveAction friendSaveAction = new FriendSaveAction();
	private FriendCancelAction friendCancelAction = new FriendCancelAction();
	private FriendRemoveAction friendRemoveAction = new FriendRemoveAction();
	private FriendClearAction friendClearAction = new FriendClearAction();
	
	/**
	 * Attachment actions fill or clear the ATTACHMENT, ATHM_TYPE and ATHM_FILE_NAME columns of
	 * attachmentDataSet.
	 */
	private OpenAthmAction openAttachmentAction = new OpenAthmAction();
	private ClearAthmAction clearAttachmentAction = new ClearAthmAction();
	
	/**
	 * 功能窗口入口
	 * @param parm 进入参数
	 */
	public static void open(String parm){
		// The parameter is not read; the shared frame is fetched, created on first use, and shown.
		SysMessageFrame instance = SysMessageFrame.getInstance(); 
		instance.setVisible(true);
	}
	
	private static SysMessageFrame getInstance() {
		// Lazy creation also adds the frame to the workbench desktop, so later calls find it
		// already placed there.
		if(instance == null) {
			instance = new SysMessageFrame();
			Workbench.workArea.add(instance);
		}
		return instance;
	}
	
	/**
	 * 显示收到的消息；窗口不可见时交由通知窗口显示
	 * @param msg
	 */
	public static void post(RecordSet[] msg) {
		// Fetching the instance here may build the frame, in which case it is not visible yet and
		// the messages go to the notification window.
		SysMessageFrame instance = SysMessageFrame.getInstance();
		if (instance.isVisible()) {
			// msg[0] holds one record per message and msg[1] holds attachments; msg[1] may be null
			// or empty.
			RecordSet messages = msg[0];
			RecordSet messageAttachments = msg[1];
			
			// The receiver stub is made once so that a single read call at the end can cover every
			// message in the batch.
			SysMessageReceiver receiver = (SysMessageReceiver) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMessageReceiver.class);
			VariantHolder errorHolder = new VariantHolder();
					
			Object unitId = null;
			Object msgId = null;
			Record message;
			Record messageAttachment = null;
			// Collects (UNIT_ID, MSG_ID) pairs of all rendered messages for the read call after
			// the loop.
			ArrayList<Object[]> msgKeys = new ArrayList<>();
			for (int i = 0; i < messages.recordCount(); i++) {
				message = messages.getRecord(i);
						
				unitId = message.getField("UNIT_ID").getNumber();
				msgId = message.getField("MSG_ID").getNumber();
						
				msgKeys.add(new Object[] { unitId, msgId });
					
				
				// The sender is added to the sender table only when no row with the same SNDR_CODE
				// is found, so repeated messages from one sender keep a single row.
				DataRow lr = new DataRow(instance.senderDataSet, "SNDR_CODE");
				lr.setString("SNDR_CODE", message.getField("SNDR_CODE").getString());
				if (!instance.senderDataSet.locate(lr, 32)) {
					// Inserted sender rows are not posted here; they become the current row of the
					// sender table, which senderToReceiver and senderToFriend read.
					instance.senderDataSet.insertRow(false);
					instance.senderDataSet.setBigDecimal("SNDR_ID", message.getField("SNDR_ID").getNumber());
					instance.senderDataSet.setString("SNDR_CODE", message.getField("SNDR_CODE").getString());
					instance.senderDataSet.setString("SNDR_NAME", message.getField("SNDR_NAME").getString());
				}
				
				
				// The header line formats the INFO_RECEIVE template with the sent time as argument
				// 0 and the escaped sender name as argument 1.
				String info = MessageFormat.format(bundle.getString("INFO_RECEIVE"), 
						DateFormat.getDateTimeInstance().format(message.getField("SENT_TIME").getTimestamp()),
						escapeHtml(message.getField("SNDR_NAME").getString()));
				
				info += (message.getField("MODULE").getString().length()>0?("<A HREF=\"http://workbench/launchModule"
						+"?module="+escapeHtml(message.getField("MODULE").getString())
						+"&method="+escapeHtml(message.getField("METHOD").getString())
						+"&parmStr="+escapeHtml(message.getField("PARM_STR").getString().replaceAll("=", "::"))
						+"\">"+bundle.getString("INFO_LINK")+"</A>"):""
						) + "<BR>\n";
				
				// Title, content and detail lines appear only when their fields are non-empty.
				if (message.getField("TITLE").getString().length()>0)
					info += MessageFormat.format(bundle.getString("INFO_TITLE"), 
							escapeHtml(message.getField("TITLE").getString()))
							+ "<BR>\n";
				
				// Escaping runs before newlines become <BR>, so the inserted tags survive while
				// any markup typed by the sender is shown as text.
				if (message.getField("CONTENT").getString().length()>0)
					info += MessageFormat.format(bundle.getString("INFO_CONTENT"), 
							escapeHtml(message.getField("CONTENT").getString()).replaceAll("\n", "<BR>"))
							+ "<BR>\n";
				
				// Unlike the sent-message view in appendSentMessage, the received detail block is
				// preceded by an extra newline.
				if (message.getField("DETAIL").getString().length()>0)
					info += "\n"
							+MessageFormat.format(bundle.getString("INFO_DETAIL"), 
							escapeHtml(message.getField("DETAIL").getString()).replaceAll("\n", "<BR>"))
							+ "<BR>\n";
				
				// Reset for each message so that an attachment found for an earlier message is not
				// shown again.
				messageAttachment = null;
				if (messageAttachments != null && messageAttachments.recordCount() > 0) {
					// If the attachment set lacks a UNIT_ID or MSG_ID column, its first record is
					// used for every message in the batch. Otherwise the record is located by the
					// key pair, and a negative result leaves the message without an attachment.
					if (messageAttachments.getFormat().getField("UNIT_ID") == null
							|| messageAttachments.getFormat().getField("MSG_ID") == null) {
						messageAttachment = messageAttachments.getRecord(0);
					} else {
						int lr1 = messageAttachments.locate(0,
								new String[] { "UNIT_ID", "MSG_ID" },
								new Object[] { unitId, msgId }, 0);
						if (lr1 >= 0)
							messageAttachment = messageAttachments.getRecord(lr1);
					}
				}
				// An attachment counts only when ATHM_TYPE is non-empty. The link carries the
				// message key for the download branch of the hyperlink listener.
				if (messageAttachment != null && messageAttachment.getField("ATHM_TYPE").getString().length() > 0) {
					info += "<A HREF=\"http://workbench/downloadAttachment"
					        + "?unitId="+unitId
					        + "&msgId="+msgId
					        + "\">";
					String athmType = messageAttachment.getField("ATHM_TYPE").getString();
					// Image types are written to a temporary file and shown inline through an IMG
					// tag pointing at it. The type text, for example "PNG", is the temp file's
					// suffix exactly as given, with no dot added.
					if (athmType.equals("BMP")
							|| athmType.equals("GIF") 
							|| athmType.equals("JPG")
							|| athmType.equals("PNG")) {
						FileOutputStream out = null;
						try {
							// The attachment bytes are copied to the file in one write; if an
							// IOException occurs, the stack trace is printed and the entry is
							// still appended without the image.
							File attachment = File.createTempFile("msg", athmType);
							out = new FileOutputStream(attachment);
							byte[] temp = messageAttachment.getField("ATTACHMENT").getBytes();
							out.write(temp, 0, temp.length);
							info += "<IMG SRC=\"file:///"+attachment.getPath()+"\">";
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								if(out!=null) out.close();
							} catch (IOException e1) {
								;
							}
						}						
					} else {
						// Non-image attachments show the attachment label and the escaped file
						// name as the link text instead of a preview.
						info += DataModel.getDefault().getLabel("SYS_MSG.ATTACHMENT")
						        + escapeHtml(messageAttachment.getField("ATHM_FILE_NAME").getString());
					}
					info += "</A><BR>\n";
				}
				
				try {
					// The fragment is appended at the end of the body paragraph, and the caret is
					// then moved to the document end so the pane scrolls to the newest entry.
					instance.htmlDocument.insertBeforeEnd(instance.bodyElement,
							info);
					instance.conversationPane.setCaretPosition(instance.htmlDocument
							.getLength());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			try {
				// The read call is made for all rendered messages after the loop. Its failures are
				// swallowed, so rendering is never undone by a failed receipt.
				receiver.read(msgKeys.toArray(new Object[0][]), errorHolder);
			} catch (Exception e) {
				;
			}//ignore
			
			// The sender table may have gained rows, which affects the sender-related actions.
			instance.updateButtons();
		} else {
			// The notification window receives the same unmodified array.
			SysMessageNotificationFrame.post(msg);
		}
	}

	public static void request(String user) {
		// Calls request on a fresh receiver stub. A false result turns the server's error text
		// into an exception, which is then rethrown unchecked with the same message.
		SysMessageReceiver receiver = (SysMessageReceiver) new RMIProxy(Consumer
				.getDefaultConsumer().getSession()).newStub(SysMessageReceiver.class);

		VariantHolder errorHolder = new VariantHolder();
		try {
			if (!receiver.request(errorHolder))
				throw new Exception((String) errorHolder.value);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}	
	
    /**
     * 构造函数
     */
    public SysMessageFrame() {
        super();
        
        // This initial size is overridden by the pack() call after the components are built.
        this.setBounds(0, 0, 800, 600);
        this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
        
        //组件初始化
        try {
            // A failure while building components is only printed, so construction continues with
            // whatever was created.
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //布局完成后重置大小
        this.pack();

        // Assigning here makes a frame built directly, not through getInstance, the shared one as
        // well.
        instance = this;
        
        //限制“详细”域的输入长度
        PatternedCodeTable pct = new PatternedCodeTable(SysParameterHelper.getValue("DETAIL_TEXT_MAX_SIZE"));
        int maxSize = 0;
        try {
        	// A missing or non-numeric entry throws, and the exception is swallowed so maxSize
        	// stays 0.
        	maxSize = Integer.parseInt(pct.get(new String[] { "SYS_MSG.DETAIL" }, null));
        } catch (Exception e) {
        	;
        }
        // Only a positive limit replaces the detail area's document with one capped at that many
        // characters. A value such as 2000 installs the cap, while 0 or a negative value keeps the
        // default unlimited document.
        if (maxSize > 0)
        	this.detailTextArea.setDocument(new DBPlainDocument(CharacterCase.normal, maxSize));
        
        // The HTML kit must be installed before the document is fetched, otherwise the cast to
        // HTMLDocument would fail.
        conversationPane.setEditorKit(new HTMLEditorKit());
        htmlDocument = (HTMLDocument) conversationPane.getDocument();
	    // Finds the BODY child of the root element; if several matched, the last one would win.
	    for (int i=0; i<htmlDocument.getDefaultRootElement().getElementCount(); i++)
	    	if (htmlDocument.getDefaultRootElement().getElement(i).getName().equalsIgnoreCase("BODY"))
	    		bodyElement = htmlDocument.getDefaultRootElement().getElement(i);
	    try { 
	    	// Replaces the body content with one empty paragraph and moves bodyElement onto it, so
	    	// later insertBeforeEnd calls add text inside that paragraph. If this fails,
	    	// bodyElement stays on BODY.
	    	htmlDocument.setInnerHTML(bodyElement, "<P></P>"); 
	    	bodyElement = bodyElement.getElement(0);
	    } catch (Exception e) {;}
        
		//异步操作执行器初始化
		wireWorker = new VisibleWireWorker();
		// Binds the shared worker to this frame, passing its title, bottomPanel and the toolbar,
		// outer split pane and button panel; every remote action below reuses this one worker.
		wireWorker.attachDesktop(this.getTitle(), 3, bottomPanel,
			new Component[] {mainToolBar, outerSplitPane, buttonPanel});

		//草稿表的导航监听：加载当前草稿的接收人
		draftDataSet.addNavigationListener(new NavigationListener(){
			// Fires each time the draft cursor moves, and reloads the receivers of the draft that
			// is now current.
			public void navigated(NavigationEvent e) {
		        // With the draft view off, the current draft is the single blank draft being
		        // composed, so its receivers are kept instead of being emptied.
		        if (!draftToggleButton.isSelected()) return;//没启用“草稿”就不加载
		   		// Receivers are cleared before the load starts, so an empty draft list or a failed
		   		// call leaves the table empty rather than showing another draft's receivers.
		   		receiverDataSet.empty();
		   		if (draftToggleButton.isSelected() && draftDataSet.getRowCount() > 0) {
		   			
		   			class ReceiverWorker implements WireWorker.Worker{
		   				public Object work() throws Throwable {
		   					// The key is read from the draft row that is current when the worker
		   					// runs; the get call fills two record sets, and the hook reads only
		   					// element 1 as receivers.
		   					Object[] msgKey = new Object[2];
		   					msgKey[0] = draftDataSet.getBigDecimal("UNIT_ID");
		   					msgKey[1] = draftDataSet.getBigDecimal("MSG_ID");
		   					VariantHolder recordSet = new VariantHolder();
		   					recordSet.value = new TransientRecordSet[]{
		   							new TransientRecordSet(),new TransientRecordSet()
		   					};
		   				    VariantHolder errorHolder = new VariantHolder();
		   				    if (!((SysMessage) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMessage.class))
		   				    		.get(msgKey, recordSet, errorHolder)){
		   				    	throw new RemoteException((String) errorHolder.value);
		   				    }
		   					
		   					return recordSet.value;
		   				}
		   			}
		   		    // Worker and hook must both be set before start, because every action shares
		   		    // this worker and replaces both each time.
		   		    wireWorker.setWorker(new ReceiverWorker());
		   		    
		   			class ReceiverHook implements WireWorker.Hook{
		   				public void hook(Object work){
		   					// Loads the fetched receivers and moves to the first row before
		   					// refreshing the enabled actions.
		   					DataSetHelper.loadFromRecordSet(receiverDataSet,
		   							((RecordSet[]) work)[1]);

		   					receiverDataSet.first();
		   					updateButtons();
		   				}
		   			}
		   		    wireWorker.setHook(new ReceiverHook());
		   		    
		   		    wireWorker.start();
		   		}
			}
		});
        // Keeps receivers ordered by RCVR_CODE; the single false in the boolean array makes that
        // key ascending.
        receiverDataSet.setSort(new SortDescriptor("UIDX$", new String[]{"RCVR_CODE"}, new boolean[1], Locale.getDefault().toString(), Collator.IDENTICAL));
    }    

	/**
	 * 检查用户权限
	 * 
	 * @throws Exception
	 */
	protected void checkPrivileges() throws Exception {
		// Checks the SYS_MESSAGE function for the current user with an unknown object id and
		// stores only the boolean result.
		VariantHolder callerIsSU = new VariantHolder();
		this.hasPrivilege = SysUserPaHelper.validate(null,
				"SYS_MESSAGE",
				Global.UNKNOWN_ID,
				callerIsSU);
	}
    
	/**
	 * Enforces receiver rules on receiverDataSet: a new or changed row must carry RCVR_ID, and a
	 * second row turns multi-receiver mode on.
	 */
	private class ReceiverDataSetEditListener extends EditAdapter {
		/**
		 * Rows added in single mode, for example through the batch action, switch the checkbox on
		 * so that updateButtons keeps allowing further rows.
		 */
		public void added(DataSet dataSet) {
			if (dataSet.getRowCount() > 1)
				multiReceiverCheckBox.setSelected(true);
		}
		/**
		 * Throwing from adding or updating stops the post, so a row whose code never resolved to
		 * an id cannot be stored.
		 */
		public void adding(DataSet dataSet, ReadWriteRow row) throws Exception{
			checkReceiverRequired(row, null);
		}
		public void updating(DataSet dataSet, ReadWriteRow row, ReadRow rowBeforeCurrentEdit) throws Exception{
			checkReceiverRequired(row, rowBeforeCurrentEdit);
		}
		
		/**
		 * The previous row value is accepted but not consulted; only RCVR_ID of the new values
		 * decides.
		 */
		private void checkReceiverRequired(ReadWriteRow row, ReadRow rowBeforeCurrentEdit) throws Exception{
			if (row.isNull("RCVR_ID")) throw new Exception(bundle.getString("MSG_RECEIVER_IS_REQUIRED"));//接收人必须输入
		}
	};
	
	/**
	 * Resolves a typed or picked RCVR_CODE into id, code and name, or clears all three for an
	 * empty code.
	 */
	private class ReceiverDataSetRcvrCodeColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// The RCVR column converts input to upper case, so the code here is already upper case
			// when typed.
			String rcvrCode = value.getString();
			// An empty code nulls the id as well, which makes the edit listener reject the row on
			// post.
			if (rcvrCode.length() == 0) {
				dataSet.setAssignedNull("RCVR_ID");
				dataSet.setAssignedNull("RCVR_CODE");
				dataSet.setAssignedNull("RCVR_NAME");				
			} else {
				// The cached record from the dialog or batch loop is reused only when its code
				// matches the new value; otherwise the personnel of type "US" with that code is
				// fetched remotely.
				if (receiverRecord == null
						|| !receiverRecord.getField("PRSNL_CODE").getString()
								.equals(rcvrCode)) {
					SysPersonnelOfType spot = (SysPersonnelOfType) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysPersonnelOfType.class);
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();
					VariantHolder errorHolder = new VariantHolder();
					// A failed lookup throws with the server's message, which rejects the typed
					// value.
					if (!spot.get(rcvrCode, "US", result, errorHolder))
						throw new Exception((String) errorHolder.value);

					// Only the first record returned by the lookup is used.
					receiverRecord = ((RecordSet) result.value).getRecord(0);
				}
				// Choosing oneself is refused after the lookup, comparing exactly against the
				// USER_CODE environment value.
				if (((String) Consumer.getDefaultConsumer().getEnv("USER_CODE")).equals(rcvrCode)) {
					throw new Exception(bundle.getString("MSG_RECEIVER_CAN_NOT_BE_ONESELF"));
				}

				// Setting the id here is what lets the later post pass the edit listener's RCVR_ID
				// check.
				dataSet.setBigDecimal("RCVR_ID", receiverRecord.getField(
						"PRSNL_ID").getNumber());
				dataSet.setString("RCVR_CODE", receiverRecord.getField(
						"PRSNL_CODE").getString());
				dataSet.setString("RCVR_NAME", receiverRecord.getField(
						"FULL_NAME").getString());
								
				// Clearing the cache makes the next different code trigger its own lookup instead
				// of reusing this record.
				receiverRecord = null; // Clear caches
			}
		}
	};

	private class ReceiverDataSetRcvrCodeColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
		/**
		 * Opens the personnel picker for type "US"; cancelling returns null and leaves the cell
		 * unchanged.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet personnels = SysPersonnelSelectDialog.select(SysMessageFrame.this, "US", null, false, true);
			if (personnels == null)
				return null;
			// Caches the first chosen record so that the change listener fired by the returned
			// code skips the remote lookup.
			receiverRecord = personnels.getRecord(0);
			Variant result = new Variant(Variant.STRING);
			result.setString(receiverRecord.getField("PRSNL_CODE").getString());
			return result;
		}
	}	

	/**
	 * Same resolution as the receiver code listener, applied to FRND_CODE and the FRND_ID and
	 * FRND_NAME columns, with friendRecord as the cache.
	 */
	private class FriendDataSetFndrCodeColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			String fndrCode = value.getString();
			if (fndrCode.length() == 0) {
				dataSet.setAssignedNull("FRND_ID");
				dataSet.setAssignedNull("FRND_CODE");
				dataSet.setAssignedNull("FRND_NAME");				
			} else {
				if (friendRecord == null
						|| !friendRecord.getField("PRSNL_CODE").getString()
								.equals(fndrCode)) {
					SysPersonnelOfType spot = (SysPersonnelOfType) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysPersonnelOfType.class);
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();
					VariantHolder errorHolder = new VariantHolder();
					if (!spot.get(fndrCode, "US", result, errorHolder))
						throw new Exception((String) errorHolder.value);

					friendRecord = ((RecordSet) result.value).getRecord(0);
				}
				// Refuses the current user as a friend, after the lookup, with its own message
				// text.
				if (((String) Consumer.getDefaultConsumer().getEnv("USER_CODE")).equals(fndrCode)) {
					throw new Exception(bundle.getString("MSG_FRIEND_CAN_NOT_BE_ONESELF"));
				}

				dataSet.setBigDecimal("FRND_ID", friendRecord.getField(
						"PRSNL_ID").getNumber());
				dataSet.setString("FRND_CODE", friendRecord.getField(
						"PRSNL_CODE").getString());
				dataSet.setString("FRND_NAME", friendRecord.getField(
						"FULL_NAME").getString());
								
				// Cleared so that a later, different friend code gets looked up rather than
				// matched to this record.
				friendRecord = null; // Clear caches
			}
		}
	};

	private class FriendDataSetFndrCodeColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
		/**
		 * Friend picker; cancelling returns null, and a choice is cached in friendRecord for the
		 * change listener.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet personnels = SysPersonnelSelectDialog.select(SysMessageFrame.this, "US", null, false, true);
			if (personnels == null)
				return null;
			friendRecord = personnels.getRecord(0);
			Variant result = new Variant(Variant.STRING);
			result.setString(friendRecord.getField("PRSNL_CODE").getString());
			return result;
		}
	}	
	
    /**
     * 窗口关闭动作
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"),
                  null);
            // The icon resource is loaded only outside design time; the other actions repeat this
            // pattern.
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/resources/buttons/close.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Firing the closing event sends the toolbar button down the same path as the
            // title-bar close, since the default close operation does nothing; the frame listener
            // then interrupts the worker and disposes the frame.
            fireInternalFrameEvent(InternalFrameEvent.
                                   INTERNAL_FRAME_CLOSING);
        }
    }

    /**
     * 窗口刷新动作
     */
    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("REFRESH"));
        }

        public void actionPerformed(ActionEvent e) {
    		// In the worker, request runs first; friends are listed only if it succeeds, and
    		// either failure raises the server's message.
    		class RefreshWorker implements WireWorker.Worker{
    			public Object work() throws Throwable {
					SysMessageReceiver receiver = (SysMessageReceiver) new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(SysMessageReceiver.class);
				    VariantHolder errorHolder = new VariantHolder();
					if (!receiver.request(errorHolder))
						throw new Exception((String) errorHolder.value);
					
					VariantHolder friendListHolder = new VariantHolder();
					friendListHolder.value = new TransientRecordSet();
					// A null parameter map asks for the unfiltered friend list, which becomes the
					// worker's result.
					if (!((SysMessageFriend) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMessageFriend.class))
							.list(null, friendListHolder, errorHolder)) {
						throw new Exception((String) errorHolder.value);
					}
					return friendListHolder.value;
    			}
    		};
    		wireWorker.setWorker(new RefreshWorker());
    		
    		class RefreshHook implements WireWorker.Hook{
    			public void hook(Object work){
    	    		// The friend table is emptied before loading, so rows removed on the server
    	    		// disappear and unsaved local friend changes are discarded.
    	    		friendDataSet.empty();
    	    		DataSetHelper.loadFromRecordSet(friendDataSet, 
    	    				(RecordSet) work);
    	    		friendDataSet.first();
    		    	updateButtons();
    		    	updateFriendButtons();
    			}	
    		};
            wireWorker.setHook(new RefreshHook());
            
            wireWorker.start();
        }        
    }    

    private class DraftAction extends AbstractAction {
        DraftAction() {
            super(DataModel.getDefault().getCaption("DRAFT"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/draft.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("DRAFT"));
        }

        public void actionPerformed(ActionEvent e) {
        	// The toggle has already changed state when this runs, so isSelected reports the new
        	// mode.
        	if (draftToggleButton.isSelected()) {
        		draftPanel.setVisible(true);
        		outerSplitPane.resetToPreferredSizes();
        		
        		// Showing the panel triggers a draft reload, whose first() call then loads the
        		// receivers of the first draft.
        		draftRefreshButton.doClick();
        	} else {
        		draftPanel.setVisible(false);
        		
        		// Leaving draft mode discards the current edit and all unmerged draft changes,
        		// clears receivers, and inserts one blank draft to compose. The send and save
        		// actions need at least one draft row to be enabled.
        		draftDataSet.cancel();
        		draftDataSet.reset();
        		receiverDataSet.empty();
        		
        		draftDataSet.insertRow(false);
        		
        		updateButtons();
        	}
        }
    }
    
    private class HistoryAction extends AbstractAction {
        HistoryAction() {
            super(DataModel.getDefault().getCaption("HISTORY"),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/resources/buttons/history.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("HISTORY"));
        }

        public void actionPerformed(ActionEvent e) {
        	// Each click opens a new history frame instead of reusing one.
        	JInternalFrame instance = new SysMessageHistoryFrame();
        	Workbench.workArea.add(instance);
        	instance.show();
        }
    }
    
    /**
     * 刷新草稿的动作
     */
    private class DraftRefreshAction extends AbstractAction {
        DraftRefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("REFRESH"));
        }

        public void actionPerformed(ActionEvent e) {
    		class DraftRefreshWorker implements WireWorker.Worker{
    			public Object work() throws Throwable {
	    		    // Lists only messages whose SENT column equals "F", with the single condition
	    		    // placed under an AND root.
	    		    ConditionTree filter = new ConditionTree();
					filter.setRoot(new ConditionJointNode("AND"));
					ConditionLeafNode cln = new ConditionLeafNode("SENT", 22, "=");
					cln.setString("F");
					filter.addChildLast(filter.getRoot(), cln);
					
					HashMap listParms = new HashMap();
					listParms.put("filter", filter);
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();
				    VariantHolder errorHolder = new VariantHolder();
				    if (!((SysMessage) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMessage.class))
				    		.list(listParms, recordSet, errorHolder)){
				    	throw new Exception((String) errorHolder.value);
				    }
					return recordSet.value;
    			}
    		}
    	    wireWorker.setWorker(new DraftRefreshWorker());
    			    		
    		class DraftRefreshHook implements WireWorker.Hook{
    			public void hook(Object work){
    		   		// Receivers are emptied too, because the drafts they belonged to are replaced.
    		   		draftDataSet.empty();
    		   		receiverDataSet.empty(); //草稿刷新后，接收人也被清空
    		   		DataSetHelper.loadFromRecordSet(draftDataSet, (RecordSet) work);
    		   		// When drafts exist, first() moves the cursor and the navigation listener
    		   		// loads receivers and updates buttons. With none, no navigation happens, so
    		   		// the buttons are updated here.
    		   		if (!draftDataSet.isEmpty()) //草稿刷新后，定位到第一行
    		   			draftDataSet.first();
    		   		else
    		   			updateButtons(); //没有草稿时刷新相关按钮的状态
    			}
    		};
    	    wireWorker.setHook(new DraftRefreshHook());
    	    
    	    wireWorker.start();
        }        
    }    
    
    /**
     * 删除草稿的动作
     */
    private class DraftRemoveAction extends AbstractAction {
        DraftRemoveAction() {
            super(DataModel.getDefault().getCaption("DELETE"),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/resources/buttons/delete.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("DELETE"));
        }

        public void actionPerformed(ActionEvent e) {
    		class DraftRemoveWorker implements WireWorker.Worker{
    			public Object work() throws Throwable {
    				// The key is read from the draft row that is current when the worker runs.
    				Object[] msgKey = new Object[2];
    				msgKey[0] = draftDataSet.getBigDecimal("UNIT_ID");
    				msgKey[1] = draftDataSet.getBigDecimal("MSG_ID");
    				VariantHolder errorHolder = new VariantHolder();
    				if (!((SysMessage) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMessage.class))
    						.remove(msgKey, errorHolder))
    					throw new Exception((String) errorHolder.value);
    				return null;
    			}
    		}
    		wireWorker.setWorker(new DraftRemoveWorker());
    		    
    		class DraftRemoveHook implements WireWorker.Hook{
    			public void hook(Object work){
    				// After the server removal succeeds, the local row is deleted and merged so
    				// the dataset no longer holds it as a pending deletion.
    				draftDataSet.deleteRow();
        				draftDataSet.mergeChanges(true);
        				
        	   		receiverDataSet.empty();
    		   		
				// With drafts left, the cursor goes to the row now in the current position,
				// leaving the receiver reload to the navigation listener. With none left, the
				// buttons are updated directly.
				if (draftDataSet.getRowCount() > 0)
					draftDataSet.goToRow(draftDataSet.getRow());
				else
					updateButtons();
    			}
    		}
    		wireWorker.setHook(new DraftRemoveHook());
          
    		wireWorker.start();
        }
    }    

    /**
     * 保存草稿的动作
     */
    private class SaveAction extends AbstractAction {
        SaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"),
                  null);
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("SAVE"));
        }

        public void actionPerformed(ActionEvent e) {
        	// Delegates to SendAction with itself as the source, which makes SendAction store the
        	// draft without the receiver check or the send call.
        	sendAction.actionPerformed(new ActionEvent(
        			saveAction,
        			0,
        			(String)saveAction.getValue(Action.ACTION_COMMAND_KEY)));
        	
        }
    }

    /**
     * 发送草稿的动作
     */
    private class SendAction extends AbstractAction {
        SendAction() {
            super(DataModel.getDefault().getCaption("SEND"),
                  null);
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("SEND"));
        }

        /**
         * Kept in a field because SendWorker and SendHook run after actionPerformed returns and
         * must know which button started them.
         */
        private boolean fromSendButton;
        
        public void actionPerformed(ActionEvent e) {
        	// Any source other than saveAction counts as a send, including a direct click on the
        	// send button.
        	fromSendButton = e.getSource()!=saveAction;
        	
        	// Stamps MSG_SRC "U" and MSG_SCP "G" on the draft and posts it and the receivers, so
        	// pending edits are stored before validation and delta capture.
        	draftDataSet.editRow();
    		draftDataSet.setString("MSG_SRC", "U");
    		draftDataSet.setString("MSG_SCP", "G");
        	draftDataSet.post();
        	receiverDataSet.post();
    		
        	// Content is required for both save and send; on failure nothing is sent to the
        	// server.
        	if (draftDataSet.getString("CONTENT").length()==0) {
        		JOptionPane.showMessageDialog(SysMessageFrame.this,
        				bundle.getString("MSG_CONTENT_IS_REQUIRED"),
        			title, JOptionPane.ERROR_MESSAGE);//“内容”域必须输入

        		contentTextArea.setFocusable(true);
        		
        		return;
        	}
        	
        	// Receivers are required only when sending, so a draft can be saved with none.
        	if (fromSendButton) {
        		if (receiverDataSet.getRowCount() == 0) {
            		JOptionPane.showMessageDialog(SysMessageFrame.this,
            				bundle.getString("MSG_RECEIVER_IS_REQUIRED"),
            			title, JOptionPane.ERROR_MESSAGE); //接收人必须输入
        			
        			receiverTable.setFocusable(true);
                		
        			return;
        		}
        	}
        	
    		class SendWorker implements WireWorker.Worker {
    			public Object work() throws Exception {
    		    	// Posts the attachment before its delta is taken; this runs inside the worker.
    		    	attachmentDataSet.post();
    		    	
					// Deltas are kept in the order draft, receivers, attachment, and that order is
					// passed to add and modify.
					DeltaRecordSet[] msgChanges = new DeltaRecordSet[3];
					msgChanges[0] = new DeltaRecordSet();
					msgChanges[1] = new DeltaRecordSet();
					msgChanges[2] = new DeltaRecordSet();
					
					Object[] msgKey = new Object[2];
					
					VariantHolder msgKeyHolder = new VariantHolder();
					VariantHolder recordSetHolder = new VariantHolder();
					VariantHolder errorHolder = new VariantHolder();
					
					SysMessage message = (SysMessage) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMessage.class);
					
					DataSetHelper.saveToDeltaRecordSet(draftDataSet, msgChanges[0], false, false);
					
					DataSetHelper.saveToDeltaRecordSet(receiverDataSet, msgChanges[1], false, false);
					
					DataSetHelper.saveToDeltaRecordSet(attachmentDataSet, msgChanges[2], false, false);
					
					// 状态位 4：新增的草稿；状态位 2：已修改的草稿
					if ((draftDataSet.getStatus() & RowStatus.INSERTED) != 0) {
	    					// A newly inserted draft is added, and the server returns the new
	    					// (UNIT_ID, MSG_ID) key as a two-element array in msgKeyHolder.
	    					if (!message.add(null, msgChanges, msgKeyHolder, recordSetHolder, errorHolder))
	    						throw new Exception((String) errorHolder.value);

	    					msgKey[0] = ((Object[]) msgKeyHolder.value)[0];
	    					msgKey[1] = ((Object[]) msgKeyHolder.value)[1];
					} else if ((draftDataSet.getStatus() & RowStatus.UPDATED) != 0) {
	    					// A changed existing draft is modified under its current key.
	    					msgKey[0] = draftDataSet.getBigDecimal("UNIT_ID");
	    					msgKey[1] = draftDataSet.getBigDecimal("MSG_ID");
	    					if (!message.modify(msgKey, msgChanges, msgKeyHolder, recordSetHolder, errorHolder))
	    						throw new Exception((String) errorHolder.value);
					} else {
	    					// An unchanged draft is not written again; its key is reused, so
	    					// sending an already saved draft goes straight to send.
	    					msgKey[0] = draftDataSet.getBigDecimal("UNIT_ID");
	    					msgKey[1] = draftDataSet.getBigDecimal("MSG_ID");
					}
					
					if (fromSendButton) {
						// Slot 0 starts as an empty set and receives the sent message;
						// appendSentMessage reads record 0 of it for the sent time and message
						// fields.
						TransientRecordSet[] sentSets = new TransientRecordSet[3];
						sentSets[0] = new TransientRecordSet();
						recordSetHolder.value = sentSets;
						if (!message.send(msgKey, recordSetHolder, errorHolder))
							throw new Exception((String) errorHolder.value);
						
						RecordSet receiver = new TransientRecordSet();
						// Slots 1 and 2 are filled from the local receiver and attachment
						// datasets, so the conversation entry shows what was composed here.
						DataSetHelper.saveToRecordSet(receiverDataSet, receiver, true, null);
						((RecordSet[]) recordSetHolder.value)[1] = receiver;
						
                        RecordSet attachment = new TransientRecordSet();
                        DataSetHelper.saveToRecordSet(attachmentDataSet, attachment, true, null);
                        ((RecordSet[]) recordSetHolder.value)[2] = attachment;
						
						return recordSetHolder.value;
					} else {
						// A plain save returns null, and the hook then skips the conversation
						// entry.
						return null;
					}
    			}
    		}
            wireWorker.setWorker(new SendWorker());
            
    		class SendHook implements WireWorker.Hook{
    			public void hook(Object work){
    			   	// The sent message is shown first, taking the message from slot 0 and the
    			   	// attachment from slot 2, with slot 1 as receivers.
    			   	if (fromSendButton) {
    					RecordSet[] resultSets = (RecordSet[]) work;
    					appendSentMessage(new RecordSet[] {resultSets[0], resultSets[2]}, resultSets[1]);
    			   	}
    					
    				// After either a save or a send, the current draft and attachment rows are
    				// deleted and merged, so they leave the local tables without pending
    				// deletions.
    				draftDataSet.deleteRow();
    				draftDataSet.mergeChanges(true);
    				attachmentDataSet.deleteRow();
    				attachmentDataSet.mergeChanges(true);
    				//清除上次选择的附件
                    if (attachmentScrollPane.getViewport().getView() != attachmentLabel)
                    	attachmentScrollPane.setViewportView(attachmentLabel);
                	
                	// Outside draft mode a fresh blank draft replaces the one just used. In draft
                	// mode the receivers are cleared and the cursor settles on the remaining
                	// drafts.
                	if (!draftToggleButton.isSelected()) {
                		//强行新建一行草稿记录
                		draftDataSet.insertRow(false);
                	
                		updateButtons(); //刷新按钮状态
                	} else {
                		receiverDataSet.empty();
                		
                		if (draftDataSet.getRowCount() > 0)
                			draftDataSet.goToRow(draftDataSet.getRow());
                		else
                			updateButtons();
                	}
    			}
    		};
            wireWorker.setHook(new SendHook());
                
            wireWorker.start();
        }
    }
    
    /**
     * 清除草稿内容及附件的动作
     */
    private class ClearAction extends AbstractAction {
        ClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR"),
                  null);
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("CLEAR"));
        }

        public void actionPerformed(ActionEvent e) {
   			// Clears the three text fields of the current draft row without posting it, then
   			// clears the attachment through its button.
   			draftDataSet.setAssignedNull("TITLE");
   			draftDataSet.setAssignedNull("CONTENT");
			draftDataSet.setAssignedNull("DETAIL");
			
			clearAttachmentButton.doClick();
		}        
    } 
    
    /**
     * 从发送人转到接收人
     */
    private class SenderToReceiverAction extends AbstractAction {
        SenderToReceiverAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption("ADD_TO"),
                    DataModel.getDefault().getCaption("RCVR")),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/message/client/resources/buttons/toReceiver.png")));
            putValue(Action.SHORT_DESCRIPTION,
            		MessageFormat.format(DataModel.getDefault().getCaption("ADD_TO"),
                    DataModel.getDefault().getCaption("RCVR")));
        }

        public void actionPerformed(ActionEvent e) {
        	// A receiver row being edited is dropped if it has no RCVR_ID, which would otherwise
        	// make the edit listener reject the post; any other edited row is posted.
        	if (receiverDataSet.isEditing()) {
        		if (receiverDataSet.isNull("RCVR_ID"))
        			receiverDataSet.deleteRow();
        		else
        			receiverDataSet.post();
        	}
        	
       		DataRow lr = new DataRow(receiverDataSet, "RCVR_CODE");
        	lr.setString("RCVR_CODE", senderDataSet.getString("SNDR_CODE"));
        	// A sender already present as a receiver is not added again.
        	if (receiverDataSet.locate(lr, 32)) return;
        	
        	// In single mode with one receiver present, that row is overwritten: receiver A
        	// becomes sender B instead of a second row being added.
        	if (multiReceiverCheckBox.isSelected() || receiverDataSet.getRowCount() == 0)
            	receiverDataSet.insertRow(false);
            else
            	receiverDataSet.editRow();
        	// Setting the code fires the RCVR_CODE change listener, which fills RCVR_ID and
        	// RCVR_NAME so the post passes the required-id check.
        	receiverDataSet.setString("RCVR_CODE", senderDataSet.getString("SNDR_CODE"));
            receiverDataSet.post();
            
            updateButtons();
        }
    }
    
    /**
     * 将发送人加入好友表
     */
    private class SenderToFriendAction extends AbstractAction {
        SenderToFriendAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption("ADD_TO"),
                    DataModel.getDefault().getCaption("FRND")),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/message/client/resources/buttons/toFriend.png")));
            putValue(Action.SHORT_DESCRIPTION,
            		MessageFormat.format(DataModel.getDefault().getCaption("ADD_TO"),
                    DataModel.getDefault().getCaption("FRND")));
        }

        public void actionPerformed(ActionEvent e) {
        	// Same handling of an unfinished friend row as in the receiver case.
        	if (friendDataSet.isEditing()) {
        		if (friendDataSet.isNull("FRND_ID"))
        			friendDataSet.deleteRow();
        		else
        			friendDataSet.post();
        	}
        	
       		DataRow lr = new DataRow(friendDataSet, "FRND_CODE");
        	lr.setString("FRND_CODE", senderDataSet.getString("SNDR_CODE"));
        	if (friendDataSet.locate(lr, 32)) return;
        	
        	// Friends are always inserted as new rows, with no single-row mode. The row stays a
        	// pending change until the friend save action sends it.
        	friendDataSet.insertRow(false);
        	friendDataSet.setString("FRND_CODE", senderDataSet.getString("SNDR_CODE"));
            friendDataSet.post();
            
            updateButtons();
            updateFriendButtons();
        }
    }
    
    /**
     * 隐藏发送人
     */
    private class SenderHideAction extends AbstractAction {
        SenderHideAction() {
            super(DataModel.getDefault().getCaption("HIDE"),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("HIND"));
        }

        public void actionPerformed(ActionEvent e) {
        	// Hiding removes only the local sender row; nothing is sent to the server.
        	if (!senderDataSet.isEmpty()) {
        		senderDataSet.deleteRow();
        		
        		updateButtons();
        	}
        }
    }
    
    /**
     * 加入新的接收人
     */
    private class ReceiverNewAction extends AbstractAction {
        ReceiverNewAction() {
            super(DataModel.getDefault().getCaption("NEW"),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("NEW"));
        }

        public void actionPerformed(ActionEvent e) {
        	// Inserts a blank receiver row for the user to fill by typing a code or using the
        	// picker.
        	receiverDataSet.insertRow(false);
            updateButtons();
        }
    }
    
    /**
     * 从人员选择对话框中批量加入接收人
     */
    private class ReceiverBatchAction extends AbstractAction {
        ReceiverBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("NEW_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
        	// Opens the personnel picker for type "US" with the other flags set as for multiple
        	// selection; cancelling returns null and changes nothing.
        	RecordSet personnels = SysPersonnelSelectDialog.select(SysMessageFrame.this, "US", null, true, false);
			if (personnels == null)
				return;
			
			String userCode = (String) Consumer.getDefaultConsumer().getEnv("USER_CODE");
			DataRow lr = new DataRow(receiverDataSet, "RCVR_CODE");
			int locateOptions = 32;
			for (int i=0; i<personnels.recordCount(); i++) {
				// Caching each picked record lets the change listener fired by setString reuse it
				// instead of making one remote lookup per person.
				receiverRecord = personnels.getRecord(i);
				
				String rcvrCode = receiverRecord.getField("PRSNL_CODE").getString();
				lr.setString("RCVR_CODE", rcvrCode);
		        // Skips the current user (case-insensitive) and codes already present. For
		        // example, picking U1, U2 and the user's own code when U1 is listed adds only U2.
		        if (rcvrCode.equalsIgnoreCase(userCode)
		            || receiverDataSet.locate(lr, locateOptions))
		        	continue; //跳过本人及已存在的接收人
		        
				// This insert ignores single-receiver mode; once a second row is added, the edit
				// listener switches multi mode on.
				receiverDataSet.insertRow(false);
				receiverDataSet.setString("RCVR_CODE", rcvrCode);
		        receiverDataSet.post();
			}
            updateButtons();
        }
    }
    /**
     * 移除接收人
     */
    private class ReceiveRemoveAction extends AbstractAction {
        ReceiveRemoveAction() {
            super(DataModel.getDefault().getCaption("DELETE"),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("DELETE"));
        }

        public void actionPerformed(ActionEvent e) {
        	// Deletes the current receiver row only.
        	receiverDataSet.deleteRow();
            updateButtons();
        }
    }
    /**
     * 清空接收人
     */
    private class ReceiverClearAction extends AbstractAction {
        ReceiverClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR"),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("CLEAR"));
        }

        public void actionPerformed(ActionEvent e) {
        	// Removes every receiver row of the current draft locally; the change reaches the
        	// server only through a later save or send.
        	receiverDataSet.deleteAllRows();
            updateButtons();
        }
    }
    
    /**
     * 从好友转到接收人
     */
    private class FriendToReceiverAction extends AbstractAction {
        FriendToReceiverAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption("ADD_TO"),
                    DataModel.getDefault().getCaption("RCVR")),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/message/client/resources/buttons/toReceiver.png")));
            putValue(Action.SHORT_DESCRIPTION,
            		MessageFormat.format(DataModel.getDefault().getCaption("ADD_TO"),
                    DataModel.getDefault().getCaption("RCVR")));
        }

        public void actionPerformed(ActionEvent e) {
        	// A pending receiver edit is posted before the friend is copied.
        	if (receiverDataSet.isEditing())
        		receiverDataSet.post();
        	
       		DataRow lr = new DataRow(receiverDataSet, "RCVR_CODE");
        	lr.setString("RCVR_CODE", friendDataSet.getString("FRND_CODE"));
        	if (receiverDataSet.locate(lr, 32)) return;
        	
        	// Follows the same rules as the sender copy: new row in multi mode or when empty,
        	// otherwise the single receiver is overwritten.
        	if (multiReceiverCheckBox.isSelected() || receiverDataSet.getRowCount() == 0)
            	receiverDataSet.insertRow(false);
            else
            	receiverDataSet.editRow();
        	receiverDataSet.setString("RCVR_CODE", friendDataSet.getString("FRND_CODE"));
            receiverDataSet.post();
            
            updateFriendButtons();
            updateButtons();
        }
    }
    /**
     * 加入新的好友
     */
    private class FriendNewAction extends AbstractAction {
    	FriendNewAction() {
            super(DataModel.getDefault().getCaption("NEW"),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("NEW"));
        }

        public void actionPerformed(ActionEvent e) {
        	// Adds a blank friend row whose code the user fills; save and cancel become enabled
        	// because the dataset is now editing.
        	friendDataSet.insertRow(false);
            updateFriendButtons();
        }
    }
    /**
     * 从人员选择对话框中批量加入好友
     */
    private class FriendBatchAction extends AbstractAction {
    	FriendBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("NEW_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
        	RecordSet personnels = SysPersonnelSelectDialog.select(SysMessageFrame.this, "US", null, true, false);
			if (personnels == null)
				return;
			
			String userCode = (String) Consumer.getDefaultConsumer().getEnv("USER_CODE");
			DataRow lr = new DataRow(friendDataSet, "FRND_CODE");
			int locateOptions = 32;
			for (int i=0; i<personnels.recordCount(); i++) {
				// Caching each record lets the FRND_CODE change listener skip the remote lookup
				// for that person.
				friendRecord = personnels.getRecord(i);
				
				String frndCode = friendRecord.getField("PRSNL_CODE").getString();
				lr.setString("FRND_CODE", frndCode);
		        // Skips oneself and friends already listed, comparing codes ignoring case against
		        // USER_CODE.
		        if (frndCode.equalsIgnoreCase(userCode)
		            || friendDataSet.locate(lr, locateOptions))
		        	continue; //跳过本人及已存在的好友
		        
				friendDataSet.insertRow(false);
				friendDataSet.setString("FRND_CODE", frndCode);
		        friendDataSet.post();
			}
			updateFriendButtons();
		}
    }
    /**
     * 更新好友表
     */
    private class FriendSaveAction extends AbstractAction {
    	FriendSaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/resources/buttons/save.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("SAVE"));
        }

        public void actionPerformed(ActionEvent e) {
        	// Posts any open friend edit so it is part of the delta.
        	friendDataSet.post();
        	
    		class FriendSaveWorker implements WireWorker.Worker {
    			public Object work() throws Throwable {
					// Collects inserted, updated and deleted friend rows into a single delta and
					// flushes it to the server.
					DeltaRecordSet changes = new DeltaRecordSet();
					DataSetHelper.saveToDeltaRecordSet(
							friendDataSet, changes, false, false);

					VariantHolder recordSetHolder = new VariantHolder();

					VariantHolder errorHolder = new VariantHolder();
					if (!((SysMessageFriend) new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(SysMessageFriend.class)).flush(
							changes, recordSetHolder, errorHolder))
						throw new Exception((String) errorHolder.value);
					
					return recordSetHolder.value;
    			}
    		}
            wireWorker.setWorker(new FriendSaveWorker());
            
    		class FriendSaveHook implements WireWorker.Hook{
    			public void hook(Object work){
			        // Merging clears the inserted, updated and deleted counts, which makes
			        // updateFriendButtons disable save and cancel.
			        friendDataSet.mergeChanges(true);
			        updateFriendButtons();
    			}
    		} 
            wireWorker.setHook(new FriendSaveHook());
            
            wireWorker.start();
        }
    }    
    
	/**
	 * 放弃操作（好友表）；包括所有行的新增、删除操作
	 */
	private class FriendCancelAction extends AbstractAction {
		FriendCancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"),
					null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().
								getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
			putValue(Action.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CANCEL"));
		}

		public void actionPerformed(ActionEvent e) {
	        // Cancels the row being edited, then resets the dataset to discard all unsaved
	        // inserts, updates and deletes.
	        friendDataSet.cancel();
	        friendDataSet.reset();
	        updateFriendButtons();
		}
	}
	/**
	 * 删除好友（好友表）
	 */
	private class FriendRemoveAction extends AbstractAction {
		FriendRemoveAction() {
			super(DataModel.getDefault().getCaption("DELETE"),
					null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().
								getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			putValue(Action.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("DELETE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Deletes locally; the row stays a pending deletion until a friend save or cancel.
			friendDataSet.deleteRow();
	        updateFriendButtons();
		}
	}
	/**
	 * 清空好友（好友表）
	 */
	private class FriendClearAction extends AbstractAction {
		FriendClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR"),
					null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().
								getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			putValue(Action.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLEAR"));
		}

		public void actionPerformed(ActionEvent e) {
			// Deletes all friend rows locally, as pending deletions that a friend cancel can undo.
			friendDataSet.deleteAllRows();
			updateFriendButtons();
		}
	}
    
    /**
     * 加载附件的动作
     */
    private class OpenAthmAction extends AbstractAction {
        OpenAthmAction() {
            super(DataModel.getDefault().getCaption("LOAD"),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/resources/buttons/load.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("LOAD"));
        }

        public void actionPerformed(ActionEvent e) {
        	// The filter offers common image extensions, but other files can still be chosen and
        	// are then stored with type FILE.
        	String[] extensions ={"bmp", "jpg", "jpeg", "gif", "png"};
        	ExtensionFileFilter filter = new ExtensionFileFilter(
        			extensions,
        			DataModel.getDefault().getCaption("FFD_IMG"));
        	JFileChooser fc = new JFileChooser();
        	fc.addChoosableFileFilter(filter);
        	fc.setFileFilter(filter);
        	if (fc.showOpenDialog(SysMessageFrame.this)==JFileChooser.APPROVE_OPTION){
        		InputStream attachment = null;
        		File attachmentFile = fc.getSelectedFile();
				try {
					attachment = new FileInputStream(attachmentFile);
					// The whole file is read into a buffer sized by available(); an empty file
					// (size 0) is ignored without a message.
					int m = attachment.available();
					if (m > 0) {
						byte[] bs = new byte[m];
						int n = attachment.read(bs);
						attachment.close();
						// The attachment is taken only if a single read filled the buffer; a short
						// read leaves the previous attachment as it was.
						if (n == bs.length) {
							String fileName = attachmentFile.getName();
							String athmType = "FILE";
							boolean isAthmImg = false;
							// The type comes from the text after the last dot, upper-cased, with
							// JPEG folded into JPG. "photo.jpeg" gives JPG and counts as an image;
							// "report.pdf" or a name without a dot gives FILE.
							int i = fileName.lastIndexOf(".");
							if (i >= 0) {
								athmType = fileName.substring(i + 1,
										fileName.length()).toUpperCase();
								if (athmType.equals("JPEG"))
									athmType = "JPG";
								isAthmImg = athmType.equals("BMP")
										|| athmType.equals("GIF")
										|| athmType.equals("JPG")
										|| athmType.equals("PNG");
								if (!isAthmImg)
									athmType = "FILE";
							}
							
							// The bytes go into the ATTACHMENT column, and the view switches
							// between the image preview label and the generic download icon.
							attachmentDataSet.setInputStream("ATTACHMENT", new ByteArrayInputStream(bs));
							if (isAthmImg) {
								if (attachmentScrollPane.getViewport().getView() != attachmentLabel)
									attachmentScrollPane.setViewportView(attachmentLabel);
							}
							else {
								if (attachmentScrollPane.getViewport().getView() != downloadIconLabel)
									attachmentScrollPane.setViewportView(downloadIconLabel);
							}
							attachmentDataSet.setString("ATHM_TYPE", athmType);
							attachmentDataSet.setString("ATHM_FILE_NAME", fileName);
							
							clearAttachmentAction.setEnabled(true);
						}
					}
				} catch (Exception ex) {
					// Any failure while reading is rethrown unchecked with only its message.
					throw new RuntimeException(ex.getMessage());
				}
        	}
        }
    }
    
    /**
     * 清除附件动作
     */
    private class ClearAthmAction extends AbstractAction {
        ClearAthmAction() {
            super(DataModel.getDefault().getCaption("CLEAR"),
                  null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource("com/jalratro/workbench/resources/buttons/clear.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("CLEAR"));
        }

        public void actionPerformed(ActionEvent evt) {
        	// Nulls the attachment columns and leaves the preview area empty. The send hook puts
        	// the image label back after the next send or save.
        	attachmentDataSet.setAssignedNull("ATTACHMENT");
        	attachmentDataSet.setAssignedNull("ATHM_TYPE");
        	attachmentDataSet.setAssignedNull("ATHM_FILE_NAME");
            attachmentScrollPane.setViewportView(null);
            
        	clearAttachmentAction.setEnabled(false);
        }
    }

	private class ConversationTextHyperlinkListener implements
			javax.swing.event.HyperlinkListener {
		public void hyperlinkUpdate(HyperlinkEvent e) {
			// Only activations (clicks) are handled, not hover enter or exit events.
			if (!e.getEventType().equals(
					javax.swing.event.HyperlinkEvent.EventType.ACTIVATED))
				return;
			
			URL url = e.getURL();
			// The URL is null when the link text cannot be parsed as a URL, and such links are
			// ignored.
			if (url == null)
				return;
			
			if (url.getProtocol().equalsIgnoreCase("http")
					&& url.getHost().equalsIgnoreCase("workbench")
					&& url.getPath().equalsIgnoreCase("/launchModule")) {
				String module = null;
				String method = null;
				String parmStr = null;
						
				// The query is split on '&' and each pair on '='. A pair such as "method=" yields
				// one part and is skipped, so that parameter stays null.
				String[] parms = url.getQuery().split("&");
				String[] parm;
				for (String item : parms) {
					parm = item.split("=");
					if (parm.length>=2) {
						if (parm[0].equalsIgnoreCase("module")) {
							module = parm[1];
						} else if (parm[0].equalsIgnoreCase("method")) {
							method = parm[1];
						} else if (parm[0].equalsIgnoreCase("parmStr")) {
							// Turns the "::" placed by post and appendSentMessage back into '=',
							// restoring the original parameter string.
							parmStr = parm[1].replaceAll("::", "=");
						}
					}
				}
				
				// A function is launched only when a module name is present; method and parmStr
				// may still be null.
				if (module != null && module.length() > 0)
					Workbench.launchFunction(module, method, parmStr);

			} else if (url.getProtocol().equalsIgnoreCase("http")
					&& url.getHost().equalsIgnoreCase("workbench")
					&& url.getPath().equalsIgnoreCase("/downloadAttachment")) {
				BigDecimal unitId = null;
				BigDecimal msgId = null;
						
				String[] parms = url.getQuery().split("&");
				String[] parm;
				for (String item : parms) {
					parm = item.split("=");
					if (parm.length>=2) {
						if (parm[0].equalsIgnoreCase("unitId")) {
							// Both key parts are parsed as BigDecimal from the link that post or
							// appendSentMessage wrote from the message key.
							unitId = new BigDecimal(parm[1]);
						} else if (parm[0].equalsIgnoreCase("msgId")) {
							msgId = new BigDecimal(parm[1]);
						}
					}
				}
						
				// Made final so the anonymous worker can capture the key.
				final Object[] msgKey = new Object[] { unitId, msgId };
				wireWorker.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							VariantHolder errorHolder = new VariantHolder();
							SysMessage message = (SysMessage) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMessage.class);
							VariantHolder recordSetHolder = new VariantHolder();
							if (!message.downloadAttachment(msgKey, recordSetHolder, errorHolder))
								throw new Exception((String) errorHolder.value);
							return recordSetHolder.value;
						}
					});
				wireWorker.setHook(new WireWorker.Hook() {
						public void hook(Object work) {
							// A null result or an empty record set ends the download silently.
							if (work == null) return;
							RecordSet msgAttachments = (RecordSet) work;
							if (msgAttachments.recordCount() == 0) return;
									
							String fName = msgAttachments.getRecord(0).getField("ATHM_FILE_NAME").getString();
									
							JFileChooser fc = new JFileChooser();
							// The save dialog starts with the attachment's original file name;
							// cancelling writes nothing.
							fc.setSelectedFile(new File(fName));
							if (fc.showSaveDialog(SysMessageFrame.this) == JFileChooser.APPROVE_OPTION) {
								String fPath = fc.getSelectedFile().getPath();
									
								File attachment = new File(fPath);
								FileOutputStream out = null;
								try {
									if (!attachment.exists()) 
											attachment.createNewFile();
										out = new FileOutputStream(attachment);
										// Writes the whole binary value of the first record in one
										// call, replacing the content of an existing file.
										byte[] temp = msgAttachments.getRecord(0).getField("ATTACHMENT").getBinary();
										out.write(temp, 0, temp.length);
								} catch (IOException ie) {
									ie.printStackTrace();
									} finally {
											try {
												if (out != null) out.close();
											} catch (IOException e1) {
												;// do nothing
											}
								}
							}
						}
				});	
					
				wireWorker.start();
			}
		}
			
	}

    
	private class MultiReceiverCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Switching from multi to single keeps only receivers whose RCVR_ID equals the current
			// row's id.
			if (!multiReceiverCheckBox.isSelected()) { //从多显到单显
				if (receiverDataSet.getRowCount() > 1) {
					BigDecimal firstRcvrId = receiverDataSet.getBigDecimal("RCVR_ID");
					receiverDataSet.first();
					// deleteRow moves to the following row, so next is called only after a kept
					// row. For rows A, B, C with the cursor on B: at A delete, then B is kept and
					// next, then C is deleted and the loop leaves bounds, leaving only B.
					while (receiverDataSet.inBounds()) {
						if (firstRcvrId.equals(receiverDataSet.getBigDecimal("RCVR_ID")))
							receiverDataSet.next();
                        else
                        	receiverDataSet.deleteRow();
                    }
				}
			}
			updateButtons();
		}
	}

	private class SenderTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e){
			// A double-click with at least one sender reuses the sender-to-receiver button, so
			// that action's enabled state also applies here.
			if (e.getClickCount()>=2 && senderDataSet.getRowCount() > 0) {
				senderToReceiverButton.doClick();
			}
		}
	}	
	
	private class FriendTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e){
			// A double-click on a friend goes through the friend-to-receiver button and its
			// enabled state.
			if (e.getClickCount()>=2 && friendDataSet.getRowCount() > 0) {
				friendToReceiverButton.doClick();
			}
		}
	}	
	
	//在对话框中追加已发送的消息
	private void appendSentMessage(RecordSet[] msg, RecordSet msgReceivers) {
		// The counterpart of post for messages this user sent; the entry is built the same way
		// except for its header and the missing newline before the detail block.
		SysMessageFrame instance = SysMessageFrame.getInstance();
		
		Record message = msg[0].getRecord(0);
		// A null or empty attachment set means no attachment entry.
		Record messageAttachment = msg[1] == null || msg[1].recordCount() <= 0 ? null : msg[1].getRecord(0);
		// The receiver count becomes argument 2 of the INFO_SEND header, after the sent time and
		// the escaped user name. For example, 3 receivers puts 3 in that slot.
		Integer receiverCount = msgReceivers.recordCount(); 
		
		Object unitId = message.getField("UNIT_ID").getNumber();
		Object msgId = message.getField("MSG_ID").getNumber();
		
		String module = message.getField("MODULE").getString();
		String method = message.getField("METHOD").getString();
		String parmStr = message.getField("PARM_STR").getString();
		
		String info = MessageFormat.format(bundle.getString("INFO_SEND"), 
				DateFormat.getDateTimeInstance().format(message.getField("SENT_TIME").getTimestamp()),
				escapeHtml((String) Consumer.getDefaultConsumer().getEnv("USER_NAME")),
				receiverCount);
		
		// Builds the same launch link as post, with '=' in the parameter string carried as "::".
		info += (module.length()>0?("<A HREF=\"http://workbench/launchModule"
				+"?module="+escapeHtml(module)
				+"&method="+escapeHtml(method)
				+"&parmStr="+escapeHtml(parmStr.replaceAll("=", "::"))
				+"\">"+bundle.getString("INFO_LINK")+"</A>"):""
				) + "<BR>\n";
		
		if (message.getField("TITLE").getString().length()>0)
			info += MessageFormat.format(bundle.getString("INFO_TITLE"), 
					escapeHtml(message.getField("TITLE").getString()))
					+ "<BR>\n";
		
		if (message.getField("CONTENT").getString().length()>0)
			info += MessageFormat.format(bundle.getString("INFO_CONTENT"), 
					escapeHtml(message.getField("CONTENT").getString()).replaceAll("\n", "<BR>"))
					+ "<BR>\n";
		
		if (message.getField("DETAIL").getString().length()>0)
			info += MessageFormat.format(bundle.getString("INFO_DETAIL"), 
					escapeHtml(message.getField("DETAIL").getString()).replaceAll("\n", "<BR>"))
					+ "<BR>\n";
		
		// The attachment is rendered as in post: images are previewed from a temporary file, and
		// other types are shown by file name inside the download link.
		if (messageAttachment != null && messageAttachment.getField("ATHM_TYPE").getString().length() > 0) {
			info += "<A HREF=\"http://workbench/downloadAttachment"
			        + "?unitId="+unitId
			        + "&msgId="+msgId
			        + "\">";
			String athmType = messageAttachment.getField("ATHM_TYPE").getString();
			if (athmType.equals("BMP")
					|| athmType.equals("GIF") 
					|| athmType.equals("JPG")
					|| athmType.equals("PNG")) {
				FileOutputStream out = null;
				try {
					File attachment = File.createTempFile("msg", athmType);
					out = new FileOutputStream(attachment);
					byte[] temp = messageAttachment.getField("ATTACHMENT").getBytes();
					out.write(temp, 0, temp.length);
					info += "<IMG SRC=\"file:///"+attachment.getPath()+"\">";
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if(out!=null) out.close();
					} catch (IOException e1) {
						;
					}
				}						
			} else {
				info += DataModel.getDefault().getLabel("SYS_MSG.ATTACHMENT")
				        + escapeHtml(messageAttachment.getField("ATHM_FILE_NAME").getString());
			}
			info += "</A><BR>\n";
		}

		try {
			// Appends into this frame's body paragraph, then moves the caret to the end so the new
			// entry is visible.
			htmlDocument.insertBeforeEnd(bodyElement, info);
			instance.conversationPane.setCaretPosition(htmlDocument
					.getLength());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Escapes the five HTML-special characters so names and texts cannot add markup to the
	 * conversation pane; null in gives null out. For example Tom & "Jo" becomes Tom &amp;
	 * &quot;Jo&quot;.
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return null;
		// The initial capacity equals the input length, and the builder grows when entities
		// lengthen the text.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	//更新好友按钮状态
	private void updateFriendButtons(){
		// Copying a friend to receivers needs a current friend row with a non-empty code, so a
		// blank new row disables it.
		friendToReceiverAction.setEnabled(friendDataSet.getRowCount()>0
				&& friendDataSet.getString("FRND_CODE").length() > 0);
		
		// Any open edit or pending insert, update or delete counts as unsaved friend changes.
		boolean modified = friendDataSet.isEditing()
		        || friendDataSet.getInsertedRowCount() > 0
		        || friendDataSet.getUpdatedRowCount() > 0
		        || friendDataSet.getDeletedRowCount() > 0;
		
		// Adding friends one by one or in a batch is always possible.
		friendNewAction.setEnabled(true);
		friendBatchAction.setEnabled(friendNewAction.isEnabled());
		
		friendRemoveAction.setEnabled(friendDataSet.getRowCount()>0);
		friendClearAction.setEnabled(friendRemoveAction.isEnabled());
		
		// Save and cancel are enabled together, and only while unsaved changes exist.
		friendSaveAction.setEnabled(modified);
		friendCancelAction.setEnabled(friendSaveAction.isEnabled());
	}
	
	//更新相关按扭状态
	private void updateButtons(){
		// Every draft-bound editor and most actions depend on a current draft row existing.
		boolean draftPresent = draftDataSet.getRowCount() > 0;

		//表格（含内容域）的编辑性
		receiverTable.setEditable(draftPresent);
		titleTextField.setEditable(draftPresent);
		contentTextArea.setEditable(draftPresent);
		detailTextArea.setEditable(draftPresent);
		
		draftRemoveAction.setEnabled(draftPanel.isVisible()
				&& draftDataSet.getRowCount() > 0);
		
		// In single-receiver mode, new receivers are allowed only while the list is empty, so it
		// holds at most one row added by hand.
		receiverNewAction.setEnabled(draftPresent
				&& (multiReceiverCheckBox.isSelected() || receiverDataSet.getRowCount()==0));
		receiverBatchAction.setEnabled(draftPresent
				&& receiverNewAction.isEnabled());
		
		receiveRemoveAction.setEnabled(draftPresent
				&& receiverTable.getDataSet().getRowCount() > 0);
		receiverClearAction.setEnabled(draftPresent
				&& receiveRemoveAction.isEnabled());
		
		// Copying a sender to receivers needs a draft, while adding a sender as a friend or hiding
		// a sender does not.
		senderToReceiverAction.setEnabled(draftPresent
				&& senderDataSet.getRowCount()>0);
		senderToFriendAction.setEnabled(senderDataSet.getRowCount()>0);
		senderHideAction.setEnabled(senderDataSet.getRowCount()>0);
		
		sendAction.setEnabled(draftDataSet.getRowCount() > 0);
		saveAction.setEnabled(sendAction.isEnabled());
		
		clearAction.setEnabled(draftDataSet.getRowCount() > 0);
		
		// Attachment clearing follows whether a type is set on the current attachment row.
		clearAttachmentAction.setEnabled(attachmentDataSet.getString("ATHM_TYPE").length() > 0);
	}

    /**
     * 监听器内部类，继承自<code>InternalFrameAdapter</code>
     */
    private class ThisInternalFrameListener
        extends InternalFrameAdapter {
        public void internalFrameOpened(InternalFrameEvent e) {
        	// Only the first successful open runs this setup; a refused open keeps firstOpen true.
        	if (!firstOpen) return;
        	
            try {
                checkPrivileges(); //窗口打开时做权限验证
                
                // Without privilege the frame is closed through the normal closing path before any
                // data is loaded.
                if (!hasPrivilege) {//没权限不能弹出此窗口
                	fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                	return;
                }
                
                updateButtons(); // 初始化按钮状态
                updateFriendButtons();
                
                // Deferred until the frame is shown. The toggle starts selected, so this click
                // turns draft mode off, which hides the draft panel and inserts a blank draft. The
                // refresh then runs unless skipDraftRefresh was set, and the flag is reset
                // afterwards.
                SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						draftToggleButton.doClick();
						if (!skipDraftRefresh) {
                		refreshButton.doClick();
                		}
						skipDraftRefresh = false;
					}
                });
                
            	firstOpen = false;
            } catch (Exception e2) {
            	throw new RuntimeException();
            }
        }

        public void internalFrameClosing(InternalFrameEvent e) {
    		// Interrupts any running remote call before disposing, so a hook does not run against
    		// a disposed frame.
    		wireWorker.interrupt();
        	dispose();
        }

        public void internalFrameClosed(InternalFrameEvent e) {
            // Disposes the top-level Window of each of the six toolbars; a toolbar floated by the
            // user sits in a window of its own.
            Container c = mainToolBar.getTopLevelAncestor();
            if (c instanceof Window)
                ((Window) c).dispose();
            c = receiverToolBar.getTopLevelAncestor();
            if (c instanceof Window)
                ((Window) c).dispose();
            c = senderToolBar.getTopLevelAncestor();
            if (c instanceof Window)
                ((Window) c).dispose();
            c = friendToolBar.getTopLevelAncestor();
            if (c instanceof Window)
                ((Window) c).dispose();
            c = draftToolBar.getTopLevelAncestor();
            if (c instanceof Window)
                ((Window) c).dispose();
            c = attachmentToolBar.getTopLevelAncestor();
            if (c instanceof Window)
                ((Window) c).dispose();

            // Clearing the shared reference makes the next open or post build a fresh frame.
            instance = null;
        }
    }
    
    /**
     * 初始化组件
     *
     */
    private void initComponents() throws Exception {

        // The datasets are built first because the tables, text fields and labels created below
        // bind to them.
        friendDataSet = new StorageDataSet();
        senderDataSet = new StorageDataSet();
        receiverDataSet = new StorageDataSet();
        // The edit listener enforces a non-null RCVR_ID on every receiver insert and update.
        receiverDataSet.addEditListener(new ReceiverDataSetEditListener());
        
        com.borland.dx.dataset.Column column0 = new com.borland.dx.dataset.Column();
        column0.setVisible(0);
        column0.setModel("SYS_MSG_RCVR.RCVR_ID");
        com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
        // Typed receiver codes are upper-cased; the friend code column does not set this.
        column1.setCharacterCase(com.borland.dx.dataset.CharacterCase.upperCase);
        // Custom editing plus the two listeners give the code cell a picker, and resolve the
        // chosen or typed code into id and name.
        column1.setCustomEditable(true);
        column1.addColumnCustomEditListener(new ReceiverDataSetRcvrCodeColumnCustomEditListener());
        column1.addColumnChangeListener(new ReceiverDataSetRcvrCodeColumnChangeListener());
        column1.setModel("RCVR.RCVR_CODE");
        com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
        // The name is filled only by the code listener, so the cell is read-only.
        column2.setEditable(false);
        column2.setModel("RCVR.RCVR_NAME");
        receiverDataSet.setColumns(new com.borland.dx.dataset.Column[] {column0, column1, column2});
        receiverDataSet.open();
        column0 = new com.borland.dx.dataset.Column();
        column0.setVisible(0);
        column0.setModel("SYS_MSG.SNDR_ID");
        column1 = new com.borland.dx.dataset.Column();
        column1.setModel("SNDR.SNDR_CODE");
        column2 = new com.borland.dx.dataset.Column();
        column2.setModel("SNDR.SNDR_NAME");
        senderDataSet.setColumns(new com.borland.dx.dataset.Column[] {column0, column1, column2});
        senderDataSet.open();
        column0 = new com.borland.dx.dataset.Column();
        column0.setVisible(0);
        column0.setModel("SYS_MSG_FRND.FRND_ID");
        column1 = new com.borland.dx.dataset.Column();
        column1.setCustomEditable(true);
        column1.addColumnChangeListener(new FriendDataSetFndrCodeColumnChangeListener());
        column1.addColumnCustomEditListener(new FriendDataSetFndrCodeColumnCustomEditListener());
        column1.setModel("FRND.FRND_CODE");
        column2 = new com.borland.dx.dataset.Column();
        column2.setEditable(false);
        column2.setModel("FRND.FRND_NAME");
        friendDataSet.setColumns(new com.borland.dx.dataset.Column[] {column0, column1, column2});
        friendDataSet.open();
        draftDataSet = new StorageDataSet();
        column0 = new com.borland.dx.dataset.Column();
        column0.setVisible(0);
        column0.setModel("SYS_MSG.UNIT_ID");
        column1 = new com.borland.dx.dataset.Column();
        column1.setVisible(0);
        column1.setModel("SYS_MSG.MSG_ID");
        com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
        column3.setVisible(0);
        column3.setModel("SYS_MSG.SNDR_ID");
        com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
        column4.setVisible(0);
        column4.setModel("SYS_MSG.MSG_SRC");
        com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
        column5.setVisible(0);
        column5.setModel("SYS_MSG.MSG_SCP");
        com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
        column6.setModel("SYS_MSG.TITLE");
        com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
        column7.setModel("SYS_MSG.CONTENT");
        com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
        column8.setVisible(0);
        column8.setModel("SYS_MSG.DETAIL");
        com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
        column9.setModel("SYS_MSG.MTP_ID");
        com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
        column10.setModel("SYS_MTP.MODULE");
        com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
        column11.setModel("SYS_MTP.METHOD");
        com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();
        column12.setModel("SYS_MSG.PARM_STR");
        com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();
        column13.setVisible(0);
        column13.setModel("SYS_MSG.SENT");
        com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();
        column14.setVisible(0);
        column14.setModel("SYS_MSG.SENT_TIME");
        // Draft columns carry the key, sender, flags, texts, module link fields and sent status
        // that the send and refresh paths read and write.
        draftDataSet.setColumns(new com.borland.dx.dataset.Column[] {column0, column1, column3, column4, column5, column6, column7, column8, column9, column10, column13, column11, column12, column14});
        draftDataSet.open();
        attachmentDataSet = new StorageDataSet();
        column0 = new com.borland.dx.dataset.Column();
        column0.setModel("SYS_MSG.ATHM_TYPE");
        column0.setVisible(0);
        column1 = new com.borland.dx.dataset.Column();
        column1.setModel("SYS_MSG.ATHM_FILE_NAME");
        column2 = new com.borland.dx.dataset.Column();
        column2.setVisible(0);
        column2.setModel("SYS_MSG.ATTACHMENT");
        attachmentDataSet.setColumns(new com.borland.dx.dataset.Column[] {column0, column1, column2});
        // Attachment columns hold the type, file name and bytes of the attachment being composed;
        // the image label shows ATTACHMENT as an icon.
        attachmentDataSet.open();

        this.setResizable(true);
        this.addInternalFrameListener(new ThisInternalFrameListener());
        this.setMaximizable(true);
        this.setIconifiable(true);
        this.setClosable(true);
        this.setTitle(DataModel.getDefault().getCaption("SYS_MSG"));

        mainToolBar = new JToolBar(DataModel.getDefault()
                .getCaption("TOOL_BAR"));
        getContentPane().add(mainToolBar, BorderLayout.NORTH);

        closeButton = new JButton();
        closeButton.setAction(closeAction);
        closeButton.setText("");
        mainToolBar.add(closeButton);

        mainToolBar.addSeparator();

        refreshButton = new JButton();
        refreshButton.setAction(refreshAction);
        refreshButton.setText("");
        mainToolBar.add(refreshButton);

        mainToolBar.addSeparator();
        
        draftToggleButton = new javax.swing.JToggleButton();
        // Starts selected so that the deferred click in internalFrameOpened flips it off, into
        // single-draft composing mode.
        draftToggleButton.setSelected(true);
        draftToggleButton.setAction(draftAction);
        draftToggleButton.setText("");
        mainToolBar.add(draftToggleButton);

        mainToolBar.addSeparator();
        
        historyButton = new JButton();
        historyButton.setAction(historyAction);
        historyButton.setText("");
        mainToolBar.add(historyButton);

        outerSplitPane = new javax.swing.JSplitPane();
        outerSplitPane.setOneTouchExpandable(true);
        outerSplitPane.setResizeWeight(0.0D);
        getContentPane().add(outerSplitPane);
        
        draftPanel = new javax.swing.JPanel();
        outerSplitPane.setLeftComponent(draftPanel);
        draftPanel.setBorder(new javax.swing.border.TitledBorder(null,
        		DataModel.getDefault().getCaption("DRAFT"),
        		javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, 
        		javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
        draftPanel.setLayout(new java.awt.BorderLayout());
        
        draftToolBar = new JToolBar(MessageFormat.format(DataModel
            .getDefault().getCaption("TOOL_BAR_OF"),
            DataModel.getDefault().getCaption("DRAFT")));
        draftPanel.add(draftToolBar, BorderLayout.NORTH);

        draftRefreshButton = new JButton();
        draftToolBar.add(draftRefreshButton);
        draftRefreshButton.setAction(draftRefreshAction);
        draftRefreshButton.setText("");

        draftRemoveButton = new JButton();
        draftToolBar.add(draftRemoveButton);
        draftRemoveButton.setAction(draftRemoveAction);
        draftRemoveButton.setText("");

        draftScrollPane = new com.borland.dbswing.TableScrollPane();
        draftPanel.add(draftScrollPane);

        draftTable = new JdbTable();
        draftTable.setName("draftTable");
        draftTable.setDataSet(draftDataSet);
        draftTable.setEditable(false);
        draftScrollPane.setViewportView(draftTable);
        // Sized from the row height to about ten rows in both directions.
        draftScrollPane.setPreferredSize(new java.awt.Dimension(
                draftTable.getRowHeight()*10, draftTable.getRowHeight()*10));
        
        contentSplitPane = new javax.swing.JSplitPane();
        outerSplitPane.setRightComponent(contentSplitPane);
        contentSplitPane.setResizeWeight(0.0D);
        contentSplitPane.setOneTouchExpandable(true);

        receiverSplitPane = new javax.swing.JSplitPane();
        receiverSplitPane.setOneTouchExpandable(true);
        contentSplitPane.setLeftComponent(receiverSplitPane);
        receiverSplitPane.setResizeWeight(0.5D);
        receiverSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        receiverPanel = new javax.swing.JPanel();
        receiverPanel.setBorder(new javax.swing.border.TitledBorder(null,
            DataModel.getDefault().getCaption("RCVR"),
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, 
            javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
        receiverPanel.setLayout(new java.awt.BorderLayout());
        receiverSplitPane.setTopComponent(receiverPanel);

        receiverScrollPane = new com.borland.dbswing.TableScrollPane();
        receiverPanel.add(receiverScrollPane);

        receiverTable = new JdbTable();
        receiverTable.setName("receiverTable");
        receiverTable.setDataSet(receiverDataSet);
        receiverScrollPane.setViewportView(receiverTable);
        // About five rows tall, wide enough for ten.
        receiverScrollPane.setPreferredSize(new java.awt.Dimension(
                receiverTable.getRowHeight()*10, receiverTable.getRowHeight()*5));

        receiverToolBar = new JToolBar(MessageFormat.format(DataModel
            .getDefault().getCaption("TOOL_BAR_OF"),
            DataModel.getDefault().getCaption("RCVR")));
        receiverPanel.add(receiverToolBar, java.awt.BorderLayout.PAGE_START);

        receiverNewButton = new JButton();
        receiverNewButton.setAction(receiverNewAction);
        receiverNewButton.setText("");
        receiverToolBar.add(receiverNewButton);
        	
        receiverBatchButton = new JButton();
        receiverBatchButton.setAction(receiverBatchAction);
        receiverBatchButton.setText("");
        receiverToolBar.add(receiverBatchButton);
        	
        receiverRemoveButton = new JButton();
        receiverRemoveButton.setAction(receiveRemoveAction);
        receiverRemoveButton.setText("");
        receiverToolBar.add(receiverRemoveButton);
        	
        receiverClearButton = new JButton();
        receiverClearButton.setAction(receiverClearAction);
        receiverClearButton.setText("");
        receiverToolBar.add(receiverClearButton);
        
        // Its listener trims receivers to one when it is switched off. The receiver edit listener
        // switches it on when a second receiver is added.
        multiReceiverCheckBox = new javax.swing.JCheckBox();
        multiReceiverCheckBox.addActionListener(new MultiReceiverCheckActionListener());
        multiReceiverCheckBox.setText(DataModel.getDefault().getCaption("MULTI_RECEIVERS"));
        receiverToolBar.add(multiReceiverCheckBox);

        contactSplitPane = new javax.swing.JSplitPane();
        // A weight of 1.0 gives extra height to the friend panel above the sender panel.
        contactSplitPane.setResizeWeight(1.0D);
        contactSplitPane.setOneTouchExpandable(true);
        contactSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        receiverSplitPane.setBottomComponent(contactSplitPane);
        
        senderPanel = new javax.swing.JPanel();
        senderPanel.setBorder(new javax.swing.border.TitledBorder(null,
                DataModel.getDefault().getCaption("SNDR"),
                javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, 
                javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
        senderPanel.setLayout(new java.awt.BorderLayout());
        contactSplitPane.setBottomComponent(senderPanel);

        senderScrollPane = new com.borland.dbswing.TableScrollPane();
        senderPanel.add(senderScrollPane, java.awt.BorderLayout.CENTER);

        senderTable = new JdbTable();
        senderTable.setName("senderTable");
        senderTable.addMouseListener(new SenderTableMouseListener());
        senderTable.setDataSet(senderDataSet);
        senderScrollPane.setViewportView(senderTable);
        senderScrollPane.setPreferredSize(new java.awt.Dimension(
                senderTable.getRowHeight()*10, senderTable.getRowHeight()*4));

        senderToolBar = new JToolBar(MessageFormat.format(DataModel
            .getDefault().getCaption("TOOL_BAR_OF"),
            DataModel.getDefault().getCaption("SNDR")));
        senderPanel.add(senderToolBar, java.awt.BorderLayout.NORTH);

        senderToReceiverButton = new JButton();
        senderToReceiverButton.setAction(senderToReceiverAction);
        senderToReceiverButton.setText("");
        senderToolBar.add(senderToReceiverButton);

        senderToFriendButton = new JButton();
        senderToFriendButton.setAction(senderToFriendAction);
        senderToFriendButton.setText("");
        senderToolBar.add(senderToFriendButton);
        
        senderToolBar.addSeparator();
        
        senderHideButton = new JButton();
        senderHideButton.setAction(senderHideAction);
        senderHideButton.setText("");
        senderToolBar.add(senderHideButton);
        
        friendPanel = new javax.swing.JPanel();
        friendPanel.setLayout(new java.awt.BorderLayout());
        friendPanel.setBorder(new javax.swing.border.TitledBorder(null,
            DataModel.getDefault().getCaption("FRND"),
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, 
            javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
        contactSplitPane.setLeftComponent(friendPanel);
        
        friendToolBar = new JToolBar(MessageFormat.format(DataModel
            .getDefault().getCaption("TOOL_BAR_OF"),
            DataModel.getDefault().getCaption("SYS_MSG_FRND")));
        friendPanel.add(friendToolBar, java.awt.BorderLayout.PAGE_START);

        friendToReceiverButton = new JButton();
        friendToReceiverButton.setAction(friendToReceiverAction);
        friendToReceiverButton.setText("");
        friendToolBar.add(friendToReceiverButton);

        friendToolBar.addSeparator();

        friendNewButton = new JButton();
        friendNewButton.setAction(friendNewAction);
        friendNewButton.setText("");
        friendToolBar.add(friendNewButton);
        
        friendBatchButton = new JButton();
        friendBatchButton.setAction(friendBatchAction);
        friendBatchButton.setText("");
        friendToolBar.add(friendBatchButton);

        friendSaveButton = new JButton();
        friendSaveButton.setAction(friendSaveAction);
        friendSaveButton.setText("");
        friendToolBar.add(friendSaveButton);

        friendCancelButton = new JButton();
        friendCancelButton.setAction(friendCancelAction);
        friendCancelButton.setText("");
        friendToolBar.add(friendCancelButton);
        
        friendToolBar.addSeparator();
        
        friendRemoveButton = new JButton();
        friendRemoveButton.setAction(friendRemoveAction);
        friendRemoveButton.setText("");
        friendToolBar.add(friendRemoveButton);

        friendClearButton = new JButton();
        friendClearButton.setAction(friendClearAction);
        friendClearButton.setText("");
        friendToolBar.add(friendClearButton);
        
        friendScrollPane = new com.borland.dbswing.TableScrollPane();
        friendPanel.add(friendScrollPane, java.awt.BorderLayout.CENTER);

        friendTable = new JdbTable();
        friendTable.setName("friendTable");
        friendTable.addMouseListener(new FriendTableMouseListener());
        friendTable.setDataSet(friendDataSet);
        friendScrollPane.setViewportView(friendTable);
        friendScrollPane.setPreferredSize(new java.awt.Dimension(
                friendTable.getRowHeight()*10, friendTable.getRowHeight()*4));
        
        dialogSplitPane = new javax.swing.JSplitPane();
        dialogSplitPane.setOneTouchExpandable(true);
        contentSplitPane.setRightComponent(dialogSplitPane);
        dialogSplitPane.setResizeWeight(1.0D);
        dialogSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        
        dialogPanel = new javax.swing.JPanel();
        dialogPanel.setBorder(new javax.swing.border.TitledBorder(null,
                DataModel.getDefault().getCaption("DIALOG"),
                javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, 
                javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
        dialogPanel.setLayout(new java.awt.BorderLayout());
        dialogSplitPane.setLeftComponent(dialogPanel);

        dialogScrollPane = new JScrollPane();
        dialogPanel.add(dialogScrollPane, BorderLayout.CENTER);

        conversationPane = new JTextPane();
        // Hyperlink events are delivered only while the pane is not editable, which the next line
        // ensures.
        conversationPane.addHyperlinkListener(new ConversationTextHyperlinkListener());
        conversationPane.setEditable(false);
        dialogScrollPane.setViewportView(conversationPane);

        editorPane = new JTabbedPane();
        dialogSplitPane.setRightComponent(editorPane);

        basicInfoPanel = new JPanel();
        editorPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
        	basicInfoPanel, null);
        java.awt.GridBagLayout gbl = new java.awt.GridBagLayout();
        // The five-pixel rows and columns act as margins. The title sits at row 1, the content
        // spans rows 3 and 4, and labels are in column 1 with fields in column 2.
        gbl.rowHeights = new int[]{5,0,5,0,0,5};
        gbl.columnWidths = new int[]{5,0,0,5};
        basicInfoPanel.setLayout(gbl);
        titleLabel = new JLabel();
        titleLabel.setText(DataModel.getDefault().getLabel("SYS_MSG.TITLE"));
        basicInfoPanel.add(titleLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));

        titleTextField = new JdbTextField();
        titleTextField.setColumns(30);
        titleTextField.setDataSet(draftDataSet);
        titleTextField.setColumnName("TITLE");
        titleLabel.setLabelFor(titleTextField);
        basicInfoPanel.add(titleTextField, new java.awt.GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        
        contentScrollPane = new JScrollPane();
        basicInfoPanel.add(contentScrollPane, new java.awt.GridBagConstraints(2, 3, 1, 2, 0.0D, 1.0D, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

        contentTextArea = new JdbTextArea();
        contentTextArea.setDataSet(draftDataSet);
        contentTextArea.setColumnName("CONTENT");
        contentTextArea.setRows(5);
        contentScrollPane.setViewportView(contentTextArea);

        contentLabel = new JLabel();
        contentLabel.setForeground(java.awt.SystemColor.activeCaption);
        contentLabel.setText(DataModel.getDefault().getLabel("SYS_MSG.CONTENT"));
        basicInfoPanel.add(contentLabel, new java.awt.GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        contentLabel.setLabelFor(contentTextArea);
        
        detailPanel = new JPanel();
        detailPanel.setLayout(new java.awt.BorderLayout());
        editorPane.addTab(DataModel.getDefault().getCaption("SYS_MSG.DETAIL"), null, 
        	detailPanel, null);
        detailScrollPane = new JScrollPane();
        detailPanel.add(detailScrollPane);
        
        detailTextArea = new JdbTextArea();
        detailTextArea.setDataSet(draftDataSet);
        detailTextArea.setColumnName("DETAIL");
        detailTextArea.setRows(3);
        detailScrollPane.setViewportView(detailTextArea);
        
        attachmentPanel = new javax.swing.JPanel();
        attachmentPanel.setLayout(new java.awt.BorderLayout());
        editorPane.addTab(DataModel.getDefault().getCaption("SYS_MSG.ATTACHMENT"), null, 
            attachmentPanel, null);
        
        attachmentToolBar = new JToolBar(MessageFormat.format(
                DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("SYS_MSG.ATTACHMENT")));
        attachmentPanel.add(attachmentToolBar, java.awt.BorderLayout.NORTH);
        
        openAttachmentButton = new JButton();
        openAttachmentButton.setAction(openAttachmentAction);
        openAttachmentButton.setText("");
        attachmentToolBar.add(openAttachmentButton);

        clearAttachmentButton = new JButton();
        clearAttachmentButton.setAction(clearAttachmentAction);
        clearAttachmentButton.setText("");
        attachmentToolBar.add(clearAttachmentButton);
        
        attachmentScrollPane = new javax.swing.JScrollPane();
        
        attachmentLabel = new com.borland.dbswing.JdbLabel();
        attachmentLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        attachmentLabel.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
        attachmentLabel.setDataSet(attachmentDataSet);
        // Shows the ATTACHMENT column of the current attachment row as an image, giving a preview
        // of picked image files.
        attachmentLabel.setColumnNameIcon("ATTACHMENT");
        
        downloadIconLabel = new JLabel();
        downloadIconLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        downloadIconLabel.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
        // Non-image attachments show this fixed download icon instead of a preview.
        downloadIconLabel.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/images/download.png")));
        
        attachmentScrollPane.setViewportView(attachmentLabel);
        attachmentPanel.add(attachmentScrollPane);
        
        southPanel = new JPanel();
        
        southPanel.setLayout(new BorderLayout());
        getContentPane().add(southPanel, BorderLayout.SOUTH);

        buttonPanel = new JPanel();
        // Send, clear and save are right-aligned at the bottom of the frame.
        southPanel.add(buttonPanel, BorderLayout.EAST);
        FlowLayout fl = new FlowLayout();
        fl.setAlignment(FlowLayout.RIGHT);
        buttonPanel.setLayout(fl);
        
        sendButton = new JButton();
        sendButton.setAction(sendAction);
        buttonPanel.add(sendButton);
        clearButton = new JButton();
        clearButton.setAction(clearAction);
        buttonPanel.add(clearButton);
        saveButton = new JButton();
        saveButton.setAction(saveAction);
        buttonPanel.add(saveButton);

        // This panel is passed to the wire worker when it is attached in the constructor.
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        southPanel.add(bottomPanel);
    }

    /*****************************************************************
     * 变量区
     */
    private JButton closeButton;
    private JButton refreshButton;
    private JToolBar mainToolBar;
    private JButton clearButton;
    /**
     * Receivers of the current draft, reloaded by the draft navigation listener and kept sorted by
     * RCVR_CODE.
     */
    private com.borland.dx.dataset.StorageDataSet receiverDataSet;
    /**
     * Senders of received messages, added by post without duplicate codes and removed only by the
     * hide action.
     */
    private com.borland.dx.dataset.StorageDataSet senderDataSet;
    private JSplitPane contentSplitPane;
    private JToolBar receiverToolBar;
    private JButton receiverNewButton;
    private JPanel receiverPanel;
    /**
     * Drafts listed from the server in draft mode, or a single blank draft being composed when
     * draft mode is off.
     */
    private com.borland.dx.dataset.StorageDataSet draftDataSet;
    /**
     * The attachment being composed; its delta is sent along with the draft on save or send.
     */
    private com.borland.dx.dataset.StorageDataSet attachmentDataSet;
    /**
     * The friend list; local edits stay pending until the friend save flushes them.
     */
    private com.borland.dx.dataset.StorageDataSet friendDataSet;
    private JButton draftRemoveButton;
    private JButton draftRefreshButton;
    private JToolBar draftToolBar;
    private JPanel draftPanel;
    private javax.swing.JSplitPane outerSplitPane;
    private JdbTextArea detailTextArea;
    private JScrollPane detailScrollPane;
    private JLabel contentLabel;
    private JdbTextArea contentTextArea;
    private JScrollPane contentScrollPane;
    private JLabel titleLabel;
    private JdbTextField titleTextField;
    private javax.swing.JPanel attachmentPanel;
    private JToolBar attachmentToolBar;
    private JButton openAttachmentButton;
    private JButton clearAttachmentButton;
    protected javax.swing.JTabbedPane editorPane;
    private JPanel basicInfoPanel;
    private JButton sendButton;
    private javax.swing.JSplitPane dialogSplitPane;
    /**
     * The read-only HTML pane where received and sent messages accumulate, with links handled by
     * ConversationTextHyperlinkListener.
     */
    private JTextPane conversationPane;
    private JSplitPane receiverSplitPane;
    private javax.swing.JCheckBox multiReceiverCheckBox;
    private com.borland.dbswing.JdbTable senderTable;
    private JButton receiverBatchButton;
    private JButton friendToReceiverButton;
    private JButton friendRemoveButton;
    private JButton friendBatchButton;
    private JPanel dialogPanel;
    private JScrollPane dialogScrollPane;
    private com.borland.dbswing.TableScrollPane draftScrollPane;
    private com.borland.dbswing.JdbTable draftTable;
    private JButton historyButton;
    private com.borland.dbswing.JdbTable receiverTable;
    private com.borland.dbswing.TableScrollPane receiverScrollPane;
    private JButton receiverRemoveButton;
    private JButton receiverClearButton;
    private JPanel buttonPanel;
    private JPanel southPanel;
    private javax.swing.JSplitPane contactSplitPane;
    private javax.swing.JPanel senderPanel;
    private com.borland.dbswing.TableScrollPane senderScrollPane;
    private JToolBar senderToolBar;
    private JButton senderToReceiverButton;
    private JButton senderToFriendButton;
    private javax.swing.JPanel friendPanel;
    private JToolBar friendToolBar;
    private com.borland.dbswing.TableScrollPane friendScrollPane;
    private com.borland.dbswing.JdbTable friendTable;
    private JButton saveButton;
	private javax.swing.JLabel downloadIconLabel;
	private javax.swing.JScrollPane attachmentScrollPane;
	private com.borland.dbswing.JdbLabel attachmentLabel;
	private JButton friendCancelButton;
	private JButton friendSaveButton;
	private JButton friendNewButton;
	private JButton friendClearButton;
	private JButton senderHideButton;
	/**
	 * Its selected state decides between draft mode (a draft list from the server) and composing a
	 * single new draft.
	 */
	private JToggleButton draftToggleButton;
	private JPanel detailPanel;
	private JPanel bottomPanel;
}
