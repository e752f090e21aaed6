/*
 * Base for tasks handed to TaskRunner.executeAsync, which fills in serialNumber and
 * startTimeMillis. Carries a display name, and subclasses can override onResult.
 */
package net.lormelix.util.async;

import android.text.TextUtils;

import java.util.concurrent.Callable;

/**
 * Base class for all task items
 */
public abstract class AbstractTask implements Callable {
    public String name;
    public long startTimeMillis;
    public int serialNumber;

    public AbstractTask(String name){
        // The name starts as the class name after its last dot, e.g. MyTask, and becomes
        // MyTask(sync) when "sync" is passed.
        this.name = getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
        if(name != null)
            this.name = TextUtils.concat(this.name, "(", name, ")").toString();
    }

    public void onResult(Object result){}

    public final String label(){
        return name + "[" + serialNumber + "]";
    }
}
