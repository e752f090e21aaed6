package com.vungle.ads.internal;

import android.widget.Toast;

import java.io.File;

import net.lormelix.notiarch.BaseActivity;
import net.lormelix.notiarch.R;
import net.lormelix.util.AppBase;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.Log;

/**
 * Export reporter (app lambda, posted by CopyFileTask): closes the loading dialog and reports
 * whether the archive was saved to the chosen file.
 */
public final class ExportResultRunnable implements Runnable {
    public final BaseActivity activity;
    public final Boolean result;
    public final File file;
    public final long startTime;

    public ExportResultRunnable(BaseActivity activity, Boolean result, File file, long startTime) {
        this.activity = activity;
        this.result = result;
        this.file = file;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        DialogHelper.dismissLoading();
        boolean ok = Boolean.TRUE.equals(result);
        Log.v("ImportExport", "exportData, saved: " + ok + ", " + file.getName());
        Toast.makeText(AppBase.instance, ok ? R.string.archive_saved : R.string.saving_failed, Toast.LENGTH_LONG).show();
    }
}
