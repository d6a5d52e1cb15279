// Stand-in for com.jalratro.econnect.util.DeployRule, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mapping rules with placeholders such as "{0}" or "{name}": match("com.x.{0}Frame", topic,
 * params) succeeds when the topic has that shape and puts the text found for each placeholder into
 * params; apply("help/{0}", params) writes the found texts into a template. A placeholder used
 * twice in a pattern must match the same text both times; "*" matches any text.
 */
public final class DeployRule {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]*)\\}");

    private DeployRule() {
    }

    public static boolean match(String pattern, String text, HashMap<String, String> params) {
        if (pattern == null || text == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        LinkedHashMap<String, Integer> groups = new LinkedHashMap<String, Integer>();
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        int last = 0;
        int group = 0;
        while (matcher.find()) {
            appendLiteral(regex, pattern.substring(last, matcher.start()));
            String name = matcher.group(1);
            Integer earlier = groups.get(name);
            if (earlier != null) {
                regex.append("\\").append(earlier);
            } else {
                groups.put(name, ++group);
                regex.append("(.*?)");
            }
            last = matcher.end();
        }
        appendLiteral(regex, pattern.substring(last));
        Matcher result = Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text);
        if (!result.matches()) {
            return false;
        }
        if (params != null) {
            for (Map.Entry<String, Integer> entry : groups.entrySet()) {
                params.put(entry.getKey(), result.group(entry.getValue()));
            }
        }
        return true;
    }

    public static String apply(String template, HashMap<String, String> params) {
        if (template == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        Matcher matcher = PLACEHOLDER.matcher(template);
        int last = 0;
        while (matcher.find()) {
            result.append(template, last, matcher.start());
            String value = params == null ? null : params.get(matcher.group(1));
            result.append(value != null ? value : matcher.group());
            last = matcher.end();
        }
        return result.append(template.substring(last)).toString();
    }

    private static void appendLiteral(StringBuilder regex, String literal) {
        String[] pieces = literal.split("\\*", -1);
        for (int i = 0; i < pieces.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            if (pieces[i].length() > 0) {
                regex.append(Pattern.quote(pieces[i]));
            }
        }
    }
}
