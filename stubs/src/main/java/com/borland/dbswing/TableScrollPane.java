// Stand-in for com.borland.dbswing.TableScrollPane (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * The scroll pane that holds a JdbTable: scroll bars as needed, the table header above, and
 * enabling or disabling the pane does the same to the table in it.
 */
public class TableScrollPane extends JScrollPane {
  private static final long serialVersionUID = 1L;

  public TableScrollPane() {
    super(VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    Component view = getViewport() == null ? null : getViewport().getView();
    if (view != null) {
      view.setEnabled(enabled);
    }
  }
}
