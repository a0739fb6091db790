/*
 * BindAdapter whose list always ends with a Boolean marker, which setList appends and a spinner
 * binder renders. New items are inserted before the marker, and noMoreData sets it to false.
 */
package com.solvonex.animesik.adapter;

import com.solvonex.animesik.R;

import java.util.ArrayList;
import java.util.List;

public class LoadMoreAdapter extends BindAdapter {

    // Inserts before the trailing "has more data" marker
    @Override
    public void add(Object item) {
        // setList must run first; on an empty list the index would be -1.
        getList().add(getList().size() - 1, item);
        notifyDataSetChanged();
    }

    public boolean hasMoreData() {
        // The last element must be the Boolean marker or the cast throws.
        return (boolean) getList().get(getList().size() - 1);
    }

    @Override
    public ArrayList<Binder> map(ArrayList<Binder> map) {
        // The only binder here is the Boolean spinner, so the marker row renders through it.
        map.add(new Binder(Boolean.class, StickerPackAdapter.SpinnerViewHolder.class, R.layout.spinner_view));
        return map;
    }

    public void noMoreData() {
        getList().set(getList().size() - 1, false);
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <Q extends BindAdapter> Q setList(List<?> list) {
        super.setList(list);
        // Appended after super.setList has already notified, so the marker row appears on the next
        // refresh.
        getList().add(true);
        return (Q) this;
    }

    @Override
    public void add(List<?> list) {
        getList().addAll(getList().size() - 1, list);
        notifyDataSetChanged();
    }
}
