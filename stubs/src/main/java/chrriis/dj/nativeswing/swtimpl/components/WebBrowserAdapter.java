/*
 * Stand-in for DJ Native Swing's WebBrowserAdapter, written for this project from its callers; not
 * the original library. A WebBrowserListener that does nothing, to extend.
 */
package chrriis.dj.nativeswing.swtimpl.components;

public abstract class WebBrowserAdapter implements WebBrowserListener {

    @Override
    public void locationChanging(WebBrowserNavigationEvent event) {
    }

    @Override
    public void locationChanged(WebBrowserNavigationEvent event) {
    }

    @Override
    public void locationChangeCanceled(WebBrowserNavigationEvent event) {
    }

    @Override
    public void titleChanged(WebBrowserNavigationEvent event) {
    }
}
