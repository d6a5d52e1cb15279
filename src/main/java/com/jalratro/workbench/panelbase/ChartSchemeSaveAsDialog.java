/*
 * A modal dialog that asks for a chart identifier and a chart name, and returns both as a map once
 * each is non-blank. The static input method finds an owner window by climbing from the given
 * component to the nearest Dialog or Frame, then builds and shows the dialog. Because the dialog
 * is modal, input reads the result only after the dialog has been disposed. ConfirmAction
 * validates the fields, stores the trimmed values and disposes the dialog; CancelAction clears the
 * result and disposes it.
 */
package com.jalratro.workbench.panelbase;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.Column;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class ChartSchemeSaveAsDialog extends JDialog {
    private JPanel contentPanel;
    private JLabel chtIdLabel;
    private JTextField chtIdField;
    private JLabel chtNameLabel;
    private JTextField chtNameField;
    private JPanel buttonPanel;
    private JButton confirmButton;
    private JButton cancelButton;
    /**
     * Field initialisers run before the constructor body calls init, so both actions already exist
     * when initComponents attaches them to the buttons.
     */
    private ConfirmAction confirmAction = new ConfirmAction();
    private CancelAction cancelAction = new CancelAction();

    /**
     * Only ConfirmAction sets this to a map, and only after both fields pass validation; Cancel or
     * closing the window leaves it null, which input returns to the caller.
     */
    private HashMap<String, Object> result = null;

    /** Creates new form ChartSchemeSaveAsDialog */
    public ChartSchemeSaveAsDialog() {
        super();

        init();
    }

    public ChartSchemeSaveAsDialog(Dialog owner) {
        super(owner);

        init();
    }

    public ChartSchemeSaveAsDialog(Frame owner) {
        super(owner);

        init();
    }

    /**
     * Must run after initComponents, because the text fields it configures are created there; pack
     * sizes the dialog first, using the 30-column fields.
     */
    private void init() {
        initComponents();

        pack();

        // Each field's document is replaced by a DBPlainDocument built from that column's
        // character case and precision, so typed text follows those column settings.
        Column chtIdColumn = new Column("SYS_CTA.CHT_ID");
        chtIdField.setDocument(new DBPlainDocument(chtIdColumn
            .getCharacterCase(), chtIdColumn.getPrecision()));

        Column chtNameColumn = new Column("SYS_CTA.CHT_NAME");
        chtNameField.setDocument(new DBPlainDocument(chtNameColumn
            .getCharacterCase(), chtNameColumn.getPrecision()));

        HelpManager.getDefault().registerHelpKey(this.getRootPane(),
            this.getClass().getName());

        // WHEN_FOCUSED binds Enter to a button only while that button owns focus, so pressing
        // Enter inside a text field does not confirm or cancel.
        confirmButton.registerKeyboardAction(confirmAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            JComponent.WHEN_FOCUSED);

        cancelButton.registerKeyboardAction(cancelAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            JComponent.WHEN_FOCUSED);
    }

    private void initComponents() {
        // Modality makes setVisible in input block until an action calls dispose.
        this.setModal(true);
        this.setTitle(DataModel.getDefault().getCaption("SAVE_AS"));

        contentPanel = new JPanel();
        // The border title is the INFO_OF caption pattern with the SYS_CTA caption substituted as
        // its first argument.
        contentPanel.setBorder(new TitledBorder(null, MessageFormat.format(
                DataModel.getDefault().getCaption("INFO_OF"), new Object[] {
                    DataModel.getDefault().getCaption("SYS_CTA")
                }), TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION, null, null));

        // Columns 0 and 4 are 5-pixel margins and rows 1 and 3 are 5-pixel gaps; labels sit in
        // column 1 and fields in column 2, on rows 0 and 2.
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] {
            5, 0, 0, 0, 5
        };
        gridBagLayout.rowHeights = new int[] {
            0, 5, 0, 5
        };
        contentPanel.setLayout(gridBagLayout);
        this.getContentPane().add(contentPanel, BorderLayout.CENTER);

        chtIdLabel = new JLabel();
        chtIdLabel.setText(DataModel.getDefault().getLabel("SYS_CTA.CHT_ID"));
        contentPanel.add(chtIdLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        chtIdField = new JTextField();
        chtIdField.setColumns(30);
        // With weightx 1.0 and HORIZONTAL fill, the ID field takes any extra width; the name field
        // below has weight 0 and NONE, so it keeps its 30-column preferred width.
        contentPanel.add(chtIdField, new GridBagConstraints(2, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        chtNameLabel = new JLabel();
        chtNameLabel.setText(DataModel.getDefault()
            .getLabel("SYS_CTA.CHT_NAME"));
        contentPanel.add(chtNameLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        chtNameField = new JTextField();
        chtNameField.setColumns(30);
        contentPanel.add(chtNameField, new GridBagConstraints(2, 2, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        buttonPanel = new JPanel();
        FlowLayout flowLayout1 = new FlowLayout();
        flowLayout1.setAlignment(FlowLayout.RIGHT);
        buttonPanel.setLayout(flowLayout1);
        this.getContentPane().add(buttonPanel, BorderLayout.PAGE_END);

        confirmButton = new JButton();
        confirmButton.setAction(confirmAction);
        buttonPanel.add(confirmButton);

        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        buttonPanel.add(cancelButton);
    }

    /**
     * Requires a non-null component, since the fallback branch calls getParent on it; for example,
     * a panel inside a frame's content pane climbs panel, content pane, layered pane, root pane,
     * and stops at the frame.
     */
    public static HashMap<String, Object> input(Component parentComponent) {
        ChartSchemeSaveAsDialog d = null;

        if (parentComponent instanceof Dialog) {
            d = new ChartSchemeSaveAsDialog((Dialog) parentComponent);
        }    // if
        else if (parentComponent instanceof Frame) {
            d = new ChartSchemeSaveAsDialog((Frame) parentComponent);
        }    // else if
        else {
            Container c = parentComponent.getParent();

            while ((c != null)
                    && !((c instanceof Dialog) || (c instanceof Frame))) {
                c = c.getParent();
            }    // while

            if (c != null) {
                if (c instanceof Dialog) {
                    d = new ChartSchemeSaveAsDialog((Dialog) c);
                }    // if
                else {
                    d = new ChartSchemeSaveAsDialog((Frame) c);
                }    // else
            }    // if
            else {
                // No Dialog or Frame ancestor, such as a component not yet placed in a window,
                // yields an ownerless dialog.
                d = new ChartSchemeSaveAsDialog();
            }    // else
        }    // else

        d.setLocationRelativeTo(parentComponent);
        // Blocks here until a button disposes the dialog; only then is result read.
        d.setVisible(true);

        return d.result;
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Resetting to null makes a cancel after any earlier state read as "no input".
            result = null;

            dispose();
        }
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Trimming means an ID of only spaces, such as "   ", counts as empty; the error
            // leaves the dialog open with focus back on the field.
            String chtId = chtIdField.getText().trim();

            if (chtId.length() == 0) {
                JOptionPane.showMessageDialog(ChartSchemeSaveAsDialog.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_FIELD_IS_REQUIRED"),
                        new Object[] {
                            DataModel.getDefault().getCaption("SYS_CTA.CHT_ID")
                        }), ChartSchemeSaveAsDialog.this.getTitle(),
                    JOptionPane.ERROR_MESSAGE);

                chtIdField.requestFocusInWindow();

                return;
            }

            // The name is checked only after the ID passes, so a click shows at most one message.
            String chtName = chtNameField.getText().trim();

            if (chtName.length() == 0) {
                JOptionPane.showMessageDialog(ChartSchemeSaveAsDialog.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_FIELD_IS_REQUIRED"),
                        new Object[] {
                            DataModel.getDefault().getCaption(
                                "SYS_CTA.CHT_NAME")
                        }), ChartSchemeSaveAsDialog.this.getTitle(),
                    JOptionPane.ERROR_MESSAGE);

                chtNameField.requestFocusInWindow();

                return;
            }

            // Callers read the trimmed strings under the keys CHT_ID and CHT_NAME.
            result = new HashMap<String, Object>();

            result.put("CHT_ID", chtId);
            result.put("CHT_NAME", chtName);

            dispose();
        }
    }
}
