/*
 * Edits the tag list of one post as removable chips and saves the phrases to the server. The post
 * arrives as the "post" extra; its tags are shown at once, or fetched with getPost when the extra
 * carries no tag list. Typing asks the server for matching tags, and a picked suggestion or a
 * typed trailing space adds a chip. Every chip is recorded in selectedTags, which holds at most 10
 * entries and is what saveTags sends. The text field is hidden once 10 tags are chosen and comes
 * back when a chip is removed.
 */
package com.solvonex.animesik.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.AutoSuggestAdapter;
import com.solvonex.animesik.api.LogErrorListener;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.LogResponseListener;
import com.solvonex.animesik.api.request.PostRequest;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.api.response.PostTag;
import com.solvonex.animesik.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class EditTagsActivity extends BaseMediaActivity {

    // region BIND VIEW
    private AutoCompleteTextView tagInput;
    private FlexboxLayout tagsLayout;
    private TextView saveButton;
    private View contentView;
    // endregion

    //region LOGIC VARIABLES
    private int postId;
    /**
     * Length of the input just before each edit, so onTextChanged can tell typing from deleting or
     * clearing.
     */
    private int lastTextLength;
    /**
     * Tags loaded from the intent or the server; still null after onCreate means getPost must
     * fetch them.
     */
    private ArrayList<PostTag> postTags;
    private ArrayList<PostTag> suggestions;
    /**
     * Chips currently shown, in order; this list, not the layout, is what saveTags sends.
     */
    private ArrayList<PostTag> selectedTags;
    private AutoSuggestAdapter suggestAdapter;
    //endregion

    // region NON LIFE CYCLE METHODS
    private void addTagChip(PostTag tag, FlexboxLayout userTags) {
        // The tag is recorded before the chip exists. This method checks neither the 10-tag cap
        // nor duplicates, and it does not update the input visibility; its callers do that.
        selectedTags.add(tag);
        Chip chip = new Chip(this);
        chip.setText("#" + tag.getTagPhrase());

        ChipDrawable chipDrawable = (ChipDrawable) chip.getChipDrawable();

        chip.setChipBackgroundColorResource(R.color.background);
        chip.setCloseIconResource(R.drawable.ic_cross_tag);
        chip.setTextAppearance(this, R.style.ChipTextStyleAppearance);

        chip.setCloseIconVisible(true);
        chip.setClickable(false);
        chip.setCheckable(false);
        // Inserting before the last child keeps that final child of the layout at the end, after
        // every chip.
        userTags.addView(chip, userTags.getChildCount() - 1);

        chip.setOnCloseIconClickListener(v -> removeTagChip(tag, userTags, chip, v));
    }


    private void updateTagInputVisibility() {
        // Ten or more chips hide the input and its keyboard, so no further tag can be typed.
        if (selectedTags.size() >= 10) {
            tagInput.setVisibility(View.GONE);
            KeyboardUtils.hideKeyboardFor(tagInput);
        } else
            tagInput.setVisibility(View.VISIBLE);
    }

    private void removeTagChip(PostTag tag, FlexboxLayout userTags, Chip chip, View v) {
        // Removes the first entry equal to tag, then drops the chip; the visibility update shows
        // the input again once the count falls below 10.
        selectedTags.remove(tag);
        userTags.removeView(chip);
        updateTagInputVisibility();
    }
    // endregion

    // region CALLBACKS
    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void onSuggestionClicked(AdapterView<?> adapterView, View view, int position, long l) {
        // Nothing is added when the suggestion list is empty or 10 tags are already chosen, but
        // the input is still cleared and its visibility refreshed.
        if (suggestions.size() > 0) {
            if (selectedTags.size() < 10) {
                PostTag onlySuggestion = suggestions.get(position);
                boolean isCreate = true;
                for (PostTag pt : selectedTags) {
                    // Compares phrases exactly, so a suggestion differing only in case from a
                    // chosen tag is still added.
                    if (pt.getTagPhrase().equals(onlySuggestion.getTagPhrase())) {
                        isCreate = false;
                        break;
                    }
                }
                if (isCreate)
                    addTagChip(suggestions.get(position), tagsLayout);
                else {
                    // A duplicate only clears the field and returns early, skipping the visibility
                    // update because the count has not changed.
                    tagInput.setText("");
                    return;
                }
            }
        }
        updateTagInputVisibility();
        tagInput.setText("");
    }

    private void onSaveClicked(View v) {
        saveTags();
    }
    // endregion

    // region NETWORK METHODS
    private void saveTags() {
        // Saving needs both a request manager and a signed-in account; without them the tap does
        // nothing.
        if (getRequestManager() != null && prefs.getAccount() != null) {
            showProgress();
            ArrayList<String> tagsList = new ArrayList<>();
            // Only phrases are sent, so the placeholder id -1 of a newly created tag never reaches
            // the server.
            for (PostTag tag: selectedTags) tagsList.add(tag.getTagPhrase());
            PostRequest postRequest = new PostRequest();
            postRequest.setTags(tagsList);

            getRequestManager().updatePostTags(prefs.getAccount().getToken(), postId, postRequest, new LogResponseListener() {
                @Override
                public void response(String response) {
                    hideProgress();
                    // Success hands RESULT_OK to the caller and closes the screen; on error the
                    // screen stays open with its chips unchanged.
                    setResult(RESULT_OK);
                    finish();
                }
            }, new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError error) {
                    hideProgress();
                }
            });
        }
    }

    private void getPost() {
        if (getRequestManager() != null) {
            showProgress();
            // Called only from onCreate when the intent brought no tag list; each returned tag
            // goes through addTagChip, so it joins selectedTags.
            getRequestManager().postDetails(prefs.getAccount().getToken(), postId, new LogListener<Post>(Post.class) {
                @Override
                public void error(VolleyError error, String errorResponse) {
                    hideProgress();
                }

                @Override
                public void response(Post post) {
                    hideProgress();
                    if (post != null) {
                        if (post.getTags() != null)
                            postTags = new ArrayList<>(post.getTags());
                        if (postTags != null) {
                            for (PostTag tag : postTags) {
                                addTagChip(tag, tagsLayout);
                            }
                        }
                    }
                    // The content is shown after any reply, even when the post or its tags are
                    // null.
                    contentView.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    // endregion

    // region LIFE CYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tags);

        contentView = findViewById(R.id.cl_content);

        // When the extra carries a tag list, the content is shown at once and getPost is skipped.
        if (getIntent() != null) {
            Post post = (Post) getIntent().getSerializableExtra("post");
            if (post != null) {
                this.postId = post.getId();
                if (post.getTags() != null) {
                    postTags = new ArrayList<>(post.getTags());
                    contentView.setVisibility(View.VISIBLE);
                }
            }
        }

        tagInput = findViewById(R.id.tv_tags);
        tagsLayout = findViewById(R.id.flex_layout);
        saveButton = findViewById(R.id.tv_save);


        ImageView backButton = findViewById(R.id.edit_back);
        backButton.setOnClickListener(this::onBackClicked);

        tagInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Read before the text changes, so that onTextChanged can compare the old length
                // with the new one.
                lastTextLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    // Lowercased and trimmed, so typing "Cat " yields the phrase "cat" for both a
                    // new chip and a server query.
                    String currentText = s.toString().toLowerCase().trim();
                    // a typed trailing space turns the current text into a tag chip
                    if (lastTextLength < s.length() && s.charAt(s.length() - 1) == ' ') {
                        boolean isCreate = !currentText.isEmpty() && selectedTags.size() < 10;
                        // A phrase already chosen is not added again, as on the suggestion path.
                        for (PostTag pt : selectedTags)
                            if (pt.getTagPhrase().equals(currentText)) isCreate = false;
                        if (isCreate) {
                            PostTag tag = new PostTag();
                            tag.setTagPhrase(currentText);
                            addTagChip(tag, tagsLayout);
                        }
                        updateTagInputVisibility();
                        tagInput.setText("");
                    } else
                        getRequestManager().getTags(currentText, new LogResponseListener() {
                            @Override
                            public void response(String response) {
                                PostTag[] postTags = new Gson().fromJson(response, PostTag[].class);
                                ArrayList<PostTag> exitsTags = new ArrayList<>(Arrays.asList(postTags));
                                // Each reply replaces the whole suggestion list, which is also the
                                // list onSuggestionClicked indexes by position.
                                suggestions.clear();
                                suggestions.addAll(exitsTags);

                                // When no returned phrase matches the typed text ignoring case,
                                // the typed text is put first with id -1. For example, typing
                                // "cat" with the reply ["cats"] gives ["cat", "cats"].
                                boolean isCreate = true;
                                for (PostTag pt : suggestions) {
                                    if (pt.getTagPhrase().toLowerCase().equals(currentText)) {
                                        isCreate = false;
                                        break;
                                    }
                                }
                                if (isCreate) {
                                    PostTag tagCreate = new PostTag();
                                    tagCreate.setTagPhrase(currentText);
                                    tagCreate.setId(-1L);
                                    suggestions.add(0, tagCreate);
                                }
                                suggestAdapter.setData(suggestions);
                                suggestAdapter.notifyDataSetChanged();
                            }
                        }, new LogErrorListener() {
                            @Override
                            protected void onResponse(VolleyError error) {

                            }
                        });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // These lists must exist before any chip is added below, and before any text is typed,
        // because addTagChip and the watcher write to them.
        suggestions = new ArrayList<>();
        selectedTags = new ArrayList<>();
        suggestAdapter = new AutoSuggestAdapter(this, R.layout.item_text);
        // A threshold of 0 lets the dropdown open for any text length, including empty.
        tagInput.setThreshold(0);
        tagInput.setAdapter(suggestAdapter);

        if (postTags != null) for (PostTag tag : postTags) addTagChip(tag, tagsLayout);

        tagInput.setOnItemClickListener((adapterView, view, position, l) ->
                onSuggestionClicked(adapterView, view, position, l));
        saveButton.setOnClickListener(this::onSaveClicked);
        setupProgress(findViewById(R.id.content_frame));
        // Fetches only when the intent brought no tag list; the chips above were added only when
        // one was present.
        if (postTags == null) getPost();
    }
    // endregion
}
