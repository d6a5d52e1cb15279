/*
 * Shows an internal workbench frame for writing SMS messages, keeping them as drafts and sending
 * them through the server's Sms service. All editing goes through draftDataSet, a local
 * StorageDataSet shaped like SMS_LOG. Its TO_NUM and CONTENT columns are bound to the compose
 * fields, and while the draft panel is shown its rows are the unsent records loaded from the
 * server. Each remote call (list, add, modify, send, remove, reset gateway) is a Worker and Hook
 * pair run on the one shared wireWorker. The worker makes the call, and the hook then updates
 * draftDataSet and calls refreshState, which works out from the row count which fields and actions
 * can be used. Opening the frame checks the user's rights and fills the phrase list; closing it
 * interrupts the worker and disposes the frame.
 */
package com.jalratro.workbench.sms.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowStatus;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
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
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Built entirely by the instance initializer below, so the public constructor and the static
 * send() both get the same fully wired form.
 */
public class SmsSendFrame extends FunctionFrame {

	private JLabel         phraseLabel;
	private JComboBox      phraseComboBox;
	private JButton        resetButton;
	private JToggleButton  draftToggleButton;
	private JPanel         southPanel;
	private JToolBar       draftToolBar;
	private JSplitPane     splitPane;
	private JdbTextArea    contentArea;
	private JScrollPane    contentScrollPane;
	private JButton        closeButton;
	private JButton        historyButton;
	private JToolBar       toolBar;
	private JPanel         contentPanel;
	private JLabel         contentLabel;
	private JPanel         draftPanel;
	private JPanel         buttonPanel;
	private JdbTextField toNumField;
	private JLabel         toNumLabel;
	private JButton        sendButton;
	private JButton        clearButton;
	private JButton        saveButton;
	private TableScrollPane draftTableScrollPane;
	private JdbTable       draftTable;
	/**
	 * The only data model of the frame. The draft table, the recipient field and the content area
	 * are all bound to it, so moving its cursor changes what the compose fields edit.
	 */
	private StorageDataSet draftDataSet;
	private JButton        refreshButton;
	private JButton        removeButton;
	private JPanel         southInnerPanel;
    /**
     * Set only by send() after construction. DraftAction copies it into TO_NUM each time it starts
     * a fresh compose row.
     */
    private String         recipient = null;
	
	private CloseAction        closeAction        = new CloseAction();
	private DraftAction        draftAction        = new DraftAction();
	private HistoryAction      historyAction      = new HistoryAction();
	private ResetAction        resetAction        = new ResetAction();
	private DraftRefreshAction draftRefreshAction = new DraftRefreshAction();
	private DraftRemoveAction  draftRemoveAction  = new DraftRemoveAction();
	private SendAction         sendAction         = new SendAction();
	private ClearAction        clearAction        = new ClearAction();
	private SaveAction         saveAction         = new SaveAction();
	
	/**
	 * One worker shared by every remote action. Each action replaces its worker and hook just
	 * before start(), so only the most recently configured pair is in effect.
	 */
	private VisibleWireWorker         wireWorker;
	
    /**
     * The bundle base name is the package name plus ".Res", here
     * com.jalratro.workbench.sms.client.Res. It supplies the validation and send-result messages.
     */
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(SmsSendFrame.class.getPackage().getName() + ".Res");

	{
		setBounds(0, 0, 500, 300);
		
		// initComponents must run first: it creates every component and the dataset that the
		// following steps use, and it sets the title that is passed to attachDesktop.
		initComponents();
		// pack resizes the frame to its components' preferred sizes, so setBounds above
		// effectively fixes only the 0,0 location.
		pack();
		
		wireWorker = new VisibleWireWorker();
		
		wireWorker.attachDesktop(
			getTitle(),
			3,
			southInnerPanel,
			new Component[] { toolBar, splitPane, buttonPanel }
		);
		
		// The dataset is open but has no rows yet, so this leaves both fields read-only and send,
		// save, clear and remove disabled until a row exists.
		refreshState();
		
		// The toggle starts selected, so this click deselects it and runs DraftAction's compose
		// branch, which hides the drafts and inserts a blank row. Queuing it on the event thread
		// means that when send() runs on that thread, recipient is already assigned by the time
		// the branch reads it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				draftToggleButton.doClick();
			}
		});
	}
	
	private void refreshState() {
		// Zero rows means there is nothing for the bound fields to edit. Every state below is
		// derived from the row count alone, so callers must invoke this after any change to the
		// dataset's rows.
		boolean hasDraft = (draftDataSet.getRowCount() > 0);
		
		toNumField.setEditable(hasDraft);
		contentArea.setEditable(hasDraft);
		
		// Removing needs both a selected draft row and the visible draft list, so in compose mode
		// it stays off even though the blank row makes the count 1.
		draftRemoveAction.setEnabled(draftPanel.isVisible() && draftDataSet.getRowCount() > 0);
		sendAction.setEnabled(draftDataSet.getRowCount() > 0);
		// Save is tied to send because SaveAction runs through SendAction's validation and worker.
		saveAction.setEnabled(sendAction.isEnabled());
		clearAction.setEnabled(draftDataSet.getRowCount() > 0);
	}
	
	/**
	 * This method is called during construction to initialize the form.
	 */
	private void initComponents() {
		draftDataSet = new StorageDataSet();
		
		Column column;

		column = new com.borland.dx.dataset.Column();
		column.setModel("SMS_LOG.UNIT_ID");
		// Columns with visibility 0 are kept for keys and server data but hidden from the draft
		// table, so only TO_NUM and CONTENT appear as table columns.
		column.setVisible(0);

		Column unitIdColumn = column;

		column = new com.borland.dx.dataset.Column();
		column.setModel("SMS_LOG.SMS_ID");
		column.setVisible(0);

		Column smsIdColumn = column;

		column = new com.borland.dx.dataset.Column();
		column.setModel("SMS_LOG.SNDR_ID");
		column.setVisible(0);

		Column sndrIdColumn = column;

		column = new com.borland.dx.dataset.Column();
		column.setModel("SMS_LOG.TO_NUM");

		Column toNumColumn = column;

		column = new com.borland.dx.dataset.Column();
		column.setModel("SMS_LOG.CONTENT");

		Column contentColumn = column;

		column = new com.borland.dx.dataset.Column();
		column.setModel("SMS_UNIT_SA.OP_TIME");
		column.setVisible(0);

		Column opTimeColumn = column;

		column = new com.borland.dx.dataset.Column();
		column.setModel("SMS_LOG.SENT");
		column.setVisible(0);

		Column sentColumn = column;

		column = new com.borland.dx.dataset.Column();
		column.setModel("SMS_LOG.SENT_TIME");
		column.setVisible(0);

		Column sentTimeColumn = column;

		column = new com.borland.dx.dataset.Column();
		column.setModel("SMS_LOG.SUCCESS_NUM");
		column.setVisible(0);

		Column successNumColumn = column;

		column = new com.borland.dx.dataset.Column();
		column.setModel("SMS_LOG.SUCCESS_CNT");
		column.setVisible(0);

		Column successCntColumn = column;

		column = new com.borland.dx.dataset.Column();
		column.setModel("SMS_LOG.FAILED_NUM");
		column.setVisible(0);

		Column failedNumColumn = column;

		column = new com.borland.dx.dataset.Column();
		column.setModel("SMS_LOG.FAILED_CNT");
		column.setVisible(0);

		Column failedCntColumn = column;
		// The controls and workers address these columns by the part after the dot, for example
		// "TO_NUM" and "UNIT_ID".
		draftDataSet.setColumns(new com.borland.dx.dataset.Column[] {
				unitIdColumn, smsIdColumn, sndrIdColumn, toNumColumn,
				contentColumn, opTimeColumn, sentColumn, sentTimeColumn,
				successNumColumn, successCntColumn, failedNumColumn,
				failedCntColumn });
		// The dataset must be open before the bound table and fields below are attached to it.
		draftDataSet.open();
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR")); //$NON-NLS-1$
		getContentPane().add(toolBar, BorderLayout.NORTH);
		
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		closeButton.setText(""); //$NON-NLS-1$
		toolBar.add(closeButton);
		
		toolBar.addSeparator();
		
		draftToggleButton = new JToggleButton();
		draftToggleButton.setSelected(true);
		draftToggleButton.setAction(draftAction);
		draftToggleButton.setText(""); //$NON-NLS-1$
		toolBar.add(draftToggleButton);
		
		toolBar.addSeparator();
		
		historyButton = new JButton();
		historyButton.setAction(historyAction);
		historyButton.setText(""); //$NON-NLS-1$
		toolBar.add(historyButton);
		
		toolBar.addSeparator();
		
		resetButton = new JButton();
		resetButton.setAction(resetAction);
		resetButton.setText(""); //$NON-NLS-1$
		toolBar.add(resetButton);
		
		splitPane = new JSplitPane();
		splitPane.setOneTouchExpandable(true);
		splitPane.setResizeWeight(0.0D);
		getContentPane().add(splitPane);
		
		draftPanel = new JPanel();
		draftPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("DRAFT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null)); //$NON-NLS-1$
		splitPane.setLeftComponent(draftPanel);
		draftPanel.setLayout(new BorderLayout());
		
		draftTableScrollPane = new TableScrollPane();
		draftPanel.add(draftTableScrollPane, BorderLayout.CENTER);
		
		draftTable = new JdbTable();
		draftTable.setName("draftTable"); //$NON-NLS-1$
		draftTable.setDataSet(draftDataSet);
		draftTableScrollPane.setViewportView(draftTable);
		// The list's preferred size is ten rows square; with a row height of 16 that is 160 by 160
		// pixels.
		draftTableScrollPane.setPreferredSize(new Dimension(draftTable.getRowHeight() * 10, draftTable.getRowHeight() * 10));
		
		draftToolBar = new JToolBar(java.text.MessageFormat.format(DataModel
				.getDefault().getCaption("TOOL_BAR_OF"), new Object[] { //$NON-NLS-1$
				DataModel.getDefault().getCaption("DRAFT") })); //$NON-NLS-1$
		draftPanel.add(draftToolBar, BorderLayout.NORTH);
		
		refreshButton = new JButton();
		draftToolBar.add(refreshButton);
		refreshButton.setAction(draftRefreshAction);
		refreshButton.setText(""); //$NON-NLS-1$
		
		removeButton = new JButton();
		draftToolBar.add(removeButton);
		removeButton.setAction(draftRemoveAction);
		removeButton.setText(""); //$NON-NLS-1$
		
		contentPanel = new JPanel();
		contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null)); //$NON-NLS-1$
		GridBagLayout contentPanelLayout = new GridBagLayout();
		// Rows 1, 4 and 6 are 5-pixel spacers. The recipient sits in row 0, the content spans rows
		// 2 to 3, and the phrase box is in row 5. Columns 0 and 3 are 5-pixel margins around the
		// label column 1 and the field column 2.
		contentPanelLayout.rowHeights = new int[] {0, 5, 0, 0, 5, 0, 5};
		contentPanelLayout.columnWidths = new int[] {5, 0, 0, 5};
		contentPanel.setLayout(contentPanelLayout);
		splitPane.setRightComponent(contentPanel);
		
		toNumLabel = new JLabel();
		toNumLabel.setForeground(SystemColor.activeCaption);
		toNumLabel.setText(DataModel.getDefault().getLabel("SMS_LOG.TO_NUM")); //$NON-NLS-1$
		contentPanel.add(toNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		toNumLabel.setLabelFor(toNumField);
		
		toNumField = new JdbTextField();
		toNumField.setDataSet(draftDataSet);
		toNumField.setColumnName("TO_NUM"); //$NON-NLS-1$
		contentPanel.add(toNumField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		contentLabel = new JLabel();
		contentLabel.setForeground(SystemColor.activeCaption);
		contentLabel.setText(DataModel.getDefault().getLabel("SMS_LOG.CONTENT")); //$NON-NLS-1$
		contentPanel.add(contentLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		contentLabel.setLabelFor(contentArea);
		
		contentScrollPane = new JScrollPane();
		// Only the content scroll pane has vertical weight 1.0, so it takes all extra height when
		// the frame grows.
		contentPanel.add(contentScrollPane, new GridBagConstraints(2, 2, 1, 2, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		contentArea = new JdbTextArea();
		contentArea.setDataSet(draftDataSet);
		contentArea.setColumnName("CONTENT"); //$NON-NLS-1$
		contentArea.setColumns(20);
		contentArea.setRows(5);
		contentScrollPane.setViewportView(contentArea);
		
		phraseLabel = new JLabel();
		phraseLabel.setText(DataModel.getDefault().getLabel("SYS_PHRASE")); //$NON-NLS-1$
		contentPanel.add(phraseLabel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		phraseComboBox = new JComboBox();
		// The listener is attached now, but the phrase items are loaded only when the frame is
		// opened.
		phraseComboBox.addItemListener(new PhraseComboBoxItemListener());
		contentPanel.add(phraseComboBox, new GridBagConstraints(2, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		
		southInnerPanel = new JPanel();
		southPanel.add(southInnerPanel);
		southInnerPanel.setLayout(new BorderLayout());
		
		buttonPanel = new JPanel();
		southPanel.add(buttonPanel, BorderLayout.EAST);
		FlowLayout buttonPanelLayout = new FlowLayout();
		buttonPanelLayout.setAlignment(FlowLayout.RIGHT);
		buttonPanel.setLayout(buttonPanelLayout);
		
		sendButton = new JButton();
		sendButton.setAction(sendAction);
		buttonPanel.add(sendButton);
		
		clearButton = new JButton();
		clearButton.setAction(clearAction);
		buttonPanel.add(clearButton);
		
		saveButton = new JButton();
		saveButton.setAction(saveAction);
		buttonPanel.add(saveButton);
		
		setResizable(true);
		setMaximizable(true);
		setIconifiable(true);
		setClosable(true);
		// Closing is left to ThisInternalFrameListener.internalFrameClosing so that the running
		// worker is interrupted before the frame is disposed.
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(new ThisInternalFrameListener());
		setTitle(java.text.MessageFormat.format(DataModel.getDefault().getCaption("SENDER_OF"), new Object[] { //$NON-NLS-1$
				DataModel.getDefault().getCaption("SMS") })); //$NON-NLS-1$
	}

	/**
	 * Creates a new instance of SmsSendFrame
	 */
	public SmsSendFrame() {
	}

	/**
	 * Opens a new frame with the recipient field pre-filled. recipient is assigned after the
	 * constructor returns but before the queued toggle click runs, so the first compose row
	 * receives it.
	 */
	public static void send(String recipient) {
		SmsSendFrame frame = new SmsSendFrame();
        frame.recipient = recipient;
		Workbench.workArea.add(frame);
		frame.show();
	}

	private class CloseAction extends AbstractAction {
		
		CloseAction() {
			
			super(DataModel.getDefault().getCaption("CLOSE"), null); //$NON-NLS-1$
			
			if (!Beans.isDesignTime()) {
				// The "SmallIcon" key is the same key as Action.SMALL_ICON. Icons are loaded
				// through the class loader only outside design time, and the text and tooltip come
				// from DataModel captions in every case.
				putValue("SmallIcon", new ImageIcon(SmsSendFrame.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE")); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent evt) {
			// Fires the same closing event as the title-bar close button, so both paths run
			// internalFrameClosing.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}
	
	private class DraftAction extends AbstractAction {
	    
	    DraftAction() {
	        
	        super(DataModel.getDefault().getCaption("DRAFT"), null); //$NON-NLS-1$
	        
	        if (!Beans.isDesignTime()) {
	            putValue("SmallIcon", new ImageIcon(SmsSendFrame.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/draft.png"))); //$NON-NLS-1$ //$NON-NLS-2$
	        }
	        
	        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DRAFT")); //$NON-NLS-1$
	    }
	    
	    public void actionPerformed(ActionEvent evt) {
	        // The toggle's state has already flipped when this runs. Selected means draft mode
	        // (show the list and reload it); deselected means compose mode (hide the list and
	        // start a blank message).
	        if (draftToggleButton.isSelected()) {
	            draftPanel.setVisible(true);
	            splitPane.resetToPreferredSizes();
	            // Reloads the unsent drafts through DraftRefreshAction, whose hook replaces all
	            // rows and calls refreshState.
	            refreshButton.doClick();
	        } else {
	            draftPanel.setVisible(false);
	            // cancel discards any unposted edit, and reset then clears what was loaded, so the
	            // new row starts from an empty set. With exactly one row, refreshState makes the
	            // fields editable and enables send, save and clear.
	            draftDataSet.cancel();
	            draftDataSet.reset();
	            draftDataSet.insertRow(false);
                if (recipient != null) {
                    draftDataSet.setString(
                        "TO_NUM", //$NON-NLS-1$
                        recipient);
                }
				refreshState();
	        }
	    }
	}
	
	private class HistoryAction extends AbstractAction {
		
		HistoryAction() {
			
			super(DataModel.getDefault().getCaption("HISTORY"), null); //$NON-NLS-1$
			
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(SmsSendFrame.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/history.png"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("HISTORY")); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent evt) {
			JInternalFrame frame = new SmsHistoryFrame();
			Workbench.workArea.add(frame);
			frame.show();
		}
	}

    private class PhraseComboBoxItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent ie) {
            if(ie.getStateChange() == ItemEvent.SELECTED) {
                // Replaces the content text with the chosen phrase. The first item is the empty
                // string added when the frame opened, so choosing it blanks the content.
                contentArea.setText(phraseComboBox.getSelectedItem().toString());
            }
        }
    }

	private class ResetAction extends AbstractAction {
	    
	    ResetAction() {
	        
	        super(DataModel.getDefault().getCaption("RESET"), null); //$NON-NLS-1$
	        
	        if (!Beans.isDesignTime()) {
	            putValue("SmallIcon", new ImageIcon(SmsSendFrame.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/reset.png"))); //$NON-NLS-1$ //$NON-NLS-2$
	        }
	        
	        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RESET")); //$NON-NLS-1$
	    }
	    
	    public void actionPerformed(ActionEvent evt) {
	        // Configures the shared worker for a gateway reset. This action is disabled at open
	        // time for users without the SMS_RESET_GATEWAY right.
	        wireWorker.setWorker(new ResetWorker());
	        wireWorker.setHook(new ResetHook());
	        wireWorker.start();
	    }
	    
	    private class ResetWorker implements WireWorker.Worker {
	        public Object work() throws Throwable {
	            VariantHolder errorHolder = new VariantHolder();
	            
	            if (!((Sms) (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
	                    .newStub(Sms.class)).resetGateway(errorHolder)) {
	                throw new Exception((String) errorHolder.value);
	            }
	            
	            return null;
	        }
	    }
	    
	    private class ResetHook implements WireWorker.Hook {
	        public void hook(Object result) {
	            // The reset changes no local state, so the hook only detaches itself from the
	            // shared worker.
	            wireWorker.setHook(null);
	        }
	    }
	}
	
	private class DraftRefreshAction extends AbstractAction {
		
		DraftRefreshAction() {
			
			super(DataModel.getDefault().getCaption("REFRESH"), null); //$NON-NLS-1$
			
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(SmsSendFrame.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH")); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent evt) {
			wireWorker.setWorker(new DraftRefreshWorker());
			wireWorker.setHook(new DraftRefreshHook());
			wireWorker.start();
		}
		
		private class DraftRefreshWorker implements WireWorker.Worker {
			public Object work() throws Throwable {
				// The filter is an AND root with one leaf, SENT = "F", so the server lists only
				// messages not yet sent. The numeric argument 22 is passed unchanged.
				ConditionTree filter = new ConditionTree();
				
				ConditionJointNode jointNode = new ConditionJointNode("AND"); //$NON-NLS-1$
				filter.setRoot(jointNode);
				
			    ConditionLeafNode leafNode = new ConditionLeafNode("SENT", 22, "="); //$NON-NLS-1$ //$NON-NLS-2$
			    leafNode.setString("F"); //$NON-NLS-1$
			    filter.addChildLast(filter.getRoot(), leafNode);
				
				HashMap filterMap = new HashMap();
				filterMap.put("filter", filter); //$NON-NLS-1$
				VariantHolder rsHolder = new VariantHolder();
				// The holder is given an empty record set before the call, and the server fills
				// it; its value is what work() returns.
				rsHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();
				
				if (!((Sms) (new RMIProxy(Consumer.getDefaultConsumer()
				    .getSession())).newStub(Sms.class)).list(filterMap, rsHolder,
				    errorHolder)) {
				    throw new RemoteException((String) errorHolder.value);
				}
				
				return rsHolder.value;
			}
		}
		
		private class DraftRefreshHook implements WireWorker.Hook {
			public void hook(Object result) {
				// Every local row is discarded and replaced by the server's list, so any unposted
				// local edit is lost. The cursor then moves to the first draft.
				draftDataSet.empty();
				DataSetHelper.loadFromRecordSet(draftDataSet, (RecordSet) result);
				draftDataSet.first();
				refreshState();
			}
		}
	}
	
	private class DraftRemoveAction extends AbstractAction {
		
		DraftRemoveAction() {
			
			super(DataModel.getDefault().getCaption("DELETE"), null); //$NON-NLS-1$
			
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(SmsSendFrame.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/delete.png"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE")); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent evt) {
			wireWorker.setWorker(new DraftRemoveWorker());
			wireWorker.setHook(new DraftRemoveHook());
			wireWorker.start();
		}
		
		private class DraftRemoveWorker implements WireWorker.Worker {
			public Object work() throws Throwable {
				// The two keys identifying the draft on the server are read from the row under the
				// cursor. With no rows this action is disabled by refreshState.
				Object[] keys = new Object[] {
					draftDataSet.getBigDecimal("UNIT_ID"), //$NON-NLS-1$
					draftDataSet.getBigDecimal("SMS_ID"), //$NON-NLS-1$
				};
				VariantHolder error = new VariantHolder();
				
				if (!((Sms) (new RMIProxy(Consumer.getDefaultConsumer()
						.getSession())).newStub(Sms.class)).remove(keys, error)) {
					throw new RemoteException((String) error.value);
				}
				
				return null;
			}
		}
		
		private class DraftRemoveHook implements WireWorker.Hook {
			public void hook(Object result) {
				// The server has already deleted the record. Deleting the local row and merging
				// the change means the deletion is not left pending in draftDataSet.
				draftDataSet.deleteRow();
				draftDataSet.mergeChanges(true);
				// Moves to the row now at the current index so that the bound fields show the next
				// draft.
				draftDataSet.goToRow(draftDataSet.getRow());
				refreshState();
			}
		}
	}
	
	private class SendAction extends AbstractAction {
		
		/**
		 * Chosen on each invocation and read later by SendWorker. It is true for clicks on the
		 * send button, whose source is sendButton, and false only when SaveAction passes itself as
		 * the event source.
		 */
		private boolean sendNow;
		
		SendAction() {
			super(DataModel.getDefault().getCaption("SEND"), null); //$NON-NLS-1$
			
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SEND")); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent evt) {
			// Blank or whitespace-only values count as missing: for example "  " trims to length
			// 0. The message dialog is shown, and the method returns before anything is posted or
			// sent.
			if (draftDataSet.getString("TO_NUM").trim().length() == 0) { //$NON-NLS-1$
				JOptionPane.showMessageDialog(SmsSendFrame.this,
					resourceBundle.getString("MSG_TO_NUM_IS_REQUIRED"), //$NON-NLS-1$
					title,
					JOptionPane.ERROR_MESSAGE
				);
				toNumField.setFocusable(true);
				return; // Validate failed
			}
			
			if (draftDataSet.getString("CONTENT").trim().length() == 0) { //$NON-NLS-1$
				JOptionPane.showMessageDialog(SmsSendFrame.this,
					resourceBundle.getString("MSG_CONTENT_IS_REQUIRED"), //$NON-NLS-1$
					title,
					JOptionPane.ERROR_MESSAGE
				);
				contentArea.setFocusable(true);
				return; // Validate failed
			}
			// Posting commits the field edits to the row, so that the row status tested in
			// SendWorker is INSERTED for a new message or UPDATED for an edited draft.
			draftDataSet.post();
			
			// Saving only when triggered by the save action
			sendNow = (evt.getSource() != saveAction);
			
			wireWorker.setWorker(new SendWorker());
	        wireWorker.setHook(new SendHook());
			wireWorker.start();
		}
		
		private class SendWorker implements WireWorker.Worker {
			public Object work() throws RemoteException {
				VariantHolder errorHolder = new VariantHolder();
				VariantHolder rsHolder;
				Object[] keys = new Object[2];
				VariantHolder addedHolder = new VariantHolder();
				VariantHolder originalHolder = new VariantHolder();
				Sms sms = (Sms) (new RMIProxy(Consumer
					.getDefaultConsumer().getSession())).newStub(Sms.class);
				DeltaRecordSet deltaRecordSet = new DeltaRecordSet();
				
				// Packs the row's changes as a delta. The call below is chosen by row status: add
				// for a new row, modify for an edited one, and no write when the row is unchanged.
				DataSetHelper.saveToDeltaRecordSet(
					draftDataSet,
					deltaRecordSet,
					false,
					false
				);
				
				if ((draftDataSet.getStatus() & RowStatus.INSERTED) != 0) {
					// New
					if (!sms.add(
						null,
						deltaRecordSet,
						addedHolder,
						originalHolder,
						errorHolder
					)) {
						throw new RemoteException((String) errorHolder.value);
					}
					
					// For a new message the server returns its generated key pair in addedHolder,
					// so later sends use the server's keys rather than local values.
					keys[0] = ((Object[]) addedHolder.value)[0];
					keys[1] = ((Object[]) addedHolder.value)[1];
				} else if ((draftDataSet.getStatus() & RowStatus.UPDATED) != 0) {
					// Update
					keys[0] = draftDataSet.getBigDecimal("UNIT_ID"); //$NON-NLS-1$
					keys[1] = draftDataSet.getBigDecimal("SMS_ID"); //$NON-NLS-1$
					
					if (!sms.modify(
						keys,
						deltaRecordSet,
						addedHolder,
						originalHolder,
						errorHolder
					)) {
						throw new RemoteException((String) errorHolder.value);
					}
				} else {
				    // Clean
				    keys[0] = draftDataSet.getBigDecimal("UNIT_ID"); //$NON-NLS-1$
                    keys[1] = draftDataSet.getBigDecimal("SMS_ID"); //$NON-NLS-1$
				}
				
				if (sendNow) {
					// When sending, originalHolder is reused as the result holder and given an
					// empty record set for the server to fill with the send summary. Saving skips
					// the send and returns null.
					originalHolder.value = new TransientRecordSet();
					rsHolder = originalHolder;
				} else {
					rsHolder = null; // Save only
				}
				
				if (rsHolder != null) {
					if (!sms.send(keys, rsHolder, errorHolder)) {
						throw new RemoteException((String) errorHolder.value);
					}
					
					return rsHolder.value;
				} else {
					return null;
				}
			}
		}
		
		private class SendHook implements WireWorker.Hook {
			public void hook(Object result) {
			    wireWorker.setHook(null);
			    
			    // result is null for save-only, so the summary dialog appears only after an actual
			    // send. Both counts come from the first record of the summary.
			    if (result != null) {
			        RecordSet summary = (RecordSet) result;
			        
			        JOptionPane.showMessageDialog(
                        SmsSendFrame.this,
                        MessageFormat.format(
                            resourceBundle.getString("MSG_SMS_SENT"), //$NON-NLS-1$
                            new Object[] {
                                summary.getRecord(0).getField("SUCCESS_CNT").getNumber(), //$NON-NLS-1$
                                summary.getRecord(0).getField("FAILED_CNT").getNumber(), //$NON-NLS-1$
                            }
                        ),
                        title,
                        JOptionPane.INFORMATION_MESSAGE
                    );
			    }
			    
				// Whether saved or sent, the row leaves the local set. In compose mode a fresh
				// blank row replaces it; this new row does not receive recipient, unlike the rows
				// created by DraftAction. In draft mode the cursor moves to the row now at the
				// current index.
				draftDataSet.deleteRow();
				draftDataSet.mergeChanges(true);
				
				if (!draftToggleButton.isSelected()) {
					draftDataSet.insertRow(false);
					refreshState();
				} else {
					draftDataSet.goToRow(draftDataSet.getRow());
					refreshState();
				}
			}
		}
	}
	
	private class ClearAction extends AbstractAction {
		
		ClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null); //$NON-NLS-1$
			
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR")); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent evt) {
			// Both bound fields become null rather than empty; the row itself is kept.
			draftDataSet.setAssignedNull("TO_NUM"); //$NON-NLS-1$
			draftDataSet.setAssignedNull("CONTENT"); //$NON-NLS-1$
		}
	}
	
	private class SaveAction extends AbstractAction {
		
		SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null); //$NON-NLS-1$
			
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE")); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent evt) {
			// Reuses SendAction's validation, posting and worker. Making saveAction the event
			// source sets sendNow to false, so the draft is stored but not sent.
			sendAction.actionPerformed(new ActionEvent(
				saveAction,
				0,
				(String) saveAction.getValue(AbstractAction.ACTION_COMMAND_KEY)
			));
		}
	}
	
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameOpened(InternalFrameEvent evt) {
		    
			VariantHolder emHolder = new VariantHolder();
			
			// Without the SMS_SEND right the frame is disposed and fails to open, with the message
			// returned in emHolder.
			if (!SysUserPaHelper.validate(
				null,
				"SMS_SEND", //$NON-NLS-1$
				Global.UNKNOWN_ID,
				emHolder
			)) {
				SmsSendFrame.this.dispose();
				throw new RuntimeException((String) emHolder.value);
			}
			
            // Without the gateway-reset right, the reset action stays disabled for the life of the
            // frame, because refreshState never re-enables it.
            if (!SysUserPaHelper.validate(
                null,
                "SMS_RESET_GATEWAY", //$NON-NLS-1$
                Global.UNKNOWN_ID,
                emHolder
            )) {
                resetAction.setEnabled(false);
            }
		
            // The list starts with an empty entry, then one entry per PHRASE field. For example,
            // three stored phrases give four items, the first blank.
            RecordSet recordSet = SysPhraseHelper.getRecordSet("SMS_PHRASE");
            Vector vectorPhrase = new Vector();
            vectorPhrase.add(new String(""));
            for(int i=0; i<recordSet.recordCount(); i++){
                vectorPhrase.add(
                    new String(
                        recordSet.getRecord(i).getField("PHRASE").getString()
                    )
                );
            }
            phraseComboBox.setModel(new DefaultComboBoxModel(vectorPhrase));
		}
		
		@Override
		public void internalFrameClosing(InternalFrameEvent evt) {
			// Interrupts the shared worker before disposing the frame.
			wireWorker.interrupt();
			SmsSendFrame.this.dispose();
		}
		
		@Override
		public void internalFrameClosed(InternalFrameEvent evt) {
			// If toolBar now sits inside a Window, as when it has been floated out of the frame,
			// that window is disposed along with the frame.
			Container container = toolBar.getTopLevelAncestor();
			
			if (container instanceof Window) {
				((Window) container).dispose();
			}
		}
	}
}
