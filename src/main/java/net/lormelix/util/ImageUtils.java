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
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Bitmap and drawable helpers (cropping, resizing, encoding, palette-based color extraction).
 */
public abstract class ImageUtils {
    private static final String TAG = "HImage";

    /**
     * Below API 30 only the single WEBP constant exists, so both fields fall back to it.
     */
    @NonNull
    public static final android.graphics.Bitmap.CompressFormat losslessFormat = Build.VERSION.SDK_INT >= 30 ? android.graphics.Bitmap.CompressFormat.WEBP_LOSSLESS : android.graphics.Bitmap.CompressFormat.WEBP;
    @NonNull
    public static final android.graphics.Bitmap.CompressFormat lossyFormat = Build.VERSION.SDK_INT >= 30 ? android.graphics.Bitmap.CompressFormat.WEBP_LOSSY : android.graphics.Bitmap.CompressFormat.WEBP;

    @Nullable public static net.lormelix.util.cache.BitmapCache bitmapCache;//used with getResizedBitmapFromUri
    /** Memoized results of {@link #ensureContrast(int, int, int)}, keyed by a hash of the inputs. */
    @NonNull public static final android.util.SparseIntArray contrastCache = new android.util.SparseIntArray();
    /**
     * Guards contrastCache, because SparseIntArray is not thread-safe and ensureContrast may run
     * on several threads.
     */
    @NonNull public static final Object cacheLock = new Object();
    /** Inputs stored with each contrastCache entry, so entries of other inputs with the same key are not returned. */
    @NonNull private static final android.util.SparseArray<int[]> contrastCacheInputs = new android.util.SparseArray<>();

    /**
     * Ensures the foreground color is readable against the background.
     * If the contrast is sufficient, the foreground is returned as-is.
     * Otherwise, try to darken or lighten it as needed.
     * If the background color is similar to surface it may not work as expected.
     * Maybe calculate instead between surface and background?
     *
     * @param foreground       Color of text or icon.
     * @param background       Color of the background.
     * @param surfaceColor     Color of the surface.
     * @return Adjusted color with sufficient contrast.
     */
    public static int ensureContrast(int foreground, int background, int surfaceColor) {
        // Only an exact 0 (transparent black) takes this path. It returns the surface color as
        // given, not forced opaque and not cached. Any other transparent foreground is made opaque
        // and processed.
        if(foreground == 0)
            return surfaceColor; // Fallback to surface color

        // One threshold serves both the initial check and the candidate search, so raising it
        // changes which results are cached.
        float targetContrast = 3.0f;

        // Check cached result (key is a hash of the opaque inputs with multiplier 31)
        int opaqueFg = foreground | 0xFF000000;
        // Only the RGB parts of the inputs are compared. A foreground differing only in alpha maps
        // to the same key and the same result, and every non-zero result comes back opaque.
        int opaqueBg = background | 0xFF000000;
        int opaqueFallback = surfaceColor | 0xFF000000;
        // Java int arithmetic wraps on overflow, so this key is any 32-bit value.
        // Integer.MIN_VALUE is used as the "absent" sentinel below.
        int cacheKey = (opaqueFg * 31 * 31) + (opaqueBg * 31) + opaqueFallback;
        synchronized(cacheLock) {
            // The fg and fallback results always have alpha 0xFF, so they can never equal the
            // sentinel, whose alpha is 0x80.
            int cached = contrastCache.get(cacheKey, Integer.MIN_VALUE);
            int[] inputs = contrastCacheInputs.get(cacheKey);
            if(cached != Integer.MIN_VALUE && inputs != null && inputs[0] == opaqueFg && inputs[1] == opaqueBg && inputs[2] == opaqueFallback)
                return cached;
        }

        int result;

        // Step 1: Check if original contrast is enough
        if(androidx.core.graphics.ColorUtils.calculateContrast(opaqueFg, opaqueBg) >= targetContrast) {
            result = opaqueFg;
        } else {
            // Step 2: Find best result with original hue and saturation
            float[] hsl = new float[3];
            androidx.core.graphics.ColorUtils.RGBToHSL(Color.red(opaqueFg), Color.green(opaqueFg), Color.blue(opaqueFg), hsl);
            float originalLightness = hsl[2];

            // Test all lightness levels and find closest to original
            int bestResult = result = opaqueFallback;
            // Strict "<" below means a candidate exactly 1.0 away can never win. For example,
            // original lightness 0 with only lightness 1 passing keeps the fallback.
            float bestDiff = 1.0f;

            // Tries 26 lightness levels, 0.00 to 1.00 in steps of 0.04, keeping hue and
            // saturation. It keeps the passing candidate nearest the original lightness; on a tie
            // the darker one found first wins. If none passes, the opaque surface color stays as
            // the result and is cached.
            for(int i = 0; i <= 25; i++) {
                hsl[2] = i / 25f;
                int candidate = androidx.core.graphics.ColorUtils.HSLToColor(hsl);
                if(androidx.core.graphics.ColorUtils.calculateContrast(candidate, opaqueBg) >= targetContrast) {
                    float diff = Math.abs(hsl[2] - originalLightness);
                    if(diff < bestDiff) {
                        bestDiff = diff;
                        bestResult = candidate;
                    }
                }
            }
            result = bestResult;
        }

        // Cache result
        synchronized(cacheLock) {
            contrastCache.put(cacheKey, result);
            contrastCacheInputs.put(cacheKey, new int[]{opaqueFg, opaqueBg, opaqueFallback});
        }

        return result;
    }

    /**
     * Calculate the inSampleSize from the ratio of the source to the destination size,
     * along the dimension that limits the fit.
     * @param srcWidth Source image width.
     * @param srcHeight Source image height.
     * @param dstWidth Destination image width.
     * @param dstHeight Destination image height.
     * @return Sample size.
     */
    public static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        // Any non-positive size, including the -1 a failed bounds decode leaves, means no
        // subsampling.
        if(dstWidth <= 0 || dstHeight <= 0 || srcHeight <= 0 || srcWidth <= 0) {
            Log.w(TAG, "calculateSampleSize, srcWidth: " + srcWidth + ", srcHeight: " + srcHeight + ", dstWidth: " + dstWidth + ", dstHeight: " + dstHeight);
            return 1;
        }

        final float srcAspect = (float)srcWidth / (float)srcHeight;
        final float dstAspect = (float)dstWidth / (float)dstHeight;

        // Samples by the dimension that limits the fit, using integer division. Example: 4000x3000
        // into 800x800 gives aspect 1.33 > 1.0, so 4000 / 800 = 5. A source smaller than the
        // destination gives 0, so callers must treat values below 1 as 1.
        if(srcAspect > dstAspect) {
            return srcWidth / dstWidth;
        } else {
            return srcHeight / dstHeight;
        }
    }

    /**
     * Harmonize a color toward a saturated reference color.
     *
     * <p>A target color is built from the reference hue and saturation, with the saturation
     * capped and the reference lightness clamped to a range chosen by the luminance of the
     * input color:</p>
     * <ul>
     *   <li>dark input: saturation up to 65%, lightness 25% - 50%</li>
     *   <li>light input: saturation up to 75%, lightness 45% - 72%</li>
     * </ul>
     * <p>The input color is then blended toward this target by {@code strength}.</p>
     *
     * <p>If the reference color is achromatic (near-white, near-black, or low saturation
     * like beige/ivory/gray), the input color is returned unchanged.</p>
     *
     * <p><b>Note:</b> This method is pure color math.
     * It must <b>not</b> call any {@code View} or {@code getColor()} methods,
     * as it is designed to be {@code @AnyThread}-safe.</p>
     *
     * @param color The color to harmonize.
     * @param strength Blending strength (0.0 = no harmonization, 1.0 = full adoption of the target).
     * @param referenceColor A saturated ARGB color used as the reference.
     * @return Harmonized ARGB color with the original alpha, or the original color if
     *         the reference is transparent or achromatic, or the strength is not positive.
     */
    public static int harmonizeColor(int color, float strength, int referenceColor) {
        // A non-positive strength, a zero or fully transparent reference, or an achromatic
        // reference (checked below) returns the input untouched, alpha included.
        if(referenceColor == 0 || android.graphics.Color.alpha(referenceColor) == 0 || strength <= 0f)
            return color;

        // Strength is already known to be > 0 here, so this only caps values above 1.
        float clampedStrength = Math.max(0f, Math.min(1f, strength));

        // Ensure both colors are fully opaque for HSL conversion
        int colorOpaque = color | 0xFF000000;
        int refOpaque = referenceColor | 0xFF000000;

        // Get reference HSL — if achromatic, no hue to adopt
        float[] refHsl = new float[3];
        androidx.core.graphics.ColorUtils.RGBToHSL(
                android.graphics.Color.red(refOpaque),
                android.graphics.Color.green(refOpaque),
                android.graphics.Color.blue(refOpaque),
                refHsl);
        // These bounds match getSwatchIfValid's lightness limits and extractBrandColor's 0.12
        // saturation minimum. A color picked there passes here.
        if(refHsl[1] < 0.12f || refHsl[2] < 0.06f || refHsl[2] > 0.96f)
            return color;

        // Get input color luminance to determine theme
        boolean isDark = androidx.core.graphics.ColorUtils.calculateLuminance(colorOpaque) < 0.5;

        // Build target HSL using reference hue, capped reference saturation and clamped reference lightness
        float targetSaturation = Math.min(refHsl[1], isDark ? 0.65f : 0.75f);
        float lightness = refHsl[2];

        // Example: a reference with saturation 0.9 and lightness 0.3 against a light input gives
        // target saturation 0.75 and lightness 0.45. Against a dark input it gives 0.65 and 0.30.
        lightness = isDark ? Math.max(0.25f, Math.min(0.50f, lightness)) : Math.max(0.45f, Math.min(0.72f, lightness));

        refHsl[1] = targetSaturation;
        refHsl[2] = lightness;
        int targetColor = androidx.core.graphics.ColorUtils.HSLToColor(refHsl);

        // Preserve original alpha
        int origAlpha = android.graphics.Color.alpha(color);
        // The blend works on the opaque input, so the original alpha is re-applied afterwards when
        // it was below 255.
        int harmonized = androidx.core.graphics.ColorUtils.blendARGB(colorOpaque, targetColor, clampedStrength);
        if(origAlpha < 255)
            harmonized = androidx.core.graphics.ColorUtils.setAlphaComponent(harmonized, origAlpha);

        return harmonized;
    }

    public static boolean hasValidImageData(@Nullable byte[] arr) {
        // Null and arrays of 43 bytes or fewer are rejected before any decode attempt.
        return arr != null && arr.length > 43;
    }

    @WorkerThread
    @Nullable
    public static Bitmap drawableToBitmap(@Nullable Drawable drawable, boolean ignore_oom) {
        if(drawable == null) {
            Log.v(TAG, "drawableToBitmap, drawable is null");
            return null;
        }

        // With ignore_oom the drawable's own bitmap is returned, not a copy. It stays shared with
        // the drawable and must not be recycled or modified by the caller.
        if(ignore_oom && drawable instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
            if(bmp != null)
                return bmp;
        }

        try {
            // Color and shape drawables report -1 intrinsic size, so they are rendered into a 1x1
            // bitmap.
            int dw = Math.max(1, drawable.getIntrinsicWidth());
            int dh = Math.max(1, drawable.getIntrinsicHeight());
            Bitmap bmp = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            drawable.setBounds(0, 0, dw, dh);
            drawable.draw(canvas);
            return bmp;
        } catch(Throwable t) {
            Log.e(TAG, "drawableToBitmap", t);
            return null;
        }
    }

    /**
     * Draw a drawable to a white bitmap keeping transparency.
     */
    @WorkerThread
    @Nullable
    public static Bitmap drawableToTintedWhiteBitmap(@NonNull Drawable drawable) {
        if(drawable instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
            if(bmp != null) {
                try {
                    // Works on a mutable copy so the drawable's bitmap stays untouched. SRC_ATOP
                    // keeps each pixel's alpha and replaces its color with white.
                    Bitmap tinted = bmp.copy(Bitmap.Config.ARGB_8888, true);
                    Paint paint = new Paint();
                    PorterDuffColorFilter whiteFilter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    paint.setColorFilter(whiteFilter);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    new Canvas(tinted).drawBitmap(tinted, 0, 0, paint);
                    return tinted;
                } catch(Throwable t) {
                    Log.e(TAG, "drawableToBitmapColored", t);
                }
            }
        }

        // This tints the passed drawable itself, and the change remains after return. Rendering
        // uses ignore_oom=false so the result is always a new bitmap.
        drawable.setTint(Color.WHITE);
        return drawableToBitmap(drawable, false);
    }

    /**
     * Gets a saturated ARGB color from a bitmap, suitable for use as a reference
     * for harmonization in {@link #harmonizeColor}.
     *
     * @param source Source bitmap containing a saturated region.
     * @return Saturated ARGB color, or {@code 0} if no suitable color is found.
     */
    @AnyThread
    public static int extractBrandColor(@Nullable android.graphics.Bitmap source) {
        if(source == null || source.isRecycled())
            return 0;

        try {
            boolean recycleSource = false;
            android.graphics.Bitmap working = source;
            // Pixels of a HARDWARE bitmap cannot be read directly, so a software ARGB_8888 copy is
            // analyzed instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && source.getConfig() == android.graphics.Bitmap.Config.HARDWARE) {
                working = source.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
                recycleSource = true;
            }
            if(working == null || working.isRecycled())
                return 0;

            androidx.palette.graphics.Palette.Builder builder = new androidx.palette.graphics.Palette.Builder(working);
            builder.maximumColorCount(16);
            androidx.palette.graphics.Palette palette = builder.generate();
            // try the palette targets in order of preference
            androidx.palette.graphics.Palette.Swatch swatch = getSwatchIfValid(palette.getSwatchForTarget(androidx.palette.graphics.Target.VIBRANT), 0.12f);
            // Targets are tried in a fixed order, and the first swatch passing the 0.12 saturation
            // and lightness limits wins.
            if(swatch == null)
                swatch = getSwatchIfValid(palette.getSwatchForTarget(androidx.palette.graphics.Target.DARK_VIBRANT), 0.12f);
            if(swatch == null)
                swatch = getSwatchIfValid(palette.getSwatchForTarget(androidx.palette.graphics.Target.LIGHT_VIBRANT), 0.12f);
            if(swatch == null)
                swatch = getSwatchIfValid(palette.getSwatchForTarget(androidx.palette.graphics.Target.MUTED), 0.12f);
            if(swatch == null)
                swatch = getSwatchIfValid(palette.getSwatchForTarget(androidx.palette.graphics.Target.DARK_MUTED), 0.12f);
            if(swatch == null)
                swatch = getSwatchIfValid(palette.getSwatchForTarget(androidx.palette.graphics.Target.LIGHT_MUTED), 0.12f);
            int result;
            if(swatch != null) {
                result = swatch.getRgb();
            } else {
                //last resort - pick the most populous valid swatch of the available ones
                result = 0;
                // The fallback uses a stricter 0.15 minimum saturation. The result stays 0 if no
                // swatch qualifies, and harmonizeColor treats 0 as "no reference".
                int bestPopulation = 0;
                for(androidx.palette.graphics.Palette.Swatch s : palette.getSwatches()) {
                    androidx.palette.graphics.Palette.Swatch valid = getSwatchIfValid(s, 0.15f);
                    if(valid != null && valid.getPopulation() > bestPopulation) {
                        bestPopulation = valid.getPopulation();
                        result = valid.getRgb();
                    }
                }
            }

            // Despite the flag's name, only the temporary copy is recycled. The caller's bitmap is
            // never recycled here.
            if(recycleSource)
                working.recycle();
            return result;
        } catch(Throwable t) {
            Log.e(TAG, "extractBrandColor", t);
            return 0;
        }
    }

    /**
     * Render a {@link RemoteViews} into a temporary View hierarchy and extract the largest
     * non-transparent Bitmap.
     */
    @WorkerThread
    @Nullable
    public static Bitmap extractLargestBitmapFromRemoteViews(@NonNull RemoteViews remoteViews) {
        final int minWidth = 300;
        final int minHeight = 100;

        Log.v(TAG, "extractLargestBitmapFromRemoteViews, minW: " + minWidth + ", minH: " + minHeight);
        Bitmap result = null;

        try {
            Context ctx = AppBase.instance;
            FrameLayout container = new FrameLayout(ctx);
            // The hierarchy is inflated with the application context into a detached container and
            // is never laid out. Only the drawables set on the views are available.
            View inflated = remoteViews.apply(ctx, container);

            if(inflated != null) {
                Bitmap bmp = extractLargestBitmapFromView(inflated);
                if(bmp != null) {
                    Log.v(TAG, "extractLargestBitmapFromRemoteViews, bmp: " + bmp.getWidth() + " x " + bmp.getHeight());
                    result = bmp;
                }
            }
        } catch(Throwable t) {
            Log.e(TAG, "extractLargestBitmapFromRemoteViews", t);
        }

        return result;
    }

    /**
     * Extract the largest non-transparent Bitmap from a View hierarchy.
     * ImageView drawables are checked first; if none qualifies, view backgrounds are checked.
     * Only bitmaps of at least 300 x 100 px are taken into account.
     *
     * @param view Root view hierarchy.
     * @return Largest Bitmap found, or null if none qualifies.
     */
    @WorkerThread
    @Nullable
    public static Bitmap extractLargestBitmapFromView(@NonNull View view) {
        //Pass 1, mostly the image
        java.util.ArrayList<ImageView> imageViews = new java.util.ArrayList<>();
        collectImageViews(view, imageViews);

        //for debug only
        if(AppBase.debuggable && !imageViews.isEmpty()) {
            for(ImageView imageView : imageViews)
                Log.v(TAG, "extractLargestBitmapFromView, iv: " + SystemUtils.describeView(imageView));
        }

        Bitmap largest = null;
        long largestArea = 0;
        for(ImageView iv : imageViews) {
            if(iv.getVisibility() != View.VISIBLE)
                continue;

            Drawable drawable = iv.getDrawable();
            if(drawable == null)
                continue;

            // These bitmaps may be the drawables' own, so the returned one can still belong to a
            // view's drawable.
            Bitmap bmp = drawableToBitmap(drawable, true);
            if(bmp == null)
                continue;

            int w = bmp.getWidth();
            int h = bmp.getHeight();
            // Example for the 0.05 ratio below: a 300x100 bitmap has 30000 px, and more than 1500
            // of them must have alpha above 20 for it to count.
            if(w < 300 || h < 100)
                continue;

            // Computed as long so large bitmaps cannot overflow int.
            long area = (long)w * h;
            // Area is compared before the transparency check, so the full pixel scan only runs for
            // candidates that would become the new largest. On equal area the first found is kept.
            if(area <= largestArea) {
                continue;
            } else if(!isBitmapTransparent(bmp, 0.05)) {
                largestArea = area;
                largest = bmp;
            }
        }

        //Pass 2, maybe the large image not image view
        if(largest == null) {
            // Backgrounds are only searched when no ImageView drawable qualified. A large
            // background never replaces a smaller qualifying image.
            java.util.ArrayList<View> viewsToCheck = new java.util.ArrayList<>();
            collectViews(view, viewsToCheck);

            //for debug only
            if(AppBase.debuggable && !viewsToCheck.isEmpty()) {
                for(View v : viewsToCheck)
                    Log.v(TAG, "extractLargestBitmapFromView, v: " + SystemUtils.describeView(v));
            }

            for(View b : viewsToCheck) {
                if(b.getVisibility() != View.VISIBLE)
                    continue;

                Drawable drawable = b.getBackground();
                if(drawable == null)
                    continue;

                Bitmap bmp = drawableToBitmap(drawable, true);
                if(bmp == null)
                    continue;

                int w = bmp.getWidth();
                int h = bmp.getHeight();
                if(w < 300 || h < 100)
                    continue;

                long area = (long)w * h;
                if(area <= largestArea) {
                    continue;
                } else if(!isBitmapTransparent(bmp, 0.05)) {
                    largest = bmp;
                    largestArea = area;
                }
            }
        }

        return largest;
    }

    /**
     * Recursively collect all views in a view hierarchy into a list.
     * Unlike {@link #collectImageViews}, this collects ALL views regardless of type.
     */
    public static void collectViews(@Nullable View view, @NonNull java.util.ArrayList<View> list) {
        if(view == null)
            return;

        // Pre-order, depth-first: the root comes first, then each child subtree in child order.
        list.add(view);

        if(view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            for(int i = 0; i < vg.getChildCount(); i++)
                collectViews(vg.getChildAt(i), list);
        }
    }

    /**
     * Recursively collect all ImageViews in a view hierarchy into a list. Unlike {@link #collectViews},
     * only {@link ImageView} instances are added to the list, reducing the number of iterations.
     */
    public static void collectImageViews(@Nullable View view, @NonNull java.util.ArrayList<ImageView> list) {
        if(view == null)
            return;

        // ImageView is not a ViewGroup, so nothing below it is skipped by returning here.
        if(view instanceof ImageView) {
            list.add((ImageView)view);
            return;
        }

        if(view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            for(int i = 0; i < vg.getChildCount(); i++)
                collectImageViews(vg.getChildAt(i), list);
        }
    }

    /**
     * Create a flat color icon bitmap from a bitmap icon.
     * The source is trimmed and resized if needed. If the icon has a single brightness level
     * (or the brightness range is at most 40), every visible pixel gets the color; otherwise
     * only the darker pixels (at or below the middle brightness) are kept in the color.
     *
     * @param sourceIcon        Original bitmap icon.
     * @param color             Fill color of the result.
     * @param maxWidth          Maximum bitmap width.
     * @param maxHeight         Maximum bitmap height.
     * @return A new bitmap with the transparency of the source and a flat color.
     */
    @WorkerThread
    @Nullable
    public static Bitmap flatColorIconBitmapFromBitmap(@NonNull Bitmap sourceIcon, int color, int maxWidth, int maxHeight) {
        // trimBitmap and resizeBitmapIfNeeded may hand back the source itself, but the result
        // below is always a new bitmap.
        Bitmap croppedBitmap = resizeBitmapIfNeeded(trimBitmap(sourceIcon), maxWidth, maxHeight);
        if(croppedBitmap == null) {
            Log.w(TAG, "flatColorIconBitmapFromBitmap, creation null");
            return null;
        }
        Log.v(TAG, "flatColorIconBitmapFromBitmap, color: " + String.format("#%08X", color) + ", " + croppedBitmap.getWidth() + " x " + croppedBitmap.getHeight());

        int width = croppedBitmap.getWidth();
        int height = croppedBitmap.getHeight();

        // Create a new bitmap for the processed icon
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Get source pixels
        int[] pixels = new int[width * height];
        croppedBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Color extraction
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        int maxBrightness = 0;
        int minBrightness = 255;
        boolean hasOpaque = false;

        // First pass: detect if opaque icon or only partial alpha
        for(int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int alpha = Color.alpha(pixel);
            // Brightness uses the 0.299/0.587/0.114 luma weights and is measured only over
            // near-opaque pixels (alpha >= 200), so soft edges do not widen the range.
            if(alpha >= 200) {
                int pixelR = Color.red(pixel);
                int pixelG = Color.green(pixel);
                int pixelB = Color.blue(pixel);
                int brightness = (int)(0.299 * pixelR + 0.587 * pixelG + 0.114 * pixelB);
                if(brightness < minBrightness)
                    minBrightness = brightness;
                if(brightness > maxBrightness)
                    maxBrightness = brightness;
                hasOpaque = true;
            }
        }

        // If only partial colors found, use low alpha range
        if(!hasOpaque) {
            // Falls back to every pixel with alpha > 10 when none reaches 200. If even this finds
            // none, every pixel is <= 10 and ends up transparent.
            for(int i = 0; i < pixels.length; i++) {
                int pixel = pixels[i];
                int alpha = Color.alpha(pixel);
                if(alpha > 10) {
                    int pixelR = Color.red(pixel);
                    int pixelG = Color.green(pixel);
                    int pixelB = Color.blue(pixel);
                    int brightness = (int)(0.299 * pixelR + 0.587 * pixelG + 0.114 * pixelB);
                    if(brightness < minBrightness)
                        minBrightness = brightness;
                    if(brightness > maxBrightness)
                        maxBrightness = brightness;
                    hasOpaque = true;
                }
            }
        }

        // Example: min 20, max 220 gives range 200 > 40, so it is not single-colored. The cutoff
        // is 120, and pixels brighter than 120 are dropped.
        boolean isSingleColor = !hasOpaque || (maxBrightness - minBrightness <= 40);
        // Pixels brighter than this are dropped
        int brightnessCutoff = !hasOpaque ? 128 : (minBrightness + maxBrightness) / 2;

        // Pixels with alpha 11 to 199 were left out of the range measurement but are still judged
        // against the cutoff here.
        for(int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int alpha = Color.alpha(pixel);

            if(alpha <= 10) {
                pixels[i] = 0; // Fully transparent
            } else if(isSingleColor) {
                // The source alpha is kept per pixel and the alpha of the given color is ignored.
                pixels[i] = Color.argb(alpha, r, g, b);
            } else {
                int pixelR = Color.red(pixel);
                int pixelG = Color.green(pixel);
                int pixelB = Color.blue(pixel);
                int pixelBrightness = (int)(0.299 * pixelR + 0.587 * pixelG + 0.114 * pixelB);

                if(pixelBrightness > brightnessCutoff) {
                    pixels[i] = 0;
                } else {
                    pixels[i] = Color.argb(alpha, r, g, b);
                }
            }
        }

        resultBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        Log.v(TAG, "flatBitmapByBrightness, color: " + String.format("#%08X", color) + ", minB: " + minBrightness + ", maxB: " + maxBrightness + ", range: " + (maxBrightness - minBrightness) + ", isSingleColor: " + isSingleColor);
        return resultBitmap;
    }

    /**
     * Convert a Bitmap to a byte array in the specified format.
     * The byte array can then be used to recreate the bitmap.
     *
     * @param bitmap   Source bitmap to convert (null is a valid input, and will return null).
     * @param format   Format to use (JPEG for noisy ones, PNG/WebP for transparency, etc.).
     * @param quality  Quality, for those formats that accept it (ignored for PNG).
     * @return Byte array representation of the bitmap, or null if conversion fails.
     */
    @WorkerThread
    @Nullable
    public static byte[] getBitmapAsByteArray(@Nullable Bitmap bitmap, @NonNull Bitmap.CompressFormat format, int quality) {
        if(bitmap == null) {
            Log.w(TAG, "getBitmapAsByteArray, bitmap is null");
            return null;
        }

        try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // A false result from compress yields null rather than a partial array.
            return bitmap.compress(format, quality, outputStream) ?
                    outputStream.toByteArray() :
                    null;
        } catch(Throwable t) {
            Log.e(TAG, "getBitmapAsByteArray", t);
            return null;
        }
    }

    /**
     * ARGB color representing the bitmap, taken from its palette: the swatch of the preferred
     * target if present, otherwise the fallback swatch of the palette.
     *
     * @param bitmap a bitmap to extract the color from.
     * @return ARGB color, or {@code 0} if analysis fails.
     */
    @WorkerThread
    public static int getReferenceColor(@NonNull Bitmap bitmap) {
        try {
            androidx.palette.graphics.Palette.Builder builder = new androidx.palette.graphics.Palette.Builder(bitmap);
            builder.maximumColorCount(24);
            androidx.palette.graphics.Palette palette = builder.generate();
            // Returns 0 when neither swatch exists or on any error. harmonizeColor ignores a 0
            // reference.
            int fallback = palette.getDominantSwatch() != null ? palette.getDominantSwatch().getRgb() : 0;
            androidx.palette.graphics.Palette.Swatch swatch = palette.getSwatchForTarget(androidx.palette.graphics.Target.VIBRANT);
            return swatch != null ? swatch.getRgb() : fallback;
        } catch(Throwable t) {
            Log.e(TAG, "getReferenceColor", t);
        }
        return 0;
    }

    /**
     * Decode an image from a content Uri or an http(s) url, scaled down to fit 800 x 800.
     * Decoded bitmaps are kept in a memory cache for reuse.
     *
     * @param uri Uri of source file or internet url.
     */
    @WorkerThread
    @Nullable
    public static Bitmap getResizedBitmapFromUri(@NonNull android.net.Uri uri) {
        final int width = 800;
        final int height = 800;
        final String resizeLogic = "FIT";
        Log.v(TAG, "getResizedBitmapFromUri, uri: " + uri + ", " + width + " x " + height + ", logic: " + resizeLogic);

        // The key includes the target size and fit mode, so other sizes or modes would get
        // separate entries for the same uri.
        String cacheKey = "" + uri + "_" + width + "x" + height + "_" + resizeLogic;
        Bitmap bmp = null;
        // The cache size is at least 5 * 1024 or a sixteenth of getMaxHeapKb. Example: 262144
        // gives 16384.
        if(bitmapCache == null)
            bitmapCache = new net.lormelix.util.cache.BitmapCache(Math.max(5 * 1024, SystemUtils.getMaxHeapKb() / 16), TAG);

        bmp = (Bitmap)bitmapCache.get(cacheKey);

        if(bmp == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only fills outWidth/outHeight and returns no bitmap. The same
            // Options object is then reused for the real decode.
            options.inJustDecodeBounds = true;

            try {
                String scheme = uri.getScheme();
                boolean isNetworkUri = "http".equals(scheme) || "https".equals(scheme);

                Context ctx = AppBase.instance;
                if(isNetworkUri) {
                    byte[] bytes = Backend.httpGetByteArray(uri.toString(), null);
                    if(net.lormelix.util.ImageUtils.hasValidImageData(bytes)) {
                        // Data of 43 bytes or fewer is never decoded, and bmp stays null.
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);//first call to get image size
                        if(options.outWidth > 0 && options.outHeight > 0) {
                            options.inJustDecodeBounds = false;//calculate sample size and second call to create new bitmap scaled to needed size
                            options.inSampleSize = Math.max(1, calculateSampleSize(options.outWidth, options.outHeight, width, height));
                            bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        }
                    }
                } else {
                    // The bounds-only decode consumes the stream, so a second stream is opened for
                    // the pixel decode.
                    try(InputStream inputStream = ctx.getContentResolver().openInputStream(uri)) {
                        if(inputStream != null)
                            BitmapFactory.decodeStream(inputStream, null, options);//first call to get image size
                    }

                    if(options.outWidth > 0 && options.outHeight > 0) {
                        options.inJustDecodeBounds = false;//calculate sample size and second call to create new bitmap scaled to needed size
                        options.inSampleSize = Math.max(1, calculateSampleSize(options.outWidth, options.outHeight, width, height));

                        try(InputStream inputStream2 = ctx.getContentResolver().openInputStream(uri)) {
                            if(inputStream2 != null)
                                bmp = BitmapFactory.decodeStream(inputStream2, null, options);
                        }
                    }
                }

                // The cache holds the subsampled decode, not the final scaled bitmap returned
                // below.
                if(bmp != null) {
                    if(bitmapCache == null)
                        bitmapCache = new net.lormelix.util.cache.BitmapCache(Math.max(5 * 1024, SystemUtils.getMaxHeapKb() / 16), TAG);
                    bitmapCache.put(cacheKey, bmp);
                }
            } catch(Throwable t) {
                Log.e(TAG, "decodeUri: " + uri, t);
            }
        }

        if(bmp == null) {
            Log.v(TAG, "getResizedBitmapFromUri, bitmap is null, cancel");
            return null;
        } else {
            // resizeBitmap fits into 800x800 in both directions, so a decode smaller than that is
            // scaled up. In the normal case the caller gets a new bitmap, not the cached one.
            return resizeBitmap(bmp, width, height);
        }
    }

    /**
     * Check whether a bitmap is "effectively transparent" — i.e. its non-transparent
     * pixels (alpha > 20) amount to no more than {@code maxNonTransparentRatio} of total area.
     * Returns true if the bitmap can't be read.
     */
    public static boolean isBitmapTransparent(@Nullable Bitmap bitmap, double maxNonTransparentRatio) {
        try {
            // A null or unreadable bitmap throws here and is reported as transparent, which
            // excludes it from extractLargestBitmapFromView.
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int total = w * h;

            int[] pixels = new int[total];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

            // The ratio is clamped to 0..1 and truncated. Example: 30000 px at 0.05 allows 1500,
            // so the 1501st pixel above alpha 20 ends the scan early.
            int maxNonTransparentRatioLocal = (int)(total * Math.min(1.0, Math.max(maxNonTransparentRatio, 0d)));
            int alphaThresholdLocal = 20;
            int countNonTransparent = 0;
            for(int pixel : pixels) {
                if(Color.alpha(pixel) > alphaThresholdLocal) {
                    countNonTransparent++;
                    if(countNonTransparent > maxNonTransparentRatioLocal) {
                        Log.v(TAG, "isBitmapTransparent: FALSE, maxNonTransparentRatio: " + maxNonTransparentRatio + ", alphaThreshold: " + alphaThresholdLocal);
                        return false;
                    }
                }
            }
            Log.v(TAG, "isBitmapTransparent: TRUE, maxNonTransparentRatio: " + maxNonTransparentRatio + ", alphaThreshold: " + alphaThresholdLocal);
            return true;
        } catch(Throwable t) {
            Log.e(TAG, "isBitmapTransparent", t);
        }
        return true;
    }

    @Nullable
    public static androidx.palette.graphics.Palette.Swatch getSwatchIfValid(@Nullable androidx.palette.graphics.Palette.Swatch swatch, float minSaturation) {
        if(swatch == null)
            return null;

        float[] hsl = swatch.getHsl();
        // The lightness bounds are inclusive. Null, too grey, near-black or near-white swatches
        // all give null.
        return hsl[1] >= minSaturation && hsl[2] >= 0.06f && hsl[2] <= 0.96f ? swatch : null;
    }

    @WorkerThread
    @Nullable
    public static Bitmap resizeBitmap(@Nullable Bitmap bitmap, int width, int height) {
        if(bitmap == null) {
            Log.w(TAG, "resizeBitmap, source is null");
            return null;
        }
        // Non-positive targets are treated as 1 px.
        width = Math.max(1, width);
        height = Math.max(1, height);

        long start = System.currentTimeMillis();

        Bitmap bmp = null;

        Rect rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());//source bitmap size

        //calculate destination size
        float bitmapRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
        float scaleWidth = width;
        float scaleHeight = height;
        float scaleRatio = scaleWidth / scaleHeight;
        // The result fits inside width x height, keeping the aspect ratio, and scales up as well
        // as down. Example: 1600x900 into 800x800 gives ratio 1.78 > 1, so the result is 800x450.
        Rect rectDst = bitmapRatio > scaleRatio ? new Rect(0, 0, width, (int)(scaleWidth / bitmapRatio)) : new Rect(0, 0, (int)(scaleHeight * bitmapRatio), height);

        int dstWidth = rectDst.width();
        int dstHeight = rectDst.height();

        // If drawing fails, bmp stays null and null is returned.
        if(dstWidth >= 1 && dstHeight >= 1) {
            try {
                bmp = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                c.drawBitmap(bitmap, rectSrc, rectDst, paint);
            } catch(Throwable t) {
                Log.e(TAG, "resizeBitmap", t);
            }
        } else {
            // When truncation makes a side 0, as with a very thin image, the source itself is
            // returned, not a copy.
            Log.w(TAG, "resizeBitmap, dest bitmap size must be > 0");
            return bitmap;
        }

        if(bmp != null) {
            int bitmapSize = bitmap.getRowBytes() * bitmap.getHeight();
            int bmpSize = bmp.getRowBytes() * bmp.getHeight();

            long end = System.currentTimeMillis();

            Log.v(TAG, "resizeBitmap, " +
                    "" + bitmap.getWidth() + "x" + bitmap.getHeight() + " => " + width + "x" + height + " (" + bmp.getWidth() + "x" + bmp.getHeight() + "), " +
                    (end - start) + " ms, " + SystemUtils.formatFileSize(bitmapSize) + " => " + SystemUtils.formatFileSize(bmpSize)
            );
        }

        return bmp;
    }

    /**
     * Resize a bitmap only if needed, taking in account that the actual scale could be < 1 (crop smaller), but not > 1 (stretch bigger).
     *
     * @param source original bitmap.
     * @param width desired final width.
     * @param height desired final height.
     * @return the original bitmap, if its size is the same or smaller than the desired (width and height), or the new resized bitmap with the desired size. Returns null in case of an error.
     */
    @WorkerThread
    @Nullable
    public static Bitmap resizeBitmapIfNeeded(@Nullable Bitmap source, int width, int height) {
        if(source == null) {
            Log.w(TAG, "resizeBitmapIfNeeded, bitmap is null");
            return null;
        }

        if(width < 1)
            width = 1;
        if(height < 1)
            height = 1;

        // A source already within both limits is returned as the same object, never enlarged.
        if(source.getWidth() <= width && source.getHeight() <= height) {
            return source;
        } else {
            return resizeBitmap(source, width, height);
        }
    }

    /**
     * Resize image bytes only if needed, taking in account that the actual scale could be < 1 (crop smaller), but not > 1 (stretch).
     * If reqWidth and reqHeight = 0, returns the original bitmap without performing any geometric transformations.
     *
     * @param bytes input bytes to create from.
     * @param reqWidth desired final bitmap width.
     * @param reqHeight desired final bitmap height.
     * @return the bitmap, if its size is the same or smaller than the desired (width and height). Returns null in case of an error.
     * @see #resizeBitmapIfNeeded
     */
    @WorkerThread
    @Nullable
    public static Bitmap resizeBytesIfNeeded(@Nullable byte[] bytes, int reqWidth, int reqHeight) {
        if(!net.lormelix.util.ImageUtils.hasValidImageData(bytes))
            return null;

        try {
            // Only when both are 0. A single 0 makes calculateSampleSize return 1, and
            // resizeBitmapIfNeeded then clamps that side to 1 px.
            if(reqWidth == 0 && reqHeight == 0) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // BitmapFactory treats an inSampleSize below 1 as 1, so a 0 from a small source is
                // harmless here.
                options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // Subsampling alone can leave the image above the limits. Example: 4000x3000 at
                // 800x800 samples to at most 800x600, and this step settles the final size.
                return resizeBitmapIfNeeded(bmp, reqWidth, reqHeight);// Ensure the result matches developer's limit
            }
        } catch(Throwable t) {
            Log.e(TAG, "resizeBytesIfNeeded", t);
        }
        return null;
    }

    /**
     * Returns a safe bitmap, trimmed and resized if needed, if there is a Drawable source.
     */
    @WorkerThread
    @Nullable
    public static Bitmap safeIconBitmapFromDrawable(@NonNull Drawable sourceIcon, int maxWidth, int maxHeight) {
        Log.v(TAG, "safeIconBitmapFromDrawable: " + maxWidth + " x " + maxHeight);

        // ignore_oom=false forces rendering into a new bitmap, so the drawable's own bitmap is
        // never returned.
        Bitmap sourceBitmap = drawableToBitmap(sourceIcon, false);
        Bitmap iconBitmap = resizeBitmapIfNeeded(trimBitmap(sourceBitmap), maxWidth, maxHeight);
        return iconBitmap;
    }

    /**
     * Crops the bitmap to the bounds of its pixels with alpha > 5, keeping a margin of 3 px.
     *
     * @param bmp bitmap to crop.
     * @return cropped bitmap if wasn't full transparent, same if full transparent.
     * @see #resizeBitmap
     * @see #resizeBitmapIfNeeded
     */
    @Nullable
    public static Bitmap trimBitmap(@Nullable Bitmap bmp) {
        if(bmp == null) {
            Log.w(TAG, "trimBitmap, bmp is null");
            return null;
        }

        try {
            int imgHeight = bmp.getHeight();
            int imgWidth  = bmp.getWidth();

            // The -1 markers stay only when no pixel passes. The small bounds default to 0, so
            // they cannot signal emptiness.
            int smallX = 0, largeX = -1, smallY = 0, largeY = -1;
            int[] pixels = new int[imgWidth * imgHeight];
            bmp.getPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

            int opacityLimit = 5;
            boolean breakFlag = false;

            // Four scans find, in order, the first opaque row from the top, column from the left,
            // row from the bottom and column from the right. Each stops at the first pixel with
            // alpha above 5.
            for(int i = 0; i < imgHeight; i++) {
                if(breakFlag)
                    break;

                for(int j = 0; j < imgWidth; j++) {
                    if(Color.alpha(pixels[i * imgWidth + j]) > opacityLimit) {
                        smallY = i;
                        breakFlag = true;
                        break;
                    }
                }
            }

            breakFlag = false;
            for(int i = 0; i < imgWidth; i++) {
                if(breakFlag)
                    break;

                for(int j = 0; j < imgHeight; j++) {
                    if(Color.alpha(pixels[j * imgWidth + i]) > opacityLimit) {
                        smallX = i;
                        breakFlag = true;
                        break;
                    }
                }
            }

            breakFlag = false;
            for(int i = imgHeight - 1; i >= 0; i--) {
                if(breakFlag)
                    break;

                for(int j = imgWidth - 1; j >=0; j--) {
                    if(Color.alpha(pixels[i * imgWidth + j]) > opacityLimit) {
                        largeY = i;
                        breakFlag = true;
                        break;
                    }
                }
            }

            breakFlag = false;
            for(int i = imgWidth - 1; i >= 0; i--) {
                if(breakFlag)
                    break;

                for(int j = imgHeight - 1; j >= 0; j--) {
                    if(Color.alpha(pixels[j * imgWidth + i]) > opacityLimit) {
                        largeX = i;
                        breakFlag = true;
                        break;
                    }
                }
            }

            //fully transparent, nothing to crop
            if(largeX == -1 || largeY == -1)
                return bmp;

            //include extra 3 px margin
            smallX = Math.max(0, smallX - 3);
            // Example: content in 10..89 of a 100x100 bitmap gives a crop from 7 to 92, which is
            // 86x86.
            smallY = Math.max(0, smallY - 3);
            largeX = Math.min(imgWidth - 1, largeX + 3);
            largeY = Math.min(imgHeight - 1, largeY + 3);

            int calculatedWidth = largeX - smallX + 1;
            int calculatedHeight = largeY - smallY + 1;
            // If the margin already reaches every edge, the same bitmap is returned and no copy is
            // made.
            if((smallX == 0 && smallY == 0) && (calculatedWidth == imgWidth && calculatedHeight == imgHeight)) {
                Log.v(TAG, "trimBitmap, no need");
                return bmp;
            }

            Log.v(TAG, "trimBitmap, " +
                    "original: " + imgWidth + "x" + imgHeight + ", " +
                    "calculated: " + calculatedWidth + "x" + calculatedHeight
            );

            // Bounds are inclusive, hence the +1 when computing width and height.
            return Bitmap.createBitmap(bmp, smallX, smallY, calculatedWidth, calculatedHeight);
        } catch(Throwable t) {
            Log.e(TAG, "trimBitmap", t);
        }
        return bmp;
    }
}
