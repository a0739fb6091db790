/*
 * Supplies PostTag suggestions to an auto-complete text view from a list that setData replaces
 * wholesale. Its filter does no matching: any non-null constraint returns the current list
 * unchanged. Publishing then refreshes the rows when that list is non-empty and invalidates them
 * otherwise. Each row shows the tag's phrase in a recycled item_text view.
 */
package com.solvonex.animesik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.PostTag;

import java.util.ArrayList;
import java.util.List;

public class AutoSuggestAdapter extends ArrayAdapter<PostTag> implements Filterable {
    /**
     * The adapter owns this list; setData copies entries into it rather than keeping the caller's
     * list, so later edits to that list don't reach the adapter.
     */
    private List<PostTag> mlistData = new ArrayList<>();

    public AutoSuggestAdapter(@NonNull Context context, int resource) {
        super(context, resource);
    }

    @Override
    public int getCount() {
        // The count comes from this list, not from ArrayAdapter's own storage, which the
        // constructor leaves empty.
        return mlistData.size();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves count at zero, so publishResults invalidates instead of
                // refreshing.
                if (constraint != null) {
                    filterResults.values = mlistData;
                    filterResults.count = mlistData.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // For example, three tags loaded gives count 3 and a refresh; an empty list gives
                // count 0 and an invalidation.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    public PostTag getObject(int position) {
        return mlistData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates only when there is no recycled row; otherwise the recycled view is relabelled.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.item_text, parent, false);
        }
        TextView tagPhrase = view.findViewById(R.id.textView);

        // Get the data item for this position
        PostTag data = mlistData.get(position);

        tagPhrase.setText(data.getTagPhrase());
        return view;
    }

    public void setData(List<PostTag> list) {
        // Sends no change notification, so the rows update only when the filter next publishes
        // results.
        mlistData.clear();
        mlistData.addAll(list);
    }

    @Override
    public PostTag getItem(int position) {
        return mlistData.get(position);
    }
}
