/*
 * Converts text between a list with one item per line and a single line joined by a separator, in
 * both directions. The list area and the line field are the shared state. The to-line action reads
 * the area and writes the field, the to-list action reads the field and rewrites the area, and
 * clear empties both. Both conversions read the separator field and reset it to ';' when it is
 * blank after trimming. Titles and button texts come from the package's Res bundle and the
 * DataModel captions.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientutil.HelpManager;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

public class ListConverterFrame extends JFrame {
	private final JPanel mainPanel = new JPanel();
	private final JPanel listModePanel = new JPanel();
	private final JScrollPane listScrollPane = new JScrollPane();
	private final JTextArea listArea = new JTextArea();
	private final JPanel linePanel = new JPanel();
	private final JLabel lineLabel = new JLabel();
	private final JTextField lineField = new JTextField();
	private final JLabel separatorLabel = new JLabel();
	private final JTextField separatorField = new JTextField();
	private final JPanel buttonPanel = new JPanel();
	private final JButton toLineButton = new JButton();
	private final JButton toListButton = new JButton();
	private final JPanel spacerPanel = new JPanel();
	private final JButton clearButton = new JButton();
	private final JButton closeButton = new JButton();
	/**
	 * Loaded once in the static initializer, which runs before any constructor, so initComponents
	 * can read titles from it.
	 */
	private static ResourceBundle bundle;

	public ListConverterFrame() {
		this.initComponents();
		this.pack();
		HelpManager.getDefault().registerHelpKey(this.getContentPane(), this.getClass().getName());
		this.setLocationRelativeTo(null);
		// The default separator is set after the layout is built; both actions fall back to the
		// same value.
		this.separatorField.setText(";");
	}

	private void initComponents() {
		this.setTitle(bundle.getString("LIST_CONVERTER"));
		this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		this.getContentPane().add(this.mainPanel, "Center");
		this.mainPanel.setLayout(new BorderLayout(0, 0));
		this.mainPanel.add(this.listModePanel, "Center");
		this.listModePanel.setLayout(new BorderLayout(0, 0));
		this.listModePanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("MODE_OF"), DataModel.getDefault().getCaption("LIST")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.listModePanel.add(this.listScrollPane, "Center");
		this.listArea.setRows(20);
		this.listScrollPane.setViewportView(this.listArea);
		this.mainPanel.add(this.linePanel, "South");
		this.linePanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("MODE_OF"), DataModel.getDefault().getCaption("LINE")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout lineLayout = new GridBagLayout();
		// Gap columns of 5 pixels at indexes 0, 3 and 6 frame the label and field pairs in columns
		// 1-2 and 4-5; the zero entries take their width from the components.
		lineLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
		lineLayout.rowHeights = new int[]{0, 5};
		this.linePanel.setLayout(lineLayout);
		this.lineLabel.setText(DataModel.getDefault().getLabel("LINE"));
		this.linePanel.add(this.lineLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Only the line field has horizontal weight, so it takes any extra width.
		this.linePanel.add(this.lineField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.lineField.setColumns(40);
		this.separatorLabel.setText(DataModel.getDefault().getLabel("SEPARATOR"));
		this.linePanel.add(this.separatorLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.linePanel.add(this.separatorField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.separatorField.setColumns(2);
		this.getContentPane().add(this.buttonPanel, "East");
		GridBagLayout buttonLayout = new GridBagLayout();
		buttonLayout.columnWidths = new int[]{5, 0, 0, 5};
		// Buttons sit in rows 1, 3, 5 and 7, with 5-pixel gap rows between them.
		buttonLayout.rowHeights = new int[]{5, 0, 5, 0, 5, 0, 5, 0, 5};
		this.buttonPanel.setLayout(buttonLayout);
		this.toLineButton.addActionListener(new ListConverterFrame.ToLineButtonActionListener());
		this.toLineButton.setText(bundle.getString("BTN_TO_LINE"));
		this.buttonPanel.add(this.toLineButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.toListButton.addActionListener(new ListConverterFrame.ToListButtonActionListener());
		this.toListButton.setText(bundle.getString("BTN_TO_LIST"));
		this.buttonPanel.add(this.toListButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.clearButton.addActionListener(new ListConverterFrame.ClearButtonActionListener());
		this.buttonPanel.add(this.clearButton, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.clearButton.setText(DataModel.getDefault().getCaption("CLEAR"));
		// The spacer in row 6 carries all the vertical weight and pushes the close button to the
		// bottom of the panel.
		this.buttonPanel.add(this.spacerPanel, new GridBagConstraints(1, 6, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.closeButton.addActionListener(new ListConverterFrame.CloseButtonActionListener());
		this.buttonPanel.add(this.closeButton, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.closeButton.setText(DataModel.getDefault().getCaption("CLOSE"));
	}

	static {
		// A missing Res bundle throws here, failing class initialisation before any frame can be
		// built.
		bundle = ResourceBundle.getBundle(ListConverterFrame.class.getPackage().getName() + ".Res");
	}

	private class ToLineButtonActionListener implements ActionListener {
		private ToLineButtonActionListener() {
		}

		public void actionPerformed(ActionEvent event) {
			String separator;
			// The separator is trimmed, so a whitespace-only separator cannot be used: it is
			// replaced by ';', which is also written back to the field.
			if ((separator = ListConverterFrame.this.separatorField.getText().trim()).length() == 0) {
				separator = ";";
				ListConverterFrame.this.separatorField.setText(separator);
			}

			StringBuffer buffer = new StringBuffer();
			BufferedReader reader = new BufferedReader(new StringReader(ListConverterFrame.this.listArea.getText()));

			try {
				String line;
				while((line = reader.readLine()) != null) {
					String trimmed;
					// Blank lines are skipped and kept lines are trimmed, and the separator goes
					// only between items, so list lines 'a', '  b ', '' and 'c' become a;b;c.
					if ((trimmed = line.trim()).length() > 0) {
						if (buffer.length() > 0) {
							buffer.append(separator);
						}

						buffer.append(trimmed);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			ListConverterFrame.this.lineField.setText(buffer.toString());
		}
	}

	private class ToListButtonActionListener implements ActionListener {
		private ToListButtonActionListener() {
		}

		public void actionPerformed(ActionEvent event) {
			String separator;
			if ((separator = ListConverterFrame.this.separatorField.getText().trim()).length() == 0) {
				separator = ";";
				ListConverterFrame.this.separatorField.setText(separator);
			}

			// Pattern.quote makes the separator match literally, so characters such as '.' or '|'
			// work. String.split drops trailing empty items, so a;;b; gives 'a', '' and 'b', and
			// an empty field gives one empty item.
			String[] parts = ListConverterFrame.this.lineField.getText().split(Pattern.quote(separator));
			ListConverterFrame.this.listArea.setText("");
			String[] items = parts;
			int length = parts.length;

			for(int i = 0; i < length; ++i) {
				String item = items[i];
				// Items are written untrimmed, each followed by the platform line separator, so
				// the area ends with a line break.
				ListConverterFrame.this.listArea.append(item);
				ListConverterFrame.this.listArea.append(System.getProperty("line.separator"));
			}

		}
	}

	private class ClearButtonActionListener implements ActionListener {
		private ClearButtonActionListener() {
		}

		public void actionPerformed(ActionEvent event) {
			ListConverterFrame.this.listArea.setText("");
			ListConverterFrame.this.lineField.setText("");
		}
	}

	private class CloseButtonActionListener implements ActionListener {
		private CloseButtonActionListener() {
		}

		public void actionPerformed(ActionEvent event) {
			// Only disposes the frame; the EXIT_ON_CLOSE setting applies to the window's own close
			// control, not to this call.
			ListConverterFrame.this.dispose();
		}
	}
}
