package com.solvonex.animesik.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.animesik.R;

/**
 * Holders shared by the search lists; StickersShopAdapter reuses HeaderHolder for its section
 * headers (item_header).
 */
public class SearchAdapter {

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView text;

        public HeaderHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.header_text);
        }
    }
}
