/*
 * Provides static Bitmap helpers for a larger app: choosing a readable contrast color, decoding
 * images with subsampling, resizing, trimming, recoloring icons, picking a palette color and
 * finding the largest picture inside a view tree or RemoteViews. Decoding paths use
 * calculateSampleSize to pick a coarse inSampleSize, then resizeBitmap or resizeBitmapIfNeeded for
 * the exact fit. Icon paths run drawableToBitmap, then trimBitmap, then resizeBitmapIfNeeded.
 * getContrastColor shares a color cache guarded by contrastLock, and getResizedBitmapFromUri
 * shares a lazily created BitmapCache. Failures are logged under the "HImage" tag and usually
 * return null, or the unchanged input where a method says so.
 */
package net.lormelix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.lormelix.util.cache.BitmapCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Helper utils for creating, modifying and analyzing Bitmap and compressed bitmap bytes
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "unused"})
public abstract class BitmapUtils{

    // Only on API level R and newer do the two formats differ; below R both fields hold the same
    // plain WEBP constant.
    public static final Bitmap.CompressFormat losslessFormat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Bitmap.CompressFormat.WEBP_LOSSLESS : Bitmap.CompressFormat.WEBP;
    public static final Bitmap.CompressFormat lossyFormat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;


    /** Marks a missing cache entry */
    private static final int COLOR_CACHE_INVALID = Integer.MIN_VALUE;

    /** hash of fbg, anchor and secondary → cached contrast color */
    public static final SparseIntArray contrastCache = new SparseIntArray();
    // Both cache maps are read and written only inside blocks holding this lock, because
    // SparseIntArray and SparseArray are not synchronized themselves.
    public static final Object contrastLock = new Object();
    /** Inputs stored with each contrastCache entry, so entries of other inputs with the same key are not returned. */
    private static final android.util.SparseArray<int[]> contrastCacheInputs = new android.util.SparseArray<>();

    /**
     * Returns the best contrasting workable color to text, for given foreground anchor vs background.
     * Optimized: cache + early exit + bounded lightness search.
     */
    public static int getContrastColor(int fbg, int anchor, int secondary){
        // A fully transparent background returns secondary directly, and nothing is cached for it.
        if(fbg == Color.TRANSPARENT) return secondary;
        // Alpha is forced to 255 on all three colors, because ColorUtils.calculateContrast rejects
        // a translucent background. Colors that differ only in alpha therefore share one key and
        // one result.
        anchor = 0xFF000000 | anchor;
        fbg = 0xFF000000 | fbg;
        secondary = 0xFF000000 | secondary;

        // The key is an int hash that may overflow and wrap, so different inputs can share a key.
        // The stored inputs are compared before a cached value is trusted.
        int key = ((fbg * 31 + anchor) * 31 + secondary);
        // The lock is released between lookup and store, so two threads may both compute the same
        // entry. Both would store the same result.
        synchronized(contrastLock){
            int cached = contrastCache.get(key, COLOR_CACHE_INVALID);
            int[] inputs = contrastCacheInputs.get(key);
            if(cached != COLOR_CACHE_INVALID && inputs != null && inputs[0] == fbg && inputs[1] == anchor && inputs[2] == secondary) return cached;
        }

        // If the opaque fbg already reaches a 3.0 contrast ratio against anchor, it is returned
        // unchanged.
        int result = fbg;
        if(!(androidx.core.graphics.ColorUtils.calculateContrast(fbg, anchor) >= 3.0)){ // MINIMUM_CONTRAST_RATIO
            // The search keeps fbg's hue and saturation and tries only new lightness values.
            float[] hsl = new float[3];
            androidx.core.graphics.ColorUtils.RGBToHSL(Color.red(fbg), Color.green(fbg), Color.blue(fbg), hsl);
            float originalLightness = hsl[2];
            int validColor = secondary;
            // Any contrasting candidate is at most 1.0 away in lightness, so the first passing
            // step always becomes the current best.
            float closestLightnessDifference = 1.0f;
            // The loop tries 26 lightness values, i/25 for i = 0..25, from 0.0 to 1.0 in steps of
            // 0.04.
            int steps = 25;
            for(int i = 0; i <= steps; i++){
                float ratio = (float) i / steps;
                float l = ratio;
                hsl[2] = l;
                // Standard HSL to RGB conversion: chroma = (1 - |2L - 1|) * S, x is the
                // second-largest component and m raises all channels to lightness L. For example,
                // L = 0.5 and S = 1 give chroma 1 and m 0.
                float chroma = (1f - Math.abs(2f * l - 1f)) * hsl[1];
                float x = chroma * (1f - Math.abs((hsl[0] / 60f) % 2f - 1f));
                float m = l - 0.5f * chroma;
                int rgb;
                // The cast applies to hsl[0] before dividing, so the sector is the whole number of
                // 60-degree hue spans. A hue of exactly 360 gives 6, which is handled together
                // with 5.
                switch((int) hsl[0] / 60){
                    case 0 -> rgb = Color.rgb(clampColorComponent(Math.round((chroma + m) * 255f)), clampColorComponent(Math.round((x + m) * 255f)), clampColorComponent(Math.round(m * 255f)));
                    case 1 -> rgb = Color.rgb(clampColorComponent(Math.round((x + m) * 255f)), clampColorComponent(Math.round((chroma + m) * 255f)), clampColorComponent(Math.round(m * 255f)));
                    case 2 -> rgb = Color.rgb(clampColorComponent(Math.round(m * 255f)), clampColorComponent(Math.round((chroma + m) * 255f)), clampColorComponent(Math.round((x + m) * 255f)));
                    case 3 -> rgb = Color.rgb(clampColorComponent(Math.round(m * 255f)), clampColorComponent(Math.round((x + m) * 255f)), clampColorComponent(Math.round((chroma + m) * 255f)));
                    case 4 -> rgb = Color.rgb(clampColorComponent(Math.round((x + m) * 255f)), clampColorComponent(Math.round(m * 255f)), clampColorComponent(Math.round((chroma + m) * 255f)));
                    case 5, 6 -> rgb = Color.rgb(clampColorComponent(Math.round((chroma + m) * 255f)), clampColorComponent(Math.round(m * 255f)), clampColorComponent(Math.round((x + m) * 255f)));
                    default -> {
                        // unexpected hue: r=g=b=0
                        rgb = Color.rgb(clampColorComponent(0), clampColorComponent(0), clampColorComponent(0));
                    }
                }
                // A candidate counts only if it reaches the same 3.0 ratio against anchor. Among
                // those, the one whose lightness is nearest the original is kept.
                if(androidx.core.graphics.ColorUtils.calculateContrast(rgb, anchor) >= 3.0){ // MINIMUM_CONTRAST_RATIO
                    float d = Math.abs(ratio - originalLightness);
                    // The comparison is strict, so on an exact tie the earlier, darker step wins.
                    if(d < closestLightnessDifference){
                        closestLightnessDifference = d;
                        validColor = rgb;
                    }
                }
            }
            // If no lightness step reached the ratio, secondary (made opaque) is the result.
            result = validColor;
        }

        synchronized(contrastLock){
            // Storing the inputs with the value replaces any older entry whose inputs had the same
            // key.
            contrastCache.put(key, result);
            contrastCacheInputs.put(key, new int[]{fbg, anchor, secondary});
        }
        return result;
    }

    /**
     * Computes the inSampleSize needed to decode srcWidth × srcHeight down to
     * dstWidth × dstHeight. FIT logic.
     */
    public static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight){
        // Any non-positive size is logged and gives 1, which means no subsampling.
        if(dstWidth <= 0 || dstHeight <= 0 || srcHeight <= 0 || srcWidth <= 0){
            Log.e("HImage", "calculateSampleSize, srcWidth: " + srcWidth + ", srcHeight: " + srcHeight + ", dstWidth: " + dstWidth + ", dstHeight: " + dstHeight);
            return 1;
        }
        // FIT logic: the side that is relatively larger decides. For 4000x3000 into 800x800,
        // srcRatio 1.33 > 1, so 4000 / 800 = 5.
        float srcRatio = (float) srcWidth / srcHeight;
        float dstRatio = (float) dstWidth / dstHeight;
        // Integer division gives 0 when the source is smaller than the target. BitmapFactory
        // treats any value of 1 or less as 1 and rounds larger values down to a power of two, so 5
        // decodes as 4.
        return srcRatio > dstRatio ? srcWidth / dstWidth : srcHeight / dstHeight;
    }

    /**
     * Validates the bytes as a possible valid image.
     * There is no guarantee that the bytes represent a valid image that can be read.
     */
    public static boolean isValidImageBytes(@Nullable byte[] imageBytes){
        // Only null or length is checked; arrays of 43 bytes or fewer are rejected without looking
        // at their content.
        return imageBytes != null && imageBytes.length > 43;
    }

    /**
     * Converts a {@link Drawable} to a {@link Bitmap}, directly or by drawing to a canvas.
     */
    @Nullable
    public static Bitmap drawableToBitmap(@Nullable Drawable drawable, boolean original){
        if(drawable == null){
            Log.v("HImage", "drawableToBitmap, drawable is null");
            return null;
        }
        // With original true, a BitmapDrawable's own bitmap is returned rather than a newly drawn
        // one. Callers that change the result should pass false.
        if(original && drawable instanceof BitmapDrawable){
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if(bitmap != null) return bitmap;
        }
        try{
            // Drawables without an intrinsic size, such as color drawables reporting -1, are drawn
            // into a 1x1 bitmap.
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // setBounds changes the bounds of the caller's drawable as a side effect of drawing
            // it.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        }catch(Throwable e){
            Log.e("HImage", "drawableToBitmap", e);
            return null;
        }
    }

    /**
     * Converts a {@link Drawable} to a white {@link Bitmap}.
     */
    @Nullable
    public static Bitmap drawableToWhiteBitmap(@Nullable Drawable drawable){
        if(drawable instanceof BitmapDrawable){
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if(bitmap != null){
                try{
                    // Copying gives a mutable ARGB_8888 bitmap a Canvas can draw into. SRC_ATOP
                    // with white keeps each pixel's alpha and replaces its color, and the SRC
                    // transfer mode writes that result without blending over the old pixels. On
                    // failure it falls through to the tint path.
                    Bitmap mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Paint paint = new Paint();
                    paint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    Canvas canvas = new Canvas(mutable);
                    canvas.drawBitmap(mutable, 0, 0, paint);
                    return mutable;
                }catch(Throwable e){
                    Log.e("HImage", "drawableToBitmapColored", e);
                }
            }
        }
        // vector or others
        if(drawable == null) return null;
        // The tint is set on the caller's drawable itself, so it stays white after this call.
        // drawableToBitmap is called with false so the tinted drawing is used rather than a bitmap
        // it holds.
        drawable.setTint(Color.WHITE);
        return drawableToBitmap(drawable, false);
    }

    /**
     * Extracts the largest {@link Bitmap} from the given {@link RemoteViews}.
     */
    @Nullable
    public static Bitmap extractLargestBitmapFromRemoteViews(@NonNull RemoteViews remoteViews){
        Bitmap b = null;
        Log.v("HImage", "extractLargestBitmapFromRemoteViews, minW: 300, minH: 100");
        try{
            // The app-wide context is used to inflate, so this works without an Activity. A new
            // FrameLayout is given as the parent for layout parameters.
            Context c = AppBase.instance;
            View view = remoteViews.apply(c, new FrameLayout(c));
            if(view != null){
                b = extractLargestBitmapFromView(view);
                if(b != null) Log.v("HImage", "extractLargestBitmapFromRemoteViews, bmp: " + b.getWidth() + " x " + b.getHeight());
            }
        }catch(Throwable e){
            Log.e("HImage", "extractLargestBitmapFromRemoteViews", e);
        }
        return b;
    }

    /**
     * Extracts the largest {@link Bitmap} from a {@link View}.
     * Prefer ImageView. If no suitable ImageView is found, fall back to View background.
     */
    @Nullable
    public static Bitmap extractLargestBitmapFromView(@NonNull View root){
        ArrayList<ImageView> ivs = new ArrayList<>();
        collectImageViews(root, ivs);

        // Each collected ImageView is logged only in debuggable builds.
        if(AppBase.debuggable && !ivs.isEmpty()){
            for(ImageView iv: ivs){
                Log.v("HImage", "extractLargestBitmapFromView, iv: " + SystemUtils.describeView(iv));
            }
        }

        // Candidates must be at least 300 wide and 100 tall. A 1000x90 banner is skipped even
        // though its area is large.
        int minWidth = 300;
        int minHeight = 100;

        Bitmap best = null;
        long bestArea = 0;

        for(ImageView iv: ivs){
            // Only the view's own visibility is checked; a visible child inside a hidden parent
            // still counts.
            if(iv.getVisibility() != View.VISIBLE) continue;
            Drawable d = iv.getDrawable();
            if(d == null) continue;
            // Passing true reuses a BitmapDrawable's bitmap, so the returned bitmap may be the one
            // the view is displaying.
            Bitmap b = drawableToBitmap(d, true);
            if(b == null) continue;
            int w = b.getWidth();
            int h = b.getHeight();
            if(w < minWidth || h < minHeight) continue;
            long area = (long) w * (long) h;
            // The transparency scan runs only for a bitmap that would beat the current best, which
            // avoids scanning every candidate's pixels. A larger but mostly transparent bitmap is
            // skipped and the smaller best is kept.
            if(area > bestArea){
                if(isBitmapTransparent(b, 0.05)) continue; // skip bitmaps with at most 5% non-transparent pixels
                bestArea = area;
                best = b;
            }
        }

        // Backgrounds are searched only when no ImageView drawable qualified; an image always wins
        // over a larger background.
        if(best != null) return best;

        // fallback: view backgrounds
        ArrayList<View> vs = new ArrayList<>();
        // This list includes every view, ImageViews too, so their backgrounds are also candidates.
        // bestArea is still 0 here because it only changes together with best.
        collectViews(root, vs);

        if(AppBase.debuggable && !vs.isEmpty()){
            for(View v: vs){
                Log.v("HImage", "extractLargestBitmapFromView, v: " + SystemUtils.describeView(v));
            }
        }

        for(View v: vs){
            if(v.getVisibility() != View.VISIBLE) continue;
            Drawable bg = v.getBackground();
            if(bg == null) continue;
            Bitmap b = drawableToBitmap(bg, true);
            if(b == null) continue;
            int w = b.getWidth();
            int h = b.getHeight();
            if(w < minWidth || h < minHeight) continue;
            long area = (long) w * (long) h;
            if(area > bestArea){
                if(isBitmapTransparent(b, 0.05)) continue; // skip bitmaps with at most 5% non-transparent pixels
                bestArea = area;
                best = b;
            }
        }
        // The result is null if neither pass found a visible, large enough, non-transparent
        // bitmap.
        return best;
    }

    /**
     * Transverse a {@link View} to collect all views found.
     */
    public static void collectViews(@Nullable View v, @NonNull ArrayList<View> out){
        if(v == null) return;
        // The list is built depth first, with each parent added before its children.
        out.add(v);
        if(v instanceof ViewGroup){
            ViewGroup g = (ViewGroup) v;
            for(int i = 0; i < g.getChildCount(); i++){
                collectViews(g.getChildAt(i), out);
            }
        }
    }

    /**
     * Transverse a {@link View} to collect all {@link ImageView}s found.
     */
    public static void collectImageViews(@Nullable View v, @NonNull ArrayList<ImageView> out){
        if(v == null) return;
        // The search does not descend into an ImageView; ImageViews are collected in depth-first
        // order.
        if(v instanceof ImageView){
            out.add((ImageView) v);
            return;
        }
        if(v instanceof ViewGroup){
            ViewGroup g = (ViewGroup) v;
            for(int i = 0; i < g.getChildCount(); i++){
                collectImageViews(g.getChildAt(i), out);
            }
        }
    }

    /**
     * Creates a flat color icon {@link Bitmap} from the given {@link Bitmap}.
     */
    @Nullable
    public static Bitmap createFlatColorIcon(Bitmap src, int color, int minWH, int maxWH){
        // A null src flows through trimBitmap and resizeBitmapIfNeeded as null and ends in the
        // null return below. minWH is used as the width limit and maxWH as the height limit.
        Bitmap inputBitmap = trimBitmap(src);
        Bitmap resized = resizeBitmapIfNeeded(inputBitmap, minWH, maxWH);
        if(resized == null){
            Log.e("HImage", "flatColorIconBitmapFromBitmap, creation null");
            return null;
        }
        Log.v("HImage", "flatColorIconBitmapFromBitmap, color: " + String.format("#%08X", color) + ", " + resized.getWidth() + " x " + resized.getHeight());

        int w = resized.getWidth();
        int h = resized.getHeight();

        final Bitmap outputBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        int[] pixels = new int[w * h];
        resized.getPixels(pixels, 0, w, 0, 0, w, h);

        // Only the RGB of color is used; each output pixel keeps its own source alpha.
        int cr = Color.red(color);
        int cg = Color.green(color);
        int cb = Color.blue(color);

        int minB = 255;
        int maxB = 0;
        boolean hasVisible = false;

        int n = pixels.length;

        // ─────────────────────────────────────────────
        // 1. Analise only visible pixels (alpha >= 200)
        // ─────────────────────────────────────────────
        for(int i = 0; i < n; i++){
            int res = pixels[i];
            // The brightness range is first measured over nearly opaque pixels only (alpha 200 and
            // above), so soft antialiased edges do not widen it.
            if(Color.alpha(res) < 200) continue;

            hasVisible = true;
            int rr = Color.red(res);
            int gg = Color.green(res);
            int bb = Color.blue(res);
            // Brightness uses the 0.299/0.587/0.114 luma weights and ranges over 0..255.
            int brightness = (int)(0.299 * rr + 0.587 * gg + 0.114 * bb);

            if(brightness < minB) minB = brightness;
            if(brightness > maxB) maxB = brightness;
        }

        // ───────────────────────────────────────────────
        // 2. If no visible, try to flat using > 10
        // ───────────────────────────────────────────────
        if(!hasVisible){
            for(int i = 0; i < n; i++){
                int res = pixels[i];
                int alpha = Color.alpha(res);
                if(alpha <= 10) continue;

                hasVisible = true;
                int rr = Color.red(res);
                int gg = Color.green(res);
                int bb = Color.blue(res);
                int brightness = (int)(0.299 * rr + 0.587 * gg + 0.114 * bb);

                if(brightness < minB) minB = brightness;
                if(brightness > maxB) maxB = brightness;
            }
        }

        // A brightness range of 40 or less, or no visible pixel at all, means the whole icon is
        // tinted. With minB 30 and maxB 220 the range is 190, so the icon is split by brightness
        // instead.
        boolean isSingleColor = !hasVisible || (maxB - minB) <= 40;
        // For minB 30 and maxB 220 the midpoint is 125. Pixels at brightness 125 or below take the
        // color, and brighter ones become transparent.
        int midPoint = hasVisible ? (minB + maxB) / 2 : 128;

        // ───────────────────────────────────────────────
        // 3. Render flatten
        // ───────────────────────────────────────────────
        for(int i = 0; i < n; i++){
            int res = pixels[i];
            int alpha = Color.alpha(res);

            // Pixels with alpha 10 or less are cleared in both modes, which matches the lower
            // threshold used in step 2.
            if(alpha <= 10){
                pixels[i] = Color.TRANSPARENT;
                continue;
            }

            if(isSingleColor){
                // Just tint
                pixels[i] = Color.argb(alpha, cr, cg, cb);
            }else{
                int rr = Color.red(res);
                int gg = Color.green(res);
                int bb = Color.blue(res);
                int brightness = (int)(0.299 * rr + 0.587 * gg + 0.114 * bb);

                // Semi-transparent pixels are compared against a midpoint that may have been
                // measured from opaque pixels only.
                pixels[i] = (brightness <= midPoint)
                        ? Color.argb(alpha, cr, cg, cb)
                        : Color.TRANSPARENT;
            }
        }

        outputBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        Log.v("HImage", "flatBitmapByBrightness, color: " + String.format("#%08X", color) + ", minB: " + minB + ", maxB: " + maxB + ", range: " + (maxB - minB) + ", isSingleColor: " + isSingleColor);
        return outputBitmap;
    }

    /**
     * Converts a {@link Bitmap} to byte array.
     */
    public static byte[] getBitmapAsByteArray(@Nullable Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality){
        // The result is null for a null bitmap, when compress reports failure, or when compress
        // throws.
        if(bitmap == null){
            Log.e("HImage", "getBitmapAsByteArray, bitmap is null");
            return null;
        }
        try{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            boolean comp = bitmap.compress(compressFormat, quality, outputStream);
            if(comp) return outputStream.toByteArray();
        }catch(Throwable e){
            Log.e("HImage", "getBitmapAsByteArray", e);
        }
        return null;
    }

    /**
     * Gets a reference color from the given {@link Bitmap}: the swatch of a fixed palette target,
     * else the dominant swatch, else 0.
     */
    public static int getDominantColor(Bitmap bitmap){
        try{
            androidx.palette.graphics.Palette.Builder builder = new androidx.palette.graphics.Palette.Builder(bitmap);
            // Palette is limited to 24 colors, which bounds the cost of quantizing.
            builder.maximumColorCount(24);
            androidx.palette.graphics.Palette palette = builder.generate();
            androidx.palette.graphics.Palette.Swatch dominant = palette.getDominantSwatch();
            int fallbackColor = dominant != null ? dominant.getRgb() : 0;
            androidx.palette.graphics.Target target = androidx.palette.graphics.Target.VIBRANT;
            androidx.palette.graphics.Palette.Swatch swatch = palette.getSwatchForTarget(target);
            // The VIBRANT swatch is preferred, then the dominant swatch. A result of 0 is also the
            // value of transparent black, so callers cannot tell a failure from that color.
            if(swatch != null) return swatch.getRgb();
            return fallbackColor;
        }catch(Throwable e){
            Log.e("HImage", "getReferenceColor", e);
            return 0;
        }
    }

    // Created on first use by getResizedBitmapFromUri, with no lock. It holds subsampled decodes
    // keyed by uri and size, not the final resized bitmaps.
    @Nullable
    public static BitmapCache resizeCache;
    /**
     * Gets a resized {@link Bitmap} from {@link Uri}, fit into 800 x 800, using a memory cache.
     */
    @Nullable
    public static Bitmap getResizedBitmapFromUri(final Uri uri){
        final int minWH = 800;
        final int maxWH = 800;
        final String resize = "FIT";
        Log.v("HImage", "getResizedBitmapFromUri, uri: " + uri + ", " + minWH + " x " + maxWH + ", logic: " + resize);
        // The key includes the size and the resize logic, so other sizes of the same uri would get
        // separate entries.
        String key = uri + "_" + minWH + "x" + maxWH + "_" + resize;
        // The cache size is one sixteenth of SystemUtils.getMaxMemoryKb(), but at least 5120, in
        // the unit BitmapCache takes.
        if(resizeCache == null) resizeCache = new BitmapCache(Math.max(5120, SystemUtils.getMaxMemoryKb() / 16), "HImage");
        Bitmap b = (Bitmap) resizeCache.get(key);
        if(b == null){
            try{
                BitmapFactory.Options exifOP = new BitmapFactory.Options();
                // The first decode only fills outWidth and outHeight and returns no bitmap, so
                // inSampleSize can be chosen before pixels are allocated.
                exifOP.inJustDecodeBounds = true;
                String scheme = uri.getScheme();
                boolean isHttp = "http".equals(scheme) || "https".equals(scheme);
                Context c = AppBase.instance;
                if(isHttp){
                    // on http pass by byte[]
                    byte[] imageBytes = Backend.httpGetByteArray(uri.toString(), null);
                    if(isValidImageBytes(imageBytes)){
                        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, exifOP);
                        if(exifOP.outWidth > 0 && exifOP.outHeight > 0){
                            exifOP.inJustDecodeBounds = false;
                            // Math.max keeps the sample size at least 1 even when the image is
                            // smaller than 800x800 and the division gives 0.
                            exifOP.inSampleSize = Math.max(1, BitmapUtils.calculateSampleSize(exifOP.outWidth, exifOP.outHeight, minWH, maxWH));
                            b = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, exifOP);
                        }
                    }
                }else{
                    // decode only the bounds from the content stream
                    try(InputStream stream = c.getContentResolver().openInputStream(uri)){
                        if(stream != null) BitmapFactory.decodeStream(stream, null, exifOP);
                    }
                    // decode subsampled from a new stream
                    if(exifOP.outWidth > 0 && exifOP.outHeight > 0){
                        exifOP.inJustDecodeBounds = false;
                        exifOP.inSampleSize = Math.max(1, BitmapUtils.calculateSampleSize(exifOP.outWidth, exifOP.outHeight, minWH, maxWH));
                        try(InputStream stream = c.getContentResolver().openInputStream(uri)){
                            if(stream != null) b = BitmapFactory.decodeStream(stream, null, exifOP);
                        }
                    }
                }
                if(b != null){
                    if(resizeCache == null) resizeCache = new BitmapCache(Math.max(5120, SystemUtils.getMaxMemoryKb() / 16), "HImage");
                    resizeCache.put(key, b);
                }
            }catch(Throwable e){
                Log.e("HImage", "decodeUri: " + uri, e);
            }
        }
        if(b == null){
            Log.v("HImage", "getResizedBitmapFromUri, bitmap is null, cancel");
            return null;
        }
        // The resize runs on every call, cache hits included, and always produces a new bitmap.
        // For a 4000x3000 source, sample 4 decodes 1000x750, which is then scaled to 800x600;
        // smaller images are scaled up to fit.
        return resizeBitmap(b, minWH, maxWH);
    }

    /**
     * Returns true if the share of non-transparent pixels of the given {@link Bitmap} does not
     * exceed the maximum non-transparent ratio, or on error.
     */
    public static boolean isBitmapTransparent(@NonNull Bitmap bmp, double maxNonTransparentRatio){
        try{
            // Pixels with alpha of 20 or less count as transparent.
            final int alphaThreshold = 20;
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int total = w * h;
            int[] pixels = new int[total];
            bmp.getPixels(pixels, 0, w, 0, 0, w, h);
            // The ratio is clamped to 0..1 and the limit is truncated. For 400x200 at 0.05, the
            // limit is (int)(80000 * 0.05) = 4000, so the 4001st visible pixel gives false.
            int limit = (int)(total * Math.min(1.0, Math.max(maxNonTransparentRatio, 0.0)));
            int count = 0;
            for(int p: pixels){
                if(Color.alpha(p) > alphaThreshold){
                    // The scan stops as soon as the limit is passed, so mostly opaque bitmaps
                    // return early.
                    if(++count > limit){
                        Log.v("HImage", "isBitmapTransparent: FALSE, maxNonTransparentRatio: " + maxNonTransparentRatio + ", alphaThreshold: " + alphaThreshold);
                        return false;
                    }
                }
            }
            Log.v("HImage", "isBitmapTransparent: TRUE, maxNonTransparentRatio: " + maxNonTransparentRatio + ", alphaThreshold: " + alphaThreshold);
            return true;
        }catch(Throwable e){
            Log.e("HImage", "isBitmapTransparent", e);
            // On any error the bitmap is reported as transparent, so extractLargestBitmapFromView
            // skips bitmaps it cannot read.
            return true;
        }
    }

    /**
     * Resize a {@link Bitmap} to fit into the requested size, keeping its aspect ratio.
     * Returns the source if the computed size is empty.
     */
    @Nullable
    public static Bitmap resizeBitmap(Bitmap source, int width, int height){
        if(source == null){
            Log.e("HImage", "resizeBitmap, source is null");
            return null;
        }
        // Requested sizes below 1 are treated as 1.
        int reqWidth = Math.max(1, width);
        int reqHeight = Math.max(1, height);
        long i = System.currentTimeMillis();
        int or = source.getRowBytes() * source.getHeight();
        Rect sR = new Rect(0, 0, source.getWidth(), source.getHeight());
        float srcRatio = (float) source.getWidth() / source.getHeight();
        // FIT: the relatively wider side is matched. 1000x750 into 800x800 has a ratio of 1.33 >
        // 1, so it becomes 800 x (int)(800 / 1.33) = 800x600. The int cast truncates.
        Rect dstR = (srcRatio > (float) reqWidth / reqHeight) ? new Rect(0, 0, reqWidth, (int) ((float) reqWidth / srcRatio)) : new Rect(0, 0, (int) ((float) reqHeight * srcRatio), reqHeight);
        int w = dstR.width();
        int h = dstR.height();
        // A very thin source can truncate one side to 0, and the source is then returned unscaled
        // instead of failing.
        if(w < 1 || h < 1){
            Log.e("HImage", "resizeBitmap, dest bitmap size must be > 0");
            return source;
        }
        try{
            // A new ARGB_8888 bitmap is always made, even when the size is unchanged, so the
            // source is never modified.
            Bitmap dstBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dstBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Filtering and dither smooth the scaled result. The timing and byte counts are used
            // only for the log line.
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawBitmap(source, sR, dstR, paint);
            int nr = dstBitmap.getRowBytes() * dstBitmap.getHeight();
            long f = System.currentTimeMillis();
            Log.v("HImage", "resizeBitmap, " + source.getWidth() + "x" + source.getHeight() + " => " + reqWidth + "x" + reqHeight + " (" + dstBitmap.getWidth() + "x" + dstBitmap.getHeight() + "), " + (f - i) + " ms, " + SystemUtils.formatFileSize(or) + " => " + SystemUtils.formatFileSize(nr));
            return dstBitmap;
        }catch(Throwable e){
            Log.e("HImage", "resizeBitmap", e);
        }
        // A failure while creating or drawing returns null, unlike the zero-size case, which
        // returns the source.
        return null;
    }

    /**
     * Decides if the {@link Bitmap} must be resized then call {@link #resizeBitmap(Bitmap, int, int)}
     * to return the result. No change (return same) if it already fits the requested size.
     */
    @Nullable
    public static Bitmap resizeBitmapIfNeeded(Bitmap source, int width, int height){
        if(source == null){
            Log.e("HImage", "resizeBitmapIfNeeded, bitmap is null");
            return null;
        }
        int reqWidth = Math.max(1, width);
        int reqHeight = Math.max(1, height);
        // The same instance is returned when both sides already fit; only a larger side triggers
        // resizeBitmap, which may then scale down.
        if(source.getWidth() <= reqWidth && source.getHeight() <= reqHeight){
            return source;
        }else{
            return resizeBitmap(source, reqWidth, reqHeight);
        }
    }

    /**
     * Decode the given bytes as a {@link Bitmap} using {@link BitmapFactory#decodeByteArray(byte[], int, int)}.
     * If size is informed, calculate sample size and decode to subsample it (resample) for
     * {@link ImageView} usage.
     */
    @Nullable
    public static Bitmap resizeBytesIfNeeded(byte[] imageBytes, int width, int height){
        if(isValidImageBytes(imageBytes)){
            try{
                // Zero for both sizes means a full decode with no subsampling or resize.
                if(width == 0 && height == 0){
                    return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                }else{
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // If the bounds decode fails, outWidth and outHeight are -1, and
                    // calculateSampleSize then logs and returns 1.
                    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                    options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, width, height);
                    options.inJustDecodeBounds = false;
                    // A failed decode gives null, which resizeBitmapIfNeeded logs and returns as
                    // null.
                    return resizeBitmapIfNeeded(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options), width, height);
                }
            }catch(Throwable e){
                Log.e("HImage", "resizeBytesIfNeeded", e);
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * Converts the {@link Drawable} to a {@link Bitmap}, trims its transparent borders
     * and resizes it if needed.
     */
    @Nullable
    public static Bitmap safeIconBitmapFromDrawable(Drawable d, int minWH, int maxWH){
        Log.v("HImage", "safeIconBitmapFromDrawable: " + minWH + " x " + maxWH);
        // Passing false always draws a new bitmap, so trimming never works on a bitmap the
        // drawable holds. A null drawable gives null through all three steps.
        return resizeBitmapIfNeeded(trimBitmap(drawableToBitmap(d, false)), minWH, maxWH);
    }

    /**
     * Trim a {@link Bitmap}.
     * No change (return same) if the bounding box is the same as the bitmap size.
     */
    @Nullable
    public static Bitmap trimBitmap(Bitmap bmp){
        if(bmp == null){
            Log.e("HImage", "trimBitmap, bmp is null");
            return null;
        }
        try{
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            // All pixels are read at once; the array holds width times height ints.
            int[] pixels = new int[w * h];
            bmp.getPixels(pixels, 0, w, 0, 0, w, h);
            int left = w, right = -1, top = h, bottom = -1;
            for(int y = 0; y < h; y++){
                int row = y * w;
                for(int x = 0; x < w; x++){
                    // Pixels with alpha above 5 count as content and widen the bounding box.
                    if(Color.alpha(pixels[row + x]) > 5){
                        if(x < left) left = x;
                        if(x > right) right = x;
                        if(y < top) top = y;
                        if(y > bottom) bottom = y;
                    }
                }
            }
            // A fully transparent bitmap is returned unchanged.
            if(right == -1 || bottom == -1) return bmp;
            // The box is padded by 3 pixels on each side and clamped to the bitmap. Content at x
            // 20..79 and y 10..89 of a 100x100 bitmap becomes x 17..82 and y 7..92, a 66x86 crop.
            left = Math.max(0, left - 3);
            top = Math.max(0, top - 3);
            right = Math.min(w - 1, right + 3);
            bottom = Math.min(h - 1, bottom + 3);
            int nw = right - left + 1;
            int nh = bottom - top + 1;
            if(left != 0 || top != 0 || nw != w || nh != h){
                Log.v("HImage", "trimBitmap, original: " + w + "x" + h + ", calculated: " + nw + "x" + nh);
                // The crop is taken from bmp, and bmp itself is left unchanged.
                return Bitmap.createBitmap(bmp, left, top, nw, nh);
            }
            Log.v("HImage", "trimBitmap, no need");
        }catch(Throwable e){
            Log.e("HImage", "trimBitmap", e);
        }
        // The original is returned when the padded box covers the whole bitmap or when an error
        // occurs.
        return bmp;
    }


    /** Limits one RGB component to 0..255. */
    private static int clampColorComponent(int value){
        return Math.max(0, Math.min(255, value));
    }
}
