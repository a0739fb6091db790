/*
 * Shows sticker packs as rows followed by one trailing spinner row. Binding that spinner row, when
 * at least one pack exists and a callback is set, posts a load-more signal to the inherited event
 * callback; the caller then appends the next page through addPacks. Each pack row checks the
 * favorites and bought packs in AppPreferences to choose between a remove button, a download
 * button or a price label. Taps on the button or the price forward the pack and a boolean to the
 * add listener. setShowProgress controls the spinner's progress view.
 */
package com.solvonex.animesik.adapter;

import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.Pack;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.ResponseCallback;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.ArrayList;

public class StickerPackAdapter extends BaseAdapter<RecyclerView.ViewHolder, Pack> {
    /**
     * View type codes: every position except the last is a pack row, and the last is the spinner.
     */
    private static final int PACK_TYPE = 1;
    private static final int SPINNER_TYPE = 2;
    /**
     * Receives the pack paired with true when it was not in favorites at bind time, or with false
     * when it was.
     */
    private ResponseCallback<Pair<Pack, Boolean>> addListener;
    /**
     * Created lazily on the first bind, from getContext().
     */
    private AppPreferences prefs;
    /**
     * Starts as true, so the spinner shows its progress until setShowProgress(false) is called.
     */
    private boolean showProgress = true;

    private void notifyLoadMore() {
        // A null item with position -1 is the load-more signal; the only caller checks that event
        // is non-null before posting this.
        event.onItemSelected(null, -1);
    }

    private void onPackClick(int pos, View v) {
        onClick(pos);
    }

    /**
     * remove is the favorite state captured at bind time, so the Boolean sent is its inverse: true
     * means add, false means remove.
     */
    private void onAddRemoveClick(int pos, boolean remove, View v) {
        if (addListener != null) {
            addListener.onResponse(new Pair<>(getList().get(pos), !remove));
        }
    }

    /**
     * Sends the same pair as onAddRemoveClick, so the listener receives the same (pack, Boolean)
     * pair for a price tap as for a button tap.
     */
    private void onPriceClick(int pos, boolean remove, View v) {
        if (addListener != null) {
            addListener.onResponse(new Pair<>(getList().get(pos), !remove));
        }
    }

    /**
     * Appends and fully refreshes, which moves the spinner row to the new end; binding it there
     * posts the next load-more signal.
     */
    public void addPacks(ArrayList<Pack> packs) {
        getList().addAll(packs);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra row holds the spinner; an empty list shows nothing, not even the spinner.
        if (getList().size() > 0) {
            return getList().size() + 1;
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: 3 packs give a count of 4, so positions 0 to 2 are PACK_TYPE and position 3 is
        // SPINNER_TYPE.
        if (position < getItemCount() - 1) {
            return PACK_TYPE;
        } else {
            return SPINNER_TYPE;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public ImageView image;
        public TextView name;
        public TextView addRemove;
        public TextView type;
        public TextView priceText;

        public ViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            this.image = itemView.findViewById(R.id.pack_image);
            this.name = itemView.findViewById(R.id.pack_name);
            this.addRemove = itemView.findViewById(R.id.add_remove_pack);
            this.type = itemView.findViewById(R.id.sticker_pack_item_type);
            this.priceText = itemView.findViewById(R.id.price_text);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Matches only the spinner row. The Handler uses the binding thread's looper, and the 200
        // ms post runs notifyLoadMore after this bind has returned rather than during it.
        if (position == getItemCount() - 1 && position > 0 && event != null) {
            new Handler().postDelayed(() -> notifyLoadMore(), 200);
        }
        if (viewHolder instanceof ViewHolder) {
            final ViewHolder holder = (ViewHolder) viewHolder;
            if (prefs == null) {
                prefs = new AppPreferences(getContext());
            }
            // Pack rows come before the spinner, so the adapter position indexes the pack list
            // directly.
            holder.name.setText(getList().get(position).getName());
            ImageLoader.withView(holder.image)
                    .load(getList().get(position).getImageLink())
                    .applyStubOptions().into(holder.image);
            // The lambdas capture the position at bind time, and the click handlers look the pack
            // up by that index.
            holder.root.setOnClickListener(view -> onPackClick(position, view));
            boolean checked = false;
            // Scans every favorite on each bind and marks the row checked when a favorite's id
            // equals this pack's id under ==.
            if (prefs.getFavorites() != null) {
                for (Pack pack : prefs.getFavorites().getPacks()) {
                    if (getList().get(position).getId() == pack.getId()) {
                        checked = true;
                    }
                }
            }
            if (checked) {
                holder.addRemove.setText(getContext().getString(R.string.Remove));
                holder.addRemove.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_rounded_light_gray_stroke_thin_24));
                holder.addRemove.setTextColor(getContext().getResources().getColor(R.color.sticker_remove_text));
            } else {
                holder.addRemove.setText(getContext().getResources().getString(R.string.Download_str));
                holder.addRemove.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_rounded_purple_24));
                holder.addRemove.setTextColor(getContext().getResources().getColor(R.color.white));
            }
            // Copied into a variable that is never reassigned so the click lambdas below can
            // capture it.
            boolean checkedCopy = checked;
            // Only the exact type "premium" uses the purchase logic; a null or any other type
            // takes the free branch.
            if (getList().get(position).getType() != null && getList().get(position).getType().equals("premium")) {
                holder.type.setText(getList().get(position).getType());
                // A premium pack the account has already bought shows the add/remove button;
                // otherwise only its display price shows, and tapping that price reports through
                // the same listener.
                if (prefs.getAccount().getBoughtPacks().contains(getList().get(position).getId())) {
                    // user already bought this pack
                    holder.addRemove.setVisibility(View.VISIBLE);
                    holder.priceText.setVisibility(View.GONE);
                } else {
                    holder.priceText.setText(getList().get(position).getDisplayPrice());
                    holder.addRemove.setVisibility(View.GONE);
                    holder.priceText.setVisibility(View.VISIBLE);
                }
            } else {
                // Free packs show the localized free label instead of their own type string.
                holder.type.setText(getContext().getResources().getString(R.string.free_));
                holder.addRemove.setVisibility(View.VISIBLE);
                holder.priceText.setVisibility(View.GONE);
            }
            holder.addRemove.setOnClickListener(v -> onAddRemoveClick(position, checkedCopy, v));
            holder.priceText.setOnClickListener(v -> onPriceClick(position, checkedCopy, v));
        } else {
            // Any holder that is not a pack ViewHolder is treated as the spinner holder.
            SpinnerViewHolder holder = (SpinnerViewHolder) viewHolder;
            if (showProgress) {
                holder.progress.setVisibility(View.VISIBLE);
            } else {
                holder.progress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stores the parent's context in the inherited field, which the ContextCompat.getDrawable
        // calls during binding read.
        context = parent.getContext();
        if (viewType == PACK_TYPE) {
            // Inflated with a null parent, so the layout root's XML layout parameters are not
            // applied.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_select_sticker, null);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_view, null);
            return new SpinnerViewHolder(view);
        }
    }

    public void setAddListener(ResponseCallback<Pair<Pack, Boolean>> addListener) {
        this.addListener = addListener;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        // Full refresh so the spinner row is rebound and picks up the new visibility.
        notifyDataSetChanged();
    }

    /**
     * Extends BindAdapter's holder so BindAdapter can also bind it with a Boolean; in this adapter
     * onBindViewHolder sets the progress visibility directly.
     */
    public static class SpinnerViewHolder extends BindAdapter.BindViewHolder<Boolean> {
        View progress;

        public SpinnerViewHolder(View itemView) {
            super(itemView);
            // Sets full-width, wrap-content params because the view is inflated without a parent.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            progress = itemView.findViewById(R.id.spinner_view_progress);
        }

        @Override
        public void bind(Boolean aBoolean, int pos, ItemCallback event, BindAdapter bindAdapter) {
            if (aBoolean) {
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }
        }
    }
}
