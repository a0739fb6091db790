/*
 * Shows followers as rows with an avatar, a nickname and a follow button, plus one trailing
 * spinner row whenever the list is non-empty. Each time that trailing row is bound, the item
 * callback is called with a null item and position -1; further pages arrive through addFollowers.
 * Follow-button taps go to addListener with the follower and its position, and row taps go to the
 * base onClick. The button appears only on other users' rows when signed in, and its style follows
 * isSubscribed.
 */
package com.solvonex.animesik.adapter;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.Follower;
import com.solvonex.animesik.fragment.ImageFragment;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.ResponseCallback;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.ArrayList;

public class FollowersAdapter extends BaseAdapter<RecyclerView.ViewHolder, Follower> {

    private static final int FOLLOWER_TYPE = 1;
    private static final int SPINNER_TYPE = 2;
    /**
     * Read only when the spinner row is bound; changing it sends no notification.
     */
    private boolean showProgress = true;

    private AppPreferences prefs;
    private ResponseCallback<Pair<Follower, Integer>> subsListener;
    private ResponseCallback<Pair<Follower, Integer>> addListener;

    //region -------------- callbacks ----------------------
    private void onRootClick(int pos, View view) {
        onClick(pos);
    }

    private void onFollowClick(int pos, View view) {
        if (addListener != null) {
            addListener.onResponse(new Pair<>(getList().get(pos), pos));
        }
    }
    //endregion

    public void addFollowers(ArrayList<Follower> list) {
        getList().addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // For example, 5 followers give 6 rows with the spinner at position 5, while an empty list
        // gives 0 rows and no spinner.
        if (getList().size() > 0) {
            return getList().size() + 1;
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 followers, positions 0 to 4 are follower rows and position 5 is the spinner.
        if (position < getItemCount() - 1) {
            return FOLLOWER_TYPE;
        } else
            return SPINNER_TYPE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Runs before the holder type is checked and dereferences event without a null check, so
        // setListener must be called first.
        if (position == getItemCount() - 1 && position > 0) {
            event.onItemSelected(null, -1);
        }
        if (viewHolder instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;
            // Created lazily from the context captured in onCreateViewHolder.
            if (prefs == null) {
                prefs = new AppPreferences(getContext());
            }


            holder.name.setText(getList().get(position).getNickname());
            if (getList().get(position).getProfileImage() != null) {
                ImageLoader.withView(holder.image)
                        .load(getList().get(position).getProfileImage())
                        .applyStubOptions().apply(RequestOptions.circleCropTransform()).into(holder.image);
            } else {
                holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_default));
            }

            // The button shows only when the row's id differs from the stored account's id and
            // checkSignedIn passes; otherwise it is removed from the layout.
            if (prefs.getAccount().getId() != getList().get(position).getId() && ImageFragment.checkSignedIn(prefs)) {
                holder.follow.setVisibility(View.VISIBLE);
            } else {
                holder.follow.setVisibility(View.GONE);
            }

            // Both click lambdas capture the bind-time position, which stays correct only while
            // list changes go through notifyDataSetChanged.
            holder.root.setOnClickListener(v -> onRootClick(position, holder.root));

            if (getList().get(position).isSubscribed()) {
                holder.follow.setBackgroundResource(R.drawable.btn_rounded_light_gray_stroke_thin_24);
                holder.follow.setTextColor(ContextCompat.getColor(context,R.color.full_gray));
                holder.follow.setText(R.string.Unfollow);
            } else {
                holder.follow.setBackgroundResource(R.drawable.btn_rounded_purple_40);
                holder.follow.setTextColor(ContextCompat.getColor(context, R.color.white));
                holder.follow.setText(R.string.Follow);
            }

            holder.follow.setOnClickListener(v -> onFollowClick(position, holder.follow));



        } else {
            // Any holder that isn't a follower ViewHolder is taken to be the spinner holder.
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
        // This override bypasses the base method, so it captures the context itself.
        this.context = parent.getContext();
        if (viewType == FOLLOWER_TYPE) {
            // Any view type other than FOLLOWER_TYPE gets a spinner row.
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_follower, null));
        }
        return new SpinnerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_view, null));
    }


    public void setAddListener(ResponseCallback<Pair<Follower, Integer>> addListener) {
        this.addListener = addListener;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setSubsListener(ResponseCallback<Pair<Follower, Integer>> subsListener) {
        this.subsListener = subsListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public ImageView image;
        public TextView name;
        public View llSubscribe;
        public TextView follow;


        public ViewHolder(View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.root);
            llSubscribe = itemView.findViewById(R.id.ll_subscribe);
            image = itemView.findViewById(R.id.iv_profile);
            name = itemView.findViewById(R.id.tv_name);
            follow = itemView.findViewById(R.id.tv_follow);
        }
    }

    /**
     * Reuses BindAdapter's holder base; this adapter never calls its bind and instead sets
     * visibility directly from showProgress.
     */
    public static class SpinnerViewHolder extends BindAdapter.BindViewHolder<Boolean> {

        View progress;

        public SpinnerViewHolder(View itemView) {
            super(itemView);
            // Forces full width, since rows here are inflated without a parent.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            progress = itemView.findViewById(R.id.spinner_view_progress);
        }

        @Override
        public void bind(Boolean data, int position, ItemCallback event, BindAdapter adapter) {
            // Unboxes data, so a null Boolean would throw.
            if (data) {
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }
        }
    }
}
