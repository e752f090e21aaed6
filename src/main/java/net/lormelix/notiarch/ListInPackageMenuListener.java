/*
 * Handles the long-click menu for a single notification. Item 0 shares it through a chooser,
 * optionally with its stored picture as a JPEG. Item 1 copies its text to the clipboard, and item
 * 2 deletes it through a background task. Sharing and copying pick the same body text, preferring
 * textBig, then text, then title, and put the title in front. appItem supplies only the share
 * subject.
 */
package net.lormelix.notiarch;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import net.lormelix.util.AppBase;
import net.lormelix.util.HImage;
import net.lormelix.util.Log;
import net.lormelix.util.async.TaskRunner;
import net.lormelix.util.db.DBDataItem;

/**
 * Click listener for the menu shown after long click on a notification when AMain list shows
 * all notifications in one package.
 */
public final class ListInPackageMenuListener implements DialogInterface.OnClickListener {
    private final AMain activity;
    private final DBDataItem notificationItem, appItem;

    public ListInPackageMenuListener(AMain mainActivity, DBDataItem notificationItem, DBDataItem appItem) {
        activity = mainActivity;
        this.notificationItem = notificationItem;
        this.appItem = appItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.v("AMain", "menuForListInPackage, onClick, which: " + which);
        switch(which) {
            case 0: //share notification
                byte[] picture = (byte[])notificationItem.get("picture");
                Uri shareImageUri = null;
                Context context = activity;

                // Payloads of 10 bytes or fewer are skipped, and the share falls back to text
                // only.
                if(picture != null && picture.length > 10) { //something useful in picture
                    File imageDir = new File(context.getCacheDir(), "image");
                    if(!imageDir.isDirectory())
                        imageDir.mkdir();
                    // A fixed file name is reused for each share, so an earlier image is deleted
                    // before the new one is written.
                    File imageFile = new File(imageDir, "share.jpg");
                    if(imageFile.isFile())
                        imageFile.delete();

                    Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
                    // written stays false when decoding fails, which keeps shareImageUri null and
                    // turns the share into plain text.
                    boolean written = bitmap != null && HImage.writeBitmapToFile(bitmap, imageFile, 100);

                    try {
                        // World read permission is set on both the directory and the file; a
                        // failure here is only logged and does not stop the share.
                        imageDir.setReadable(true, false);
                        imageFile.setReadable(true, false);
                    } catch(Exception e) {
                        Log.exceptionLogAndSendToCrashService("AMain", "onItemLongClick, share, setReadable", e);
                    }
                    // The URI authority is the app package name plus .provider, which must match a
                    // FileProvider declared with that authority.
                    if(written)
                        shareImageUri = FileProvider.getUriForFile(AppBase.getAppContext(), context.getPackageName() + ".provider", imageFile);
                }

                String shareAppTitle = (String)appItem.get("title");
                String shareNotificationTitle = (String)notificationItem.get("title");
                String shareNotificationText = (String)notificationItem.get("text");
                String shareNotificationTextBig = (String)notificationItem.get("textBig");
                // For example, title Hi, text Hello and an empty textBig give Hi, a newline, then
                // Hello; with only a title set, the title appears twice.
                String textContent = !TextUtils.isEmpty(shareNotificationTextBig) ?
                        shareNotificationTextBig : !TextUtils.isEmpty(shareNotificationText) ? shareNotificationText : shareNotificationTitle;
                if(!TextUtils.isEmpty(shareNotificationTitle))
                    textContent = shareNotificationTitle + "\n" + textContent;

                ShareCompat.IntentBuilder ib = new ShareCompat.IntentBuilder(context);
                ib.setSubject(shareAppTitle);
                ib.setText(textContent);
                if(shareImageUri != null) {
                    ib.setType("image/jpeg");
                    ib.setStream(shareImageUri);
                }else{
                    ib.setType("text/plain");
                }
                Intent intent = ib.createChooserIntent();
                // The read grant lets the receiving app open the content URI, and the new-task
                // flag allows starting the chooser from this context.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch(Exception e) {
                    Log.exceptionLogAndSendToCrashService("AMain", "share startActivity", e);
                }
                break;

            case 1: //copy notification
                String titleToCopy = (String)notificationItem.get("title");
                String textToCopy = (String)notificationItem.get("text");
                String textBigToCopy = (String)notificationItem.get("textBig");
                String textToCopyFinal = !TextUtils.isEmpty(textBigToCopy) ? textBigToCopy :
                        !TextUtils.isEmpty(textToCopy) ? textToCopy : titleToCopy;

                // Unlike sharing, the title is added whenever it is non-null, so an empty title
                // still leaves a leading newline.
                if(titleToCopy != null)
                    textToCopyFinal = titleToCopy + "\n" + textToCopyFinal; //add title to text

                ClipboardManager clipboardManager = (ClipboardManager)AppBase.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The title doubles as the clip label.
                ClipData clipData = ClipData.newPlainText(titleToCopy, textToCopyFinal);

                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(AppBase.getAppContext(), R.string.copied, Toast.LENGTH_SHORT).show();
                break;

            case 2: //remove notification
                Log.v("NotificationStorage", "remove" + (AppBase.isDev() ? ": " + notificationItem : ""));
                // The package id comes from the row itself, so the change broadcast targets the
                // notification's own package.
                int packageId = (Integer)notificationItem.get("id_package");
                TaskRunner.getInstance().executeAsync(new DeleteNotificationTask(notificationItem, packageId));
                break;
        }
    }
}
