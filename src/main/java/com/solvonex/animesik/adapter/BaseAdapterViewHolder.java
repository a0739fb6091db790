/*
 * RecyclerView adapter whose holders all come from one holder class, built by reflection through
 * its View constructor around the given layout. Binding is delegated entirely to the holder's
 * bind, which receives the item at that position and the adapter's click callback.
 */
package com.solvonex.animesik.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.animesik.util.ItemCallback;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class BaseAdapterViewHolder<T extends BaseViewHolder, E> extends RecyclerView.Adapter<T> {

    private int layoutId;
    /**
     * Stored as given, not copied, so remove edits the caller's list, and that list must support
     * removal.
     */
    private List<E> list;
    private Class<T> viewHolder;
    protected ItemCallback<E> event;


    public BaseAdapterViewHolder(List<E> list,Class<T> viewHolder, int layoutId) {
        this.list = list;
        this.layoutId = layoutId;
        this.viewHolder = viewHolder;
    }


    @Override
    public int getItemCount() {
        return getList().size();
    }

    public List<E> getList() {
        return list;
    }
    public void remove(E rem) {
        getList().remove(rem);
        notifyDataSetChanged();
    }
    public void remove(int pos) {
        getList().remove(pos);
        notifyDataSetChanged();
    }
    /**
     * Replaces the reference, again without copying, and refreshes all rows.
     */
    public void setList(List<E> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public <Q extends BaseAdapterViewHolder> BaseAdapterViewHolder setListener(ItemCallback<E> listener) {
        this.event = listener;
        // Returns this so the listener can be set in a chain.
        return this;
    }

    @Override
    public void onBindViewHolder(@NonNull T holder, int position) {
        // event is null until setListener is called, and holders receive it as is.
        holder.bind(getList().get(position), event);
    }

    @NonNull
    @Override
    public T onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        try {
            // The holder class must have a constructor taking one View. Reflection failures are
            // printed and null is returned.
            return viewHolder.getDeclaredConstructor(View.class).newInstance(LayoutInflater.from(parent.getContext()).inflate(layoutId, null));
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return null;
    }
}
