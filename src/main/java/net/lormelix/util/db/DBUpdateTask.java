/*
 * Runs one update of a single item on a background task, using the data source and item fixed at
 * construction.
 */
package net.lormelix.util.db;

import net.lormelix.util.async.TaskRunner;

/*
    Task for making update on item
 */
public final class DBUpdateTask extends TaskRunner.BackgroundTask {

    public final DBDataSource dataSource;
    public final DBDataItem dataItem;

    public DBUpdateTask(final DBDataSource dataSource, final DBDataItem dataItem) {
        this.dataSource = dataSource;
        this.dataItem = dataItem;
    }

    @Override
    public final Object call() {
        dataSource.update(dataItem);
        // The task always yields null, so callers get no result from it.
        return null;
    }
}
