package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.util.ExceptionFormat;

import java.awt.Component;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import javax.help.HelpBroker;
import javax.help.HelpSet;

public class JavaHelpDriver implements HelpDriver {
    private HelpSet helpSet = null;
    private HelpBroker helpBroker = null;
    private String url = null;
    private String topTopic = null;

    public JavaHelpDriver() {
    }

    /**
     * Reads "url" (path to the HelpSet file) and "top_topic". Any failure is printed and leaves
     * helpSet and helpBroker null.
     */
    public void loadProperties(Properties properties) {
        try {
            url = properties.getProperty("url");
            topTopic = properties.getProperty("top_topic");

            // Context URL string - locates the folder which contains HelpSetFile.
            // if a jar file is referenced, the netStr will be like "xxx.jar", otherwise it ends with the separator.
            int separator = '/';
            // Uses '/' first and falls back to '\\' for paths that have no forward slash.
            int slashIndex = url.lastIndexOf(separator);
            if (slashIndex < 0) {
                separator = '\\';
                slashIndex = url.lastIndexOf(separator);
            }
            String netStr = "";
            String fileStr = "";
            if (slashIndex >= 0) {
                netStr = url.substring(0, slashIndex);
                // The folder part gets a trailing separator unless it names a jar.
                // "help/doc.jar/main.hs" gives the folder "help/doc.jar" and the file "main.hs".
                if (netStr.length() <= 4 || !netStr.substring(netStr.length() - 4).equalsIgnoreCase(".jar")) {
                    netStr += (char) separator;
                }
                fileStr = url.substring(slashIndex + 1);
            } else {
                fileStr = url;
            }

            // construct complete URL string
            String urlPfx = "file:";
            // Adds "file:" unless the folder already starts with it, in any letter case.
            if ((netStr.length() < urlPfx.length())
                    || (netStr.substring(0, urlPfx.length()).compareToIgnoreCase(urlPfx) != 0)) {
                netStr = urlPfx + netStr;
            }

            // Create a URL reference to the location of the HelpSet file
            URL classLoaderURL = new URL(netStr);

            // Create a new class loader to use that URL.
            ClassLoader helpSetClassLoader = new URLClassLoader(new URL[]{classLoaderURL});

            // Use the URL from above, and search it for the HelpSet by name
            URL hsURL = HelpSet.findHelpSet(helpSetClassLoader, fileStr);

            helpSet = new HelpSet(null, hsURL);
            helpBroker = helpSet.createHelpBroker();
        } catch (Exception e) {
            System.out.println(ExceptionFormat.format(e));
        }
    }

    public void registerHelpKey(Component component, String key) {
        try {
            // Does nothing when loadProperties failed.
            if (helpSet != null && helpBroker != null) {
                helpBroker.enableHelpKey(component, key, helpSet);
            }
        } catch (Exception e) {
            System.out.println(ExceptionFormat.format(e));
        }
    }

    public void showTopic(String topicID) {
        // Does nothing when loadProperties failed, because helpBroker is null then.
        if (helpBroker != null) {
            helpBroker.showID(topicID, "javax.help.MainWindow", null);
        }
    }

    public void showTopTopic() {
        if (topTopic != null && topTopic.length() > 0)
            showTopic(topTopic);
    }
}
