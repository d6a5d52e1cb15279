/*
 * A small HTML viewer window in which every way of choosing a page ends up clicking the refresh
 * button. Pressing Enter in the editable URL combo box, selecting a combo entry, or activating a
 * link in the page all do this. The button's listener normalizes the URL with URLParser, loads it
 * into a read-only JEditorPane and appends it to the combo's history. That history exists only as
 * the combo box model. It is read from a properties file when the window opens and written back
 * when it closes, under the keys url0, url1 and so on.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.util.URLParser;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class TinyBrowserFrame extends JFrame {
    private static final long serialVersionUID = 1L;

    private JScrollPane scrollPane;
    private JButton refreshButton;
    private JComboBox urlComboBox;
    private JLabel urlLabel;
    private JEditorPane editorPane;
    private JPanel navigatorPanel;
    
    /**
     * Maximum number of URLs kept in the combo history; once the list holds this many, the oldest
     * entries at index 0 are dropped before a new URL is appended.
     */
    private static final int HISTORY_LIMIT = 25;
    
    /**
     * Loaded once, from the Res bundle in this class's own package; a missing bundle makes
     * getBundle throw, so class initialization fails.
     */
    private static ResourceBundle resources = ResourceBundle.getBundle(
            TinyBrowserFrame.class.getPackage().getName() + ".Res");
    
    public TinyBrowserFrame() {
        super();
        setBounds(0, 0, 800, 600);
        // JFrame passes windowClosing to its listeners before it exits, so ThisWindowListener
        // still saves the history.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        initComponents();
        // Enter typed in the combo's text editor becomes a refresh click, so a typed URL loads by
        // the same path as a selected one.
        urlComboBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n') refreshButton.doClick();
            }
        });
        
        HelpManager.getDefault().registerHelpKey(this.getContentPane(), getClass().getName());
        
        // The window is centred at 800x600 first, so it has a sensible place if it is later
        // restored from the maximized state.
        setLocationRelativeTo(null);
        setExtendedState(JFrame.MAXIMIZED_BOTH);
    }
    
    private void initComponents() {
        this.setTitle(resources.getString("TINY_BROWSER"));
        addWindowListener(new ThisWindowListener());
        navigatorPanel = new JPanel();
        navigatorPanel.setBorder(new TitledBorder(null, resources.getString("NAVIGATOR"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout gbl_navigatorPanel = new GridBagLayout();
        // Columns 0 and 4 are 5-pixel side margins around label, combo and button; row 1 is a
        // 5-pixel gap below them.
        gbl_navigatorPanel.columnWidths = new int[]{5, 0, 0, 0, 5};
        gbl_navigatorPanel.rowHeights = new int[]{0, 5};
        navigatorPanel.setLayout(gbl_navigatorPanel);
        getContentPane().add(navigatorPanel, BorderLayout.NORTH);
        urlLabel = new JLabel();
        urlLabel.setText(resources.getString("URL") + 
                DataModel.getDefault().promptSymbol);
        navigatorPanel.add(urlLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        urlComboBox = new JComboBox();
        urlComboBox.addItemListener(new UrlComboItemListener());
        urlComboBox.setEditable(true);
        // weightx 1.0 gives all extra width to the combo, while the label and button keep their
        // preferred widths.
        navigatorPanel.add(urlComboBox, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        refreshButton = new JButton();
        refreshButton.addActionListener(new RefreshButtonActionListener());
        refreshButton.setMargin(new Insets(0, 0, 0, 0));
        refreshButton.setIcon(new ImageIcon(
                getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/refresh.png")));
        navigatorPanel.add(refreshButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        scrollPane = new JScrollPane();
        getContentPane().add(scrollPane);
        editorPane = new JEditorPane();
        editorPane.addHyperlinkListener(new ContentPaneHyperlinkListener());
        scrollPane.setViewportView(editorPane);
        editorPane.setEditable(false);
    }
    
    private class RefreshButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // A null or blank selection returns before anything is loaded or recorded.
            String url = "";
            if (urlComboBox.getSelectedItem() != null)
                url = urlComboBox.getSelectedItem().toString().trim();
            if (url.length() == 0) return;
            url = URLParser.parse(url);
            try {
                // setPage throws when the page can't be loaded, which skips the history update
                // below, so only URLs that loaded are remembered.
                editorPane.setPage(url);
                boolean historic = false;
                // Matching is exact string equality on the normalized form, so a URL already in
                // the list is not added again or moved.
                for (int i = 0; i < urlComboBox.getItemCount(); i++)
                    if (urlComboBox.getItemAt(i).toString().equals(url)) {
                        historic = true;
                        break;
                    }
                if (!historic) {
                    // With 25 entries, index 0 is removed, leaving 24, and the new URL is appended
                    // at the end, restoring 25.
                    while (urlComboBox.getItemCount() >= HISTORY_LIMIT)
                        urlComboBox.removeItemAt(0);
                    urlComboBox.addItem(url);
                }
            }
            catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    private class ThisWindowListener extends WindowAdapter {
        public void windowOpened(WindowEvent e) {
            // A relative file name, so the file is resolved against the process's working
            // directory.
            String historyFileName = TinyBrowser.class.getSimpleName() + ".history";
            InputStream in;
            try {
                in = new FileInputStream(historyFileName);
                Properties p = new Properties();
                if (in != null) {
                    p.load(in);
                    in.close();
                    ArrayList<String> array = new ArrayList<String>();
                    // Keys are read as url0, url1 and so on until the first one that is missing or
                    // empty. A gap therefore hides every later entry.
                    for (int i = 0; ; i++) {
                        String url = p.getProperty("url" + i);
                        if (url == null || url.length() == 0) break;
                        array.add(url);
                    }
                    // Replaces the whole model. A missing file raises FileNotFoundException, which
                    // is an IOException, so it is ignored below and the history starts empty.
                    urlComboBox.setModel(new DefaultComboBoxModel(
                            array.toArray()));
                }
            }
            catch (IOException e1) {
            }
        }
        public void windowClosing(WindowEvent e) {
            Properties p = new Properties();
            // Entries are saved in combo order, so the oldest entry becomes url0 and the numbering
            // matches what windowOpened reads back.
            for (int i = 0; i < urlComboBox.getItemCount(); i++)
                p.setProperty("url" + i, urlComboBox.getItemAt(i).toString());
            String historyFileName = TinyBrowser.class.getSimpleName() + ".history";
            try {
                File f = new File(historyFileName);
                // Any old file is deleted first, so entries beyond the current count don't
                // survive.
                if (f.exists()) f.delete();
                p.store(new FileOutputStream(f), null);
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }
    
    private class ContentPaneHyperlinkListener implements HyperlinkListener {
        public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                JEditorPane pane = (JEditorPane)e.getSource();
                // Links that target an HTML frame are handed to the document, which loads them
                // inside that frame without touching the URL box or the history.
                if (e instanceof HTMLFrameHyperlinkEvent) {
                    HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent)e;
                    HTMLDocument doc = (HTMLDocument)pane.getDocument();
                    doc.processHTMLFrameHyperlinkEvent(evt);
                }
                else {
                    URL url = e.getURL();
                    if (url != null) {
                        String normalizedUrl = URLParser.parse(url.toExternalForm());
                        // Only a link to a URL other than the current one is loaded, so clicking a
                        // link to the shown page does nothing.
                        if (!urlComboBox.getSelectedItem().toString().equals(normalizedUrl)) {
                            urlComboBox.setSelectedItem(normalizedUrl);
                            refreshButton.doClick();
                        }
                    }
                }
            }
        }
    }

    private class UrlComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // Changing the selection also fires DESELECTED for the old item; acting only on
            // SELECTED avoids a second load.
            if (e.getStateChange() == ItemEvent.SELECTED)
                refreshButton.doClick();
        }
    }
}
