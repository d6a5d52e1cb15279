/*
 * Checks the list converter's join and split buttons and its separator field. Each step sets the
 * text and clicks a button inside one run block, then reads the result on the event thread. The
 * steps build on each other, so the last join works on the list left by the split.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.desktop.ToolWindows.field;
import static com.jalratro.workbench.desktop.ToolWindows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class ListConverterFrameTest {

  @Test
  void joinsAListAndSplitsALineAtTheSeparator() throws Exception {
    ToolWindows.assumeDisplay();
    ListConverterFrame frame = onEdt(ListConverterFrame::new);
    try {
      JTextArea list = field(frame, "listArea");
      JTextField line = field(frame, "lineField");
      JTextField separator = field(frame, "separatorField");
      String nl = System.getProperty("line.separator");

      // Items are trimmed, blank lines dropped, the default separator ";" goes between items.
      run(() -> {
        list.setText("alpha\n  beta \n\ngamma\n");
        ((JButton) field(frame, "toLineButton")).doClick();
      });
      assertEquals("alpha;beta;gamma", onEdt(line::getText));

      // The separator is literal ("." is no pattern); empty items inside stay, trailing ones go.
      run(() -> {
        separator.setText(".");
        line.setText("x.y..z..");
        ((JButton) field(frame, "toListButton")).doClick();
      });
      // Splitting x.y..z.. at the dot gives x, y, an empty item and z, each followed by a line
      // separator. The two trailing empty items add nothing.
      assertEquals("x" + nl + "y" + nl + nl + "z" + nl, onEdt(list::getText));

      // A blank separator falls back to ";".
      run(() -> {
        // The list from the split is x, y, an empty line and z. Joining it drops the empty line,
        // giving x;y;z, and resets the separator field to ;.
        separator.setText(" ");
        ((JButton) field(frame, "toLineButton")).doClick();
      });
      assertEquals("x;y;z", onEdt(line::getText));
      assertEquals(";", onEdt(separator::getText));
    } finally {
      ToolWindows.dispose(frame);
    }
  }
}
