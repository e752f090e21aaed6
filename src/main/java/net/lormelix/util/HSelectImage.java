/*
 * Drives picking an image from the gallery or the camera, plus an optional remove entry, and
 * reports the outcome through OnSelectImageListener. open stores the listener and runs
 * ImageChooserTask on TaskRunner. Fields such as the chooser dialog, intent list and capture URI
 * are exposed to code outside the instance through the static get/set pairs. needsPermission
 * probes whether a returned URI is readable and remembers it when a media permission is missing,
 * so tryAfterPermission can deliver it once the user has answered the request.
 * getProcessedImagePath turns a URI into a resized JPEG file.
 */
package net.lormelix.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.lormelix.util.async.TaskRunner;

import unnamed.ActivityResultData;
import unnamed.AlertDialog;
import unnamed.ContextCompat;
import unnamed.StringAppender;

/**
 * Select image from gallery or camera
 */
public class HSelectImage{
    private static final String TAG = "HSelectImage";
    private static final int PICTURE_GAL_CODE = 116;
    private static final int PICTURE_CAM_CODE = 115;
    /**
     * Stored as the "type" extra of the remove intent built by setRemoveIntent, so whoever handles
     * the chosen entry can recognise it by this code.
     */
    private static final int PICTURE_REMOVE_CODE = 199;
    /**
     * Chooser dialog, stored from outside through setImgChooser; null until then.
     */
    private AlertDialog imgChooser;
    private final Context ctx;
    private Activity activity;
    private Fragment fragment;
    /**
     * Supplied by the owner and kept for the instance's whole life; exposed through
     * getActivityForResultLauncher.
     */
    private final HActivityResult<Intent, ActivityResultData> activityForResultLauncher;
    /**
     * Both result listeners are built during field initialization with a reference to this
     * instance, so each HSelectImage has its own pair, exposed through the getters below.
     */
    private final HActivityResult.OnActivityResult<ActivityResultData> onGalleryActivityResult = new GalleryResultListener(this);
    private final HActivityResult.OnActivityResult<ActivityResultData> onCameraActivityResult = new CameraResultListener(this);
    /**
     * URI of the camera output file, written through setOutputFileUri and read through
     * getOutputFileUri.
     */
    private Uri outputFileUri;
    private List<Intent> intentsList;
    private Intent removeIntent;
    private Drawable removeIntentDrawable;
    private OnSelectImageListener selectImageListener;
    private String title;
    private Object tag;
    /**
     * Set only in needsPermission when reading a URI fails for a missing permission;
     * tryAfterPermission hands it to the listener, so it stays null if no such failure happened.
     */
    private Uri afterPermissionUri;
    /**
     * Passed as the JPEG quality to HImage.writeBitmapToFile in getProcessedImagePath.
     */
    private int quality = 90; //0-100

    public interface OnSelectImageListener{
        void onCancel();
        void onPermissionNeeded(String neededPermission);
        void onRemove();
        void onSelectedImage(Uri imgUri);
    }

    /**
     * Create with activity
     * @param act Activity
     * @param activityForResultLauncher Object with activityForResultLauncher support
     */
    public HSelectImage(Activity act, HActivityResult<Intent, ActivityResultData> activityForResultLauncher){
        // The cast selects the private Context constructor; the Activity is then also kept so
        // getActivity can return it.
        this((Context)act, activityForResultLauncher);
        this.activity = act;
    }

    /**
     * Create with fragment
     * @param fragment Fragment
     * @param activityForResultLauncher Object with activityForResultLauncher support
     */
    public HSelectImage(Fragment fragment, HActivityResult<Intent, ActivityResultData> activityForResultLauncher){
        // fragment.getActivity() is typed as an Activity, so this calls the Activity constructor
        // and sets both ctx and activity from the host; the fragment must be attached, otherwise
        // both are null.
        this(fragment.getActivity(), activityForResultLauncher);
        this.fragment = fragment;
    }

    private HSelectImage(Context ctx, HActivityResult<Intent, ActivityResultData> activityForResultLauncher){
        this.ctx = ctx;
        this.activityForResultLauncher = activityForResultLauncher;
    }

    // Accessors used by the chooser task and the activity result listeners
    public static Activity getActivity(HSelectImage image) {
        return image.activity;
    }

    public static HActivityResult<Intent, ActivityResultData> getActivityForResultLauncher(HSelectImage image) {
        return image.activityForResultLauncher;
    }

    public static Context getContext(HSelectImage image) {
        return image.ctx;
    }

    public static Fragment getFragment(HSelectImage image) {
        return image.fragment;
    }

    public static AlertDialog getImgChooser(HSelectImage image) {
        return image.imgChooser;
    }

    public static List<Intent> getIntentsList(HSelectImage image) {
        return image.intentsList;
    }

    public static HActivityResult.OnActivityResult<ActivityResultData> getOnCameraActivityResult(HSelectImage image) {
        return image.onCameraActivityResult;
    }

    public static HActivityResult.OnActivityResult<ActivityResultData> getOnGalleryActivityResult(HSelectImage image) {
        return image.onGalleryActivityResult;
    }

    public static Uri getOutputFileUri(HSelectImage image) {
        return image.outputFileUri;
    }

    public static Intent getRemoveIntent(HSelectImage image) {
        return image.removeIntent;
    }

    public static Drawable getRemoveIntentDrawable(HSelectImage image) {
        return image.removeIntentDrawable;
    }

    public static OnSelectImageListener getSelectImageListener(HSelectImage image) {
        return image.selectImageListener;
    }

    public static String getTitle(HSelectImage image) {
        return image.title;
    }

    public static void setImgChooser(HSelectImage image, AlertDialog imgChooser) {
        image.imgChooser = imgChooser;
    }

    public static void setIntentsList(HSelectImage image, ArrayList<Intent> intentsList) {
        image.intentsList = intentsList;
    }

    public static void setOutputFileUri(HSelectImage image, Uri outputFileUri) {
        image.outputFileUri = outputFileUri;
    }

    /**
     * Static wrappers let code outside the instance call the private helpers with an explicit
     * instance.
     */
    public static Uri createTmpCapturedFileUri(HSelectImage image) {
        return image.createTmpCapturedFileUri();
    }

    public static String needsPermission(HSelectImage image, Uri uri) {
        return image.needsPermission(uri);
    }

    /**
     * Create a tmp random named file to be used to save captured image title
     * @return Uri
     */
    private Uri createTmpCapturedFileUri(){
        // getUriForFile resolves only against a FileProvider declared with this authority whose
        // paths cover the cache subfolder; otherwise it throws.
        String authority = AppBase.getAppContext().getPackageName() + ".fileprovider";
        // The clock and a random value from 0 to 9998 are added as numbers, e.g. 1700000000000 +
        // 42 gives 1700000000042, and that sum is the source of the file name.
        String fileName = StringAppender.appendTo(new StringBuilder(), System.currentTimeMillis() + new Random().nextInt(9999), "");
        final File path = new File(AppBase.getAppContext().getCacheDir(), ".tmpCapturedImg");
        File outFilePath = new File(path, fileName);

        // Only the directory is created; the file itself is left for whatever writes to the
        // returned URI.
        if(!path.exists())
            //noinspection ResultOfMethodCallIgnored
            path.mkdirs();
        // Asks the VM to delete the file at normal exit; nothing else in this class removes it.
        outFilePath.deleteOnExit();

        Log.v(TAG, "createTmpCapturedFileUri, absolute path: " + outFilePath.getAbsolutePath());
        Uri actual = FileProvider.getUriForFile(ctx, authority, outFilePath);

        Log.v(TAG, "createTmpCapturedFileUri, uri: " + actual);

        return actual;
    }

    /**
     * Opens the stream only to test access and closes it at once; returns null for a null URI, for
     * a successful open, or for a failure unrelated to the permission.
     */
    private String needsPermission(Uri uri) {
        if(uri == null){
            Log.v(TAG, "needsPermission, uri is null");
            return null;
        }

        try {
            InputStream is = ctx.getContentResolver().openInputStream(uri);
            if (is != null)
                is.close();
            Log.v(TAG, "needsPermission, GRANTED");
            return null;
        } catch (Exception e) {
            Log.w(TAG, "needsPermission, ex: " + e.getMessage());
            String pName = permissionName();
            String msg = e.getMessage();
            // The permission is recognised only by its name appearing in the exception message,
            // and the URI is kept for a retry only when the runtime check also reports it as not
            // granted.
            if(msg != null && msg.contains(pName)) {
                if (ContextCompat.checkSelfPermission(ctx, pName) != PackageManager.PERMISSION_GRANTED) {
                    Log.v(TAG, "needsPermission, NOT granted");
                    afterPermissionUri = uri;
                    return pName;
                }
            }
        }
        Log.v(TAG, "needsPermission, GRANTED");
        return null;
    }

    /**
     * Return permission name needed for image work
     * @return Permission string
     */
    public static String permissionName(){
        // From API 33 image reads need READ_MEDIA_IMAGES; earlier versions use
        // READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                Manifest.permission.READ_MEDIA_IMAGES :
                Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Resize, scale and compress an image and return it's file path
     * @param uri Resource from where to get
     * @param width Max wanted width
     * @param height Max wanted wheight
     * @return File path of temp directory of generated file (must be deleted by caller) as String, null on fail
     */
    public String getProcessedImagePath(Uri uri, int width, int height){
        Log.v(TAG, "getProcessedImagePath");
        if (uri == null) {
            Log.v(TAG, "getProcessedImagePath, selectedImageUri is null, cancel");
            return null;
        }

        // The name is the clock plus a random 0-9998 summed as numbers, then the size, e.g.
        // 1700000000000 + 500 at 800x600 gives 1700000000500_resized_800x600.jpg.
        File imgOut = new File(HFileSystem.getTmpDirectory(), System.currentTimeMillis() + new Random().nextInt(9999) + "_resized_" + width + "x" + height + ".jpg");
        // FIT scales the image to fit within width by height; a null bitmap ends the call with
        // null before any file is written.
        Bitmap b = HImage.getResizedBitmapFromUri(uri, width, height, HImage.ScalingLogic.FIT, true);
        if(b == null)
            return null;
        // Only a successful write returns the path; the caller then owns the file and must delete
        // it.
        if(HImage.writeBitmapToFile(b, imgOut, quality))
            return imgOut.getPath();
        return null;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Open image picker for select
     * @param listener listener
     */
    public void open(final OnSelectImageListener listener){
        Log.v(TAG, "open");
        // Stored before the task starts, so it is available through getSelectImageListener while
        // the task runs.
        selectImageListener = listener;

        // The remaining work runs in ImageChooserTask on TaskRunner after this call returns.
        TaskRunner.getInstance().executeAsync(new ImageChooserTask(this));
    }

    /**
     * How much to compress the image
     * @param quality Image quality
     */
    public void setQuality(int quality){
        this.quality = quality;
    }

    /**
     * Set remove intent, null for no remove intent added
     * @param txt Button title String
     * @param drawable Button title drawable
     */
    public void setRemoveIntent(String txt, Drawable drawable){
        Log.v(TAG, "setRemoveIntent: " + txt);
        if(txt != null) {
            // The remove entry is an intent with no action or target, carrying its label under
            // "friendly" and PICTURE_REMOVE_CODE under "type"; a null txt clears both the intent
            // and its drawable.
            removeIntent = new Intent();
            removeIntent.putExtra("friendly", txt);
            removeIntent.putExtra("type", PICTURE_REMOVE_CODE);
            removeIntentDrawable = drawable;
        }else{
            removeIntent = null;
            removeIntentDrawable = null;
        }
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Image picker has ended, check permission and return result
     */
    public void tryAfterPermission(){
        // Used after the permission request is answered: a grant delivers the URI saved by
        // needsPermission, a refusal reports onCancel, and with no listener set nothing happens.
        if (ContextCompat.checkSelfPermission(ctx, permissionName()) == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "tryAfterPermission, GRANTED");
            if(selectImageListener != null)
                selectImageListener.onSelectedImage(afterPermissionUri);
        }else{
            Log.v(TAG, "tryAfterPermission, NOT granted");
            if(selectImageListener != null)
                selectImageListener.onCancel();
        }
    }
}
