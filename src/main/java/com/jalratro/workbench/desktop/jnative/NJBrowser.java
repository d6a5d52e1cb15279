/*
 * Wraps the native-swing JWebBrowser as an EmbeddedBrowser with every bar hidden. The constructor
 * opens the native interface if needed and starts its event pump on a daemon thread. A navigation
 * listener hands each new location to the single stored interceptor, which can cancel it.
 * Functions registered through EmbeddedBrowser are wrapped as WebBrowserFunction objects and kept
 * in a map, so the same Function can be unregistered later.
 */
package com.jalratro.workbench.desktop.jnative;

import chrriis.dj.nativeswing.NSOption;
import chrriis.dj.nativeswing.swtimpl.NativeInterface;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserAdapter;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserFunction;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserNavigationEvent;

import com.jalratro.workbench.client.EmbeddedBrowser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class NJBrowser extends JWebBrowser implements EmbeddedBrowser {
  /**
   * Constructor
   */
  public NJBrowser() {
    super(new NSOption[] {destroyOnFinalization(),
        proxyComponentHierarchy(), constrainVisibility()});
    // The menu, button, status and other bars are all hidden, so only the page area shows.
    setButtonBarVisible(false);
    setMenuBarVisible(false);
    setBarsVisible(false);
    setStatusBarVisible(false);
    // The check stops a later instance from reopening a native interface that is already open.
    if (!NativeInterface.isOpen()) {
      NativeInterface.open();
    }
    // The event pump runs on its own daemon thread named NJNative, so the JVM can exit without
    // waiting for it; each instance starts such a thread, but the check inside skips the pump if
    // one is already running.
    Thread thread = new Thread(new Runnable() {
      public void run() {
        if (!NativeInterface.isEventPumpRunning()) {
          NativeInterface.runEventPump();
        }
      }
    }, "NJNative");
    thread.setDaemon(true);
    thread.start();
    this.addWebBrowserListener(new WebBrowserAdapter() {
      public void locationChanging(WebBrowserNavigationEvent event) {
        // A location that is null, empty or not a valid URL is let through; otherwise consuming
        // the event cancels the navigation when the interceptor returns true.
        if (interceptor != null) {
          String s = event.getNewResourceLocation();
          if ((s != null) && (s.length() > 0))
            try {
              if (interceptor.intercept(new URL(s)))
                event.consume();
            } catch (MalformedURLException e) {
              ;
            }
        }
      }
      public void locationChanged(WebBrowserNavigationEvent event) {
        if (interceptor != null)
          interceptor.locationChanged();
      }
    });
  }

  // EmbeddedBrowser implementation

  public boolean gotoSite(URL url) {
    // Passes the URL in string form and returns whatever navigate reports.
    return navigate(url.toExternalForm());
  }

  /**
   * Returns null instead of throwing when the current location cannot be parsed as a URL.
   */
  public URL getSite() {
    try {
      return new URL(getResourceLocation());
    } catch (MalformedURLException e) {
      return null;
    }
  }

  public void reset() {
    navigate("about:blank");
  }

  public String getHTMLTitle() {
    return getPageTitle();
  }

  public void addInterceptor(Interceptor interceptor) {
    // Only one interceptor is held, and a new one replaces the previous one.
    this.interceptor = interceptor;
  }

  public void removeInterceptor(Interceptor interceptor) {
    this.interceptor = null;
  }

  public void registerFunction(final Function function) {
    // The wrapper is registered under the Function's own name and forwards its arguments to the
    // Function together with this browser.
    WebBrowserFunction wbf = new WebBrowserFunction(function.getName()) {
      public Object invoke(JWebBrowser wb, Object... arg) {
        return function.invoke(NJBrowser.this, arg);
      }
    };
    this.registerFunction(wbf);
    // Registering the same Function again overwrites its entry, so only the latest wrapper can be
    // found by deregisterFunction.
    functions.put(function, wbf);
  }

  public void deregisterFunction(Function function) {
    WebBrowserFunction wbf = functions.get(function);
    if (wbf != null) {
      functions.remove(function);
      this.unregisterFunction(wbf);
    }
  }

  // Instance variables

  private Interceptor interceptor = null;
  /**
   * Maps each caller's Function to the wrapper handed to JWebBrowser, so deregisterFunction can
   * unregister the right object.
   */
  private HashMap<Function, WebBrowserFunction> functions =
    new HashMap<Function, WebBrowserFunction>();
}
