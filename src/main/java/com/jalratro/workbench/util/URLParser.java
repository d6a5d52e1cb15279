package com.jalratro.workbench.util;

import java.io.File;

public class URLParser {
    public static String parse(String url) {
        if (url.length() == 0) return url;
        if (url.indexOf("://") >= 0) return url;
        
        if (url.length() > 4 && url.substring(0, 4).equalsIgnoreCase("www.")) {
            url = "http://" + url;
            return url;
        }
        
        if (url.startsWith("file:/") && !url.startsWith("file:///")) {
            url = url.substring(0, 6) + "//" + url.substring(6);
            return url;
        }
        
        File file = new File(url);
        // Backslashes become slashes and case is ignored, so the test holds only for existing
        // paths that are already absolute; relative names fall through to the working-directory
        // branch.
        if (file.exists() && file.getAbsolutePath().replaceAll("\\\\", "/")
                .equalsIgnoreCase(url.replaceAll("\\\\", "/"))) {
            url = "file:///" + url;
            return url;
        }

        String path = "file:///" + System.getProperty("user.dir");
        String sep = System.getProperty("file.separator");
        // A separator is inserted only if the working directory neither ends with one nor is
        // followed by a url that starts with one. The url is non-empty here because of the early
        // return.
        if (!path.substring(path.length() - 1).equals(sep)
                && !url.subSequence(0, 1).equals(sep))
            path += sep;
        url = path + url;
        return url;
    }
}
