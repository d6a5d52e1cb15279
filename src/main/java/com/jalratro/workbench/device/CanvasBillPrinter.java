/*
 * Shows print output in a window instead of sending it to a device. doPrint builds a frame with a
 * toolbar (close, save as and a page spinner) and a scrollable panel that draws one page at a
 * time. On each paint, the panel stores its Graphics2D and font in the inherited graphics and
 * defaultFont fields, asks buildPage for the selected page's drawing actions and renders each one
 * as text, a line or an image. The save button writes the contents of the inherited stream to a
 * file the user chooses.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.DataModel;
import com.jalratro.swing.ExtensionFileFilter;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CanvasBillPrinter extends MatrixBillPrinter {
  /*
   * (non-Javadoc)
   *
   * @see com.jalratro.workbench.device.MatrixBillPrinter#doPrint()
   */
  protected void doPrint() {
    final JFrame frame = new JFrame(resources.getString("CANVAS_PRINTER"));

    // Closing the window disposes it, while the toolbar's close button only hides it.
    frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

    // Three quarters of the screen in each direction, for example 1440 by 810 on a 1920 by 1080
    // display.
    frame.setPreferredSize(new Dimension(d.width * 3 / 4, d.height * 3 / 4));
    frame.getContentPane().setLayout(new BorderLayout());

    JToolBar toolBar = new JToolBar(resources.getString("TOOL_BAR"));

    frame.getContentPane().add(toolBar, BorderLayout.NORTH);

    JButton button;

    button = new JButton();
    button.setToolTipText(resources.getString("CLOSE"));
    button.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/close.png")));
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        frame.setVisible(false);
      }
    });
    toolBar.add(button);
    toolBar.addSeparator();
    button = new JButton();
    button.setToolTipText(resources.getString("SAVE_AS"));
    button.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/saveAs.png")));
    button.addActionListener(new ActionListener() {
      // Save to XML file
      public void actionPerformed(ActionEvent e) {
        JFileChooser fileChooser = new JFileChooser();

        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.removeChoosableFileFilter(fileChooser
            .getAcceptAllFileFilter());
        // Only the XML filter is offered, because the accept-all filter was removed just above.
        fileChooser.addChoosableFileFilter(new ExtensionFileFilter(
            new String[] { "XML" }, DataModel.getDefault().getCaption(
                "FFD_XML")));
        if (fileChooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
          String fileName = fileChooser.getSelectedFile().getAbsolutePath();

          // A name with no dot gets .xml added, so report becomes report.xml; a dot anywhere in
          // the absolute path, including in a folder name, keeps the name unchanged.
          if (fileName.indexOf('.') < 0)
            fileName = new StringBuilder(String.valueOf(fileName)).append(".xml").toString();

          try {
            OutputStream os = new FileOutputStream(fileName);

            // The inherited stream is reset first, so every save writes it from its mark; the
            // buffer is then sized by available and filled with a single read.
            stream.reset();

            byte[] buf = new byte[stream.available()];

            stream.read(buf);
            os.write(buf);
            os.close();
          } catch (Exception e1) {
            // Any failure, such as a file that cannot be created, is shown in an error dialog over
            // the frame.
            JOptionPane.showMessageDialog(
                frame,
                e1.getMessage(),
                frame.getTitle(),
                javax.swing.JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });
    toolBar.add(button);
    toolBar.addSeparator();

    final JSpinner spinner = new JSpinner();
    SpinnerNumberModel snm = new SpinnerNumberModel();

    // The spinner holds the 1-based page number, from 1 to the number of entries in pageList.
    snm.setMinimum(new Integer(1));
    snm.setMaximum(new Integer(pageList.size()));
    spinner.setModel(snm);
    spinner.setValue(1);
    ((JSpinner.NumberEditor) spinner.getEditor()).getTextField().setColumns(3);
    toolBar.add(spinner);
    toolBar.add(new JPanel(new BorderLayout()));

    JScrollPane scrollPane = new JScrollPane();

    frame.getContentPane().add(scrollPane, BorderLayout.CENTER);

    // Each repaint rebuilds the current page from buildPage, and the graphics and defaultFont
    // fields are assigned before buildPage runs.
    final JPanel panel = new JPanel() {
      public void paint(Graphics g) {
        super.paint(g);
        Graphics2D g2 = (Graphics2D) g;

        graphics = g2;
        defaultFont = g2.getFont();

        // Current page
        int currentPage = ((Integer) (spinner.getValue())).intValue() - 1;

        // Each action is a map whose type key chooses the drawing: text reads text, text.x, text.y
        // and an optional font; line reads x, y, x2, y2 and a Float lineWidth; image reads data,
        // x, y, width and height; any other type is skipped.
        ArrayList actionList = buildPage(currentPage);

        for (int i = 0; i < actionList.size(); i++) {
          HashMap action = (HashMap) actionList.get(i);
          String actionType = (String) action.get("type");

          if (actionType.equals("text")) {
            Font font = (Font) action.get("font");

            // A text action without a font uses the font the panel's Graphics started with.
            if (font == null)
              font = defaultFont;
            g2.setFont(font);
            g2.drawString(
                (String) action.get("text"),
                ((Integer) action.get("text.x")).intValue(),
                ((Integer) action.get("text.y")).intValue());
          } else if (actionType.equals("line")) {
            // The stroke stays on the Graphics for the actions that follow in the same paint.
            g2.setStroke(new BasicStroke(
                ((Float) action.get("lineWidth")).floatValue()));
            g2.drawLine(
                (Integer) action.get("x"),
                (Integer) action.get("y"),
                (Integer) action.get("x2"),
                (Integer) action.get("y2"));
          } else if (actionType.equals("image")) {
            try {
              ByteArrayInputStream bais = new ByteArrayInputStream(
                  (byte[]) action.get("data"));

              // The image bytes are decoded again on every paint, and an IOException skips only
              // that image.
              Image image = ImageIO.read(bais);

              g2.drawImage(
                  image,
                  ((Integer) action.get("x")).intValue(),
                  ((Integer) action.get("y")).intValue(),
                  ((Integer) action.get("width")).intValue(),
                  ((Integer) action.get("height")).intValue(),
                  null);
            } catch (IOException e) {
              ;
            }
          }
        }
      }
    };

    panel.setBackground(Color.WHITE);
    panel.setBorder(new BevelBorder(BevelBorder.LOWERED));
    // The panel takes the inherited page size, so the scroll pane can scroll across a whole page.
    panel.setPreferredSize(new Dimension(pageWidth, pageHeight));
    scrollPane.setViewportView(panel);
    // Changing the page only triggers a repaint; paint then reads the new spinner value.
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        panel.repaint();
      }
    });
    // pack applies the preferred size set above, and the frame then opens centred on the screen.
    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }

  // Resources

  private static ResourceBundle resources = ResourceBundle
      .getBundle(new StringBuilder(String.valueOf(CanvasBillPrinter.class
          .getName())).append("Res").toString());
}
