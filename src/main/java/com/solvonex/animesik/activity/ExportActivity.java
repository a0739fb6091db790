/*
 * Screen for composing a post or, when type is not 0, a comment on postId. The user attaches an
 * image, GIF, video or link preview, writes a caption, chooses up to 10 tags and a post language,
 * then uploads and publishes or shares. The attachment lives in one group of fields (imagePath,
 * bitmap, pendingFile with isVideo, thumbnailUrl), and each new source is stored only after those
 * fields are cleared. submit and shareTo both check these fields in a fixed order: submit uploads
 * the first one set and passes the returned URL to publish, while shareTo hands it to ShareHelper.
 * Caption edits drive link and video-thumbnail previews, and tag edits drive server suggestions
 * and chips.
 */
package com.solvonex.animesik.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.chip.Chip;
import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.AutoSuggestAdapter;
import com.solvonex.animesik.api.LogErrorListener;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.LogResponseListener;
import com.solvonex.animesik.api.request.PostRequest;
import com.solvonex.animesik.api.response.Comment;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.api.response.PostTag;
import com.solvonex.animesik.data.LoginData;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.DialogUtils;
import com.solvonex.animesik.util.DialogUtils.DialogIconPosition;
import com.solvonex.animesik.util.KeyboardUtils;
import com.solvonex.animesik.util.NetworkErrorHandler;
import com.solvonex.animesik.util.PostFormatter;
import com.solvonex.animesik.util.ResponseCallback;
import com.solvonex.animesik.util.ShareHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportActivity extends BaseMediaActivity {

    /**
     * In-memory image to upload or share. submit and shareTo check it only after imagePath, so it
     * has an effect only while imagePath is null.
     */
    Bitmap bitmap;

    /**
     * Selected GIF or video file. isVideo tells which it is, and that choice sets both the upload
     * folder and the request field in publish.
     */
    File pendingFile;

    ImageView previewImage;

    private FrameLayout fullscreenButton;

    private View shareLayout;

    private View tagsLayout;

    private View contentContainer;

    private TextView languageLabel;

    /**
     * The caption becomes the post description or comment text; tagsInput feeds the tag chips and
     * the suggestion dropdown.
     */
    private AutoCompleteTextView captionInput, tagsInput;

    /**
     * Paths of two renderings of a saved meme, taken from the intent. When both are non-empty, the
     * subscription state picks which one becomes imagePath, and onBackPressed returns to the saved
     * list.
     */
    private String originalImage, markImage;

    /**
     * 0 publishes a post and any other value posts a comment on postId; type 1 also hides the tag
     * and share controls.
     */
    private int type;

    /**
     * Text on the image, read from the intent or from an activity result and sent with
     * setTextOnImage.
     */
    private String words;

    private View shareButton;

    private PlayerView playerView;
    private SimpleExoPlayer player;

    private DataSource.Factory mediaSourceFactory;

    /**
     * Set only by selectedFile for non-GIF files; it decides between the video and image link in
     * publish and the videos/ or gifs/ folder in submit.
     */
    private boolean isVideo = false;

    /**
     * Makes the exit handlers open SavedMemeActivity before finishing. resetPreview clears it, so
     * replacing or removing the image turns an exit into a plain close.
     */
    private boolean fromSavedMemes = false;
    /**
     * Chooses the editor or gallery content_type in the share and post-success analytics events.
     */
    private boolean isEditor = false;
    /**
     * Passed to selectImage; false once content arrived through the intent.
     */
    private boolean isNewExport = true;

    /**
     * Preview URL of a caption link or video thumbnail, set only after its image has loaded. When
     * nothing else is attached, submit publishes it directly.
     */
    String thumbnailUrl;
    private String imagePath;

    /**
     * tags are the chosen tags, which both add paths cap at 10; suggestedTags holds the latest
     * server suggestions shown in tagsInput's dropdown.
     */
    private ArrayList<PostTag> tags, suggestedTags;
    private AutoSuggestAdapter suggestionAdapter;
    private FlexboxLayout tagsFlexLayout;

    ImageView removeButton;
    private ImageView uploadIcon;

    private String replyTo;

    /**
     * Length of tagsInput before the current edit, so onTextChanged can tell whether the text
     * grew.
     */
    private int previousLength;

    /**
     * Autocomplete candidates for the caption, built from a HashSet extra.
     */
    private ArrayList<String> nicknames;

    /**
     * Target of the comment when type is not 0.
     */
    private int postId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);

        // Every extra is optional: type and post_id default to 0, and the string extras may be
        // null.
        type = getIntent().getIntExtra("type", 0);
        imagePath = getIntent().getStringExtra("image");
        originalImage = getIntent().getStringExtra("original");
        markImage = getIntent().getStringExtra("mark");
        replyTo = getIntent().getStringExtra("post_reply");
        if (getIntent().getSerializableExtra("post_nicknames") != null) {
            // The extra is cast to HashSet, so the sender must pass a HashSet; it is copied into a
            // list because ArrayAdapter takes a List.
            nicknames = new ArrayList<>((HashSet<String>) getIntent().getSerializableExtra("post_nicknames"));
        }
        postId = getIntent().getIntExtra("post_id", 0);

        shareLayout = findViewById(R.id.ll_share);
        tagsLayout = findViewById(R.id.ll_tags);
        tagsFlexLayout = findViewById(R.id.flex_layout);
        contentContainer = findViewById(R.id.container);

        languageLabel = findViewById(R.id.export_language);

        captionInput = findViewById(R.id.tv_caption);
        tagsInput = findViewById(R.id.tv_tags);

        TextView postText = findViewById(R.id.tv_post);
        shareButton = findViewById(R.id.tv_share);

        uploadIcon = findViewById(R.id.iv_export);
        previewImage = findViewById(R.id.iv_export_image);
        removeButton = findViewById(R.id.iv_remove);

        // Buttons
        ImageView backArrow = findViewById(R.id.export_back);
        ImageView facebook = findViewById(R.id.iv_facebook);
        ImageView snapchat = findViewById(R.id.iv_snap);
        ImageView whatsapp = findViewById(R.id.iv_whats);

        ImageView more = findViewById(R.id.iv_more);

        facebook.setOnClickListener(this::onShareFacebookClick);
        snapchat.setOnClickListener(this::onShareSnapchatClick);
        whatsapp.setOnClickListener(this::onShareWhatsappClick);
        more.setOnClickListener(this::onShareMoreClick);

        contentContainer.setOnClickListener(this::onImageContainerClick);

        removeButton.setOnClickListener(this::onRemoveImageClick);

        // Shows the upper-cased variant when the display variant is non-empty, otherwise the
        // upper-cased prefs.getPostLocaleTag() value. The same rule is applied when the language picker returns.
        languageLabel.setText(prefs.getPostLocale().getDisplayVariant().isEmpty() ? prefs.getPostLocaleTag().toUpperCase() :
                prefs.getPostLocale().getVariant().toUpperCase());
        languageLabel.setOnClickListener(this::onLanguageClick);

        // Type 1 has no tags, so the whole tag row is hidden.
        if (type == 1) {
            tagsLayout.setVisibility(View.GONE);
        }

        playerView = findViewById(R.id.video_view);
        // The player is created for every export and released in onDestroy; selectedFile prepares
        // it only when a video is chosen.
        player = new SimpleExoPlayer.Builder(this).build();
        if (playerView != null) {
            playerView.setPlayer(player);

            fullscreenButton = playerView.findViewById(R.id.exo_fullscreen_button);
            // The player view's own fullscreen control is hidden on this screen.
            fullscreenButton.setVisibility(View.GONE);
        }

        // Data source factory reused by selectedFile to build a progressive source for each chosen
        // video.
        mediaSourceFactory =
                new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)));

        captionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Link previews apply only while no image path is attached, so a caption typed
                // over a saved or drawn image stays plain text.
                if (imagePath == null || imagePath.isEmpty()) {
                    // A video link takes precedence over the generic link preview;
                    // getYoutubeThumbnail returns null when there is none.
                    String thumbnail = getYoutubeThumbnail(s.toString());

                    if (thumbnail != null) {
                        previewImage.setVisibility(View.VISIBLE);
                        // Cleared before the load, so a thumbnail that is still loading or fails
                        // is never published. It is set again only in onResourceReady.
                        thumbnailUrl = null;
                        ImageLoader.withContext(ExportActivity.this)
                                .load(thumbnail)
                                .error(R.color.transparent)
                                .applyStubOptions()
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<android.graphics.drawable.Drawable> target, boolean isFirstResource) {
                                        // A failed thumbnail returns the container to the empty
                                        // upload placeholder and clears every attachment.
                                        resetPreview(false, false, true, false);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {

                                        // The thumbnail replaces every other attachment. The
                                        // fields are cleared by hand because resetPreview would
                                        // also null thumbnailUrl and the drawable that has just
                                        // loaded.
                                        thumbnailUrl = thumbnail;
                                        pendingFile = null;
                                        isVideo = false;
                                        originalImage = null;
                                        markImage = null;
                                        imagePath = null;
                                        bitmap = null;

                                        if (playerView != null) {
                                            playerView.setVisibility(View.GONE);
                                        }

                                        if (player != null) {
                                            player.stop();
                                        }

                                        contentContainer.setBackground(null);
                                        removeButton.setVisibility(View.VISIBLE);

                                        return false;
                                    }
                                })
                                .into(previewImage);
                    } else {
                        // A caption left with no link drops the preview of the link it had.
                        if (thumbnailUrl != null && PostFormatter.extractLinks(s.toString()).isEmpty())
                            resetPreview(false, false, true, false);
                        // Runs on every keystroke without a video link; loadLinkPreview only
                        // starts a load when the first extracted link is a valid URL.
                        loadLinkPreview(s.toString());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if (nicknames != null && nicknames.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    R.layout.item_text,
                    nicknames);
            // A threshold of 1 offers nicknames after a single typed character.
            captionInput.setThreshold(1);
            captionInput.setAdapter(adapter);
        }

        if (replyTo != null && !replyTo.isEmpty()) {
            // This setText fires the caption watcher once, with the reply prefix as text.
            captionInput.setText(String.format("@%s", replyTo));
        }

        tagsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Recorded before each edit so onTextChanged can compare lengths.
                previousLength = charSequence.length();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence != null) {
                    String s = charSequence.toString().toLowerCase().trim();

                    // A tag is committed when the text grew and now ends in a space. For example,
                    // typing "Cats " after "Cats" gives previousLength 4 and length 5 ending in '
                    // ', so "cats" (lower-cased, trimmed) is added if fewer than 10 tags exist and
                    // "cats" is not already chosen.
                    if (previousLength < charSequence.length() && charSequence.charAt(charSequence.length() - 1) == ' ') {
                        // Blank input, such as a lone space, and an eleventh tag are both rejected
                        // here.
                        boolean isNew = !s.isEmpty() && tags.size() < 10;
                        // A phrase already chosen is not added again, as on the suggestion path.
                        for (PostTag postTag : tags)
                            if (postTag.getTagPhrase().equals(s)) isNew = false;
                        if (isNew) {
                            PostTag postTag = new PostTag();
                            postTag.setTagPhrase(s);
                            addTagChip(postTag, tagsFlexLayout);
                        }
                        updateTagInputVisibility();
                        // Clearing the field re-enters this watcher with shorter text, which takes
                        // the suggestion branch with an empty query.
                        tagsInput.setText("");
                    } else {
                        // Every other edit, including deletions, asks the server for tags matching
                        // the lower-cased, trimmed text.
                        getRequestManager().getTags(s, new LogResponseListener() {
                            @Override
                            public void response(String json) {
                                PostTag[] postTags = new com.google.gson.Gson().fromJson(json, PostTag[].class);
                                final ArrayList<PostTag> temp = new ArrayList<>(Arrays.asList(postTags));
                                // Each response replaces the previous suggestions entirely.
                                suggestedTags.clear();
                                suggestedTags.addAll(temp);

                                boolean noTag = true;

                                for (PostTag postTag : suggestedTags) {
                                    if (postTag.getTagPhrase().toLowerCase().equals(s)) {
                                        noTag = false;
                                        break;
                                    }
                                }

                                // When no suggestion matches the typed text exactly (ignoring
                                // case), the text itself is put first with id -1 so it can be
                                // picked as a new tag. For example, typing "cat" with suggestions
                                // "cats" and "catgirl" gives "cat" (id -1), "cats", "catgirl".
                                if (noTag) {
                                    PostTag postTag = new PostTag();
                                    postTag.setTagPhrase(s);
                                    postTag.setId(-1L);
                                    suggestedTags.add(0, postTag);
                                }

                                suggestionAdapter.setData(suggestedTags);
                                suggestionAdapter.notifyDataSetChanged();
                            }
                        }, new LogErrorListener() {
                            // A failed request leaves the previous suggestions in place.
                            @Override
                            protected void onResponse(VolleyError error) {

                            }
                        });
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The tag watcher and onTagSuggestionClick read these lists and suggestionAdapter. Nothing
        // earlier in onCreate edits tagsInput, so they exist before its first keystroke.
        suggestedTags = new ArrayList<>();
        tags = new ArrayList<>();

        suggestionAdapter = new AutoSuggestAdapter(this,
                R.layout.item_text);
        tagsInput.setThreshold(0);
        tagsInput.setAdapter(suggestionAdapter);

        // Picking a dropdown row adds that suggestion as a chip.
        tagsInput.setOnItemClickListener(this::onTagSuggestionClick);

        postText.setOnClickListener(this::onPostClick);

        if (type == 1) {
            // Type 1 hides both the share button and the row of share targets.
            shareButton.setVisibility(View.GONE);
            shareLayout.setVisibility(View.GONE);
        }

        // Edited meme from the saved list, where both renderings exist. prefs.hasActiveSubscription() selects which
        // path is shown, shared and uploaded.
        if (originalImage != null && !originalImage.isEmpty() && markImage != null && !markImage.isEmpty()) {
            fromSavedMemes = true;
            isEditor = true;
            removeButton.setVisibility(View.VISIBLE);
            backArrow.setImageResource(R.drawable.ic_export_close);
            // Content arrived with the intent, so selectImage is told that this is not a new
            // export.
            isNewExport = false;

            previewImage.setVisibility(View.VISIBLE);

            words = getIntent().getStringExtra("words");

            if (prefs.hasActiveSubscription()) {
                // Only the chosen rendering is loaded, shown, uploaded and shared; the other path
                // stays in its field.
                imagePath = originalImage;
            } else {
                imagePath = markImage;
            }

            // Unlike the single-path branch, the loaded bitmap is not kept, so imagePath alone is
            // uploaded or shared.
            ImageLoader.withContext(this).asBitmap()
                    .load(PostFormatter.toUrlString(imagePath))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            // The grey upload background is removed only once the image has
                            // actually loaded.
                            contentContainer.setBackground(null);
                            removeButton.setVisibility(View.VISIBLE);
                            return false;
                        }
                    }).into(previewImage);

            // Closing this paired-rendering screen opens the saved list again.
            backArrow.setOnClickListener(this::onCloseExportClick);
        } else if (imagePath != null) {
            fromSavedMemes = true;
            isEditor = true;

            backArrow.setOnClickListener(this::onExitToSavedClick);

            removeButton.setVisibility(View.VISIBLE);
            backArrow.setImageResource(R.drawable.ic_export_close);
            isNewExport = false;

            previewImage.setVisibility(View.VISIBLE);

            words = getIntent().getStringExtra("words");

            ImageLoader.withContext(this).asBitmap()
                    .load(PostFormatter.toUrlString(imagePath))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {

                            // Storing the bitmap does not change submit or shareTo while imagePath
                            // is set, because both check imagePath first.
                            bitmap = resource;
                            contentContainer.setBackground(null);
                            removeButton.setVisibility(View.VISIBLE);
                            return false;
                        }
                    }).into(previewImage);
        } else {
            // Without preloaded content, back simply finishes unless a later result set
            // fromSavedMemes.
            backArrow.setOnClickListener(this::onExitClick);
        }

        // Progress overlays shown by submit and publish are drawn inside content_frame.
        setupProgress(findViewById(R.id.content_frame));
    }

    private void onExitClick(View view) {
        // fromSavedMemes may have been set after onCreate by an image result, or cleared by
        // resetPreview.
        if (fromSavedMemes) {
            startActivity(new Intent(this, SavedMemeActivity.class));
        }
        finish();
    }

    private void onShareWhatsappClick(View view) {
        AnalyticsLogger.logSimpleEvent(this, "share_whatsapp_click");
        shareTo("com.whatsapp");
    }

    private void onShareMoreClick(View view) {
        // The share event is tagged editor or gallery depending on where the attachment came from.
        if (isEditor) {
            AnalyticsLogger.logActivityEvent(this, "share_social_click", "content_type", "editor");
        } else {
            AnalyticsLogger.logActivityEvent(this, "share_social_click", "content_type", "gallery");
        }
        // A null package means the general share path with no target app.
        shareTo(null);
    }

    private void onExitToSavedClick(View v) {
        if (fromSavedMemes) {
            startActivity(new Intent(this, SavedMemeActivity.class));
        }
        finish();
    }

    private void onShareSnapchatClick(View view) {
        AnalyticsLogger.logSimpleEvent(this, "share_snapchat_click");
        shareTo("com.snapchat.android");
    }

    private void onShareFacebookClick(View view) {
        AnalyticsLogger.logSimpleEvent(this, "share_facebook_click");
        shareTo("com.facebook.katana");
    }

    private void onRemoveImageClick(View v) {
        AnalyticsLogger.logSimpleEvent(this, "export_image_remove_click");
        clearImage();
    }

    private void onImageContainerClick(View view) {
        // A second tap within the guarded interval is ignored, so the picker cannot open twice.
        if (restrictDoubleTap()) {
            return;
        }

        // Comments (type 1) call the selectImage overload with one more flag set to true.
        if (type != 1) {
            selectImage(false, prefs.getAccount().getRank(), true, isNewExport);
        } else {
            selectImage(false, prefs.getAccount().getRank(), true, true, isNewExport);
        }
    }

    private void clearImage() {
        // Cancels any Glide load on the preview, clears every attachment and shows the upload
        // placeholder again.
        resetPreview(true, false, true, false);
    }

    private void onCloseExportClick(View view) {
        if (fromSavedMemes) {
            startActivity(new Intent(this, SavedMemeActivity.class));
        }
        finish();
    }

    /**
     * Uploads whichever attachment is set, in the order imagePath, bitmap, pendingFile, then
     * publishes the returned URL. With none set it publishes thumbnailUrl directly, which may be
     * null.
     */
    private void submit() {
        // The export's type, reply target, nicknames and post id are packed into LoginData for
        // checkSignedIn.
        LoginData data = new LoginData();
        data.typeExport = type;
        data.replyExport = replyTo;
        if (nicknames != null) {
            data.nicknamesExport = new HashSet<>(nicknames);
        }
        data.postIdExport = postId;

        // Nothing past this point runs unless checkSignedIn returns true.
        if (checkSignedIn(prefs, 4334, data)) {

            // A muteUntil time in the future shows the muted dialog and stops before any upload or
            // progress overlay.
            if (prefs.getAccount().getMuteUntil() != null && PostFormatter.parseIsoDate(prefs.getAccount().getMuteUntil()) > System.currentTimeMillis()) {
                DialogUtils.showMutedDialog(this, new ResponseCallback<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {

                    }
                }, false);
                return;
            }

            showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);

            if (imagePath != null) {
                // Upload folders: images go to made-by-users/, videos to videos/ and GIFs to
                // gifs/. Each upload callback passes its URL to publishUrl.
                uploadImage(imagePath, "made-by-users/", url -> publishUrl(url));
            } else if (bitmap != null) {
                showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);
                uploadImage(bitmap, "made-by-users/", url -> publishUrl(url));
            } else if (pendingFile != null) {
                if (isVideo) {
                    uploadFile(pendingFile, "videos/", url -> publishUrl(url));
                } else {
                    uploadFile(pendingFile, "gifs/", url -> publishUrl(url));
                }
            } else {
                // A link preview or text only; publish refuses a null or empty URL for a post but
                // accepts it for a comment that has caption text.
                publishUrl(thumbnailUrl);
            }
        }
    }

    private void onPostClick(View view) {
        submit();
    }

    /**
     * Adds the tapped suggestion unless 10 tags are already chosen or its phrase exactly matches a
     * chosen one; the input is cleared in every case.
     */
    private void onTagSuggestionClick(AdapterView<?> parent, View view, int position, long id) {
        if (suggestedTags.size() > 0) {
            if (tags.size() < 10) {
                PostTag tag = suggestedTags.get(position);

                for (PostTag postTag : tags) {
                    if (postTag.getTagPhrase().equals(tag.getTagPhrase())) {
                        tagsInput.setText("");
                        // A duplicate returns early; the tag count has not changed, so the input's
                        // visibility does not need updating.
                        return;
                    }
                }

                // This may be the id -1 entry built from the typed text, which becomes a new tag.
                addTagChip(suggestedTags.get(position), tagsFlexLayout);
            }
        }
        updateTagInputVisibility();
        tagsInput.setText("");
    }

    private void onLanguageClick(View view) {
        if (!restrictDoubleTap()) {
            openLanguagePicker();
        }
    }

    @Override
    public void capturedBitmap(Bitmap bmp) {
        // resetPreview nulls bitmap, so it must run before the new bitmap is stored;
        // showPlaceholder false switches the container to preview mode.
        resetPreview(true, false, false, false);
        bitmap = bmp;
        // The bitmap is held only in memory, so Glide is told not to cache it on disk.
        ImageLoader.withView(previewImage).loadBitmap(bitmap).applyStubOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE).into(previewImage);
        AnalyticsLogger.logSimpleEvent(this, "write_post_add_from_gallery");
    }

    @Override
    public void selectedFile(File file) {
        // A file that does not exist is ignored and the current attachment stays.
        if (file.exists()) {
            // Extension from the last dot, including the dot. For example, "/x/clip.mp4" gives
            // ".mp4".
            String extension = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));

            // Any extension that contains "gif" is shown as an image; every other extension is
            // treated as a video.
            if (extension.contains("gif")) {
                resetPreview(true, false, false, false);
                pendingFile = file;
                ImageLoader.withView(previewImage).loadFile(file)
                        .applyStubOptions()
                        .fitCenter().into(previewImage);
            } else {
                // initializeVideo true shows the player and hides the image preview.
                resetPreview(true, false, false, true);
                pendingFile = file;
                // Set after resetPreview, which resets isVideo to false.
                isVideo = true;

                ProgressiveMediaSource videoSource =
                        new ProgressiveMediaSource.Factory(
                                mediaSourceFactory)
                                .createMediaSource(Uri.fromFile(file));

                // The source is only prepared here; this method does not start playback.
                player.prepare(videoSource);
            }
        }
    }

    // Clears the selected content and switches between placeholder, image preview and video player
    final void resetPreview(boolean animation, boolean retainContainerView,
                                  boolean showPlaceholder, boolean initializeVideo) {
        // Every attachment field and both saved-meme flags are cleared, so callers store a new
        // source only after this call.
        thumbnailUrl = null;

        bitmap = null;
        imagePath = null;
        originalImage = null;
        markImage = null;
        pendingFile = null;
        isVideo = false;
        fromSavedMemes = false;
        isEditor = false;

        if (animation) {
            // With animation true, any pending or finished Glide request on the preview is
            // cancelled before the drawable is cleared.
            Glide.with(this).clear(previewImage);
        }
        previewImage.setImageDrawable(null);
        if (player != null) {
            // Any playing video stops whatever mode comes next.
            player.stop();
        }
        if (playerView != null) {
            // Without a player view the visibility of both views is left to the placeholder step
            // below.
            if (!initializeVideo) {
                playerView.setVisibility(View.GONE);
                previewImage.setVisibility(View.VISIBLE);
            } else {
                playerView.setVisibility(View.VISIBLE);
                previewImage.setVisibility(View.GONE);
            }
        }
        if (showPlaceholder) {
            uploadIcon.setVisibility(View.VISIBLE);
            // The placeholder wins over initializeVideo for previewImage, which is hidden again
            // here.
            previewImage.setVisibility(View.GONE);
            contentContainer.setBackgroundResource(R.drawable.btn_rounded_gray_upload);
            removeButton.setVisibility(View.GONE);
        } else {
            uploadIcon.setVisibility(View.GONE);
            previewImage.setVisibility(View.VISIBLE);
            contentContainer.setBackground(null);
            removeButton.setVisibility(View.VISIBLE);
        }
    }

    private void publishUrl(String url) {
        // Plain publish from submit: not a share, and the cost of -1 turns off the cost analytics
        // below.
        publishUrlImage(url, false);
    }

    private void publishUrlImage(String url, boolean isShare) {
        publish(url, isShare, -1);
    }

    /**
     * Type 0 creates a post and needs a non-empty URL; any other type comments on postId and needs
     * a URL or non-blank caption. On success the result is RESULT_OK and the screen finishes; on
     * failure progress is hidden and a message is shown.
     */
    private void publish(String url, final boolean isShare, final int postCost) {
        if (type == 0) {
            if (url != null && !url.isEmpty()) {
                showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);
                PostRequest request = new PostRequest();

                Log.d("sss", "url "+url);

                // Video uploads fill the video link and everything else the image link, so isVideo
                // must still match the uploaded file.
                if (isVideo) {
                    request.setVideoLink(url);
                } else {
                    request.setImageLink(url);
                }

                request.setTextOnImage(words);
                // The description is sent untrimmed, while comment text below is trimmed.
                request.setDescription(captionInput.getText().toString());
                // The post language is the one last chosen in the language picker, or the stored
                // default.
                request.setLanguage(prefs.getPostLocaleTag());

                final ArrayList<String> tagPhrases = new ArrayList<>();
                // Only tag phrases are sent, so server ids and the -1 ids of new tags are dropped.
                for (PostTag postTag : tags) {
                    tagPhrases.add(postTag.getTagPhrase());
                }
                request.setTags(tagPhrases);

                getRequestManager().createPost(prefs.getAccount().getToken(), request, isShare, new LogListener<String>(String.class) {
                    @Override
                    public void error(VolleyError err, String code) {
                        hideProgress();
                        // The error code selects the dialog: the hourly limit dialog, the coin
                        // message, or the generic network error.
                        switch (code) {
                            case "hourly_posting_limit":
                                getErrorInt(err, "need");
                                AnalyticsLogger.logSimpleEvent(ExportActivity.this, "show_dialog_limit_exceeded_dialog");

                                DialogUtils.showIconButtonDialog(ExportActivity.this, getString(R.string.post_limit),
                                        getString(R.string.OK), new ResponseCallback<Boolean>() {
                                    @Override
                                    public void onResponse(Boolean response) {

                                    }
                                }, null, DialogIconPosition.TOP, R.drawable.image_post_limit);
                                break;
                            case "not_enough_memecoins":
                                // publishUrlImage always passes -1, so on this path the coin
                                // analytics event is skipped and only the toast is shown.
                                if (postCost > -1) {
                                    AnalyticsLogger.logActivityEvent(ExportActivity.this, "Not_enough_coins_to_post",
                                            "coins", String.valueOf(prefs.getCash()),
                                            "post_cost", String.valueOf(postCost));
                                }
                                toast(getString(R.string.not_enough_memecoins));
                                break;
                            default:
                                NetworkErrorHandler.showNetworkError(ExportActivity.this, err);
                        }
                    }

                    @Override
                    public void response(String response) {
                        if (isEditor) {
                            AnalyticsLogger.logActivityEvent(ExportActivity.this, "POST_ON_THE_WALL_SUCCESS", "content_type", "editor");
                        } else {
                            AnalyticsLogger.logActivityEvent(ExportActivity.this, "POST_ON_THE_WALL_SUCCESS", "content_type", "gallery");
                        }

                        // RESULT_OK tells the caller that a post was created.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            } else {
                hideProgress();
                toast(getString(R.string.The_canvas_is_empty));
            }
        } else {
            // A null URL is allowed when the trimmed caption has text; an empty-string URL also
            // passes this check.
            if (url != null || !captionInput.getText().toString().trim().isEmpty()) {
                showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);
                Comment comment = new Comment(captionInput.getText().toString().trim());

                comment.setImageLink(url);
                getRequestManager().comment(prefs.getAccount().getToken(), comment, postId, new LogListener<Post>(Post.class) {
                    @Override
                    public void error(VolleyError err, String code) {
                        hideProgress();
                        // A blocked-user error gets its own message; every other failure shows the
                        // no-internet message.
                        if ("blocked user".equals(getErrorCode(err))) {
                            toast(getString(R.string.The_user_blocked_you));
                        } else {
                            noInternet();
                        }
                    }

                    @Override
                    public void response(Post response) {
                        AnalyticsLogger.logActivityEvent(ExportActivity.this, "write_comment_click",
                                "tab_name", prefs.getSelectedTab(), "post_id", String.valueOf(postId), "account_id", String.valueOf(prefs.getAccount().getId()));
                        // RESULT_OK tells the caller that a comment was posted.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            } else {
                // Neither an image nor text, so nothing is sent.
                toast(getString(R.string.The_comment_is_empty));
                hideProgress();
            }
        }
    }

    private void addTagChip(final PostTag tag, final FlexboxLayout layout) {
        // The tag is recorded before its chip exists, so the count limits in the callers already
        // include it.
        tags.add(tag);

        final Chip newTagChip = new Chip(this);
        newTagChip.setText("#" + tag.getTagPhrase());
        newTagChip.getChipDrawable();
        newTagChip.setChipBackgroundColorResource(R.color.background);
        newTagChip.setCloseIconResource(R.drawable.ic_cross_tag);
        newTagChip.setTextAppearance(this, R.style.ChipTextStyleAppearance);
        newTagChip.setCloseIconVisible(true);
        newTagChip.setClickable(false);

        // The chip goes just before the layout's last child, so that child stays at the end; with
        // an empty layout the index is -1, which addView treats as appending.
        final int index = layout.getChildCount() - 1;
        layout.addView(newTagChip, index);

        // The listener holds the same PostTag instance that was added, so removeTagChip removes
        // exactly this entry.
        newTagChip.setOnCloseIconClickListener(v -> removeTagChip(tag, layout, newTagChip, v));
    }

    /**
     * Removes the tag from the list and its chip from the layout, then shows the input again if
     * fewer than 10 tags remain.
     */
    private void removeTagChip(PostTag tag, FlexboxLayout layout, Chip newTagChip, View v) {
        tags.remove(tag);
        layout.removeView(newTagChip);
        updateTagInputVisibility();
    }

    /**
     * With a package name, shares only after checking that the app is installed; with null, uses
     * the general share. Attachments are checked in the order thumbnailUrl, imagePath, bitmap,
     * pendingFile, and with none the empty-canvas dialog is shown.
     */
    private void shareTo(final String packageName) {
        if (packageName != null) {
            if (isPackageInstalled(packageName)) {
                if (thumbnailUrl != null) {
                    // A link preview is shared as the caption text, which contains the link
                    // itself.
                    ShareHelper.shareTextToPackage(this, packageName, captionInput.getText().toString());
                } else if (imagePath != null) {
                    ShareHelper.shareMediaFile(imagePath, false, packageName, this, new ResponseCallback<Boolean>() {
                        @Override
                        public void onResponse(Boolean res) {

                        }
                    });
                } else if (bitmap != null) {
                    ShareHelper.shareImageToPackage(bitmap, packageName, this, new ResponseCallback<Boolean>() {
                        @Override
                        public void onResponse(Boolean res) {

                        }
                    });
                } else if (pendingFile != null) {
                    // isVideo goes with the file path so the helper can tell a video from a GIF.
                    ShareHelper.shareMediaFile(pendingFile.getAbsolutePath(), isVideo, packageName, this, new ResponseCallback<Boolean>() {
                        @Override
                        public void onResponse(Boolean res) {
                        }
                    });
                } else {
                    DialogUtils.showSimpleOkDialog(this,
                            getResources().getString(R.string.The_canvas_is_empty),
                            new ResponseCallback<Boolean>() {
                                @Override
                                public void onResponse(Boolean res) {

                                }
                            }, false).setCancelable(true);
                }
            } else {
                // A target app that is not installed gets a dismissable dialog instead of a share.
                DialogUtils.showSimpleOkDialog(this,
                        getResources().getString(R.string.App_not_installed),
                        new ResponseCallback<Boolean>() {
                            @Override
                            public void onResponse(Boolean res) {

                            }
                        }, false).setCancelable(true);
            }
        } else {
            if (thumbnailUrl != null) {
                // The general share also sends a link preview as caption text.
                ShareHelper.shareText(this, captionInput.getText().toString());
            } else if (imagePath != null) {
                ShareHelper.shareImagePath(imagePath, this, new ResponseCallback<Boolean>() {
                    @Override
                    public void onResponse(Boolean res) {

                    }
                });
            } else if (bitmap != null) {
                ShareHelper.shareImage(bitmap, this, new ResponseCallback<Boolean>() {
                    @Override
                    public void onResponse(Boolean res) {

                    }
                });
            } else if (pendingFile != null) {
                ShareHelper.shareMediaFile(pendingFile.getAbsolutePath(), isVideo, null, this, new ResponseCallback<Boolean>() {
                    @Override
                    public void onResponse(Boolean res) {
                    }
                });
            } else {
                DialogUtils.showSimpleOkDialog(this,
                        getResources().getString(R.string.The_canvas_is_empty),
                        new ResponseCallback<Boolean>() {
                            @Override
                            public void onResponse(Boolean res) {

                            }
                        }, false).setCancelable(true);
            }
        }
    }

    /**
     * Linear scan for an exact package name in the installed list; a null PackageManager counts as
     * not installed.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager manager = getPackageManager();
        if (manager != null) {
            final List<PackageInfo> packageInfos = manager.getInstalledPackages(0);
            for (PackageInfo info : packageInfos) {
                if (info.packageName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the first extracted link as an image into the preview. ThumbnailListener resets to the
     * placeholder on failure, or adopts the link as thumbnailUrl on success.
     */
    private void loadLinkPreview(String s) {
        if (s != null && !s.isEmpty()) {
            final ArrayList<String> urls = PostFormatter.extractLinks(s);

            // Only the first link is tried, and only when it passes URLUtil validation.
            if (urls != null && urls.size() > 0
                    && URLUtil.isValidUrl(urls.get(0))
            ) {
                previewImage.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(urls.get(0))
                        .listener(new ThumbnailListener(this, urls))
                        .into(previewImage);
            }
        }
    }

    /**
     * Returns the thumbnail URL for the last video link in the text, or null. The loop does not
     * break, so later matches overwrite earlier ones.
     */
    private String getYoutubeThumbnail(String s) {
        String videoId;
        String videoThumb = null;

        if (s != null && !s.isEmpty()) {
            final ArrayList<String> urls = PostFormatter.extractLinks(s);

            for (String url : urls) {
                if (url.contains("youtube.com") || url.contains("youtu.be")) {

                    // Video id follows watch?v=, /videos/, /embed/ or youtu.be/
                    String regExp = "(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^&#?]*";
                    // The pattern is compiled again for each matching link on every call.
                    Pattern compiledPattern = Pattern.compile(regExp);

                    Matcher matcher = compiledPattern.matcher(url);
                    if (matcher.find()) {
                        videoId = matcher.group();
                        videoThumb = "https://img.youtube.com/vi/"+videoId+"/0.jpg";
                    }
                }
            }
        }
        return videoThumb;
    }

    private void updateTagInputVisibility() {
        // At 10 tags the input is hidden and the keyboard closed, so no more tags can be typed.
        if (tags.size() >= 10) {
            tagsInput.setVisibility(View.GONE);
            KeyboardUtils.hideKeyboardFor(tagsInput);
        } else {
            tagsInput.setVisibility(View.VISIBLE);
        }
    }

    private void openLanguagePicker() {
        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("select_language_post", bundle);

        // The current locale goes to the picker, and the result returns under request code 4234.
        startActivityForResult(new Intent(this, LanguageActivity.class).putExtra("current_language", prefs.getPostLocale()),
                4234);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("sssss", "inside");

        // Cancelled results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1231) {
                AnalyticsLogger.logSimpleEvent(this, "write_post_add_from_drawer");
                // Clears the old attachment before the returned fields are stored, because
                // resetPreview nulls them.
                resetPreview(true, true, false, false);
                imagePath = data.getStringExtra("image");
                words = data.getStringExtra("words");
                // The flags are set again after resetPreview cleared them.
                fromSavedMemes = true;
                isEditor = true;
                ImageLoader.withContext(this).asBitmap()
                        .load(PostFormatter.toUrlString(imagePath))
                        .placeholder(R.drawable.btn_rounded_transparent)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // A load failure clears imagePath and the flags again and shows
                                // the placeholder.
                                resetPreview(false, false, true, false);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                // The bitmap is set on the view directly in addition to Glide's
                                // own target.
                                previewImage.setImageBitmap(resource);
                                return false;
                            }
                        }).into(previewImage);
            } else if (requestCode == 4234) {
                // The picker result must carry a Locale under "locale".
                prefs.setPostLocale((Locale) data.getSerializableExtra("locale"));
                languageLabel.setText(prefs.getPostLocale().getDisplayVariant().isEmpty() ? prefs.getPostLocaleTag().toUpperCase() :
                        prefs.getPostLocale().getVariant().toUpperCase());
            } else if (requestCode == 1277) {
                refreshSavedState();
            }
        }
    }

    private void refreshSavedState() {
        prefs.hasActiveSubscription();
    }

    @Override
    public void onBackPressed() {
        // Only the paired-rendering case returns to the saved list; resetPreview nulls both paths,
        // so removing the image first skips this.
        if (originalImage != null && !originalImage.isEmpty()
            && markImage != null && !markImage.isEmpty()) {
            startActivity(new Intent(this, SavedMemeActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            // Releases the player created in onCreate, whether or not a video was ever prepared.
            player.release();
        }
        super.onDestroy();
    }
}
