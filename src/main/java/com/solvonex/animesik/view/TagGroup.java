/*
 * A ChipGroup that shows PostTag chips. When collapsed it fits as many tags as possible in one
 * row, followed by a toggle button; when expanded it adds every tag and lets the group wrap. set()
 * stores the tags and calls refresh. The layout is posted, so the group's measured width is known
 * when it runs. A width change or a toggle click rebuilds all the child views.
 */
package com.solvonex.animesik.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.chip.ChipGroup;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.PostTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class TagGroup extends ChipGroup {
    private int minTagWidth;
    /**
     * Read by index in insertion order, like a list.
     */
    private Stack<PostTag> tags;
    private int tagSpacingHorizontal, tagSpacingVertical;
    private boolean expanded;

    private Drawable moreDrawable, lessDrawable;

    private ArrayList<TextView> tagViews;

    /**
     * Width still free in the single row during a collapsed layout pass.
     */
    private int remainingWidth;
    private int tagHeight;

    private OnTagClickListener tagClickListener;

    public interface OnTagClickListener {
        void onTagClick(PostTag tag);
    }

    public void setOnTagClickListener(OnTagClickListener tagClickListener) {
        this.tagClickListener = tagClickListener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * The toggle is 34dp wide; its icon is the "less" drawable when expanded and the "more"
     * drawable when collapsed. It is measured here so its width is known before the layout pass
     * adds it.
     */
    public final TextView createToggleButton() {
        TextView view = createChipView();
        view.setBackgroundResource(R.drawable.tag_selector);
        view.setText("");

        Drawable d = isExpanded()?
                lessDrawable:
                moreDrawable;

        view.getLayoutParams().width = (int) (34 * getContext().getResources().getDisplayMetrics().density);

        view.setCompoundDrawablesWithIntrinsicBounds(
                d,
                null,
                null,
                null
        );

        view.setOnClickListener(this::toggleExpanded);
        view.measure(
                MeasureSpec.makeMeasureSpec(dpToPx(getContext(),34), MeasureSpec.EXACTLY),
                LayoutParams.WRAP_CONTENT);
        return view;
    }

    /**
     * Rebuilds only when the state actually changes.
     */
    public void setExpanded(boolean expanded) {
        if (expanded != this.expanded) {
            this.expanded = expanded;
            refresh();
        }
    }

    private void toggleExpanded(View v) {
        setExpanded(!expanded);
    }

    public TagGroup(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public TagGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Passing null or an empty list clears all tags.
     */
    public void set(List<PostTag> tags) {
        this.tags.clear();
        if (tags != null && !tags.isEmpty()) {
            this.tags.addAll(tags);
        }
        refresh();
    }



    /**
     * The cast truncates; for example, 34dp at density 2.75 gives 93.5, which becomes 93.
     */
    public int dpToPx(Context context, int dp) {
        return (int) (dp*(context.getResources().getDisplayMetrics().density));
    }

    private void onTagClicked(PostTag tag, View v) {
        if (tagClickListener != null) {
            tagClickListener.onTagClick(tag);
        }
    }

    private void initialize(Context context) {
        tagViews = new ArrayList<>();

        tags = new Stack<>();
        tagSpacingHorizontal = getResources().getDimensionPixelSize(R.dimen.tag_width_spacing);
        tagSpacingVertical = getResources().getDimensionPixelSize(R.dimen.tag_height_spacing);

        minTagWidth = getResources().getDimensionPixelSize(R.dimen.tag_min_width);
        tagHeight = getResources().getDimensionPixelSize(R.dimen.tag_height);

        moreDrawable = ContextCompat.getDrawable(context, R.drawable.more_tags);
        lessDrawable = ContextCompat.getDrawable(context, R.drawable.less_tags);

        setChipSpacingHorizontal(tagSpacingHorizontal);
        setChipSpacingVertical(tagSpacingVertical);
    }

    /**
     * Each chip gets the fixed tag height and a width that callers may override.
     */
    public final TextView createChipView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_tag, null, false);

        TextView resView;
        if (view != null) {
            resView = (TextView)view;
            resView.setLayoutParams(new ChipGroup.LayoutParams(ChipGroup.LayoutParams.WRAP_CONTENT, tagHeight));
        } else {
            resView = null;
        }

        return resView;
    }

    /**
     * The "#" prefix is part of the measured width. Ellipsizing at the end lets a shrunk tag show
     * truncated text.
     */
    public final TextView createTagView(PostTag tag) {
        TextView view = createChipView();
        view.setBackgroundResource(R.drawable.tag_selector);
        view.setText("#" + tag.getTagPhrase());
        view.setGravity(Gravity.CENTER);


        view.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        view.setEllipsize(TextUtils.TruncateAt.END);


        view.setOnClickListener(v -> onTagClicked(tag, v));
        view.measure(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);


        return view;
    }


    public final void refresh() {
        layoutTags();
    }

    public final void layoutTags(){
        // Runs after layout, so getMeasuredWidth gives the group's real width.
        post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                tagViews.clear();
                // A new button is built each pass, so its icon matches the current expanded state.
                TextView btn = createToggleButton();
                int width = getMeasuredWidth();
                // The room the toggle needs, including one gap before it.
                int widthPlusSpacing = btn.getMeasuredWidth() + getChipSpacingHorizontal();

                remainingWidth = width;

                int stackSize = tags.size();

                for(int i = 0; i < stackSize; i++) {
                    PostTag tag = tags.get(i);
                    TextView view = createTagView(tag);
                    tagViews.add(view);
                    int newWidth = view.getMeasuredWidth() + getChipSpacingHorizontal();

                    // In collapsed mode, each tag except the last must leave room for the button.
                    // If it does not fit, it is shrunk to the space left minus the button and a
                    // gap, and kept only if at least minTagWidth. The button is then added and the
                    // loop stops. Example: with 120 left, a 100 tag plus 8 spacing, and a 48
                    // button, 120-108-48 is at most 0, so the tag becomes 120-48-8=64 wide.
                    if(!isExpanded()) {
                        boolean lastItem = i == stackSize-1;

                        // The last tag needs no room for the button when it fits; the button is
                        // added only when it overflows.
                        if(lastItem) {
                            if(remainingWidth-newWidth<=0) {
                                int newTagWidth = remainingWidth-widthPlusSpacing-getChipSpacingHorizontal();

                                if(newTagWidth >= minTagWidth) {
                                    view.getLayoutParams().width = newTagWidth;
                                    view.setWidth(newTagWidth);
                                    addView(view);
                                }
                                addView(btn);
                                break;
                            } else {
                                addView(view);
                                remainingWidth -= newWidth;
                            }
                        } else if(remainingWidth-newWidth-widthPlusSpacing<=0) {
                            int newTagWidth = remainingWidth-widthPlusSpacing-getChipSpacingHorizontal();

                            if(newTagWidth >= minTagWidth) {
                                view.getLayoutParams().width = newTagWidth;
                                view.setWidth(newTagWidth);
                                addView(view);
                            }
                            addView(btn);
                            break;
                        } else {
                            addView(view);
                            remainingWidth -= newWidth;
                        }
                    } else {
                        // In expanded mode every tag is added and the ChipGroup wraps them onto
                        // further rows.
                        addView(view);
                    }
                }

                // Sums the child widths plus spacing to tell whether the content is wider than one
                // row.
                int totalWidth = 0;

                for(int i = 0; i < getChildCount(); i++){
                    totalWidth += getChildAt(i).getMeasuredWidth() + getChipSpacingHorizontal();
                }

                boolean collapsable = totalWidth > width;
                // The button has a parent only if the collapsed branch already added it.
                boolean hasButton = (btn.getParent() != null);

                // Tags that overflow with no button yet, as in expanded mode, get the toggle at
                // the end so they can be collapsed again.
                if(collapsable && hasButton == false){

                    addView(btn);
                }

            }
        });
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // A new width changes how many tags fit, so the row is rebuilt; a change in height alone
        // is ignored.
        if(oldWidth != width) {
            refresh();
        }
    }
}
