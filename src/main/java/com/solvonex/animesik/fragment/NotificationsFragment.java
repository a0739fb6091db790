/*
 * Shows the account's notifications as a paged list with pull-to-refresh, with the coin balance
 * above it. onCreateView gives a RecyclerView an adapter whose single binder maps Notification
 * items to NotificationsViewHolder, then requests the first page. Each time the last row is bound,
 * the holder signals onLoadMore, which requests the next page at an offset equal to the current
 * list size. Responses for offset 0 replace the list and also decide whether the navigation
 * activity's badge is shown or the newest date is stored as read. The view holder turns each
 * notification type into styled text and an image, and routes taps to post details or the sender's
 * profile.
 */
package com.solvonex.animesik.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.BaseMediaActivity;
import com.solvonex.animesik.activity.NewNavigationActivity;
import com.solvonex.animesik.activity.PostDetailsActivity;
import com.solvonex.animesik.activity.ProfileFragmentActivity;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.response.Notification;
import com.solvonex.animesik.api.response.NotificationsResponse;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.CustomTypefaceSpan;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.PostFormatter;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.ArrayList;

public class NotificationsFragment extends ImageFragment  {

    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    TextView memecoinsAmount;
    BindAdapter adapter;
    AppPreferences prefs;
    /**
     * Page size sent with each request. The next offset comes from the number of rows actually
     * held, not from this value.
     */
    private static final int LIMIT = 10;
    private static final int NO_ADS = 0, AD_READY = 1, AD_IS_SHOWING = 2;
    private int adState = NO_ADS;
    private Notification rewardNotification = null;
    /**
     * Type codes compared with Notification.getType() in the view holder's switch. Any other code
     * yields no text and a collapsed row.
     */
    public static final int LIKE = 0, COMMENT = 1, COINS_FOR_REGISTRATION = 2, COINS_FOR_RECEIVED_LIKES = 3, COINS_FOR_DAILY_LIKES = 4, YOU_ARE_NOW_PREMIUM = 5,
            MENTION_IN_COMMENT = 6, DAILY_REWARD = 7, SEND_COINS = 8, COINS_FOR_LIKES_IN_COMMENT = 9, REWARD_FOR_POSTING = 10, REWARD_FOR_COMMENTING = 11,
            REWARD_FOR_VOTING = 12;
    /**
     * Set once a page comes back empty and cleared by every offset-0 response. While it is set,
     * reaching the last row requests nothing more.
     */
    private boolean noMoreNotifications = false;
    private View noNotifications;
    /**
     * Update date of the newest item from the last non-empty first page received while hosted by
     * NewNavigationActivity. onMessage stores it as read when asked to clear the badge.
     */
    private String lastDate;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The cast requires the layout's root to be a RelativeLayout. setupProgress must run here,
        // before showProgress is called further down.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.activity_notifications, null);
        setupProgress(view);
        // Preferences must exist before updateBalance and request, which read the cash text and
        // the account token from them.
        prefs = new AppPreferences(getActivity());
        firebaseAnalytics.logEvent("view_notifications", new Bundle());


        recyclerView = view.findViewById(R.id.notifications_recycler_view);
        swipeRefresh = view.findViewById(R.id.notifications_swipe_to_refresh);
        memecoinsAmount = view.findViewById(R.id.notifications_balance);
        noNotifications = view.findViewById(R.id.no_notifications_yet);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter = new BindAdapter() {

            @Override
            public ArrayList<Binder> map(ArrayList<Binder> binders) {
                // Notification is the only item class mapped, each shown by
                // NotificationsViewHolder inflated from item_notification.
                binders.add(new Binder(Notification.class, NotificationsViewHolder.class, R.layout.item_notification));
                return binders;
            }
        });
        // bind later looks up the activity and preferences passed here by class through
        // adapter.getData, so this must happen before any row is bound.
        adapter.setData(getBaseActivity(), prefs);
        adapter.setListener((this::onLoadMore));
        swipeRefresh.setOnRefreshListener(this::onRefresh);

        // The balance is shown from stored preferences at once. The progress indicator stays until
        // the first page or an error arrives.
        updateBalance();
        showProgress();
        request(0);
        return view;
    }


    // position -1 means the last item was bound, so the next page is loaded
    private void onLoadMore(Object item, int position) {
        // Example: with 20 rows held, the offset sent is 20 and LIMIT asks for up to 10 more. Once
        // an empty page has set noMoreNotifications, the last-row signal is ignored until an
        // offset-0 response resets it.
        if (position == -1 && !noMoreNotifications) {
            request(adapter.getList().size());
        }
    }

    private void onRefresh() {
        // Restarts from offset 0. The list is cleared only when the response arrives, so the old
        // rows stay visible in the meantime.
        request(0);
    }

    private void request(int offset) {
        // Without a request manager nothing is sent, and the progress and refresh indicators are
        // left as they are.
        if (getRequestManager() == null) return;
        // The token is read from the stored account at call time. The listener is given the
        // response class so it yields a NotificationsResponse.
        getRequestManager().getNotifications(prefs.getAccount().getToken(), LIMIT, offset, new LogListener<NotificationsResponse>(NotificationsResponse.class) {
            @Override
            public void error(VolleyError error, String result) {
                // The callback can arrive after the fragment has left its activity. In that case
                // no view is touched.
                if (getActivity() == null) return;
                hideProgress();
                swipeRefresh.setRefreshing(false);
                noInternet();
            }

            @Override
            public void response(NotificationsResponse response) {
                swipeRefresh.setRefreshing(false);

                // Runs only for the first page, and only when there is at least one item. The item
                // at index 0 is taken as the newest. If the notifications page (index 1) is
                // showing, that date is saved as read. Otherwise the badge is shown when no date
                // is stored yet or the stored date is older than this one.
                if (offset == 0 && getActivity() != null && getActivity() instanceof NewNavigationActivity && response.getNotifications().size() > 0) {
                    lastDate = response.getNotifications().get(0).getUpdatedAt();
                    if (((NewNavigationActivity) getActivity()).getCurrentPage() == 1) {
                        prefs.setLastNotificationDate(lastDate);
                    } else {
                        String lastNotificationDate = prefs.getLastNotificationDate();
                        // Dates are compared as parsed ISO values, not as strings. A missing or
                        // empty stored date counts as never read. Badge index 3 is the same one
                        // the update_notification_badge message hides.
                        if (lastNotificationDate == null || lastNotificationDate.isEmpty() || PostFormatter.parseIsoDate(lastNotificationDate) < PostFormatter.parseIsoDate(response.getNotifications().get(0).getUpdatedAt()))
                            ((NewNavigationActivity) getActivity()).setBadgeVisible(3, true);
                    }
                }

                if (offset == 0) {
                    // A fresh empty list drops the old rows and makes the append check below pass,
                    // since size 0 equals offset 0. Resetting the end flag lets paging resume.
                    adapter.setList(new ArrayList<>());
                    noMoreNotifications = false;
                }
                // A page is appended only if its offset still matches the list size. Example: if a
                // refresh has just replaced the list with 3 rows, a late response for offset 10
                // does not match and is dropped rather than appended after the new first page.
                if (offset == adapter.getList().size()) {
                    adapter.add(response.getNotifications());
                }
                // Only an empty page, at any offset, marks the end. A short but non-empty page,
                // say 4 items, does not, so one more request follows before paging stops.
                if (response.getNotifications().size() == 0) {
                    noMoreNotifications = true;
                }
                hideProgress();
                // The empty-state view depends on the whole list, not on this page, so an empty
                // later page leaves the loaded rows visible.
                if (adapter.getList().size() == 0) {
                    noNotifications.setVisibility(View.VISIBLE);
                } else {
                    noNotifications.setVisibility(View.GONE);
                }
            }
        });
    }

    private void updateBalance() {
        memecoinsAmount.setText(prefs.getCashText());
    }

    @Override
    protected void onMessage(String message, Object data) {
        // reload and update_ui are handled the same way: the balance is reread and the list
        // restarts at offset 0.
        switch (message) {
            case "reload":
                updateBalance();
                request(0);
                break;
            case "update_ui":
                updateBalance();
                request(0);
                break;
            case "update_notification_badge":
                // lastDate is stored only after a first page has supplied one, so the saved read
                // date is never replaced with null or empty text. The badge is hidden regardless.
                if (lastDate != null && !lastDate.isEmpty())
                    prefs.setLastNotificationDate(lastDate);
                if (getActivity() != null && getActivity() instanceof NewNavigationActivity)
                    ((NewNavigationActivity) getActivity()).setBadgeVisible(3, false);
                break;
        }
    }

    @Override
    public void onResume() {
        // The balance is reread from preferences on every resume, before the superclass call. The
        // list itself is not reloaded here.
        updateBalance();
        super.onResume();
    }

    /**
     * Binds one Notification into a text line and an image. The text is a SpannableString built
     * per type, with the sender nickname or the coin amount recolored and set in the bold
     * typeface.
     */
    public static class NotificationsViewHolder extends BindAdapter.BindViewHolder<Notification> {

        TextView text;
        ImageView image;
        Html.ImageGetter imageGetter;
        /**
         * Loaded from assets once per holder when it is constructed, then reused for every bind of
         * that holder.
         */
        Typeface bold = Typeface.createFromAsset(context.getAssets(), "roboto_medium.ttf");

        public NotificationsViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.notification_text);
            image = itemView.findViewById(R.id.notification_image);
            imageGetter = this::getCoinIcon;
        }

        private void openPostDetails(Notification notification, BaseMediaActivity activity, AppPreferences prefs, View view) {
            // Only a non-zero post id opens details, and the tab name is stored before the
            // activity starts. A row with no post ignores the tap.
            if (notification.getPostId() != 0) {
                AnalyticsLogger.logSimpleEvent(activity, "follow_notification");
                prefs.setSelectedTabName("notification");
                context.startActivity(new Intent(context, PostDetailsActivity.class)
                        .putExtra("post_id", notification.getPostId()));
            }
        }

        private void openAccountOrPost(Notification notification, BaseMediaActivity activity, View view) {
            // LIKE opens the liked post. Every other type opens the sender's profile, passing the
            // account object as the extra, and only when its id is non-zero.
            if (notification.getType() == NotificationsFragment.LIKE) {
                if (notification.getPostId() != 0) {
                    AnalyticsLogger.logSimpleEvent(activity, "follow_notification");
                    context.startActivity(new Intent(context, PostDetailsActivity.class)
                            .putExtra("post_id", notification.getPostId()));
                }
            } else {
                if (notification.getFromAccount() != null && notification.getFromAccount().getId() != 0) {
                    AnalyticsLogger.logSimpleEvent(activity, "follow_notification");
                    context.startActivity(new Intent(context, ProfileFragmentActivity.class)
                            .putExtra("account", notification.getFromAccount()));
                }
            }
        }

        private Drawable getCoinIcon(String source) {
            // Html.ImageGetter needs bounds on the returned drawable, and intrinsic size keeps the
            // icon at its natural size. Any source other than memecoin returns null.
            if (source.equals("memecoin")) {
                Drawable d = ContextCompat.getDrawable(context, R.drawable.memecoin);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            } else
                return null;
        }

        @Override
        public void bind(final Notification notification, int pos, ItemCallback callback, BindAdapter adapter) {
            // Each value is fetched by class from what the fragment passed to setData. The
            // activity supplies the resources for the like strings.
            AppPreferences prefs = adapter.getData(AppPreferences.class);
            Boolean notificationsActivity = adapter.getData(Boolean.class);
            BaseMediaActivity activity = adapter.getData(BaseMediaActivity.class);
            SpannableString spannableString = null;
            String nickname = (notification.getFromAccount() != null) ? notification.getFromAccount().getNickname() : null;
            // A missing sender or nickname falls back to a fixed placeholder, so the span lengths
            // below are always computed on a non-null string.
            if (nickname == null) nickname = "noname";

            String postImage = (notification.getPost() != null) ? notification.getPost().getImageLink() : null;
            long likes = notification.getLikes();

            switch (notification.getType()) {
                case NotificationsFragment.LIKE:
                    // Counts 0 and 1 use the singular string, and 2 and up use the plural, with
                    // the count formatted into it.
                    if (likes < 2) spannableString = new SpannableString(activity.getResources().getString(R.string.you_have_like, likes));
                    else spannableString = new SpannableString(activity.getResources().getString(R.string.you_have_likes, likes));
                    if (postImage != null) {
                        // The post thumbnail is center-cropped and rounded with 24-pixel corners.
                        // Without a post image the default profile picture is shown.
                        ImageLoader.withView(image).load(postImage).applyStubOptions().applyTransforms(new CenterCrop(), new RoundedCorners(24)).into(image);
                    } else {
                        image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_default));
                    }
                    break;
                case NotificationsFragment.COMMENT:
                    spannableString = new SpannableString(nickname + " " + getString(R.string.commented_your_post));
                    int nameLength = nickname.length();
                    // Both spans run from index 0 to the nickname's length, so the fixed text
                    // after the space keeps the default style.
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.text)), 0, nameLength, 0);
                    spannableString.setSpan(new CustomTypefaceSpan("", bold), 0, nameLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    if (notification.getFromAccount().getProfileImage() != null) {
                        ImageLoader.withView(image).load(notification.getFromAccount().getProfileImage()).applyStubOptions().apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(image);
                    } else {
                        image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_default));
                    }
                    break;
                case NotificationsFragment.COINS_FOR_REGISTRATION:
                    spannableString = new SpannableString(getString(R.string.You_received) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str) + " " + getString(R.string.for_creating_account));
                    // The coin span starts after the prefix and its space, then covers the amount,
                    // a space and the coin word. Example: a 5-character prefix, amount 150 and a
                    // 9-character word give start 6 and end 6 + 3 + 9 + 1 = 19, so the trailing
                    // text stays plain.
                    int start = getString(R.string.You_received).length() + 1;
                    int end = getString(R.string.You_received).length() + 1 + notification.getDisplayCoins().length() + getString(R.string.Memecoins_str).length() + 1;
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start, end, 0);
                    spannableString.setSpan(new CustomTypefaceSpan("", bold), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    image.setImageDrawable(getDrawable(R.drawable.memcoin_medium));
                    break;
                case NotificationsFragment.COINS_FOR_RECEIVED_LIKES:
                    spannableString = new SpannableString(getString(R.string.You_received) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str) + " " + getString(R.string.for_having) + " " + notification.getLikes() + " " + getString(R.string.likes_in_your_post));
                    // Same span arithmetic as the registration case. The like count later in the
                    // sentence is not styled.
                    int start1 = getString(R.string.You_received).length() + 1;
                    int end1 = getString(R.string.You_received).length() + 1 + notification.getDisplayCoins().length() + getString(R.string.Memecoins_str).length() + 1;
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start1, end1, 0);
                    spannableString.setSpan(new CustomTypefaceSpan("", bold), start1, end1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    image.setImageDrawable(getDrawable(R.drawable.memcoin_medium));
                    break;
                case NotificationsFragment.COINS_FOR_DAILY_LIKES:
                    spannableString = new SpannableString(getString(R.string.You_received) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str) + " " + getString(R.string.for_reaching) + " " + notification.getLikes() + " " + getString(R.string.daily_likes));
                    int start2 = getString(R.string.You_received).length() + 1;
                    int end2 = getString(R.string.You_received).length() + 1 + notification.getDisplayCoins().length() + getString(R.string.Memecoins_str).length() + 1;
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start2, end2, 0);
                    spannableString.setSpan(new CustomTypefaceSpan("", bold), start2, end2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    image.setImageDrawable(getDrawable(R.drawable.memcoin_medium));
                    break;
                case NotificationsFragment.COINS_FOR_LIKES_IN_COMMENT:
                    spannableString = new SpannableString(getString(R.string.You_received) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str) + " " + getString(R.string.for_a_good_comment));
                    int start3 = getString(R.string.You_received).length() + 1;
                    int end3 = getString(R.string.You_received).length() + 1 + notification.getDisplayCoins().length() + getString(R.string.Memecoins_str).length() + 1;
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start3, end3, 0);
                    spannableString.setSpan(new CustomTypefaceSpan("", bold), start3, end3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    image.setImageDrawable(getDrawable(R.drawable.memcoin_medium));
                    break;
                case NotificationsFragment.MENTION_IN_COMMENT:
                    spannableString = new SpannableString(nickname + " " + getString(R.string.mentioned_you_in_a_comment));
                    int nameLength1 = nickname.length();
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.text)), 0, nameLength1, 0);
                    spannableString.setSpan(new CustomTypefaceSpan("", bold), 0, nameLength1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    if (notification.getFromAccount().getProfileImage() != null) {
                        ImageLoader.withView(image).load(notification.getFromAccount().getProfileImage()).applyStubOptions().apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(image);
                    } else {
                        image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_default));
                    }
                    break;
                case NotificationsFragment.DAILY_REWARD:
                    spannableString = new SpannableString(getString(R.string.Youve_got) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str));
                    // Same arithmetic with the Youve_got prefix. Here the coin word ends the
                    // string, so end equals the full length.
                    int start4 = getString(R.string.Youve_got).length() + 1;
                    int end4 = getString(R.string.Youve_got).length() + 1 + notification.getDisplayCoins().length() + getString(R.string.Memecoins_str).length() + 1;
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start4, end4, 0);
                    spannableString.setSpan(new CustomTypefaceSpan("", bold), start4, end4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    image.setImageDrawable(getDrawable(R.drawable.memcoin_medium));
                    break;
                case NotificationsFragment.SEND_COINS:
                    spannableString = new SpannableString(nickname + " " + getString(R.string.sent_you) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str));
                    int nameLength2 = nickname.length();
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.text)), 0, nameLength2, 0);
                    // The amount is found by locating the coin word and stepping back over the
                    // amount and one space. Example: a 3-character nickname, a 7-character
                    // sent_you text and amount 50 put the word at index 15, giving start 15 - 2 -
                    // 1 = 12. The span then runs to the end of the string.
                    int start5 = spannableString.toString().indexOf(getString(R.string.Memecoins_str)) - notification.getDisplayCoins().length() - 1;
                    int end5 = spannableString.length();
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start5, end5, 0);
                    spannableString.setSpan(new CustomTypefaceSpan("", bold), start5, end5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    // The nickname gets both the text color and the bold face, as in the comment
                    // and mention rows.
                    spannableString.setSpan(new CustomTypefaceSpan("", bold), 0, nickname.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    if (notification.getFromAccount().getProfileImage() != null) {
                        ImageLoader.withView(image).load(notification.getFromAccount().getProfileImage()).applyStubOptions().apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(image);
                    } else {
                        image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_default));
                    }
                    break;
                case NotificationsFragment.REWARD_FOR_POSTING:
                    // The reward text is lowercased so it reads as the tail of the sentence. The
                    // spans use the same arithmetic as the registration case.
                    spannableString = new SpannableString(getString(R.string.You_received) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str) + " " + getString(R.string.Reward_for_posting).toLowerCase());
                    int start6 = getString(R.string.You_received).length() + 1;
                    int end6 = getString(R.string.You_received).length() + 1 + notification.getDisplayCoins().length() + getString(R.string.Memecoins_str).length() + 1;
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start6, end6, 0);
                    spannableString.setSpan(new CustomTypefaceSpan("", bold), start6, end6, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    image.setImageDrawable(getDrawable(R.drawable.memcoin_medium));
                    break;
                case NotificationsFragment.REWARD_FOR_COMMENTING:
                    spannableString = new SpannableString(getString(R.string.You_received) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str) + " " + getString(R.string.Reward_for_commenting).toLowerCase());
                    int start7 = getString(R.string.You_received).length() + 1;
                    int end7 = getString(R.string.You_received).length() + 1 + notification.getDisplayCoins().length() + getString(R.string.Memecoins_str).length() + 1;
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start7, end7, 0);
                    spannableString.setSpan(new CustomTypefaceSpan("", bold), start7, end7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    image.setImageDrawable(getDrawable(R.drawable.memcoin_medium));
                    break;
                case NotificationsFragment.REWARD_FOR_VOTING:
                    spannableString = new SpannableString(getString(R.string.You_received) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str) + " " + getString(R.string.Reward_for_voting).toLowerCase());
                    int start8 = getString(R.string.You_received).length() + 1;
                    int end8 = getString(R.string.You_received).length() + 1 + notification.getDisplayCoins().length() + getString(R.string.Memecoins_str).length() + 1;
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start8, end8, 0);
                    spannableString.setSpan(new CustomTypefaceSpan("", bold), start8, end8, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    image.setImageDrawable(getDrawable(R.drawable.memcoin_medium));
                    break;
            }
            // unknown notification types are hidden by collapsing the row
            if (spannableString != null) {
                // Holders are recycled, so a row collapsed for an unknown type must be restored to
                // wrap content when it is reused for a known type.
                root.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                text.setText(spannableString);
            } else {
                root.getLayoutParams().height = 0;
            }

            // Both listeners are reassigned on every bind, so a recycled holder never acts on the
            // notification it showed before.
            root.setOnClickListener(v -> openPostDetails(notification, activity, prefs, v));
            image.setOnClickListener(v -> openAccountOrPost(notification, activity, v));

            // With 10 rows, binding position 9 sends a null item and position -1 to the callback,
            // which the fragment treats as the signal to load more.
            if (pos == adapter.getList().size() - 1) callback.onItemSelected(null, -1);
        }
    }
}
