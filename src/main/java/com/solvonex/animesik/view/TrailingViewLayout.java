/*
 * A RelativeLayout that places a TextView and another child so the child trails the text. The
 * child sits beside the text when there is room and below it otherwise. Both children are found by
 * ids from styled attributes once the layout is attached. Until both are found, measuring and
 * layout stay RelativeLayout's own. onMeasure stores the children's sizes with margins and picks
 * the overall size, and onLayout then pins the text to the top left and the trailing child to the
 * bottom right using those stored sizes.
 */
package com.solvonex.animesik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvonex.animesik.AttributeIds;

public class TrailingViewLayout extends RelativeLayout {
    private TextView textView;
    private View view;
    private LayoutParams textParams;
    private int textWidth;
    private int textHeight;
    private LayoutParams viewParams;
    private int viewWidth;
    private int viewHeight;
    private int textViewId;
    private int viewId;

    public TrailingViewLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Each id is -1 when its attribute is absent.
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, AttributeIds.ATTRIBUTE_IDS, 0, 0);
        this.textViewId = attributes.getResourceId(12, -1);
        this.viewId = attributes.getResourceId(13, -1);
        attributes.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // An id of -1 finds no child, which leaves the field null and the custom measuring and
            // layout off.
            this.textView = findViewById(this.textViewId);
            this.view = findViewById(this.viewId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // RelativeLayout positions the children first, and both are then moved to the places
        // chosen here.
        super.onLayout(changed, left, top, right, bottom);
        if (this.textView != null && this.view != null) {
            // The text keeps the size from its previous layout and is placed inside the top and
            // left padding.
            this.textView.layout(getPaddingLeft(), getPaddingTop(), this.textView.getWidth() + getPaddingLeft(), this.textView.getHeight() + getPaddingTop());
            int width = right - left;
            // viewWidth includes margins and comes from onMeasure. For example, a width of 300, a
            // viewWidth of 40 and a right padding of 10 give a left edge of 250 and a right edge
            // of 290.
            int viewLeft = width - this.viewWidth - getPaddingRight();
            int height = bottom - top;
            // The view sits in the bottom right corner
            this.view.layout(viewLeft, height - getPaddingBottom() - this.viewHeight, width - getPaddingRight(), height - getPaddingBottom());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // A width spec of size 0 skips the custom sizing and keeps RelativeLayout's result.
        if (this.textView != null && this.view != null && size > 0) {
            int availableWidth = size - getPaddingLeft() - getPaddingRight();
            this.textParams = (LayoutParams) this.textView.getLayoutParams();
            this.textWidth = this.textView.getMeasuredWidth() + this.textParams.leftMargin + this.textParams.rightMargin;
            this.textHeight = this.textView.getMeasuredHeight() + this.textParams.topMargin + this.textParams.bottomMargin;
            this.viewParams = (LayoutParams) this.view.getLayoutParams();
            this.viewWidth = this.view.getMeasuredWidth() + this.viewParams.leftMargin + this.viewParams.rightMargin;
            this.viewHeight = this.view.getMeasuredHeight() + this.viewParams.topMargin + this.viewParams.bottomMargin;
            int lineCount = this.textView.getLineCount();
            float lineWidth;
            if (lineCount > 0) {
                // Width of the last text line, which decides whether the trailing child can share
                // that line.
                lineWidth = this.textView.getLayout().getLineWidth(lineCount - 1);
            } else {
                lineWidth = 0.0f;
            }
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            int width;
            int height;
            // Keep the view beside the last text line when it fits, otherwise put it below the text
            if (lineCount > 1 && !(this.viewWidth + lineWidth >= this.textView.getMeasuredWidth())) {
                width = horizontalPadding + this.textWidth;
                height = this.textHeight;
            } else if (lineCount > 1 && lineWidth + this.viewWidth >= availableWidth) {
                width = horizontalPadding + this.textWidth;
                height = this.textHeight + this.viewHeight;
            } else if (lineCount != 1 || this.textWidth + this.viewWidth < availableWidth) {
                width = horizontalPadding + (this.textWidth + this.viewWidth);
                height = this.textHeight;
            } else {
                // A single line that does not fit puts the child below. For example, a textWidth
                // of 180 and a child of 50 against 200 available give 230 ≥ 200, and the width is
                // the text's measured width without margins.
                width = horizontalPadding + this.textView.getMeasuredWidth();
                height = this.textHeight + this.viewHeight;
            }
            int totalHeight = verticalPadding + height;
            setMeasuredDimension(width, totalHeight);
            // The children are re-measured at the chosen size.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));
        }
    }
}
