/*
 * Drives the settings screen's archive actions under Robolectric and then checks the archive
 * database directly. Before every test the archive is reset, an ASettings activity is set up, and
 * its PrefsFragment is taken from the fragment frame, so clicks go to the preferences the screen
 * really shows. A test adds rows through NotificationStorage.add, clicks a preference by key, and
 * then either confirms the latest dialog or answers the document picker that the click started.
 * waitFor polls for the toast or the finish that ends the background work, and count reads the
 * result.
 */
package net.lormelix.notiarch;

import static net.lormelix.notiarch.SettingsTestSupport.count;
import static net.lormelix.notiarch.SettingsTestSupport.installApp;
import static net.lormelix.notiarch.SettingsTestSupport.notification;
import static net.lormelix.notiarch.SettingsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Archive export, import and clearing from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTransferTest {
    /**
     * Set in openSettings; JUnit 4 builds a new test instance for every test method, so these
     * never carry over between tests.
     */
    private ASettings activity;
    private ASettings.PrefsFragment fragment;
    /**
     * Cache subfolder holding the files handed to the picker and the database extracted from an
     * export.
     */
    private File work;

    @Before
    public void openSettings() {
        SettingsTestSupport.resetArchive();
        activity = Robolectric.buildActivity(ASettings.class).setup().get();
        fragment = (ASettings.PrefsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
        work = new File(ApplicationProvider.getApplicationContext().getCacheDir(), "picked");
        // The return value is ignored because the folder may already exist, and later steps only
        // need it to be there.
        work.mkdirs();
        installApp("com.example.chat", "Chat", true);
        installApp("com.example.mail", "Mail", true);
    }

    @After
    public void closeArchive() {
        SettingsTestSupport.resetArchive();
    }

    /**
     * findPreference returns null for an unknown key, so a misspelled key fails here with a
     * NullPointerException.
     */
    private void click(String key) {
        fragment.findPreference(key).performClick();
    }

    /**
     * Only correct right after an action click, when the newest dialog is that action's
     * confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Three rows from two packages, one second apart; the closing count fails early if storage
     * already held rows or dropped one.
     */
    private void addThree() {
        long now = System.currentTimeMillis();
        NotificationStorage.add(notification("com.example.chat", 1, now - 3000, "One", false, null));
        NotificationStorage.add(notification("com.example.chat", 2, now - 2000, "Two", false, null));
        NotificationStorage.add(notification("com.example.mail", 3, now - 1000, "Three", false, null));
        assertEquals(3, count(null));
    }

    /**
     * Answers the system file picker that the app started with a document Uri, as the documents
     * provider would, backed here by the given local file.
     */
    private void answerPicker(String action, File picked) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Polls instead of reading at once, so a picker request that the activity starts some time
        // after the click is still found.
        waitFor(action, () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // The last path segment is the picked file's name, so exports and imports get distinct
        // document Uris; %3A is the encoded colon of a documents-provider id.
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + picked.getName());
        ContentResolver resolver = activity.getContentResolver();
        // CREATE_DOCUMENT means the app writes, so an output stream into the file is registered;
        // OPEN_DOCUMENT means it reads, so an input stream is registered instead.
        if (Intent.ACTION_CREATE_DOCUMENT.equals(action))
            shadowOf(resolver).registerOutputStream(document, new FileOutputStream(picked));
        else
            shadowOf(resolver).registerInputStream(document, new FileInputStream(picked));
        // RESULT_OK with the Uri as data is the reply a real picker gives, which lets the
        // activity's result handling proceed.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
    }

    private File export() throws Exception {
        File target = new File(work, "saved.zip");
        click("export");
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, target);
        // The export is done only when the saved toast shows, so callers can then read or copy the
        // file safely.
        waitFor("export saved", () -> activity.getString(R.string.archive_saved).equals(ShadowToast.getTextOfLatestToast()));
        return target;
    }

    private static long rows(SQLiteDatabase db, String table) {
        // The table name is concatenated into the SQL; callers pass only fixed names.
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void exportWritesAZipHoldingOneDatabaseWithBothTablesAndAllRows() throws Exception {
        addThree();

        File zip = export();

        File extracted = new File(work, "extracted.db");
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry entry = in.getNextEntry();
            assertNotNull(entry);
            Files.copy(in, extracted.toPath());
            // A second entry would fail the test: the archive must hold exactly one file.
            assertNull(in.getNextEntry());
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(extracted.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // Three message rows from addThree and two package rows, one each for chat and mail.
            assertEquals(3, rows(db, "noti"));
            assertEquals(2, rows(db, "notiPackage"));
        } finally {
            db.close();
        }
    }

    @Test
    public void importOfAnExportBringsRowsBackWithoutDuplicating() throws Exception {
        addThree();
        File zip = export();
        File picked = new File(work, "backup.zip");
        // Copied under another name so the import reads a different document from the one the
        // export wrote.
        Files.copy(zip.toPath(), picked.toPath());
        // Removes one row behind the app's back, leaving 2 of the 3 that the export holds.
        SettingsTestSupport.notiTable().query("DELETE FROM noti WHERE text = 'Three'", null);
        assertEquals(2, count(null));

        click("import");
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, picked);

        waitFor("import finished", () -> activity.getString(R.string.import_done).equals(ShadowToast.getTextOfLatestToast()));
        // Three rows and one 'Three' means only the missing row came back and the two still
        // present were not doubled.
        assertEquals(3, count(null));
        assertEquals(1, count("text = 'Three'"));
    }

    @Test
    public void importOfAFileThatIsNotAnArchiveShowsTheError() throws Exception {
        addThree();
        File picked = new File(work, "notes.txt");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("just some text, not an archive".getBytes("UTF-8"));
        }

        click("import");
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, picked);

        waitFor("error shown", () -> activity.getString(R.string.extracting_failed).equals(ShadowToast.getTextOfLatestToast()));
        // Still 3 after the error toast: a failed import leaves the stored rows untouched.
        assertEquals(3, count(null));
    }

    @Test
    public void deletingTheArchiveEmptiesItAndClosesSettings() {
        addThree();

        click("action_size");
        confirm();

        // The screen finishes once the delete is done, so waiting on that makes the empty count
        // reliable.
        waitFor("settings closed", () -> activity.isFinishing());
        assertEquals(0, count(null));
    }

    @Test
    public void deletingPicturesLeavesNone() {
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff336699);
        NotificationStorage.add(notification("com.example.chat", 1, System.currentTimeMillis(), "Photo", false, picture));
        assertEquals(1, count("picture IS NOT NULL"));

        click("action_del_pics");
        confirm();

        waitFor("pictures deleted", () -> count("picture IS NOT NULL") == 0 && activity.isFinishing());
        // The row itself survives; only its picture is dropped.
        assertEquals(1, count(null));
    }

    @Test
    public void deletingDuplicatesKeepsOne() {
        long now = System.currentTimeMillis();
        NotificationStorage.add(notification("com.example.chat", 1, now - 60000, "Same text", false, null));
        // two more copies of the stored row, minutes apart (capture itself skips a repeat of its last rows)
        String copy = "INSERT INTO noti (originId, id_package, time, title, text) SELECT originId + 1, id_package, time + 1000, title, text FROM noti";
        // Copies every row present, which at this point is only the one just added, giving
        // originId 2 and a time one second later.
        SettingsTestSupport.notiTable().query(copy, null);
        // The WHERE limits this to the original row, so it adds one copy with originId 11 instead
        // of also copying the row from the previous line.
        SettingsTestSupport.notiTable().query("INSERT INTO noti (originId, id_package, time, title, text) SELECT originId + 10, id_package, time + 5000, title, text FROM noti WHERE originId = 1", null);
        NotificationStorage.add(notification("com.example.chat", 9, now, "Other text", false, null));
        assertEquals(4, count(null));

        click("action_del_duplicates");
        confirm();

        // Matched by prefix, so text the app appends after the resource string still counts.
        waitFor("duplicates removed", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.duplicates_removed)));
        // Four rows minus the two removed copies of 'Same text' leaves the original and 'Other
        // text'.
        assertEquals(2, count(null));
        assertEquals(1, count("text = 'Same text'"));
    }
}
