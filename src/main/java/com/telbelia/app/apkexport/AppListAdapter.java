/*
 * Backs a list view with AppInfo rows, each showing the app's label with its icon to the left.
 */
package com.telbelia.app.apkexport;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class AppListAdapter extends BaseAdapter
{
    /**
     * The list is kept by reference, so the view reflects later changes to it once
     * notifyDataSetChanged is called.
     */
    final List<AppInfo> apps;

    public AppListAdapter(final List<AppInfo> apps)
    {
        this.apps = apps;
    }

    @Override
    public int getCount()
    {
        return apps.size();
    }

    @Override
    public AppInfo getItem(final int position)
    {
        return apps.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        // The position doubles as the id, so an id names the same app only while the list is
        // unchanged.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        // the row's activated background marks it when it is checked in choice mode
        TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_activated_1, parent, false));
        AppInfo app = getItem(position);
        row.setText(app.getAppName());
        // The icon goes on the left at its intrinsic size. A recycled row gets both its text and
        // its icon replaced.
        row.setCompoundDrawablesWithIntrinsicBounds(app.getIcon(), null, null, null);
        return row;
    }
}
