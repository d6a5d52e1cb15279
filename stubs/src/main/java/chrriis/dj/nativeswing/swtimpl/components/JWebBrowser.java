/*
 * Stand-in for DJ Native Swing's JWebBrowser (an embedded native web browser), written for this
 * project from its callers; not the original library. Shows pages in a Swing JEditorPane, which
 * renders simple HTML and runs no scripts. navigate and clicked links first tell the listeners
 * locationChanging (a consumed event cancels the navigation), then load the page and tell them
 * locationChanged. The optional bars are a location bar with back, forward and reload, and a
 * status line. The options given to the constructor are not needed and are ignored.
 */
package chrriis.dj.nativeswing.swtimpl.components;

import chrriis.dj.nativeswing.NSOption;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class JWebBrowser extends JPanel {
    public static final String BLANK = "about:blank";

    private final JEditorPane editorPane = new JEditorPane();
    private final JPanel buttonBar = new JPanel(new BorderLayout());
    /**
     * In this stub the menu bar is an empty panel that no code fills, while the library's browser
     * puts menus in its menu bar, so setMenuBarVisible and setBarsVisible only show or hide blank
     * space here.
     */
    private final JPanel menuBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    private final JLabel statusBar = new JLabel(" ");
    private final JTextField locationField = new JTextField();
    private final List<String> history = new ArrayList<>();
    private int historyIndex = -1;
    private String location = BLANK;
    private String lastTitle;

    public static NSOption destroyOnFinalization() {
        return new NSOption("destroyOnFinalization");
    }

    public static NSOption proxyComponentHierarchy() {
        return new NSOption("proxyComponentHierarchy");
    }

    public static NSOption constrainVisibility() {
        return new NSOption("constrainVisibility");
    }

    public JWebBrowser(NSOption... options) {
        super(new BorderLayout());
        editorPane.setEditable(false);
        editorPane.setContentType("text/html");
        editorPane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                if (e instanceof HTMLFrameHyperlinkEvent) {
                    ((HTMLDocument) editorPane.getDocument()).processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent) e);
                } else if (e.getURL() != null) {
                    navigate(e.getURL().toExternalForm());
                } else if (e.getDescription() != null) {
                    navigate(e.getDescription());
                }
            } else if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                statusBar.setText(e.getURL() != null ? e.getURL().toExternalForm() : e.getDescription());
            } else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
                statusBar.setText(" ");
            }
        });
        editorPane.addPropertyChangeListener("page", e -> {
            if (editorPane.getPage() != null) {
                location = editorPane.getPage().toExternalForm();
                locationField.setText(location);
            }
            fireLocationChanged();
        });

        JPanel navigation = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        JButton back = new JButton("\u25C0");
        back.addActionListener(e -> navigateBack());
        JButton forward = new JButton("\u25B6");
        forward.addActionListener(e -> navigateForward());
        JButton reload = new JButton("\u21BB");
        reload.addActionListener(e -> reloadPage());
        navigation.add(back);
        navigation.add(forward);
        navigation.add(reload);
        buttonBar.add(navigation, BorderLayout.WEST);
        buttonBar.add(locationField, BorderLayout.CENTER);
        locationField.addActionListener(e -> navigate(locationField.getText().trim()));

        JPanel top = new JPanel(new BorderLayout());
        top.add(menuBar, BorderLayout.NORTH);
        top.add(buttonBar, BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(editorPane), BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);
    }

    public void setButtonBarVisible(boolean visible) {
        buttonBar.setVisible(visible);
    }

    public void setMenuBarVisible(boolean visible) {
        menuBar.setVisible(visible);
    }

    public void setStatusBarVisible(boolean visible) {
        statusBar.setVisible(visible);
    }

    public void setBarsVisible(boolean visible) {
        setButtonBarVisible(visible);
        setMenuBarVisible(visible);
        setStatusBarVisible(visible);
    }

    public void addWebBrowserListener(WebBrowserListener listener) {
        listenerList.add(WebBrowserListener.class, listener);
    }

    /**
     * Goes to the location (a URL, or about:blank). Returns false when a listener cancelled the
     * navigation or the page could not be loaded.
     */
    public boolean navigate(String resourceLocation) {
        if (!go(resourceLocation)) {
            return false;
        }
        while (history.size() > historyIndex + 1) {
            history.remove(history.size() - 1);
        }
        history.add(resourceLocation);
        historyIndex = history.size() - 1;
        return true;
    }

    public void navigateBack() {
        if (historyIndex > 0 && go(history.get(historyIndex - 1))) {
            historyIndex--;
        }
    }

    public void navigateForward() {
        if (historyIndex + 1 < history.size() && go(history.get(historyIndex + 1))) {
            historyIndex++;
        }
    }

    public void reloadPage() {
        if (historyIndex >= 0) {
            String current = history.get(historyIndex);
            editorPane.getDocument().putProperty(Document.StreamDescriptionProperty, null);
            go(current);
        }
    }

    private boolean go(String resourceLocation) {
        String target = resourceLocation == null || resourceLocation.isEmpty() ? BLANK : resourceLocation;
        WebBrowserNavigationEvent changing = new WebBrowserNavigationEvent(this, target);
        for (WebBrowserListener l : listenerList.getListeners(WebBrowserListener.class)) {
            l.locationChanging(changing);
        }
        if (changing.isConsumed()) {
            for (WebBrowserListener l : listenerList.getListeners(WebBrowserListener.class)) {
                l.locationChangeCanceled(changing);
            }
            return false;
        }
        if (BLANK.equals(target)) {
            showText("");
            location = BLANK;
            locationField.setText(location);
            fireLocationChanged();
            return true;
        }
        try {
            editorPane.setPage(new URL(target));
            return true;
        } catch (IOException e) {
            statusBar.setText(e.getMessage() == null ? e.toString() : e.getMessage());
            return false;
        }
    }

    private void showText(String html) {
        editorPane.setContentType("text/html");
        editorPane.getDocument().putProperty(Document.StreamDescriptionProperty, null);
        editorPane.setText(html);
        editorPane.setCaretPosition(0);
    }

    private void fireLocationChanged() {
        WebBrowserNavigationEvent changed = new WebBrowserNavigationEvent(this, location);
        for (WebBrowserListener l : listenerList.getListeners(WebBrowserListener.class)) {
            l.locationChanged(changed);
        }
        String title = getPageTitle();
        if (title != null && !title.equals(lastTitle)) {
            lastTitle = title;
            for (WebBrowserListener l : listenerList.getListeners(WebBrowserListener.class)) {
                l.titleChanged(changed);
            }
        }
    }

    public String getResourceLocation() {
        return location;
    }

    public String getPageTitle() {
        Object title = editorPane.getDocument().getProperty(Document.TitleProperty);
        return title == null ? "" : title.toString();
    }

    public String getHTMLContent() {
        return editorPane.getText();
    }

    /** Shows the given HTML; the location becomes about:blank. */
    public boolean setHTMLContent(String html) {
        showText(html == null ? "" : html);
        location = BLANK;
        locationField.setText(location);
        fireLocationChanged();
        return true;
    }

    /** Pages run no scripts here, so there is nothing that could call the function. */
    public void registerFunction(WebBrowserFunction function) {
    }

    /**
     * Does nothing in this stub, because registerFunction keeps no function to remove, whereas the
     * library's browser drops the registered function.
     */
    public void unregisterFunction(WebBrowserFunction function) {
    }
}
