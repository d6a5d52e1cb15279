/*
 * Implements EmbeddedBrowser with a read-only JEditorPane inside this scroll pane, with no
 * horizontal scrollbar. On a clicked link, frame-target links are updated inside the frameset, and
 * other links are first offered to the single interceptor and loaded only if it declines. Each
 * change of the pane's "page" property notifies the interceptor. Function registration does
 * nothing here. Mouse listeners are attached to both the scroll pane and the editor pane.
 */
package com.jalratro.workbench.client;

import com.jalratro.econnect.util.ExceptionFormat;

import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

@SuppressWarnings({ "serial" })
public class DefaultEmbeddedBrowser extends JScrollPane implements
        EmbeddedBrowser {
    private JEditorPane editorPane = null;
    // Only one interceptor is held; adding another replaces it.
    private Interceptor interceptor = null;

    // This factory is called from the constructor so subclasses can supply a customized pane. It
    // runs during the superclass constructor, before the subclass's own fields are initialized.
    protected JEditorPane createEditorPane() {
        return new JEditorPane();
    }

    public DefaultEmbeddedBrowser() {
        super();
        this.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        editorPane = createEditorPane();
        editorPane.setEditable(false);
        editorPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent event) {
                // Only clicks (ACTIVATED) are handled; hover ENTERED and EXITED events are
                // ignored.
                if (event.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                    JEditorPane pane = (JEditorPane) event.getSource();
                    if (event instanceof HTMLFrameHyperlinkEvent) {
                        HTMLFrameHyperlinkEvent e = (HTMLFrameHyperlinkEvent) event;
                        HTMLDocument doc = (HTMLDocument) pane.getDocument();
                        doc.processHTMLFrameHyperlinkEvent(e);
                    } else {
                        URL url = event.getURL();
                        // A link without a URL is ignored. When intercept returns true, the
                        // interceptor has taken the link and nothing is loaded.
                        if (url != null
                                && (interceptor == null || !interceptor
                                        .intercept(url))) {
                            gotoSite(url);
                        }
                    }
                }
            }
        });
        editorPane.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Fires when the pane's page changes, which lets the owner refresh things such as
                // the title.
                if (evt.getPropertyName().equals("page")) {
                    if (interceptor != null) {
                        interceptor.locationChanged();
                    }
                }
            }
        });
        this.setViewportView(editorPane);
    }

    @Override
    public boolean gotoSite(URL url) {
        try {
            // Returns false, after printing the error, when the page cannot be read.
            editorPane.setPage(url);
            return true;
        } catch (IOException e) {
            System.out.println(ExceptionFormat.format(e));
            return false;
        }
    }

    @Override
    public URL getSite() {
        return editorPane.getPage();
    }

    @Override
    public String getHTMLContent() {
        return editorPane.getText();
    }

    @Override
    public boolean setHTMLContent(String content) {
        // The content type is set before setText so the text is parsed as HTML; this method always
        // reports true.
        editorPane.setContentType("text/html");
        editorPane.setText(content);
        return true;
    }

    @Override
    public String getHTMLTitle() {
        // The HTML parser stores the title from the page's <title>; the value is null when the
        // page has none.
        return (String) editorPane.getDocument().getProperty(Document.TitleProperty);
    }

    @Override
    public void reset() {
        // JEditorPane.setPage skips reloading when the URL equals the document's stream
        // description, so clearing it makes the next gotoSite of the same URL load again.
        editorPane.getDocument().putProperty(Document.StreamDescriptionProperty, null);
    }

    @Override
    public void addInterceptor(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public void removeInterceptor(Interceptor interceptor) {
        // Clears whichever interceptor is set, whatever argument is passed.
        this.interceptor = null;
    }

    @Override
    public void registerFunction(Function function) {}

    @Override
    public void deregisterFunction(Function function) {}

    @Override
    public void addMouseListener(MouseListener l) {
        // The editor pane covers the viewport and receives the clicks, so listeners are added to
        // it as well.
        super.addMouseListener(l);
        editorPane.addMouseListener(l);
    }

    @Override
    public void removeMouseListener(MouseListener l) {
        editorPane.removeMouseListener(l);
        super.removeMouseListener(l);
    }
}
