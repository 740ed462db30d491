/*
 * Stand-in for the host platform's transaction API: a transaction over the in-memory database of
 * SaveServiceHelper.
 */
package kd.bos.db.tx;

public class TX {

    /** Starts a transaction; the handle's close ends it. */
    public static TXHandle required() {
        return new TXHandle();
    }
}
