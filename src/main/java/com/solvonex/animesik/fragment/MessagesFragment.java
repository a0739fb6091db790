/*
 * Shows the signed-in user's conversations as a paged list and keeps that list in step with the
 * server, the conversation screen and local broadcasts. getDialogs fetches pages of LIMIT rows and
 * filters out dialogs archived by the current user. It appends a page only when the page's offset
 * matches the rows shown plus the hidden ones. Binding the last row sends a null item to
 * onItemClicked, which asks for the next page until a short page sets noMoreDialogs. Swiping left
 * archives a dialog after confirmation. Results from MessagesActivity and "IntentMessage"
 * broadcasts remove, update, re-sort or reload rows, and the offset-0 page also drives the badge
 * on navigation tab 2.
 */
package com.solvonex.animesik.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;

import com.google.gson.Gson;
import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.MessagesActivity;
import com.solvonex.animesik.activity.NewNavigationActivity;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.request.UserMessage;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.DialogResponse;
import com.solvonex.animesik.api.response.WrappedResponse;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.DialogUtils;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.NetworkErrorHandler;
import com.solvonex.animesik.util.PostFormatter;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the paging state shared by getDialogs, reload, onItemClicked, archiveSwipedDialog and
 * onActivityResult, so any change to the list must keep the hidden counters in step.
 */
public class MessagesFragment extends BaseFragment {

    /**
     * Passed to startActivityForResult when a conversation is opened, and matched in
     * onActivityResult to recognise that screen's result.
     */
    public static final int MESSAGE_REQUEST_CODE = 737;
    private final String TAG = "MessagesFragment";

    /**
     * Page size asked of the server. It is also the test for the last page: a page that fills
     * fewer slots than this means no more pages exist.
     */
    private static final int LIMIT = 10;
    /**
     * updatedAt of the first shown dialog on the offset-0 page. It is saved as the last seen
     * message date when the badge is cleared in onMessage.
     */
    private String lastDate;
    private BindAdapter adapter;
    private RecyclerView recyclerView;
    private TextView noMessages;
    private AppPreferences prefs;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Set by a short page and checked in onItemClicked to stop load-more requests. Only reload
     * clears it.
     */
    private boolean noMoreDialogs = false;
    /**
     * Dialogs the server still returns but the list does not show, either hidden by the archive
     * filter or archived here. Server offsets are list size plus this value, so 8 shown and 2
     * hidden gives offset 10.
     */
    private int hideCount = 0;
    /**
     * Hidden count as it stood before the pending page. getDialogs uses it in its append guard and
     * updates it after each response.
     */
    private int prevHideCount = 0;

    /**
     * Matches the local broadcasts this fragment registers for in onCreateView.
     */
    private IntentFilter intentFilter = new IntentFilter("IntentMessage");
    /**
     * A non-null intent logs a receive event as media or text and reloads from the first page. A
     * null intent only re-sorts the rows already loaded.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A non-empty "link" extra marks the message as media, the same test
                // DialogViewHolder uses to show the image label.
                if (intent.getStringExtra("link") != null && !intent.getStringExtra("link").isEmpty()) {
                    AnalyticsLogger.logFragmentEventWithParams(MessagesFragment.this, "receive_message", "content_type", "media");
                } else {
                    AnalyticsLogger.logFragmentEventWithParams(MessagesFragment.this, "receive_message", "content_type", "text");
                }
                reload();
            } else {
                sort();
            }

        }
    };

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so this
     * must stay.
     */
    public MessagesFragment() {

    }

    /**
     * Requests one page at a server offset that includes hidden dialogs. Nothing happens if there
     * is no request manager, and in that case progress and the refresh spinner are not stopped
     * here.
     */
    private void getDialogs(final int offset) {
        if (getRequestManager() != null) {
            getRequestManager().getDialogs(prefs.getAccount().getToken(), "", LIMIT, offset, new LogListener<String>(String.class) {
                @Override
                public void response(String response) {
                    // A null parse result leaves the list empty, so the page counts as short and
                    // ends paging.
                    DialogResponse[] responses = new Gson().fromJson(response, DialogResponse[].class);
                    List<Object> list = new ArrayList<>();
                    // This page's hidden dialogs, added to hideCount only if the page is appended.
                    int hidden = 0;

                    if (responses != null) {
                        for (int i = 0; i < responses.length; i++) {
                            // When the current user is account_1, archived_1_at holds that user's
                            // archive time. Otherwise archived_2_at holds it.
                            if (responses[i].getAccount_1().getId() == prefs.getAccount().getId()) {
                                if (responses[i].getArchived_1_at() != null) {
                                    // A dialog archived by the current user reappears only if its
                                    // newest message, at index 0, was created after the archive
                                    // time. Otherwise it is counted as hidden so later offsets
                                    // still skip it on the server.
                                    if (responses[i].getMessages() != null && PostFormatter.parseIsoDate(responses[i].getMessages().get(0).getCreatedAt()) > PostFormatter.parseIsoDate(responses[i].getArchived_1_at())) {
                                        list.add(responses[i]);
                                    } else {
                                        hidden++;
                                    }
                                } else {
                                    list.add(responses[i]);
                                }
                            } else {
                                // Same rule as above, with the current user's archive time taken
                                // from the account_2 side.
                                if (responses[i].getArchived_2_at() != null) {
                                    if (responses[i].getMessages() != null && PostFormatter.parseIsoDate(responses[i].getMessages().get(0).getCreatedAt()) > PostFormatter.parseIsoDate(responses[i].getArchived_2_at())) {
                                        list.add(responses[i]);
                                    } else {
                                        hidden++;
                                    }
                                } else {
                                    list.add(responses[i]);
                                }
                            }
                        }
                    }

                    // The badge check runs only on the first page and only when hosted by
                    // NewNavigationActivity, whose tab 2 badge it controls.
                    if (offset == 0 && getActivity() != null && getActivity() instanceof NewNavigationActivity) {
                        if (list.size() > 0) {
                            lastDate = ((DialogResponse) list.get(0)).getUpdatedAt();
                            // The newest dialog counts as seen when tab 2 is the current page, or
                            // when its account_1 is the current user, so its date is stored and no
                            // badge is shown.
                            if (((NewNavigationActivity) getActivity()).getCurrentPage() == 2 || ((DialogResponse) list.get(0)).getAccount_1().getId() == prefs.getAccount().getId()) {
                                prefs.setLastMessageDate(lastDate);
                            } else {
                                // Otherwise the badge is shown when no date is stored yet, or when
                                // the stored date is older than the newest dialog's updatedAt.
                                String lastMesDate = prefs.getLastMessageDate();
                                if (lastMesDate != null && !lastMesDate.isEmpty()) {
                                    if (PostFormatter.parseIsoDate(lastMesDate) < PostFormatter.parseIsoDate(((DialogResponse) list.get(0)).getUpdatedAt())) {
                                        ((NewNavigationActivity) getActivity()).setBadgeVisible(2, true);
                                    }
                                } else {
                                    ((NewNavigationActivity) getActivity()).setBadgeVisible(2, true);
                                }
                            }
                        }
                    }

                    // This page's hidden dialogs still took slots in it, so they count toward the
                    // page size. For example, 6 shown plus 3 hidden is 9, which is under LIMIT, so
                    // the server has no more pages.
                    if (list.size() + hidden < LIMIT) {
                        //all dialogs retreived
                        noMoreDialogs = true;
                    }

                    // offset 0 is both the first load and every reload. This resets the list and
                    // the counters even if reload already did, so overlapping reloads start from
                    // zero.
                    if (offset == 0) {
                        //this is a reload
                        adapter.clearList();
                        hideCount = 0;
                        prevHideCount = 0;
                    }

                    // Appends only if this response is the page the list is waiting for. For
                    // example, after 8 rows and 2 hidden, the page at offset 10 matches (8 + 2). A
                    // repeated request for offset 10 arriving after 16 rows are shown is dropped.
                    if (adapter.getList().size() + prevHideCount == offset) {
                        // The new rows are added at the end, keeping server order, and only then
                        // is this page's hidden count added.
                        adapter.getList().addAll(adapter.getList().size(), list);
                        hideCount += hidden;
                        adapter.notifyDataSetChanged();
                    }

                    // This runs after the guard, so the guard always sees the hidden count from
                    // before this page, while hideCount already includes this page's hidden
                    // dialogs if it was appended.
                    prevHideCount = hideCount;

                    // Rebinds the whole list once more after the final page has arrived, whether
                    // or not that page was appended.
                    if (noMoreDialogs) {
                        adapter.notifyDataSetChanged();
                    }

                    // The empty-state text follows the adapter's row count, not just this page.
                    if (adapter.getList().size() > 0) {
                        noMessages.setVisibility(View.GONE);
                    } else {
                        noMessages.setVisibility(View.VISIBLE);
                    }

                    // Both the progress view and the pull-to-refresh spinner are stopped on every
                    // successful response.
                    hideProgress();
                    swipeRefresh.setRefreshing(false);
                }

                @Override
                public void error(VolleyError requestError, String errorCode) {
                    // Progress is hidden before the activity check, so it stops even when the rest
                    // of the error handling is skipped.
                    hideProgress();
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                    swipeRefresh.setRefreshing(false);
                    // This error code shows the empty-state text instead of a network error
                    // dialog.
                    if (errorCode != null && errorCode.equals("account_nickname_required")) {
                        noMessages.setVisibility(View.VISIBLE);
                    } else {
                        NetworkErrorHandler.showNetworkError(getActivity(), requestError);
                    }
                }
            });
        }
    }

    /**
     * Handles both row clicks and the load-more signal. DialogViewHolder.bind sends a null item
     * when the last row binds, and the next offset is rows shown plus hideCount.
     */
    private void onItemClicked(Object item, int position) {
        if (item == null && !noMoreDialogs) {
            //Load more
            getDialogs(adapter.getList().size() + hideCount);
        } else if (item != null && item instanceof DialogResponse) {
            AccountResponse accountResponse = null;
            DialogResponse dialogResponse = (DialogResponse) item;
            // The other participant is account_2 unless that is the current user, in which case
            // account_1 is used. The same rule picks the name shown in each row.
            if (dialogResponse.getAccount_2() != null && dialogResponse.getAccount_2().getId() != prefs.getAccount().getId()) {
                accountResponse = dialogResponse.getAccount_2();
            } else if (dialogResponse.getAccount_1() != null) {
                accountResponse = dialogResponse.getAccount_1();
            }

            // The conversation opens for a result, and onActivityResult applies archive or
            // last-message changes when it returns.
            if (accountResponse != null && getActivity() != null) {
                AnalyticsLogger.logFragmentEvent(this, "conversation_dialog");
                startActivityForResult(new Intent(getActivity(), MessagesActivity.class)
                        .putExtra("account", accountResponse)
                        .putExtra("dialog_id", dialogResponse.getId()), MESSAGE_REQUEST_CODE);
            }
        }
    }

    /**
     * Pull-to-refresh path: shows progress and then starts the same full reload.
     */
    private void refresh() {
        showProgress();
        reload();
    }

    /**
     * All three counters must be reset together with the list. Otherwise a stale noMoreDialogs
     * would stop paging, and the offset-0 response would fail the append guard, since 0 rows plus
     * a stale prevHideCount would not equal 0 (that response resets the hidden counts as well, for
     * reloads that overlap).
     */
    private void reload() {
        // Does nothing until onCreateView has created the adapter, so broadcasts or results
        // arriving earlier do not reach the list.
        if (adapter != null) {
            adapter.clearList();
            noMoreDialogs = false;
            hideCount = 0;
            prevHideCount = 0;
            getDialogs(0);
        }
    }

    /**
     * Adds swipe-to-archive to the list. The helper's callback draws a red background and trash
     * icon under the row as it slides.
     */
    private void setUpItemTouchHelper() {
        // 0 disables drag moves, and LEFT allows swiping to the left only.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            // Drawing resources are created lazily in init on the first draw, when the activity is
            // available, and then reused.
            Drawable background;
            Drawable xMark;
            int xMarkMargin;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.red));
                xMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_white_trash);
                xMark.setColorFilter(ContextCompat.getColor(getActivity(), R.color.message_trash_icon), PorterDuff.Mode.SRC_ATOP);
                // Gap between the trash icon and the row's right edge, read from a dimension
                // resource.
                xMarkMargin = (int) getActivity().getResources().getDimension(R.dimen._16dp);
                initiated = true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false refuses any move, as no drag direction is enabled.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The dialog at the swiped position is captured at swipe time and passed to the
                // archive request after the user confirms.
                final int swipedPosition = viewHolder.getAdapterPosition();
                if (adapter != null && getActivity() != null) {
                    // The dialog is read now, before the list changes. The rebind puts the swiped
                    // row back on screen, because removal waits for confirmation and a successful
                    // request.
                    final DialogResponse swiped = (DialogResponse) adapter.getList().get(swipedPosition);
                    adapter.notifyDataSetChanged();

                    // Only the confirm action archives. Cancelling does nothing, since the row is
                    // already back in place.
                    DialogUtils.showIconDialog(getActivity(), getResources().getString(R.string.sure_delete_dialog), yes -> {
                                archiveSwipedDialog(swiped, yes);
                            }, no -> {

                            },
                            DialogUtils.DialogIconPosition.START,
                            R.drawable.ic_red_trash);
                }
            }

            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // Rows that have left the adapter are not drawn, so no background is painted for a
                // stale view.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                if (!initiated) {
                    init();
                }

                // dX is negative while swiping left, so the red area grows from the right edge.
                // For example, right 1080 and dX -200 gives bounds 880 to 1080.
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(canvas);

                // The icon is aligned to the right edge minus the margin and centred vertically. A
                // 200 px row at top 100 with a 48 px icon gives icon top 100 + 76 = 176.
                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = xMark.getIntrinsicWidth();
                int intrinsicHeight =  xMark.getIntrinsicWidth();

                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                xMark.draw(canvas);

                // The base call moves the row view by dX, uncovering the background drawn above.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        // The helper is attached only when the list view exists.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        if (recyclerView != null) {
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }

    /**
     * Sends the archive request for a confirmed swipe. Progress is shown first and hidden by
     * either callback.
     */
    private void archiveSwipedDialog(DialogResponse swiped, Boolean yes) {
        showProgress();
        if (getRequestManager() != null && adapter.getList().size() > 0) {
            getRequestManager().archiveDialog(prefs.getAccount().getToken(), swiped.getId(), new LogListener<WrappedResponse>(WrappedResponse.class) {
                @Override
                public void response(WrappedResponse response) {
                    hideProgress();
                    // The row is removed only on success. On error the list is left unchanged.
                    // It is found by id, as the list may have been reloaded meanwhile. The server
                    // still lists it, so it counts as hidden for later offsets.
                    for (int i = 0; i < adapter.getList().size(); i++) {
                        // Matching by id keeps this correct even if rows shifted or the list was
                        // reloaded since the swipe.
                        if (((DialogResponse) adapter.getList().get(i)).getId() == swiped.getId()) {
                            hideCount++;
                            prevHideCount++;
                            adapter.remove(i);
                            break;
                        }
                    }
                }

                @Override
                public void error(VolleyError requestError, String errorCode) {
                    // An error only stops progress, so the dialog stays in the list.
                    hideProgress();
                }
            });
        }
    }

    /**
     * Orders dialogs newest first by comparing the first message's updatedAt strings as text, f2
     * against f1. A pair where either side lacks messages compares equal and keeps its relative
     * order.
     */
    private void sort() {
        if (adapter != null && adapter.getList() != null) {
            Collections.sort(adapter.getList(), new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    DialogResponse f1 = (DialogResponse) o1;
                    DialogResponse f2 = (DialogResponse) o2;

                    if (f1 != null && f2 != null) {
                        if (f1.getMessages() != null &&
                                f2.getMessages() != null &&
                                f1.getMessages().size() > 0 &&
                                f2.getMessages().size() > 0) {
                            return f2.getMessages().get(0).getUpdatedAt().compareTo(f1.getMessages().get(0).getUpdatedAt());
                        }
                    }
                    return 0;
                }
            });

            // The full rebind applies the new order on screen.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies what the conversation screen reports back: an archived dialog id, or the last
     * message sent, on an OK result only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MESSAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                if (data != null) {
                    boolean isArchived = data.getBooleanExtra("archive", false);
                    if (isArchived) {
                        // -1 is the default when no id is given, and only positive ids are looked
                        // up.
                        long id = data.getLongExtra("id", -1);
                        if (id > 0) {
                            // An archived dialog is removed by id. If no row has that id, the
                            // list is reloaded from the first page.
                            for (int i = 0; i < adapter.getList().size(); i++) {
                                DialogResponse response = (DialogResponse) adapter.getList().get(i);
                                if (response != null && id == response.getId()) {
                                    adapter.getList().remove(i);
                                    // The server still lists it, so it counts as hidden for
                                    // later offsets.
                                    hideCount++;
                                    prevHideCount++;
                                    adapter.notifyDataSetChanged();
                                    if (adapter.getList().size() > 0) {
                                        noMessages.setVisibility(View.GONE);
                                    } else {
                                        noMessages.setVisibility(View.VISIBLE);
                                    }
                                    return;
                                }
                            }
                            // Falling through to a reload rebuilds the list and counters from the
                            // server when the local list cannot be patched.
                            reload();
                        }
                    } else if (data.getSerializableExtra("last_message") != null) {
                        // The returned message replaces index 0 of the matching dialog's messages,
                        // the slot used for the row preview and for sorting. If several rows
                        // match, the last one wins.
                        UserMessage message = (UserMessage) data.getSerializableExtra("last_message");

                        if (adapter != null && adapter.getList() != null) {
                            int position = -1;
                            for (int i = 0; i < adapter.getList().size(); i++) {
                                if (((DialogResponse) adapter.getList().get(i)).getId() == message.getDialog_id()) {
                                    position = i;
                                }
                            }

                            if (position >= 0) {
                                ((DialogResponse) adapter.getList().get(position)).getMessages().set(0, message);
                            }
                            // The list is rebound even when no dialog matched.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                // Runs for OK results that did not remove a row, since a successful removal
                // returns earlier.
                sort();
            }

        }
    }

    /**
     * Builds the views, reuses the adapter kept on the fragment across view recreation, attaches
     * swipe handling, loads the first page and registers the broadcast receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is cast to RelativeLayout, so the layout's root element must stay one.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_messages, null);
        prefs = new AppPreferences(getActivity());
        swipeRefresh = view.findViewById(R.id.messages_refresh);
        noMessages = view.findViewById(R.id.no_messages);
        setupProgress(view);

        //Set up RecyclerView
        recyclerView = view.findViewById(R.id.messages_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is created once per fragment instance. A recreated view rebinds the same
        // adapter and then reloads it.
        if (adapter == null) {
            adapter = new BindAdapter() {
                @Override
                public ArrayList<BindAdapter.Binder> map(ArrayList<BindAdapter.Binder> list) {
                    // Maps DialogResponse rows to DialogViewHolder with the dialog item layout.
                    // Any other item type has no binder here.
                    list.add(new Binder(DialogResponse.class, DialogViewHolder.class, R.layout.item_dialog_message));
                    return list;
                }
            };
            // Makes prefs available to view holders, which read them with
            // getData(AppPreferences.class) to find the current user.
            adapter.setData(prefs, getActivity(), firebaseAnalytics);
        }
        recyclerView.setAdapter(adapter);
        // One listener serves both real clicks and the null-item load-more signal.
        adapter.setListener((item, position) -> {
            onItemClicked(item, position);
        });

        setUpItemTouchHelper();
        //Load first page
        showProgress();
        // Every view creation starts from offset 0, clearing any rows kept in the reused adapter.
        reload();

        //Register broadcast receiver
        if (getActivity() != null && !getActivity().isFinishing()) {
            // The receiver is registered here and unregistered in onDestroyView. Registering is
            // skipped while the activity is finishing.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
        }

        // Pulling the list down runs the same reload with progress shown.
        swipeRefresh.setOnRefreshListener(() -> {
            refresh();
        });

        return view;
    }

    /**
     * Unregistering here pairs with the registration in onCreateView, so broadcasts stop once the
     * view is gone.
     */
    @Override
    public void onDestroyView() {
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        }
        super.onDestroyView();
    }

    /**
     * Handles messages sent to this fragment. "update_message_badge" stores the newest dialog date
     * as seen and hides the tab 2 badge.
     */
    @Override
    protected void onMessage(String msg, Object data) {
        switch (msg) {
            case "update_message_badge":
                // lastDate is unset until an offset-0 page with rows has loaded, and then no date
                // is stored.
                if (lastDate != null && !lastDate.isEmpty()) {
                    prefs.setLastMessageDate(lastDate);
                }

                if (getActivity() != null && getActivity() instanceof NewNavigationActivity) {
                    ((NewNavigationActivity) getActivity()).setBadgeVisible(2, false);
                }
                break;
        }
    }

    /**
     * Binds one dialog row showing the other participant's name and picture and a preview and date
     * of the dialog's first message.
     */
    public static class DialogViewHolder extends BindAdapter.BindViewHolder<DialogResponse> {
        View root;
        ImageView profileImage;
        TextView nickname;
        TextView message;
        TextView date;

        public DialogViewHolder(View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.dialog_profile_image);
            nickname = itemView.findViewById(R.id.dialog_nickname);
            message = itemView.findViewById(R.id.dialog_text);
            date = itemView.findViewById(R.id.dialog_date);
            root = itemView;
        }

        /**
         * Picks the other participant by the same rule as onItemClicked. Binding the last position
         * also fires the load-more callback.
         */
        @Override
        public void bind(DialogResponse item, int position, ItemCallback callback, BindAdapter adapter) {
            AccountResponse accountResponse = null;
            AppPreferences prefs = adapter.getData(AppPreferences.class);

            // This fires each time the last row is bound, so the same page can be requested more
            // than once. getDialogs' append guard drops the repeats.
            if (callback != null && position == adapter.getList().size() - 1) {
                callback.onItemSelected(null, position);
            }

            if (item.getAccount_2() != null && item.getAccount_2().getId() != prefs.getAccount().getId()) {
                accountResponse = item.getAccount_2();
            } else if (item.getAccount_1() != null) {
                accountResponse = item.getAccount_1();
            }

            if (accountResponse != null) {
                // A null nickname shows the deleted-profile text, whatever isDeleted returns.
                if (accountResponse.getNickname() != null) {
                    nickname.setText(accountResponse.getNickname());
                    nickname.setVisibility(View.VISIBLE);
                } else {
                    if (accountResponse.isDeleted()) {
                        nickname.setText(R.string.Deleted_profile);
                    }
                    nickname.setText(R.string.Deleted_profile);
                }

                // A profile image is loaded with stub options and a circle crop. Without one, the
                // default profile drawable is shown.
                if (accountResponse.getProfileImage() != null) {
                    ImageLoader.withView(profileImage)
                            .load(accountResponse.getProfileImage())
                            .applyStubOptions()
                            .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                            .into(profileImage);
                } else {
                    profileImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_default));
                }
            }

            // Index 0 is the preview message, the same slot sort and onActivityResult use. Line
            // breaks become spaces in the preview text.
            if (item.getMessages() != null && item.getMessages().size() > 0) {
                message.setText(item.getMessages().get(0).getText().replace("\n", " "));
                if (context != null) {
                    date.setText(PostFormatter.formatDateShort(context, PostFormatter.parseIsoDate(item.getMessages().get(0).getCreatedAt())));
                }

                String link = item.getMessages().get(0).getLink();

                // A message with a non-empty link shows the image label in place of its text.
                if (link != null && !link.isEmpty()) {
                    message.setText(R.string.Image);
                }

                message.setVisibility(View.VISIBLE);
                date.setVisibility(View.VISIBLE);
            } else {
                // Dialogs with no messages hide both the preview and the date.
                message.setVisibility(View.GONE);
                date.setVisibility(View.GONE);
            }

            // Each bind replaces the click listener, so a recycled view always reports its current
            // item.
            root.setOnClickListener(view -> {
                onRootClicked(item, callback, view);
            });
        }

        /**
         * Forwards the click through the base holder's onClick with -1 as the position.
         */
        private void onRootClicked(DialogResponse item, ItemCallback callback, View view) {
            onClick(item, -1, callback);
        }
    }

    /**
     * Re-sorts before resuming, so changes made while away, such as updated last messages, show in
     * order.
     */
    @Override
    public void onResume() {
        sort();
        super.onResume();
    }
}
