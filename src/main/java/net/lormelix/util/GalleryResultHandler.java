/*
 * Handles the gallery app's result. On RESULT_OK it takes the picked URI from the returned intent
 * and asks selectImage whether a permission is still needed for it. It then reports either that
 * permission or the selected image, and any other result code reports a cancel.
 */
package net.lormelix.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * HSelectImage gallery result handler.
 */
public final class GalleryResultHandler implements HActivityResult.OnActivityResult {
    public final HSelectImage selectImage;

    public GalleryResultHandler(HSelectImage selectImage) {
        this.selectImage = selectImage;
    }

    @Override
    public final void onActivityResult(
            @NonNull Object activityResult,
            @Nullable Bundle savedInstanceState
    ) {
        final ActivityResult result = (ActivityResult) activityResult;
        if(result.getResultCode() == Activity.RESULT_OK) {
            final Intent data = result.getData();
            // With no data intent the URI is null, and that null is still passed to
            // needsPermission and the listener.
            Uri selectedImage = data == null ? null : data.getData();
            String permission = selectImage.needsPermission(selectedImage);
            // A needed permission takes priority, so onSelectedImage is not called for that
            // result.
            if(permission != null){
                if(selectImage.selectImageListener != null)
                    selectImage.selectImageListener.onPermissionNeeded(permission);
                return;
            }
            if(selectImage.selectImageListener != null)
                selectImage.selectImageListener.onSelectedImage(selectedImage);
            return;
        }
        if(selectImage.selectImageListener != null)
            selectImage.selectImageListener.onCancel();
    }
}
