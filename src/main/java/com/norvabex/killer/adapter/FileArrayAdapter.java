package com.norvabex.killer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvabex.killer.R;
import com.norvabex.killer.Utils;

import java.io.File;
import java.util.List;

/**
 * Adapter that lists the files of a folder by name; a folder is marked as such in place of the
 * size that a file shows.
 */
public class FileArrayAdapter extends ArrayAdapter<File> {

    public FileArrayAdapter(Context context, List<File> objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.file_item, parent, false);
            vh = new ViewHolder();
            vh.tvFileName = (TextView) convertView.findViewById(R.id.tvFileName);
            vh.tvFileSize = (TextView) convertView.findViewById(R.id.tvFileSize);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        File file = getItem(position);
        vh.tvFileName.setText(file.getName());
        if (file.isDirectory()) {
            vh.tvFileSize.setText(R.string.folder);
        } else {
            vh.tvFileSize.setText(Utils.humanReadableByteCount(file.length(), false));
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tvFileName, tvFileSize;
    }
}
