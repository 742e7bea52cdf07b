/*
 * Feeds a spinner from a list of strings, one text row per item, reusing a row view when the
 * spinner hands one back.
 */
package com.lanbetro.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanbetro.R;

import java.util.List;

public class ServicesAdapter extends BaseAdapter {
    /**
     * Held without copying, so the count and the items follow the caller's list.
     */
    private final List<String> mItems;

    public ServicesAdapter(List<String> items) {
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public String getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are only stable while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is only re-labelled; the item_spinner layout's root has to be a
        // TextView, or the cast fails.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_spinner, parent, false));
        view.setText(getItem(position));
        return view;
    }
}
