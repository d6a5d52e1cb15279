/*
 * Holds one string constant, the key for the audit checkpoint type.
 */
package com.jalratro.workbench.monitor.types;

public interface AuditCheckpointType {
    final static public String ID_STRING = "ACP_TYPE";
}
