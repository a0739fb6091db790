/*
 * Feeds a horizontal strip of pack icons. Three fixed items come first (local images, search, add
 * pack), then one icon per Pack, then an optional refresh icon. Adapter positions are shifted by 3
 * so that packs map to list indices and the fixed items map to -3, -2 and -1. selectedItem uses
 * that shifted scale to decide which icon is tinted purple. Clicks on packs, local images, search
 * and refresh go to the event listener, which tells fixed items from packs by a null pack and the
 * position passed; add pack opens StickerPacksActivity directly.
 */
package com.solvonex.animesik.adapter;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.StickerPacksActivity;
import com.solvonex.animesik.api.response.Pack;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.DisplayUtils;

import java.util.List;

public class PackAdapter extends BaseAdapter<PackAdapter.PackViewHolder, Pack> {

    private boolean showSearch = false;
    /**
     * Uses the shifted scale: -3 is local images (the start value), -2 is search, and 0 or more is
     * a pack index. No highlight ever shows at -1, because the add-pack slot is never tinted.
     */
    private int selectedItem = -3;
    /**
     * 1 while the refresh icon is shown, otherwise 0. It is added straight into the item count.
     */
    private int refresh;

    public PackAdapter(List<Pack> list) {
        setList(list);
    }

    /**
     * With no listener set nothing happens, not even a highlight. After notifying the listener,
     * select tints the pack by looking up its list index.
     */
    private void onPackClicked(Pack pack, int position, View view) {
        if (event != null) {
            event.onItemSelected(pack, position);
            select(pack);
        }
    }

    private void onLocalImagesClicked(int position, View view) {
        if (event != null) {
            selectedItem = position;
            notifyDataSetChanged();
            // The listener gets null with the shifted position: -3 here, -2 from search and
            // getList().size() from refresh. Packs arrive with a non-null pack and their list
            // index.
            event.onItemSelected(null, position);
        }
    }

    private void onSearchClicked(int position, View view) {
        if (event != null) {
            selectedItem = position;
            notifyDataSetChanged();
            event.onItemSelected(null, position);
        }
    }

    private void onAddPackClicked(View view) {
        // Opens the pack screen whether or not a listener is set, and leaves the selection
        // unchanged.
        getContext().startActivity(new Intent(getContext(), StickerPacksActivity.class));
    }

    private void onRefreshClicked(int position, View view) {
        if (event != null) {
            event.onItemSelected(null, position);
        }
    }

    // Three fixed items (local images, search, add pack) precede the packs; the refresh item, when
    // shown, follows them
    @Override
    public int getItemCount() {
        // Example: 5 packs with refresh shown give 9 items. Positions 0 to 2 are the fixed items,
        // 3 to 7 are packs and 8 is refresh.
        return getList().size() + 3 + refresh;
    }

    public int getSelection() {
        return selectedItem;
    }

    public void hideRefresh() {
        refresh = 0;
        notifyDataSetChanged();
    }

    public void hideSearch() {
        showSearch = false;
        notifyDataSetChanged();
    }

    public void select(Pack item) {
        // A pack not in the list gives -1, which matches no tinted slot.
        selectedItem = getList().indexOf(item);
        notifyDataSetChanged();
    }

    public void selectLocalImages() {
        selectedItem = -3;
        notifyDataSetChanged();
    }

    @Override
    public <Q extends BaseAdapter> Q setList(List<? extends Pack> value) {
        super.setList(value);
        if (value != null && value.size() > 0) {
            hideRefresh();
        }
        return (Q) this;
    }

    public void showRefresh() {
        refresh = 1;
        notifyDataSetChanged();
    }

    public void showSearch() {
        showSearch = true;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(PackViewHolder holder, int position) {
        // Example: position 3 maps to pack 0, and positions 0, 1 and 2 map to -3, -2 and -1.
        int modPosition = position - 3;
        if (modPosition >= 0 && modPosition < getList().size()) {
            Pack item = getList().get(modPosition);
            ImageLoader.withView(holder.image).load(item.getImageLink()).applyStubOptions().into(holder.image);

            holder.image.setOnClickListener(view -> onPackClicked(item, modPosition, view));

            if (selectedItem == modPosition) {
                holder.image.setColorFilter(ContextCompat.getColor(context, R.color.purple),
                      PorterDuff.Mode.SRC_IN);
            } else {
                holder.image.clearColorFilter();
            }
            // The width is set on every bind because the same holder may earlier have been the
            // search slot, which can be given width 0.
            holder.image.getLayoutParams().width = DisplayUtils.dpToPxInt(55.0F);
        } else if (modPosition == -3) {
            ImageLoader.withView(holder.image).loadResourceId(R.drawable.ic_gallery_select_draw).applyStubOptions().into(holder.image);
            holder.image.setOnClickListener(view -> onLocalImagesClicked(modPosition, view));
            if (selectedItem == modPosition) {
                holder.image.setColorFilter(ContextCompat.getColor(context, R.color.purple),
                      PorterDuff.Mode.SRC_IN);
            } else {
                holder.image.clearColorFilter();
            }
            holder.image.getLayoutParams().width = DisplayUtils.dpToPxInt(55.0F);
        } else if (modPosition == -2) {
            ImageLoader.withView(holder.image).loadResourceId(R.drawable.ic_loup_draw).applyStubOptions().into(holder.image);
            holder.image.setOnClickListener(view -> onSearchClicked(modPosition, view));
            if (selectedItem == modPosition) {
                holder.image.setColorFilter(ContextCompat.getColor(context, R.color.purple),
                      PorterDuff.Mode.SRC_IN);
            } else {
                holder.image.clearColorFilter();
            }
            // Search is hidden by giving it zero width rather than removing it, so the item count
            // and the shift of 3 stay fixed.
            if (showSearch) {
                holder.image.getLayoutParams().width = DisplayUtils.dpToPxInt(55.0F);
            } else {
                holder.image.getLayoutParams().width = 0;
            }
        } else if (modPosition == -1) {
            ImageLoader.withView(holder.image).loadResourceId(R.drawable.ic_plus_draw).applyStubOptions().into(holder.image);
            holder.image.setOnClickListener(view -> onAddPackClicked(view));
            holder.image.clearColorFilter();
            holder.image.getLayoutParams().width = DisplayUtils.dpToPxInt(55.0F);
        } else if (refresh == 1 && modPosition == getList().size()) {
            ImageLoader.withView(holder.image).load("file:///android_asset/refresh_icon.png").applyStubOptions().into(holder.image);
            holder.image.setOnClickListener(view -> onRefreshClicked(modPosition, view));
            holder.image.clearColorFilter();
            holder.image.getLayoutParams().width = DisplayUtils.dpToPxInt(55.0F);
        }
    }

    @Override
    public PackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is stored here for the getColor calls in onBindViewHolder, which
        // RecyclerView makes only after it has created a holder.
        context = parent.getContext();
        return new PackViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false));
    }

    public static class PackViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public PackViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.category_image);
        }
    }

}
