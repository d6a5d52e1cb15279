/*
 * Converts a .dat or .datx data file into a text, Excel or Excel 2007+ file through
 * FileConvertUtilities.dataFileToPlainFile. The user picks a data file, an optional destination
 * folder and an output type. Run checks that a data file path was given, then hands the conversion
 * to a VisibleWireWorker, whose hook reports completion. The constructor attaches that worker to
 * buttonPanel together with the option panel and the Run and Close buttons, so initComponents has
 * to run first. lastDirectory carries the folder of the last chosen data file into the next
 * data-file dialog.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.swing.ExtensionFileFilter;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.FileConvertUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

public class FileConverterFrame extends JFrame {

	public FileConverterFrame() {
		super();
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		initComponents();
		pack();
		// Runs after initComponents, because buttonPanel, optionPanel and the buttons are still
		// null before it. The title was already set there.
		worker.attachDesktop(getTitle(), 3,
				buttonPanel, new Component[] { optionPanel, runButton,
						closeButton });
		
		HelpManager.getDefault().registerHelpKey(getContentPane(),getClass().getName());
		setLocationRelativeTo(null);
	}

	private void initComponents() {
		setTitle(DataModel.getDefault().getCaption("FILE_CONVERTER"));

		optionPanel = new JPanel();
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Rows 0, 2 and 4 hold the three label/input pairs, and rows 1, 3 and 5 are 5-pixel gaps.
		// Columns 0 and 3 are 5-pixel margins, with labels in column 1 and inputs in column 2.
		gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		optionPanel.setLayout(gridBagLayout);
		getContentPane().add(optionPanel, BorderLayout.CENTER);

		dataFileLabel = new JLabel();
		// The label is the FILE_OF pattern filled with the DATA caption.
		dataFileLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("FILE_OF"), new Object[] { DataModel.getDefault()
				.getCaption("DATA") }));
		optionPanel.add(dataFileLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		dataFilePanel = new JPanel();
		// weightx 1 gives column 2 all the extra width, so the destination and type rows below
		// widen with it even though their own weights are 0.
		optionPanel.add(dataFilePanel, new GridBagConstraints(2, 0, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		dataFilePanel.setLayout(new BorderLayout(0, 0));

		dataFileField = new JTextField();
		dataFileField.setColumns(30);
		dataFilePanel.add(dataFileField, BorderLayout.CENTER);

		dataFileButton = new JButton();
		dataFilePanel.add(dataFileButton, BorderLayout.EAST);
		dataFileButton.addActionListener(new DataFileButtonActionListener());
		dataFileButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		dataFileButton.setMargin(new Insets(0, 0, 0, 0));

		destDirLabel = new JLabel();
		destDirLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("DIRECTORY_OF"), new Object[] { DataModel
				.getDefault().getCaption("DESTINATION") }));
		optionPanel.add(destDirLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		destDirPanel = new JPanel();
		optionPanel.add(destDirPanel, new GridBagConstraints(2, 2, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		destDirPanel.setLayout(new BorderLayout(0, 0));

		destDirField = new JTextField();
		destDirPanel.add(destDirField, BorderLayout.CENTER);

		destDirButton = new JButton();
		destDirButton.addActionListener(new DestDirButtonActionListener());
		destDirButton.setMargin(new Insets(0, 0, 0, 0));
		destDirButton
				.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		destDirPanel.add(destDirButton, BorderLayout.EAST);

		typeLabel = new JLabel();
		typeLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
				"TYPE_OF"), new Object[] { DataModel.getDefault().getCaption(
				"FILE") }));
		optionPanel.add(typeLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		typePanel = new JPanel();
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		typePanel.setLayout(flowLayout);
		optionPanel.add(typePanel, new GridBagConstraints(2, 4, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		textTypeButton = new JRadioButton();
		textTypeButton.setText(DataModel.getDefault().getCaption(
				"FILE_TYPE_TEXT"));
		// Text is the default. Because the three buttons share typeGroup, exactly one of them
		// stays selected, and the worker picks its output extension from it.
		textTypeButton.setSelected(true);
		typeGroup.add(textTypeButton);
		typePanel.add(textTypeButton);

		excelTypeButton = new JRadioButton();
		excelTypeButton.setText(DataModel.getDefault().getCaption(
				"FILE_TYPE_EXCEL"));
		typeGroup.add(excelTypeButton);
		typePanel.add(excelTypeButton);

		excel2007TypeButton = new JRadioButton();
		excel2007TypeButton.setText(DataModel.getDefault().getCaption(
				"FILE_TYPE_EXCEL_2007_PLUS"));
		typeGroup.add(excel2007TypeButton);
		typePanel.add(excel2007TypeButton);

		fillerPanel = new JPanel();
		// The filler in row 5 has weighty 1, so it soaks up extra height and keeps the option rows
		// at the top.
		optionPanel.add(fillerPanel, new GridBagConstraints(2,
				5, 1, 1, 0, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		fillerPanel.setLayout(new BorderLayout(0, 0));

		progressPanel = new JPanel();
		getContentPane().add(progressPanel, BorderLayout.SOUTH);
		GridBagLayout gridBagLayout_1 = new GridBagLayout();
		// buttonPanel sits in column 0 with weightx 1 and stretches. Run is in column 1 and Close
		// in column 3, with 5-pixel gaps in columns 2 and 4 and a 5-pixel band above and below row
		// 1.
		gridBagLayout_1.columnWidths = new int[] { 5, 0, 5, 0, 5 };
		gridBagLayout_1.rowHeights = new int[] { 5, 0, 5 };
		progressPanel.setLayout(gridBagLayout_1);

		runButton = new JButton();
		runButton.addActionListener(new RunButtonActionListener());

		buttonPanel = new JPanel();
		// This panel is the one handed to worker.attachDesktop in the constructor.
		progressPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		buttonPanel.setLayout(new BorderLayout(0, 0));

		runButton.setText(DataModel.getDefault().getCaption("RUN"));
		progressPanel.add(runButton, new GridBagConstraints(1, 1, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));

		closeButton = new JButton();
		closeButton.addActionListener(new CloseButtonActionListener());
		closeButton.setText(DataModel.getDefault().getCaption("CLOSE"));
		progressPanel.add(closeButton, new GridBagConstraints(3, 1, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
	}

	private JButton closeButton;
	private JButton runButton;
	private JButton dataFileButton;
	private JTextField dataFileField;
	private JLabel dataFileLabel;
	private JPanel buttonPanel;
	private JPanel optionPanel;
	private JPanel dataFilePanel;
	private JLabel destDirLabel;
	private JPanel destDirPanel;
	private JTextField destDirField;
	private JButton destDirButton;
	private JLabel typeLabel;
	private JPanel typePanel;
	private JPanel fillerPanel;
	private JPanel progressPanel;
	private JRadioButton textTypeButton;
	private JRadioButton excelTypeButton;
	private JRadioButton excel2007TypeButton;
	private final ButtonGroup typeGroup = new ButtonGroup();

	/**
	 * Stays null until the first data file is chosen; the data-file dialog then opens in that
	 * folder.
	 */
	private File lastDirectory = null;
	protected VisibleWireWorker worker = new VisibleWireWorker();

	private class CloseButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	}

	private class DataFileButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			JFileChooser fc = new JFileChooser();
			fc.setMultiSelectionEnabled(false);
			if (lastDirectory != null)
				fc.setCurrentDirectory(lastDirectory);
			// Removing the accept-all filter leaves the .dat/.datx filter as the only choice in
			// the dialog.
			fc.removeChoosableFileFilter(fc.getAcceptAllFileFilter());
			fc.addChoosableFileFilter(new ExtensionFileFilter(new String[]{"dat","datx"}, MessageFormat.format(DataModel.getDefault()
					.getCaption("FILE_OF"), new Object[] { DataModel
					.getDefault().getCaption("DATA") })));
			int result = fc.showOpenDialog(FileConverterFrame.this);
			if (result == JFileChooser.APPROVE_OPTION) {
				String filename = fc.getSelectedFile().getAbsolutePath();
				dataFileField.setText(filename);
				// Only the data-file dialog updates and reads this; the destination dialog always
				// opens in its default folder.
				lastDirectory = new File(new File(filename).getParent());
			}
		}
	}

	private class DestDirButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			JFileChooser fc = new JFileChooser();
			fc.setMultiSelectionEnabled(false);
			// Only folders can be picked here; the conversion later appends the data file's own
			// name.
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int result = fc.showOpenDialog(FileConverterFrame.this);
			if (result == JFileChooser.APPROVE_OPTION) {
				String dirname = fc.getSelectedFile().getAbsolutePath();
				destDirField.setText(dirname);
			}
		}
	}

	private class RunButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The data file is required. An empty or blank path shows an error, focuses the field
			// and starts nothing. The destination may stay empty.
			String dPath = dataFileField.getText().trim();
			if (dPath.length() == 0) {
				JOptionPane.showMessageDialog(FileConverterFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								MessageFormat.format(DataModel.getDefault()
										.getCaption("FILE_OF"),
										DataModel.getDefault().getCaption(
												"DATA"))), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				dataFileField.requestFocusInWindow();
				return;
			}
			// A final copy lets the anonymous worker below capture the path.
			final String dataFilePath = dPath;
			
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					File dataFile = new File(dataFilePath);
					// The destination field and the type buttons are read inside work(), when the
					// worker runs, not when Run is clicked.
					String dParent = destDirField.getText().trim();
					// With no destination given, the output goes into the data file's own folder.
					if (dParent.length()==0) dParent = dataFile.getParentFile().getPath(); 
					// A trailing separator is added so that the file name can be joined on
					// directly.
					if (!dParent.endsWith(File.separator)) dParent += File.separator;
					// Example: destination /out and file a.b.dat give /out/a.b.dat; cutting at the
					// last dot of the name leaves /out/a.b, then ".txt" makes /out/a.b.txt.
					String outPath = dParent+dataFile.getName();
					// strip the extension from the file name only, not from the directory
					int id = outPath.lastIndexOf('.');
					// A dot found inside the directory part is left alone. For example, /my.dir/
					// plus data gives a last dot at index 3, which is below 8, so nothing is cut
					// and the result becomes /my.dir/data.txt.
					if (id>=dParent.length()) outPath = outPath.substring(0, id);	
					// Default value; in practice one of the three branches below always sets it,
					// because text is preselected in the group.
					String extension = "txt";
					if (textTypeButton.isSelected()) {
						outPath += ".txt";
						extension = "txt";
					} else
					if (excelTypeButton.isSelected()) {
						outPath += ".xls";
						extension = "xls";
					} else
					if (excel2007TypeButton.isSelected()) {
						outPath += ".xlsx";
						extension = "xlsx";
					}
					// The datx flag is decided case-insensitively from the input path, so A.DATX
					// counts too.
					FileConvertUtilities.dataFileToPlainFile(dataFilePath, dataFilePath.toLowerCase().endsWith(".datx"), outPath, extension, true);
					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object retn) {
					// The hook removes itself before showing the message, so it fires once per
					// run; the next Run installs it again.
					worker.setHook(null);
					JOptionPane.showMessageDialog(FileConverterFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"),
							getTitle(), JOptionPane.INFORMATION_MESSAGE);
				}
	        });
			worker.start();
		}
	}
}
