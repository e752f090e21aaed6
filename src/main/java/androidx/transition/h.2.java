package androidx.transition;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.h2;

import com.applovin.impl.n5;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lormelix.notiarch.AGallery;
import net.lormelix.notiarch.ArchBaseActivity;
import net.lormelix.notiarch.R;
import net.lormelix.notiarch.NotificationLiveData;
import net.lormelix.notiarch.GalleryAdapter;
import net.lormelix.notiarch.CopyFileTask;
import net.lormelix.notiarch.ImageViewHolder;
import net.lormelix.notiarch.ZipTask;
import net.lormelix.notiarch.ImportExportUtils;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.DialogHelper;

/**
 * One callback object for many interfaces. The method invoked, and for some methods the tag byte
 * a, decides how b_3 and c_2 are cast, so every constructor call must pass the pair its method
 * expects.
 */
public final class h implements androidx.core.os.c, androidx.concurrent.futures.j, androidx.arch.core.util.a, com.google.android.datatransport.runtime.synchronization.b, com.google.firebase.inject.a, OnCompleteListener, Continuation, com.google.firebase.components.f, net.lormelix.util.view.OnZoomChangeListener, net.lormelix.util.BundleCallback, androidx.lifecycle.i0, androidx.core.view.a0 {
    public final byte a;

    public final Object b_3;
    public final Object c_2;

    public final void a() {
        GalleryAdapter galleryAdapter = (GalleryAdapter) this.b_3;
        ImageViewHolder holder = (ImageViewHolder) this.c_2;

        // A null listener makes zoom changes a no-op, and holder.bound is then left stale.
        if (galleryAdapter.listener != null) {
            boolean zoomed = holder.image.isZoomed();

            // holder.bound keeps the last zoom state reported, so repeated callbacks with an
            // unchanged state never enter or exit zoom mode twice.
            if (holder.bound != zoomed) {
                holder.bound = zoomed;
                AGallery gallery = galleryAdapter.listener.gallery;
                Log.v("AGallery", "onZoomChanged: " + zoomed);

                if (zoomed) {
                    gallery.enterZoomMode();
                    // The return keeps exitZoomMode from running right after enterZoomMode.
                    return;
                }
                gallery.exitZoomMode();
            }
        }
    }

    @Override
    public final void d(Bundle bundle, Object obj) {
        androidx.activity.result.b result = (androidx.activity.result.b) obj;
        Log.v("ImportExport", "exportData, activity result: " + result);
        // -1 is Activity.RESULT_OK. The copy starts only if the user confirmed and an Intent came
        // back; any other result falls through to cancel handling.
        if (result.a == -1 && result.b != null) {
            Uri data = result.b.getData();
            if (data != null) {
                final String message = AppBase.getSettingString(R.string.saving);
                DialogHelper.setLoadingMessage(message);
                // The copy runs off the main thread. The source file's byte length is passed with
                // it, and the loading dialog is not dismissed here.
                net.lormelix.util.async.TaskRunner.instance.executeAsync(new CopyFileTask((File) this.b_3, data,
                        (ArchBaseActivity) this.c_2, message, ((File) this.b_3).length()));
                return;
            } else {
                DialogHelper.dismissLoading();
                Toast.makeText(AppBase.context, R.string.save_target_not_selected_correctly_or_unavailable,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        // On cancel, the staged export files are removed before the dialog closes.
        ImportExportUtils.cleanImportExportDir();
        DialogHelper.dismissLoading();
        Toast.makeText(AppBase.context, R.string.canceled, Toast.LENGTH_LONG).show();
    }

    @Override
    public final Object then(Task task) {
        com.google.firebase.messaging.g owner = (com.google.firebase.messaging.g) this.b_3;
        String key = (String) this.c_2;
        // The key is removed from the owner's map while holding the owner's monitor. The task is
        // returned unchanged, so the chain's result passes through.
        synchronized (owner) {
            ((androidx.collection.f) owner.b_3).remove(key);
        }
        return task;
    }

    public h(Object obj, Object obj2, byte b) {
        this.a = b;
        this.b_3 = obj;
        this.c_2 = obj2;
    }

    /**
     * Stores the file in b_3 and the activity in c_2, the layout d reads; tag 12 marks this use.
     */
    public h(ZipTask task, File file, ArchBaseActivity activity) {
        this.a = 12;
        this.b_3 = file;
        this.c_2 = activity;
    }

    @Override
    public final void onCancel() {
        r transition = (r) this.b_3;
        androidx.fragment.app.d runnable = (androidx.fragment.app.d) this.c_2;
        // The transition is cancelled before the follow-up runnable runs.
        transition.cancel();
        runnable.run();
    }

    @Override
    public final void onComplete(Task task) {
        ((FirebaseMessagingService) this.b_3).a((Intent) this.c_2);
    }

    @Override
    public final Object e(androidx.appcompat.widget.y container) {
        switch (this.a) {
            case 9:
                androidx.recyclerview.widget.e0 selector = (androidx.recyclerview.widget.e0) this.c_2;
                String name = (String) this.b_3;
                Context context = (Context) container.a(Context.class);
                // An empty string is the value whenever a lookup finds nothing.
                String value = "";
                // selector.a picks the attribute: 4 is the target SDK, 5 is the min SDK, 6 is the
                // device form factor, and anything else is the installer.
                switch (selector.a) {
                    case 4:
                        ApplicationInfo applicationInfo = context.getApplicationInfo();
                        if (applicationInfo != null) {
                            value = String.valueOf(applicationInfo.targetSdkVersion);
                        }
                        break;
                    case 5:
                        ApplicationInfo applicationInfo2 = context.getApplicationInfo();
                        if (applicationInfo2 != null) {
                            value = String.valueOf(applicationInfo2.minSdkVersion);
                        }
                        break;
                    case 6:
                        // Features are checked in order tv, watch, auto, embedded, and the first
                        // match wins. A phone reports none of them and gets "".
                        if (!context.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
                            if (!context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                                if (!context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                                    // The embedded feature is only checked on API 26 and later.
                                    if (Build.VERSION.SDK_INT >= 26 && context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) {
                                        value = "embedded";
                                    }
                                } else {
                                    value = "auto";
                                }
                            } else {
                                value = "watch";
                            }
                        } else {
                            value = "tv";
                        }
                        break;
                    default:
                        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                        // A null installer, as for a sideloaded app, leaves the value "".
                        if (installerPackageName != null) {
                            value = FirebaseCommonRegistrar.a(installerPackageName);
                        }
                        break;
                }
                return new com.google.firebase.platforminfo.a(name, value);
            default:
                com.google.firebase.components.c component = (com.google.firebase.components.c) this.c_2;
                // The factory call runs inside a systrace section named by b_3. The finally block
                // ends the section even if the factory throws, keeping begin and end balanced.
                try {
                    Trace.beginSection((String) this.b_3);
                    return component.f.e(container);
                } finally {
                    Trace.endSection();
                }
        }
    }

    @Override
    public final void g(Object obj) {
        NotificationLiveData liveData = (NotificationLiveData) this.b_3;
        androidx.lifecycle.i0 observer = (androidx.lifecycle.i0) this.c_2;
        // compareAndSet delivers each set value at most once. A second observer, or a repeat call,
        // sees false and is skipped.
        if (liveData.valueSet.compareAndSet(true, false)) {
            observer.g(obj);
        }
    }

    @Override
    public final Object apply(Object obj) {
        return com.applovin.impl.sdk.ad.b.H1((com.applovin.impl.sdk.ad.b) this.b_3, (MotionEvent) this.c_2,
                (n5) obj);
    }

    @Override
    public final void c(com.google.firebase.inject.b handler) {
        ((com.google.firebase.inject.a) this.b_3).c(handler);
        ((com.google.firebase.inject.a) this.c_2).c(handler);
    }

    @Override
    public final Object b(androidx.concurrent.futures.i completer) {
        androidx.work.j listenerExecutor = androidx.work.j.INSTANCE;
        Executor executor = (Executor) this.b_3;
        switch (this.a) {
            case 1: {
                androidx.work.impl.utils.r foregroundTask = (androidx.work.impl.utils.r) this.c_2;
                // One flag is shared by the listener on the completer's future and by the task run
                // on the executor, so both see the same state.
                AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                androidx.concurrent.futures.h future = completer.c;
                // The listener is attached before the work is queued, so a cancellation that
                // happens before the task runs is still recorded.
                if (future != null) {
                    future.c(listenerExecutor, new androidx.work.o(atomicBoolean, (byte) 0));
                }
                executor.execute(new androidx.emoji2.text.l(atomicBoolean, completer, foregroundTask, (byte) 1));
                // The returned label is the value reported back for case 1; the default case
                // returns Unit.
                return "setForegroundAsync";
            }
            default: {
                kotlin.jvm.functions.a function = (kotlin.jvm.functions.a) this.c_2;
                AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                androidx.concurrent.futures.h future = completer.c;
                if (future != null) {
                    future.c(listenerExecutor, new androidx.work.o(atomicBoolean, (byte) 1));
                }
                executor.execute(new androidx.emoji2.text.l(atomicBoolean, completer, function, (byte) 2));
                return kotlin.y.a;
            }
        }
    }

    @Override
    public final Object execute() {
        androidx.constraintlayout.core.motion.utils.f owner = (androidx.constraintlayout.core.motion.utils.f) this.b_3;
        switch (this.a) {
            case 4:
                ArrayList arrayList = (ArrayList) this.c_2;
                com.google.android.datatransport.runtime.scheduling.persistence.g eventStore = (com.google.android.datatransport.runtime.scheduling.persistence.g) owner.c_2;
                eventStore.getClass();
                // An empty id list issues no DELETE statement.
                if (arrayList.iterator().hasNext()) {
                    eventStore.a().compileStatement("DELETE FROM events WHERE _id in " + com.google.android.datatransport.runtime.scheduling.persistence.g.j(arrayList)).execute();
                }
                return null;
            default:
                HashMap hashMap = (HashMap) this.c_2;
                // Every entry is recorded with reason INVALID_PAYLOD. The Integer count is widened
                // to long, and the key is passed as the log source.
                for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                    com.google.android.datatransport.runtime.scheduling.persistence.g store = (com.google.android.datatransport.runtime.scheduling.persistence.g) owner.i;
                    long intValue = ((Integer) entry.getValue()).intValue();
                    com.google.android.datatransport.runtime.firebase.transport.c reason = com.google.android.datatransport.runtime.firebase.transport.c.INVALID_PAYLOD;
                    String key = (String) entry.getKey();
                    store.h(intValue, reason, key);
                }

                return null;
        }
    }

    @Override
    public final h2 i(View view, h2 insets) {
        Object[][] groups = (Object[][]) this.b_3;
        View rootView = (View) this.c_2;
        // Inset fields are used as a = left, b = top, c = right, d = bottom, as the sums below
        // pair them.
        androidx.core.graphics.b systemInsets = insets.a.h(647);
        net.lormelix.util.Log.v("HDevice", "setupInsets: " + systemInsets);
        // Each group is a token array. A View token picks the target, and a later View token
        // replaces an earlier one. A null token picks rootView, but only if no view was set yet.
        // Null or empty groups are skipped.
        for (Object[] group: groups) {
            if (group != null && group.length != 0) {
                View targetView = null;

                // 0=none, 1=margin, 2=padding, 3=margin if the view has margin params, else padding
                int topType = 0;
                int bottomType = 0;
                int leftType = 0;
                int rightType = 0;

                for (Object token: group) {
                    if (token instanceof View) {
                        targetView = (View) token;
                    } else if (token instanceof Integer) {
                        final int code = (Integer) token;
                        // The tens digit picks the side (1 top, 2 bottom, 3 left, 4 right) and the
                        // units digit picks the type. Unknown codes are ignored, and a later code
                        // for the same side wins.
                        switch (code) {
                            case 11: topType = 1; break;
                            case 12: topType = 2; break;
                            case 13: topType = 3; break;

                            case 21: bottomType = 1; break;
                            case 22: bottomType = 2; break;
                            case 23: bottomType = 3; break;

                            case 31: leftType = 1; break;
                            case 32: leftType = 2; break;
                            case 33: leftType = 3; break;

                            case 41: rightType = 1; break;
                            case 42: rightType = 2; break;
                            case 43: rightType = 3; break;
                        }
                    } else if (token == null) {
                        if (targetView == null) {
                            targetView = rootView;
                        }
                    }
                }

                // A group with neither a View nor a null token cannot be applied.
                if (targetView == null) {
                    Log.e("HDevice", "applyInsetsForView, view null");
                    continue;
                }

                final String targetKey = net.lormelix.util.SystemUtils.describeView(targetView);

                int[] original = null;
                try {
                    // Any tag value that is not an int[] counts as absent and is overwritten
                    // below.
                    Object tagVal = targetView.getTag(R.id.tag_original_insets);
                    if (tagVal instanceof int[]) {
                        original = (int[]) tagVal;
                    }
                } catch (Exception e) {
                    Log.e("HDevice", "getOrSaveOriginalMarginsPaddings, bad tag in: " +
                            net.lormelix.util.SystemUtils.describeView(targetView), e);
                }
                // The first pass saves padding L,T,R,B in slots 0-3 and margins L,T,R,B in slots
                // 4-7. Later passes add insets to these saved values rather than to the current
                // ones, so repeated calls never accumulate. Without margin params, slots 4-7 stay
                // 0.
                if (original == null) {
                    original = new int[8];
                    original[0] = targetView.getPaddingLeft();
                    original[1] = targetView.getPaddingTop();
                    original[2] = targetView.getPaddingRight();
                    original[3] = targetView.getPaddingBottom();

                    android.view.ViewGroup.LayoutParams lp = targetView.getLayoutParams();
                    if (lp instanceof android.view.ViewGroup.MarginLayoutParams) {
                        android.view.ViewGroup.MarginLayoutParams mlp = (android.view.ViewGroup.MarginLayoutParams) lp;
                        original[4] = mlp.leftMargin;
                        original[5] = mlp.topMargin;
                        original[6] = mlp.rightMargin;
                        original[7] = mlp.bottomMargin;
                    }
                    targetView.setTag(R.id.tag_original_insets, original);
                }

                android.view.ViewGroup.MarginLayoutParams mlp = null;
                boolean hasMargins = targetView.getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams;
                if (hasMargins) {
                    mlp = (android.view.ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
                }

                final Set<Character> marginsToApply = new HashSet<>();
                final Set<Character> paddingsToApply = new HashSet<>();

                int newPaddingLeft  = 0;
                int newPaddingTop   = 0;
                int newPaddingRight = 0;
                int newPaddingBottom= 0;
                int newMarginLeft   = 0;
                int newMarginTop    = 0;
                int newMarginRight  = 0;
                int newMarginBottom = 0;

                // Type 2, or type 3 without margin params, adds to padding; type 1 or 3 with
                // margin params adds to the margin. Type 1 without margin params changes nothing.
                // Example: saved top padding 8 and inset top 24 give 32, and the same insets give
                // 32 again next time.
                if (topType == 2 || (topType == 3 && !hasMargins)) {
                    newPaddingTop = original[1] + systemInsets.b;

                    // Only sides whose value differs are marked, so unchanged insets trigger no
                    // setPadding or relayout.
                    if (newPaddingTop != targetView.getPaddingTop())
                        paddingsToApply.add('T');
                } else if ((topType == 1 || topType == 3) && hasMargins) {
                    newMarginTop = original[5] + systemInsets.b;

                    if (newMarginTop != mlp.topMargin)
                        marginsToApply.add('T');
                }

                if (bottomType == 2 || (bottomType == 3 && !hasMargins)) {
                    newPaddingBottom = original[3] + systemInsets.d;

                    if (newPaddingBottom != targetView.getPaddingBottom())
                        paddingsToApply.add('B');
                } else if ((bottomType == 1 || bottomType == 3) && hasMargins) {
                    newMarginBottom = original[7] + systemInsets.d;

                    if (newMarginBottom != mlp.bottomMargin)
                        marginsToApply.add('B');
                }

                if (leftType == 2 || (leftType == 3 && !hasMargins)) {
                    newPaddingLeft = original[0] + systemInsets.a;

                    if (newPaddingLeft != targetView.getPaddingLeft())
                        paddingsToApply.add('L');
                } else if ((leftType == 1 || leftType == 3) && hasMargins) {
                    newMarginLeft = original[4] + systemInsets.a;

                    if (newMarginLeft != mlp.leftMargin)
                        marginsToApply.add('L');
                }

                if (rightType == 2 || (rightType == 3 && !hasMargins)) {
                    newPaddingRight = original[2] + systemInsets.c;

                    if (newPaddingRight != targetView.getPaddingRight())
                        paddingsToApply.add('R');
                } else if ((rightType == 1 || rightType == 3) && hasMargins) {
                    newMarginRight = original[6] + systemInsets.c;

                    if (newMarginRight != mlp.rightMargin)
                        marginsToApply.add('R');
                }

                if (!paddingsToApply.isEmpty()) {
                    Log.v("HDevice", "applyInsetsForView: " + targetKey + ", set paddings: " + paddingsToApply);
                    // Unmarked sides keep their current padding, not the saved original.
                    int finalLeft = paddingsToApply.contains('L') ? newPaddingLeft : targetView.getPaddingLeft();
                    int finalTop = paddingsToApply.contains('T') ? newPaddingTop : targetView.getPaddingTop();
                    int finalRight = paddingsToApply.contains('R') ? newPaddingRight : targetView.getPaddingRight();
                    int finalBottom = paddingsToApply.contains('B') ? newPaddingBottom : targetView.getPaddingBottom();
                    targetView.setPadding(finalLeft, finalTop, finalRight, finalBottom);
                }

                if (mlp != null && !marginsToApply.isEmpty()) {
                    Log.v("HDevice", "applyInsetsForView: " + targetKey + ", set margins: " + marginsToApply);

                    if (marginsToApply.contains('T'))
                        mlp.topMargin = newMarginTop;

                    if (marginsToApply.contains('B'))
                        mlp.bottomMargin = newMarginBottom;

                    if (marginsToApply.contains('L'))
                        mlp.leftMargin = newMarginLeft;

                    if (marginsToApply.contains('R'))
                        mlp.rightMargin = newMarginRight;

                    // Fields on mlp were changed in place; setLayoutParams makes the view take
                    // them up.
                    targetView.setLayoutParams(mlp);
                }
            }
        }

        return h2.b_3;
    }
}
