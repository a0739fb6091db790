/*
 * The clickable "read less" label shown after expanded text. It keeps the view and the original
 * sequence so a click can collapse the text again, and it is drawn with the underline setting and
 * readLessColor.
 */
package com.solvonex.animesik.view;

import android.os.Handler;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

class ReadLessSpan extends ClickableSpan {
    final ExpandableText expandableText;
    final TextView textView;
    final CharSequence sequence;

    ReadLessSpan (ExpandableText expandableText,
                  TextView textView,
                  CharSequence sequence) {
        this.expandableText = expandableText;
        this.textView = textView;
        this.sequence = sequence;
    }

    @Override
    public void onClick(View widget) {
        // The Handler uses the current thread's looper, so the text is replaced only after the
        // current click handling returns.
        new Handler().post(new ReadLessRunnable(this));
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(expandableText.underlineText);
        ds.setColor(expandableText.readLessColor);
    }
}
