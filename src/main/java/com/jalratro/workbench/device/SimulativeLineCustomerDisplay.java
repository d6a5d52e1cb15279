/*
 * Shows customer-display text in a small Swing window instead of on real hardware, as one or two
 * bracketed rows. The window is built lazily on the first displayRow call, using the inherited
 * rows and charactersPerRow settings. It is placed in the bottom-right corner of the screen. Later
 * calls only make it visible again if needed and replace the text of one row. The window and its
 * labels are static, so all instances share one window.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.util.StringUtilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class SimulativeLineCustomerDisplay extends LineCustomerDisplay {
    /**
     * The bundle name is this class's fully qualified name followed by "Res"; it supplies the
     * window title.
     */
    private static ResourceBundle resources =
        ResourceBundle.getBundle(SimulativeLineCustomerDisplay.class.getName()
            + "Res");
    /**
     * Shared by every instance; null means the window still has to be built, which happens inside
     * displayRow.
     */
    private static JFrame frame = null;
    private static JLabel row1Label;
    private static JLabel row2Label;

    @Override
    protected void displayRow(int row, String string) {
        // Building happens only once, so rows and charactersPerRow are read from whichever
        // instance displays first.
        if (frame == null) {
            frame = new JFrame();

            frame.setTitle(resources.getString("CUSTOMER_DISPLAYER"));
            frame.setResizable(false);
            frame.setAlwaysOnTop(true);

            GridBagLayout gridBagLayout = new GridBagLayout();

            frame.getContentPane().setLayout(gridBagLayout);
            // Each row is a three-column grid line: "[" in column 0, the text label in column 1
            // and "]" in column 2.
            frame.getContentPane().add(new JLabel("["), new GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0,
                        0));

            row1Label = new JLabel();

            // Filling the label with charactersPerRow spaces makes pack() size the window for a
            // full row, for example 20 spaces for a 20-character display.
            row1Label.setText(StringUtilities.stringOfChar(' ',
                charactersPerRow));
            frame.getContentPane().add(row1Label, new GridBagConstraints(1, 0,
                1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0,
                        0));
            frame.getContentPane()
                .add(new JLabel("]"), new GridBagConstraints(2, 0, 1, 1, 1.0,
                    0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5),
                            0, 0));

            // A second grid line is added only for multi-row displays; otherwise row2Label is
            // never created.
            if (rows > 1) {
                frame.getContentPane().add(new JLabel("["),
                    new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5,
                                0), 0, 0));

                row2Label = new JLabel();

                row2Label.setText(StringUtilities.stringOfChar(' ',
                    charactersPerRow));
                frame.getContentPane().add(row2Label,
                    new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5,
                                0), 0, 0));
                frame.getContentPane().add(new JLabel("]"),
                    new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5,
                                5), 0, 0));
            }
            // Packing must run before the location is computed, because the position is derived
            // from the packed size.
            frame.pack();

            frame.addWindowStateListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent windowEvent) {
                    frame = null;
                }
            });

            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

            Dimension screenSize =
                Toolkit.getDefaultToolkit().getScreenSize();
            Dimension frameSize = frame.getSize();

            // Anchors the window to the bottom-right corner: a 1920x1080 screen and a 300x60
            // window give the location (1620, 1020).
            frame.setLocation(screenSize.width - frameSize.width,
                    screenSize.height - frameSize.height);
        }

        // This also shows the window on the first call, right after it is built.
        if (!frame.isVisible()) {
            frame.setVisible(true);
        }

        (row == 1 ? row2Label : row1Label).setText(string);
    }
}
