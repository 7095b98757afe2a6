/*
 * Stand-in for the host platform's transaction scopes, on the one connection of the stand-in
 * database. The outermost scope turns auto-commit off and commits when it closes; each scope is a
 * savepoint on it, so a scope marked for rollback undoes what ran inside it. A scope nested in
 * another joins it: an outer rollback also undoes what an inner scope kept.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.db.DB;

public class TX {

    private static int depth;

    private TX() {
    }

    public static TXHandle requiresNew() {
        synchronized (DB.class) {
            try {
                Connection connection = DB.getConnection();
                if (depth++ == 0) {
                    connection.setAutoCommit(false);
                }
                return new TXHandle(connection.setSavepoint());
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void end(Savepoint savepoint, boolean rollback) {
        synchronized (DB.class) {
            try {
                Connection connection = DB.getConnection();
                if (rollback) {
                    connection.rollback(savepoint);
                }
                if (--depth == 0) {
                    connection.commit();
                    connection.setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
