/*
 * Modal editor that builds one text value from several labelled input fields, driven by a
 * ';'-separated spec string. createDialog parses the spec (FIELDS, KEYS or CAPTIONS, SEPARATOR,
 * EDITABLE, LENGTH), adds one label and text field per caption, and hooks each field so that any
 * edit runs updateContent. updateContent joins the non-empty field texts with the separator into
 * the result field and records each named field's text in resultMap. The two edit methods show the
 * dialog and, once confirm or cancel disposes it, return either the trimmed result text or the
 * field map, depending on the overload called.
 */
package com.jalratro.workbench.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.types.BoolStr;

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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The Class SectionsEditDialog.
 */
@SuppressWarnings("serial")
public class SectionsEditDialog extends JDialog {
  
  /** The confirm button. */
  private JButton confirmButton;
  
  /** The cancel button. */
  private JButton cancelButton;
  
  /** The button panel. */
  private JPanel buttonPanel;
  
  /** The fields panel. */
  private JPanel fieldsPanel;
  
  /** The content field. */
  private JTextField contentField;
  
  /** The content label. */
  private JLabel contentLabel;
  
  /** The result panel. */
  private JPanel resultPanel;

  /** The confirm action. */
  private ConfirmAction confirmAction = new ConfirmAction();
  
  /** The cancel action. */
  private CancelAction cancelAction = new CancelAction();
  
  /** The confirmed. */
  private boolean confirmed = false;
  
  /** The separator. */
  private String separator = "";
  
  /** The result map. */
  private HashMap<String, String> resultMap = new HashMap<String, String>();


  /**
   * Initialize.
   */
  private void initialize() {
    // This pack sizes the dialog before any input fields exist; createDialog packs again after
    // adding them.
    layoutComponents();
    pack();
    HelpManager.getDefault()
        .registerHelpKey(this.getRootPane(), this.getClass().getName());
    // Enter triggers the confirm button as the root pane's default button. Escape runs cancel from
    // anywhere in the window because its binding uses WHEN_IN_FOCUSED_WINDOW.
    getRootPane().setDefaultButton(this.confirmButton);
    ((JComponent) getContentPane())
        .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ES");
    ((JComponent) getContentPane())
        .getActionMap().put("ES", cancelAction);
  }

  /**
   * Instantiates a new sections edit dialog.
   */
  public SectionsEditDialog() {
    super();
    initialize();
  }

  /**
   * Instantiates a new sections edit dialog.
   *
   * @param owner the owner
   */
  public SectionsEditDialog(Dialog owner) {
    super(owner);
    initialize();
  }

  /**
   * Instantiates a new sections edit dialog.
   *
   * @param owner the owner
   */
  public SectionsEditDialog(Frame owner) {
    super(owner);
    initialize();
  }
  
  /**
   * Update content.
   */
  private void updateContent() {
    // Both outputs are rebuilt from scratch on every document event, so resultMap never keeps text
    // from an earlier state of a field.
    String s = "";
    this.resultMap.clear();
    // Components alternate label and field in creation order, so fields are visited top to bottom
    // and the type check skips the labels.
    for (int i = 0; i < this.fieldsPanel.getComponentCount(); i++) {
      if (this.fieldsPanel.getComponent(i) instanceof JTextField) {
        JTextField f = (JTextField) this.fieldsPanel.getComponent(i);
        String fs = f.getText();
        // Fields given an empty id still count toward the joined text but are left out of
        // resultMap.
        if (f.getName().length() > 0) {
          this.resultMap.put(f.getName(), fs);
        }
        // Empty fields are dropped without leaving a separator: texts "A", "" and "C" with
        // separator " " give "A C", and with the default empty separator they give "AC".
        if (fs.length() > 0) {
          if (s.length() > 0) {
            s += this.separator;
          }
          s += fs;
        }
      }
    }
    // This overwrites the result field, so in the string overload the first keystroke in any input
    // field replaces the valueIn text with the joined fields.
    this.contentField.setText(s);
  }

  /**
   * Layout components.
   */
  private void layoutComponents() {
    setModal(true);
    // Three stacked rows: inputs in row 0, which takes all extra space, the result in row 1 and
    // the buttons in row 2.
    getContentPane().setLayout(new GridBagLayout());
    {
      fieldsPanel = new JPanel();
      fieldsPanel
          .setBorder(new TitledBorder(null, DataModel.getDefault()
                  .getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION,
                  TitledBorder.DEFAULT_POSITION, null, null));
      getContentPane().add(
          fieldsPanel,
          new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
              new Insets(0, 0, 0, 0), 0, 0));
    }
    {
      resultPanel = new JPanel();
      GridBagLayout resultPanelLayout = new GridBagLayout();
      // In the result panel, 5-pixel side columns and a 5-pixel bottom row frame the label and the
      // field, and the field absorbs any extra width.
      resultPanelLayout.rowHeights = new int[] { 0, 5 };
      resultPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
      resultPanel.setLayout(resultPanelLayout);
      resultPanel
          .setBorder(new TitledBorder(null, DataModel.getDefault()
              .getCaption("RESULT"), TitledBorder.DEFAULT_JUSTIFICATION,
              TitledBorder.DEFAULT_POSITION, null, null));
      getContentPane().add(
          resultPanel,
          new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
              GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      {
        contentLabel = new JLabel();
        resultPanel.add(contentLabel,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
                    0, 0, 0), 0, 0));
        contentLabel.setText(DataModel.getDefault().getLabel("CONTENT"));
      }
      {
        contentField = new JTextField();
        resultPanel.add(contentField,
            new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
                    0, 0, 0), 0, 0));
        contentField.setColumns(50);
      }
    }
    {
      buttonPanel = new JPanel();
      FlowLayout buttonPanelLayout = new FlowLayout();
      buttonPanelLayout.setAlignment(FlowLayout.RIGHT);
      buttonPanel.setLayout(buttonPanelLayout);
      getContentPane().add(
          buttonPanel,
          new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
              new Insets(0, 0, 0, 0), 0, 0));
      {
        confirmButton = new JButton();
        buttonPanel.add(confirmButton);
        confirmButton.setAction(confirmAction);
      }
      {
        cancelButton = new JButton();
        buttonPanel.add(cancelButton);
        cancelButton.setAction(cancelAction);
      }
    }
  }
  
  /**
   * Creates the dialog.
   *
   * @param anchor the anchor
   * @param objectKey the object key
   * @param fields the fields
   * @return the sections edit dialog
   */
  private static SectionsEditDialog createDialog(Component anchor,
      String objectKey, String fields) {
    SectionsEditDialog dlg;
    if (anchor instanceof Dialog) {
      dlg = new SectionsEditDialog((Dialog) anchor);
    } else {
      if (anchor instanceof Frame) {
        dlg = new SectionsEditDialog((Frame) anchor);
      } else {
        // Owner resolution matches LunarDateSelectDialog.select: the anchor if it is a Dialog or
        // Frame, else its first Dialog or Frame ancestor, else none.
        Container c = anchor.getParent();
        while (c != null && !(c instanceof Dialog || c instanceof Frame)) {
          c = c.getParent();
        }
        if (c != null) {
          if (c instanceof Dialog) {
            dlg = new SectionsEditDialog((Dialog) c);
          } else {
            dlg = new SectionsEditDialog((Frame) c);
          }
        } else {
          dlg = new SectionsEditDialog();
        }
      }
    }
    
    // The title and the result label both come from objectKey: the title is EDITOR_OF formatted
    // with its caption, and the label is its label text.
    dlg.setTitle(MessageFormat.format(DataModel
        .getDefault().getCaption("EDITOR_OF"), DataModel.getDefault()
        .getCaption(objectKey)));
    dlg.contentLabel.setText(DataModel.getDefault().getLabel(objectKey));
    
    String[] fieldIds = new String[0];
    String[] fieldNames = new String[0];
    String separator = "";
    boolean editable = true;
    int maxLength = 0;
    // Spec example: "FIELDS=a+b;CAPTIONS=Street+City;SEPARATOR=SPACE;LENGTH=40". Entries lacking a
    // value are skipped, because split drops the trailing empty part of "KEY=". Only the part
    // between the first and second '=' is read, and a later entry with the same key wins.
    for (String kv : fields.split(";")) {
      String[] p = kv.split("=");
      if (p.length < 2) {
        continue;
      }
      if (p[0].equalsIgnoreCase("FIELDS")) {
        fieldIds = p[1].split("\\+");
      } else if (p[0].equalsIgnoreCase("KEYS")) {
        fieldNames = p[1].split("\\+");
        for (int i = 0; i < fieldNames.length; i++) {
          fieldNames[i] =
              DataModel.getDefault().getCaption(fieldNames[i]);
        }
      } else if (p[0].equalsIgnoreCase("CAPTIONS")) {
        fieldNames = p[1].split("\\+");
      } else if (p[0].equalsIgnoreCase("SEPARATOR")) {
        // Only SPACE is recognised; any other separator value joins the fields with nothing
        // between them.
        if (p[1].equalsIgnoreCase("SPACE")) {
          separator = " ";
        }
      } else if (p[0].equalsIgnoreCase("EDITABLE")) {
        editable = BoolStr.getBoolean(p[1]);
      } else if (p[0].equalsIgnoreCase("LENGTH")) {
        // A non-numeric LENGTH is ignored and leaves the earlier value, 0 by default, which means
        // no limit is applied.
        try {
          maxLength = Integer.parseInt(p[1]);
        } catch (Exception e) {
          // ignored
        }
      }
    }

    // The captions decide how many fields appear, and ids are truncated or padded with empty ids
    // to match: FIELDS=a+b+c with two captions keeps a and b, and FIELDS=a with two captions gives
    // ids a and "".
    if (fieldIds.length != fieldNames.length) {
      String[] newFieldIds = new String[fieldNames.length];
      System.arraycopy(fieldIds, 0, newFieldIds, 0,
          Math.min(fieldIds.length, fieldNames.length));
      for (int i = fieldIds.length; i < newFieldIds.length; i++) {
        newFieldIds[i] = "";
      }
      fieldIds = newFieldIds;
    }
    if (fieldNames.length != 0) {
      GridBagLayout fieldsPanelLayout = new GridBagLayout();
      fieldsPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
      // Each field takes two grid rows, with its content at 2*i and a 5-pixel gap at 2*i+1.
      fieldsPanelLayout.rowHeights = new int[2 * fieldNames.length];
      for (int i = 0; i < fieldNames.length; i++) {
        fieldsPanelLayout.rowHeights[2 * i] = 0;
        fieldsPanelLayout.rowHeights[2 * i + 1] = 5;
      }
      dlg.fieldsPanel.setLayout(fieldsPanelLayout);

      for (int i = 0; i < fieldNames.length; i++) {
        JLabel l = new JLabel();
        l.setText(fieldNames[i] + DataModel.getDefault().promptSymbol);
        dlg.fieldsPanel.add(l, new GridBagConstraints(1, 2 * i, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
            0));
        JTextField f = new JTextField();
        f.setName(fieldIds[i]);
        dlg.fieldsPanel.add(f, new GridBagConstraints(2, 2 * i, 1, 1, 1.0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
            0));
        // Every insert, removal or attribute change in any input field recomputes the whole
        // result.
        f.getDocument().addDocumentListener(new DocumentListener() {
          
          /* (non-Javadoc)
           * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
           */
          public void changedUpdate(DocumentEvent e) {
            dlg.updateContent();
          }

          /* (non-Javadoc)
           * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
           */
          public void insertUpdate(DocumentEvent e) {
            dlg.updateContent();
          }

          /* (non-Javadoc)
           * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
           */
          public void removeUpdate(DocumentEvent e) {
            dlg.updateContent();
          }
        });
      }
    } else {
      // With no captions there are no input fields, so the panel is hidden and the result field is
      // forced editable, since it is then the only place to enter a value.
      dlg.fieldsPanel
          .setVisible(false);
      editable = true;
    }
    dlg.separator = separator;
    dlg.resultMap.clear();

    if (maxLength > 0) {
      // A positive LENGTH swaps in a DBPlainDocument of that size with normal character case; this
      // happens before either edit overload puts text into the field.
      dlg.contentField.setDocument(new DBPlainDocument(
          CharacterCase.normal, maxLength));
    }
    dlg.contentField.setEditable(editable);

    // Packed again because the input rows were added after the first pack in initialize.
    dlg.pack();
    dlg.setLocationRelativeTo(anchor);
    return dlg;
  }

  /**
   * Edits the value.
   *
   * @param anchor the anchor
   * @param objectKey the object key
   * @param fields the fields
   * @param valueIn the value in
   * @param valueOut the value out
   * @return true, if successful
   */
  public static boolean edit(Component anchor,String objectKey,
      String fields, String valueIn, VariantHolder<String> valueOut) {
    SectionsEditDialog dlg = createDialog(anchor, objectKey, fields);

    // Sets the starting value directly; the input fields start empty and are not filled from
    // valueIn.
    dlg.contentField.setText(valueIn);

    // Blocks until confirm, cancel, Escape or closing the window ends the modal dialog; only
    // confirm sets confirmed.
    dlg.setVisible(true);

    if (dlg.confirmed) {
      // valueOut is written only on confirm, with surrounding whitespace trimmed; otherwise it
      // keeps whatever the caller put there.
      valueOut.value = dlg.contentField.getText().trim();
    }
    return dlg.confirmed;
  }

  /**
   * Edits the field values.
   *
   * @param anchor the anchor
   * @param objectKey the object key
   * @param fields the fields
   * @param fieldsIn the fields in
   * @return the hash map
   */
  public static HashMap<String, String> edit(Component anchor,
      String objectKey, String fields, HashMap<String, String> fieldsIn) {
    SectionsEditDialog dlg = createDialog(anchor, objectKey, fields);

    for (int i = 0; i < dlg.fieldsPanel
        .getComponentCount(); i++) {
      if (dlg.fieldsPanel.getComponent(i) instanceof JTextField) {
        JTextField f = (JTextField) dlg.fieldsPanel
            .getComponent(i);
        if (f.getName().length() > 0) {
          // Only fields with an id are prefilled from fieldsIn; each setText fires the document
          // listener and recomputes the result.
          f.setText(fieldsIn.get(f.getName()));
        }
      }
    }
    // Called explicitly so resultMap and the result field are filled even when no field received
    // text.
    dlg.updateContent();

    dlg.setVisible(true);

    // Returns the dialog's own map, with one entry per named field; text typed directly into the
    // result field is not part of it. Cancel gives null.
    return dlg.confirmed ? dlg.resultMap : null;
  }

  /**
   * The Class ConfirmAction.
   */
  private class ConfirmAction extends AbstractAction {
    
    /**
     * Instantiates a new confirm action.
     */
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        confirmed = true;
        dispose();
    }
  }
  
  /**
   * The Class CancelAction.
   */
  private class CancelAction extends AbstractAction {
    
    /**
     * Instantiates a new cancel action.
     */
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        confirmed = false;
        dispose();
    }
  }

}
