package com.norvabex.killer.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvabex.killer.R;
import com.norvabex.killer.model.App;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter that lists apps and filters them by app name; getCount and get read the displayed list,
 * which publishResults replaces, so the super list is never filtered.
 */
public class AppArrayAdapter extends ArrayAdapter<App> implements Filterable {
    private Context mContext;
    private List<App> mOriginalApps, mDisplayedApps;

    public AppArrayAdapter(Context context, List<App> objects) {
        super(context, 0, objects);
        mContext = context;
        // Both fields start as the same list object; filtering swaps only mDisplayedApps, so
        // mOriginalApps keeps every app for later searches.
        mOriginalApps = objects;
        mDisplayedApps = objects;
    }

    @Override
    public int getCount() {
        return mDisplayedApps.size();
    }

    public App get(int position) {
        return mDisplayedApps.get(position);
    }

    /**
     * Replaces both lists and drops any active filter; the next performFiltering searches the new
     * list.
     */
    public void swapApps(List<App> apps) {
        mOriginalApps = apps;
        mDisplayedApps = apps;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PackageManager pm = mContext.getPackageManager();
        ViewHolder vh;
        // Reads from the displayed list, so position counts within the filtered result, not the
        // full list.
        App app = mDisplayedApps.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_item, parent, false);
            vh = new ViewHolder();
            vh.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
            vh.tvAppName = (TextView) convertView.findViewById(R.id.tvAppName);
            vh.tvPackageName = (TextView) convertView.findViewById(R.id.tvPackageName);
            vh.tvInstalledAgo = (TextView) convertView.findViewById(R.id.tvInstalledAgo);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // A package removed since the list was built throws here; the row then shows the default
        // icon, not the one that the recycled view last showed.
        try {
            vh.ivIcon.setImageDrawable(pm.getApplicationIcon(app.getPackageName()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            vh.ivIcon.setImageDrawable(pm.getDefaultActivityIcon());
        }
        // getInstalledAt is taken as epoch milliseconds; the row shows a calendar date such as
        // 03/14/2021, not an elapsed time.
        vh.tvInstalledAgo.setText(DateFormat.format("MM/dd/yyyy", new Date(app.getInstalledAt())).toString());
        vh.tvAppName.setText(app.getAppName());
        vh.tvPackageName.setText(app.getPackageName());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Runs on the UI thread after performFiltering; results.values is always an
                // ArrayList, or mOriginalApps itself when the constraint is empty.
                mDisplayedApps = (ArrayList<App>) results.values; // has the filtered values
                notifyDataSetChanged();  // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                ArrayList<App> FilteredArrList = new ArrayList<>();

                // Only true if the field was nulled, since the constructor and swapApps always set
                // it.
                if (mOriginalApps == null) {
                    mOriginalApps = new ArrayList<>(mDisplayedApps); // saves the original data in mOriginalApps
                }

                /********
                 *
                 *  If constraint(CharSequence that is received) is null or empty returns the mOriginalApps(Original) values
                 *  else does the Filtering and returns FilteredArrList(Filtered)
                 *
                 ********/
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    results.count = mOriginalApps.size();
                    results.values = mOriginalApps;
                } else {
                    // Both sides are lowercased, so "Maps" matches "maps" and "GOOGLE MAPS";
                    // matching is by substring, not prefix.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalApps.size(); i++) {
                        // A null app name would throw on toLowerCase and end this filter pass.
                        String data = mOriginalApps.get(i).getAppName();
                        if (data.toLowerCase().contains(constraint.toString())) {
                            FilteredArrList.add(mOriginalApps.get(i));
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

    private class ViewHolder {
        ImageView ivIcon;
        TextView tvAppName, tvPackageName, tvInstalledAgo;
    }
}
