/*
 * Contract for a pluggable browser component: navigation, getting and setting HTML, title, reset,
 * an Interceptor that can take over link clicks and hears location changes, and named Functions
 * that are called with the browser and varargs.
 */
package com.jalratro.workbench.client;

import java.net.URL;

public interface EmbeddedBrowser {
    public boolean gotoSite(URL site);

    public URL getSite();

    public String getHTMLContent();

    public boolean setHTMLContent(String content);

    public String getHTMLTitle();

    public void reset();

    public void addInterceptor(Interceptor interceptor);

    public void removeInterceptor(Interceptor interceptor);

    public void registerFunction(Function function);

    public void deregisterFunction(Function function);

    public static interface Interceptor {
        public void locationChanged();

        /**
         * Returning true claims the URL, so the browser does not navigate to it.
         */
        public boolean intercept(URL url);
    }

    public static abstract class Function {
        private String name;

        public Function(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public abstract Object invoke(EmbeddedBrowser browser,
                Object... parameters);
    }
}
