/*
 * Builds the image-source chooser in two phases. call() runs in the background: it asks the
 * package manager for camera and gallery apps, fills selectImage.intentsList with one tagged
 * intent per app, and returns icons and labels in the same order. onPost() then shows a dialog
 * from those lists, and ChooserClickListener uses the click position as an index into intentsList.
 */
package net.lormelix.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;

import androidx.core.util.Pair;

import dialog.DialogBuilder;

import app.listeners.CancelListener;

import java.util.ArrayList;
import java.util.List;

import net.lormelix.util.adapter.ArrayAdapterWithIcon;
import net.lormelix.util.async.TaskRunner;

/**
 * HSelectImage async task used to load available app list for the chooser.
 */
public final class ChooserLoadTask extends TaskRunner.BackgroundTask<Pair<List<Drawable>, List<String>>> {
    public final HSelectImage selectImage;

    public ChooserLoadTask(HSelectImage selectImage) {
        this.selectImage = selectImage;
    }

    @Override
    public final Pair<List<Drawable>, List<String>> call() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        PackageManager pm = selectImage.ctx.getPackageManager();

        selectImage.intentsList = new ArrayList<>();

        List<Drawable> drawableItems = new ArrayList<>();
        //add remove intent, if available
        if(selectImage.removeIntent != null){
            drawableItems.add(selectImage.removeIntentDrawable);
            selectImage.intentsList.add(selectImage.removeIntent);
        }
        //create intents from resolve info and add drawables to the list
        List<ResolveInfo> listCam = pm.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam){
            // Each app gets its own copy of the base intent, pinned to that app's component, so
            // launching it opens that app directly.
            Intent intent_cam = new Intent(captureIntent);
            ActivityInfo activityInfo = res.activityInfo;
            intent_cam.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
            // The label is stored on the intent itself and read back below to build the dialog
            // text. The type extra tells ChooserClickListener which result handler to use.
            intent_cam.putExtra("friendly", res.loadLabel(pm));
            intent_cam.putExtra("type", 115); //camera

            drawableItems.add(res.loadIcon(pm));
            selectImage.intentsList.add(intent_cam);
        }

        List<ResolveInfo> listGallery = pm.queryIntentActivities(galleryIntent, 0);
        for (ResolveInfo res : listGallery){
            Intent intent = new Intent(galleryIntent);
            ActivityInfo activityInfo = res.activityInfo;
            intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
            intent.putExtra("friendly", res.loadLabel(pm));
            intent.putExtra("type", 116); //gallery

            drawableItems.add(res.loadIcon(pm));
            selectImage.intentsList.add(intent);
        }

        List<String> stringItems = new ArrayList<>();
        // Labels are read in intentsList order, which keeps them aligned with drawableItems.
        if(!selectImage.intentsList.isEmpty()){
            for(int i = 0; i < selectImage.intentsList.size(); i++)
                stringItems.add(selectImage.intentsList.get(i).getStringExtra("friendly"));
        }

        return new Pair<>(drawableItems, stringItems);
    }

    @Override
    public final void onPost(Pair<List<Drawable>, List<String>> loadedData) {
        // Nothing is shown if the host activity is finishing; when no activity is set, the dialog
        // is still shown.
        if((selectImage.activity != null && selectImage.activity.isFinishing()))
            return;

        //show chooser
        final DialogBuilder builder = new DialogBuilder(selectImage.ctx, 0);
        builder.setTitle(selectImage.title);
        ArrayAdapter<String> adapter = new ArrayAdapterWithIcon(selectImage.ctx, loadedData.second, loadedData.first);
        builder.setAdapter(adapter, new ChooserClickListener(this));
        // The dialog is stored on selectImage so that ChooserClickListener can dismiss it and can
        // treat null as no open chooser.
        selectImage.imgChooser = builder.create();
        selectImage.imgChooser.setOnCancelListener(new CancelListener(this, 0));
        selectImage.imgChooser.show();
    }
}
