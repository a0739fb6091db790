/*
 * Generic RecyclerView adapter base that holds a list of E items and an optional click callback.
 * Holders come either from a holder class, built by reflection through a constructor taking a
 * View, or, when no class is given, from getViewHolder, which subclasses may override. Both routes
 * inflate layoutId. Setters return the adapter cast to the caller's chosen type so calls can be
 * chained, and binding is left to subclasses.
 */
package com.solvonex.animesik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.animesik.util.ItemCallback;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseAdapter<T extends RecyclerView.ViewHolder, E> extends RecyclerView.Adapter<T> {

    protected ItemCallback<E> event;
    /**
     * Starts empty so getItemCount works before any setList call.
     */
    private List<E> list = new ArrayList<>();
    /**
     * Zero means no layout; with holderClass also unset, onCreateViewHolder returns null.
     */
    private int layoutId;
    private Class<T> holderClass;

    protected Context context;


    public BaseAdapter() {
    }

    public BaseAdapter(int layoutId, Class<T> holderClass) {
        this.layoutId = layoutId;
        this.holderClass = holderClass;
    }

    public BaseAdapter(List<E> list, int layoutId) {
        this.list = list;
        this.layoutId = layoutId;
    }

    public BaseAdapter(List<E> list, int layoutId, Class<T> holderClass) {
        this.list = list;
        this.layoutId = layoutId;
        this.holderClass = holderClass;
    }



    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is captured here, so getContext returns null until the first holder has been
        // created.
        this.context = parent.getContext();
        if (holderClass != null) {
            try {
                // The holder class must declare a constructor taking exactly one View. Any
                // reflection failure is printed and falls through to return null.
                return holderClass.getDeclaredConstructor(View.class).newInstance(LayoutInflater.from(parent.getContext()).inflate(layoutId, null));
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }else
        if (layoutId != 0)
            return getViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, null));
        return null;
    }
    public void clearList() {
        // Installs a fresh empty list instead of clearing the current one, so a list handed to a
        // constructor is left untouched.
        setList(new ArrayList<>());
        notifyDataSetChanged();
    }

    public Context getContext() {
        return context;
    }

    @SuppressWarnings("unchecked")
    protected <S extends RecyclerView.ViewHolder> S getViewHolder(View view) {
        return (S) new BaseViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return getList().size();
    }

    public List<E> getList() {
        return list;
    }

    /**
     * Removes the first element equal to rem, if any, then refreshes every row.
     */
    public void remove(E rem) {
        getList().remove(rem);
        notifyDataSetChanged();
    }

    /**
     * Removes by index, which must lie in 0..size-1 or the list throws.
     */
    public void remove(int pos) {
        getList().remove(pos);
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    public <Q extends BaseAdapter> Q setList(List<? extends E> list) {
        // Copies into a new ArrayList so later add and remove calls work even when given the
        // fixed-size Arrays.asList view from the array overload.
        this.list = new ArrayList<>();
        this.list.addAll(list);
        notifyDataSetChanged();
        return (Q) this;
    }

    public <Q extends BaseAdapter> Q setList(E[] list) {
        return setList(Arrays.asList(list));
    }

    public <Q extends BaseAdapter> Q setListener(ItemCallback<E> listener) {
        this.event = listener;
        // Returns this for chaining; the unchecked cast trusts the caller's Q.
        return (Q) this;
    }

    protected void onClick(E item, int pos) {
        if (event != null) {
            event.onItemSelected(item, pos);
        }
    }

    protected void onClick(int pos) {
        // Only the upper bound is checked, so a stale position past the end, for example after a
        // removal, is ignored.
        if (event != null && pos < getList().size()) {
            event.onItemSelected(getList().get(pos), pos);
        }
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public View root;

        public BaseViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
        }
    }
}
