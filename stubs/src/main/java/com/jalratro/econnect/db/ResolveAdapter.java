// Stand-in for com.jalratro.econnect.db.ResolveAdapter, written for this project from its callers; not the original library.
package com.jalratro.econnect.db;

import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;

/**
 * Hooks of {@link ResolveHelper#save}: a before-method that returns true has handled the change
 * itself, and the helper skips its own statement for it (the after-method still runs). The
 * records are those of the DeltaRecordSet; changes made to them in a before-method are written.
 */
public class ResolveAdapter {

    public boolean beforeInsert(Record newRecord) throws DataException {
        return false;
    }

    public void afterInsert(Record newRecord) throws DataException {
    }

    public boolean beforeUpdate(Record newRecord, Record oldRecord) throws DataException {
        return false;
    }

    public void afterUpdate(Record newRecord, Record oldRecord) throws DataException {
    }

    public boolean beforeDelete(Record oldRecord) throws DataException {
        return false;
    }

    public void afterDelete(Record oldRecord) throws DataException {
    }
}
