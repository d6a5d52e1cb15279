/*
 * Stand-in for DJ Native Swing's WebBrowserFunction, written for this project from its callers;
 * not the original library. A named Java function that a page may call. The stand-in browser
 * shows pages without running their scripts, so pages cannot call it; code can, through
 * JWebBrowser.invokeFunction.
 */
package chrriis.dj.nativeswing.swtimpl.components;

public abstract class WebBrowserFunction {
    private final String name;

    public WebBrowserFunction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract Object invoke(JWebBrowser webBrowser, Object... args);
}
