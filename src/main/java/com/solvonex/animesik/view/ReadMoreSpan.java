/*
 * The clickable "read more" label at the end of collapsed text. A click expands the text at once
 * through showExpanded, using the runnable's view and full sequence. The label is drawn with the
 * underline setting and the mention color, not readLessColor.
 */
package com.solvonex.animesik.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

class ReadMoreSpan extends ClickableSpan {
    final CollapseRunnable collapseRunnable;

    ReadMoreSpan (CollapseRunnable collapseRunnable) {
        this.collapseRunnable = collapseRunnable;
    }

    @Override
    public void onClick(View widget) {
        collapseRunnable.expandableText.showExpanded(collapseRunnable.textView,
                collapseRunnable.sequence);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(collapseRunnable.expandableText.underlineText);
        ds.setColor(collapseRunnable.expandableText.mentionColor);
    }
}
