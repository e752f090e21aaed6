/*
 * Draws its text range as a pill-shaped badge within a line: getSize reports the width to reserve,
 * and draw paints a rounded rectangle with the text centred in it. Both switch the paint to a
 * normal-style typeface before measuring and restore it afterwards, so the reserved width matches
 * the drawn width and later text keeps its style.
 */
package net.lormelix.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;

public final class RoundedBadgeSpan extends ReplacementSpan {
    public final float horizontalPadding;
    public final float verticalPadding;
    public final int textColor;
    public final int backgroundColor;

    public RoundedBadgeSpan(float horizontalPadding, float verticalPadding, int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int originalColor = paint.getColor();
        Typeface originalTypeface = paint.getTypeface();
        paint.setTypeface(Typeface.create(originalTypeface != null ? originalTypeface : Typeface.DEFAULT, Typeface.NORMAL));

        Paint.FontMetrics fm = paint.getFontMetrics();
        float textWidth = paint.measureText(text, start, end);
        float textHeight = fm.descent - fm.ascent;
        float badgeHeight = textHeight + (2 * verticalPadding);
        // The width is never less than the height, so short text gives a circle; for example,
        // height 30 and text width 10 with horizontal padding 6 gives max(30, 22) = 30.
        float badgeWidth = Math.max(badgeHeight, textWidth + (2 * horizontalPadding));
        // The badge is centred on the middle of the line box between top and bottom, not on the
        // baseline y.
        RectF rect = new RectF(x, (top + bottom) / 2f - badgeHeight / 2f, x + badgeWidth, (top + bottom) / 2f + badgeHeight / 2f);

        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, badgeHeight / 2f, badgeHeight / 2f, paint);

        // ascent is negative, so subtracting the mean of ascent and descent lowers the baseline
        // from the rectangle centre until the glyphs sit centred.
        float textVerticalCenter = rect.centerY() - (fm.ascent + fm.descent) / 2;
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + (badgeWidth - textWidth) / 2f, textVerticalCenter, paint);
        paint.setColor(originalColor);
        paint.setTypeface(originalTypeface);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Typeface originalTypeface = paint.getTypeface();
        paint.setTypeface(Typeface.create(originalTypeface != null ? originalTypeface : Typeface.DEFAULT, Typeface.NORMAL));

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float textWidth = paint.measureText(text, start, end);
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        float width = Math.max(textHeight + (2 * verticalPadding), textWidth + (2 * horizontalPadding));
        paint.setTypeface(originalTypeface);
        return Math.round(width);
    }
}
