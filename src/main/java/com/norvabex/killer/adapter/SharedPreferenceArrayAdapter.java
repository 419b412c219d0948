/*
 * Shows key/value pairs of SharedPreference items in a list and narrows them with a
 * case-insensitive search on the key. Two lists are kept: the full set and the one currently
 * shown. getCount, get and getView all read the shown list, while the filter always searches the
 * full set and hands its result back to become the shown list. Filtering goes through the Android
 * Filter: performFiltering builds the result off the UI thread, then publishResults installs it
 * and refreshes the view.
 */
package com.norvabex.killer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.norvabex.killer.R;
import com.norvabex.killer.model.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class SharedPreferenceArrayAdapter extends ArrayAdapter<SharedPreference> implements Filterable {
    Context mContext;
    private List<SharedPreference> mOriginalSharedPreferences, mDisplayedSharedPreferences;

    /**
     * Both lists start as the caller's own list, so until a non-empty query is published the
     * adapter shows that list itself.
     */
    public SharedPreferenceArrayAdapter(Context context, List<SharedPreference> objects) {
        super(context, 0, objects);
        mContext = context;
        mOriginalSharedPreferences = objects;
        mDisplayedSharedPreferences = objects;
    }

    /**
     * Counts the shown list rather than the list handed to the superclass, so after filtering the
     * row count matches what getView indexes.
     */
    @Override
    public int getCount() {
        return mDisplayedSharedPreferences.size();
    }

    /**
     * Reads from the shown list, so a position taken from a click after filtering maps to the
     * filtered entry.
     */
    public SharedPreference get(int position) {
        return mDisplayedSharedPreferences.get(position);
    }

    /**
     * A row is inflated only when convertView is null; its TextViews are cached in a ViewHolder
     * tag so that reused rows skip findViewById.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.shared_preference_item, parent, false);
            vh = new ViewHolder();
            vh.tvKey = (TextView) convertView.findViewById(R.id.tvKey);
            vh.tvValue = (TextView) convertView.findViewById(R.id.tvValue);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        vh.tvKey.setText(mDisplayedSharedPreferences.get(position).getKey());
        vh.tvValue.setText(mDisplayedSharedPreferences.get(position).getValue());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // This runs on the UI thread, so the shown list is swapped only where the view
                // reads it.
                mDisplayedSharedPreferences = (ArrayList<SharedPreference>) results.values; // has the filtered values
                notifyDataSetChanged();  // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                ArrayList<SharedPreference> FilteredArrList = new ArrayList<>();

                if (mOriginalSharedPreferences == null) {
                    mOriginalSharedPreferences = new ArrayList<>(mDisplayedSharedPreferences); // saves the original data in mOriginalSharedPreferences
                }

                /********
                 *
                 *  If constraint(CharSequence that is received) is null or empty returns the mOriginalSharedPreferences(Original) values
                 *  else does the Filtering and returns FilteredArrList(Filtered)
                 *
                 ********/
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    results.count = mOriginalSharedPreferences.size();
                    // A null or empty query publishes the full set itself, which puts back the
                    // very list the constructor received.
                    results.values = mOriginalSharedPreferences;
                } else {
                    // Both sides are lowercased, so the query "Theme" becomes "theme" and matches
                    // the key "app_THEME_dark", because contains finds the substring anywhere in
                    // the key; values are never searched.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalSharedPreferences.size(); i++) {
                        String data = mOriginalSharedPreferences.get(i).getKey();
                        if (data.toLowerCase().contains(constraint.toString())) {
                            // Each match is added as a new SharedPreference built from its type,
                            // key and value, so the filtered list holds no item instances from the
                            // full set.
                            FilteredArrList.add(new SharedPreference(mOriginalSharedPreferences.get(i).getType(),
                                    mOriginalSharedPreferences.get(i).getKey(), mOriginalSharedPreferences.get(i).getValue()));
                        }
                    }
                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };
    }

    /**
     * Per-row cache of the two TextViews, stored as the row's tag.
     */
    private class ViewHolder {
        TextView tvKey, tvValue;
    }
}
