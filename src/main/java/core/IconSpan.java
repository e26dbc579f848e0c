package core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/** Draws a drawable, scaled to the text height, in place of the spanned character. */
public class IconSpan extends ReplacementSpan {
    private final Drawable drawable;

    public IconSpan(Context context, int drawableRes) {
        // mutate() keeps changes to this drawable from reaching other drawables loaded from the
        // same resource.
        drawable = context.getResources().getDrawable(drawableRes, context.getTheme()).mutate();
    }

    private int size(Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        return fm.descent - fm.ascent;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Fills in the font's own metrics, so the span leaves the line height unchanged.
        if (fm != null) paint.getFontMetricsInt(fm);
        int h = size(paint);
        // Keeps the aspect ratio at text height, e.g. a 24x12 drawable with h = 30 is 60 wide.
        // With no intrinsic height the icon is square.
        return drawable.getIntrinsicHeight() > 0 ? h * Math.max(drawable.getIntrinsicWidth(), 1) / drawable.getIntrinsicHeight() : h;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int h = size(paint);
        int w = getSize(paint, text, start, end, null);
        // Baseline plus ascent, so the icon runs from ascent to descent.
        int iconTop = y + paint.getFontMetricsInt().ascent;
        drawable.setBounds((int) x, iconTop, (int) x + w, iconTop + h);
        drawable.draw(canvas);
    }
}
