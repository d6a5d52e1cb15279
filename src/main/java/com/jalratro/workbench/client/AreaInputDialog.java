/*
 * Shows a modal dialog for entering multi-line text and returns what was typed. The static input()
 * finds the nearest Dialog or Frame that owns the given component, builds the dialog around it,
 * and takes its title and label from DataModel captions keyed by desc. It can cap the text length,
 * then blocks on setVisible until one of the two actions disposes the dialog. Confirm stores the
 * trimmed text in result. Cancel, Escape or closing the window leave result as the initial value
 * that input() stored before showing the dialog.
 */
package com.jalratro.workbench.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientutil.HelpManager;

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

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class AreaInputDialog extends JDialog {
    /**
     * Both actions are built as field initializers, so they exist before the constructor body
     * calls setUp and buildLayout attaches them to the buttons.
     */
    private ConfirmAction confirmAction = new ConfirmAction();
    private CancelAction cancelAction = new CancelAction();
    private JLabel contentLabel;
    private JTextArea textArea;
    private JButton cancelButton;
    private JButton confirmButton;
    private JPanel buttonPanel;
    private JPanel mainPanel;
    private JScrollPane scrollPane;
    /**
     * Holds the value input() returns. input() seeds it with initValue before showing the dialog,
     * and only ConfirmAction overwrites it.
     */
    private String result;

    public AreaInputDialog() {
        super();
        setUp();
    }

    public AreaInputDialog(Dialog owner) {
        super(owner);
        setUp();
    }

    public AreaInputDialog(Frame owner) {
        super(owner);
        setUp();
    }

    /**
     * The order matters here: buildLayout must create confirmButton before it becomes the default
     * button, and pack comes after layout so the dialog is sized to its content.
     */
    private void setUp() {
        buildLayout();
        pack();

        HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());

        // Makes confirm the root pane's default button. The following statements bind Escape to
        // the key "ES" in the content pane's WHEN_IN_FOCUSED_WINDOW map, so Escape runs
        // cancelAction wherever focus is in the dialog.
        getRootPane().setDefaultButton(confirmButton);

        ((JComponent)getContentPane())
                .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ES");
        ((JComponent)getContentPane()).getActionMap().put("ES", cancelAction);
    }

    /**
     * The grid has four columns: a 5-pixel margin, the label, the text, and a 5-pixel margin. It
     * has two rows: the text row and a 5-pixel spacer. Only the scroll pane has weight and BOTH
     * fill, so it takes all extra space on resize, while the label stays at its natural size in
     * the top-left corner.
     */
    private void buildLayout() {
        // Modality is what makes setVisible in input() block until the dialog is disposed or
        // closed.
        setModal(true);
        mainPanel = new JPanel();
        mainPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout gb = new GridBagLayout();
        gb.rowHeights = new int[] { 0, 5 };
        gb.columnWidths = new int[] { 5, 0, 0, 5 };
        mainPanel.setLayout(gb);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        scrollPane = new JScrollPane();
        mainPanel
                .add(
                        scrollPane,
                        new GridBagConstraints(2, 0, 1, 1, 1, 1,
                                GridBagConstraints.CENTER,
                                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                                0, 0));
        {
            textArea = new JTextArea();
            // With 5 rows and 30 columns the text area has a preferred size before pack runs.
            textArea.setRows(5);
            textArea.setColumns(30);
            scrollPane.setViewportView(textArea);
        }
        {
            contentLabel = new JLabel();
            {
                contentLabel.setText(DataModel.getDefault().getLabel("CONTENT"));
            }
            mainPanel.add(contentLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
        }
        // Ties the label to the text area for mnemonic focus and accessibility.
        contentLabel.setLabelFor(textArea);
        {
            buttonPanel = new JPanel();
            {
                FlowLayout flowLayout = new FlowLayout();
                flowLayout.setAlignment(FlowLayout.RIGHT);
                buttonPanel.setLayout(flowLayout);
            }
            getContentPane().add(buttonPanel, BorderLayout.PAGE_END);
            {
                confirmButton = new JButton();
                confirmButton.setAction(confirmAction);
                buttonPanel.add(confirmButton);
            }
            {
                cancelButton = new JButton();
                cancelButton.setAction(cancelAction);
                buttonPanel.add(cancelButton);
            }
        }
    }

    /**
     * Returns the trimmed text on confirm, or initValue unchanged (which may be null) on cancel or
     * close. component must not be null, because when it is neither a Dialog nor a Frame its
     * parent chain is read.
     */
    public static String input(Component component, String desc,
            String initValue, int maxLength) {
        AreaInputDialog dlg;
        if (component instanceof Dialog) {
            dlg = new AreaInputDialog((Dialog) component);
        } else if (component instanceof Frame) {
            dlg = new AreaInputDialog((Frame) component);
        } else {
            // Walks up the parents to the first Dialog or Frame. For a text field inside a panel
            // inside a JFrame, the JFrame becomes the owner. With no such ancestor, the dialog has
            // no owner.
            Container parent = component.getParent();
            while (parent != null) {
                if (parent instanceof Dialog || parent instanceof Frame) {
                    break;
                }
                parent = parent.getParent();
            }
            if (parent != null) {
                if (parent instanceof Dialog) {
                    dlg = new AreaInputDialog((Dialog) parent);
                } else {
                    dlg = new AreaInputDialog((Frame) parent);
                }
            } else {
                dlg = new AreaInputDialog();
            }
        }
        dlg.setLocationRelativeTo(component);
        // The INPUTTER_OF caption is used as a MessageFormat pattern, with the caption for desc
        // filled in as {0}.
        dlg.setTitle(MessageFormat.format(DataModel.getDefault()
                .getCaption("INPUTTER_OF"), new Object[] { DataModel
                .getDefault().getCaption(desc) }));
        dlg.contentLabel.setText(DataModel.getDefault().getLabel(desc));
        // A maxLength of zero or less means no limit. A positive value swaps in a DBPlainDocument
        // capped at maxLength. This happens before setText, so the initial value goes into the new
        // document.
        if (maxLength > 0) {
            dlg.textArea.setDocument(new DBPlainDocument(CharacterCase.normal,
                    maxLength));
        }
        dlg.textArea.setText(initValue);
        // Presetting result lets cancel, Escape or window close return initValue unchanged.
        dlg.result = initValue;
        dlg.setVisible(true);
        return dlg.result;
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Leading and trailing whitespace is trimmed, so "  abc\n" becomes "abc" and an
            // all-blank entry becomes "".
            result = textArea.getText().trim();
            dispose();
        }
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Clearing the text does not touch result, which still holds the initial value.
            textArea.setText("");
            dispose();
        }
    }

}
