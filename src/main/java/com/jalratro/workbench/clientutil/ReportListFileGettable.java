package com.jalratro.workbench.clientutil;

public interface ReportListFileGettable {
    /**
     * @return String
     * @param objType String
     */
    public abstract String getListFile(String objType) throws Exception;
}
