/*
 * Builds a Report for an object type from three inputs: a report list file found on the classpath,
 * data filled in by a ReportDataBuildable, and one entry picked from that list file. build takes
 * the list file from params or asks a getter class registered for the objectType in
 * ReportListFileGetter.map, falling back to defaultListFileGetter. It opens the locale-specific
 * .rpl before the plain one and takes a builder from ReportDataBuilder.map, falling back to
 * defaultDataBuilder. It then scans the list for the entry selected by reportIndex or reportName.
 * Both maps are loaded once in the static initialiser, and the public static defaults can be set
 * by callers.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

public class ReportBuilder implements ReportBuildable {
    /**
     * build uses only local variables and static fields, so this shared instance carries no state
     * of its own.
     */
    public static ReportBuilder defaultInstance = new ReportBuilder();

    /**
     * Both maps take an objectType as key and a fully qualified class name as value; the named
     * class is instantiated by reflection with its no-arg constructor on each build call.
     */
    private static final Properties listFileGetterMap = new Properties();
    private static final Properties dataBuilderMap = new Properties();

    /**
     * These fallbacks are used only when the matching map has no non-empty entry for the
     * objectType; when a fallback is also null, build throws.
     */
    public static ReportListFileGettable defaultListFileGetter = null;
    public static ReportDataBuildable defaultDataBuilder = null;

    static {
        // Map files are read from the classpath beside this class, e.g.
        // "com/jalratro/workbench/clientutil/ReportListFileGetter.map". A missing file leaves
        // its map empty, and load errors are only printed, so class initialisation still succeeds.
        try {
            InputStream values = ReportBuilder.class.getClassLoader()
                    .getResourceAsStream((ReportBuilder.class.getPackage().getName() + ".").replace('.', '/')
                            + "ReportListFileGetter.map");
            if (values != null) {
                listFileGetterMap.load(values);
            }
            values = ReportBuilder.class.getClassLoader().getResourceAsStream(
                    (ReportBuilder.class.getPackage().getName() + ".").replace('.', '/') + "ReportDataBuilder.map");
            if (values != null) {
                dataBuilderMap.load(values);
                values.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return Report
     * @param params HashMap
     * @throws Exception
     */
    public Report build(Object source, HashMap<String, Object> params) throws Exception {
        // The expected params keys are objectType, reportListFile, reportIndex and reportName; a
        // value of another type makes its cast throw ClassCastException.
        String objType = (String) params.get("objectType");
        String listFile = (String) params.get("reportListFile");
        Integer index = (Integer) params.get("reportIndex");
        String name = (String) params.get("reportName");
        if (listFile == null || listFile.length() == 0) {
            String getterName = listFileGetterMap.getProperty(objType);
            if (getterName != null && getterName.length() > 0) {
                // If a specific report list file getter is registered for the
                // objectType, use it
                ReportListFileGettable getter = (ReportListFileGettable) Class.forName(getterName).newInstance();
                // A new getter instance is created on every call, so getters keep no state between
                // builds.
                listFile = getter.getListFile(objType);
            } else if (defaultListFileGetter != null) {
                // If a default report list file getter is available, use it
                listFile = defaultListFileGetter.getListFile(objType);
            } else {
                throw new Exception("No report list file getter found for: " + objType);
            }
        }
        // Example: with a default locale printing as de_DE and list file reports/orders,
        // reports/orders_de_DE.rpl is tried first and reports/orders.rpl second; the class loader
        // resolves these names, so they carry no leading slash.
        String locale = Locale.getDefault().toString();
        String listFileName = listFile + ".rpl";
        String listFileLocaleName = listFile + "_" + locale + ".rpl";
        InputStream listStream = getClass().getClassLoader().getResourceAsStream(listFileLocaleName);
        if (listStream == null) {
            listStream = getClass().getClassLoader().getResourceAsStream(listFileName);
        }
        if (listStream == null) {
            throw new Exception("Report list file not found: " + listFileName);
        }
        // The stream is already open here, so the finally block closes it on every later exit,
        // including the missing-builder exception.
        try {
        ReportDataBuildable builder = null;
        String builderName = dataBuilderMap.getProperty(objType);
        if (builderName != null && builderName.length() > 0) {
            // If a specific report data builder is registered for the
            // objectType, use it
            builder = (ReportDataBuildable) Class.forName(builderName).newInstance();
        } else if (defaultDataBuilder != null) {
            // If a default report data builder is available, use it
            builder = defaultDataBuilder;
        }
        if (builder == null) {
            throw new Exception("No report data builder found for: " + objType);
        }

        VariantHolder<HashMap<String, Object>> paramsholder = new VariantHolder<HashMap<String, Object>>();
        VariantHolder<RecordSet> dataholder = new VariantHolder<RecordSet>();
        // The builder fills both holders, and their value fields go straight to
        // Report.buildReport, so a holder the builder leaves unset passes a null.
        builder.buildData(objType, source, name, paramsholder, dataholder);
        BufferedReader listReader = new BufferedReader(new InputStreamReader(listStream));
        String line;
        HashMap<String, String> entry = new HashMap<String, String>();
        String[] parts;
        int n = 0;
        while ((line = listReader.readLine()) != null) {
            // Each line is a semicolon-separated list of key=value pairs, e.g. name=Summary;
            // title=Orders. Parts with no = or a leading = are ignored, and only the first =
            // splits, so a=b=c gives key a and value b=c.
            parts = line.split(";");
            for (String part: parts) {
                part = part.trim();
                if (part.length() == 0) {
                    continue;
                }
                int i = part.indexOf('=');
                if (i > 0) {
                    entry.put(part.substring(0, i).trim(), part.substring(i + 1).trim());
                }
            }
            String entryName = entry.get("name");
            // A line without a name skips the clear below, so its pairs stay in entry and merge
            // into the next line's entry; such a line is not counted in n.
            if (entryName == null || entryName.length() == 0) {
                continue;
            }
            // A valid report entry found
            if (index != null) {
                if (index.intValue() < 0 || index.intValue() == n) {
                    // Index matched
                    break;
                }
            } else {
                if (name == null || entryName.equals(name)) {
                    // Name matched
                    break;
                }
            }
            entry.clear();
            n++;
        }
        // If the list ends without a match, entry is either empty or holds only pairs from
        // trailing nameless lines.
        return Report.buildReport(paramsholder.value, dataholder.value, entry);
        } finally {
            listStream.close();
        }
    }
}
