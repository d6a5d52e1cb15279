/*
 * A modal dialog that edits the connection string stored for one shop with an external system.
 * When the window opens, loadShopInfo reads the shop's code and name through a remote Shop stub,
 * and its hook then clicks Refresh, which fetches the "CON_STR" value and splits it into the text
 * fields. Save joins the fields back into one string and stores it, and Cancel restores the fields
 * from savedValues, which holds the last values fetched or saved. Every remote call runs through
 * the one wireWorker as a worker/hook pair, and the modified flag drives both the toolbar state
 * and the prompt shown on close.
 */
package com.jalratro.workbench.device.taobao;

import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.retail.external.intf.ExternalSystemControl;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.client.UrlSelectDialog;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.ExSysGatewayFactory;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

public class ConnnectionSetupDialog extends JDialog {

	private JPanel mainPanel;
	private JPanel contentPanel;
	private JToolBar toolBar;
	private JButton saveButton;
	private JButton refreshButton;
	private JButton closeButton;
	private JButton cancelButton;

	private JPanel infoPanel;
	private JPanel infoSpacerPanel;
	private JPanel bottomSpacerPanel;
	private JTextField shopNameField;
	private JLabel shopNameLabel;
	private JTextField shopCodeField;
	private JLabel shopCodeLabel;
	private JTextField buyerNickField;
	private JLabel buyerNickLabel;
	private JTextField exShopNameField;
	private JLabel exShopNameLabel;
	private JTextField accessTokenField;
	private JLabel accessTokenLabel;
	private JPanel accessTokenPanel;
	private JTextField refreshTokenField;
	private JButton findTokenButton;
	private JLabel refreshTokenLabel;
	private JTextField expiryTimeField;
	private JLabel expiryTimeLabel;
	private JPanel southPanel;

	/**
	 * Shared by load, refresh and save. Each caller sets a fresh worker and hook before calling
	 * start, and each hook removes itself so that a later start cannot run a stale hook.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * Index 0 is cast to String and index 1 is passed as the key to Shop.get, or cast to
	 * BigDecimal for store and fetch. Both must be present before the window opens.
	 */
	private Object[] params = null;
	/**
	 * Keyed by the connection-string keys (BUYER_NICK, EX_SHOP_NAME, ACCESS_TOKEN, REFRESH_TOKEN,
	 * EXPD_TIME). Refresh only adds or overwrites entries and never clears the map, so a key
	 * missing from a fetched string keeps its earlier value.
	 */
	private HashMap<String, String> savedValues = new HashMap<>();

	/**
	 * Set to true by key presses in the editable fields and by a token lookup. Cleared after a
	 * refresh, a save or a cancel.
	 */
	private boolean modified = false;

	/**
	 * Cleared by the load hook, so the shop info is read at most once for each dialog.
	 */
	private boolean shouldLoad = true;

	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private SaveAction saveAction = new SaveAction();
	private CancelAction cancelAction = new CancelAction();

	private static ResourceBundle resources = ResourceBundle.getBundle(ConnnectionSetupDialog.class.getPackage().getName()+".Res");

	/**
	 * Walks up the parent chain to the nearest Frame or JDialog and opens the dialog over it. If
	 * the owner is null or has no such ancestor, nothing is shown. Because the dialog is modal,
	 * setVisible blocks until the dialog is disposed.
	 */
	public static void execute(Component owner, Object[] params) {
		Component window = owner;
		// Frame is tested before JDialog. A component inside a JDialog stops at that dialog, so
		// the new dialog is owned by it and not by the frame behind it.
		while (window != null && !(window instanceof Frame) && !(window instanceof JDialog)) {
			window = window.getParent();
		}

		ConnnectionSetupDialog dialog = null;

		if (window != null) {
			if (window instanceof Frame) {
				dialog = new ConnnectionSetupDialog((Frame) window, params);
			} else if (window instanceof JDialog) {
				dialog = new ConnnectionSetupDialog((Dialog) window, params);
			}
		}

		if (dialog == null) {
			return;
		}

		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	public ConnnectionSetupDialog(Dialog owner, Object[] params) {
		super(owner);
		this.params = params;
		this.initialize();
	}

	public ConnnectionSetupDialog(Frame owner, Object[] params) {
		super(owner);
		this.params = params;
		this.initialize();
	}

	/**
	 * Every change to the flag goes through here, so the toolbar actions always match the flag.
	 */
	private void setModified(boolean modified) {
		this.modified = modified;

		this.updateActionStates();
	}

	private boolean isModified() {
		return this.modified;
	}

	/**
	 * An exception while building is only printed, so a partly built dialog is still packed and
	 * can still be shown.
	 */
	private void initialize() {
		try {
			this.buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();

		HelpManager.getDefault().registerHelpKey(this.getRootPane(), this.getClass().getName());

		// Must run after buildComponents, because southPanel and toolBar are created there and
		// would otherwise still be null.
		this.wireWorker.attachDesktop(this.getTitle(), 3, this.southPanel, new Component[] { this.toolBar, this.mainPanel });
	}

	/**
	 * Reached from the Close button and from the window's close box. Without unsaved edits, any
	 * running remote work is interrupted and the dialog is disposed at once.
	 */
	private void confirmClose() {
		if (this.isModified()) {
			// 1 = yes/no/cancel options, 3 = question message
			switch (JOptionPane.showConfirmDialog(this, DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
					this.getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
				case JOptionPane.YES_OPTION: {
					// The cleaner is installed before the save starts so that it is in place when
					// that work ends. It disposes the dialog only if the save hook has already
					// cleared modified, so a failed store leaves the dialog open with the edits
					// intact.
					this.wireWorker.setCleaner(new WireWorker.Cleaner() {
						public void clean() {
							ConnnectionSetupDialog.this.wireWorker.setCleaner(null);
							if (!ConnnectionSetupDialog.this.modified) {
								ConnnectionSetupDialog.this.dispose();
							}
						}
					});

					// The action is called directly rather than through the button, so it runs
					// even if the Save button is disabled.
					this.saveAction.actionPerformed(new ActionEvent(this.saveAction, 0,
							(String) this.saveAction.getValue(Action.ACTION_COMMAND_KEY)));

					break;
				}
				case JOptionPane.NO_OPTION: {
					// Answering no discards the edits: any work still running is interrupted and
					// the dialog closes without saving.
					this.wireWorker.interrupt();
					this.dispose();
					break;
				}
				// Any other answer from the prompt, such as closing it, is handled like "cancel".
				case JOptionPane.CANCEL_OPTION:
				default: {
					break;
				}
			}
		} else {
			this.wireWorker.interrupt();
			this.dispose();
		}
	}

	/**
	 * Reads the shop record for params[1] on the worker, then fills the two read-only shop fields
	 * in the hook.
	 */
	private void loadShopInfo() {
		if (!this.shouldLoad) {
			return;
		}

		this.wireWorker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				RecordSet[] result = new RecordSet[1];

				VariantHolder message = new VariantHolder();
				VariantHolder data = new VariantHolder();
				// data.value carries an array of record sets for the stub to fill. Only the first
				// entry is created here, and only the first entry of the result is read.
				TransientRecordSet[] rsd = new TransientRecordSet[8];
				rsd[0] = new TransientRecordSet();
				data.value = rsd;

				// A false return means the call failed, and the message holder's text becomes the
				// RemoteException message.
				if (!((Shop) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Shop.class)).get(
						ConnnectionSetupDialog.this.params[1], data, message)) {
					throw new RemoteException((String) message.value);
				}

				result[0] = ((RecordSet[]) data.value)[0];

				return result;
			}
		});

		this.wireWorker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				ConnnectionSetupDialog.this.wireWorker.setHook(null);

				RecordSet rs = ((RecordSet[]) result)[0];

				// Both fields are taken from record 0, so the result must contain at least one
				// row.
				ConnnectionSetupDialog.this.shopCodeField.setText(rs.getRecord(0).getField("SHOP_CODE").getString());
				ConnnectionSetupDialog.this.shopNameField.setText(rs.getRecord(0).getField("SHOP_NAME").getString());

				// Cleared before the click so that loading is not attempted again.
				ConnnectionSetupDialog.this.shouldLoad = false;

				// Chains the connection fetch after the shop load. Both use the same worker, so
				// the fetch starts only once the load has reached its hook.
				ConnnectionSetupDialog.this.refreshButton.doClick();
			}
		});

		this.wireWorker.start();
	}

	/**
	 * Builds three areas: a toolbar in NORTH, mainPanel in CENTER with the read-only shop info
	 * above the editable content fields, and southPanel in SOUTH, which is handed to the worker.
	 */
	private void buildComponents() throws Exception {
		this.setTitle(MessageFormat.format(
				DataModel.getDefault().getCaption("CONFIGURER_OF"),
				DataModel.getDefault().getCaption("CONNECTION")
				));
		this.setResizable(true);
		this.setModal(true);
		// With closing disabled, the close box does nothing by itself; ThisDialogListener routes
		// it to confirmClose so unsaved edits can prompt first.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new ThisDialogListener());

		this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
		this.closeButton = new JButton();
		this.closeButton.setAction(this.closeAction);
		// setAction copies the action's name into the button text. Clearing it leaves only the
		// icon, with the caption as a tooltip.
		this.closeButton.setText("");
		this.toolBar.add(this.closeButton);
		this.toolBar.addSeparator();
		this.refreshButton = new JButton();
		this.refreshButton.setAction(this.refreshAction);
		this.refreshButton.setText("");
		this.toolBar.add(this.refreshButton);
		this.toolBar.addSeparator();
		this.saveButton = new JButton();
		this.saveButton.setAction(this.saveAction);
		this.saveButton.setText("");
		this.toolBar.add(this.saveButton);
		this.cancelButton = new JButton();
		this.cancelButton.setAction(this.cancelAction);
		this.cancelButton.setText("");
		this.toolBar.add(this.cancelButton);

		this.mainPanel = new JPanel();
		this.mainPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.mainPanel, BorderLayout.CENTER);

		this.infoPanel = new JPanel();
		GridBagLayout infoPanelLayout = new GridBagLayout();
		infoPanelLayout.rowHeights = new int[] { 0, 5 };
		// Minimum widths of 5 pixels for column 0 (left margin) and column 3 (the gap between the
		// code pair and the name pair); the other columns size to their content.
		infoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0 };
		this.infoPanel.setLayout(infoPanelLayout);
		this.infoPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.mainPanel.add(this.infoPanel, BorderLayout.NORTH);

		this.shopCodeLabel = new JLabel();
		this.shopCodeLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_CODE"));
		this.infoPanel.add(this.shopCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.shopCodeField = new JTextField();
		this.shopCodeField.setColumns(10);
		this.shopCodeField.setEditable(false);
		this.infoPanel.add(this.shopCodeField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.shopNameLabel = new JLabel();
		this.shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
		this.infoPanel.add(this.shopNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.shopNameField = new JTextField();
		this.shopNameField.setEditable(false);
		this.shopNameField.setColumns(20);
		this.infoPanel.add(this.shopNameField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.infoSpacerPanel = new JPanel();
		// The only info cell with horizontal weight, so it takes any extra width and keeps the
		// shop fields packed to the left.
		this.infoPanel.add(this.infoSpacerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.contentPanel = new JPanel();
		this.contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout panel1Layout = new GridBagLayout();
		panel1Layout.columnWidths = new int[] { 5, 0, 0, 5 };
		// Fields sit on the even rows 0, 2, 4, 6 and 8, with 5-pixel gaps on the odd rows between
		// them.
		panel1Layout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		this.contentPanel.setLayout(panel1Layout);
		this.mainPanel.add(this.contentPanel, BorderLayout.CENTER);

		this.buyerNickLabel = new JLabel();
		this.buyerNickLabel.setText(resources.getString("BUYER_NICK")+DataModel.getDefault().promptSymbol);
		this.contentPanel.add(this.buyerNickLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.buyerNickField = new JTextField();
		// Only the three editable fields get this listener. The refresh token and the expiry are
		// filled by the token lookup, which sets modified itself.
		this.buyerNickField.addKeyListener(new ConStrFieldKeyLisnter());
		this.contentPanel.add(this.buyerNickField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.exShopNameLabel = new JLabel();
		this.exShopNameLabel.setText(resources.getString("EX_SHOP_NAME")+DataModel.getDefault().promptSymbol);
		this.contentPanel.add(this.exShopNameLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.exShopNameField = new JTextField();
		this.exShopNameField.addKeyListener(new ConStrFieldKeyLisnter());
		this.contentPanel.add(this.exShopNameField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.accessTokenLabel = new JLabel();
		this.accessTokenLabel.setText(resources.getString("ACCESS_TOKEN")+DataModel.getDefault().promptSymbol);
		this.contentPanel.add(this.accessTokenLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.accessTokenPanel = new JPanel();
		this.accessTokenPanel.setLayout(new BorderLayout(0, 0));
		// The token field and the find button share this cell, so the field can stretch while the
		// button stays at its east edge.
		this.contentPanel.add(this.accessTokenPanel, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		this.accessTokenField = new JTextField();
		this.accessTokenField.addKeyListener(new ConStrFieldKeyLisnter());
		this.accessTokenPanel.add(this.accessTokenField, BorderLayout.CENTER);

		this.findTokenButton = new JButton();
		this.findTokenButton.addActionListener(new AccessTokenButtonActionListener());
		this.findTokenButton.setMargin(new Insets(0, 0, 0, 0));
		this.findTokenButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.accessTokenPanel.add(this.findTokenButton, BorderLayout.EAST);

		this.refreshTokenLabel = new JLabel();
		this.refreshTokenLabel.setText(resources.getString("REFRESH_TOKEN")+DataModel.getDefault().promptSymbol);
		this.contentPanel.add(this.refreshTokenLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.refreshTokenField = new JTextField();
		this.refreshTokenField.setEditable(false);
		this.contentPanel.add(this.refreshTokenField, new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.expiryTimeLabel = new JLabel();
		this.expiryTimeLabel.setText(resources.getString("EXPD_TIME")+DataModel.getDefault().promptSymbol);
		this.contentPanel.add(this.expiryTimeLabel, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.expiryTimeField = new JTextField();
		this.expiryTimeField.setEditable(false);
		this.contentPanel.add(this.expiryTimeField, new GridBagConstraints(2, 8, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.bottomSpacerPanel = new JPanel();
		// Row 9 with vertical weight 1.0 takes any extra height, so the field rows stay at the
		// top.
		this.contentPanel.add(this.bottomSpacerPanel, new GridBagConstraints(2, 9, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.southPanel = new JPanel();
		this.southPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.southPanel, BorderLayout.SOUTH);
	}

	/**
	 * Does nothing while other remote work is running. Otherwise it snapshots the fields on the
	 * event thread and stores them as one string.
	 */
	private void saveConnection() {
		if (!this.wireWorker.isIdle()) {
			return; // Ignore...
		}

		// The trimmed text is written back so the screen shows exactly what is stored. The two
		// read-only fields are not trimmed.
		this.buyerNickField.setText(this.buyerNickField.getText().trim());
		this.exShopNameField.setText(this.exShopNameField.getText().trim());
		this.accessTokenField.setText(this.accessTokenField.getText().trim());

		final String buyerNick = this.buyerNickField.getText();
		final String exShopName = this.exShopNameField.getText();
		final String accessToken = this.accessTokenField.getText();
		final String refreshToken = this.refreshTokenField.getText();
		final String expiryTime = this.expiryTimeField.getText();

		// Produces, for example,
		// "BUYER_NICK:n;EX_SHOP_NAME:s;ACCESS_TOKEN:a;REFRESH_TOKEN:r;EXPD_TIME:e", the same
		// format that RefreshAction splits on ';' and ':'. A value that contains either character
		// would split differently when read back.
		final String conStr = "BUYER_NICK:"+buyerNick+";"+"EX_SHOP_NAME:"+exShopName+";"
					  +"ACCESS_TOKEN:"+accessToken+";"+"REFRESH_TOKEN:"+refreshToken+";"
					  +"EXPD_TIME:" + expiryTime;

		this.wireWorker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				VariantHolder rc = new VariantHolder();

				if (!((ExternalSystemControl) new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(ExternalSystemControl.class)).store(
						(String) ConnnectionSetupDialog.this.params[0], (BigDecimal) ConnnectionSetupDialog.this.params[1],
						"CON_STR", conStr, rc)) {
					throw new RemoteException((String) rc.value);
				}

				return null;
			}
		});

		this.wireWorker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				ConnnectionSetupDialog.this.wireWorker.setHook(null);

				// savedValues is updated only after a successful store, so Cancel goes back to
				// what was actually saved.
				ConnnectionSetupDialog.this.savedValues.put("BUYER_NICK", buyerNick);
				ConnnectionSetupDialog.this.savedValues.put("EX_SHOP_NAME", exShopName);
				ConnnectionSetupDialog.this.savedValues.put("ACCESS_TOKEN", accessToken);
				ConnnectionSetupDialog.this.savedValues.put("REFRESH_TOKEN", refreshToken);
				ConnnectionSetupDialog.this.savedValues.put("EXPD_TIME", expiryTime);

				ConnnectionSetupDialog.this.setModified(false);
			}
		});

		this.wireWorker.start();
	}

	/**
	 * In each pair, the later call sets the final state. Refresh ends up enabled only when there
	 * are no edits, while Save and Cancel end up enabled only when there are edits.
	 */
	private void updateActionStates() {
		this.refreshAction.setEnabled(this.isModified());
		this.refreshAction.setEnabled(!this.isModified());
		this.saveAction.setEnabled(!this.isModified());
		this.saveAction.setEnabled(this.isModified());
		this.cancelAction.setEnabled(!this.isModified());
		this.cancelAction.setEnabled(this.isModified());
	}

	private class ThisDialogListener extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent e) {
			// The shop load begins only once the window is shown, after the constructor has
			// finished.
			ConnnectionSetupDialog.this.loadShopInfo();
		}

		@Override
		public void windowClosing(WindowEvent e) {
			ConnnectionSetupDialog.this.confirmClose();
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			// Icons are loaded only at run time, not while the dialog is open in a visual
			// designer.
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(ConnnectionSetupDialog.class.getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/close.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			ConnnectionSetupDialog.this.confirmClose();
		}
	}

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(ConnnectionSetupDialog.class.getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
		}

		public void actionPerformed(ActionEvent e) {
			// Without params there is no key to fetch, so the fields keep their current text.
			if (ConnnectionSetupDialog.this.params == null) {
				return;
			}

			ConnnectionSetupDialog.this.wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder rc = new VariantHolder();
					VariantHolder data = new VariantHolder();

					if (!((ExternalSystemControl) new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(ExternalSystemControl.class)).fetch(
							(String) ConnnectionSetupDialog.this.params[0], (BigDecimal) ConnnectionSetupDialog.this.params[1],
							"CON_STR", data, rc)) {
						throw new RemoteException((String) rc.value);
					}

					return data.value;
				}
			});

			ConnnectionSetupDialog.this.wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					ConnnectionSetupDialog.this.wireWorker.setHook(null);
					String conStr = (String) result;

					// For example, "BUYER_NICK:n;ACCESS_TOKEN:" gives BUYER_NICK=n and
					// ACCESS_TOKEN="". An empty string still splits into one piece, which stores
					// an empty key with an empty value.
					if (conStr != null && conStr.split(";").length > 0) {
						String[] configStrings = conStr.split(";");
						for (String configString : configStrings) {
							String[] kv = configString.split(":");
							// The key is the text before the first colon and the value is the text
							// up to the next colon. A piece with no colon gets an empty value.
							ConnnectionSetupDialog.this.savedValues.put(kv[0], kv.length > 1 ? kv[1] : "");
						}
					}

					// A key that was never fetched or saved shows as empty text rather than
					// "null".
					ConnnectionSetupDialog.this.buyerNickField.setText(ConnnectionSetupDialog.this.savedValues.get("BUYER_NICK") == null ? "" : ConnnectionSetupDialog.this.savedValues.get("BUYER_NICK"));
					ConnnectionSetupDialog.this.exShopNameField.setText(ConnnectionSetupDialog.this.savedValues.get("EX_SHOP_NAME") == null ? "" : ConnnectionSetupDialog.this.savedValues.get("EX_SHOP_NAME"));
					ConnnectionSetupDialog.this.accessTokenField.setText(ConnnectionSetupDialog.this.savedValues.get("ACCESS_TOKEN") == null ? "" : ConnnectionSetupDialog.this.savedValues.get("ACCESS_TOKEN"));
					ConnnectionSetupDialog.this.refreshTokenField.setText(ConnnectionSetupDialog.this.savedValues.get("REFRESH_TOKEN") == null ? "" : ConnnectionSetupDialog.this.savedValues.get("REFRESH_TOKEN"));
					ConnnectionSetupDialog.this.expiryTimeField.setText(ConnnectionSetupDialog.this.savedValues.get("EXPD_TIME") == null ? "" : ConnnectionSetupDialog.this.savedValues.get("EXPD_TIME"));

					ConnnectionSetupDialog.this.setModified(false);
				}
			});

			ConnnectionSetupDialog.this.wireWorker.start();
		}
	}

	private class SaveAction extends AbstractAction {
		SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(ConnnectionSetupDialog.class.getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/save.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
		}

		public void actionPerformed(ActionEvent e) {
			ConnnectionSetupDialog.this.saveConnection();
		}
	}
	
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(ConnnectionSetupDialog.class.getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
		}

		/**
		 * Restores the fields from the local map only, with no remote call, so the text matches
		 * the last refresh or save.
		 */
		public void actionPerformed(ActionEvent e) {
			ConnnectionSetupDialog.this.buyerNickField.setText(ConnnectionSetupDialog.this.savedValues.get("BUYER_NICK") == null ? "" : ConnnectionSetupDialog.this.savedValues.get("BUYER_NICK"));
			ConnnectionSetupDialog.this.exShopNameField.setText(ConnnectionSetupDialog.this.savedValues.get("EX_SHOP_NAME") == null ? "" : ConnnectionSetupDialog.this.savedValues.get("EX_SHOP_NAME"));
			ConnnectionSetupDialog.this.accessTokenField.setText(ConnnectionSetupDialog.this.savedValues.get("ACCESS_TOKEN") == null ? "" : ConnnectionSetupDialog.this.savedValues.get("ACCESS_TOKEN"));
			ConnnectionSetupDialog.this.refreshTokenField.setText(ConnnectionSetupDialog.this.savedValues.get("REFRESH_TOKEN") == null ? "" : ConnnectionSetupDialog.this.savedValues.get("REFRESH_TOKEN"));
			ConnnectionSetupDialog.this.expiryTimeField.setText(ConnnectionSetupDialog.this.savedValues.get("EXPD_TIME") == null ? "" : ConnnectionSetupDialog.this.savedValues.get("EXPD_TIME"));
			
			ConnnectionSetupDialog.this.setModified(false);
		}
	}

	private class ConStrFieldKeyLisnter extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			ConnnectionSetupDialog.this.setModified(true);
		}
	}

	private class AccessTokenButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			VariantHolder rc = new VariantHolder();
			VariantHolder data = new VariantHolder();
			data.value = new HashMap<>();
			try {
				// The gateway for params[0] is asked to fill data with its device parameters. A
				// false return or any exception is shown as an error, and the fields are left
				// unchanged.
				if (!ExSysGatewayFactory.getDevice((String) ConnnectionSetupDialog.this.params[0]).authorize(null,
						data, rc)) {
					throw new Exception((String) rc.value);
				}
			} catch (Exception eee) {
				// 0 = error message
				JOptionPane.showMessageDialog(ConnnectionSetupDialog.this, eee.getMessage(), ConnnectionSetupDialog.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			HashMap<?, ?> deviceParms = (HashMap<?, ?>) data.value;
			if (deviceParms == null) {
				return;
			}

			// Without an "oauthUrl" entry there is nothing to open, so the fields are left
			// unchanged.
			String oauthUrl = (String) deviceParms.get("oauthUrl");
			if (oauthUrl == null || oauthUrl.length() == 0) {
				return;
			}

			// The expiry is based on the server's clock. If that call throws, the local clock is
			// used instead.
			SysInformation sysInformation = (SysInformation) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysInformation.class);
			Date nowDate = null;
			try {
				nowDate = sysInformation.now();
			} catch (Exception eeee) {
				nowDate = new Date();
			}

			Object result = null;
			// A null result means no URL came back from the dialog, and nothing changes.
			if ((result = UrlSelectDialog.select(ConnnectionSetupDialog.this, oauthUrl)) != null) {
				String rurl = (String) result;
				Map<String, Object> rs = new HashMap<>();
				
				// Parse the key=value pairs from the URL fragment after '#'
				if(rurl.length()>0) {
					// Only the text after the first '#' is parsed when '#' is not the first
					// character. For example, "x#access_token=a&expires_in=3600" leaves
					// "access_token=a&expires_in=3600". With no '#', the whole string is split on
					// '&'.
					if(rurl.indexOf('#')>0) rurl = rurl.substring(rurl.indexOf('#')+1);
					if(rurl.length()>0) {
						String[] pary = rurl.split("&");
						for(String p: pary) {
							// The value is the text between the first and second '='. A pair with
							// no '=' gets an empty value.
							String[] kv = p.split("=");
							if(kv!=null && kv.length>0) 
								rs.put(kv[0], kv.length>1?kv[1]:"");
						}
					}
				}
				
				if(rs.get("access_token")!=null) {
					ConnnectionSetupDialog.this.accessTokenField.setText((String)rs.get("access_token"));
				}
				if(rs.get("refresh_token")!=null) {
					ConnnectionSetupDialog.this.refreshTokenField.setText((String)rs.get("refresh_token"));
				}
				if(rs.get("expires_in")!=null) {
					String expdSecStr = (String)rs.get("expires_in");
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(nowDate);
					// expires_in is a count of seconds added to the server time. For example,
					// 86400 moves the date one day ahead. Only the date part is shown, in
					// yyyy-MM-dd form.
					calendar.add(Calendar.SECOND, Integer.parseInt(expdSecStr));
					Date expiryDate = calendar.getTime();
					ConnnectionSetupDialog.this.expiryTimeField.setText((new SimpleDateFormat("yyyy-MM-dd")).format(expiryDate));
				}

				// Set to true even when the URL held none of the three keys, which enables Save
				// and makes closing prompt first.
				ConnnectionSetupDialog.this.setModified(true);
			}
		}
	}
}
