/*
 * A single shared, undecorated, always-on-top dialog that announces incoming messages in the
 * bottom-right corner of the workbench desktop frame's content pane. post appends each record of
 * the first RecordSet as formatted text, shows a running count in the title, restarts the
 * auto-hide timers and plays a beep. After displayDelay a daemon timer starts a second timer that
 * shrinks the dialog toward its fixed bottom-right corner in 20 ticks over about a second, then
 * hides it. Hovering over the text pauses the hide and leaving restarts it; dragging the title
 * moves the dialog; clicking the text hides it and opens SysMessageFrame.
 */
package com.jalratro.workbench.message.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

public class SysMessageNotificationFrame extends JDialog {

    private JPanel titlePanel;

    private JLabel titleLabel;

    private JLabel closeLabel;

    private JPanel contentPanel;

    private JTextArea messageArea;

    private JScrollPane scrollPane;

    /**
     * Number of records shown since the dialog last appeared; it is reset in post only while the
     * dialog is hidden, and it drives both the separators and the title count.
     */
    private int messageCount = 0;

    /**
     * Screen pointer position and dialog location captured on mouse press; a drag moves the dialog
     * by the pointer's offset from these.
     */
    private Point pressPointer;

    private Point frameStartLocation;

    /**
     * Daemon timer that waits displayDelay before the shrinking starts.
     */
    private Timer fadeTimer;

    /**
     * Volatile because the timer thread assigns it while post and the mouse listeners read and
     * cancel it.
     */
    private volatile Timer shrinkTimer;

    /**
     * Milliseconds the dialog stays at full size before it starts to shrink.
     */
    private long displayDelay = 10 * 1000;

    /**
     * Created on the first getInstance call and reused for every later post.
     */
    private static SysMessageNotificationFrame instance = null;

    /**
     * Supplies the INFO_RECEIVE, INFO_TITLE, INFO_CONTENT and INFO_NOTIFACTION patterns from the
     * Res bundle in this package.
     */
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(SysMessageNotificationFrame.class.getPackage().getName()
                    + ".Res");

    public SysMessageNotificationFrame() {
        super();
        buildLayout();
        pack();
    }

    public static SysMessageNotificationFrame getInstance() {
        if (instance == null)
            instance = new SysMessageNotificationFrame();

        return instance;
    }

    public static void post(RecordSet[] data) {
        SysMessageNotificationFrame frame = SysMessageNotificationFrame
                .getInstance();
        // A hidden dialog is cleared and re-packed, which also undoes any earlier shrinking, and
        // is placed so that its bottom-right corner meets the content pane's. Example: frame x
        // 100, pane x 8, pane width 800, dialog width 300 gives x = 608.
        if (!frame.isVisible()) {
            frame.messageArea.setText("");
            frame.messageCount = 0;
            frame.pack();
            frame
                    .setLocation(
                            Workbench.desktopFrame.getX()
                                    + Workbench.desktopFrame.getContentPane()
                                            .getX()
                                    + Workbench.desktopFrame.getContentPane()
                                            .getWidth() - frame.getWidth(),
                            Workbench.desktopFrame.getY()
                                    + Workbench.desktopFrame.getContentPane()
                                            .getY()
                                    + Workbench.desktopFrame.getContentPane()
                                            .getHeight() - frame.getHeight());
            frame.setVisible(true);
        }

        // Only the first RecordSet is read; any other elements of data are ignored.
        RecordSet recordSet = data[0];

        // New text is appended to what is already shown, so messages pile up while the dialog
        // stays visible.
        StringBuffer sb = new StringBuffer(frame.messageArea.getText());
        String lineSeparator = System.getProperty("line.separator");

        for (int i = 0; i < recordSet.recordCount(); i++) {
            Record rec = recordSet.getRecord(i);
            String title = rec.getField("TITLE").getString();
            String content = rec.getField("CONTENT").getString();

            // Every message except the very first since the dialog appeared gets a separator: a
            // fresh dialog with i = 0 gets none, while a later batch starts with one.
            if (frame.messageCount > 0 || i > 0)
                sb.append(lineSeparator);
            // The header fills INFO_RECEIVE with the sent time, formatted in the default locale's
            // date-time style, and the sender name. Title and content lines are added only when
            // they are non-empty.
            sb.append(MessageFormat.format(resourceBundle
                    .getString("INFO_RECEIVE"), DateFormat
                    .getDateTimeInstance().format(
                            rec.getField("SENT_TIME").getTimestamp()),
                    rec.getField("SNDR_NAME").getString()));
            if (title.length() > 0) {
                sb.append(lineSeparator);
                sb.append(MessageFormat.format(resourceBundle
                        .getString("INFO_TITLE"), title));
            }
            if (content.length() > 0) {
                sb.append(lineSeparator);
                sb.append(MessageFormat.format(resourceBundle
                        .getString("INFO_CONTENT"), content));
            }
        }

        frame.messageArea.setText(sb.toString());
        // Moving the caret to the end scrolls the pane to the newest message.
        frame.messageArea.setCaretPosition(frame.messageArea.getText()
                .length());
        frame.messageCount += recordSet.recordCount();

        // Shows the running total: batches of 3 and then 2 records while the dialog is visible
        // show 5.
        frame.titleLabel
                .setText(MessageFormat.format(resourceBundle
                        .getString("INFO_NOTIFACTION"), new Integer(
                        frame.messageCount)));

        // Each post restarts the countdown, so the latest batch always gets the full displayDelay.
        frame.startFadeOut();

        // play message beep
        InputStream is = ResourceLocater
                .loadStream("com/jalratro/workbench/resources/waves/message.wav");
        // If the sound resource is not found, the beep is skipped.
        if (is != null)
            try {
                Clip clip = AudioSystem.getClip();
                // Closing the clip when playback stops frees its audio line once the sound ends.
                clip.addLineListener(e -> { if (e.getType() == LineEvent.Type.STOP) clip.close(); });
                clip.open(AudioSystem.getAudioInputStream(new BufferedInputStream(is)));
                clip.start();
            } catch (Exception e) {
                // no sound device or unreadable sound: the message is still shown without a beep
            }
    }

    /**
     * Both timers are cancelled first, so only one countdown and one shrink can ever run. A shrink
     * that is stopped partway leaves the dialog at its reduced size.
     */
    private void startFadeOut() {

        if (fadeTimer != null)
            fadeTimer.cancel();
        if (shrinkTimer != null)
            shrinkTimer.cancel();

        // A daemon timer, so a pending countdown does not keep the JVM running.
        fadeTimer = new Timer(true);
        fadeTimer.schedule(new TimerTask() {
            public void run() {
                final java.util.Timer frameTimer = new java.util.Timer();
                // Publishing the shrink timer lets startFadeOut and cancelFadeOut stop it.
                shrinkTimer = frameTimer;
                final long fadeDelay = 1 * 1000;
                final int fadeUnits = 20;

                // Start size is captured once, so every tick removes the same amount. A 400x200
                // dialog loses 20 by 10 pixels every 50 ms (1000 / 20). A dimension under 20
                // pixels gets a step of 0 and does not shrink.
                final int startWidth = getWidth();
                final int startHeight = getHeight();

                final int stepWidth = startWidth / fadeUnits;
                final int stepHeight = startHeight / fadeUnits;
                frameTimer.schedule(new TimerTask() {
                    public void run() {
                        // Resizing and moving are handed to the Swing event dispatch thread rather
                        // than done on the timer thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                int width = getWidth() - stepWidth;
                                int height = getHeight() - stepHeight;
                                // Moving by the same step that is removed keeps the bottom-right
                                // edge fixed. At width 400, 19 ticks leave 20 pixels; the next
                                // tick would give 0, so the dialog hides and the shrink timer
                                // stops.
                                if (width > 0 && height > 0) {
                                    setLocation(getX() + stepWidth, getY()
                                            + stepHeight);
                                    setSize(width, height);
                                } else {
                                    setVisible(false);
                                    frameTimer.cancel();
                                }
                            }
                        });
                    }
                }, fadeDelay / fadeUnits, fadeDelay / fadeUnits);
            }
        }, displayDelay);

    }

    /**
     * Stops both the countdown and any shrink in progress, so the dialog stays up while the
     * pointer is over the text. Nulling the fields keeps later calls from cancelling them again.
     */
    private void cancelFadeOut() {
        if (fadeTimer != null) {
            fadeTimer.cancel();
            fadeTimer = null;
        }
        if (shrinkTimer != null) {
            shrinkTimer.cancel();
            shrinkTimer = null;
        }
    }

    /**
     * Called from the constructor before pack; setUndecorated must run before the dialog becomes
     * displayable.
     */
    private void buildLayout() {
        setAlwaysOnTop(true);
        setUndecorated(true);
        setResizable(false);
        ((JComponent) getContentPane()).setOpaque(false);
        // Without window decorations there is no frame, so a one-pixel matte border outlines the
        // dialog.
        getRootPane().setBorder(
                BorderFactory.createMatteBorder(1, 1, 1, 1,
                        SystemColor.windowBorder));

        getContentPane().setLayout(new BorderLayout());

        titlePanel = new JPanel();
        titlePanel.setLayout(new BorderLayout());
        getContentPane().add(titlePanel, BorderLayout.NORTH);

        titleLabel = new JLabel();
        // The title label is the drag handle: a press records the start points and each drag moves
        // the dialog from them.
        titleLabel.addMouseMotionListener(new TitleLabelMouseMotionListener());
        titleLabel.addMouseListener(new TitleLabelMouseListener());
        titleLabel.setCursor(new Cursor(Cursor.MOVE_CURSOR));
        titlePanel.add(titleLabel, BorderLayout.CENTER);

        closeLabel = new JLabel();
        closeLabel.addMouseListener(new CloseLabelMouseListener());
        closeLabel.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/cancel.png")));
        closeLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        closeLabel.setToolTipText(DataModel.getDefault().getCaption("CLOSE"));
        titlePanel.add(closeLabel, BorderLayout.EAST);

        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        getContentPane().add(contentPanel, BorderLayout.CENTER);

        messageArea = new JTextArea();
        messageArea.addMouseListener(new MsgAreaMouseListener());
        messageArea.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // 10 rows by 40 columns set the text area's preferred size, which pack turns into the
        // dialog size.
        messageArea.setRows(10);
        messageArea.setColumns(40);
        messageArea.setEditable(false);
        messageArea.setLineWrap(true);

        scrollPane = new JScrollPane();
        scrollPane.setViewportView(messageArea);
        scrollPane.setBorder(null);
        contentPanel.add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Uses screen coordinates from MouseInfo, because the label moves with the dialog. Example:
     * start (600,400), press (650,410), pointer now (700,430) gives (650,420).
     */
    private class TitleLabelMouseMotionListener extends MouseMotionAdapter {
        public void mouseDragged(MouseEvent e) {
            Point releasePointer = MouseInfo.getPointerInfo().getLocation();
            setLocation(frameStartLocation.x + releasePointer.x
                    - pressPointer.x, frameStartLocation.y + releasePointer.y
                    - pressPointer.y);
        }
    }

    private class TitleLabelMouseListener extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            pressPointer = MouseInfo.getPointerInfo().getLocation();
            frameStartLocation = getLocation();
        }
    }

    private class CloseLabelMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            setVisible(false);
        }
    }

    /**
     * A click hands the user over to the full message window; entering and exiting pause and
     * restart the auto-hide.
     */
    private class MsgAreaMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            setVisible(false);
            SysMessageFrame.open(null);
        }

        public void mouseEntered(MouseEvent e) {
            cancelFadeOut();
        }

        public void mouseExited(MouseEvent e) {
            startFadeOut();
        }
    }

}
