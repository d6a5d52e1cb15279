/*
 * Stand-in for DJ Native Swing's WebBrowserFunction, written for this project from its callers;
 * not the original library. A named Java function that a page may call. The stand-in browser
 * shows pages without running their scripts, so pages cannot call it.
 */
package chrriis.dj.nativeswing.swtimpl.components;

public abstract class WebBrowserFunction {
    /**
     * The name is dropped here, unlike DJ Native Swing's class, which keeps it as the function's
     * name.
     */
    public WebBrowserFunction(String name) {
    }

    public abstract Object invoke(JWebBrowser webBrowser, Object... args);
}
