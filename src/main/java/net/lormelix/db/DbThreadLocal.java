/*
 * ThreadLocal whose first read on each thread runs the supplier once, discards its result and
 * stores 0L.
 */
package net.lormelix.db;

public final class DbThreadLocal extends ThreadLocal {
    public final java.util.function.Supplier task;

    public DbThreadLocal(java.util.function.Supplier task) {
        this.task = task;
    }

    public final Object initialValue() {
        task.get();
        return 0L;
    }
}
