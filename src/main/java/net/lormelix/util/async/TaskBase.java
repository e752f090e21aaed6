package net.lormelix.util.async;

import android.text.TextUtils;

import java.util.concurrent.Callable;

/**
 * Base class for workers to run on {@link TaskRunner}
 **/
public abstract class TaskBase implements Callable {

    public final String name; //tag = class name
    /**
     * runCount and startTimeMillis are set by TaskRunner.executeAsync just before the task is
     * queued.
     */
    public int runCount; //sequence number of the execution
    public long startTimeMillis;

    public TaskBase(String instanceName) {
        // Keeps the text after the last dot. A nested class keeps its $ part, e.g. Outer$Inner.
        String prefix = getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
        if(instanceName != null)
            name = TextUtils.concat(prefix, "(", instanceName, ")").toString();
        else
            name = prefix;
    }

    public void onResult(Object result) {}

    /**
     * Example: name Foo with runCount 7 gives Foo[7].
     */
    public final String describe() {
        return new StringBuilder(name)
                .append("[").append(runCount).append("]")
                .toString();
    }
}
