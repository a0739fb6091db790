/*
 * A tab made of a name label and an indicator bar, inflated from a layout into this FrameLayout
 * and given equal weight in a horizontal LinearLayout. select and unselect switch the indicator to
 * the selected or unselected line color and the label to the stored selected or unselected text
 * color. The color setters update those stored values and apply them at once.
 */
package com.solvonex.animesik.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvonex.animesik.R;

public class TabButton extends FrameLayout {

    View indicator;
    TextView nameText;

    private int selectedTextColor;
    private int unselectedTextColor;
    private int backgroundColorValue;

    private View container;
    private Context context;

    public TabButton(Context context, String name) {
        super(context);

        initialize(context, name);
    }

    private void initialize(Context context, String name) {
        this.context = context;

        // It is inflated with no parent, so the container's layout params are set by hand below.
        container = LayoutInflater.from(context).inflate(R.layout.tab_view_button, null);

        indicator = container.findViewById(R.id.tab_button_selected);
        nameText = container.findViewById(R.id.tab_button_name);

        unselectedTextColor = context.getResources().getColor(R.color.unselected_tab_text);
        selectedTextColor = context.getResources().getColor(R.color.selected_tab_text);

        // Until select or unselect is called, the indicator shows the selected text color.
        indicator.setBackgroundColor(selectedTextColor);

        nameText.setText(name);
        // The dimension resource is already in pixels, so the size is applied in px units.
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_18));
        nameText.setTextColor(unselectedTextColor);

        addView(container);

        container.setBackgroundColor(context.getResources().getColor(R.color.background));
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Width WRAP_CONTENT with weight 1 shares the row equally among tabs, but only when the
        // parent is a LinearLayout.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        setLayoutParams(lp);

        this.context = context;
    }

    public void select() {
        // The indicator stays visible in both states; only its color differs.
        indicator.setVisibility(VISIBLE);
        indicator.setBackgroundColor(ContextCompat.getColor(context,R.color.selected_tab_line));

        nameText.setTextColor(selectedTextColor);
    }

    public void unselect() {
        indicator.setVisibility(VISIBLE);
        indicator.setBackgroundColor(ContextCompat.getColor(context, R.color.unselected_tab_line));

        nameText.setTextColor(unselectedTextColor);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColorValue = color;

        container.setBackgroundColor(color);
    }

    /**
     * Used by the next select() for the label; select() repaints the indicator with the selected
     * line color.
     */
    public void setSelectedTextColor(int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;

        indicator.setBackgroundColor(selectedTextColor);
    }

    /**
     * Sets the unselected label color and applies it at once, even on a selected tab; the next
     * select() restores the selected color.
     */
    public void setTextColor(int color) {
        unselectedTextColor = color;

        nameText.setTextColor(color);
    }


    public void setTextSize(float textSize) {
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setTypeface(Typeface typeface) {
        nameText.setTypeface(typeface);
    }
}
