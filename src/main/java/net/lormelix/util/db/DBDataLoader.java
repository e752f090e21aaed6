package net.lormelix.util.db;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import net.lormelix.util.Log;

/**
 * Data Loader used for retrieving data from database.
 */
public class DBDataLoader extends AbstractDataLoader<List<DBDataItem>> {
    private static final String TAG = DBDataLoader.class.getSimpleName();
    private static final String TASK_INSERT = "insert";
    private static final String TASK_UPDATE = "update";
    private static final String TASK_DELETE = "delete";
    /**
     * Selection that matches no row; onStartLoading skips the initial load for it and for "_id=0".
     */
    private static final String SELECTION_NOTHING = "1=0";

    private final DBDataSource<DBDataItem> mDataSource;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mGroupBy;
    private final String mHaving;
    private final String mOrderBy;
    private final String mLimit;
    private final String mBroadcastAction;
    private BroadcastReceiver mBroadcastReceiver;

    public DBDataLoader(final Context context, final DBDataSource<DBDataItem> dataSource, final String selection, final String[] selectionArgs, final String groupBy,
                        final String having, final String orderBy, final String limit, final String broadcastAction) {
        super(context);
        Log.v(TAG, "construct");
        mDataSource = dataSource;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mGroupBy = groupBy;
        mHaving = having;
        mOrderBy = orderBy;
        mLimit = limit;
        mBroadcastAction = broadcastAction;
    }

    @Override
    protected void onStartLoading() {
        // The null check registers the receiver once per loader. It stays registered through stop
        // and start and is removed only in onReset.
        if(mBroadcastAction != null && mBroadcastReceiver == null) {
            Log.v(TAG, "registerReceiver");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(mBroadcastAction);

            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.v(TAG, "onReceive: " + intent);
                    // Any local broadcast with the configured action marks the data as stale. A
                    // started loader reloads; otherwise the change is flagged for the next start.
                    onContentChanged();
                }
            };
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, intentFilter);
        }
        // For the two no-row selections the base start is never reached, so no query runs and no
        // result is delivered at start.
        if (!SELECTION_NOTHING.equals(mSelection) && !"_id=0".equals(mSelection))
            super.onStartLoading();
        else
            Log.v(TAG, "onStartLoading, SELECTION_NOTHING");
    }

    @Override
    protected void onReset() {
        Log.v(TAG, "onReset");
        super.onReset();

        // Unregistering here, not on stop, keeps change notifications arriving while the loader is
        // stopped but not reset.
        if(mBroadcastReceiver != null) {
            Log.v(TAG, "unregisterReceiver");
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    @Override
    protected List<DBDataItem> buildList() {
        Log.v(TAG, "buildList");
        return mDataSource.read(mSelection, mSelectionArgs, mGroupBy, mHaving, mOrderBy, mLimit);
    }

    public interface ContentChangingCallback {
        /**
         * Called when Task has finished.
         * @param taskType the type of the task
         * @param itemId the id of the item in database
         * @param result the result of the task
         */
        void onResult(String taskType, int itemId, Object result);
    }

    /**
     * Start task to insert new row to database.
     * @param item DBDataItem instance for insert
     * @param listener result listener
     */
    public void insert(DBDataItem item, ContentChangingCallback listener) {
        insert(item, listener, true);
    }

    /**
     * Start task to insert new row to database.
     * @param item DBDataItem instance for insert
     * @param callback result listener
     * @param needRefresh true to automatically call onContentChanged on Loader after database operation
     */
    public void insert(DBDataItem item, ContentChangingCallback callback, boolean needRefresh) {
        Log.v(TAG, "insert: " + item);
        if(item == null)
            return;
        // A null item is ignored, so the callback is never invoked and no refresh happens.
        // AsyncTask.execute runs tasks one after another on a single background thread, so
        // operations finish in call order.
        new InsertTask(this, callback, needRefresh).execute(item);
    }

    /**
     * Start task to update specified row to database.
     * @param item DBDataItem instance
     * @param listener result listener
     */
    public void update(DBDataItem item, ContentChangingCallback listener) {
        update(item, listener, true);
    }

    /**
     * Start task to update specified row to database.
     * @param item DBDataItem instance
     * @param callback result listener
     * @param needRefresh true to automatically call onContentChanged on Loader after database operation
     */
    public void update(DBDataItem item, ContentChangingCallback callback, boolean needRefresh) {
        Log.v(TAG, "update: " + item);
        if(item == null)
            return;
        new UpdateTask(this, callback, needRefresh).execute(item);
    }

    /**
     * Start task to delete specified row to database.
     * @param item DBDataItem instance
     * @param listener result listener
     */
    public void delete(DBDataItem item, ContentChangingCallback listener) {
        delete(item, listener, true);
    }

    /**
     * Start task to delete specified row to database.
     * @param item DBDataItem instance
     * @param callback result listener
     * @param needRefresh true to automatically call onContentChanged on Loader after database operation
     */
    public void delete(DBDataItem item, ContentChangingCallback callback, boolean needRefresh) {
        Log.v(TAG, "delete: " + item);
        if(item == null)
            return;
        new DeleteTask(this, callback, needRefresh).execute(item);
    }

    /**
     * Abstract task to do modifications to database.
     * @param <T1> class of the task input argument
     * @param <T2> class of the task progress units
     * @param <T3> class of the task result
     */
    public abstract class ContentChangingTask<T1, T2, T3> extends AsyncTask<T1, T2, T3> {
        private final static String TAG = "ContentChangingTask";
        private ContentChangingCallback callback;
        private Loader<?> loader;
        private String taskType;
        private boolean needRefresh;
        /**
         * Left at 0 by InsertTask; only update and delete tasks fill it from the item.
         */
        protected int itemId;

        ContentChangingTask(Loader<?> loader, ContentChangingCallback callback, String taskType, boolean needRefresh) {
            this.loader = loader;
            this.callback = callback;
            this.taskType = taskType;
            this.needRefresh = needRefresh;
            Log.v(TAG, "construct task: " + taskType);
        }

        /**
         * Called after the Task has finished.
         * @param t3 the result that the task returns
         */
        @Override
        protected void onPostExecute(T3 t3) {
            Log.v(TAG, "onPostExecute");
            if(callback != null)
                callback.onResult(taskType, itemId, t3);
            // With needRefresh false, the list stays stale until a broadcast or another change
            // arrives.
            if(needRefresh)
                loader.onContentChanged();
        }
    }

    /**
     * Task that will run in background to insert new row to database.
     */
    private class InsertTask extends ContentChangingTask<DBDataItem, Void, Long> {
        private final static String TAG = "InsertTask";

        InsertTask(Loader<?> loader, ContentChangingCallback callback, boolean needRefresh) {
            super(loader, callback, TASK_INSERT, needRefresh);
        }

        @Override
        protected Long doInBackground(DBDataItem... items) {
            Log.v(TAG, "doInBackground");
            // Only the first item is used; each task is executed with exactly one item.
            return mDataSource.insert(items[0]);
        }
    }

    /**
     * Task that will run in background to update row to database.
     */
    private class UpdateTask extends ContentChangingTask<DBDataItem, Void, Integer> {
        private final static String TAG = "UpdateTask";

        UpdateTask(Loader<?> loader, ContentChangingCallback callback, boolean needRefresh) {
            super(loader, callback, TASK_UPDATE, needRefresh);
        }

        @Override
        protected Integer doInBackground(DBDataItem... items) {
            Log.v(TAG, "doInBackground");
            // Set on the worker thread and read in onPostExecute. AsyncTask makes this write
            // visible there.
            itemId = items[0].getId();
            return mDataSource.update(items[0]);
        }
    }

    /**
     * Task that will run in background to delete row in database.
     */
    private class DeleteTask extends ContentChangingTask<DBDataItem, Void, Integer> {
        private final static String TAG = "DeleteTask";

        DeleteTask(Loader<?> loader, ContentChangingCallback callback, boolean needRefresh) {
            super(loader, callback, TASK_DELETE, needRefresh);
        }

        @Override
        protected Integer doInBackground(DBDataItem... items) {
            Log.v(TAG, "doInBackground");
            itemId = items[0].getId();
            return mDataSource.delete(items[0]);
        }
    }
}
