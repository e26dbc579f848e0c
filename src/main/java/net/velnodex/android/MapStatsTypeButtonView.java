package net.velnodex.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** The "broadband" / "mobile" toggle over the statistics lists: filled when selected, outlined when not. */
public class MapStatsTypeButtonView extends TextView {
    private final GradientDrawable background = new GradientDrawable();

    public MapStatsTypeButtonView(Context context) {
        this(context, null);
    }

    public MapStatsTypeButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors lead here, so every path gets the background, padding and initial
     * state.
     */
    public MapStatsTypeButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        background.setCornerRadius(FireProbeApp.dpToPx(16));
        setBackground(background);
        setClickable(true);
        setPadding(FireProbeApp.dpToPx(8), FireProbeApp.dpToPx(4), FireProbeApp.dpToPx(8), FireProbeApp.dpToPx(4));
        setDrawInTheCenter(true);
        setState(false);
    }

    /** "broadband" or "mobile" picks the label. */
    public void setType(String type) {
        // Any value other than "mobile", null included, shows the broadband label.
        setText("mobile".equals(type) ? R.string.mobileTxt : R.string.broadbandTxt);
    }

    public void setState(boolean selected) {
        background.setColor(selected ? FireProbeApp.colorAccent : Color.TRANSPARENT);
        // Both states keep the same accent outline, so the size and shape do not change. Only the
        // fill and text colour swap.
        background.setStroke(FireProbeApp.dpToPx(1), FireProbeApp.colorAccent);
        setTextColor(selected ? Color.WHITE : FireProbeApp.colorAccent);
        // Also updates the view's selected state, so state-based drawables and accessibility
        // follow.
        setSelected(selected);
    }

    public void setDrawInTheCenter(boolean center) {
        setGravity(center ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.START);
    }
}
