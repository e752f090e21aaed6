/*
 * Application base class that publishes itself as a static singleton and keeps process-wide state
 * in static fields that other code reads directly. attachBaseContext runs first and sets the
 * instance, the main executor and the start time, and clears cached preferences. onCreate then
 * chooses a dev or prod environment from the debuggable flag, turns on StrictMode logging in dev,
 * creates the preferences and registers itself for activity callbacks. Those callbacks track the
 * resumed state, the last resumed activity and whether a Billing activity is open. Severe memory
 * trims start a storage task, and configuration changes reset the screen and time format caches.
 */
package net.lormelix.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

import net.lormelix.db.NotificationStorageTask;
import net.lormelix.util.async.TaskRunner;

/**
 * App base class with some common and very usable methods
 */
public abstract class AppBase extends Application implements Application.ActivityLifecycleCallbacks{
    /**
     * Also used as the log tag by the StrictMode violation listeners.
     */
    public final static String TAG = "AppBase";
    /**
     * Null until attachBaseContext runs, so static helpers that use it, such as getPreferences and
     * getAppInstallTime, only work after that point.
     */
    public volatile static AppBase instance;
    public volatile static Executor executor;
    /**
     * Built lazily by getPreferences and reset to null in attachBaseContext.
     */
    public volatile static SharedPreferences sharedPrefs;

    public static String versionName = "1.0";
    public static short schemaVersion = 1;
    /**
     * Both verbose and environment are overwritten in onCreate from the debuggable flag.
     */
    public static boolean verbose = true;
    public static String environment = "prod"; //prod, dev
    public static boolean debuggable;
    /**
     * True between an activity's resume and its pause. During a switch from one activity to
     * another it is briefly false, because the old activity pauses before the new one resumes.
     */
    public static boolean resumed;
    public static boolean billingOpen;
    /**
     * Simple class name of the most recently resumed activity.
     */
    public static String lastActivity;
    public static long startTime;

    public static int cacheVersion = 1;

    /**
     * @return instance of active AppBase class
     */
    public static AppBase getInstance(){
        return instance;
    }

    public AppBase() {
        super();
    }

    @Override
    @CallSuper
    public final void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        instance = this;
        // A new Application starts without the preferences and package manager cached for an
        // earlier one (test runs create several in one process).
        sharedPrefs = null;
        SystemUtils.packageManager = null;
        startTime = System.currentTimeMillis();
        // Depends on instance being set on the line above.
        executor = ContextCompat.getMainExecutor(instance);
    }

    /**
     * @return filtered stack trace of the throwable, containing stack trace print from throwable original place until going out of "net.lormelix"
     */
    public static String getFilteredStackTrace(Throwable e){
        StackTraceElement[] trace = e.getStackTrace();
        // Frame 0 is where the throwable was created. firstIndex is the first frame from
        // net.lormelix, or -1 if there is none.
        int firstIndex = -1;
        for(int i=0; i < trace.length; i++){
            if(trace[i].getClassName().startsWith("net.lormelix.")){
                firstIndex = i;
                break;
            }
        }
        // If no frame comes from net.lormelix, the result is an empty string.
        if(firstIndex == -1)
            return "";

        StringBuilder sb = new StringBuilder();
        // The frame just before the first app frame is kept too, because it shows which library or
        // platform call was reached from app code.
        if(firstIndex > 0){
            sb.append("\tat ").append(trace[firstIndex - 1]).append("\n"); //prepend ' at ' which is not included in StackTraceElement.toString()
        }

        // Stops at the first frame outside net.lormelix after the app run. For example, frames
        // [StrictMode.x, net.lormelix.A.y, net.lormelix.B.z, Activity.w] give the lines for
        // StrictMode.x, A.y and B.z.
        for(int i=firstIndex; i < trace.length; i++){
            if(trace[i].getClassName().startsWith("net.lormelix.")){
                sb.append("\tat ").append(trace[i]).append("\n"); //prepend ' at ' which is not included in StackTraceElement.toString()
            }else{
                break;
            }
        }
        // trim drops the leading tab and the trailing newline.
        return sb.toString().trim();
    }

    @Override
    @CallSuper
    public void onCreate() {
        super.onCreate();

        // Tests the FLAG_DEBUGGABLE bit in the manifest flags of the running build.
        debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if(debuggable) {
            environment = "dev";
            verbose = true;
            Log.v(TAG, "onCreate, ENV: " + environment);
            // StrictMode reporting is turned on only in debuggable builds.
            enableStrictViolationLog();
        }else{
            environment = "prod";
            verbose = false;
            Log.v(TAG, "onCreate, ENV: " + environment);
        }

        getPreferences(); //create preferences now
        // Registration is what makes the onActivity callbacks below run.
        registerActivityLifecycleCallbacks(this);

        // Posted to the main looper with a 3000 ms delay, so the runnable runs after onCreate has
        // returned; its byte argument is passed on unchanged.
        new Handler(Looper.getMainLooper()).postDelayed(new com.vungle.ads.internal.omsdk.DeferredActionRunnable(this, (byte) 17), 3000);
    }

    /**
     * @return time when the app was installed
     */
    public static long getAppInstallTime(){
        // A stored value of 0 means no install time has been saved yet.
        long time = SystemUtils.getLong2("app_install_time");

        if(time == 0){
            String packageName = instance.getPackageName();
            // Reads firstInstallTime from PackageManager. Any failure is logged and time stays 0.
            try{
                PackageManager pm = SystemUtils.packageManager();
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                time = packageInfo.firstInstallTime;
            }catch (Exception e){
                Log.e("HApps", "getAppTimeInstall", e);
            }

            // If the package lookup fails, the current time is used as the install time.
            if(time == 0){
                time = System.currentTimeMillis();
            }

            // The value comes before the key in putLong2. Storing it means every later call
            // returns the first value found.
            SystemUtils.putLong2(time, "app_install_time");
        }

        return time;
    }

    /**
     * Get app preferences
     */
    public static SharedPreferences getPreferences(){
        SharedPreferences prefs;
        // Double-checked lazy creation: the check inside the class lock stops two threads from
        // both creating the preferences. The volatile field makes the result visible without the
        // lock.
        if(sharedPrefs == null){
            synchronized (AppBase.class) {
                if(sharedPrefs == null)
                    sharedPrefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(instance);
            }
        }

        prefs = sharedPrefs;
        return prefs;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only severe levels start the storage task, with its byte argument passed unchanged, on
        // TaskRunner.
        if (AppBase.isTrimLevelSevere(level)) {
            Log.w(TAG, "onTrimMemory, level: " + level);
            TaskRunner.ensureAsyncResult(TAG + ", onTrimMemory", new NotificationStorageTask((byte) 6));
        }
    }

    public static boolean isDebuggable(){
        return debuggable;
    }

    public static boolean isResumed(){
        return resumed;
    }

    public static boolean isTrimLevelSevere(int level){
        // Uses the platform trim constants (RUNNING_CRITICAL 15, UI_HIDDEN 20, BACKGROUND 40). For
        // example, 15 and 80 return true, while 20 and 10 return false.
        return (level >= TRIM_MEMORY_BACKGROUND || level == TRIM_MEMORY_RUNNING_CRITICAL);
    }

    public static boolean isBillingOpen(){
        return billingOpen;
    }

    private void enableStrictViolationLog(){
        Log.v(TAG, "enableStrictViolationLog");

        // penaltyListener exists from API 28. The listeners run on the main executor and log only
        // violations that involve app frames.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Sets a custom listener on the default policy executor.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyListener(getMainExecutor(), new ThreadViolationListener())
                    .build();

            // Sets a custom listener on the default policy executor.
            StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyListener(getMainExecutor(), new VmViolationListener())
                    .build();

            // Apply the policies
            StrictMode.setThreadPolicy(policy);
            StrictMode.setVmPolicy(vmPolicy);
        } else {
            // Fallback for older versions
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
    }

    /**
     * @return setting string for specified resource in current locale
     */
    public static String getSettingString(int resId){
        // Looks up the string for the current locale through SystemUtils, not through the default
        // resources.
        return SystemUtils.getLocalizedString(resId, SystemUtils.getCurrentLocale());
    }

    public static String getLocalizedString(int resId){
        return getSettingString(resId);
    }

    public static AppBase getAppContext(){
        return instance;
    }

    public static SharedPreferences getSettings(){
        return getPreferences();
    }

    public static boolean isDev(){
        // Compares against the literal, so a null environment gives false.
        return "dev".equals(environment);
    }

    /*
        ActivityLifecycleCallbacks
    */
    @Override public final void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
        final String name = activity.getClass().getSimpleName();
        Log.v(TAG, "onActivityCreated: " + name);
        // Any activity whose simple class name contains Billing sets the flag, and destroying such
        // an activity clears it.
        if(name.contains("Billing"))
            billingOpen = true;
    }

    @Override public final void onActivityDestroyed(@NonNull Activity activity) {
        final String name = activity.getClass().getSimpleName();
        Log.v(TAG, "onActivityDestroyed: " + name);
        if(name.contains("Billing"))
            billingOpen = false;
    }

    @Override public final void onActivityPaused(@NonNull Activity activity) {
        Log.v(TAG, "onActivityPaused: " + (activity != null ? activity.getClass().getSimpleName() : "null"));
        resumed = false;
    }

    @Override public final void onActivityResumed(@NonNull Activity activity) {
        final String name = activity.getClass().getSimpleName();
        Log.v(TAG, "onActivityResumed: " + name);
        resumed = true;
        lastActivity = name;
    }

    @Override public final void onActivitySaveInstanceState(@NonNull Activity activity, Bundle bundle) {
        Log.v(TAG, "onActivitySaveInstanceState: " + (activity != null ? activity.getClass().getSimpleName() : "null"));
    }

    @Override public final void onActivityStarted(@NonNull Activity activity) {
        Log.v(TAG, "onActivityStarted: " + (activity != null ? activity.getClass().getSimpleName() : "null"));
    }

    @Override public final void onActivityStopped(@NonNull Activity activity) {
        Log.v(TAG, "onActivityStopped: " + (activity != null ? activity.getClass().getSimpleName() : "null"));
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v(TAG, "onConfigurationChanged");
        // Screen size and the other derived values depend on the configuration, so they are set
        // back to -1.
        SystemUtils.screenWidthPx = -1; //clean up SystemUtils cache
        SystemUtils.screenHeigthPx = -1;
        SystemUtils.cachedValue = -1;
        SystemUtils.cachedOther = -1;
        SystemUtils.statusBarIconSizeCache = -1;
        SystemUtils.notificationIconWidthCache = -1;
        SystemUtils.cachedFlag = -1;
        // Resets TimeFormat's cached 24-hour check and held date format, because the locale can
        // change with the configuration.
        TimeFormat.is24HourChecked = false;
        TimeFormat.dateFormatHolder.remove();
    }
}
