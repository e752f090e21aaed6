/*
 * Handles the camera app's result: RESULT_OK reports the URI prepared before launch as the
 * selected image, any other code reports a cancel, and a null listener skips both.
 */
package net.lormelix.util;

import android.app.Activity;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * HSelectImage camera result handler.
 */
public final class CameraResultHandler implements HActivityResult.OnActivityResult {
    public final HSelectImage selectImage;

    public CameraResultHandler(HSelectImage selectImage) {
        this.selectImage = selectImage;
    }

    @Override
    public final void onActivityResult(
            @NonNull Object activityResult,
            @Nullable Bundle savedInstanceState
    ) {
        final ActivityResult result = (ActivityResult) activityResult;
        if(result.getResultCode() == Activity.RESULT_OK) {
            // The camera app writes into outputFileUri, which was set before launch, so the
            // returned intent's data is not read.
            if(selectImage.selectImageListener != null)
                selectImage.selectImageListener.onSelectedImage(selectImage.outputFileUri);
            return;
        }
        if(selectImage.selectImageListener != null)
            selectImage.selectImageListener.onCancel();
    }
}
