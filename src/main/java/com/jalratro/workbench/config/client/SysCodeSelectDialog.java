/*
 * Shows a modal list of the codes of one code type and returns the rows the user picks as a
 * RecordSet. The static select methods find an owning Dialog or Frame, store the unit id, code
 * type and selection mode on a new dialog, then block in setVisible. When the window opens, a
 * listener loads the codes and sets the title. SelectAction copies the selected rows into result
 * and disposes the dialog, which ends the blocking call. Cancel, Escape or closing the window
 * dispose it with result still null.
 */
package com.jalratro.workbench.config.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

/**
 * <p>Title: SysCodeSelectDialog</p>
 *
 * <p>Description: 代码选择对话框</p>
 */
public class SysCodeSelectDialog extends JDialog {
	private JLabel rowCountValueLabel;

	private JLabel rowCountLabel;

	private JPanel leftPanel;

	private JPanel statusPanel;

	private StorageDataSet dataSet;

	private JdbTable listTable;

	private TableScrollPane listScrollPane;

	private JPanel fillerPanel;

	private JButton markAllButton;

	private JButton cancelButton;

	private JButton selectButton;

	private JPanel listPanel;

	private JPanel buttonPanel;

	private SelectAction selectAction = new SelectAction();

	private CancelAction cancelAction = new CancelAction();

	private MarkAllAction markAllAction = new MarkAllAction();

	/**
	 * Unit whose codes are listed; select sets it before the dialog opens, and the open listener
	 * reads it.
	 */
	private BigDecimal unitId = null;

	private String codeType = null;

	/**
	 * Holds the selection returned by select; it stays null unless SelectAction runs.
	 */
	private RecordSet result = null;

	/**
	 * Chosen in select; together with a non-empty list it decides whether mark-all is enabled at
	 * open.
	 */
	private boolean multiSelect = false;

	/**
	 * SysCodeSelectDialog
	 */
	public SysCodeSelectDialog() {
		super();

		this.initialize();
	}

	/**
	 * SysCodeSelectDialog
	 *
	 * @param owner
	 *            Dialog
	 */
	public SysCodeSelectDialog(Dialog owner) {
		super(owner);

		this.initialize();
	}

	/**
	 * SysCodeSelectDialog
	 *
	 * @param owner
	 *            Frame
	 */
	public SysCodeSelectDialog(Frame owner) {
		super(owner);

		this.initialize();
	}

	private void initialize() {
		// Gives an initial size, although the pack call below resizes the dialog to its
		// components' preferred sizes.
		this.setBounds(0, 0, 600, 400);

		try {
			this.buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();

		// The parameter is a list of entries separated by semicolons, each KEY=STROKE; for example
		// "SL=F5;ES=" maps SL to "F5" and skips ES, because its '=' is the last character.
		String defaultHotKeys = SysParameterHelper
				.getValue("DEFAULT_HOT_KEYS");
		Map hotKeys = new HashMap();

		if (defaultHotKeys.length() > 0) {
			for (String hotKey : defaultHotKeys.split(";")) {
				if (hotKey.length() == 0) {
					continue;
				}

				if (hotKey.indexOf('=') < 0
						|| hotKey.indexOf('=') == hotKey.length() - 1) {
					continue;
				}

				int i = hotKey.indexOf('=');

				// A repeated key overwrites the earlier entry, so the last occurrence wins.
				hotKeys.put(hotKey.substring(0, i), hotKey.substring(i + 1));
			}
		}

		// Each index pairs a hot key name, its fallback stroke and its action: SL uses F9 for
		// select, and ES uses ESC for cancel.
		String[] defaultScKeys = new String[] { "SL", "ES" };
		String[] defaultScKeyStrokes = new String[] { "F9", "ESC" };
		Action[] actions = new Action[] { this.selectAction, this.cancelAction };

		// The bindings go on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the keys
		// work while the table or a button has focus.
		InputMap im = ((JComponent) this.getContentPane())
				.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap am = ((JComponent) this.getContentPane()).getActionMap();

		for (int i = 0; i < defaultScKeys.length; i++) {
			String hotKey = (String) hotKeys.get(defaultScKeys[i]);
			KeyStroke ks = KeyStrokeHelper.buildKeyStroke(hotKey);

			// If no entry exists for the key and no stroke results, the fallback stroke is used;
			// if an entry exists but builds no stroke, the action gets no key at all.
			if (ks == null) {
				if (hotKey != null) {
					continue;
				} else {
					ks = KeyStrokeHelper.buildKeyStroke(defaultScKeyStrokes[i]);
				}
			}

			im.put(ks, defaultScKeys[i]);
			am.put(defaultScKeys[i], actions[i]);
		}

		HelpManager.getDefault().registerHelpKey(this.getRootPane(),
				this.getClass().getName());

		// Loading waits until the window opens because unitId and codeType are only assigned in
		// select, after the constructor has run.
		this.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				Record type = SysCodeHelper.getType(codeType);

				// The title uses the type's DESCRIPTION when the type record is found, and the raw
				// code type otherwise.
				setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
						"SELECT_OF"), type != null ? type.getField("DESCRIPTION").getString() : codeType));

				DataSetHelper.loadFromRecordSet(dataSet, SysCodeHelper
						.getRecordSet(unitId, codeType));

				// Both enabled states are computed once, here, from the freshly loaded rows.
				selectAction.setEnabled(listTable.getSelectedRowCount() > 0);
				markAllAction.setEnabled(multiSelect && dataSet.getRowCount() > 0);
				rowCountValueLabel.setText(String.valueOf(dataSet.rowCount()));
			}
		});
	}

	/**
	 * Select code
	 *
	 * @param parent
	 *            Component
	 * @param orgUnitId
	 *            BigDecimal
	 * @param codeType
	 *            String
	 * @param multiSelect
	 *            boolean
	 * @return RecordSet
	 */
	public static RecordSet select(Component parent, BigDecimal orgUnitId,
			String codeType, boolean multiSelect) {
		SysCodeSelectDialog dialog;

		// The owner must be a Dialog or Frame for JDialog's constructors, so a plain component is
		// replaced by its nearest such ancestor; with none found, the dialog has no owner.
		if (parent instanceof Dialog) {
			dialog = new SysCodeSelectDialog((Dialog) parent);
		} else if (parent instanceof Frame) {
			dialog = new SysCodeSelectDialog((Frame) parent);
		} else {
			Container p = parent.getParent();

			for (; p != null && !(p instanceof Dialog) && !(p instanceof Frame); p = p
					.getParent()) {
			}

			if (p != null) {
				if (p instanceof Dialog) {
					dialog = new SysCodeSelectDialog((Dialog) p);
				} else {
					dialog = new SysCodeSelectDialog((Frame) p);
				}
			} else {
				dialog = new SysCodeSelectDialog();
			}
		}

		dialog.unitId = orgUnitId;
		dialog.codeType = codeType;
		// Centers the dialog over the calling component rather than over the owner found above.
		dialog.setLocationRelativeTo(parent);

		dialog.multiSelect = multiSelect;

		if (multiSelect) {
			dialog.listTable
					.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		// Cleared before showing so a cancelled dialog returns null; setVisible blocks here
		// because buildComponents made the dialog modal.
		dialog.result = null;
		dialog.setVisible(true);
		return dialog.result;
	}

	/**
	 * Select code
	 *
	 * @param parent
	 *            Component
	 * @param codeType
	 *            String
	 * @param multiSelect
	 *            boolean
	 * @return RecordSet
	 */
	public static RecordSet select(Component parent, String codeType,
			boolean multiSelect) {
		// Uses Global.GLOBAL_ID as the unit, so this overload lists the codes that are not tied to
		// one unit.
		return select(parent, Global.GLOBAL_ID, codeType, multiSelect);
	}

	private void buildComponents() throws Exception {
		// The three columns take their settings from SYS_CODE_DTL models, and SelectAction builds
		// its result format from them, so the returned records carry CODE, DESCRIPTION and
		// SEQ_NUM.
		this.dataSet = new StorageDataSet();

		Column col = new Column();

		col.setModel("SYS_CODE_DTL.CODE");

		Column col2 = new Column();

		col2.setModel("SYS_CODE_DTL.DESCRIPTION");

		Column col3 = new Column();

		col3.setModel("SYS_CODE_DTL.SEQ_NUM");

		this.dataSet.setColumns(new Column[] { col, col2, col3 });
		this.dataSet.open();

		this.setModal(true);
		this.listPanel = new JPanel();
		this.getContentPane().add(this.listPanel, BorderLayout.CENTER);
		this.listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.listPanel.setLayout(new BorderLayout());
		this.listScrollPane = new TableScrollPane();
		this.listPanel.add(this.listScrollPane, BorderLayout.CENTER);
		this.listTable = new JdbTable();
		this.listTable.setName("listTable");
		this.listTable.setEditable(false);
		this.listTable.setDataSet(this.dataSet);
		this.listTable.addMouseListener(new ListTableMouseListener());
		// Sizes the list in row heights: with a row height of 16 the viewport asks for 240 by 160
		// pixels.
		this.listScrollPane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 15, this.listTable.getRowHeight() * 10));
		this.listScrollPane.setViewportView(this.listTable);
		this.statusPanel = new JPanel();
		this.listPanel.add(this.statusPanel, BorderLayout.SOUTH);

		GridBagLayout gridBagLayout1 = new GridBagLayout();

		// The 5-pixel outer rows and columns pad the status line, and the zero entries size to
		// their content.
		gridBagLayout1.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5 };
		this.statusPanel.setLayout(gridBagLayout1);
		this.leftPanel = new JPanel();
		this.leftPanel.setLayout(new BorderLayout());
		// The left panel's weightx of 1 takes all spare width, pushing the row count label and
		// value to the right edge.
		this.statusPanel.add(this.leftPanel, new GridBagConstraints(0, 1, 1, 1,
				1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.rowCountLabel = new JLabel();
		this.rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		this.statusPanel.add(this.rowCountLabel, new GridBagConstraints(1, 1, 1,
				1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.rowCountValueLabel = new JLabel();
		this.rowCountValueLabel.setText("0");
		this.statusPanel.add(this.rowCountValueLabel, new GridBagConstraints(2,
				1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.buttonPanel = new JPanel();

		GridBagLayout g = new GridBagLayout();

		g.columnWidths = new int[] { 5, 0, 5 };
		// Row 2 leaves a 5-pixel gap between Select and Cancel, and the filler in row 4 takes all
		// spare height, so mark-all sits at the bottom.
		g.rowHeights = new int[] { 5, 0, 5, 5, 5, 5, 5 };
		this.buttonPanel.setLayout(g);
		this.getContentPane().add(this.buttonPanel, BorderLayout.EAST);
		this.selectButton = new JButton();
		this.selectButton.setAction(this.selectAction);
		this.buttonPanel.add(this.selectButton, new GridBagConstraints(1, 1, 1,
				1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.cancelButton = new JButton();
		this.cancelButton.setAction(this.cancelAction);
		this.buttonPanel.add(this.cancelButton, new GridBagConstraints(1, 3, 1,
				1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.fillerPanel = new JPanel();
		this.buttonPanel.add(this.fillerPanel, new GridBagConstraints(1, 4, 1,
				1, 0.0D, 1.0D, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.markAllButton = new JButton();
		this.markAllButton.setAction(this.markAllAction);
		this.buttonPanel.add(this.markAllButton, new GridBagConstraints(1, 5, 1,
				1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * A double-click goes through the Select button, so it has no effect while select is disabled
	 * and otherwise runs the same SelectAction.
	 */
	private class ListTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2 && SysCodeSelectDialog.this.selectButton.isEnabled()) {
				SysCodeSelectDialog.this.selectButton.doClick();
			}
		}
	}

	private class SelectAction extends AbstractAction {
		SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// With nothing selected the dialog stays open and result stays null.
			if (SysCodeSelectDialog.this.listTable.getSelectedRow() < 0) {
				return;
			}

			// The record format is built from the dataset's column metadata, so every selected row
			// converts to a Record with the same fields.
			RecordFormat format = new RecordFormat("@");

			DataSetHelper.saveMetaToRecordFormat(SysCodeSelectDialog.this.dataSet, format);
			
			SysCodeSelectDialog.this.result = new RecordSet(format);
			SysCodeSelectDialog.this.result.setTrace(false);

			// One DataRow buffer is reused for every selected row; each Record is filled from it
			// before the next row overwrites it.
			DataRow row = new DataRow(SysCodeSelectDialog.this.dataSet);

			// In single-selection mode this loop runs at most once; in multi-select mode it visits
			// every selected row, in the table's order.
			for (int rowIndex : SysCodeSelectDialog.this.listTable.getSelectedRows()) {
				SysCodeSelectDialog.this.listTable.getDataSet().getDataRow(rowIndex, row);

				Record rec = new Record(format);

				DataSetHelper.saveRowToRecord(row, rec);
				SysCodeSelectDialog.this.result.append(rec);
			}

			// Disposing ends the modal setVisible inside select, which then returns the result
			// built here.
			SysCodeSelectDialog.this.dispose();
		}
	}

	private class MarkAllAction extends AbstractAction {
		MarkAllAction() {
			super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Selecting all rows only changes the selection; the user still has to confirm with
			// select.
			SysCodeSelectDialog.this.listTable.selectAll();
		}
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Closes without touching result, so select returns null.
			SysCodeSelectDialog.this.dispose();
		}
	}
}
