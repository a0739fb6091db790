/*
 * Shows the favourite posts stored in AppPreferences in a three-column grid. Only "page_num" 0
 * builds an adapter. With any other value the grid stays empty and getSelectedPostId returns -1. A
 * "SAVED_UPDATE" message whose data is 1 rebuilds the adapter from the stored list.
 */
package com.solvonex.animesik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.SavedMemesAdapter;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.ArrayList;

public class SavedPostsFragment extends BaseFragment {
    /**
     * Source of the stored favourite posts, read again on each rebuild.
     */
    AppPreferences session;
    private SavedMemesAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * -1 until the arguments supply a page; only 0 creates an adapter.
     */
    private int pageNum = -1;

    /**
     * Returns -1 while no adapter exists, for example before the view is created or for a page
     * other than 0.
     */
    public int getSelectedPostId() {
        if (adapter != null) {
            return adapter.getSelectedPostId();
        } else {
            return -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_saved_posts, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupProgress(view.findViewById(R.id.saved_posts_root));

        recyclerView = view.findViewById(R.id.saved_image_list);

        session = new AppPreferences(getActivity());

        if (getArguments() != null) {
            getArguments().getInt("type", 0);
            pageNum = getArguments().getInt("page_num", -1);
        }

        if (getActivity() != null) {
            // Three columns, set even when no adapter follows.
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            switch (pageNum) {
                case 0:
                    // A null stored list is swapped for an empty one, so the adapter always gets a
                    // list.
                    if (session.getFavouritePosts().getFavouritePosts() != null) {
                        adapter = new SavedMemesAdapter(getActivity(), session.getFavouritePosts().getFavouritePosts(), true);
                    } else {
                        adapter = new SavedMemesAdapter(getActivity(), new ArrayList<>(), true);
                    }
                    recyclerView.setAdapter(adapter);
                    break;
            }
        }
    }

    @Override
    protected void onMessage(String message, Object data) {
        switch (message) {
            case "SAVED_UPDATE":
                // The data must be an Integer or the cast throws; only the value 1 triggers a
                // rebuild. A new adapter replaces the old one, so getSelectedPostId reads from the
                // new adapter afterwards.
                if (getActivity() != null && data != null && ((Integer) data) == 1) {
                    switch (pageNum) {
                        case 0:
                            if (session.getFavouritePosts().getFavouritePosts() != null) {
                                adapter = new SavedMemesAdapter(getActivity(), session.getFavouritePosts().getFavouritePosts(), true);
                            } else {
                                adapter = new SavedMemesAdapter(getActivity(), new ArrayList<>(), true);
                            }
                            recyclerView.setAdapter(adapter);
                            break;

                    }
                    break;
                }
        }
    }
}
