/*
 * Shows system bulletins in a borderless, maximized internal frame that refreshes its data on a
 * timer and scrolls through it line by line. On first open, a background worker checks permission,
 * and its hook runs applyConfig, which reads a "key=value;..." system parameter for fonts,
 * colours, fields and periods and then starts the refresh timer. Each RefreshTask fetches the
 * bulletin list remotely, swaps in the new records and calls recalculateLayout, which wraps every
 * record's text into the shared lines list and lineRanges map. ScrollTask then moves
 * selectedRecord and scrollOffset forward, and DisplayPanel paints from that position, wrapping
 * round to the first record.
 */
package com.jalratro.workbench.bulletin.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.bulletin.intf.SysBulletinReceiver;
import com.jalratro.workbench.clientutil.ColorUtilities;
import com.jalratro.workbench.clientutil.FontUtilities;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.plaf.basic.BasicInternalFrameUI;

public class SysBulletinReceiverScreenFrame extends FunctionFrame {
  //  Fields
  private boolean accessible = true;

  /**
   * Cleared by the load hook, so later internalFrameOpened events do not start the permission and
   * config load again.
   */
  private boolean pendingLoad = true;

  /**
   * Both timers are cancelled and set to null when the frame closes; a null scrollTimer is what
   * tells the resize listener and the refresh hook that no scrolling is running.
   */
  private Timer refreshTimer = null;
  private Timer scrollTimer = null;

  private VisibleWireWorker worker = new VisibleWireWorker();
  private RecordSet records = new RecordSet();

  /**
   * Holds one title per record while TITLE is among the displayed fields, and is null otherwise;
   * paint and scroll code use "titles != null" to decide whether each record has an extra title
   * row.
   */
  private ArrayList<String> titles = null;
  private ArrayList<String> lines = new ArrayList<String>();
  /**
   * Maps a record index to {first, last} indexes into lines; a record with no text lines gets last
   * = first - 1.
   */
  private HashMap<Integer, Integer[]> lineRanges = new HashMap<Integer, Integer[]>();
  /**
   * Total pixel height of all titles, lines and record gaps, compared against the panel height to
   * decide whether scrolling is needed.
   */
  private int contentHeight = 0;
  /**
   * Index of the record painted at the top, or -1 when there are no records; scrollOffset is the
   * row within that record, where row 0 is the title when titles are shown.
   */
  private int selectedRecord = -1;
  private int scrollOffset = 0;

  /**
   * Sent with every list request; it holds a "filter" entry only when UNREAD_ONLY is enabled in
   * the configuration.
   */
  private HashMap<String, Object> params = new HashMap<String, Object>();

  //  Configurations
  private boolean showTitle = false;
  private boolean unreadOnly = false;
  private Font titleFont = new Font(null, Font.BOLD, 20);
  private Color titleFg = SystemColor.green;
  private Color titleBg = SystemColor.black;
  private Font contentFont = new Font(null, Font.PLAIN, 20);
  private Color contentFg = Color.white;
  private Color contentBg = Color.black;
  /**
   * Refresh and scroll periods in milliseconds; configured values are raised to at least 10000 and
   * 500.
   */
  private int refreshPeriod = 20000;
  private int scrollPeriod = 2000;
  /**
   * Names of the record fields to display (TITLE, CONTENT, DETAIL); they are compared
   * case-insensitively but without trimming.
   */
  private String[] fields = null;

  /**
   * Font metrics cached by applyConfig so that paint does not need to measure them again.
   */
  private int titleHeight;
  private int titleDescent;
  private int contentLineHeight;
  private int contentDescent;
  private int titleGap = 5;
  private int recordGap = 5;

  //  Components
  private DisplayPanel displayPanel;
  private JPopupMenu popupMenu;
  private JMenuItem maximizeItem;
  private JMenuItem closeItem;

  private MaximizeAction maximizeAction = new MaximizeAction();
  private ExitAction exitAction = new ExitAction();

  /**
   * Builds the frame and registers listeners for resize, open, closing and closed; data loading
   * starts only when the frame is first opened.
   */
  public SysBulletinReceiverScreenFrame() {
    setBounds(0, 0, 800, 600);

    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Asks for a panel half the screen size in each dimension, then lets pack size the frame
    // around it.
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    d.width /= 2;
    d.height /= 2;
    displayPanel.setPreferredSize(d);
    pack();

    // A resize changes the wrap width, so the layout is rebuilt; if the content no longer fits,
    // scrolling starts unless it is already running.
    displayPanel.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        recalculateLayout();

        if (contentHeight <= displayPanel.getHeight()) {
          displayPanel.repaint();
        } else {
          if (scrollTimer == null) {
            scrollTimer = new Timer();
            scrollTimer.schedule(new ScrollTask(), 100, scrollPeriod);
          }
        }
      }
    });

    this.addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameOpened(InternalFrameEvent e) {
        // Only the first open triggers the permission check and configuration; pendingLoad is
        // cleared in the hook.
        if (!pendingLoad) {
          return;
        }

        // fetchData runs before loadPermission on the worker thread, and its result is passed to
        // the hook and on to applyConfig.
        worker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            Object result = fetchData();
            loadPermission();

            return result;
          }
        });

        // Each of the hook, corrector and resumer clears all three callbacks, so a later
        // RefreshTask run on the same worker starts without leftover open-time handlers.
        worker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);
            pendingLoad = false;

            boolean noException = true;

            try {
              applyConfig(result);
            } catch (Throwable t) {
              // catch all exceptions
              noException = false;

              JOptionPane.showMessageDialog(SysBulletinReceiverScreenFrame.this,
                                            com.jalratro.econnect.util.ExceptionFormat.format(t),
                                            SysBulletinReceiverScreenFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
            }

            // The frame stays open only when the user has the permission and applyConfig did not
            // throw; otherwise a closing event is fired.
            if (accessible && noException) {
              return;
            }

            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });

        // A failure in the worker closes the frame without showing any content.
        worker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable t) {
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);

            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });

        // The resumer path also closes the frame, just as the corrector path does.
        worker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);

            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });

        worker.start();
      }

      // Closing stops any running remote call on the worker before disposing; the timers are
      // stopped later, in internalFrameClosed.
      public void internalFrameClosing(InternalFrameEvent e) {
        if (e.getSource() == null) {
          return;
        }

        worker.interrupt();
        dispose();
      }

      // Cancelling the timers here stops further refresh and scroll tasks from touching the
      // disposed frame.
      public void internalFrameClosed(InternalFrameEvent e) {
        if (scrollTimer != null) {
          scrollTimer.cancel();
          scrollTimer = null;
        }

        if (refreshTimer != null) {
          refreshTimer.cancel();
          refreshTimer = null;
        }
      }
    });
  }

  /**
   * Sets up the display panel and its context menu, whose two items maximize or close the frame;
   * captions come from DataModel message patterns filled with the WINDOW caption.
   */
  private void initComponents() throws Exception {
    setResizable(true);
    setIconifiable(true);
    setMaximizable(true);
    setClosable(true);

    getContentPane().setLayout(new BorderLayout());

    displayPanel = new DisplayPanel();
    getContentPane().add(displayPanel, BorderLayout.CENTER);

    popupMenu = new JPopupMenu();
    // The menu is attached before its items are added; the listener keeps a reference to the same
    // menu, so items added afterwards still appear.
    attachPopupMenu(displayPanel, popupMenu);

    maximizeItem = new JMenuItem();
    maximizeItem.setAction(maximizeAction);
    maximizeItem.setText(MessageFormat.format(DataModel.getDefault().
                                              getCaption("MAXIMIZE_OBJECT"),
                                              DataModel.getDefault().getCaption("WINDOW")));
    popupMenu.add(maximizeItem);

    closeItem = new JMenuItem();
    closeItem.setAction(exitAction);
    closeItem.setText(MessageFormat.format(DataModel.getDefault().
                                           getCaption("CLOSE_OBJECT"),
                                           DataModel.getDefault().getCaption("WINDOW")));
    popupMenu.add(closeItem);
  }

  /**
   * Fills the OBJECT_RECEIVED caption pattern with the SYS_BLTN caption.
   */
  private void updateTitle() {
    setTitle(MessageFormat.format(DataModel.getDefault().
                                  getCaption("OBJECT_RECEIVED"), DataModel.getDefault().getCaption("SYS_BLTN")));
  }

  /**
   * Runs on the worker thread; only the boolean result is kept, and the error holder is not read.
   */
  private void loadPermission() throws Exception {
    VariantHolder error = new VariantHolder();
    accessible = SysUserPaHelper.validate(null, "SYS_BULLETIN_RECEIVER_SCREEN",
                                          Global.UNKNOWN_ID, error);
  }

  /**
   * Returns null, so the load hook hands null to applyConfig, which does not use its argument.
   */
  private Object fetchData() throws Exception {
    return null;
  }

  /**
   * Runs once, in the load hook, and must finish before any painting because it sets the fields
   * and the cached metrics; it ends by starting the refresh timer.
   */
  private void applyConfig(Object data) {
    updateTitle();

    String config = SysParameterHelper.getValue("UI_BULLETIN_RECEIVER_SCREEN");

    // An empty parameter keeps every default; otherwise pairs are split on ";" and then "=", for
    // example "VSBL_TTL=Y;REFR_PERD=5000" sets showTitle and raises 5000 to 10000.
    if (config.length() > 0) {
      String[] keyValuePairs = config.split(";");

      for (String keyValuePair : keyValuePairs) {
        String[] segs = keyValuePair.split("=");

        // Pairs without "=" or with an empty key or value are skipped; text after a second "=" is
        // dropped.
        if (segs.length < 2) {
          continue;
        }

        String key = segs[0].trim();
        String value = segs[1].trim();

        if (key.length() == 0 || value.length() == 0) {
          continue;
        }

        if (key.equalsIgnoreCase("VSBL_TTL")) {
          showTitle = BoolStr.getBoolean(value);
        } else if (key.equalsIgnoreCase("UNREAD_ONLY")) {
          unreadOnly = BoolStr.getBoolean(value);

          if (unreadOnly) {
            ConditionTree filter = new ConditionTree();
            // Restricts the list request to records whose READ_MARK equals "F".
            ConditionLeafNode root = new ConditionLeafNode("READ_MARK", 22, "=");
            root.setString("F");
            filter.setRoot(root);
            params.put("filter", filter);
          }
        } else if (key.equalsIgnoreCase("FIELDS")) {
          // Entries are not trimmed, so "TITLE, CONTENT" would leave " CONTENT" unmatched in
          // recalculateLayout.
          fields = value.split(",");
        } else if (key.equalsIgnoreCase("TTL_FONT")) {
          titleFont = FontUtilities.getFont(value, titleFont);
        } else if (key.equalsIgnoreCase("TTL_FG")) {
          titleFg = ColorUtilities.getColor(value);
        } else if (key.equalsIgnoreCase("TTL_BG")) {
          titleBg = ColorUtilities.getColor(value);
        } else if (key.equalsIgnoreCase("CNT_FONT")) {
          contentFont = FontUtilities.getFont(value, contentFont);
        } else if (key.equalsIgnoreCase("CNT_FG")) {
          contentFg = ColorUtilities.getColor(value);
        } else if (key.equalsIgnoreCase("CNT_BG")) {
          contentBg = ColorUtilities.getColor(value);
        } else if (key.equalsIgnoreCase("REFR_PERD")) {
          try {
            // An unparsable number keeps the current period; a parsed value below the minimum is
            // raised to it.
            refreshPeriod = Math.max(Integer.parseInt(value), 10000);
          } catch (NumberFormatException e) {
            // keep previous value
          }
        } else if (key.equalsIgnoreCase("SCRL_PERD")) {
          try {
            scrollPeriod = Math.max(Integer.parseInt(value), 500);
          } catch (NumberFormatException e) {
            // keep previous value
          }
        }
      }
    }

    // With no FIELDS entry, all three text fields are shown.
    if (fields == null) {
      fields = new String[] {"TITLE", "CONTENT", "DETAIL"};
    }

    titleHeight = getFontMetrics(titleFont).getHeight();
    titleDescent = getFontMetrics(titleFont).getDescent();
    contentLineHeight = getFontMetrics(contentFont).getHeight();
    contentDescent = getFontMetrics(contentFont).getDescent();

    // With titles hidden, removing the north pane removes the internal frame's title bar, leaving
    // only the display area.
    if (!showTitle) {
      ( (javax.swing.plaf.basic.BasicInternalFrameUI) getUI()).setNorthPane(null);
    }

    try {
      setMaximum(true);
    } catch (PropertyVetoException e) {
      e.printStackTrace();
    }

    // The first refresh runs 100 ms after configuration, and later ones run every refreshPeriod
    // milliseconds.
    refreshTimer = new Timer();
    refreshTimer.schedule(new RefreshTask(), 100, refreshPeriod);
  }

  /**
   * Appends the wrapped lines of text to out and returns how many were added; empty text adds
   * none, but an empty line inside the text adds one "" entry.
   */
  private int wrapText(String text, Font font, int width, ArrayList<String> out) {
    if (text.length() == 0) {
      return 0;
    }

    int count = 0;

    // All three line-break styles are turned into "\n" first, so each hard line is wrapped on its
    // own.
    String[] lines = text.replaceAll("\n\r", "\n").
        replaceAll("\r\n", "\n").replaceAll("\r", "\n").split("\n");
    for (String line : lines) {
      if (line.length() == 0) {
        out.add("");
        ++count;
        continue;
      }

      int estimateCount = (int) Math.round( (double) getFontMetrics(font).
                                           stringWidth(line) / width);

      if (estimateCount == 0) {
        estimateCount = 1;
      }

      int estimateLen = line.length() / estimateCount;

      for (int p0 = 0; p0 < line.length(); ++count) {
        int p = p0 + estimateLen;

        if (p > line.length()) {
          p = line.length();
        }

        // The cut point is moved right while the piece is narrower than the width, then left while
        // it is wider, ending at the longest piece that fits.
        while (getFontMetrics(font).stringWidth(line.substring(p0, p)) -
               width < 0 && p < line.length()) {
          ++p;
        }

        while (getFontMetrics(font).stringWidth(line.substring(p0, p)) -
               width > 0 && p > p0) {
          --p;
        }

        // A single character wider than the panel still becomes a line of its own, so the loop
        // always advances.
        if (p == p0) {
          ++p;
        }

        out.add(line.substring(p0, p));
        p0 = p;
      }
    }

    return count;
  }

  /**
   * Rebuilds titles, lines, lineRanges and contentHeight from records, using the current panel
   * width. It must run again after the records or the size change, before paint or ScrollTask read
   * these structures.
   */
  private void recalculateLayout() {
    boolean bTitle = false;
    boolean bContentText = false;
    boolean bDetailText = false;

    if (fields != null) {
      for (String field : fields) {
        bTitle = bTitle || field.equalsIgnoreCase("TITLE");
        bContentText = bContentText || field.equalsIgnoreCase("CONTENT");
        bDetailText = bDetailText || field.equalsIgnoreCase("DETAIL");
      }
    }

    // Splits fields of each record to lines and make a list
    if (bTitle) {
      // titles is kept as a list only when TITLE is displayed, which sets the extra title row used
      // in paint and ScrollTask.
      if (titles == null) {
        titles = new ArrayList<String>();
      } else {
        titles.clear();
      }
    } else {
      titles = null;
    }

    lines.clear();
    lineRanges.clear();

    // With no records, the structures stay empty and the height is zero, so paint draws only the
    // background.
    if (records == null || records.recordCount() == 0) {
      contentHeight = 0;
      return;
    }

    int index = 0;
    int lineCount = 0;

    // The full panel width is the wrap width, because paint draws each line at x = 0.
    int width = displayPanel.getWidth();

    if (width < 0) {
      width = 1;
    }

    for (int recordIndex = 0; recordIndex < records.recordCount();
                   ++recordIndex) {
      Record record = records.getRecord(recordIndex);

      String title = record.getField("TITLE").getString();
      String contentText = record.getField("CONTENT").getString();
      String detailText = record.getField("DETAIL").getString();

      if (bTitle) {
        titles.add(title);
      }

      // Index of the last line of this record
      lineCount = index - 1;

      // lineCount starts at index - 1 and is the index of this record's last line. For example,
      // two content lines and one detail line from index 0 give range {0, 2}, and the next record
      // starts at 3.
      if (bContentText) {
        lineCount += wrapText(contentText, contentFont, width, lines);
      }

      if (bDetailText) {
        lineCount += wrapText(detailText, contentFont, width, lines);
      }

      lineRanges.put(recordIndex,
                     new Integer[] {Integer.valueOf(index),
                     Integer.valueOf(lineCount)});
      index = lineCount + 1;
    }

    // Example: 2 records with titles, 5 lines, a 24 px title, a 24 px line and gaps of 5 give
    // (24+5)*2 + 24*5 + 5*2 = 188 px.
    contentHeight = 0;

    if (titles != null) {
      contentHeight += (getFontMetrics(titleFont).getHeight() + titleGap) *
          titles.size();
    }

    contentHeight += getFontMetrics(contentFont).getHeight() * lines.size() +
        recordGap * lineRanges.size();
  }

  /**
   * Checks for a popup trigger on both press and release because platforms differ in which mouse
   * event is the trigger.
   */
  private void attachPopupMenu(Component c, final JPopupMenu popupMenu) {
    c.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
          showPopup(e);
        }
      }

      public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
          showPopup(e);
        }
      }

      private void showPopup(MouseEvent e) {
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
      }
    });
  }

  //  Inner Classes
  private class MaximizeAction extends AbstractAction {
    /**
     * isMaximum is the inherited JInternalFrame flag, so the item does nothing when the frame is
     * already maximized.
     */
    public void actionPerformed(ActionEvent e) {
      if (!isMaximum) {
        try {
          setMaximum(true);
        } catch (PropertyVetoException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  private class ExitAction extends AbstractAction {
    /**
     * Goes through the same closing listener as the frame's close button, which interrupts the
     * worker and disposes the frame.
     */
    public void actionPerformed(ActionEvent e) {
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class DisplayPanel extends JPanel {
    /**
     * Paints at most every record once, starting at row scrollOffset of selectedRecord. Rows
     * follow top to bottom and wrap round to record 0, stopping at the bottom edge or on returning
     * to the start.
     */
    public void paint(Graphics g) {
      Dimension d = getSize();
      g.setColor(contentBg);
      g.fillRect(0, 0, d.width, d.height);

      // Stops after clearing the background while selectedRecord points past the current layout.
      if (selectedRecord >= lineRanges.size()) {
        return;
      }

      int yCorr = 0;
      int record = selectedRecord;
      int startLine = scrollOffset;

      for (int i = 0; i < lineRanges.size(); ++i) {
        // The title is drawn only for the row-0 position, so a record entered partway through its
        // rows starts without its title.
        if (startLine == 0) {
          if (titles != null) {
            if (yCorr + titleHeight > d.height) {
              // Clipped by bottom edge
              return;
            }

            g.setColor(titleBg);
            g.fillRect(0, yCorr, d.width, titleHeight);

            g.setColor(titleFg);
            g.setFont(titleFont);

            String title = titles.get(record);
            int w = getFontMetrics(titleFont).stringWidth(title);
            // The title is centred, or left-aligned when it is wider than the panel.
            int x = (d.width - w) / 2;

            if (x < 0) {
              x = 0; // left align
            }

            g.drawString(title, x, yCorr + titleHeight - titleDescent);

            // Moving startLine past the title row makes the line loop below start at the first
            // text row.
            ++startLine;
            yCorr += titleHeight + titleGap;
          }
        }

        Integer[] range = lineRanges.get(record);
        int maxLine = range[1].intValue() - range[0].intValue() +
            (titles != null ? 1 : 0);

        for (int j = startLine; j <= maxLine; ++j, yCorr += contentLineHeight) {
          if (yCorr + contentLineHeight > d.height) {
            // Clipped by bottom edge
            return;
          }

          g.setColor(contentFg);
          g.setFont(contentFont);
          g.drawString(lines.get(range[0].intValue() + j -
                                 (titles != null ? 1 : 0)),
                       0,
                       yCorr + contentLineHeight - contentDescent);
        }

        yCorr += recordGap;

        if (yCorr > d.height) {
          // Clipped by bottom edge
          return;
        }

        // Every record after the first is drawn from its first row.
        startLine = 0;
        ++record;

        if (record >= lineRanges.size()) {
          record = 0;
        }

        // For loop guard
        if (record == selectedRecord) {
          // Returning when the start record comes round again keeps a short list from being drawn
          // twice.
          return;
        }
      }
    }
  }

  /**
   * Runs on the timer thread and skips a tick while the worker is still busy, so a slow request is
   * never overlapped by another one.
   */
  private class RefreshTask extends TimerTask {

    public void run() {
      if (!worker.isIdle()) {
        return;
      }

      class ListWorker implements WireWorker.Worker {
        public Object work() throws Throwable {
          VariantHolder data = new VariantHolder();

          data.value = new TransientRecordSet();

          VariantHolder error = new VariantHolder();

          // Each request makes a new stub on the default consumer's session; a false result
          // becomes a RemoteException carrying the returned error text.
          if (!( (SysBulletinReceiver)new RMIProxy(Consumer.getDefaultConsumer()
                                             .getSession()).
                newStub(SysBulletinReceiver.class)).
              list(params, data, error)) {
            throw new RemoteException( (String) error.value);
          }

          return data.value;
        }
      }

      worker.setWorker(new ListWorker());

      class ListHook implements WireWorker.Hook {
        public void hook(Object result) {
          worker.setHook(null);

          // Scrolling stops before the records are swapped, so ScrollTask never reads a layout
          // that is being rebuilt.
          if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
          }

          // Remembers the displayed record by its UNIT_ID and BLTN_ID so the view can stay on it
          // after a reload.
          BigDecimal lastUnitId = null;
          BigDecimal lastBulletinId = null;

          if (records != null && records.recordCount() > 0 &&
              selectedRecord >= 0 && selectedRecord < records.recordCount()) {
            lastUnitId = records.getRecord(selectedRecord).getField("UNIT_ID").
                getNumber();
            lastBulletinId = records.getRecord(selectedRecord).getField(
                "BLTN_ID").
                getNumber();
          }

          records = (RecordSet) result;

          recalculateLayout();

          // If the record is still present, the view stays on it and scrollOffset is clamped to
          // its new last row; if not, the view goes back to the first record.
          if (lastUnitId != null && lastBulletinId != null) {
            selectedRecord = records.locate(0, new String[] {"UNIT_ID", "BLTN_ID"},
                                            new Object[] {lastUnitId,
                                            lastBulletinId}, 0);

            if (selectedRecord < 0) {
              selectedRecord = records.recordCount() > 0 ? 0 : -1;
              scrollOffset = 0;
            } else {
              Integer[] range = lineRanges.get(selectedRecord);
              int maxLine = range[1].intValue() - range[0].intValue() +
                  (titles != null ? 1 : 0);

              if (scrollOffset > maxLine) {
                scrollOffset = maxLine;
              }
            }
          } else {
            selectedRecord = records.recordCount() > 0 ? 0 : -1;
            scrollOffset = 0;
          }

          // Scrolling restarts only when the new content is taller than the panel; otherwise a
          // single repaint shows everything.
          if (contentHeight <= displayPanel.getHeight()) {
            displayPanel.repaint();
          } else {
            scrollTimer = new Timer();
            scrollTimer.schedule(new ScrollTask(), 100, scrollPeriod);
          }
        }
      }

      worker.setHook(new ListHook());
      worker.start();
    }
  }

  /**
   * Moves the view forward by one row each period, moving to the next record after its last row
   * and from the last record back to the first.
   */
  private class ScrollTask extends TimerTask {
    public void run() {
      // The timer thread only schedules the work; the state changes and repaint happen on the
      // Swing event thread.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (selectedRecord >= lineRanges.size()) {
            return;
          }

          // maxLine is worked out the same way as in paint, so scrollOffset stays within the rows
          // that paint can draw.
          Integer[] range = lineRanges.get(selectedRecord);
          int maxLine = range[1].intValue() - range[0].intValue() +
              (titles != null ? 1 : 0);

          ++scrollOffset;

          if (scrollOffset > maxLine) {
            ++selectedRecord;
            scrollOffset = 0;

            if (selectedRecord >= lineRanges.size()) {
              selectedRecord = lineRanges.size() > 0 ? 0 : -1;
            }
          }

          displayPanel.repaint();

          // When the content fits again and the view is back at row 0 of the first record, the
          // timer is stopped; until then scrolling goes on, so a view that was scrolled part way
          // returns to the top.
          if (contentHeight <= displayPanel.getHeight() &&
              selectedRecord <= 0 && scrollOffset == 0) {
            // The very first record is displayed. Scrolling is completed
            if (scrollTimer != null) {
              scrollTimer.cancel();
              scrollTimer = null;
            }
          }
        }
      });
    }
  }

}
