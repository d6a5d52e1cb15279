// Stand-in for com.borland.dbswing.DBPlainDocument (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.CharacterCase;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A plain text document that forces its text into a character case and keeps it within a
 * maximum length (characters; zero or less for no limit). Text inserted beyond the limit is cut.
 */
public class DBPlainDocument extends PlainDocument {
  private static final long serialVersionUID = 1L;

  private CharacterCase characterCase;
  private int maxLength;

  public DBPlainDocument() {
    this(CharacterCase.normal, -1);
  }

  public DBPlainDocument(CharacterCase characterCase, int maxLength) {
    this.characterCase = characterCase == null ? CharacterCase.normal : characterCase;
    this.maxLength = maxLength;
  }

  public void setCharacterCase(CharacterCase characterCase) {
    this.characterCase = characterCase == null ? CharacterCase.normal : characterCase;
  }

  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

  @Override
  public void insertString(int offset, String text, AttributeSet attributes)
      throws BadLocationException {
    if (text == null || text.length() == 0) {
      return;
    }
    text = characterCase.apply(text);
    if (maxLength > 0) {
      int room = maxLength - getLength();
      if (room <= 0) {
        return;
      }
      if (text.length() > room) {
        text = text.substring(0, room);
      }
    }
    super.insertString(offset, text, attributes);
  }
}
