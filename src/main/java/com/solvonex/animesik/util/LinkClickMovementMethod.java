/*
 * Handles taps on linked text. On finger-up it maps the touch point to a character offset in the
 * text. If a clickable span covers that offset, it passes the span's text to onLinkClick when that
 * text is a valid URL, then runs the span's own click.
 */
package com.solvonex.animesik.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.webkit.URLUtil;
import android.widget.TextView;

public abstract class LinkClickMovementMethod extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        if (event.getAction() != MotionEvent.ACTION_UP)
            return super.onTouchEvent(widget, buffer, event);

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Touch coordinates are relative to the view, so removing the padding and adding the
        // scroll puts them in layout space. For example, x 50 with left padding 10 and scroll 0
        // gives 40.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

        if (link.length != 0) {
            ClickableSpan cs = link[0];

            if (URLUtil.isValidUrl(buffer.subSequence(buffer.getSpanStart(cs), buffer.getSpanEnd(cs)).toString())) {
                onLinkClick(buffer.subSequence(buffer.getSpanStart(cs), buffer.getSpanEnd(cs)).toString());
            }
            cs.onClick(widget);

        }
        // Finger-up is consumed even when no span was hit.
        return true;
    }

    public abstract void onLinkClick(String url);

}
