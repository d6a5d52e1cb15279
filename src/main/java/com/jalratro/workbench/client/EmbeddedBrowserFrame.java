package com.jalratro.workbench.client;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.SymbolParser;
import com.jalratro.workbench.clientutil.EnvironmentExpressionParser;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.URLParser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JEditorPane;

@SuppressWarnings("serial")
public class EmbeddedBrowserFrame extends FunctionFrame {
    /**
     * Set once by initialize, which the constructor calls first, since every later step uses it.
     */
    protected EmbeddedBrowser browser = null;
    protected String url = null;

    /**
     * The Res bundle in this package supplies the BROWSER caption used as the fallback title.
     */
    protected static ResourceBundle res = ResourceBundle.getBundle(EmbeddedBrowserFrame.class
            .getPackage().getName()
            + ".Res");

    public EmbeddedBrowserFrame() {
        initialize();
        setTitle(res.getString("BROWSER"));

        if (Workbench.workArea != null) {
            Dimension dim = Workbench.workArea.getSize();
            // The multiply comes before the divide in integer math, so a 1000x750 work area gives
            // a preferred size of 800x600.
            dim.width = dim.width * 4 / 5;
            dim.height = dim.height * 4 / 5;
            setPreferredSize(dim);
            pack();
        }

        browser.addInterceptor(new EmbeddedBrowser.Interceptor() {
            @Override
            public void locationChanged() {
                String title = browser.getHTMLTitle();
                // A page with no title, or an empty one, shows the BROWSER caption instead.
                if (title == null || title.length() == 0) {
                    setTitle(res.getString("BROWSER"));
                } else {
                    setTitle(title);
                }
            }

            @Override
            public boolean intercept(URL url) {
                if (url == null) {
                    return false;
                }

                String moduleFullClassName = null;
                String method = null;
                String params = null;

                if (url.getProtocol().equalsIgnoreCase("http")
                        && url.getHost().equalsIgnoreCase("workbench")
                        && url.getPath().equalsIgnoreCase("/launchModule")) {
                    String[] query = url.getQuery().split("&");
                    for (String s : query) {
                        String[] ss = s.split("=");
                        if (ss.length < 2) {
                            continue;
                        }
                        if (ss[0].equalsIgnoreCase("module")) {
                            moduleFullClassName = ss[1];
                        } else if (ss[0].equalsIgnoreCase("method")) {
                            method = ss[1];
                        } else if (ss[0].equalsIgnoreCase("parmStr")) {
                            params = ss[1];
                        }
                    }
                }

                // Only a non-empty module claims the link. Any other URL, including a launchModule
                // link without a module, returns false and the browser navigates normally.
                if (moduleFullClassName != null
                        && moduleFullClassName.length() > 0) {
                    Workbench.launchFunction(moduleFullClassName, method,
                            params);
                    return true;
                }

                return false;
            }
        });

        // Because DefaultEmbeddedBrowser ignores registerFunction, this function only takes effect
        // with an implementation chosen through the system property.
        browser.registerFunction(new EmbeddedBrowser.Function(
                "checkPrivilege") {
            @Override
            public Object invoke(EmbeddedBrowser browser, Object... parameters) {
                String id = null;
                if (parameters != null && parameters.length > 0) {
                    // Only the first parameter is read, as a String; a missing or empty id is
                    // allowed, so the function returns true.
                    id = (String) parameters[0];
                }

                if (id == null || id.length() == 0)
                    return true;
                else
                    return privilegeChecker.validate(id);
            }
        });
    }

    protected void initialize() {
        setResizable(true);
        setMaximizable(true);
        setIconifiable(true);
        setClosable(true);

        // The named class is loaded and built with its no-argument constructor. Any failure,
        // including a class that is not an EmbeddedBrowser, is printed and leaves browser null, so
        // the default is used.
        String embeddedBrowserClassName = System
                .getProperty("desktop_embedded_browser");

        if (embeddedBrowserClassName != null
                && embeddedBrowserClassName.length() > 0) {
            try {
                browser = (EmbeddedBrowser) Class.forName(
                        embeddedBrowserClassName).newInstance();
            } catch (Throwable e) {
                System.out.println(ExceptionFormat.format(e));
            }
        }

        if (browser == null) {
            browser = new DefaultEmbeddedBrowser() {
                @Override
                protected JEditorPane createEditorPane() {
                    return new JEditorPane() {
                        @Override
                        protected InputStream getStream(URL page)
                                throws IOException {
                            final char leftDelim = '<';
                            final char rightDelim = '>';

                            InputStream originalStream = super.getStream(page);
                            StringBuffer buf = new StringBuffer();
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] b = new byte[4096];
                            int n;
                            while ((n = originalStream.read(b)) != -1) {
                                bos.write(b, 0, n);
                            }
                            buf.append(new String(bos.toByteArray()));

                            // SymbolParser is used here to step through each '<'...'>' span of
                            // buf. getNet gives the text between the delimiters, and getBeginIndex
                            // and getEndIndex give the span's position in buf.
                            SymbolParser parser = new SymbolParser(buf
                                    .toString(), leftDelim, rightDelim);
                            int currentIndex = 0;
                            StringBuffer resultBuffer = new StringBuffer();
                            VariantHolder resultHolder = new VariantHolder();

                            /*
                             * 权限功能表标示
                             * <!-- privilegeId=... --> .... .... <!--/privilegeId-->
                             */
                            while (parser.find()) {
                                String net = parser.getNet().trim();
                                String privilegeId = null;
                                // The marker <!-- privilegeId=P01 --> gives net "!--
                                // privilegeId=P01 --". Its inner text trims to "privilegeId=P01",
                                // which splits into "privilegeId" and "P01".
                                if (net.length() > 5
                                        && net.startsWith("!--")
                                        && net.endsWith("--")) {
                                    String[] ps = net
                                            .substring(3, net.length() - 2)
                                            .trim().split("=");
                                    if (ps.length >= 2
                                            && ps[0]
                                                    .equalsIgnoreCase("privilegeId")
                                            && ps[1].length() > 0) {
                                        privilegeId = ps[1];
                                    }
                                }

                                // Ordinary tags and granted sections are not copied here. They
                                // stay between currentIndex and a later cut and are copied with
                                // that slice or with the tail.
                                if (privilegeId == null
                                        || SysUserPaHelper
                                                .validate(
                                                        null,
                                                        privilegeId,
                                                        Global.UNKNOWN_ID,
                                                        resultHolder)) {
                                    continue;
                                }
                                // Text up to the start of the denied marker is kept. The parser
                                // then skips ahead to the first <!--/privilegeId-->, so inner
                                // markers are passed over too.
                                resultBuffer.append(buf.substring(currentIndex,
                                        parser.getBeginIndex()));
                                currentIndex = parser.getBeginIndex();

                                // Skip the restricted section up to its closing tag
                                boolean closed = false;
                                while (parser.find()) {
                                    net = parser.getNet().trim();
                                    if (net
                                            .equalsIgnoreCase("!--/privilegeId--")) {
                                        closed = true;
                                        break;
                                    }
                                }

                                // When a closing tag is found, copying resumes after it, dropping
                                // the marker, the content and the closing tag. Without one,
                                // currentIndex stays at the marker and the tail append keeps
                                // everything from it onward.
                                if (closed) {
                                    currentIndex = parser.getEndIndex();
                                }
                            }

                            if (currentIndex < buf.length()) {
                                resultBuffer.append(buf.substring(currentIndex,
                                        buf.length()));
                            }

                            ByteArrayInputStream bis = new ByteArrayInputStream(
                                    resultBuffer.toString().getBytes());

                            return bis;
                        }
                    };
                }
            };
        }

        // Any browser implementation must also be a Component to be added here.
        getContentPane().add((Component) browser, BorderLayout.CENTER);
    }

    public void reset() {
        browser.reset();
    }

    /**
     * Shows the frame if it is hidden. A null or blank URL resets the browser and returns false.
     * Otherwise this.url is recorded before navigation, so getUrl reports it even if loading
     * fails.
     */
    public boolean load(String url) {
        if (!this.isVisible()) {
            this.setVisible(true);
        }
        url = url == null ? "" : url;
        url = url.trim();

        if (url.length() == 0) {
            this.url = url;
            browser.reset();
            return false;
        } else {
            this.url = URLParser.parse(EnvironmentExpressionParser.parse(url));
            URL site = browser.getSite();
            if (site != null && site.toExternalForm().equals(this.url)) {
                return true;
            } else {
                boolean result;
                try {
                    result = browser.gotoSite(new URL(this.url));
                } catch (MalformedURLException e) {
                    result = false;
                    System.out.println(ExceptionFormat.format(e));
                }
                return result;
            }
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Same as load, but the success flag is discarded.
     */
    public void open(String url) {
        load(url);
    }
}
