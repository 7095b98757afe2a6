/*
 * Stand-in for the host platform's transaction scopes.
 */
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
