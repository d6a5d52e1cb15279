/*
 * Declares the hook that ReportBuilder calls to fill a params map and a RecordSet, through
 * holders, before it builds a report.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.util.HashMap;

public interface ReportDataBuildable {
    public abstract void buildData(
            String objType, Object source, String name,
            VariantHolder<HashMap<String, Object>> params, VariantHolder<RecordSet> data) throws Exception;
}
