/*
 * Opens a URL string in a web browser after expanding environment expressions and passing the
 * result through URLParser.
 */
package com.jalratro.workbench.client;

import com.jalratro.workbench.clientutil.EnvironmentExpressionParser;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.util.URLParser;

public class BrowserExecutor {
    public static void execute(String url) {
        UIHelper.openWebsite(URLParser.parse(EnvironmentExpressionParser
                .parse(url)));
    }
}
