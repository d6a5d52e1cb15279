/*
 * Builds a window that encrypts text with Encrypter.encrypt in one of two ways. The single-mode
 * tab pairs an editable plaintext area with a read-only ciphertext area. The batch-mode tab is a
 * table bound to an in-memory data set of plaintext/ciphertext rows. The Encrypt button works out
 * which tab is in use from whether the single-mode panel is visible. Toolbar buttons insert,
 * delete and clear rows, and a data-change listener keeps the delete and clear buttons enabled
 * only while there is a row to act on.
 */
package com.jalratro.workbench.desktop;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.workbench.clientutil.HelpManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

public class EncipherFrame extends JFrame {
    private static final long serialVersionUID = 1L;

    public EncipherFrame() {
        super();
        // These bounds do not last: pack() resizes the window to its preferred layout size, and
        // setLocationRelativeTo(null) below centres it on the screen.
        setBounds(100, 100, 500, 375);
        // Closing the window from its title bar ends the whole process.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        initComponents();
        pack();
        // This listener must be added after initComponents, because dataSet is only created there.
        // Its condition counts both posted rows and an inserted row that is still being edited.
        dataSet.addDataChangeListener(new DataChangeAdapter() {
                public void dataChanged(DataChangeEvent e) {
                    deleteLineButton.setEnabled(dataSet.isEditingNewRow() || dataSet.getRowCount()>0);
                    // Clear always mirrors Delete, so the two buttons switch on and off together.
                    clearLinesButton.setEnabled(deleteLineButton.isEnabled());
                }
            });
        
        HelpManager.getDefault().registerHelpKey(getContentPane(),getClass().getName());
        setLocationRelativeTo(null);
    }

    private void initComponents() {
        // The data set has two string columns. PLN_TXT is typed in by the user. ENC_TXT is filled
        // only by the batch branch of the Encrypt listener.
        dataSet = new StorageDataSet();
        Column column = new Column();
        column.setColumnName("PLN_TXT");
        column.setCaption(DataModel.getDefault().getCaption("PLAINTEXT"));
        column.setDataType(com.borland.dx.dataset.Variant.STRING);
        column.setScale(-1);
        column.setWidth(30);

        Column column1 = new Column();
        column1.setColumnName("ENC_TXT");
        column1.setCaption(DataModel.getDefault().getCaption("CIPHERTEXT"));
        column1.setDataType(com.borland.dx.dataset.Variant.STRING);
        column1.setScale(-1);
        column1.setWidth(30);
        // Ciphertext cells are read-only in the table; the code still writes them through
        // setString.
        column1.setEditable(false);

        dataSet.setColumns(new Column[] {column, column1});
        // The data set is opened with its columns before the table is bound to it further down.
        dataSet.open();
        
        // The window title comes from the package's "Res" bundle, loaded when the class is
        // initialised. Every other caption here comes from DataModel.
        setTitle(resourceBundle.getString("ENCIPHER"));

        tabbedPane = new JTabbedPane();
        // The tabs take the NORTH region and the button row the SOUTH region; CENTER is left
        // empty.
        getContentPane().add(tabbedPane, BorderLayout.NORTH);

        singleModePanel = new JPanel();
        tabbedPane.addTab(DataModel.getDefault().getCaption("SINGLE_MODE"),
            null, singleModePanel, null);
        GridBagLayout gridBagLayout = new GridBagLayout();
        singleModePanel.setLayout(gridBagLayout);

        plaintextPanel = new JPanel();
        plaintextPanel.setLayout(new BorderLayout());
        plaintextPanel.setBorder(new TitledBorder(null,
                DataModel.getDefault().getCaption("PLAINTEXT"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        // Plaintext sits in row 0 and ciphertext in row 1. Both have weighty 1, so extra height is
        // split evenly between them, and both fill BOTH ways.
        singleModePanel.add(plaintextPanel,
            new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        plaintextScrollPane = new JScrollPane();
        plaintextPanel.add(plaintextScrollPane);

        plaintextArea = new JTextArea();
        plaintextArea.setRows(5);
        plaintextArea.setColumns(60);
        plaintextScrollPane.setViewportView(plaintextArea);

        ciphertextPanel = new JPanel();
        ciphertextPanel.setBorder(new TitledBorder(null,
                DataModel.getDefault().getCaption("CIPHERTEXT"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        ciphertextPanel.setLayout(new BorderLayout());
        singleModePanel.add(ciphertextPanel,
            new GridBagConstraints(0, 1, 1, 1, 0, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        ciphertextScrollPane = new JScrollPane();
        ciphertextPanel.add(ciphertextScrollPane);

        ciphertextArea = new JTextArea();
        // Read-only; it holds only the result of the last single-mode Encrypt.
        ciphertextArea.setEditable(false);
        ciphertextArea.setRows(5);
        ciphertextArea.setColumns(60);
        ciphertextScrollPane.setViewportView(ciphertextArea);

        batchModePanel = new JPanel();
        tabbedPane.addTab(DataModel.getDefault().getCaption("BATCH_MODE"),
            null, batchModePanel, null);
        batchModePanel.setLayout(new BorderLayout(0, 0));

        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        batchModePanel.add(toolBar, BorderLayout.NORTH);

        newLineButton = new JButton();
        newLineButton.addActionListener(new NewLineButtonActionListener());
        newLineButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));
        newLineButton.setToolTipText(DataModel.getDefault()
            .getCaption("NEW_LINE"));
        toolBar.add(newLineButton);

        deleteLineButton = new JButton();
        // Starts disabled because the data set begins empty; the data-change listener turns it on
        // once a row exists.
        deleteLineButton.setEnabled(false);
        deleteLineButton.addActionListener(new DeleteLineButtonActionListener());
        deleteLineButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
        deleteLineButton.setToolTipText(DataModel.getDefault()
            .getCaption("DELETE_LINE"));
        toolBar.add(deleteLineButton);

        clearLinesButton = new JButton();
        clearLinesButton.setEnabled(false);
        clearLinesButton.addActionListener(new ClearLinesButtonActionListener());
        clearLinesButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
        clearLinesButton.setToolTipText(DataModel.getDefault()
            .getCaption("CLEAR_LINES"));
        toolBar.add(clearLinesButton);

        tableScrollPane = new TableScrollPane();
        batchModePanel.add(tableScrollPane, BorderLayout.CENTER);

        table = new JdbTable();
        tableScrollPane.setViewportView(table);
        table.setDataSet(dataSet);
        // The preferred size is scaled from the row height. For example, a row height of 16 gives
        // 320 by 160 pixels.
        tableScrollPane.setPreferredSize(new Dimension(
                table.getRowHeight() * 20, table.getRowHeight() * 10));

        buttonPanel = new JPanel();
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.RIGHT);
        buttonPanel.setLayout(flowLayout);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        encryptButton = new JButton();
        encryptButton.addActionListener(new EncryptButtonActionListener());
        encryptButton.setText(DataModel.getDefault().getCaption("ENCRYPT"));
        buttonPanel.add(encryptButton);

        closeButton = new JButton();
        closeButton.addActionListener(new CloseButtonActionListener());
        closeButton.setText(DataModel.getDefault().getCaption("CLOSE"));
        buttonPanel.add(closeButton);
    }

    private JTextArea ciphertextArea;
    private JScrollPane ciphertextScrollPane;
    private JPanel ciphertextPanel;
    private JTextArea plaintextArea;
    private JScrollPane plaintextScrollPane;
    private JPanel plaintextPanel;
    private JButton closeButton;
    private JButton encryptButton;
    private JPanel buttonPanel;
    private JPanel singleModePanel;
    private JTabbedPane tabbedPane;
    private JPanel batchModePanel;
    private TableScrollPane tableScrollPane;
    private JdbTable table;
    private JToolBar toolBar;
    private JButton newLineButton;
    private JButton deleteLineButton;
    private JButton clearLinesButton;
    private StorageDataSet dataSet;

    /**
     * Loaded once per class. getBundle throws MissingResourceException if the bundle cannot be
     * found, which would stop the class from initialising.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(EncipherFrame.class.getPackage().getName()+".Res");

    /**
     * JTabbedPane shows only the selected tab's component, so a hidden single-mode panel means the
     * batch tab is selected.
     */
    private class EncryptButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (!singleModePanel.isVisible()) {
            	// Walks the rows from the first until inBounds turns false after moving past the
            	// last. Each row's ENC_TXT is overwritten with the encryption of its own PLN_TXT,
            	// so running it again replaces earlier results.
            	dataSet.first();
            	while(dataSet.inBounds()) {
            		dataSet.setString("ENC_TXT", Encrypter.encrypt(dataSet.getString("PLN_TXT")));
            		dataSet.next();
            	}
            } else {
            	// The whole text area, line breaks included, is encrypted as a single string.
            	ciphertextArea.setText(Encrypter.encrypt(plaintextArea.getText()));
            }
        }
    }

    private class CloseButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    }

    private class NewLineButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
        	// Adds a new editable row. The resulting data change enables Delete and Clear.
        	dataSet.insertRow(false);
        }
    }

    private class DeleteLineButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Repeats the listener's enabling condition, so a click with nothing to remove does
            // nothing.
            if (dataSet.isEditingNewRow() || dataSet.getRowCount()>0) dataSet.deleteRow();
        }
    }

    private class ClearLinesButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Pending edits of the current row are cancelled first, and then every row is removed.
            dataSet.cancel();
            dataSet.deleteAllRows();
        }
    }
}
