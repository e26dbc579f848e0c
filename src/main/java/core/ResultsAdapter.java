package core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import app.speedtest.core.SpeedTestResult;
import net.velnodex.android.R;

/** Rows of the results history: date, connection type, ping (ms), download and upload (Mbps). */
public class ResultsAdapter extends ArrayAdapter<SpeedTestResult> {
    private final int layoutRes;
    private final DecimalFormat mbps = new DecimalFormat("0.00");

    public ResultsAdapter(Context context, int layoutRes, List<SpeedTestResult> results) {
        super(context, layoutRes, results);
        this.layoutRes = layoutRes;
        // Comma as the decimal separator, matching SpeedTestResult.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        mbps.setDecimalFormatSymbols(symbols);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        // Speeds are stored in kbit/s and divided by 1000 to show Mbps, e.g. 15230 shows "15,23".
        SpeedTestResult r = getItem(position);
        // A null date shows as empty. A shorter date string is shown as it is.
        String date = r.getDateTime() == null ? "" : r.getDateTime();
        // "yyyy-MM-dd HH:mm:ss" is shown as the date over the time without seconds.
        ((TextView) row.findViewById(R.id.resultItemDateTxt)).setText(date.length() >= 16 ? date.substring(0, 10) + "\n" + date.substring(11, 16) : date);
        ((TextView) row.findViewById(R.id.resultItemConnectionTxt)).setText(r.getConnectionType(false));
        ((TextView) row.findViewById(R.id.resultItemPingTxt)).setText(String.valueOf(r.getPing()));
        ((TextView) row.findViewById(R.id.resultItemDownloadTxt)).setText(mbps.format(r.getDownload() / 1000.0));
        ((TextView) row.findViewById(R.id.resultItemUploadTxt)).setText(mbps.format(r.getUpload() / 1000.0));
        return row;
    }
}
