/*
 * Stand-in for the host platform's transaction handle: closing it ends its scope, undoing what ran
 * in it when it was marked for rollback (see TX).
 */
package kd.bos.db.tx;

import java.sql.Savepoint;

public class TXHandle implements AutoCloseable {

    private final Savepoint savepoint;
    private boolean rollback;

    TXHandle(Savepoint savepoint) {
        this.savepoint = savepoint;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.end(savepoint, rollback);
    }
}
