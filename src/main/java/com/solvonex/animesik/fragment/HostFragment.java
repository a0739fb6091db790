/*
 * Hosts one child fragment in R.id.hosted_fragment through the child fragment manager. withContent
 * stores the first fragment, and onCreateView shows it without a back-stack entry. Later
 * showContent calls replace the hosted fragment, optionally adding a back-stack entry. When this
 * fragment is not added, a request is delayed instead of committed.
 */
package com.solvonex.animesik.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solvonex.animesik.R;

public class HostFragment extends BaseFragment {
    /**
     * Set only by withContent; showContent does not update it, so getContent keeps returning the
     * first fragment.
     */
    private Fragment content;

    /**
     * True from the first request made while detached until its delayed replay has run.
     */
    private boolean pending = false;

    /**
     * If the fragment is still not added when the replay runs, showContent sees pending still true
     * and posts nothing; clearing pending afterwards then drops that request for good.
     */
    private void showDeferred(Fragment content, boolean addToStack) {
        showContent(content, addToStack);
        pending = false;
    }

    public static HostFragment withContent(Fragment content) {
        HostFragment fragment = new HostFragment();
        fragment.content = content;
        return fragment;
    }

    public Fragment getContent() {
        return content;
    }

    /**
     * While the fragment is not added, the request is replayed once after 800 ms. Only the first
     * request made while detached is posted; later calls are dropped until that replay has run.
     */
    public void showContent(Fragment content, boolean addToStack) {
        if (isAdded()) {
            if (addToStack) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.hosted_fragment, content);
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.hosted_fragment, content);
                transaction.commit();
            }
        } else {
            if (!pending) {
                // The no-argument Handler binds to the calling thread's Looper, so this branch
                // must run on a thread that has one.
                new Handler().postDelayed(() -> showDeferred(content, addToStack), 800);
            }
            pending = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.host_fragment, container, false);
        // By the time onCreateView runs the fragment is added, so this commits the transaction
        // directly instead of deferring it.
        if (content != null) {
            showContent(content, false);
        }
        return v;
    }
}
