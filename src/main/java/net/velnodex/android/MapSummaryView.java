package net.velnodex.android;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Summary card of the last result over the map: ping, download and upload in three columns. */
public class MapSummaryView extends LinearLayout {
    /**
     * Fixed columns: 0 is ping, 1 is download, 2 is upload.
     */
    private final TextView[] columns = new TextView[3];

    public MapSummaryView(Context context) {
        this(context, null);
    }

    public MapSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new TextView(context);
            columns[i].setGravity(Gravity.CENTER);
            columns[i].setTextColor(FireProbeApp.colorAccent);
            // Zero width with weight 1 gives three equal columns, whatever the text length.
            addView(columns[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /** Values as already formatted by the caller ("-" when missing). */
    public void setSummaryData(String ping, String download, String upload) {
        setColumn(0, R.string.pingTxt, ping, R.string.msTxt);
        setColumn(1, R.string.downloadTxt, download, R.string.mbpsTxt);
        setColumn(2, R.string.uploadTxt, upload, R.string.mbpsTxt);
    }

    private void setColumn(int index, int labelRes, String value, int unitRes) {
        // Label on the first line, then the value and unit, e.g. "Ping\n23 ms".
        SpannableStringBuilder sb = new SpannableStringBuilder(getResources().getString(labelRes)).append("\n");
        int start = sb.length();
        sb.append(value);
        // Only the value is enlarged 1.6 times. EXCLUSIVE_EXCLUSIVE keeps the unit appended
        // afterwards at normal size.
        sb.setSpan(new RelativeSizeSpan(1.6f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(" ").append(getResources().getString(unitRes));
        columns[index].setText(sb);
    }
}
