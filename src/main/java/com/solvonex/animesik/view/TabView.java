/*
 * Builds a row of TabButton children from titles and gives each the stored text size, colours,
 * typeface and background. Style setters update the stored value and restyle any existing tabs, so
 * the order of styling and building does not matter. A click selects that tab and then notifies
 * listeners in the order they were added. setupPager links a ViewPager both ways through one such
 * listener and a page change listener.
 */
package com.solvonex.animesik.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.solvonex.animesik.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of TabButton tabs. tabs stays null until setTabs or setCurrentTabs runs, and selectTab or
 * deselectAll before then throws NullPointerException.
 */
public class TabView extends LinearLayout {
    private Context context;
    private int backgroundColor;
    private List<OnTabSelectedListener> listeners = new ArrayList<>();
    private float textSize;
    /**
     * Set by selectTab and reused by setCurrentTabs to reselect the same position after a rebuild.
     */
    private int selectedIndex;
    private int textColor;
    private int selectedColor;
    private Typeface typeface;
    private boolean touchLocked = false;
    private List<TabButton> tabs;

    public TabView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        this.textSize = getResources().getDimension(R.dimen.text_18);
        this.textColor = context.getResources().getColor(R.color.full_gray);
        this.selectedColor = context.getResources().getColor(R.color.selected_tab_text);
        this.backgroundColor = context.getResources().getColor(R.color.background);
        // Loaded from the app assets at construction, and Typeface.createFromAsset throws if the
        // file is absent.
        this.typeface = Typeface.createFromAsset(getContext().getAssets(), "roboto.ttf");
    }

    private void addTab(TabButton tab, final int index) {
        this.tabs.add(tab);
        addView(tab);
        // The lambda captures the index given at build time, so each tab always reports its own
        // position.
        tab.setOnClickListener(view -> onTabClicked(index, view));
    }

    private void onTabClicked(int index, View view) {
        // Selection happens before the listeners run, so they see the clicked tab already
        // highlighted.
        selectTab(index);
        for (OnTabSelectedListener selectedListener : this.listeners) {
            selectedListener.onTabSelected(index);
        }
    }

    public TabView addListener(OnTabSelectedListener onTabSelectedListener) {
        this.listeners.add(onTabSelectedListener);
        return this;
    }

    public void selectTab(int index) {
        this.selectedIndex = index;
        deselectAll();
        // No bounds check, so an index outside the tab list throws IndexOutOfBoundsException.
        this.tabs.get(index).select();
    }

    public void deselectAll() {
        for (TabButton tab : this.tabs) {
            tab.unselect();
        }
    }

    public int getSize() {
        if (this.tabs != null) {
            return this.tabs.size();
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // While touchLocked is true, every touch is intercepted, so the tab buttons receive none.
        if (!this.touchLocked) {
            return super.onInterceptTouchEvent(motionEvent);
        }
        return true;
    }

    @Override
    public void setBackgroundColor(int color) {
        // super is not called, so only the tabs get this colour and not the row itself. Tabs built
        // later take the stored value.
        this.backgroundColor = color;
        if (this.tabs != null) {
            for (TabButton tab : this.tabs) {
                tab.setBackgroundColor(color);
            }
        }
    }

    public void setCurrentTabs(String... titles) {
        removeAllViews();
        this.tabs = new ArrayList<>();
        for (int index = 0; index < titles.length; index++) {
            TabButton tab = new TabButton(this.context, titles[index]);
            tab.setTextSize(this.textSize);
            tab.setTextColor(this.textColor);
            tab.setSelectedTextColor(this.selectedColor);
            tab.setTypeface(this.typeface);
            tab.setBackgroundColor(this.backgroundColor);
            addTab(tab, index);
        }
        if (titles.length > 0) {
            // The old selectedIndex is reused. For example, an index of 3 with two new titles
            // throws IndexOutOfBoundsException.
            this.tabs.get(this.selectedIndex).select();
        }
    }

    public void setSelectedColor(int color) {
        this.selectedColor = color;
        if (this.tabs != null) {
            for (TabButton tab : this.tabs) {
                tab.setSelectedTextColor(color);
            }
        }
    }

    public void setTabs(String... titles) {
        removeAllViews();
        this.tabs = new ArrayList<>();
        for (int index = 0; index < titles.length; index++) {
            TabButton tab = new TabButton(this.context, titles[index]);
            tab.setTextSize(this.textSize);
            tab.setTextColor(this.textColor);
            tab.setSelectedTextColor(this.selectedColor);
            tab.setTypeface(this.typeface);
            tab.setBackgroundColor(this.backgroundColor);
            addTab(tab, index);
        }
        if (titles.length > 0) {
            // Always highlights the first tab, but selectedIndex keeps its previous value.
            this.tabs.get(0).select();
        }
    }

    public void setTextColor(int color) {
        this.textColor = color;
        if (this.tabs != null) {
            for (TabButton tab : this.tabs) {
                tab.setTextColor(color);
            }
        }
    }

    public void setTextSize(float size) {
        this.textSize = size;
        if (this.tabs != null) {
            for (TabButton tab : this.tabs) {
                tab.setTextSize(size);
            }
        }
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        if (this.tabs != null) {
            for (TabButton tab : this.tabs) {
                tab.setTypeface(this.typeface);
            }
        }
    }

    /**
     * Tab clicks move the pager. The page change listener calls selectTab with the index
     * it receives.
     */
    public void setupPager(ViewPager viewPager) {
        addListener(viewPager::setCurrentItem);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // selectTab does not notify listeners, so a page change does not call
                // setCurrentItem back and no loop forms.
                TabView.this.selectTab(i);
            }
        });
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }
}
