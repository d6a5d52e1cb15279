// Part of the stand-in for Borland dbSwing (com.borland.dbswing), written for this project; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ValidationException;
import com.borland.dx.dataset.Variant;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.ParseException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * The data side of JdbTextField and JdbTextArea: shows the bound column of the current row as
 * text and writes typed text back into the row when the component loses the focus (already when
 * another component asks for it), on Enter (text field) and before the row is posted. While the
 * component has no pending change the text follows the data set.
 */
final class TextBinding implements ColumnBinding.Target, DocumentListener {

  private final JTextComponent text;
  final ColumnBinding binding;
  private boolean dirty;
  private boolean updating;
  private Document listened;
  /** The document this binding made and may reshape to the column; null once the caller set one. */
  private DBPlainDocument ownDocument;
  private boolean userEditable = true;
  private boolean editQueued;

  TextBinding(JTextComponent text) {
    this.text = text;
    this.binding = new ColumnBinding(text, this);
    ownDocument = new DBPlainDocument();
    text.setDocument(ownDocument);
    listen();
    text.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        if (!e.isTemporary()) {
          commit();
        }
      }
    });
    // Another component asking for the focus (a button pressed with the mouse) writes the text
    // at once, before that component acts; the focus-lost event may come only after it.
    text.setInputVerifier(new InputVerifier() {
      @Override
      public boolean verify(JComponent input) {
        return true;
      }

      @Override
      public boolean shouldYieldFocus(JComponent source, JComponent target) {
        commit();
        return true;
      }
    });
  }

  /** Called by the component after its document was replaced. */
  void documentChanged() {
    if (text.getDocument() != ownDocument) {
      ownDocument = null;
    }
    listen();
  }

  private void listen() {
    if (listened != null) {
      listened.removeDocumentListener(this);
    }
    listened = text.getDocument();
    if (listened != null) {
      listened.addDocumentListener(this);
    }
  }

  void setUserEditable(boolean editable) {
    userEditable = editable;
  }

  /** Whether the component should take typing: its own flag, the bound column's and data set's. */
  boolean effectiveEditable() {
    Column column = binding.getColumn();
    return userEditable && (column == null || (column.isEditable() && !column.isCalculated()
        && binding.getDataSet().isEditable()));
  }

  public void refresh() {
    Column column = binding.getColumn();
    if (ownDocument != null && column != null) {
      ownDocument.setCharacterCase(column.getCharacterCase());
      ownDocument.setMaxLength(column.getDataType() == Variant.STRING ? column.getPrecision() : -1);
    }
    if (text.isEditable() != effectiveEditable()) {
      applyEditable();
    }
    if (binding.getDataSet() == null || column == null) {
      return;
    }
    if (dirty && text.isFocusOwner() && binding.getDataSet().isEditing()) {
      // The user is changing the value of the row being edited: keep the text.
      return;
    }
    Variant value = binding.getValue();
    String s = ValueText.format(column, value);
    if (!s.equals(text.getText())) {
      updating = true;
      try {
        text.setText(s);
        text.setCaretPosition(0);
      } finally {
        updating = false;
      }
    }
    dirty = false;
  }

  /** Pushes the effective editability into the component (which overrides setEditable). */
  private void applyEditable() {
    boolean keep = userEditable;
    if (text instanceof JdbTextField) {
      ((JdbTextField) text).applyEditable(effectiveEditable());
    } else if (text instanceof JdbTextArea) {
      ((JdbTextArea) text).applyEditable(effectiveEditable());
    }
    userEditable = keep;
  }

  public void commitPending() throws Exception {
    if (!dirty) {
      return;
    }
    Column column = binding.getColumn();
    if (column == null || !binding.isWritable()) {
      dirty = false;
      binding.requestRefresh();
      return;
    }
    Object value;
    try {
      value = ValueText.parse(column, text.getText());
    } catch (ParseException e) {
      throw new ValidationException(ValidationException.INVALID_VALUE,
          "Invalid value for " + column.getCaption() + ": " + text.getText(), column);
    }
    dirty = false;
    binding.setValue(value);
  }

  /** Writes a pending change now; a refused value is reported and the data shown again. */
  void commit() {
    if (!dirty) {
      return;
    }
    try {
      commitPending();
    } catch (Exception e) {
      dirty = false;
      binding.report(e);
      binding.requestRefresh();
    }
  }

  public void insertUpdate(DocumentEvent e) {
    changed();
  }

  public void removeUpdate(DocumentEvent e) {
    changed();
  }

  public void changedUpdate(DocumentEvent e) {
  }

  private void changed() {
    if (!updating && binding.getColumn() != null) {
      dirty = true;
      if (!editQueued) {
        // Outside the document notification, since starting the edit may refresh the text.
        editQueued = true;
        SwingUtilities.invokeLater(() -> {
          editQueued = false;
          if (dirty) {
            binding.startEdit();
          }
        });
      }
    }
  }
}
