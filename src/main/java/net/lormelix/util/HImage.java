package net.lormelix.util;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Common helper class for working with images.
 */

@Keep
public class HImage {
    private static final String TAG = "HImage";

    /**
     * Alignment codes for createBitmapFromText. Only CENTER, TRIM and TO_RIGHT change the drawing.
     */
    public static final int TO_LEFT = 1;
    public static final int TO_RIGHT = 2;
    public static final int CENTER = 3;
    public static final int TRIM = 4;

    //region ScalingLogic CROP, FIT
    /**
     * Possible scaling logic options for resizing
     */
    @Keep
    public enum ScalingLogic {
        /**
         * CROP fills the exact target by cutting a centered region. FIT keeps the whole image, so
         * one output side may be smaller than requested.
         */
        CROP, FIT
    }
    //endregion

    //region calculateDstRect
    /**
     * Calculates the destination rect used when drawing a source bitmap scaled
     * to the requested destination dimensions and scaling logic.
     *
     * @param srcWidth  Original width
     * @param srcHeight  Original height
     * @param dstWidth  Requested destination width
     * @param dstHeight  Requested destination height
     * @param scalingLogic Logic to use to avoid image stretching
     * @return Calculated (empty) destination rect in order to resize bitmap
     */
    private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                         ScalingLogic scalingLogic) {
        Rect dstRect;
        // FIT shrinks one side so the whole source fits with its aspect kept. CROP always fills
        // the full destination. The rect starts at the origin, so the output bitmap takes its size
        // and there is no padding. Example: source 400x200 into 100x100 with FIT gives 100x50.
        if(scalingLogic == ScalingLogic.FIT){
            final float srcAspect = (float)srcWidth / (float)srcHeight;
            final float dstAspect = (float)dstWidth / (float)dstHeight;

            if(srcAspect > dstAspect){
                dstRect = new Rect(0, 0, dstWidth, (int)((float)dstWidth / srcAspect));
            }else {
                dstRect = new Rect(0, 0, (int)((float)dstHeight * srcAspect), dstHeight);
            }
        }else{
            dstRect = new Rect(0, 0, dstWidth, dstHeight);
        }

        return dstRect;
    }
    //endregion

    //region calculateSampleSize
    /**
     * Utility function for decoding an image file. The decoded bitmap will be optimized for further
     * scaling to the requested destination dimensions and scaling logic.
     *
     * @param srcWidth  Original width
     * @param srcHeight  Original height
     * @param dstWidth  Requested destination width
     * @param dstHeight  Requested destination height
     * @param scalingLogic Logic to use to avoid image stretching
     * @return Optimal inSampleSize value for BitmapFactory.Options.
     */
    private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                           ScalingLogic scalingLogic) {
        // FIT divides along the side that limits the fit. CROP divides along the side that
        // survives the crop, so the cropped region still covers the target. Example for source
        // 4000x3000 and destination 800x800: FIT gives 4000/800 = 5, CROP gives 3000/800 = 3.
        // Integer division gives 0 when the source is smaller than the destination. Destination
        // sizes must be positive, because a zero divisor throws ArithmeticException.
        if(scalingLogic == ScalingLogic.FIT){
            final float srcAspect = (float)srcWidth / (float)srcHeight;
            final float dstAspect = (float)dstWidth / (float)dstHeight;

            if(srcAspect > dstAspect){
                return srcWidth / dstWidth;
            }else {
                return srcHeight / dstHeight;
            }
        }else{
            final float srcAspect = (float)srcWidth / (float)srcHeight;
            final float dstAspect = (float)dstWidth / (float)dstHeight;

            if(srcAspect > dstAspect){
                return srcHeight / dstHeight;
            }else {
                return srcWidth / dstWidth;
            }
        }
    }
    //endregion

    //region calculateSrcRect
    /**
     * Calculates the part of the source bitmap to draw for the requested
     * destination dimensions and scaling logic.
     *
     * @param srcWidth  Original width
     * @param srcHeight  Original height
     * @param dstWidth  Requested destination width
     * @param dstHeight  Requested destination height
     * @param scalingLogic Logic to use to avoid image stretching
     */
    private static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                         ScalingLogic scalingLogic) {
        // CROP takes a centered region of the source with the destination aspect. Example: source
        // 400x200 into 100x100 gives a region 200 wide starting at left 100, so Rect(100, 0, 300,
        // 200). FIT always uses the whole source.
        if(scalingLogic == ScalingLogic.CROP){
            final float srcAspect = (float)srcWidth / (float)srcHeight;
            final float dstAspect = (float)dstWidth / (float)dstHeight;

            if(srcAspect > dstAspect){
                final int srcRectWidth = (int)((float)srcHeight * dstAspect);
                final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
            }else {
                final int srcRectHeight = (int)((float)srcWidth / dstAspect);
                final int scrRectTop = (srcHeight - srcRectHeight) / 2;
                return new Rect(0, scrRectTop, srcWidth, scrRectTop + srcRectHeight);
            }
        }else {
            return new Rect(0, 0, srcWidth, srcHeight);
        }
    }
    //endregion

    //region correctRotation
    /**
     * Get EXIF information from images, get rotation and correct bitmap.
     *
     * @param imgUri Source image URI
     * @param bmp Resized source bitmap
     */
    public static Bitmap correctRotation(Uri imgUri, Bitmap bmp){
        Log.v(TAG, "correctRotation, uri: " + imgUri);
        int orientation;

        try (InputStream exifStream = AppBase.getAppContext().getContentResolver().openInputStream(imgUri)) {
            // This opens a separate stream only to read EXIF data. Any failure leaves the bitmap
            // unrotated.
            ExifInterface exif = new ExifInterface(exifStream);
            orientation = exif.getRotationDegrees();
        } catch (Exception e) {
            Log.e(TAG, "correctRotation, EXIF IO exception: " + e);
            return bmp;
        }

        if(orientation != 0){
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            Log.v(TAG, "correctRotation, rotate degree: " + orientation + ", size: " + width + " x " + height);

            Matrix matrix = new Matrix();
            matrix.setRotate(orientation);

            try {
                // With a 90 or 270 degree matrix, the new bitmap takes the rotated bounds, so
                // width and height swap.
                return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, false);
            } catch (Exception e) {
                Log.e(TAG, "correctRotation, e: " + e);
                return bmp;
            }
        }else {
            Log.v(TAG, "correctRotation, NO NEED");
            return bmp;
        }
    }
    //endregion

    //region createBitmapFromText
    /**
     * Creates bitmap with text. Uses font from 'assets' folder and text size from resources.
     *
     * @param width Bitmap width
     * @param height Bitmap height
     * @param fontFileName Font filename
     * @param text Text to add to bmp
     * @param colorInt Text color
     * @param textSizeResId Resource ID of text size
     */
    public static Bitmap createBitmapFromText(int width, int height, String fontFileName, String text, int colorInt,
                                              int textSizeResId){
        return createBitmapFromText(width, height, fontFileName, text, colorInt, textSizeResId, CENTER, 0);
    }

    /**
     * Creates bitmap with text. Uses font from 'assets' folder and text size from resources.
     *
     * @param width Bitmap width
     * @param height Bitmap height
     * @param fontFileName Font filename
     * @param text Text to add to bmp
     * @param colorInt Text color
     * @param textSizeResId Resource ID of text size
     * @param align Text align
     */
    public static Bitmap createBitmapFromText(int width, int height, String fontFileName, String text, int colorInt,
                                              int textSizeResId, int align){
        return createBitmapFromText(width, height, fontFileName, text, colorInt, textSizeResId, align, 0);
    }

    /**
     * Creates bitmap with text. Uses font from 'assets' folder and text size from resources.
     *
     * @param width Bitmap width
     * @param height Bitmap height
     * @param fontFileName Font filename
     * @param text Text to add to bmp
     * @param colorInt Text color
     * @param textSizeResId Resource ID of text size
     * @param align Text align
     * @param bgColorInt Bitmap background color. If is 0 then transparent.
     */
    public static Bitmap createBitmapFromText(int width, int height, String fontFileName, String text, int colorInt,
                                              int textSizeResId, int align, int bgColorInt){
        Log.v(TAG, "createBitmapFromText, " + width + "x" + height + ", " + fontFileName + ", text: " + text);

        if(text == null)
            text = "";

        //create target bitmap and canvas
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        //draw BG color
        if(bgColorInt != 0)
            canvas.drawColor(bgColorInt);

        //create paint
        Paint paint = new Paint();
        paint.setTypeface(getTypefaceFromAssets(fontFileName));
        paint.setAntiAlias(true);
        paint.setColor(colorInt);
        // The dimension resource is converted to whole pixels before use as the text size.
        paint.setTextSize(AppBase.getAppContext().getResources().getDimensionPixelSize(textSizeResId));

        int textX = 0;
        // TRIM draws the text centered, then crops the result to the drawn pixels at the end.
        if(align == CENTER || align == TRIM){
            paint.setTextAlign(Paint.Align.CENTER);
            textX = (canvas.getWidth() / 2) + 2;
        }else if(align == TO_RIGHT){
            Rect rect = new Rect();
            paint.getTextBounds(text, 0, text.length(), rect);
            textX = width - rect.width() - 1;
        }

        // Centers the text vertically. Ascent is negative and descent positive, so the baseline
        // sits at centerY - (ascent + descent) / 2. Example: height 100, ascent -40 and descent 10
        // give 50 + 15 = 65.
        float textY = (canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2);
        canvas.drawText(text, textX, (int)textY, paint);

        if(align == TRIM)
            return trimBitmap(bmp);
        else
            return bmp;
    }
    //endregion

    //region createTrimmedBitmapFromText
    /**
     * Create trimmed bitmap target max size 'width x height', from text
     *
     * @param width Max width size of target bitmap
     * @param height Max height size of target bitmap
     * @param fontResId Font resource ID
     * @param text Text to add to bmp
     * @param colorInt Text color
     */
    public static Bitmap createTrimmedBitmapFromText(int width, int height, int fontResId, String text,
                                                     int colorInt){
        Log.v(TAG, "createTrimmedBitmapFromText, START, " + width + "x" + height + ", " + fontResId + ", text: " + text);

        if(text == null)
            text = "";

        // Draws on a canvas twice the target size, so text enlarged by GROW_SIZE has room before
        // trimming. Example: target 200x50 gives a 400x100 canvas and a text size of 50 + 15 = 65.
        final int RESOURCE_MAX = 2; //used to determine big resource size
        final float GROW_SIZE = 0.3f;   //used to grow text size from start size

        //determine big resource size
        final int bigWidth = width * RESOURCE_MAX;
        final int bigHeight = height * RESOURCE_MAX;

        //determine initial text size, use target parameter and grow
        int textSize = height + Math.round(height * GROW_SIZE);

        //create target bitmap and canvas
        Bitmap bmp = Bitmap.createBitmap(bigWidth, bigHeight, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bmp);

        //create paint
        Paint paint = new Paint();
        paint.setTypeface(getTypefaceFromResId(fontResId));
        paint.setAntiAlias(true);
        paint.setColor(colorInt);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        final int textX = (canvas.getWidth() / 2) + 2;
        final float textY = (canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2);
        canvas.drawText(text, textX, (int)textY, paint);

        //trim bitmap
        bmp = trimBitmap(bmp);

        //check if trimmed bitmap is too large and resize again
        if(bmp != null){
            // Floats keep the ratio below from using integer division.
            float w = bmp.getWidth();
            float h = bmp.getHeight();

            // Rescales when the trimmed result overflows either side or is smaller on both. A
            // result that matches one side and is smaller on the other is kept as is.
            if(w > width || h > height || (w < width && h < height)){
                float ratio = w / h;
                int newWidth;
                int newHeight;

                // Fits to the overflowing side, or else to the height. Example: trimmed 300x40
                // into 200x50 gives a width of 200 and a height of round(200 / 7.5) = 27.
                if(w > width){
                    newWidth = width;
                    newHeight = Math.round(width / ratio);
                }else{
                    newHeight = height;
                    newWidth = Math.round(height * ratio);
                }

                // Fitting to the height can push the width over the limit, so this check refits to
                // the width. Example: trimmed 100x20 (ratio 5) into 200x50 first gives 250x50,
                // then 200x40.
                if(newWidth > width || newHeight > height){
                    if(newWidth > width){
                        newWidth = width;
                        newHeight = Math.round(width / ratio);
                    }else{
                        newHeight = height;
                        newWidth = Math.round(height * ratio);
                    }
                }

                Log.v(TAG, "createTrimmedBitmapFromText, trimmed too large, recalculate target size: " + newWidth + "x" + newHeight + ", ratio: " + ratio);
                // The size already matches the trimmed aspect, so FIT produces about newWidth x
                // newHeight.
                bmp = createScaledBitmap(bmp, newWidth, newHeight, ScalingLogic.FIT);
            }
        }

        if(bmp != null)
            Log.v(TAG, "createTrimmedBitmapFromText, END, trimmed bitmap result size: " + bmp.getWidth() + "x" + bmp.getHeight());

        return bmp;
    }
    //endregion

    //region createScaledBitmap
    /**
     * Utility function for creating a scaled version of an existing bitmap
     *
     * @param unscaledBitmap Bitmap to scale
     * @param dstWidth Wanted width of destination bitmap
     * @param dstHeight Wanted height of destination bitmap
     * @param scalingLogic Logic to use to avoid image stretching
     * @return New scaled bitmap object
     */
    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight,
                                            ScalingLogic scalingLogic) {
        if(unscaledBitmap == null){
            Log.e(TAG, "createScaledBitmap, source bitmap is null, cancel");
            return null;
        }

        // Clamping to at least 1 keeps the aspect and sample-size divisions away from zero.
        if(dstWidth < 1)
            dstWidth = 1;
        if(dstHeight < 1)
            dstHeight = 1;

        final long startTime = System.currentTimeMillis();

        final Rect srcRect = calculateSrcRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(),
                dstWidth, dstHeight, scalingLogic);

        final Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(),
                dstWidth, dstHeight, scalingLogic);

        final int width = dstRect.width();
        final int height = dstRect.height();

        // FIT with an extreme aspect can truncate a side to 0. For example, source 1000x1 into
        // 10x10 gives a height of 10/1000, which becomes 0. In that case the original object is
        // returned, not a new bitmap.
        if(width < 1 || height < 1){
            Log.e(TAG, "createScaledBitmap, dest bitmap size must be > 0, cancel");
            return unscaledBitmap;
        }

        final Bitmap scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(scaledBitmap);
        canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));

        // Row bytes times height gives the pixel memory of each bitmap. This is used only for the
        // log line.
        int oldSize = unscaledBitmap.getRowBytes() * unscaledBitmap.getHeight();
        int newSize = scaledBitmap.getRowBytes() * scaledBitmap.getHeight();
        long needTime = System.currentTimeMillis() - startTime;
        Log.v(TAG, "createScaledBitmap, size: " + unscaledBitmap.getWidth() + "x" + unscaledBitmap.getHeight() +
                " => " + dstWidth + "x" + dstHeight + " (" +
                scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight() + "), time: " + needTime +
                " ms, memory: " + HFileSystem.readableFileSize(oldSize) +
                " => " + HFileSystem.readableFileSize(newSize));

        return scaledBitmap;
    }
    //endregion

    //region decodeResource
    /**
     * Helper function for decoding an image file from resources. The decoded bitmap will be
     * optimized for further scaling to the requested destination dimensions and scaling logic.
     *
     * @param res  The resources object containing the image data
     * @param resId  The resource id of the image data
     * @param dstWidth  Width of destination area
     * @param dstHeight Height of destination area
     * @param scalingLogic Logic to use to avoid image stretching
     * @return Decoded bitmap
     */
    public static Bitmap decodeResource(Resources res, int resId, int dstWidth, int dstHeight,
                                        ScalingLogic scalingLogic) {
        Bitmap unscaledBitmap;

        final BitmapFactory.Options options = new BitmapFactory.Options();

        // BEGIN STEP 1
		/*  First decode with inJustDecodeBounds=true to check dimensions  */
        options.inJustDecodeBounds = true;
        // Only the bounds are read here, and no pixel memory is allocated. There is no size check
        // before the second pass.
        BitmapFactory.decodeResource(res, resId, options);
        // END STEP 1

        // BEGIN STEP 2
		/*  Decode bitmap with inSampleSize set  */
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
        // END STEP 2

        unscaledBitmap = BitmapFactory.decodeResource(res, resId, options);

        return unscaledBitmap;
    }
    //endregion

    //region decodeUri
    /**
     * Helper function for decoding an image file. The decoded bitmap will be
     * optimized for further scaling to the requested destination dimensions and scaling logic.
     *
     * @param imgUri  URI of the image
     * @param dstWidth  Width of destination area
     * @param dstHeight Height of destination area
     * @param scalingLogic Logic to use to avoid image stretching
     * @return Decoded bitmap
     */
    private static Bitmap decodeUri(Uri imgUri, int dstWidth, int dstHeight, ScalingLogic scalingLogic){
        if(imgUri == null){
            Log.v(TAG, "decodeUri, uri is null, cancel");
            return null;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();

        // BEGIN STEP 1
		/*  First decode with inJustDecodeBounds=true to check dimensions  */
        options.inJustDecodeBounds = true;

        // Each pass opens a new stream because the bounds pass consumes the first one. For http
        // and https URIs, that means two separate downloads.
        try {
            String scheme = imgUri.getScheme();

            if("http".equals(scheme) || "https".equals(scheme)){
                try (InputStream in = getInputStream(imgUri.toString())) {
                    BitmapFactory.decodeStream(in, null, options);
                }
            }else{
                ContentResolver resolver = AppBase.getAppContext().getContentResolver();
                try (InputStream in = resolver.openInputStream(imgUri)) {
                    BitmapFactory.decodeStream(in, null, options);
                }
            }

            // A stream that cannot be decoded leaves the bounds unset or negative, so the method
            // stops here before the full decode.
            if(options.outWidth < 1 || options.outHeight < 1){
                Log.v(TAG, "decodeUri, incorrect image size, uri: " + imgUri + ", " + options.outWidth + "x" + options.outHeight + ", cancel");
                return null;
            }
            // END STEP 1

            // BEGIN STEP 2
            /*  Decode bitmap with inSampleSize set  */
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
            // The sample size is 0 when the source is smaller than the target, so it is raised to
            // 1 to decode at full size.
            if(options.inSampleSize < 1)
                options.inSampleSize = 1;
            Log.v(TAG, "decodeUri, uri: " + imgUri + ", " + options.outWidth + "x" + options.outHeight +
                    " => " + dstWidth + "x" + dstHeight + ", sample: " + options.inSampleSize);
            // END STEP 2

            if("http".equals(scheme) || "https".equals(scheme)){
                try (InputStream in = getInputStream(imgUri.toString())) {
                    return BitmapFactory.decodeStream(in, null, options);
                }
            }else{
                ContentResolver resolver = AppBase.getAppContext().getContentResolver();
                try (InputStream in = resolver.openInputStream(imgUri)) {
                    return BitmapFactory.decodeStream(in, null, options);
                }
            }
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "decodeUri: " + imgUri, e);
            return null;
        }
    }
    //endregion

    //region drawableToBitmap
    /**
     * Returns a bitmap from a drawable.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if(drawable == null) {
            Log.v(TAG, "drawableToBitmap, drawable is null");
            return null;
        }else if(drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();

        final Bitmap bitmap;

        // Drawables without an intrinsic size report 0 or less, and get a 1x1 bitmap instead.
        if(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        else
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bitmap);
        // This changes the drawable's bounds to match the canvas.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
    //endregion

    //region drawableToBitmapColored
    /**
     * Colors image and converts it to bitmap.
     *
     * @param drawable Source drawable.
     * @param color Tint color.
     * @return Bitmap from Drawable colored programmatically according to "color"
     */
    public static Bitmap drawableToBitmapColored(Drawable drawable, int color){
        if(drawable == null) {
            Log.v(TAG, "drawableToBitmapColored, drawable is null!");
            return null;
        }else if(drawable instanceof BitmapDrawable) {
            final Bitmap srcBitmap = ((BitmapDrawable) drawable).getBitmap();

            if(srcBitmap != null){
                // The mutable ARGB_8888 copy gives the Canvas something it can draw into and
                // leaves the drawable's bitmap untouched.
                Bitmap mutableBitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);

                Paint paint = new Paint();
                // SRC_ATOP keeps the source alpha and replaces the colour, producing a silhouette
                // in the given colour.
                PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                paint.setColorFilter(filter);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

                Canvas canvas = new Canvas(mutableBitmap);
                canvas.drawBitmap(mutableBitmap, 0, 0, paint);

                return mutableBitmap;
            }
        }

        // Drawables that are not bitmaps are tinted in place, which changes the drawable passed
        // in.
        DrawableCompat.setTint(drawable, color);

        return drawableToBitmap(drawable);
    }
    //endregion

    //region fastblur
    /**
     * Apply Blur on Bitmap.
     *
     * @param sentBitmap - Source bitmap.
     * @param radius - Blur radius.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
        // The blur is written into a copy, so sentBitmap keeps its pixels.
        Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
        final RenderScript rs = RenderScript.create(AppBase.getAppContext());
        final Allocation input = Allocation.createFromBitmap(rs, sentBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        final Allocation output = Allocation.createTyped(rs, input.getType());
        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // ScriptIntrinsicBlur accepts radii above 0 up to 25 only.
        script.setRadius(radius);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(bitmap);
        input.destroy();
        output.destroy();
        script.destroy();
        rs.destroy();
        return bitmap;
    }
    //endregion

    //region getBitmapAsByteArray
    /**
     *	Returns Bitmap content as byte[].
     *
     * @param bmp Input bitmap.
     * @param format Compression format.
     * @param quality Compression quality.
     * @return Compressed bitmap as byte[].
     */
    public static byte[] getBitmapAsByteArray(Bitmap bmp, Bitmap.CompressFormat format, int quality){
        if(bmp == null){
            Log.v(TAG, "getBitmapAsByteArray, bitmap is null");
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bmp.compress(format, quality, outputStream);

        try {
            return outputStream.toByteArray();
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getBitmapAsByteArray", e);
            return null;
        }
    }
    //endregion

    //region getBitmapFromUri
    /**
     * Return bitmap from uri.
     *
     * @param imgUri - image URI
     */
    public static Bitmap getBitmapFromUri(Uri imgUri){
        if(imgUri == null){
            Log.v(TAG, "getBitmapFromUri, uri is null, cancel");
            return null;
        }

        try {
            String scheme = imgUri.getScheme();

            if("http".equals(scheme) || "https".equals(scheme)){
                try (InputStream in = getInputStream(imgUri.toString())) {
                    return BitmapFactory.decodeStream(in);
                }
            }else {
                ContentResolver resolver = AppBase.getAppContext().getContentResolver();
                try (InputStream in = resolver.openInputStream(imgUri)) {
                    return BitmapFactory.decodeStream(in);
                }
            }
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getBitmapFromUri: " + imgUri, e);
            return null;
        }
    }
    //endregion

    //region getBitmapFromView
    /**
     * Returns Bitmap container of a View.
     *
     * @param view View containing elements to draw.
     * @return Bitmap.
     */
    public static Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        //Bind a canvas to it
        Canvas canvas = new Canvas(bmp);

        //Get the view's background
        Drawable bgDrawable = view.getBackground();

        // The view needs a non-zero laid-out size, because createBitmap above throws otherwise.
        // The background is drawn at its current bounds, or white is used when the view has none.
        if (bgDrawable!=null)
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);

        // draw the view on the canvas
        view.draw(canvas);

        //return the bitmap
        return bmp;
    }
    //endregion

    //region getBase64FromUri
    /**
     * Return Base64 from uri.
     *
     * @param imgUri Bitmap URI.
     * @param maxWidth Target max width.
     * @param maxHeight Target max height.
     * @param scalingLogic Scaling logic when resizing.
     * @param quality JPEG quality.
     * @param needCorrectRotation Correct rotation according to EXIF data.
     * @return Base64 text or null if error or image was cancelled.
     */
    public String getBase64FromUri(Uri imgUri, int maxWidth, int maxHeight, ScalingLogic scalingLogic, int quality,
                                   boolean needCorrectRotation){
        Log.v(TAG, "getBase64FromUri, uri: " + imgUri + ", " + maxWidth + " x " + maxHeight);

        if(imgUri == null)
            return null;

        Bitmap bmp = getResizedBitmapFromUri(imgUri, maxWidth, maxHeight, scalingLogic, needCorrectRotation);

        if(bmp == null){
            return null;
        }else{
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, bas);
            byte[] byte_arr = bas.toByteArray();
            // The bitmap is recycled after compression and must not be used afterwards.
            bmp.recycle();

            // Base64.DEFAULT wraps lines, so the data URI text contains line breaks.
            return "data:image/jpg;base64," + Base64.encodeToString(byte_arr, Base64.DEFAULT);
        }
    }
    //endregion

    //region getInputStream
    /**
     * Reads image from URL, and return InputStream to decode.
     *
     * @param src Image URL
     */
    private static InputStream getInputStream(String src) {
        Log.v(TAG, "getInputStream: " + src);

        try {
            HttpURLConnection con = (HttpURLConnection)new URL(src).openConnection();
            con.connect();
            // Returns null on any failure. Callers pass the result straight to the decoder.
            return con.getInputStream();
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getInputStream: " + src, e);
            return null;
        }
    }
    //endregion

    //region getResizedBitmapFromUri
    /**
     * Return resized bitmap from uri.
     *
     * @param imgUri Bitmap URI
     * @param maxWidth Target max width.
     * @param maxHeight Target max height.
     * @param scalingLogic Scaling logic when resizing.
     * @param needCorrectRotation Correct rotation according to EXIF data.
     */
    public static Bitmap getResizedBitmapFromUri(Uri imgUri, int maxWidth, int maxHeight,
                                                 ScalingLogic scalingLogic, boolean needCorrectRotation){
        Log.v(TAG, "getResizedBitmapFromUri, uri: " + imgUri + ", " + maxWidth + " x " + maxHeight + ", logic: " + scalingLogic);

        if(imgUri == null)
            return null;

        Bitmap bmp = decodeUri(imgUri, maxWidth, maxHeight, scalingLogic);
        if(bmp == null){
            Log.v(TAG, "getResizedBitmapFromUri, bitmap is null, cancel");
            return null;
        }

        Bitmap bmpScaled = createScaledBitmap(bmp, maxWidth, maxHeight, scalingLogic);
        if(bmpScaled != bmp)
            bmp.recycle();

        // Rotation is applied after scaling. maxWidth and maxHeight therefore limit the unrotated
        // image, and a 90 or 270 degree turn swaps the final width and height.
        if(needCorrectRotation)
            return correctRotation(imgUri, bmpScaled);
        else
            return bmpScaled;
    }
    //endregion

    //region getRoundedCornerBitmap
    /**
     * Creates rounded corner bitmap.
     *
     * @param bitmap Target this bitmap.
     * @param cornerRadius Corner radius.
     * @param topLeft If is true, round top-left corner.
     * @param topRight If is true, round top-right corner.
     * @param bottomLeft If is true, round bottom-left corner.
     * @param bottomRight If is true, round bottom-right corner.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int cornerRadius, boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight){
        Log.v(TAG, "getRoundedCornerBitmap, roundPx: " + cornerRadius);

        try {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            // Builds an alpha mask: a rounded rect, then a square quadrant over each corner that
            // should stay sharp.
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

            if(!topLeft)
                canvas.drawRect(new Rect(0, 0, bitmap.getWidth() / 2, bitmap.getHeight() / 2), paint);

            if(!topRight)
                canvas.drawRect(new Rect(bitmap.getWidth() / 2, 0, bitmap.getWidth(), bitmap.getHeight() / 2), paint);

            if(!bottomRight)
                canvas.drawRect(new Rect(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth(), bitmap.getHeight()), paint);

            if(!bottomLeft)
                canvas.drawRect(new Rect(0, bitmap.getHeight() / 2, bitmap.getWidth() / 2, bitmap.getHeight()), paint);

            // SRC_IN keeps bitmap pixels only where the mask was painted. Only the mask's alpha
            // matters, not its colour.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getRoundedCornerBitmap", e);
            // On any failure the input bitmap is returned unchanged.
            return bitmap;
        }
    }
    //endregion

    //region getTintedDrawable
    /**
     * Get tinted drawable object.
     *
     * @param drawableId Drawable resource ID.
     * @param tintColor Tint color.
     */
    public static Drawable getTintedDrawable(int drawableId, int tintColor){
        Drawable drawable = AppCompatResources.getDrawable(AppBase.getAppContext(), drawableId);
        if(drawable != null){
            // Wrapping lets DrawableCompat apply the tint on all supported platform levels.
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, tintColor);
            return drawable;
        }else
            return null;
    }
    //endregion

    //region getTypefaceFromAssets
    /**
     * Return font from assets.
     *
     * @param fontFileName Font filename.
     */
    public static Typeface getTypefaceFromAssets(String fontFileName){
        try {
            // Any loading error falls back to Typeface.DEFAULT, so callers never get null from
            // this path.
            return Typeface.createFromAsset(AppBase.getAppContext().getAssets(), fontFileName);
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getTypefaceFromAssets: " + fontFileName, e);
            return Typeface.DEFAULT;
        }
    }
    //endregion

    //region getTypefaceFromResId
    /**
     * Return Typeface from Resources to be used with TextView, Paint etc.
     *
     * @param resourceId Font resource ID.
     */
    public static Typeface getTypefaceFromResId(int resourceId){
        try {
            return ResourcesCompat.getFont(AppBase.getAppContext(), resourceId);
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getTypefaceFromResId", e);
            return Typeface.DEFAULT;
        }
    }
    //endregion

    //region resizeBitmapIfNeeded
    /**
     * Utility function for creating a scaled version of an existing bitmap, only if bmp sizes are larger.
     *
     * @param src Bitmap to scale
     * @param dstWidth Wanted width of destination bitmap
     * @param dstHeight Wanted height of destination bitmap
     * @param scalingLogic Logic to use to avoid image stretching
     * @return New scaled bitmap object or source bitmap if dest is larger
     */
    public static Bitmap resizeBitmapIfNeeded(Bitmap src, int dstWidth, int dstHeight,
                                              ScalingLogic scalingLogic){
        if(src == null){
            Log.e(TAG, "resizeBitmapIfNeeded, source bitmap is null, cancel");
            return null;
        }

        if(dstWidth < 1)
            dstWidth = 1;
        if(dstHeight < 1)
            dstHeight = 1;

        // Returns the same object when the bitmap fits both limits, so this never upscales. If
        // only one side is larger, the bitmap is scaled.
        if(src.getWidth() <= dstWidth && src.getHeight() <= dstHeight)
            return src;
        else
            return createScaledBitmap(src, dstWidth, dstHeight, scalingLogic);
    }
    //endregion

    //region setUriToImageView
    /**
     * Set image uri to given ImageView, resize to given size.
     *
     * @param uri Image URI.
     * @param imageView Target ImageView.
     * @param dstWidth Target max width.
     * @param dstHeight Target max height.
     * @param scalingLogic Scaling logic when resizing.
     * @param correctRotation Correct rotation according to EXIF data.
     */
    public static void setUriToImageView(final Uri uri, final ImageView imageView, int dstWidth,
                                         int dstHeight, ScalingLogic scalingLogic, boolean correctRotation){
        Log.v(TAG, "setUriToImageView, uri: " + uri + ", size: " + dstWidth + " x " + dstHeight);
        // A failed decode yields null, which clears the image in the view.
        if(imageView != null)
            imageView.setImageBitmap(getResizedBitmapFromUri(uri, dstWidth, dstHeight, scalingLogic, correctRotation));
    }
    //endregion

    //region setUriToImageView
    /**
     * Set image uri to given ImageView, resize,
     * use width, height of ImageView.
     *
     * @param uri Image URI.
     * @param imageView Target ImageView.
     * @param scalingLogic Scaling logic when resizing.
     * @param correctRotation Correct rotation according to EXIF data.
     */
    public static void setUriToImageView(final Uri uri, final ImageView imageView,
                                         ScalingLogic scalingLogic, boolean correctRotation){
        if(imageView != null){
            int w = imageView.getWidth();
            int h = imageView.getHeight();

            // Falls back to the measured size only when both laid-out sides are 0. If both are
            // still 0, the decode ends with no bitmap.
            if(w == 0 && h == 0){
                w = imageView.getMeasuredWidth();
                h = imageView.getMeasuredHeight();
            }

            setUriToImageView(uri, imageView, w, h, scalingLogic, correctRotation);
        }
    }
    //endregion

    //region squareBitmap
    /**
     * Return transparent square bitmap object.
     *
     * @param src Source bitmap.
     */
    public static Bitmap squareBitmap(Bitmap src){
        if(src == null){
            Log.e(TAG, "squareBitmap, source bitmap is null!");
            return null;
        }

        int w = src.getWidth();
        int h = src.getHeight();

        if(w == h) {
            Log.v(TAG, "squareBitmap, source bitmap is already square (" + w + "x" + h + "), return");
            // An already square input is returned as the same object.
            return src;
        }else{
            int size = Math.max(w, h);
            Bitmap bmp = Bitmap.createBitmap(size, size,
                    Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bmp);

            final Rect srcRect = new Rect(0, 0, w, h);
            final Rect dstRect;
            if(w > h){
                // Pads the shorter side with transparent space to center the image. Example:
                // 300x200 gives size 300 and a destination of Rect(0, 50, 300, 250).
                dstRect = new Rect(0, (size - h) / 2, w, (size + h) / 2);
            }else{
                dstRect = new Rect((size - w) / 2, 0, (size + w) / 2, h);
            }
            Log.v(TAG, "squareBitmap, size: " + w + "x" + h + " => " + size + "x" + size);

            canvas.drawBitmap(src, srcRect, dstRect, null);

            return bmp;
        }
    }
    //endregion

    //region trimBitmap
    /**
     * Trim Image
     *
     * @param input Source bitmap.
     */
    public static Bitmap trimBitmap(Bitmap input) {
        if(input == null){
            Log.e(TAG, "trimBitmap, bmp is null!");
            return null;
        }

        int height = input.getHeight();
        int width = input.getWidth();
        Log.v(TAG, "trimBitmap, img original size: " + width + "x" + height);

        int x, y;

        int stopX = -1;
        int stopY = -1;
        int startX = -1;
        int startY = -1;

        // Scans every pixel with getPixel and keeps the bounding box of all pixels whose ARGB
        // value differs from Color.TRANSPARENT. Cost grows with width times height, so large
        // inputs are slow here.
        for(y = 0; y < height; y++){
            for(x = 0; x < width; x++){
                if(input.getPixel(x, y) != Color.TRANSPARENT){
                    // The first hit sets both start values. startY then stays at the first row
                    // found, since rows are scanned top-down. startX still needs the minimum check
                    // below, because a later row can start further left.
                    if(startX == -1)
                        startX = x;
                    if(startY == -1)
                        startY = y;

                    if(x < startX)
                        startX = x;
                    if(y < startY)
                        startY = y;

                    if(x > stopX)
                        stopX = x;
                    if(y > stopY)
                        stopY = y;
                }
            }
        }

        // A fully transparent input leaves every bound at -1. These fallbacks then select the
        // whole bitmap, so the result is a full-size copy rather than an error.
        if(startX == -1)
            startX = 0;
        if(startY == -1)
            startY = 0;

        if(stopX == -1)
            stopX = width - 1;
        if(stopY == -1)
            stopY = height - 1;

        // Widens the crop five columns to the left, but only when at least five columns are
        // available, so startX never goes negative. The other three edges get no padding.
        if(startX > 4)
            startX -= 5;

        // Bounds are inclusive, hence the +1. For example, start 3 and stop 10 give a width of 8.
        int srcW = stopX - startX + 1;
        int srcH = stopY - startY + 1;

        Log.v(TAG, "trimBitmap, calculated: " + srcW + "x" + srcH +
                ", points: start: " + startX + ":" + startY +
                ", stop: " + stopX + ":" + stopY);

        return Bitmap.createBitmap(input, startX, startY, srcW, srcH);
    }
    //endregion

    //region writeBitmapToFile
    /**
     * Write bitmap object to target file.
     *
     * @param bmp Source bitmap.
     * @param target Target file.
     * @param quality Compression quality.
     * @return true if success, false if error
     */
    public static boolean writeBitmapToFile(Bitmap bmp, File target, int quality){
        Log.v(TAG, "writeBitmapToFile, target: " + target + ", quality: " + quality);

        try{
            FileOutputStream out = new FileOutputStream(target);
            // Always writes JPEG, whatever the file name, so any alpha is lost.
            boolean written = bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            out.close();
            return written;
        } catch (IOException e) {
            // Only IOException is handled here, so a null bmp is a precondition.
            Log.e(TAG, "writeBitmapToFile, e: " + e.getMessage());
            return false;
        }
    }
    //endregion

    //region writeResizedFileToFile
    /**
     * Read resized file, write file 'dest' from 'source'.
     *
     * @param src Source File.
     * @param dst Target File.
     * @param maxWidth Target max width.
     * @param maxHeight Target max height.
     * @param scalingLogic Scaling logic when resizing.
     * @param quality JPEG quality.
     * @param needCorrectRotation Correct rotation according to EXIF data.
     * @return true if success, false if error
     */
    public static boolean writeResizedFileToFile(File src, File dst, int maxWidth, int maxHeight,
                                                 ScalingLogic scalingLogic, int quality, boolean needCorrectRotation){
        Log.v(TAG, "writeResizedBitmapToFile");

        // A file URI takes the ContentResolver path in decodeUri.
        Bitmap bmp = getResizedBitmapFromUri(Uri.fromFile(src), maxWidth, maxHeight, scalingLogic, needCorrectRotation);
        if(bmp == null)
            return false;
        else{
            return writeBitmapToFile(bmp, dst, quality);
        }
    }
    //endregion
}
