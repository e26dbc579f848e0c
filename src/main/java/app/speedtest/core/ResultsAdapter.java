package app.speedtest.core;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import net.velnodex.android.R;

/**
 * Rows of the ISP statistics lists: name, download and upload (Mbps), latency (ms). -999 = not
 * measured ("-"); the user's own rows ("my_result", "my_result_set", "testing") are bold.
 */
public class ResultsAdapter extends ArrayAdapter<ResultItem> {
    private final int layoutRes;
    /**
     * Always one decimal place. With the ',' separator set below, 12345 kbit/s shows "12,3".
     */
    private final DecimalFormat mbps = new DecimalFormat("0.0");

    public ResultsAdapter(Context context, int layoutRes, List<ResultItem> items) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
        // Symbols come from the default locale, but the decimal separator is always ','.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        mbps.setDecimalFormatSymbols(symbols);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so every field below is set on every call. This keeps text or
        // bold from the previous item from carrying over.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        ResultItem item = getItem(position);
        String type = item.getType();
        boolean own = "my_result".equals(type) || "my_result_set".equals(type) || "testing".equals(type);
        TextView name = row.findViewById(R.id.mapStatsItemNameTxt);
        name.setText(item.getName());
        // The typeface is set in both cases because a recycled row may still be bold.
        name.setTypeface(null, own ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) row.findViewById(R.id.mapStatsItemDownloadTxt)).setText(item.getDownload() == -999 ? "-" : mbps.format(item.getDownload() / 1000.0));
        ((TextView) row.findViewById(R.id.mapStatsItemUploadTxt)).setText(item.getUpload() == -999 ? "-" : mbps.format(item.getUpload() / 1000.0));
        ((TextView) row.findViewById(R.id.mapStatsItemLatencyTxt)).setText(item.getLatency() == -999 ? "-" : String.valueOf(item.getLatency()));
        return row;
    }
}
