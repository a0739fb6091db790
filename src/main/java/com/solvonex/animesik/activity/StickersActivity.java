/*
 * Shows one sticker pack as a three-column grid with its name, price, a share-link button and an
 * add/remove button, and lets the user buy premium packs. The pack comes from the "pack" extra,
 * which is drawn at once and then refreshed from the server, or from the "pack_id" extra, which is
 * fetched first. With neither extra the activity finishes. Each request uses the account token
 * from AppPreferences, and responses are parsed with Gson and saved back into those preferences.
 * updateActionButton reads the saved favorites to set the button's look. The isInCollection field
 * is shared by the tap handler, the request callbacks and updateActionButton.
 */
package com.solvonex.animesik.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.StickersShopAdapter;
import com.solvonex.animesik.api.LogErrorListener;
import com.solvonex.animesik.api.LogResponseListener;
import com.solvonex.animesik.api.request.Ids;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.AccountResponseWrapper;
import com.solvonex.animesik.api.response.Pack;
import com.solvonex.animesik.api.response.PacksResponse;
import com.solvonex.animesik.api.response.PurchaseItemResponse;
import com.solvonex.animesik.api.response.Sticker;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.DialogUtils;
import com.solvonex.animesik.util.PostFormatter;
import com.solvonex.animesik.util.prefs.AppPreferences;

public class StickersActivity extends BaseMediaActivity {

    GridLayoutManager layoutManager;
    TextView packNameView, priceView;
    RecyclerView recyclerView;
    View copyButton;

    private AppPreferences sessionManager;
    private StickersShopAdapter adapter;
    /**
     * True while the pack is taken to be in the user's favorites. updateActionButton sets it from
     * the saved list, a tap flips it, and a failed request restores it.
     */
    private boolean isInCollection;

    /**
     * Null until it is read from the intent or parsed by loadPack. bindPack and every click
     * handler read it, so they may run only once it is set.
     */
    private Pack pack;
    private TextView actionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stickers);
        AnalyticsLogger.logSimpleEvent(this, "stickerpack_details_view");
        setupProgress(findViewById(R.id.sticker_pack_root));

        packNameView = findViewById(R.id.stickers_activity_pack_name);
        actionButton = findViewById(R.id.stickers_add_remove_pack);
        recyclerView = findViewById(R.id.stickers_activity_recycler);
        View backButton = findViewById(R.id.sticker_activity_back);
        priceView = findViewById(R.id.stickers_price_text);
        copyButton = findViewById(R.id.sticker_copy);

        TextView balanceView = findViewById(R.id.stickers_activity_balance);
        sessionManager = new AppPreferences(this);

        backButton.setOnClickListener(this::onBackClicked);
        balanceView.setText(sessionManager.getCashText());

        layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is only read here once bindPack has created it and set it on the
        // RecyclerView.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                // view types 0 and 2 take the full row of three columns
                if (viewType != 0 && viewType != 2) {
                    // Any other view type takes one of the three columns, so three such stickers
                    // share a row.
                    return 1;
                } else {
                    return 3;
                }
            }
        });

        // A pack passed in whole is drawn at once and then reloaded by id, so the screen shows
        // server data once loadPack answers. The -1 default marks a missing "pack_id".
        pack = (Pack) getIntent().getSerializableExtra("pack");
        int packId = getIntent().getIntExtra("pack_id", -1);
        if (pack != null) {
            bindPack();
            loadPack(pack.getId());
        } else if (packId != -1) {
            loadPack(packId);
        } else {
            finish();
        }
    }

    /**
     * The same response body is parsed twice, once for the account and once for the favorites
     * list, and both are saved before the button switches to its Remove look, with the pack marked
     * as in the collection. The pack's stickers are then preloaded, skipping each one once the
     * activity is finishing. A failure shows a toast and leaves the pack out of the collection.
     */
    private void addToFavorites(int packId) {
        showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);
        getRequestManager().addFavorites(sessionManager.getAccount().getToken(), new Ids(packId), new LogResponseListener() {
            @Override
            public void response(String response) {
                AnalyticsLogger.logSimpleEvent(StickersActivity.this, "add_to_favorites");
                sessionManager.setAccount(new Gson().fromJson(response, AccountResponseWrapper.class).getAccount());
                PacksResponse favorites = new Gson().fromJson(response, PacksResponse.class);
                sessionManager.setFavorites(favorites);
                actionButton.setText(getResources().getString(R.string.Remove));
                isInCollection = true;
                actionButton.setBackground(ContextCompat.getDrawable(StickersActivity.this, R.drawable.btn_rounded_light_gray_stroke_40));
                actionButton.setTextColor(getResources().getColor(R.color.full_gray));
                hideProgress();
                // The pack is looked up in the fresh favorites list rather than taken from the
                // field. Only stickers of a pack the server lists as a favorite are preloaded.
                Pack pack = favorites.getById(packId);
                if (pack != null) {
                    for (Sticker sticker : pack.getAllStickers()) {
                        if (!isFinishing()) {
                            ImageLoader.withActivity(StickersActivity.this).load(PostFormatter.toUrlString(sticker.getImageLink()))
                                    .preload();
                        }
                    }
                }
            }
        }, new LogErrorListener() {
            @Override
            protected void onResponse(VolleyError error) {
                isInCollection = false;
                Toast.makeText(StickersActivity.this, getString(R.string.Problem_uccurred), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        });
    }

    /**
     * The flag is flipped as soon as the request is sent, so it records the intended state. A
     * failed request sets it back, so the next tap tries the same again.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isInCollection) {
                addToFavorites(pack.getId());
            } else {
                removeFromFavorites(pack.getId());
            }
            isInCollection = !isInCollection;
        }
    };

    /**
     * Fetches the pack by id and replaces the pack field with the parsed response, then rebinds
     * the screen. If the parse yields null the activity finishes. On a network failure the
     * progress is hidden and a toast is shown, and any pack already drawn stays on screen.
     */
    private void loadPack(int packId) {
        getRequestManager().getStickers(sessionManager.getAccount().getToken(), packId, new LogResponseListener() {
            @Override
            public void response(String response) {
                // Progress is hidden before parsing, so it ends on both the finish path and the
                // bind path.
                hideProgress();

                pack = new Gson().fromJson(response, Pack.class);
                if (pack == null) {
                    finish();
                } else {
                    bindPack();
                }
            }
        }, new LogErrorListener() {
            @Override
            protected void onResponse(VolleyError error) {
                hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannot_load_memes), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Checks the locally stored cash before sending any request. For example, cash 50 against
     * price 100 only shows the not-enough toast. On success the server's cash value is stored even
     * when the purchase was refused. Only a confirmed purchase records the pack as bought and
     * starts adding it to favorites.
     */
    private void buyPack(Boolean v) {
        if (sessionManager.getCash() >= pack.getPrice()) {
            showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);
            getRequestManager().buyStickerPack(sessionManager.getAccount().getToken(), pack.getId(), new LogResponseListener() {
                @Override
                public void response(String response) {
                    AnalyticsLogger.logSimpleEvent(StickersActivity.this, "buy_stickerpack");
                    PurchaseItemResponse itemResponse = new Gson().fromJson(response, PurchaseItemResponse.class);
                    sessionManager.setCash(itemResponse.getCash());
                    if (itemResponse.isPurchased()) {
                        AccountResponse a = sessionManager.getAccount();
                        // Recording the id in the saved account's bought packs makes bindPack show
                        // the action button, not the price, the next time this pack is shown.
                        a.getBoughtPacks().add(pack.getId());
                        sessionManager.setAccount(a);

                        addToFavorites(pack.getId());
                        // This mirrors the flip in actionClickListener for the add request just
                        // started. updateActionButton below then sets isInCollection again from
                        // the stored favorites list, and the add response sets it once stored.
                        isInCollection = !isInCollection;

                        // These mirror the bought-premium branch of bindPack, so the screen
                        // switches from price to action button without a reload.
                        actionButton.setVisibility(View.VISIBLE);
                        priceView.setVisibility(View.GONE);
                        actionButton.setOnClickListener(actionClickListener);
                        actionButton.setBackground(ContextCompat.getDrawable(StickersActivity.this, R.drawable.btn_rounded_purple_stroke_40));
                        actionButton.setTextColor(getResources().getColor(R.color.sticker_remove_text));
                        updateActionButton();
                    } else {
                        Toast.makeText(StickersActivity.this, getString(R.string.Problem_uccurred), Toast.LENGTH_LONG).show();
                    }
                    hideProgress();
                }
            }, new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError error) {
                    Toast.makeText(StickersActivity.this, getString(R.string.Problem_uccurred), Toast.LENGTH_LONG).show();
                    hideProgress();
                }
            });
        } else {
            Toast.makeText(this, getResources().getString(R.string.not_enough_memecoins), Toast.LENGTH_LONG).show();
        }
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * Asks for confirmation with the pack's display price in the question. Only the yes callback
     * proceeds to buyPack; the no callback does nothing.
     */
    private void onPriceClicked(View v) {
        DialogUtils.showYesNoDialog(this, getString(R.string.Do_you_want_to_buy_stickerpack_for) + " " + pack.getDisplayPrice() + " " + getString(R.string.Memecoins_str) + " ?",
                (v1) -> {
                    buyPack(v1);
                },
                (v2 -> {

                }));
    }

    /**
     * Puts a share link ending in the pack id on the clipboard, labelled with the app name, and
     * confirms with a toast.
     */
    private void copyLink(View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getResources().getString(R.string.app_name), "https://memeapp.example/stickerpack/" + pack.getId());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, getResources().getString(R.string.Copied_to_clipboard), Toast.LENGTH_LONG).show();
    }

    /**
     * This mirrors addToFavorites: it saves the account and favorites parsed from one response,
     * then returns the button to its Download look. A failure shows a toast.
     */
    private void removeFromFavorites(int packId) {
        showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);
        getRequestManager().removeFavorites(sessionManager.getAccount().getToken(), new Ids(packId), new LogResponseListener() {
            @Override
            public void response(String response) {
                AnalyticsLogger.logSimpleEvent(StickersActivity.this, "remove_from_favorites");
                sessionManager.setAccount(new Gson().fromJson(response, AccountResponseWrapper.class).getAccount());
                sessionManager.setFavorites(new Gson().fromJson(response, PacksResponse.class));
                actionButton.setText(getResources().getString(R.string.Download_str));
                actionButton.setBackground(ContextCompat.getDrawable(StickersActivity.this, R.drawable.btn_rounded_purple_40));
                actionButton.setTextColor(getResources().getColor(R.color.white));
                hideProgress();
            }
        }, new LogErrorListener() {
            @Override
            protected void onResponse(VolleyError error) {
                isInCollection = true;
                Toast.makeText(StickersActivity.this, getString(R.string.Problem_uccurred), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        });
    }

    /**
     * Scans the saved favorites for a pack with the same id. No saved favorites counts as not in
     * the collection. The button's text, background and text colour are then set to Remove or
     * Download to match. The click listener is reattached on every call.
     */
    private void updateActionButton() {
        isInCollection = false;
        if (sessionManager.getFavorites() != null) {
            for (Pack favorite : sessionManager.getFavorites().getPacks()) {
                if (favorite.getId() == pack.getId()) {
                    isInCollection = true;
                }
            }
        }

        if (isInCollection) {
            actionButton.setText(getResources().getString(R.string.Remove));
            actionButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_rounded_light_gray_stroke_40));
            actionButton.setTextColor(getResources().getColor(R.color.sticker_remove_text));
        } else {
            actionButton.setText(getResources().getString(R.string.Download_str));
            actionButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_rounded_purple_40));
            actionButton.setTextColor(getResources().getColor(R.color.white));
        }
        actionButton.setOnClickListener(actionClickListener);
    }

    /**
     * Creates a new adapter for the current pack each time, so it is safe to call again after
     * loadPack replaces the pack. Price and action-button visibility change only for premium
     * packs; other types keep the layout's defaults.
     */
    private void bindPack() {
        priceView.setText(pack.getDisplayPrice());
        packNameView.setText(pack.getName());
        adapter = new StickersShopAdapter(this, pack, true);
        recyclerView.setAdapter(adapter);
        updateActionButton();
        // Comparing only after the null check keeps a pack without a type on the non-premium path.
        if (pack.getType() != null && pack.getType().equals("premium")) {
            // A bought premium pack shows the add/remove button. An unbought one hides it and
            // offers the price, which opens the purchase dialog.
            if (sessionManager.getAccount().getBoughtPacks().contains(pack.getId())) {
                actionButton.setVisibility(View.VISIBLE);
                priceView.setVisibility(View.GONE);
                actionButton.setOnClickListener(actionClickListener);
            } else {
                actionButton.setVisibility(View.GONE);
                priceView.setVisibility(View.VISIBLE);
                priceView.setOnClickListener((v) -> {
                    onPriceClicked(v);
                });
            }
        }
        copyButton.setOnClickListener(((v) -> {
            copyLink(v);
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
