/*
 * Supplies filterable name suggestions to a list view, matching a fixed set of names by
 * case-insensitive substring and inflating one row layout per item. The Filter builds matches from
 * allNames on its worker thread and hands them to publishResults, which swaps them into
 * filteredNames. The overridden notifyDataSetChanged then copies that list's size into count,
 * which is the value getCount reports. When a suggestion is picked, convertResultToString stamps
 * the matching entry in the shared TimestampedMap.
 */
package app.backup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.Iterator;

public class NameSuggestionAdapter extends ArrayAdapter<String> {
    /**
     * Items currently shown; each published filter result replaces this list as a whole.
     */
    private ArrayList<String> filteredNames;
    /**
     * Full name list copied at construction; filtering reads it and never changes it.
     */
    private ArrayList<String> allNames;
    /**
     * Shared map from ids to names; an entry gets a fresh timestamp when its name is chosen.
     */
    TimestampedMap<Long, String> suggestionMap;
    /**
     * Size reported by getCount. It stays 0 until notifyDataSetChanged first runs, so the list
     * starts empty even though names were supplied.
     */
    private int count = 0;

    /**
     * Copies objects into both lists so that filtering never alters the caller's array; the row
     * layout is always cu_sugestion_list_item.
     */
    public NameSuggestionAdapter(Context context, int textViewResourceId, String[] objects, TimestampedMap<Long, String> map) {
        super(context, R.layout.cu_sugestion_list_item, objects);
        suggestionMap = map;
        this.filteredNames = new ArrayList<String>();
        this.allNames = new ArrayList<String>();
        for (int i = 0; i < objects.length; i++) {
            this.filteredNames.add(objects[i]);
            this.allNames.add(objects[i]);
        }
    }

    @Override
    public String getItem(int i) {
    	// Out-of-range positions yield an empty string instead of throwing.
    	if (!filteredNames.isEmpty()
        		&& i < filteredNames.size())
    		return filteredNames.get(i);
        return "";
    }

    @Override
    public int getCount() {
    	// Returns the cached count rather than filteredNames.size(), so a new size shows only
    	// after notifyDataSetChanged.
    	return count;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                // Linear scan: the first entry whose trimmed name equals the trimmed picked text
                // is stamped, and later duplicates are left alone. For example, picking " Ann"
                // stamps an entry stored as "Ann ".
                Iterator<Long> it = suggestionMap.keySet().iterator();
                while (it.hasNext()) {
                    Long id = it.next();
                    if (suggestionMap.get(id).trim().equals(resultValue.toString().trim())) {
                        suggestionMap.setTimestamp(id);
                        break;
                    }
                }
                // The picked value is returned as it was given, without trimming.
                return (String) resultValue;
            }

            @SuppressWarnings("unchecked")
			@Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                // A null constraint returns FilterResults with values null and count 0.
                if (constraint != null) {
                    // Cloning lets the loop walk a snapshot instead of allNames itself.
                    ArrayList<String> suggestions = (ArrayList<String>) allNames.clone();
                    // Matches are collected apart and handed to filteredNames on the UI thread.
                    ArrayList<String> tempValues = new ArrayList<String>();
                    tempValues.clear();
                    String filter = constraint.toString().toLowerCase();

                    if (filter.isEmpty())
                        filter = ".*";
                    else
                        filter = ".*" + filter.toLowerCase() + ".*";
                    // Matching is a case-insensitive substring test on the raw constraint, and an
                    // empty constraint is contained in every name, so all names pass. For example,
                    // "RI" keeps "Brian" and "Rita" in allNames order.
                    for (int i = 0; i < suggestions.size(); i++) {
                        if (suggestions.get(i).toLowerCase().contains(constraint.toString().toLowerCase())) {
                            tempValues.add(suggestions.get(i));
                        }
                    }
                    filterResults.values = tempValues;
                    filterResults.count = tempValues.size();
                    
                    return filterResults;
                } else {
                    return filterResults;
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null values keep the previous filteredNames unchanged.
                if (results != null && results.values != null) {
                    filteredNames = (ArrayList<String>) results.values;
                }
                if (results != null && results.count > 0) {
                    // Goes through the override below, so count becomes the new list size.
                    notifyDataSetChanged();
                } else {
                    // An empty result refreshes the count first, so the list shows nothing.
                    if (results != null && results.values != null
                            && filteredNames != null && filteredNames.size() == 0) {
                        notifyDataSetChanged();
                    }
                    // When values were null, this is the only notice sent, and count keeps its old
                    // value.
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String suggestion = getItem(position);

        // A recycled row is reused; a new one is inflated with attach false so that the list
        // itself adds it to parent.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.cu_sugestion_list_item, parent, false);
        }
        TextView label = (TextView) convertView.findViewById(R.id.cu_name_tv);
        // A layout lacking cu_name_tv leaves the row blank instead of failing.
        if (label != null)
        	label.setText(suggestion);
        return convertView;
    }    

    @Override
    public void notifyDataSetChanged() {
    	// Syncing count here makes every notification path update what getCount reports.
    	count = filteredNames.size();
    	super.notifyDataSetChanged();
    }
}
