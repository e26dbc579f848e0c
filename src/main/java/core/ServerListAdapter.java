package core;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velnodex.android.R;

/**
 * Server picker rows; the row whose value equals the selected id is shown in bold. filter() narrows
 * the list it was given in place (keeping a full copy), so callers may index that list by position.
 */
public class ServerListAdapter extends ArrayAdapter<ServerItem> {
    private final List<ServerItem> items;
    private final List<ServerItem> allItems;
    private final int layoutRes;
    private final String selectedValue;

    public ServerListAdapter(Context context, int layoutRes, List<ServerItem> items, String selectedValue) {
        super(context, layoutRes, items);
        // This is the same list the superclass holds, so filter() changes what is shown and also
        // changes the caller's list.
        this.items = items;
        // Snapshot taken at construction. Items added to the caller's list later are dropped by
        // the next filter().
        this.allItems = new ArrayList<>(items);
        this.layoutRes = layoutRes;
        this.selectedValue = selectedValue;
    }

    /** Keeps the rows whose title or subtitle contains the text, ignoring case. */
    public void filter(CharSequence text) {
        // Null or blank text restores every row. The query and the row texts are both lowercased
        // in the default locale.
        String query = text == null ? "" : text.toString().trim().toLowerCase(Locale.getDefault());
        items.clear();
        for (ServerItem item : allItems) {
            if (query.isEmpty() || contains(item.title, query) || contains(item.subtitle, query)) {
                items.add(item);
            }
        }
        // Must follow the refill, or the list view keeps the old row count.
        notifyDataSetChanged();
    }

    /**
     * A null title or subtitle never matches.
     */
    private static boolean contains(String s, String query) {
        return s != null && s.toLowerCase(Locale.getDefault()).contains(query);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        ServerItem item = items.get(position);
        // If selectedValue is null, no row is bold.
        boolean selected = item.value != null && item.value.equals(selectedValue);
        TextView title = row.findViewById(R.id.serverItemTitleTxt);
        title.setText(item.title);
        title.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) row.findViewById(R.id.serverItemSubtitleTxt)).setText(item.subtitle);
        ((TextView) row.findViewById(R.id.serverItemDistanceTxt)).setText(item.distanceKm >= 0 ? item.distanceKm + " km" : "");
        return row;
    }
}
