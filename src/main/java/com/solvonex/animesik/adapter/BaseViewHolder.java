/*
 * Abstract holder for BaseAdapterViewHolder that caches its item view's context and leaves the
 * package-private bind(item, callback) to subclasses. Because bind is package-private, any
 * concrete subclass has to sit in this package.
 */
package com.solvonex.animesik.adapter;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.animesik.util.ItemCallback;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    Context context;

    public BaseViewHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
    }

    abstract void bind(T elem, ItemCallback<T> event);

    Context getContext() {
        return context;
    }
}
