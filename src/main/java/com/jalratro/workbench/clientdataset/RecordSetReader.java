/*
 * Supplies the record set a provider loads, inline or inside a worker; reading may block.
 */
package com.jalratro.workbench.clientdataset;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.session.RemoteException;

public interface RecordSetReader {
    RecordSet read() throws InterruptedException,
                            RemoteException;
}
