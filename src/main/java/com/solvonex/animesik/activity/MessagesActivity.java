/*
 * Shows a one-to-one chat with the account passed in the starting intent, and lets the user send
 * text or one compressed image to it. Messages are fetched in pages from the request manager and
 * kept newest-first in a BindAdapter. A reversed RecyclerView draws that list, so index 0 is the
 * newest message at the bottom. The nested MessageViewHolder asks for the next page when it binds
 * the last row. New messages come from the send response or from a local broadcast, and both are
 * inserted at index 0. The options menu blocks, unblocks, reports or archives the dialog, and
 * leaving hands the newest message or the archive result back to the caller.
 */
package com.solvonex.animesik.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.request.UserMessage;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.MessagesDialogResponse;
import com.solvonex.animesik.api.response.MessagesResponse;
import com.solvonex.animesik.api.response.WrappedResponse;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.DialogUtils;
import com.solvonex.animesik.util.DisplayUtils;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.LinkClickMovementMethod;
import com.solvonex.animesik.util.MediaScanner;
import com.solvonex.animesik.util.NetworkErrorHandler;
import com.solvonex.animesik.util.PostFormatter;
import com.solvonex.animesik.util.ResponseCallback;
import com.solvonex.animesik.util.StorageUtils;
import com.solvonex.animesik.util.prefs.AppPreferences;
import com.solvonex.animesik.view.TrailingViewLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives picked or captured images as bitmaps through CaptureListener; onCapture compresses them
 * into the pending image, while the File callback is left empty.
 */
public class MessagesActivity extends BaseMediaActivity implements BaseMediaActivity.CaptureListener{
    private ImageView ivDots;
    private AccountResponse accountResponse;
    /**
     * JPEG bytes of the pending image as produced by compress; cleared by removeImage.
     */
    private byte[] data;
    /**
     * Pending image to send. When non-null, onSendClick takes the upload path instead of sending
     * text; removeImage resets it after a successful send.
     */
    private Bitmap bitmap;
    private RelativeLayout rlImage;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Page size for getMessages; a page that yields fewer messages than this after filtering ends
     * paging.
     */
    private int limit = 20;
    /**
     * Dialog id, -1 while unknown. It comes from the intent or from each getMessages response, and
     * deleteDialog only acts once it is 0 or more.
     */
    private long dialogId = -1;
    private ProgressBar progressBar;
    /**
     * Archive time of the current user's side of the dialog, or null; messages created at or
     * before it are filtered out of every page.
     */
    private String archive = null;
    private AppPreferences prefs;
    /**
     * Set when a page comes back short; onListItemEvent stops requesting pages until reload clears
     * it.
     */
    private boolean noMoreMessages = false;
    private TextView tvName;
    /**
     * True only when the intent carried a dialog id above -1; it adds the report option and
     * selects the analytics event name on send.
     */
    private boolean fromDialogs = false;
    private EditText etMessage;
    private ImageView ivSend,ivProfile,ivGallery,ivImage,ivRemove;
    private BindAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        prefs = new AppPreferences(this);
        prefs.incrementMessageOpenCount();
        // Everything that loads or opens a profile needs the account extra; without it no messages
        // are fetched and the name, image and menu taps do nothing.
        if (getIntent() != null) {
            accountResponse = (AccountResponse)getIntent().getSerializableExtra("account");
            dialogId = getIntent().getLongExtra("dialog_id",-1);
            if (dialogId > -1)
                fromDialogs = true;
        }
        tvName = findViewById(R.id.message_name);
        rlImage = findViewById(R.id.rl_image);
        etMessage = findViewById(R.id.message_text);
        ivSend = findViewById(R.id.send_message);
        ivProfile = findViewById(R.id.message_profile_image);
        ivDots = findViewById(R.id.messages_dots);
        ivGallery = findViewById(R.id.gallery);
        ivImage = findViewById(R.id.message_image);
        ivRemove = findViewById(R.id.iv_remove);
        progressBar = findViewById(R.id.progress_image);
        setCapturerListener(this);
        tvName.setOnClickListener(v -> onNameClick(v));
        ivProfile.setOnClickListener(v -> onProfileImageClick(v));
        ivSend.setOnClickListener(v -> onSendClick(v));
        ivGallery.setOnClickListener(v -> onGalleryClick(v));
        ivRemove.setOnClickListener(v -> onRemoveImageClick(v));
        findViewById(R.id.messages_back).setOnClickListener(v -> onBackClick(v));
        swipeRefresh = findViewById(R.id.messages_refresh);
        RecyclerView messagesView = findViewById(R.id.messages_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout draws index 0 at the bottom, matching the newest-first order that
        // getMessages keeps and that sends and broadcasts preserve by inserting at index 0.
        linearLayoutManager.setReverseLayout(true);
        messagesView.setLayoutManager(linearLayoutManager);
        // The adapter stores prefs and this activity as shared data, which MessageViewHolder.bind
        // reads back by class to style rows and start requests.
        if (adapter == null) {
            (adapter = new BindAdapter() {
                @Override
                public ArrayList<Binder> map(ArrayList<Binder> binders) {
                    binders.add(new Binder(UserMessage.class, MessageViewHolder.class, R.layout.item_message));
                    return binders;
                }
            }).setData(prefs, this, firebaseAnalytics);
        }
        messagesView.setAdapter(adapter);
        // Item events drive paging: the holder reports a null item when it binds the last row, and
        // onListItemEvent turns that into the next request.
        adapter.setListener((item, position) -> onListItemEvent(item,position));
        if (accountResponse != null) {
            // A missing nickname is shown as a deleted profile.
            if (accountResponse.getNickname() != null)
                tvName.setText(accountResponse.getNickname());
            else tvName.setText(R.string.Deleted_profile);
            if (accountResponse != null) {
                // Banned accounts and accounts without a profile image get the default picture
                // instead of a loaded one.
                if (accountResponse.getProfileImage() != null && (!accountResponse.isBanUntilNow()))
                    ImageLoader.withView(ivProfile).load(accountResponse.getProfileImage()).applyStubOptions().apply(RequestOptions.circleCropTransform()).into(ivProfile);
                else ivProfile.setImageResource(R.drawable.profile_big_default);
            }
            // First page starts at offset 0; later offsets come from the current list size.
            showProgress();
            getMessages(0);
        }
        swipeRefresh.setOnRefreshListener(() -> onRefresh());
        ivDots.setOnClickListener(v -> showOptionsMenu(v));
        // Receives incoming messages as local "IntentMessage" broadcasts; onDestroy unregisters
        // the same receiver, so the two calls must stay paired.
        IntentFilter filter = new IntentFilter("IntentMessage");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    private void showOptionsMenu(View v) {
        // Slot order matters. Slot 0 is block or unblock depending on the current state, slot 1 is
        // delete, and slot 2 appears only when opened from dialogs. onOptionSelected matches on
        // these label strings, so they must stay distinct. Every option needs the account.
        if (accountResponse == null) return;
        String[] options;
        if (fromDialogs)
            options = new String[]{"", "", getString(R.string.Report_and_block)};
        else
            options = new String[]{"", ""};
        if (!accountResponse.isBlockedByYou())
            options[0] = getString(R.string.Block_user);
        else options[0] = getString(R.string.Unblock_user);
        options[1] = getString(R.string.Delete_dialog);
        DialogUtils.showStyledPopupMenu(this, ivDots, s -> onOptionSelected(s), options);
    }

    private void onSendClick(View v) {
        // A muteUntil time in the future shows the muted dialog and sends nothing; a null
        // muteUntil counts as not muted.
        if (prefs.getAccount().getMuteUntil() != null && PostFormatter.parseIsoDate(prefs.getAccount().getMuteUntil()) > System.currentTimeMillis()) {
            DialogUtils.showMutedDialog(MessagesActivity.this, new ResponseCallback<Boolean>() {
                @Override
                public void onResponse(Boolean response) {
                }
            }, false);
            return;
        }
        // Only the analytics content_type depends on this; the actual send path is chosen again
        // below.
        String type = "text";
        if (bitmap != null)
            type = "media";
        if (fromDialogs)
            AnalyticsLogger.logActivityEvent(this, "Send_message", "content_type", type);
        else AnalyticsLogger.logActivityEvent(this, "send_message_profile", "content_type", type);
        // While an image is pending the text field is hidden, so only the image goes out. It is
        // uploaded under messages/, and the returned link is sent as an image message. The spinner
        // stays visible until sendUserMessage gets an answer.
        if (bitmap != null) {
            progressBar.setVisibility(View.VISIBLE);
            uploadImage(bitmap, "messages/", link -> sendImageLink(link));
        } else
            sendUserMessage(etMessage.getText().toString().trim(), null);
    }

    private void onGalleryClick(View v) {
        selectImage(false,0,false,true);
    }

    private void onRemoveImageClick(View v) {
        removeImage();
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * A null item is the load-more signal from the last bound row. The offset is the current list
     * size, so with 40 messages loaded the request asks for offset 40. Once noMoreMessages is set
     * the signal is ignored, and taps on a UserMessage do nothing here.
     */
    private void onListItemEvent(Object o, int position) {
        if (o == null && (!noMoreMessages)) {
            getMessages(adapter.getList().size());
        } else if (o != null){
            if (o instanceof UserMessage) {
            }
        }
    }

    /**
     * Pull-to-refresh drops every loaded message and reloads from offset 0; getMessages stops the
     * refresh indicator on success and on error.
     */
    private void onRefresh() {
        showProgress();
        reload();
    }

    @Override
    public void onSelect(File file) {

    }

    @Override
    public void onBackPressed() {
        // Returns the newest message, at index 0, as "last_message" so the caller can update its
        // preview; an empty list returns no result.
        if (adapter != null && adapter.getList() != null && adapter.getList().size() > 0)
            setResult(RESULT_OK, new Intent().putExtra("last_message", ((UserMessage)adapter.getList().get(0))));
        super.onBackPressed();
    }

    @Override
    public void onCapture(Bitmap bitmap) {
        // Every image the base activity delivers goes through compress before it becomes the
        // pending image.
        compress(bitmap);
    }

    /**
     * Encodes as JPEG at quality 100, then, while the bytes exceed 150 KiB, lowers quality and
     * shrinks the bitmap and re-encodes. The loop ends at the first encoding at or under the
     * limit. The result is decoded again and shown as the pending image.
     */
    private void compress(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int quality = 100;

        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        data = outputStream.toByteArray();
        if (data.length > 150 * 1024) {
            while (data.length > 150 * 1024) {
                int h = bitmap.getHeight();
                int w = bitmap.getWidth();
                // Compound assignment truncates to int, so quality runs 100, 90, 81, 72, 64, 57
                // over successive passes.
                quality *= 0.9;
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Each pass also scales both sides to 80 percent, for example 1000x800 to 800x640
                // to 640x512, so the size keeps falling as the pixel count shrinks.
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (w * 0.8F), (int) (h * 0.8F), false);
                outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                data = outputStream.toByteArray();
            }
        }
        // The preview is decoded from the compressed bytes, so the image shown and later uploaded
        // is the reduced one, not the original capture.
        showImage(BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    /**
     * A null bitmap, such as a failed decode, leaves the input area unchanged and no image
     * pending.
     */
    private void showImage(Bitmap bitmap) {
        if (bitmap != null) {
            this.bitmap = bitmap;
            progressBar.setVisibility(View.GONE);
            etMessage.setVisibility(View.GONE);
            rlImage.setVisibility(View.VISIBLE);
            ivImage.setImageBitmap(bitmap);
            // The text field is hidden while an image is pending, so the keyboard is dismissed as
            // well.
            hideKeyboardFrom(this, etMessage);
        }
    }

    private void sendImageLink(String link) {
        // An image message carries only the link; sendUserMessage replaces the text with an empty
        // string when a link is given.
        sendUserMessage(null,link);
    }

    private void onNameClick(View v) {
        if (accountResponse != null) {
            startActivity(new Intent(this, ProfileFragmentActivity.class).putExtra("account", accountResponse));
        }
    }

    private void onProfileImageClick(View v) {
        if (accountResponse != null) {
            startActivity(new Intent(this, ProfileFragmentActivity.class).putExtra("account", accountResponse));
        }
    }

    /**
     * Dispatches by comparing the chosen label with the same string resources that showOptionsMenu
     * filled in; a label matching none of them does nothing.
     */
    private void onOptionSelected(String value) {
        if (value.equals(getString(R.string.Delete_dialog))) {
            AnalyticsLogger.logSimpleEvent(this, "remove_dialog");
            // Archiving happens only after the user confirms; the dismiss callback does nothing.
            DialogUtils.showIconDialog(this, getResources().getString(R.string.sure_delete_dialog), b -> confirmDeleteDialog(b), b -> {}, DialogUtils.DialogIconPosition.START, R.drawable.ic_red_trash);
        } else if (value.equals(getString(R.string.Report_and_block))) {
            if (fromDialogs) {
                // Only offered when opened from dialogs. The dialog id is narrowed to int for the
                // report, and completing the report then blocks the account through blockAccount.
                DialogUtils.showReportDialogWithCallback(this, prefs.getAccount().getToken(), (int) dialogId, 2, b -> blockAccount(b));
            }
        } else if (value.equals(getString(R.string.Block_user))) {
            AnalyticsLogger.logSimpleEvent(this, "block_dialog");
            // On success the local account copies isBlockedByYou from the response, so the next
            // menu shows Unblock; adapter rows are rebound afterwards.
            getRequestManager().blockUser(prefs.getAccount().getToken(), accountResponse.getId(),
                    new LogListener<AccountResponse>(AccountResponse.class) {
                        @Override
                        public void error(VolleyError requestError, String message) {
                            NetworkErrorHandler.showNetworkError(MessagesActivity.this, requestError);
                        }

                        @Override
                        public void response(AccountResponse response) {
                            if (accountResponse != null && response != null)
                                accountResponse.setIsBlockedByYou(response.isBlockedByYou());
                            toast(getString(R.string.The_user_is_blocked));
                            adapter.notifyDataSetChanged();
                        }
                    });
        } else if (value.equals(getString(R.string.Unblock_user))) {
            AnalyticsLogger.logSimpleEvent(this, "unblock_dialog");
            // Mirror of the block branch; copying the flag back makes the next menu show Block
            // again.
            getRequestManager().unblockUser(prefs.getAccount().getToken(), accountResponse.getId(),
                    new LogListener<AccountResponse>(AccountResponse.class) {
                        @Override
                        public void error(VolleyError requestError, String message) {
                            NetworkErrorHandler.showNetworkError(MessagesActivity.this, requestError);
                        }

                        @Override
                        public void response(AccountResponse response) {
                            if (accountResponse != null && response != null)
                                accountResponse.setIsBlockedByYou(response.isBlockedByYou());
                            toast(getString(R.string.The_user_is_unblocked));
                            adapter.notifyDataSetChanged();
                        }
                    });
        }
    }

    /**
     * Same request and state update as the Block menu entry; it runs after a report, and its
     * Boolean argument is not read.
     */
    private void blockAccount(Boolean value) {
        AnalyticsLogger.logSimpleEvent(this, "block_dialog");
        getRequestManager().blockUser(prefs.getAccount().getToken(), accountResponse.getId(),
                new LogListener<AccountResponse>(AccountResponse.class) {
                    @Override
                    public void error(VolleyError requestError, String message) {
                        NetworkErrorHandler.showNetworkError(MessagesActivity.this, requestError);
                    }

                    @Override
                    public void response(AccountResponse response) {
                        if (accountResponse != null && response != null)
                            accountResponse.setIsBlockedByYou(response.isBlockedByYou());
                        toast(getString(R.string.The_user_is_blocked));
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    private void confirmDeleteDialog(Boolean value) {
        deleteDialog();
    }

    /**
     * Clearing the list and the end-of-paging flag before fetching offset 0 makes the next page
     * replace the list instead of appending to it.
     */
    private void reload() {
        adapter.clearList();
        noMoreMessages = false;
        getMessages(0);
    }

    /**
     * Adds messages pushed through the local broadcast to the open chat, provided they come from
     * the account on screen.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // account_id arrives as a string and is parsed to a long; broadcasts for any other
                // account, or before the account or adapter exist, are ignored.
                long accountId = Long.valueOf(intent.getStringExtra("account_id"));
                if (accountResponse != null && accountResponse.getId() == accountId && adapter != null) {
                    if (intent.getStringExtra("link") != null && !intent.getStringExtra("link").isEmpty()) {
                        AnalyticsLogger.logActivityEvent(MessagesActivity.this, "receive_message", "content_type", "media");
                    } else {
                        AnalyticsLogger.logActivityEvent(MessagesActivity.this, "receive_message", "content_type", "text");
                    }
                    // The new message is built from the text, link and createdAt extras and
                    // inserted at index 0, the bottom of the reversed list.
                    adapter.getList().add(0, new UserMessage(accountId, intent.getStringExtra("text"), intent.getStringExtra("link"), intent.getStringExtra("createdAt")));
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Calls archiveDialog for this dialog. It needs a known dialog id, a request manager and an
     * account; otherwise the spinner is shown and nothing is sent. On success it returns "archive"
     * true with the id and closes; on error it only hides the spinner.
     */
    public void deleteDialog() {
        if (dialogId >= 0) {
            showProgress();
            if (getRequestManager() != null && accountResponse != null) {
                getRequestManager().archiveDialog(prefs.getAccount().getToken(), dialogId, new LogListener<WrappedResponse>(WrappedResponse.class) {
                    @Override
                    public void error(VolleyError requestError, String message) {
                        hideProgress();
                    }

                    @Override
                    public void response(WrappedResponse response) {
                        setResult(RESULT_OK, new Intent().putExtra("archive", true).putExtra("id", dialogId));
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Loads one page of up to limit messages starting at offset and merges it into the adapter. It
     * also learns the dialog id and archive time from the response. Any answer, success or
     * failure, stops both the progress and the refresh indicator.
     */
    public void getMessages(int offset) {
        if (getRequestManager() != null) {
            getRequestManager().getMessages(prefs.getAccount().getToken(),
                    accountResponse.getId(), "", limit, offset, new LogListener<MessagesDialogResponse>(MessagesDialogResponse.class) {
                        @Override
                        public void error(VolleyError requestError, String message) {
                            adapter.notifyDataSetChanged();
                            hideProgress();
                            swipeRefresh.setRefreshing(false);
                            NetworkErrorHandler.showNetworkError(MessagesActivity.this, requestError);
                        }

                        @Override
                        public void response(MessagesDialogResponse response) {
                                if (response != null && response.getDialog() != null) {
                                    MessagesResponse dialog = response.getDialog();
                                    // The dialog stores one archive time per participant; the
                                    // current user's side is the one whose account id matches the
                                    // logged-in account.
                                    if (dialog.getAccount_1_id() == prefs.getAccount().getId())
                                        archive = dialog.getArchived_1_at();
                                    else archive = dialog.getArchived_2_at();
                                    // Stored here so deleteDialog works even when the screen was
                                    // opened from a profile with no dialog id.
                                    dialogId = dialog.getId();
                                    List<UserMessage> list = new ArrayList<>();
                                    if (dialog.getMessages() != null) {
                                        // only messages newer than this side's archive time are shown
                                        for (UserMessage userMessage : dialog.getMessages()) {
                                            if (archive != null) {
                                                if (PostFormatter.parseIsoDate(userMessage.getCreatedAt()) > PostFormatter.parseIsoDate(archive))
                                                    list.add(userMessage);
                                            } else list.add(userMessage);
                                        }
                                    }
                                    // Counts after filtering: with limit 20, a page that keeps 12
                                    // messages sets noMoreMessages, and paging stops.
                                    if (list.size() == 0 || list.size() < limit)
                                        noMoreMessages = true;
                                    // Offset 0 means a first load or a refresh, so the old list is
                                    // replaced, not extended.
                                    if (offset == 0)
                                        adapter.clearList();
                                    // Appends only when the page lines up with the list. With 40
                                    // messages loaded, a late answer for offset 20 finds size 40,
                                    // not 20, and is dropped instead of duplicating rows.
                                    if (adapter.getList().size() == offset) {
                                        adapter.getList().addAll(adapter.getList().size(), list);
                                        adapter.notifyDataSetChanged();
                                    }
                                    if (noMoreMessages)
                                        adapter.notifyDataSetChanged();
                                }
                                hideProgress();
                                swipeRefresh.setRefreshing(false);
                        }
                    });
        }
    }

    /**
     * Returns the input area to text mode and forgets both the bitmap and its bytes, so the next
     * send goes down the text path.
     */
    private void removeImage() {
        data = null;
        bitmap = null;
        ivImage.setImageDrawable(null);
        rlImage.setVisibility(View.GONE);
        etMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Sends text, or an image link when link is non-null. The text field is cleared right away for
     * a text send; nothing is sent when both the text and the link are empty.
     */
    public void sendUserMessage(String message, String link) {
        if (link != null) {
            message = "";
        } else {
            etMessage.setText("");
        }
        // Whitespace-only text was trimmed to empty by onSendClick, so it is dropped here.
        if ((message != null && !message.isEmpty()) || (link != null && !link.isEmpty())) {
            if (getRequestManager() != null && accountResponse != null) {
                getRequestManager().sendMessage(prefs.getAccount().getToken(), new UserMessage(link, accountResponse.getId(), message), new LogListener<MessagesResponse>(MessagesResponse.class) {
                    @Override
                    public void error(VolleyError requestError, String message) {
                        hideProgress();
                        progressBar.setVisibility(View.GONE);
                        // Known server error codes get their own toast; any other failure, such as
                        // having no connection, falls back to noInternet.
                        String code = LogListener.getErrorCode(requestError);
                        if ("blocked user".equals(code))
                            toast(getString(R.string.The_user_blocked_you));
                        else if ("hour_dialogs_limit_exceed".equals(code))
                            toast(getString(R.string.Messages_limit_exeeded));
                        else noInternet();
                    }

                    @Override
                    public void response(MessagesResponse response) {
                        progressBar.setVisibility(View.GONE);
                        removeImage();
                        // The first returned message is inserted as the newest row. A response
                        // without messages triggers a full reload, so the sent message still
                        // appears.
                        if (response != null && response.getMessages() != null) {
                            if (adapter != null && response.getMessages().size() > 0) {
                                adapter.getList().add(0, response.getMessages().get(0));
                                adapter.notifyDataSetChanged();
                            }
                        } else reload();
                    }
                });
            }
        }
    }

    /**
     * The focus is cleared first, then the soft keyboard for the view's window is hidden; a
     * missing InputMethodManager is skipped.
     */
    public void hideKeyboardFrom(Context context, View view) {
        view.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static class MessageViewHolder extends BindAdapter.BindViewHolder<UserMessage>{
        TextView message,imageDate,date,titleDate;
        ImageView image;
        LinearLayout container,imageContainer;
        TrailingViewLayout messageLayout;
        ProgressBar progressBar;
        View root;

        public MessageViewHolder(View v) {
            super(v);
            message = v.findViewById(R.id.chat_msg);
            image = v.findViewById(R.id.chat_image);
            progressBar = v.findViewById(R.id.progress_small);
            imageDate = v.findViewById(R.id.image_date);
            date = v.findViewById(R.id.date_view);
            container = v.findViewById(R.id.container);
            imageContainer = v.findViewById(R.id.image_layout);
            titleDate = v.findViewById(R.id.date);
            messageLayout = v.findViewById(R.id.msg_layout);
            root = v;
        }

        private void onMessageClick(UserMessage userMessage, ItemCallback callback,View v) {
            onClick(userMessage, -1,callback);
        }

        // makes every @nickname in the text a link to that user's profile
        private void setTags(BaseMediaActivity activity, AppPreferences prefs, TextView textView, String text, int color) {
            // start holds the index of the latest '@', or -1. For "hi @bob x" the '@' at 3 and the
            // space at 7 give the span [3,7), "@bob". A second '@' before a space moves start, so
            // "@a@b" links only "@b".
            int start = -1;
            SpannableString spannableString = new SpannableString(text);
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '@') {
                    start = i;
                }
                else if ((text.charAt(i) == ' ') || (i == (text.length() - 1) && start != -1)){
                    if (start != -1) {
                        // Moves the end past the last character so it falls inside the span. For
                        // "hi @bob", i becomes 7 and the span is [3,7); the loop then ends because
                        // i passes the length.
                        if (i == text.length() - 1)
                            i++;
                        CharSequence tag = text.subSequence(start, i);
                        spannableString.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View view) {
                                String value = tag.toString();
                                // Every '@' is removed before the lookup, so the bare nickname is
                                // sent to getAccountNickname.
                                value = value.replaceAll("@","");
                                // Looks up the account by nickname and opens its profile; a failed
                                // lookup is ignored and nothing opens.
                                activity.getRequestManager().getAccountNickname(value, prefs.getAccount().getToken(),
                                        new LogListener<AccountResponse>(AccountResponse.class) {
                                            @Override
                                            public void error(VolleyError requestError, String message) {

                                            }

                                            @Override
                                            public void response(AccountResponse response) {
                                                activity.startActivity(new Intent(activity, ProfileFragmentActivity.class).putExtra("account", response));
                                            }
                                        });
                            }
                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                ds.setColor(color);
                                ds.setUnderlineText(false);
                            }

                        }, start, i , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Resetting start means a second space does not create an empty or
                        // repeated span.
                        start = -1;
                    }
                }
            }
            textView.setText(spannableString);
            // Link taps are logged with their URL; other link handling is left to
            // LinkClickMovementMethod.
            textView.setMovementMethod(new LinkClickMovementMethod() {
                @Override
                public void onLinkClick(String url) {
                    AnalyticsLogger.logEvent(context, "follow_link", "source", "message", "url", url);
                }
            });
        }

        @Override
        public void bind(UserMessage data, int position, ItemCallback callback, BindAdapter adapter) {
            // Reads prefs and the activity stored in the adapter by MessagesActivity; bind needs
            // both, for the account id and for requests.
            AppPreferences prefs = adapter.getData(AppPreferences.class);
            BaseMediaActivity activity = adapter.getData(BaseMediaActivity.class);
            // The list is newest-first, so position + 1 is the next older message. A day header
            // appears on the oldest loaded message and on any message whose day differs from that
            // neighbour.
            if (position == adapter.getList().size() - 1) {
                titleDate.setText(PostFormatter.formatDayMonth(context, PostFormatter.parseIsoDate(data.getCreatedAt())));
                titleDate.setVisibility(View.VISIBLE);
            } else if (position < adapter.getList().size() - 1) {
                UserMessage msgTmp = (UserMessage)adapter.getList().get(position + 1);
                if (PostFormatter.isDifferentDay(context, PostFormatter.parseIsoDate(data.getCreatedAt()), PostFormatter.parseIsoDate(msgTmp.getCreatedAt()))) {
                    titleDate.setText(PostFormatter.formatDayMonth(context, PostFormatter.parseIsoDate(data.getCreatedAt())));
                    titleDate.setVisibility(View.VISIBLE);
                } else {
                    titleDate.setVisibility(View.GONE);
                }
            }
            // Binding the oldest loaded row reports a null item, which MessagesActivity takes as
            // the request for the next page.
            if (position == adapter.getList().size() - 1) {
                if (callback != null)
                    callback.onItemSelected(null,position);
            }
            // Tag color used when no account is stored; the branches below replace it by
            // direction.
            int color = ContextCompat.getColor(activity, R.color.message_out_text);
            if (prefs.getAccount() != null) {
                // Messages whose account_id equals the logged-in account are outgoing: aligned to
                // the end, with a 40 dp start margin and white text and tags.
                if (prefs.getAccount().getId() == (data.getAccount_id())) {
                    container.setGravity(Gravity.END);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageContainer.getLayoutParams();
                    params.setMargins((int) DisplayUtils.dpToPxWithContext(40.0F, context), 0,0,0);
                    imageContainer.setLayoutParams(params);
                    imageContainer.setBackgroundResource(R.drawable.btn_rounded_message_24);
                    messageLayout.setBackgroundResource(R.drawable.btn_rounded_message_24);
                    imageDate.setTextColor(ContextCompat.getColor(activity, R.color.light_gray_inform));
                    date.setTextColor(ContextCompat.getColor(activity, R.color.light_gray_inform));
                    message.setTextColor(ContextCompat.getColor(activity, R.color.white));
                    color = ContextCompat.getColor(activity, R.color.white);
                } else {
                    // Incoming messages are aligned to the start with a 40 dp end margin, and use
                    // gray dates and tags.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageContainer.getLayoutParams();
                    params.setMargins(0,0,(int) DisplayUtils.dpToPxWithContext(40.0F, context),0);
                    imageContainer.setLayoutParams(params);
                    container.setGravity(Gravity.START);
                    imageContainer.setBackgroundResource(R.drawable.btn_rounded_light_gray_stroke_thin_24);
                    messageLayout.setBackgroundResource(R.drawable.btn_rounded_light_gray_stroke_thin_24);
                    imageDate.setTextColor(ContextCompat.getColor(activity, R.color.full_gray));
                    date.setTextColor(ContextCompat.getColor(activity, R.color.full_gray));
                    message.setTextColor(ContextCompat.getColor(activity, R.color.message_in_text));
                    color = ContextCompat.getColor(activity, R.color.full_gray);
                }
            }
            // Holders are recycled, so each branch sets the visibility of both the text and the
            // image views instead of relying on the previous row's state.
            if (data.getText() != null) {
                imageContainer.setVisibility(View.GONE);
                messageLayout.setVisibility(View.VISIBLE);
                setTags(activity, prefs, message, data.getText(), color);
                image.setVisibility(View.GONE);
                message.setVisibility(View.VISIBLE);
                message.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        PostFormatter.copyToClipboard(context, data.getText());
                        // Returning false leaves the long press unconsumed after the text is
                        // copied.
                        return false;
                    }
                });
            }
            // Checked after the text branch, so a message with both text and a non-empty link
            // shows only the image.
            if (data.getLink() != null && !data.getLink().isEmpty()) {
                imageContainer.setVisibility(View.VISIBLE);
                messageLayout.setVisibility(View.GONE);
                message.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                ImageLoader.withContext(context).load(data.getLink()).into(image);
                image.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        progressBar.setVisibility(View.VISIBLE);
                        // A long press downloads the full bitmap and saves it to Pictures. The
                        // spinner is hidden when the load is ready, cleared or failed.
                        ImageLoader.withContext(context).asBitmap().load(data.getLink()).into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                // The file callback is routed through saveOnUiThread, because
                                // onImageSaved shows a toast and changes views.
                                StorageUtils.saveToPictures(resource, file -> saveOnUiThread(activity, file));
                                progressBar.setVisibility(View.GONE);
                            }
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                progressBar.setVisibility(View.GONE);
                            }
                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        return false;
                    }
                });
            }
            if (data.getCreatedAt() != null) {
                // Both time labels are filled because only one of the text or image layouts is
                // visible per row.
                date.setText(PostFormatter.formatTime(context, PostFormatter.parseIsoDate(data.getCreatedAt())));
                imageDate.setText(PostFormatter.formatTime(context, PostFormatter.parseIsoDate(data.getCreatedAt())));
            }
            root.setOnClickListener(v -> onMessageClick(data,callback,v));
        }

        private void saveOnUiThread(BaseMediaActivity activity, File file) {
            // Posts the saved-file handling onto the activity's UI thread.
            activity.runOnUiThread(() -> onImageSaved(activity,file));
        }

        private void onImageSaved(BaseMediaActivity activity, File file) {
            AnalyticsLogger.logSimpleEvent(activity, "private_message_image_saved");
            Toast.makeText(context, context.getResources().getString(R.string.Image_saved), Toast.LENGTH_LONG).show();
            // Before KitKat the gallery is refreshed with a media-mounted broadcast for the file;
            // later versions ask the media scanner to scan that one file.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                context.sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                Uri.fromFile(file)));
            else {
                Intent mediaScanIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                context.sendBroadcast(mediaScanIntent);
            }
            // The spinner is hidden when MediaScanner reports completion, or after 2000 ms,
            // whichever comes first.
            new MediaScanner(context, file, imagePath -> onScanComplete(imagePath));
            new Handler().postDelayed(() -> hideLoading(), 2000);
        }

        private void onScanComplete(String s) {
            progressBar.setVisibility(View.GONE);
        }

        private void hideLoading() {
            progressBar.setVisibility(View.GONE);
        }
    }
}
