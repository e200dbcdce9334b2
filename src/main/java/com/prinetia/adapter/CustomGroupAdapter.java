/*
 * Fills one list row per CustomGroup. getView inflates the row layout the first time, caches its
 * three TextViews in a CustomGroupHolder stored as the row's tag, and reuses that holder on
 * recycled rows. It then writes the group's title, its tag count and a shortened tag preview into
 * those views.
 */
package com.prinetia.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prinetia.R;
import com.prinetia.model.CustomGroup;

import java.util.List;

public class CustomGroupAdapter extends ArrayAdapter<CustomGroup> {

    Context context;
    int layoutResourceId;
    List<CustomGroup> groups = null;

    public CustomGroupAdapter(Context context, int layoutResourceId, List<CustomGroup> groups) {
        super(context, layoutResourceId, groups);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.groups = groups;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        CustomGroupHolder holder = null;

        if(row == null) {
            // The context must be an Activity, since it is cast to one to get the inflater.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new CustomGroupHolder();
            holder.title = (TextView)row.findViewById(R.id.groupThumbnailTitle);
            holder.numTags = (TextView)row.findViewById(R.id.groupThumbnailNumTags);
            holder.tags = (TextView)row.findViewById(R.id.groupThumbnailTags);

            row.setTag(holder);
        }
        else {
            holder = (CustomGroupHolder)row.getTag();
        }

        CustomGroup customGroup = groups.get(position);
        holder.title.setText(customGroup.getTitle());
        holder.numTags.setText(String.valueOf(customGroup.getTags().size()));
        StringBuilder sb = new StringBuilder();
        for(String tag: customGroup.getTags()) {
            // The length is checked before each append, so the preview can pass 50 characters:
            // with 9-character tags each append adds 10, and after five tags the length is exactly
            // 50 and every later tag is skipped.
            if(sb.length() < 50) {
                sb.append(tag + " ");
            }
        }
        // Drops the trailing space and always adds "...", so tags a and b give "a b..."; an empty
        // tag list gives the placeholder text instead.
        String s = sb.toString().isEmpty() ? "Group is empty..." : sb.toString().substring(0, sb.toString().length() - 1) + "...";
        holder.tags.setText(s);

        return row;
    }

    static class CustomGroupHolder
    {
        TextView title;
        TextView numTags;
        TextView tags;
    }
}
