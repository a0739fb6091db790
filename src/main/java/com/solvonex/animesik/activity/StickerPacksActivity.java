/*
 * Sticker pack browser with three tab titles on a ViewPager. The pager's adapter is set only once
 * the account and favorites state is ready. Without a stored token, a server account is created
 * first. With a token and locally saved packs, their ids are uploaded with addFavorites, the
 * returned favorites are stored and the local list is deleted before the pager is filled. The
 * screen can also jump to the second tab, open a pack from a deep link and refresh the balance
 * whenever a MessageEvent arrives.
 */
package com.solvonex.animesik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.StickerPackPagerAdapter;
import com.solvonex.animesik.api.LogErrorListener;
import com.solvonex.animesik.api.LogResponseListener;
import com.solvonex.animesik.api.request.Ids;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.Pack;
import com.solvonex.animesik.api.response.PacksResponse;
import com.solvonex.animesik.data.MessageEvent;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.DialogUtils;
import com.solvonex.animesik.util.LocaleUtils;
import com.solvonex.animesik.util.prefs.AppPreferences;
import com.solvonex.animesik.view.TabView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StickerPacksActivity extends BaseMediaActivity {

    /**
     * Assigned in onCreate and read again by the event handler at the bottom.
     */
    TextView balanceView;
    AppPreferences session;

    private void onBackClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_packs);
        AnalyticsLogger.logSimpleEvent(this, "stickerpacks_view");
        final ViewPager pager = findViewById(R.id.sticker_packs_view_pager);
        final View back = findViewById(R.id.sticker_packs_back);
        final TabView tabView = findViewById(R.id.sticker_packs_tabview);
        balanceView = findViewById(R.id.sticker_packs_balance);
        session = new AppPreferences(this);
        back.setOnClickListener(this::onBackClick);
        balanceView.setText(session.getCashText());
        tabView.setTabs(getString(R.string.All), getResources().getString(R.string.New_str),
                getString(R.string.My_Favorite));
        tabView.setTextSize(getResources().getDimension(R.dimen.sticker_packs_tab_text_size));
        tabView.selectTab(0);
        tabView.setupPager(pager);
        setupProgress(findViewById(R.id.sticker_packs_root));
        if (getIntent().getBooleanExtra("show_new", false)) {
            // The jump to the second tab runs 150 ms later. If the adapter is still unset then,
            // ViewPager ignores the call.
            new Handler().postDelayed(() -> pager.setCurrentItem(1), 150);
        }
        if (session.getAccount().getToken() == null) {
            showProgress();
            getRequestManager().createAccount(new LogResponseListener() {
                @Override
                public void response(String body) {
                    hideProgress();
                    AccountResponse response = new Gson().fromJson(body, AccountResponse.class);
                    session.setAccount(response);
                    pager.setAdapter(new StickerPackPagerAdapter(getSupportFragmentManager()));
                }
            }, LocaleUtils.getLanguage(), LocaleUtils.getCountry(), new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError error) {
                    // On failure the progress is hidden first, and either a dialog or the adapter
                    // follows.
                    hideProgress();
                    // The failure dialog appears only when no cached all_packs_v2 exists; with
                    // one, the pager gets its adapter.
                    if (session.get("all_packs_v2", PacksResponse.class) == null)
                        DialogUtils.showSimpleOkDialog(StickerPacksActivity.this,
                                getResources().getString(R.string.cannot_load_memes),
                                dialogInterface -> {
                                }, false);
                    else
                        pager.setAdapter(new StickerPackPagerAdapter(getSupportFragmentManager()));
                }
            });
        } else {
            // Packs kept under local_packs_v2 are sent to the server as favorites before the pager
            // is shown.
            if (session.get("local_packs_v2", PacksResponse.class) != null) {
                showProgress();
                List<Integer> ids = new ArrayList<>();
                // The list is read from preferences again here, not reused from the check above.
                for (Pack pack : session.get("local_packs_v2", PacksResponse.class).getPacks())
                    ids.add(pack.getId());
                getRequestManager().addFavorites(session.getAccount().getToken(),
                        new Ids(ids), new LogResponseListener() {
                            @Override
                            public void response(String body) {
                                PacksResponse response = new Gson().fromJson(body, PacksResponse.class);
                                session.setFavorites(response);
                                // The local list is removed only after the server accepts the ids,
                                // so a failed upload leaves it in place and the next onCreate
                                // tries again.
                                session.getPreferences().edit().remove("local_packs_v2").apply();
                                pager.setAdapter(new StickerPackPagerAdapter(getSupportFragmentManager()));
                                hideProgress();
                            }
                        }, new LogErrorListener() {
                            @Override
                            protected void onResponse(VolleyError error) {
                                // No adapter is set on this path, so the pager stays empty behind
                                // the dialog.
                                hideProgress();
                                DialogUtils.showSimpleOkDialog(StickerPacksActivity.this,
                                        getResources().getString(R.string.cannot_load_memes),
                                        dialogInterface -> {
                                        }, false);
                            }
                        });
            } else
                pager.setAdapter(new StickerPackPagerAdapter(getSupportFragmentManager()));
        }
        // Keeps up to three pages on each side of the current one alive.
        pager.setOffscreenPageLimit(3);
        final String link = getIntent().getStringExtra("deep_link");
        if (link != null && link.startsWith("stickerpack")) {
            try {
                // substring(12) skips the 11 characters of "stickerpack" plus one separator, so
                // "stickerpack/42" opens pack 42. A non-numeric or too-short link throws, the
                // exception is printed and nothing opens.
                final int id = Integer.parseInt(link.substring(12));
                startActivityForResult(new Intent(this, StickersActivity.class)
                                .putExtra("pack_id", id),
                        3251);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any MessageEvent, whatever its content, refreshes the balance from stored preferences.
     * Delivery on the main thread lets the handler touch the view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        balanceView.setText(session.getCashText());
    }
}
