/*
 * Stand-in for DJ Native Swing's WebBrowserListener, written for this project from its callers;
 * not the original library. Hears navigation of a JWebBrowser: locationChanging before a page is
 * loaded (consuming the event cancels it), locationChanged after, and title changes.
 */
package chrriis.dj.nativeswing.swtimpl.components;

import java.util.EventListener;

public interface WebBrowserListener extends EventListener {

    void locationChanging(WebBrowserNavigationEvent event);

    void locationChanged(WebBrowserNavigationEvent event);

    void locationChangeCanceled(WebBrowserNavigationEvent event);

    void titleChanged(WebBrowserNavigationEvent event);
}
