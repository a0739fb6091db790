/*
 * Builds the collapsed form of a text: it cuts the text, appends the "read more" label with a
 * clickable span, and passes the result to linkifyMentions for display. setCollapsibleText posts
 * it, so by the time it runs in line mode the TextView has already been laid out with the full
 * text. In character mode it cuts at maxLines characters. In line mode it cuts at the end of the
 * last allowed line, minus room for the label.
 */
package com.solvonex.animesik.view;

import android.animation.LayoutTransition;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.ViewGroup;
import android.widget.TextView;

class CollapseRunnable implements Runnable {

    final ExpandableText expandableText;
    final TextView textView;
    final CharSequence sequence;

    CollapseRunnable (ExpandableText expandableText, TextView textView, CharSequence sequence) {
        this.expandableText = expandableText;
        this.textView = textView;
        this.sequence = sequence;
    }

    @Override
    public void run() {
        // Any mode other than 1 keeps this value, so in character mode maxLines is the character
        // index where the text is cut.
        int cutIdx = expandableText.maxLines;

        // mode 1 collapses by line count
        if(expandableText.collapseMode == 1) {
            // Without a layout there are no line positions, so the view keeps the text
            // setCollapsibleText already set.
            if(textView.getLayout() == null) return;
            // The text already fits, so it is shown whole with mentions linked and no label.
            if(textView.getLayout().getLineCount() <= expandableText.maxLines) {
                expandableText.linkifyMentions(textView,
                        new SpannableString(sequence));
                return;
            }
            ViewGroup.MarginLayoutParams viewMargin = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            String textLines;
            try {
                // Takes the characters of the first maxLines layout lines; if the indices fall
                // outside the sequence, it falls back to the whole text below.
                textLines = sequence.toString().substring(
                        textView.getLayout().getLineStart(0),
                        textView.getLayout().getLineEnd(expandableText.maxLines-1));
            } catch (Exception e) {
                e.printStackTrace();

                textLines = sequence.toString();
            }
            // Reserves room for the space, the label and some slack on the last line; for example,
            // 80 characters with "read more" (9) and no right margin cut at 80 - (9 + 4 + 0) = 67.
            cutIdx = textLines.length()
                    - (expandableText.readMoreText.length() + 4 + viewMargin.rightMargin/6);
            // When the reserve is larger than the text, it cuts before the last character instead,
            // or at 0 for empty text.
            if(cutIdx <= 0) {
                if(textLines.length() > 0) {
                    cutIdx = textLines.length() - 1;
                } else {
                    cutIdx = 0;
                }
            }
        }

        SpannableString spanString = SpannableString.valueOf(
                new SpannableStringBuilder(sequence.subSequence(0, cutIdx))
                        .append(" ")
                        .append(expandableText.readMoreText)
        );
        // The span covers only the label, so the truncated text itself is not clickable.
        spanString.setSpan(new ReadMoreSpan(this),
                spanString.length() - expandableText.readMoreText.length(), spanString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Animates the height change through the parent, which the cast requires to be a
        // ViewGroup.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && expandableText.animateTransitions) {
            LayoutTransition transition = new LayoutTransition();
            transition.enableTransitionType(LayoutTransition.CHANGING);
            ((ViewGroup)textView.getParent()).setLayoutTransition(transition);
        }

        expandableText.linkifyMentions(textView, spanString);
    }
}
