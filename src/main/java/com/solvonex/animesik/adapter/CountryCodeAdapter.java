/*
 * List adapter that shows TextPair entries as "(first) second" in a single TextView row, with one
 * selected row drawn bold and underlined. Tapping a row reports its pair to the optional listener,
 * records that position as selected, and refreshes so the previous selection is redrawn plain. For
 * example, first "A" and second "B" display as "(A) B".
 */
package com.solvonex.animesik.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvonex.animesik.R;
import com.solvonex.animesik.strings.TextPair;

import java.util.ArrayList;
import java.util.List;

public class CountryCodeAdapter extends android.widget.BaseAdapter {
    private LayoutInflater inflater;
    private List<TextPair> mData = new ArrayList<>();
    /**
     * It only holds the row being filled in the current getView call.
     */
    private TextView countryCode;
    private int selected = -1;
    private EventListener event;

    public CountryCodeAdapter(Context context, List<TextPair> mData) {
        // Keeps the caller's list by reference rather than copying it.
        this.mData = mData;
        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public TextPair getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view==null){
            view = inflater.inflate(R.layout.country_code_layout, parent, false);
            // The row layout's root must itself be a TextView; it is stored as its own tag for
            // reuse.
            view.setTag(countryCode = (TextView) view);
        }else{
            countryCode = (TextView) view.getTag();
        }

        // The listener is reset on every getView call so that it captures the row's current
        // position.
        countryCode.setOnClickListener(v->{
            if (event != null) {
                event.click(mData.get(position));
            }
            // Starts at -1, meaning no row is selected.
            selected = position;
            notifyDataSetChanged();
        });

        if (position == selected) {
            SpannableString underlined = new SpannableString("("+ mData.get(position).getFirst()+") " + mData.get(position).getSecond());
            // Both spans cover the full text, from 0 to its length.
            underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), 0);
            underlined.setSpan(new StyleSpan(Typeface.BOLD),0, underlined.length(), 0);
            countryCode.setText(underlined);
        }
        else countryCode.setText("("+ mData.get(position).getFirst()+") " + mData.get(position).getSecond());
        return view;
    }

    public void setListener(EventListener event){
        this.event = event;
    }

    public interface EventListener{
        void click(TextPair pair);
    }
}
