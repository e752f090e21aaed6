package net.lormelix.util;

import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * It's simple helper for {@link ActivityResultLauncher}, so you can register simple like this:
 * <pre>{@code
 * void someMethod() { //called from any place
 *      HActivityResult.registerActivityForResult(this).launch(new Intent(act, MyActivity.class), new HActivityResult.OnActivityResult<ActivityResult>() {
 *          @Override
 *          public void onActivityResult(final ActivityResult result, final Bundle extras) {
 *              //handled as callback
 *          }
 *      });
 * }
 * }</pre>
 * This calls {@link ActivityResultCaller#registerForActivityResult} once, on construction, with a callback forwarding to the current {@link OnActivityResult}.
 */
public class HActivityResult<Input, Result> {
    private static final String TAG = "HActivityResult";

    private final ActivityResultLauncher launcher;
    private final String logSuffix; //for log only
    private OnActivityResult<Result> onActivityResult;

    /** Log suffix and current callback, for result dispatch outside this class (MultiTaskCallback). */
    public String getLogSuffix() { return logSuffix; }
    public OnActivityResult<Result> getOnActivityResult() { return onActivityResult; }

    public interface OnActivityResult<O> {
        void onActivityResult(final O result, final Bundle extras);
    }

    /**
     * Constructor for internal use.
     * @param caller activity result caller, mostly Activity or Fragment
     * @param contract result contract
     * @param onActivityResult callback for activity result, it can be also set on {@link #launch(Object, OnActivityResult)}
     */
    private HActivityResult(final ActivityResultCaller caller, ActivityResultContract contract, final OnActivityResult<Result> onActivityResult) {
        this.onActivityResult = onActivityResult; //might be null here, it can be set also on #launch()
        // Registered once, here. The lambda captures this, so a result goes to whichever callback
        // is current when it arrives, not the one given at construction.
        this.launcher = caller.registerForActivityResult(contract,
                result -> dispatchResult(this, result));
        this.logSuffix = ", " + contract.getClass().getSimpleName() + " for: " + caller.getClass().getSimpleName();
        Log.v(TAG, "construct" + logSuffix);
    }

    /**
     * Forwards a result to the given instance's callback.
     */
    public static void dispatchResult(HActivityResult ref, Object result) {
        //noinspection unchecked
        ref.callOnActivityResult(result);
    }

    /**
     * Internal, called through {@link #dispatchResult(HActivityResult, Object)}.
     */
    private void callOnActivityResult(final Result result) {
        // Stays null unless the result is ActivityResult carrying a data Intent. It may be an
        // empty bundle when that Intent has no extras.
        Bundle extras = null;
        Log.v(TAG, "callOnActivityResult" + logSuffix + ", result: " + result);
        if (result instanceof ActivityResult) {
            final ActivityResult rd = (ActivityResult) result;
            Intent intent = rd.getData();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                extras = bundle;
                if (bundle != null && !bundle.isEmpty()) {
                    Log.v(TAG, "callOnActivityResult" + logSuffix + ", has extras: " + extras.size());
                    Log.dumpBundle(TAG, bundle);
                }
            }
        }
        // Without a callback, the result is only logged and then dropped.
        if (onActivityResult != null)
            onActivityResult.onActivityResult(result, extras);
        else
            Log.v(TAG, "callOnActivityResult" + logSuffix + ", activity result callback is null");
    }

    //all public methods

    /**
     * Register with the contract for starting an activity by Intent.
     * @param caller activity result caller, mostly Activity or Fragment
     */
    public static HActivityResult<Intent, ActivityResult> registerActivityForResult(final ActivityResultCaller caller) {
        return registerForActivityResult(caller, new ActivityResultContracts.StartActivityForResult());
    }

    /**
     * Start with other contract.
     * @param caller activity result caller, mostly Activity or Fragment
     * @param contract result contract
     */
    public static <Input, Result> HActivityResult<Input, Result> registerForActivityResult(final ActivityResultCaller caller, ActivityResultContract contract) {
        return registerForActivityResult(caller, contract, null);
    }

    /**
     * Start with other contract.
     * @param caller activity result caller, mostly Activity or Fragment
     * @param contract result contract
     * @param onActivityResult callback for activityResult
     */
    public static <Input, Result> HActivityResult<Input, Result> registerForActivityResult(final ActivityResultCaller caller, ActivityResultContract contract, OnActivityResult<Result> onActivityResult) {
        return new HActivityResult<>(caller, contract, onActivityResult);
    }

    /**
     * Launch with the current callback.
     *
     * @param input arguments, mostly Intent
     */
    public void launch(Input input) {
        // Reuses the last callback stored by launch or setOnActivityResult, which may be null.
        launch(input, onActivityResult);
    }

    /**
     * Launch with the given callback.
     *
     * @param input arguments, mostly Intent
     * @param onActivityResult callback, set as current callback by {@link #setOnActivityResult(OnActivityResult)}.
     */
    @SuppressWarnings("unchecked")
    public void launch(Input input, OnActivityResult<Result> onActivityResult) {
        Log.v(TAG, "launch" + logSuffix + ", input: " + (input != null ? input.getClass().isArray() ? Arrays.toString((Object[]) input) : input : "null"));
        if(input instanceof Intent) {
            Bundle bundle = ((Intent) input).getExtras();
            if (bundle != null && !bundle.isEmpty())
                Log.dumpBundle(TAG, bundle);
        }
        // Set before launching so the result of this launch reaches this callback. A null argument
        // clears the stored callback.
        setOnActivityResult(onActivityResult);
        launcher.launch(input, null);
    }

    /**
     * Set activity result callback for use.
     * @param onActivityResult callback for activity result
     */
    public void setOnActivityResult(OnActivityResult<Result> onActivityResult) {
        this.onActivityResult = onActivityResult;
    }
}
