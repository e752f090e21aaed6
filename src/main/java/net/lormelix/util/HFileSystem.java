package net.lormelix.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

import java.util.function.IntConsumer;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Static helpers for app-private files, the cache directory, content Uris and HTTP downloads.
 * Every context lookup goes through AppBase.getAppContext().
 */
public class HFileSystem {
    private static final String TAG = "HFileSystem";
    private static final String[] units = {"B", "kB", "MB", "GB", "TB"};
    private static final String NOMEDIA_FILE_NAME = ".nomedia";
    private static final String TMP_DIR_NAME = ".tmp";

    /**
     * Deleting files from the temp folder, keeping the nomedia file
     */
    public static void cleanTmpDirectory() {
        // Only regular files directly inside the cache directory are deleted. Subdirectories and
        // the .nomedia marker stay, and failed deletes are ignored.
        Log.v(TAG, "cleanTmpDirectory");
        File tmpDir = getTmpDirectory();
        if(tmpDir.isDirectory()){
            File[] listFile = tmpDir.listFiles();
            if(listFile != null){
                for (File file : listFile) {
                    if(file.isFile() && !file.getName().equals(NOMEDIA_FILE_NAME)){
                        Log.v(TAG, "delete: " + file.getPath());
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     Copy file from source to dest
     @param source source file
     @param dest destination file
     @return true = success
     */
    public static boolean copyFile(File source, File dest) {
        Log.v(TAG, "copyFile, source: " + source + ", dest: " + dest);

        // Both channels start as null so the finally block closes only what was opened. If opening
        // dest fails, the source channel is still closed.
        FileChannel in = null;
        FileChannel out = null;

        try {
            in = new FileInputStream(source).getChannel();
            // Opening dest creates it or truncates an existing file. Its parent directory must
            // already exist.
            out = new FileOutputStream(dest).getChannel();

            long size = in.size();
            // The returned count is only logged. True is returned whenever no exception was
            // thrown.
            long bytes = out.transferFrom(in, 0, size);
            Log.v(TAG, "copyFile, bytes: " + readableFileSize(bytes));

            return true;
        } catch (Exception e) {
            Log.e(TAG, "copyFile", e);
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                Log.e(TAG, "copyFile", e);
            }
        }

        return false;
    }

    /**
     Copy source file to target blank Uri, for example incoming uri from
     "Intent.ACTION_CREATE_DOCUMENT" or createDocument().
     Target uri is opened with getContentResolver().openOutputStream(), so it must be writable.
     @param source source file, you can delete source after this call
     @param targetUri target Uri, where to save
     @param deleteSource, if true, source file will be deleted
     @param onProgressListener, to get copy progress
     @return true = success
     */
    public static boolean copyFileToTargetUri(File source, Uri targetUri, boolean deleteSource, IntConsumer onProgressListener) {
        if(source == null || !source.exists()){
            Log.e(TAG, "copyFileToTargetUri, no surce: " + source);
            return false;
        }

        Log.v(TAG, "copyFileToTargetUri, " + source + " => " + targetUri);

        // The length is taken before copying. An empty file gives 0, which turns progress reports
        // off instead of dividing by zero.
        long inputFileLength = source.length();

        try(FileInputStream is = new FileInputStream(source);
            OutputStream os = AppBase.getAppContext().getContentResolver().openOutputStream(targetUri)) {
            // If the resolver hands back no stream, nothing is written, the source is kept and
            // false is returned.
            if(os != null){
                byte[] buffer = new byte[4096];
                long totalReadBytes = 0;
                int length;
                // Starting at -1 makes the first chunk always report, even when it rounds to 0
                // percent.
                int oldPercent = -1;
                while ((length = is.read(buffer)) >= 0) {
                    os.write(buffer, 0, length);

                    if(inputFileLength > 0 && onProgressListener != null){
                        totalReadBytes += length;

                        // The product is computed in long because totalReadBytes is long, so files
                        // above about 21 MB don't overflow int. For example, 10,000 of 40,000
                        // bytes gives 25.
                        int percent = (int)(100 * totalReadBytes / inputFileLength);
                        // A percent is reported only when its whole value changes, so there are at
                        // most 101 calls however many 4 KB chunks are written.
                        if(percent != oldPercent){
                            oldPercent = percent;
                            onProgressListener.accept(percent);
                        }
                    }
                }
                os.flush();
                os.close();

                // The source is deleted only after the whole stream was written and flushed. The
                // result of the delete is not checked, so true is still returned.
                if(deleteSource)
                    source.delete();

                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "copyFileToTargetUri", e);
        }
        return false;
    }

    /**
     Delete all files and folders in the given folder path
     @param path Directory path
     */
    public static void deleteDirContent(String path) {
        // A null or empty path does nothing. The directory itself is kept and only its entries are
        // removed; a plain file path deletes nothing.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (!file.exists()) {
                Log.v(TAG, "deleteDirContent NOT EXIST: " + path);
                return;
            }

            Log.v(TAG, "deleteDirContent: " + path);

            if (file.isDirectory()) {
                File[] fileList = file.listFiles();
                if (fileList != null) {
                    for (File f : fileList) {
                        deleteRecursive(f.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     Recursive file and folders deleting in the given folder
     @param path Directory path, can be only file path
     */
    private static void deleteRecursive(String path){
        if (TextUtils.isEmpty(path)) return;
        File file = new File(path);
        if (!file.exists()) {
            Log.v(TAG, "deleteRecursive NOT EXIST: " + path);
            return;
        }

        Log.v(TAG, "deleteRecursive: " + path);
        // Children are deleted before their directory, since File.delete fails on a non-empty
        // directory. Delete results are not checked.
        if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            if (fileList != null) {
                for (File f : fileList) {
                    deleteRecursive(f.getAbsolutePath());
                }
            }
        }
        file.delete();
    }

    /**
     Get total size of dir
     @param directoryPath directory path
     @return total directory size
     */
    public static long directorySize(String directoryPath) {
        Log.v(TAG, "directorySize: " + directoryPath);
        File directory = new File(directoryPath);
        // A file path returns its own length. A missing path or an empty directory gives 0,
        // because listFiles returns null or an empty array.
        if(directory.isFile()) return directory.length();
        File[] listFile = directory.listFiles();
        if(listFile == null) return 0;
        if(listFile.length == 0) return 0;

        long length = 0;
        listFile = directory.listFiles();
        if(listFile != null)
            for (File file : listFile) {
                if (file.isFile()) length += file.length();
                else length += directorySize(file.getPath());
            }
        return length;
    }

    /**
     * Returns the size the provider reports, or 0 when the query fails, returns no row or the size
     * is null. Callers treat 0 as an unknown size.
     */
    public static long documentLength(Uri uri){
        ContentResolver contentResolver = AppBase.getAppContext().getContentResolver();
        long length = 0;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, new String[] {DocumentsContract.Document.COLUMN_SIZE}, null, null, null);
            // A null cursor throws here, and the catch below turns that into a length of 0.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
               length = cursor.getLong(0);
            }
        } catch (Exception e) {
            android.util.Log.w("DocumentFile", "Failed query: " + e);
        } finally {
            // close quietly, rethrowing only runtime exceptions
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (RuntimeException rethrown) {
                    throw rethrown;
                } catch (Exception ignored) {
                }
            }
        }

        Log.v(TAG, "documentLength, " + uri + ": " + readableFileSize(length));
        return length;
    }

    /**
     Downloads file from content provider uri
     @param sourceUri from uri, e.g. to open user document, use the Intent.ACTION_OPEN_DOCUMENT or Intent.ACTION_GET_CONTENT to obtain this Uri
     @param targetFile to target file
     @param onProgressListener to get on progress
     @return true = success
     */
    public static boolean downloadFileFromUri(Uri sourceUri, File targetFile, IntConsumer onProgressListener) {
        Log.v(TAG, "downloadFileFromUri: " + sourceUri.toString() + " => " + targetFile.getName());

        // The old target is removed before copying, so a failed download never leaves the previous
        // content in place.
        if(targetFile.exists()){ //delete old file
            targetFile.delete();
        }

        // The size is queried before the stream is opened. 0 means unknown, and progress is then
        // never reported.
        long bytesNeeded = documentLength(sourceUri);

        try (InputStream is = AppBase.getAppContext().getContentResolver().openInputStream(sourceUri);
             FileOutputStream os = new FileOutputStream(targetFile)) {
            if(is != null) {
                byte[] buffer = new byte[4096];
                long totalReadBytes = 0;
                int length;
                int oldPercent = -1;
                while ((length = is.read(buffer)) >= 0) {
                    os.write(buffer, 0, length);

                    if (bytesNeeded > 0 && onProgressListener != null) {
                        totalReadBytes += length;
                        // If the provider reports fewer bytes than the stream delivers, percent
                        // can go above 100.
                        int percent = (int) (100 * totalReadBytes / bytesNeeded);
                        if (percent != oldPercent) {
                            oldPercent = percent;
                            onProgressListener.accept(percent);
                        }
                    }
                }
                os.flush();
                return true;
            }else{
                return false;
            }
        } catch (Exception e) {

            Log.e(TAG, "downloadFileFromUri", e);

            // On any failure the partial target is removed, so a truncated file is never left as a
            // result.
            if(targetFile.exists()){ //delete partial file
                targetFile.delete();
            }

            return false;
        }
    }

    /**
     Returns the total size in bytes of the partition containing this path.
     Returns 0 if this path does not exist.
     @return Total size, in bytes.
     */
    public static long getInternalTotalSpace(){
        try {
            // This measures the partition that holds getFilesDir().
            File file = new File(AppBase.getAppContext().getFilesDir().getAbsoluteFile().toString());
            return file.getTotalSpace();
        } catch (Exception e) {
            Log.e(TAG, "getInternalTotalSpace", e);
            return 0;
        }
    }

    /**
     Returns the number of free bytes that are available to this Java virtual machine on the partition specified by the path.
     Note that this is likely to be an under-estimate since it attempts to account for space that the VM doesn't have permission to write to.
     Returns 0 if this path does not exist.
     @return the number of available free bytes
     */
    public static long getInternalUsableSpace(){
        try {
            File file = new File(AppBase.getAppContext().getFilesDir().getAbsoluteFile().toString());
            return file.getUsableSpace();
        } catch (Exception e) {
            Log.e(TAG, "getInternalUsableSpace", e);
            return 0;
        }
    }

    /**
     * Gets PackageManager and PackageInfo, and returns packageInfo.applicationInfo.dataDir
     * @param packageName package name of app
     * @return dataDir of other package
     */
    public static String getPackageDataDir(String packageName) {
        try {
            PackageManager pm = AppBase.getAppContext().getPackageManager();
            if (pm != null) {
                // An unknown package makes getPackageInfo throw. That is caught, so null is
                // returned for unknown packages and for any other failure.
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    if (applicationInfo != null) {
                        return applicationInfo.dataDir;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getPackageDataDir", e);
        }
        return null;
    }

    /**
     Get real absolute path from content uri
     @param contentURI file Uri
     @return file path
     */
    public static String getRealPathFromURI(Uri contentURI) {
        // The Uri's own path is used when the query returns null or has no DATA column.
        String path = contentURI.getPath();
        Cursor cursor = AppBase.getAppContext().getContentResolver().query(contentURI, null, null, null, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if(idx == -1){
                    path = contentURI.getPath();
                }else{
                    path = cursor.getString(idx);
                }
            } finally {
                cursor.close();
            }
        }
        return path;
    }

    /**
     Get String from Internet URL
     @param url internet url
     @return response body string
     */
    @SuppressWarnings({"resource", "RedundantSuppression"})
    public static String getStringFromUrl(String url){
        Log.v(TAG, "getStringFromUrl: " + url);

        // A null or empty url logs and returns null without making any request.
        if(url != null && !url.isEmpty()){
            Response response;

            OkHttpClient client = Backend.getClient();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.method("GET", null);
            Request request = requestBuilder.build();

            Call call = client.newCall(request);
            try {
                response = call.execute();

                // Only status codes 200 and 201 count as success. Any other value returns null
                // without reading the body.
                if(response.code() == 200 || response.code() == 201){
                    ResponseBody body = response.body();

                    if (body != null) {
                        return body.string();
                    }
                }else{
                    Log.e(TAG, "getStringFromUrl, response code != 200 (201)");
                    response.close();
                    return null;
                }
            }catch (Exception e){
                // Failures while executing or reading the body also end in null.
                Log.e(TAG, "getStringFromUrl, request", e);
            }
        }else{
            Log.e(TAG, "getStringFromUrl, bad url");
        }

        return null;
    }

    /**
     TMP directory - the app cache directory, containing a nomedia file
     @return tmpDir
     */
    public static File getTmpDirectory(){
        File tmpDir = AppBase.getAppContext().getCacheDir();

        Log.v(TAG, "getTmpDirectory: " + tmpDir.getAbsolutePath());

        // The result of mkdirs is not checked; the directory is returned either way.
        if (!tmpDir.exists()){
            Log.v(TAG, "getTmpDirectory: dir not exists, create");
            tmpDir.mkdirs();
        }

        // The .nomedia file keeps media scanners from indexing cached files. cleanTmpDirectory
        // skips it, so it survives cleaning.
        File nomedia = new File(tmpDir, NOMEDIA_FILE_NAME);
        if(!nomedia.exists()){
            Log.v(TAG, "getTmpDirectory: create nomedia file");
            try{
                nomedia.createNewFile();
            }catch (Exception e){
                Log.e(TAG, "getTmpDirectory", e);
            }
        }else{
            Log.v(TAG, "getTmpDirectory: nomedia file exists");
        }

        return tmpDir;
    }

    /**
     User private directory
     @param name user folder name, example: UID0123456789
     @return dirPath
     */
    public static File getUserDirectory(String name){
        // The name is resolved under getFilesDir(). A name containing separators creates nested
        // folders through mkdirs.
        File dir = new File(AppBase.getAppContext().getFilesDir(), name);

        Log.v(TAG, "getUserDirectory: " + dir.getAbsolutePath());

        if (!dir.exists()) {
            Log.v(TAG, "getUserDirectory: dir not exists, create");
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Checks whether the uri resolves to an existing local file
     * @param uri uri Uri, to open file
     * @return true = file exists, otherwise false
     */
    public static boolean isAccessibleURI(Uri uri){
        try{
            // Any exception from resolving the path gives false, and so does a null or empty path.
            String path = getRealPathFromURI(uri);
            if(!TextUtils.isEmpty(path)){
                File file = new File(path);
                return file.exists();
            }
        }catch (Exception e){
            Log.e(TAG, "isAccessibleURI", e);
        }
        return false;
    }

    /**
     Open file intent, use for example startActivityForResult.
     <br>Required enabled
     "Intent.CATEGORY_OPENABLE" and "Intent.ACTION_OPEN_DOCUMENT".
     <br>You should save the content Uri, because when reopening the file,
     you will need to take a new permission (getContentResolver().takePersistableUriPermission()).
     @param mimeTypes filter to mime types, example: "image/jpeg", "*\/*" for all, if use filter,
     you can to advanced filtering to use multiple selections and / or using wildcards for creating
     families:
     <p>String[] mimeTypes = {"image/jpeg", "image/png", "image/*", "*\/*"};
     @return openFileIntent
     */
    public static Intent openDocumentIntent(String[] mimeTypes) {
        Intent openFileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        openFileIntent.addCategory(Intent.CATEGORY_OPENABLE);

        // A broad type is set so the picker filters by the list in EXTRA_MIME_TYPES rather than by
        // a single type.
        openFileIntent.setType("*/*");
        openFileIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        Log.v(TAG, "openDocumentIntent: "  + openFileIntent);
        Log.dumpBundle(TAG, openFileIntent.getExtras());

        return openFileIntent;
    }

    public static byte[] readBytesFromFile(File file) throws IOException {
        try (InputStream is = new FileInputStream(file)) {
            long longlen = file.length();
            // Byte arrays are indexed by int, so files longer than Integer.MAX_VALUE bytes are
            // rejected before allocating.
            if (longlen > Integer.MAX_VALUE)
                throw new IOException("Could not completely read file " + file.getName() + " as it is too long (" + longlen + " bytes, max supported " + Integer.MAX_VALUE + ")");
            int len = (int)longlen;
            byte[] bytes = new byte[len];

            //Read in the bytes
            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked for, so the loop runs until the array is full
            // or read returns -1. A file that shrank after its length was taken fails the check
            // below.
            while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }

            //Ensure all the bytes have been read in
            if (offset < bytes.length)
                throw new IOException("Could not completely read file " + file.getName());

            return bytes;
        }
    }

    /**
     Reading Object from private file
     @param fileName private file name
     @return Object, dangerous if an old class is casted to a new one
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Object> T readObjectFromPrivateFile(String fileName) {
        // This is synchronized on the class together with writeObjectToPrivateFile, so a read
        // never overlaps a write made through this class.
        Log.v(TAG, "readObjectFromPrivateFile: " + fileName);

        try (FileInputStream input = AppBase.getAppContext().openFileInput(fileName);
             ObjectInputStream in = new ObjectInputStream(input)){
            return (T) in.readObject();
        } catch (Throwable e) {
            Log.e(TAG, "readObjectFromPrivateFile, readObject", e);
        }
        // Reached only when reading failed. The unreadable file, whether missing, corrupt or of an
        // incompatible class, is removed so the next read starts fresh, and null is returned.
        try {
            AppBase.getAppContext().deleteFile(fileName);
        } catch (Throwable e) {
            Log.e(TAG, "readObjectFromPrivateFile, deleteFile", e);
        }
        return null;
    }

    public static String readableFileSize(long size) {
        // Zero and negative sizes return "0" with no unit, because log10 is undefined there.
        if (size <= 0) return "0";
        // digitGroups is the largest power of 1024 not above size. For example, 1,536,000 gives a
        // log ratio of about 2.06, so 2; then 1,536,000 / 1,048,576 = 1.46, formatted as "1.5 MB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     Save file from url to target file
     @param sourceUrl file path, there can be: file:// local; / local leading slash; http: or https;
     @param targetFile target file
     @return true success
     */
    public static boolean saveFileFromUrl(String sourceUrl, File targetFile){
        Log.v(TAG, "saveFileFromUrl, " + sourceUrl + " => " + targetFile + " ...");

        if(sourceUrl != null && !sourceUrl.isEmpty() && targetFile != null){

            //LOCAL
            if(sourceUrl.startsWith("file://") || sourceUrl.startsWith("/")){
                File sourceFile = new File(sourceUrl.replace("file://", ""));
                if(sourceFile.isFile()){
                    return copyFile(sourceFile, targetFile);
                }
                return false;
            }else if(sourceUrl.startsWith("http")){
                //HTTP
                Response response = null;

                OkHttpClient client = Backend.getClient();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(sourceUrl);
                requestBuilder.method("GET", null);
                Request request = requestBuilder.build();

                Call call = client.newCall(request);
                try {
                    response = call.execute();

                    if(response.code() == 200 || response.code() == 201){
                        ResponseBody body = response.body();

                        if (body != null) {
                            byte[] buff = new byte[8192];
                            long downloaded = 0;

                            // contentLength is only logged. An unknown length of -1 prints as "0".
                            Log.v(TAG, "saveFileFromUrl, targetSize: " + readableFileSize(body.contentLength()));

                            InputStream inputStream = body.byteStream();
                            try (OutputStream outputStream = new FileOutputStream(targetFile)) {

                                for (;;) {
                                    int read = inputStream.read(buff);

                                    if (read == -1) {
                                        break;
                                    }

                                    outputStream.write(buff, 0, read);

                                    downloaded += read;
                                }

                                outputStream.flush();
                            } catch (IOException e) {
                                targetFile.delete();
                                throw e;
                            }

                            // An empty body counts as a failed download.
                            if(downloaded == 0){
                                Log.e(TAG, "saveFileFromUrl, downloaded = 0");
                                return false;
                            }
                        }else{
                            Log.e(TAG, "saveFileFromUrl, body is null");
                            return false;
                        }
                    }else{
                        Log.e(TAG, "saveFileFromUrl, response code != 200 (201)");
                        return false;
                    }
                }catch (Exception e){
                    Log.e(TAG, "saveFileFromUrl, request", e);
                    return false;
                } finally {
                    if (response != null) response.close();
                }
            }else{
                Log.e(TAG, "saveFileFromUrl, bad protocol: " + sourceUrl);
                return false;
            }
        }else{
            Log.e(TAG, "saveFileFromUrl, bad input");
            return false;
        }

        // Reached only after a non-empty HTTP download.
        return true;
    }

    /**
     Save file intent, use for example startActivityForResult.
     <br>Required enabled "Intent.CATEGORY_OPENABLE" and "Intent.ACTION_CREATE_DOCUMENT".
     <br>You should save the content Uri, because when reopening the file,
     you will need to take a new permission (getContentResolver().takePersistableUriPermission()).
     @return openFileIntent
     */
    public static Intent saveFileIntent(File fromFile) {
        if(fromFile == null || !fromFile.exists()){
            Log.e(TAG, "startSaveFileIntent, no source: " + fromFile);
            return null;
        }

        String fileName = fromFile.getName();

        String mimeType = null;
        int separatorPos = fileName.lastIndexOf('.');
        // A value above 0 skips names that begin with a dot, such as ".nomedia", and names with no
        // dot at all. The extension is lowercased before the lookup, so "Backup.DB" looks up "db".
        if(separatorPos > 0){
            String extension = fileName.substring(separatorPos + 1).toLowerCase();
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        if(mimeType == null){
            // This check is case-sensitive, so a name ending in ".DB" that MimeTypeMap doesn't
            // know gets the octet-stream type.
            if(fileName.endsWith(".db")) mimeType = "application/x-sqlite3";
            else mimeType = "application/octet-stream";
        }

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        // The dialog offers the source file's own name as the default title.
        intent.putExtra(Intent.EXTRA_TITLE, fileName);

        Log.v(TAG, "startSaveFileIntent: "  + intent);
        Log.dumpBundle(TAG, intent.getExtras());

        return intent;
    }

    public static void writeBytesToFile(File file, byte[] bytesToWrite) throws IOException {
        // An existing file is truncated and overwritten. Resources close in reverse order, so the
        // buffered stream flushes before the file stream closes.
        try (FileOutputStream fileOS = new FileOutputStream(file);
             BufferedOutputStream bufferedOS = new BufferedOutputStream(fileOS)) {
            bufferedOS.write(bytesToWrite);
            bufferedOS.flush();
        }
    }

    public static synchronized File writeObjectToPrivateFile(String fileName, Object obj){
        Log.v(TAG, "writeObjectToPrivateFile: " + fileName);

        try {
            // This is the same file openFileOutput writes. It is used only to log its size and as
            // the return value.
            File objFile = AppBase.getAppContext().getFileStreamPath(fileName);
            // MODE_PRIVATE replaces any existing content. obj and everything it references must be
            // Serializable; otherwise the exception is caught and null is returned.
            try(FileOutputStream output = AppBase.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE);
                ObjectOutputStream out = new ObjectOutputStream(output)) {
                out.writeObject(obj);
                out.flush();
            }

            if(objFile.exists()) Log.v(TAG, "writeObjectToPrivateFile: "  + objFile + ", " + HFileSystem.readableFileSize(objFile.length()));

            return objFile;
        }catch (Throwable e){
            Log.e(TAG, "writeObjectToPrivateFile: " + fileName, e);
        }

        return null;
    }
}
