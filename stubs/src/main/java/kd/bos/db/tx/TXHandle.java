/*
 * Stand-in for the host platform's transaction handle. It stands as a plain handle: statements
 * commit as they run, and markRollback only records the request.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        // a plain handle holds nothing to release
    }
}
