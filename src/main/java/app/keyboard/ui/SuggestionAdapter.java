/*
 * Shows a prefix-filtered subset of a string list as tappable suggestion cells, and tapping a cell
 * commits its string through Hkb_OnlineSimpleIMEService.commitSuggestion. At first filtered is the
 * very list passed in. SuggestionFilter builds a new list of items whose lowercase form starts
 * with the lowercase query, and publishResults installs it as filtered. When that list is empty it
 * tells the service instance, then notifies observers. getItem, getCount and getView all read
 * filtered, so the visible rows change only when results are published.
 */
package app.keyboard.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.keyboardmain.Hkb_OnlineSimpleIMEService;
import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;

import java.util.ArrayList;
import java.util.Locale;

public class SuggestionAdapter extends BaseAdapter implements Filterable {

    ArrayList allItems = new ArrayList();
    Context context = null;
    public SuggestionFilter filter;
    private LayoutInflater inflater;
    private ArrayList filtered = new ArrayList();

    public SuggestionAdapter(Context context, ArrayList items) {
        this.context = context;
        this.allItems = items;
        // Both fields refer to one list until the first filtering, so until then the caller's
        // changes to it show directly.
        this.filtered = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        filter = new SuggestionFilter();
    }

    public String getItem(int i) {
        return (String) this.filtered.get(i);
    }

    public int getCount() {
        return this.filtered.size();
    }

    public Filter getFilter() {
        return this.filter;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        SuggestionHolder holder;
        View view;
        if (convertView == null) {
            holder = new SuggestionHolder();
            view = inflater.inflate(R.layout.mdp_item_gridsuggestion, null);
            holder.label = view.findViewById(R.id.txtTitle);
            holder.container = view.findViewById(R.id.btnSuggestion_Box);
            view.setTag(holder);
        } else {
            holder = (SuggestionHolder) convertView.getTag();
            view = convertView;
        }
        holder.label.setText((CharSequence) this.filtered.get(position));

        // A fresh listener is set on each bind, so a recycled cell commits the item at the
        // position it was last bound to, read from filtered when tapped.
        holder.container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clicked) {
                Hkb_OnlineSimpleIMEService.commitSuggestion(getItem(position));
            }
        });
        return view;
    }

    /**
     * Sub class for {@link android.widget.Filter} with results publishing
     */
    private class SuggestionFilter extends Filter {
        /**
         * Android's Filter runs this method on a worker thread, so KeyboardSettings.currentQuery
         * is written from that thread.
         */
        protected FilterResults performFiltering(CharSequence constraint) {
            String query = constraint.toString().toLowerCase(Locale.US);

            // Only one leading space is dropped: " ab" becomes "ab", but "  ab" becomes " ab".
            if (query.startsWith(" ")) {
                query = query.substring(1, query.length());
            }

            KeyboardSettings.currentQuery = query;

            FilterResults results = new FilterResults();

            ArrayList items = allItems;
            // Always scans the full allItems, not the previous results; an empty query matches
            // every item, since any string starts with "".
            int count = items.size();
            ArrayList suggestions = new ArrayList(count);

            for (int i = 0; i < count; i++) {
                String item = (String) items.get(i);
                // Both sides are lowercased with Locale.US, so the query "He" becomes "he" and
                // matches "Hello".
                if (item.toLowerCase(Locale.US).startsWith(query)) {
                    suggestions.add(item);
                }
            }

            // Now assign the values and count to the FilterResults object
            results.values = suggestions;
            results.count = suggestions.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and replaces the list that getItem, getCount and getView read.
            filtered = (ArrayList) results.values;

            // The static instance is cast and called, so it must be a non-null
            // Hkb_OnlineSimpleIMEService whenever a filter yields no matches.
            if (filtered.size() == 0) {
                ((Hkb_OnlineSimpleIMEService) Hkb_OnlineSimpleIMEService.instance).onNoSuggestions();
            }

            notifyDataSetChanged();
        }
    }

    class SuggestionHolder {
        TextView label;
        LinearLayout container;
    }
}
