/*
 * Reacts to a tap in the image-source chooser: it dismisses the dialog, takes the tapped intent
 * from the shared intentsList by position, and then either reports removal or launches a camera or
 * gallery app with the matching result handler. The dialog, list, launcher and listener all live
 * on the HSelectImage reached through chooserTask.
 */
package net.lormelix.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * HSelectImage chooser click listener.
 */
public final class ChooserClickListener implements DialogInterface.OnClickListener {
    private static final String LOG_TAG = "HSelectImage";

    public final ChooserLoadTask chooserTask;

    public ChooserClickListener(ChooserLoadTask chooserTask) {
        this.chooserTask = chooserTask;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(chooserTask.selectImage.imgChooser == null){
            Log.v(LOG_TAG, "open, onClick, imgChooser is null, cancel");
            return;
        }
        chooserTask.selectImage.imgChooser.dismiss();

        // `which` indexes intentsList directly because ChooserLoadTask builds the adapter labels
        // from that list in the same order.
        final Intent intent = chooserTask.selectImage.intentsList.get(which);
        if(intent == null){
            Log.v(LOG_TAG, "open, onClick, intent is null, cancel");
            return;
        }
        // A missing extra yields 0, which matches no branch below, so such an intent is never
        // launched.
        final int intentType = intent.getIntExtra("type", 0);
        if(intentType == 199){ //remove
            Log.v(LOG_TAG, "open, onClick, remove intent selected");
            if(chooserTask.selectImage.selectImageListener != null)
                chooserTask.selectImage.selectImageListener.onRemove();
            return;
        }

        // A fragment alone is enough to go on; without one, an activity that is not finishing is
        // required.
        if(chooserTask.selectImage.fragment == null && (chooserTask.selectImage.activity == null || chooserTask.selectImage.activity.isFinishing())){
            Log.v(LOG_TAG, "open, onClick, no fragment and no activity for result, cancel");
            return; //no fragment or activity available, nothing to do here
        }

        if(chooserTask.selectImage.activityForResultLauncher == null){
            Log.e(LOG_TAG, "open, onClick, launcher is null, cancel");
            return; //something is wrong, shouldn't be null
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //this will Selectively give URI permission to camera and gallery app
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // The temp URI is stored on selectImage before launch because CameraResultHandler reads it
        // when the camera returns.
        if(intentType == 115){
            //if camera, prepare output file for the camera result handler
            chooserTask.selectImage.outputFileUri = chooserTask.selectImage.createTmpCapturedFileUri();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, chooserTask.selectImage.outputFileUri);
            chooserTask.selectImage.activityForResultLauncher.launch(intent, chooserTask.selectImage.onCameraActivityResult);
        }else if(intentType == 116){ //gallery
            chooserTask.selectImage.activityForResultLauncher.launch(intent, chooserTask.selectImage.onGalleryActivityResult);
        }
    }
}
