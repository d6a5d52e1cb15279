/*
 * Contract for sending a delta record set and returning a delta to backfill, or null.
 */
package com.jalratro.workbench.clientdataset;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.session.RemoteException;

public interface DeltaRecordSetWriter {
    DeltaRecordSet write(DeltaRecordSet deltaRecordSet)
            throws InterruptedException,
                   RemoteException;
}
