/*
 * Lays out a pack's content as a mixed list of Objects, where each element's runtime class chooses
 * its row: a List becomes a horizontal strip of usage examples, a Sticker a square grid cell, a
 * String a header, and a Widget a merchant button. The pack constructor or setPack fills the list;
 * getItemViewType derives the view type from the class, and onCreateViewHolder and
 * onBindViewHolder match on it. Sticker, example and merchant taps report through the inherited
 * event callback. Merchant taps also open the link and, once setPack has stored a pack, log an
 * analytics event. getAllStickers flattens stickers from both the grid and the example strips.
 */
package com.solvonex.animesik.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.flurry.android.FlurryAgent;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.Pack;
import com.solvonex.animesik.api.response.Sticker;
import com.solvonex.animesik.api.response.Widget;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.DisplayUtils;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.PostFormatter;
import com.solvonex.animesik.util.ShareHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StickersShopAdapter extends BaseAdapter<RecyclerView.ViewHolder, Object> {
    /**
     * View type codes derived from the element class in getItemViewType; Widget elements map to
     * BUTTON.
     */
    public static final int EXAMPLES = 0;
    public static final int STICKER = 1;
    public static final int HEADER = 2;
    public static final int MERCHANT_LINK = 3;
    public static final int BUTTON = 4;
    private static final int PAGE_SIZE = 30;
    /**
     * When true, sticker cells load each sticker's preview link instead of its full image link.
     */
    private boolean preview;
    /**
     * Assigned only by setPack; while it is null, merchant clicks skip the analytics event.
     */
    private Pack pack;
    /**
     * Supplies string resources and is the context used to open merchant links.
     */
    private Activity activity;

    public StickersShopAdapter(Activity activity, boolean preview) {
        this.preview = preview;
        this.activity = activity;
    }

    /**
     * Builds the rows in this order: header, examples strip, "Stickers" header, then the stickers.
     * Example: 2 examples and 5 stickers give 8 rows, with headers at 0 and 2, the strip at 1 and
     * stickers at 3 to 7.
     */
    public StickersShopAdapter(Activity activity, Pack pack, boolean preview) {
        this.preview = preview;
        this.activity = activity;
        // Examples are looked up by the device's current language; a null or empty result skips
        // all three leading rows, leaving only stickers.
        if (pack.getExamples(Locale.getDefault().getLanguage()) != null && pack.getExamples(Locale.getDefault().getLanguage()).size() > 0) {
            getList().add(activity.getResources().getString(R.string.Usage_Examples));
            getList().add(pack.getExamples(Locale.getDefault().getLanguage()));
            getList().add(activity.getResources().getString(R.string.Stickers));
        }
        getList().addAll(pack.getStickers());
    }

    /**
     * Reports the element at pos, which is a Sticker for the cells that call this.
     */
    private void onItemClick(int pos, View v) {
        if (event != null) {
            event.onItemSelected(getList().get(pos), pos);
        }
    }

    /**
     * Item and pos come from the nested example adapter, so pos is the index inside the strip, not
     * this adapter's position.
     */
    private void onExampleClick(Object item, int pos) {
        if (super.event != null) {
            super.event.onItemSelected(item, pos);
        }
    }

    /**
     * The callback fires before the link opens. The analytics event carries the pack id under the
     * key pack_id.
     */
    private void onMerchantLinkClick(Widget widget, int position, View v) {
        if (super.event != null) {
            super.event.onItemSelected(widget, position);
        }
        ShareHelper.openUrl(activity, widget.getLink());
        if (pack != null) {
            Map<String, String> params = new HashMap<>();
            params.put("pack_id", "" + pack.getId());
            FlurryAgent.logEvent("merchant_link_click", params);
        }
    }

    /**
     * Copies the stickers into an Object list of the type this adapter holds.
     */
    public static List<Object> generatePhotoList(List<Sticker> list) {
        List<Object> items = new ArrayList<>();
        items.addAll(list);
        return items;
    }

    /**
     * Keeps list order and skips header Strings and Widgets. With the constructor's order,
     * examples come before the grid stickers; with setPack's order, they come after.
     */
    public List<Sticker> getAllStickers() {
        List<Sticker> stickers = new ArrayList<>();
        for (Object o : getList()) {
            if (o instanceof List) {
                // Unchecked cast: the only List elements this adapter adds are the example sticker
                // lists.
                stickers.addAll((List<Sticker>) o);
            }
            if (o instanceof Sticker) {
                stickers.add((Sticker) o);
            }
        }
        return stickers;
    }

    @Override
    public int getItemCount() {
        // One row per element, with no extra spinner or footer row.
        return getList().size();
    }

    @Override
    public int getItemViewType(int position) {
        if (getList().get(position) instanceof List) {
            return EXAMPLES;
        } else if (getList().get(position) instanceof Sticker) {
            return STICKER;
        } else if (getList().get(position) instanceof String) {
            return HEADER;
        } else if (getList().get(position) instanceof Widget) {
            return BUTTON;
        }
        return -1;
    }

    /**
     * Replaces the whole list in a different order from the constructor: stickers first, then the
     * examples header and strip, with no "Stickers" header.
     */
    public void setPack(Pack pack) {
        this.pack = pack;
        List<Object> items = new ArrayList<>();
        items.addAll(pack.getStickers());
        if (pack.getExamples(Locale.getDefault().getLanguage()) != null && pack.getExamples(Locale.getDefault().getLanguage()).size() > 0) {
            items.add(activity.getResources().getString(R.string.Usage_Examples));
            items.add(pack.getExamples(Locale.getDefault().getLanguage()));
        }
        setList(items);
    }

    /**
     * The row type for each example inside the horizontal strip, registered with the nested
     * BindAdapter during examples binding.
     */
    public static class ExampleHolder extends BindAdapter.BindViewHolder<Sticker> {
        ImageView image;
        View loading;

        public ExampleHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.example_image);
            loading = itemView.findViewById(R.id.example_loading);
        }

        private void onStickerClick(Sticker sticker, int pos, ItemCallback event, View v) {
            // Delegates to the inherited onClick with the sticker, its index in the strip and the
            // callback passed to bind.
            onClick(sticker, pos, event);
        }

        @Override
        public void bind(Sticker sticker, int i, ItemCallback event, BindAdapter bindAdapter) {
            // The loading view is hidden only when the image is ready, so it stays visible after a
            // failure. Both callbacks return false, so Glide still handles the target as usual.
            ImageLoader.withView(image).load(PostFormatter.toUrlString(sticker.getImageLink())).applyStubOptions().listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    loading.setVisibility(View.GONE);
                    return false;
                }
            }).into(image);
            image.setOnClickListener(v -> onStickerClick(sticker, i, event, v));
        }
    }

    /**
     * Non-static, and it sets a horizontal layout manager once when the holder is created, so
     * every bind only swaps the adapter.
     */
    public class ExamplesHolder extends RecyclerView.ViewHolder {
        RecyclerView recyclerView;

        public ExamplesHolder(View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.examples_recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }

    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        View select;
        ImageView image;
        BitmapFactory.Options options;
        TextView loading;

        public ViewHolder(View view) {
            super(view);

            loading = view.findViewById(R.id.image_loading_text);
            image = view.findViewById(R.id.cutout_list_image);
            // Square cells one third of the screen width, so three fit across; for example, 1080
            // px gives 360 by 360. The image and the select overlay share the same params.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) DisplayUtils.getScreenWidth() / 3, (int) DisplayUtils.getScreenWidth() / 3);
            image.setLayoutParams(params);
            select = view.findViewById(R.id.image_item_select);
            select.setLayoutParams(params);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == EXAMPLES) {
            // All rows are inflated with a null parent, so their XML root layout parameters are
            // not applied.
            return new ExamplesHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_examples, null));
        } else if (viewType == STICKER) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_list, null));
        } else if (viewType == HEADER) {
            // Header rows reuse SearchAdapter's HeaderHolder and its text view.
            return new SearchAdapter.HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, null));
        } else if (viewType == BUTTON) {
            return new MerchantLinkHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.merchant_link_button, null));
        }
        // Reached only for type -1, which getItemViewType returns for unrecognised classes.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ViewHolder) {
            final Sticker sticker = (Sticker) getList().get(position);
            final ViewHolder holder = (ViewHolder) viewHolder;
            // Reset on each bind because holders are recycled; the listener hides it again once
            // the new image is ready.
            holder.loading.setVisibility(View.VISIBLE);
            if (preview) {
                ImageLoader.withView(holder.image).load(PostFormatter.toUrlString(sticker.getPreviewLink())).applyStubOptions().listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder.loading.setVisibility(View.GONE);
                        return false;
                    }
                }).into(holder.image);
            } else {
                ImageLoader.withView(holder.image).load(PostFormatter.toUrlString(sticker.getImageLink())).applyStubOptions().listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder.loading.setVisibility(View.GONE);
                        return false;
                    }
                }).into(holder.image);
            }

            // The selection overlay is always hidden in this adapter.
            holder.select.setVisibility(View.GONE);
            holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The lambda captures the bind-time position, which onItemClick uses to look up the
            // element.
            holder.image.setOnClickListener(view -> onItemClick(position, view));
        } else if (viewHolder instanceof ExamplesHolder) {
            ExamplesHolder holder = (ExamplesHolder) viewHolder;
            List<Sticker> stickers = (List<Sticker>) getList().get(position);
            // Builds a fresh nested adapter on every bind, mapping Sticker items to ExampleHolder
            // with the example layout.
            BindAdapter adapter = new BindAdapter() {
                @Override
                public ArrayList<Binder> map(ArrayList<Binder> binders) {
                    binders.add(new Binder(Sticker.class, ExampleHolder.class, R.layout.example_layout));
                    return binders;
                }
            };
            holder.recyclerView.setAdapter(adapter);
            // The strip's height is two thirds of the screen width; for example, 1080 px gives 720
            // px. These params replace the ones from inflation.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (DisplayUtils.getScreenWidth() * 0.666f));
            holder.recyclerView.setLayoutParams(params);
            // The nested adapter takes the stickers as an array, and its taps go through
            // onExampleClick to this adapter's callback.
            adapter.setList(stickers.toArray());
            adapter.setListener((item, i) -> onExampleClick(item, i));
        } else if (viewHolder instanceof SearchAdapter.HeaderHolder) {
            ((SearchAdapter.HeaderHolder) viewHolder).text.setText(getList().get(position).toString());
        } else if (viewHolder instanceof MerchantLinkHolder) {
            Widget widget = (Widget) getList().get(position);
            MerchantLinkHolder holder = (MerchantLinkHolder) viewHolder;
            holder.text.setText(widget.getText());
            // Only the text view is clickable, not the whole row; the lambda captures the Widget
            // itself, not just the position.
            holder.text.setOnClickListener(view -> onMerchantLinkClick(widget, position, view));
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class MerchantLinkHolder extends RecyclerView.ViewHolder {
        TextView text;

        public MerchantLinkHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.merchant_link_text);
        }
    }

    /**
     * Mutable pair of a link and its display text.
     */
    public static class MerchantLink {
        private String link, text;

        public MerchantLink(String link, String text) {
            this.link = link;
            this.text = text;
        }

        public String getLink() {
            return link;
        }

        public String getText() {
            return text;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
