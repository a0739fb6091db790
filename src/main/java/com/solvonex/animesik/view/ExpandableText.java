/*
 * Configures collapsible text through a builder and holds the settings that the helper classes
 * read directly. setCollapsibleText shows the text and posts a CollapseRunnable, which replaces it
 * with a truncated copy ending in a read-more span. Clicking that span calls showExpanded, which
 * shows the full text with a read-less span. Clicking the read-less span posts a ReadLessRunnable,
 * which calls setCollapsibleText again. Every displayed text passes through linkifyMentions, which
 * makes @-words clickable and installs a movement method that logs link clicks.
 */
package com.solvonex.animesik.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.LinkClickMovementMethod;

/**
 * Makes text in a TextView collapsible and expandable.
 */
public class ExpandableText {
    private Context context;
    boolean animateTransitions;
    /**
     * setCollapsibleText treats 2 as character mode, while CollapseRunnable treats 1 as line mode.
     */
    int collapseMode;
    /**
     * A character count in character mode and a line count in line mode.
     */
    int maxLines;
    /**
     * Its length is used both to place the read-more span and to reserve room when cutting in line
     * mode.
     */
    String readMoreText;
    private String readLessText;
    /**
     * ReadMoreSpan also uses this color for the read-more label.
     */
    int mentionColor;
    int readLessColor;
    /**
     * Sent as the "source" value of the analytics event logged on link clicks.
     */
    private String sourceName;
    boolean underlineText;
    private ExpandableTextBuilder.OnMentionClickListener mentionListener;

    /**
     * Typeface used for mention spans.
     */
    private Typeface typeface;

    /**
     * Defaults are 100 characters in character mode, the "read more" and "read less" labels, the
     * same color for mentions and labels, no underline and no animation.
     */
    public static class ExpandableTextBuilder {
        private Context context;
        private boolean animateTransitions, underlineText;
        private String readMoreText, readLessText;
        private int mentionColor, readLessColor;
        private int maxLines, collapseMode;
        private OnMentionClickListener mentionListener;
        private String sourceName;

        public ExpandableTextBuilder(Context context) {
            this.maxLines = 100;
            // 2 collapses by character count, 1 by line count
            this.collapseMode = 2;

            this.readMoreText = "read more";
            this.readLessText = "read less";

            this.mentionColor = Color.parseColor("#ff00ff");
            this.readLessColor = Color.parseColor("#ff00ff");

            this.underlineText = false;
            this.animateTransitions = false;
            this.context = context;
        }

        /**
         * Receives the mention text including its leading '@'.
         */
        public interface OnMentionClickListener {
            void onMentionClick(String mention);
        }

        /*///////////////////////////////////////////////////////////////////
        //# Build
        ///////////////////////////////////////////////////////////////////*/
        public ExpandableText build() {
            return new ExpandableText(this);
        }

        /*///////////////////////////////////////////////////////////////////
        //# Setters
        ///////////////////////////////////////////////////////////////////*/
        public ExpandableTextBuilder setSourceName(String sourceName) {
            this.sourceName = sourceName;
            return this;
        }

        public ExpandableTextBuilder setAnimateTransitions(boolean animateTransitions) {
            this.animateTransitions = animateTransitions;
            return this;
        }

        public ExpandableTextBuilder setUnderlineText(boolean underlineText) {
            this.underlineText = underlineText;
            return this;
        }

        public ExpandableTextBuilder setReadLessText(String readLessText) {
            this.readLessText = readLessText;
            return this;
        }

        public ExpandableTextBuilder setReadLessColor(int readLessColor) {
            this.readLessColor = readLessColor;
            return this;
        }

        public ExpandableTextBuilder setReadMoreText(String readMoreText) {
            this.readMoreText = readMoreText;
            return this;
        }

        public ExpandableTextBuilder setMentionColor(int mentionColor) {
            this.mentionColor = mentionColor;
            return this;
        }

        public ExpandableTextBuilder setMentionListener(OnMentionClickListener mentionListener) {
            this.mentionListener = mentionListener;
            return this;
        }

        /**
         * The meaning of maxLines depends on the mode passed with it.
         */
        public ExpandableTextBuilder setCollapse(int maxLines, int collapseMode) {
            this.maxLines = maxLines;
            this.collapseMode = collapseMode;
            return this;
        }
    }

    /**
     * The context must be set before the typeface is loaded, because the font is read from the app
     * assets.
     */
    private ExpandableText(ExpandableTextBuilder builder) {
        this.context = builder.context;
        this.maxLines = builder.maxLines;
        this.collapseMode = builder.collapseMode;
        this.readMoreText = builder.readMoreText;
        this.readLessText = builder.readLessText;
        this.mentionColor = builder.mentionColor;
        this.readLessColor = builder.readLessColor;
        this.underlineText = builder.underlineText;
        this.animateTransitions = builder.animateTransitions;
        this.mentionListener = builder.mentionListener;
        this.sourceName = builder.sourceName;
        this.typeface = Typeface.createFromAsset(
                context.getAssets(),
                "roboto_medium.ttf"
        );
    }

    /**
     * Lifts any line limit left from line mode. The read-less span keeps the original sequence, so
     * collapsing can rebuild from it without the appended label.
     */
    final void showExpanded(final TextView textView, CharSequence sequence) {
        textView.setMaxLines(Integer.MAX_VALUE);
        SpannableString spanString = SpannableString.valueOf(
                new SpannableStringBuilder(sequence).append(" ").append(readLessText));
        spanString.setSpan(new ReadLessSpan(this, textView, sequence),
                spanString.length() - readLessText.length(), spanString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkifyMentions(textView, spanString);
    }

    /**
     * This method finds all mentions and ties a listener to them.
     * @param textView the view that we're doing this to
     * @param text     text that will be set with its mentions made clickable
     */
    final void linkifyMentions(TextView textView, SpannableString text) {
        // Spans are added to a copy, so the caller's text is left unchanged.
        SpannableString spanString = new SpannableString(text);

        // Index of the most recent '@' not yet closed, or -1 when no mention is open.
        int start = -1;
        for (int i = 0; i < text.length(); i++) {
            // A later '@' restarts the mention, so "a@b@c d" links only "@c".
            if (text.charAt(i) == '@')
                start = i;
            else if (text.charAt(i) == ' ' || (i == text.length() - 1 && start != -1)) {

                if (start != -1) {
                    // Extends the end past a final non-space character; for "hi @bob" (length 7),
                    // i goes from 6 to 7 and the span covers "@bob". The loop then ends because i
                    // equals the length.
                    if (i == text.length() - 1 && text.charAt(i) != ' ') {
                        i++; // mention at the end of the string
                    }

                    final CharSequence mentionText = text.subSequence(start, i);

                    // A click passes the mention to the listener if one is set; drawing uses the
                    // mention color and the asset typeface, with no underline.
                    spanString.setSpan(new ClickableSpan() {
                        @Override public void onClick(View widget) {
                            if(mentionListener != null) {
                                mentionListener.onMentionClick(mentionText.toString());
                            }
                        }
                        @Override public void updateDrawState(TextPaint ds) {
                            ds.setColor(mentionColor);
                            ds.setUnderlineText(false);

                            ds.setTypeface(typeface);
                        }}, start, i,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start = -1;
                }
            }
        }
        textView.setText(spanString);
        // The movement method is what makes the clickable spans respond to taps; link clicks log a
        // "follow_link" event with the source name and URL.
        textView.setMovementMethod(new LinkClickMovementMethod() {

            @Override
            public void onLinkClick(final String url) {
                AnalyticsLogger.logEvent(context, "follow_link",
                        "source", sourceName,
                        "url", url);
            }
        });
    }

    /**
     * Set a collapsible text in this view
     */
    public void setCollapsibleText(final TextView textView, final CharSequence sequence) {
        // Short text in character mode is shown as-is, with no label and no collapse posted.
        if(collapseMode == 2) {
            if(sequence.length() <= maxLines) {
                textView.setText(sequence);
                return;
            }
        } else {
            // In line mode the full text is set first, so the posted runnable can read line
            // positions from the layout.
            textView.setMaxLines(maxLines);
            textView.setText(sequence);
        }
        // Posting delays the cut until after the view has been laid out.
        textView.post(new CollapseRunnable(this, textView, sequence));
    }
}
