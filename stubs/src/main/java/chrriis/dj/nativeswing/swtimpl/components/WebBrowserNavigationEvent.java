/*
 * Stand-in for DJ Native Swing's WebBrowserNavigationEvent, written for this project from its
 * callers; not the original library. Names the browser and the location it goes to; a listener
 * consumes a locationChanging event to cancel the navigation.
 */
package chrriis.dj.nativeswing.swtimpl.components;

import java.util.EventObject;

public class WebBrowserNavigationEvent extends EventObject {
    private final String newResourceLocation;
    private boolean consumed;

    public WebBrowserNavigationEvent(JWebBrowser webBrowser, String newResourceLocation) {
        super(webBrowser);
        this.newResourceLocation = newResourceLocation;
    }

    public String getNewResourceLocation() {
        return newResourceLocation;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }
}
