/*
 * Gives each fragment shared services. On attach it sets up analytics and adds a message listener
 * to a hosting BaseMediaActivity, and between onStart and onStop it is registered on the default
 * EventBus. setupProgress builds an optional progress overlay inside the fragment's own layout;
 * showProgress and hideProgress use it once it is built and otherwise forward to the activity.
 * Toasts, network errors and uploads likewise go through the activity and are dropped when the
 * host is not a BaseMediaActivity.
 */
package com.solvonex.animesik.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.BaseMediaActivity;
import com.solvonex.animesik.api.RequestManager;
import com.solvonex.animesik.data.KeyObjectListener;
import com.solvonex.animesik.data.MessageEvent;
import com.solvonex.animesik.util.DisplayUtils;
import com.solvonex.animesik.util.ResponseCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;

/**
 * Base of every fragment: a progress overlay like BaseMediaActivity's, analytics, the messages
 * the hosting BaseMediaActivity sends (onMessage) and EventBus MessageEvents (onMessageEvent).
 */
public class BaseFragment extends Fragment {

    /**
     * Set in onAttach and again whenever a subclass calls setupAnalytics; null before attach.
     */
    protected FirebaseAnalytics firebaseAnalytics;
    /**
     * Null until setupProgress runs; showProgress and hideProgress test it to choose between this
     * overlay and the activity's.
     */
    private View progressBar;
    private View blockLayout;
    private TextView loading;
    private LinearLayout linearLayout;
    /**
     * Elapsed-realtime time of the last accepted tap; it starts at 0, so the first tap passes.
     */
    private long mLastClickTime;
    // The activity never removes listeners, so messages reach this fragment only while it has a view.
    private final KeyObjectListener messageListener = (key, object) -> {
        // getView is null before onCreateView and after onDestroyView, so onMessage code in
        // subclasses may touch its views.
        if (getView() != null) {
            onMessage(key, object);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setupAnalytics();
        // Only a BaseMediaActivity host delivers messages; under any other host onMessage is not
        // called from here.
        if (context instanceof BaseMediaActivity) {
            ((BaseMediaActivity) context).addListener(messageListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects a subscriber without any @Subscribe method, which onMessageEvent
        // supplies; registering in onStart and unregistering in onStop keeps the pair balanced, so
        // events arrive only while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Messages sent with BaseMediaActivity.sendMessage. Subclasses override what they answer.
     */
    protected void onMessage(String message, Object data) {
    }

    /**
     * Left empty so every subclass has a subscriber method; subclasses override it to handle
     * MessageEvents on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
    }

    protected void setupAnalytics() {
        // Called from onAttach and again from subclasses such as MemePostsFragment; getInstance
        // returns the app-wide analytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    }

    public FirebaseAnalytics getFirebase() {
        return firebaseAnalytics;
    }

    public BaseMediaActivity getBaseActivity() {
        // Null when the fragment is detached or the host is another activity type, which is why
        // callers here check it first.
        return getActivity() instanceof BaseMediaActivity ? (BaseMediaActivity) getActivity() : null;
    }

    public RequestManager getRequestManager() {
        return RequestManager.getInstance(getActivity());
    }

    /**
     * Same overlay as BaseMediaActivity.setupProgress, built inside the fragment's layout.
     */
    protected void setupProgress(RelativeLayout relativeLayout) {
        Context context = relativeLayout.getContext();
        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        progressBar = new ProgressBar(context);
        // A 60 dp square spinner: at density 2.0 it is 120 px.
        progressBar.setLayoutParams(new LinearLayout.LayoutParams((int) (60 * DisplayUtils.getDensity()), (int) (60 * DisplayUtils.getDensity())));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        linearLayout.setLayoutParams(params);
        linearLayout.setGravity(Gravity.CENTER);
        loading = new TextView(context);
        loading.setText(context.getString(R.string.Loading_str));
        loading.setTextColor(context.getResources().getColor(R.color.background));
        loading.setGravity(Gravity.CENTER);
        linearLayout.addView(progressBar);
        linearLayout.addView(loading);
        blockLayout = new RelativeLayout(context);
        blockLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // blockLayout is added before linearLayout, so the spinner and text draw above the dimmed
        // layer.
        relativeLayout.addView(blockLayout);
        blockLayout.setBackgroundColor(context.getResources().getColor(R.color.black_transparent));
        // Swallow touches while the progress overlay is shown
        blockLayout.setOnClickListener(view -> {
        });
        relativeLayout.addView(linearLayout);
        // Everything starts hidden; showProgress decides which parts to show.
        linearLayout.setVisibility(View.GONE);
        blockLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
    }

    public void showProgress() {
        // The default type shows only the spinner and lets touches through.
        showProgress(BaseMediaActivity.PROGRESS_TYPE_NO_BLOCK);
    }

    /**
     * Types as in BaseMediaActivity.showProgress(int). Without an overlay of its own the
     * fragment shows the activity's.
     */
    public void showProgress(int shouldBlockTouch) {
        // Without a built overlay the call goes to the activity, or is dropped if the host is not
        // a BaseMediaActivity.
        if (progressBar == null) {
            if (getBaseActivity() != null) {
                getBaseActivity().showProgress(shouldBlockTouch);
            }
            return;
        }
        linearLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // BLOCK_BLACK_TRANSPARENT dims the screen, blocks touches and shows the loading text;
        // BLOCK_TRANSPARENT blocks touches behind a clear layer without text; any other value
        // shows the spinner alone.
        if (shouldBlockTouch == BaseMediaActivity.PROGRESS_TYPE_BLOCK_BLACK_TRANSPARENT) {
            blockLayout.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);
            blockLayout.setBackgroundColor(getResources().getColor(R.color.black_transparent));
        } else if (shouldBlockTouch == BaseMediaActivity.PROGRESS_TYPE_BLOCK_TRANSPARENT) {
            blockLayout.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
            blockLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        } else {
            blockLayout.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
        }
    }

    public void hideProgress() {
        if (progressBar == null) {
            if (getBaseActivity() != null) {
                getBaseActivity().hideProgress();
            }
            return;
        }
        // Hides all four views, whichever type was shown.
        linearLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        blockLayout.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
    }

    /**
     * True for a tap within 800 ms of the last accepted one, as in BaseMediaActivity.
     */
    protected boolean restrictDoubleTap() {
        // Only accepted taps reset the window: taps at 0, 500 and 900 ms give false, true, false,
        // since the rejected 500 ms tap leaves mLastClickTime at 0 and 900 - 0 is not below 800.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return false;
    }

    public void toast(String text) {
        if (getBaseActivity() != null) {
            getBaseActivity().toast(text);
        }
    }

    public void noInternet() {
        if (getBaseActivity() != null) {
            getBaseActivity().noInternet();
        }
    }

    public void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            // Dropped when the fragment is detached.
            getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * A picked or captured image; null means "remove". Fragments that take images override it.
     */
    public void capturedBitmap(Bitmap bitmap) {
    }

    /**
     * Uploads through the activity; the callback gets the public URL, or null on failure.
     */
    public void uploadImage(Bitmap bitmap, ResponseCallback<String> responseCallback) {
        if (getBaseActivity() != null) {
            // Bitmaps from this method go under the "made-by-users/" root.
            getBaseActivity().uploadImage(bitmap, "made-by-users/", responseCallback);
        }
    }

    public void uploadProfileGifFile(File file, String uploadRoot, ResponseCallback<String> responseCallback) {
        if (getBaseActivity() != null) {
            getBaseActivity().uploadFile(file, uploadRoot, responseCallback);
        }
    }
}
