// Stand-in for com.jalratro.econnect.util.WedgeManager, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Runs the wedges (plug-in hooks) set up for a point of the program, e.g.
 * "...SysUserWaiter.changePassword". The configuration file "WedgeManager.properties" (found by
 * ResourceLocater) maps a point to a comma-separated list of classes; each has a public method
 * run(String point, Object[] arguments), static or on a new instance. No configuration, no wedges.
 */
public final class WedgeManager {
    private static HashMap<String, ArrayList<String>> wedges;

    private WedgeManager() {
    }

    public static void run(String point, Object[] arguments) throws Exception {
        for (String className : wedgesOf(point)) {
            Class<?> type = Class.forName(className);
            Method method = type.getMethod("run", String.class, Object[].class);
            Object target = Modifier.isStatic(method.getModifiers()) ? null
                    : type.getDeclaredConstructor().newInstance();
            try {
                method.invoke(target, point, arguments);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof Exception ? (Exception) cause : e;
            }
        }
    }

    private static synchronized ArrayList<String> wedgesOf(String point) throws Exception {
        if (wedges == null) {
            HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
            Properties properties = ResourceLocater.loadProperties("WedgeManager.properties");
            if (properties != null) {
                for (String key : properties.stringPropertyNames()) {
                    ArrayList<String> classes = new ArrayList<String>();
                    for (String className : properties.getProperty(key).split(",")) {
                        if (className.trim().length() > 0) {
                            classes.add(className.trim());
                        }
                    }
                    map.put(key, classes);
                }
            }
            wedges = map;
        }
        ArrayList<String> classes = wedges.get(point);
        return classes == null ? new ArrayList<String>() : classes;
    }
}
