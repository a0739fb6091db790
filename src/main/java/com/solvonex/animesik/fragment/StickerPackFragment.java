/*
 * Shows one page of sticker packs in a RecyclerView, where the "page_num" argument picks the
 * source. Pages 0 and 1 fetch paged lists through the request manager, and page 2 shows the
 * favorites cached in AppPreferences or fetched once from the server. onCreateView builds the
 * views and loads the first page, and later pages are fetched at the current list size when the
 * adapter reports a null pack or the user taps retry. Toggling a pack's favorite state either asks
 * to buy a paid pack first or sends an add or remove request, and each reply stores the new
 * account and favorites in prefs. Changes are broadcast as "update_pack_list" events, and
 * onMessageEvent and onResume both call updateList to redraw from prefs.
 */
package com.solvonex.animesik.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.StickersActivity;
import com.solvonex.animesik.adapter.StickerPackAdapter;
import com.solvonex.animesik.api.LogErrorListener;
import com.solvonex.animesik.api.LogResponseListener;
import com.solvonex.animesik.api.request.Ids;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.AccountResponseWrapper;
import com.solvonex.animesik.api.response.Pack;
import com.solvonex.animesik.api.response.PacksResponse;
import com.solvonex.animesik.api.response.PurchaseItemResponse;
import com.solvonex.animesik.api.response.Sticker;
import com.solvonex.animesik.data.MessageEvent;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.DialogUtils;
import com.solvonex.animesik.util.PostFormatter;
import com.solvonex.animesik.util.NetworkErrorHandler;
import com.solvonex.animesik.util.prefs.AppPreferences;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StickerPackFragment extends BaseFragment {

    private StickerPackAdapter adapter;
    /**
     * Full-screen loading view shown during the first load and during retries; it is hidden when a
     * list request succeeds or fails.
     */
    private View loading;
    /**
     * Page size sent with every paged list request.
     */
    private int limit = 40;
    /**
     * Start index of the next page; it is set to the adapter's list size before each follow-up
     * request.
     */
    private int offset = 0;
    /**
     * Shown when a page 0 or page 1 request fails; tapping it calls retryLoad.
     */
    private View noInternet;
    /**
     * Created in onCreateView before the first getPacks call, which reads it on pages 1 and 2.
     */
    private AppPreferences prefs;

    /**
     * Read once from the fragment arguments: 0 loads through getImages, 1 through getNew, and 2
     * shows favorites, which are never paged.
     */
    private int pageNum;

    /**
     * A non-null pack opens StickersActivity with the pack as the "pack" extra and request code 1.
     * A null pack is taken as a request for more: on pages 0 and 1 the offset becomes the number
     * of packs already listed, so with 40 shown the next request asks for 40 packs from offset 40,
     * and the result is appended. Page 2 ignores it because favorites arrive as one list.
     */
    private void onPackClick(Pack pack, int Category) {
        if (pack != null) {
            Intent i = new Intent(getActivity(), StickersActivity.class)
                    .putExtra("pack", pack);
            startActivityForResult(i, 1);
        } else {
            if (pageNum != 2) {
                offset = adapter.getList().size();
                getPacks(offset, response -> appendMorePacks(response));
            }
        }
    }

    /**
     * The pair holds the pack and its new state, where true means add. A pack that needs buying
     * first has a non-null type that is neither "free" nor "default", and an id that is not in the
     * account's bought packs. For such a pack a yes/no dialog shows its display price, and yes
     * goes to buyPack, which adds the pack to favorites after a successful purchase. Any other
     * pack, including one with a null type, is added at once. Removal needs no check.
     */
    private void onFavoriteToggled(Pair<Pack, Boolean> pairPack) {
        if (pairPack.second) {
            int packId = pairPack.first.getId();
            if (pairPack.first.getType() != null && ((!pairPack.first.getType().equals("free"))
                        && (!pairPack.first.getType().equals("default"))) && (prefs.getAccount().getBoughtPacks().contains(pairPack.first.getId()) == false)) {
                String text = getString(R.string.Do_you_want_to_buy_stickerpack_for) + " " + pairPack.first.getDisplayPrice() + " " + getString(R.string.Memecoins_str) + " ?";
                DialogUtils.showYesNoDialog(getActivity(), text,
                        //Yes
                        result -> buyPack(pairPack, result),
                        //No
                        result -> {
                        }
                );
            } else {
                addToFavorites(packId);
            }
        } else {
            int packId = pairPack.first.getId();
            removeFromFavorites(packId);
        }
        // Posted right away, before any request above has answered; the request handlers post it
        // again once prefs hold the new data.
        EventBus.getDefault().post(new MessageEvent("update_pack_list"));
    }

    /**
     * Loads one page for the current pageNum and hands the parsed PacksResponse to the callback,
     * so the caller decides whether to replace or append. If the request manager is null, nothing
     * is sent and the loading view stays visible. Any pageNum other than 0, 1 or 2 does nothing.
     */
    private void getPacks(int offset, ResponseCallback<PacksResponse> callback) {
        switch (pageNum) {
            case 0:
                if (getRequestManager() != null) {
                    getRequestManager().getImages(limit, offset, new LogResponseListener() {
                        @Override
                        public void response(String response) {
                            // A parse or callback exception is only printed; the loading view and
                            // progress are still hidden below, and the list stays as it was.
                            try {
                                Log.d("o_O", response);
                                PacksResponse packsResponse = new Gson().fromJson(response, PacksResponse.class);
                                callback.onResponse(packsResponse);
                                // Lets subscribed list screens refresh through updateList once the
                                // new packs are in the adapter.
                                EventBus.getDefault().post(new MessageEvent("update_pack_list"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            loading.setVisibility(View.GONE);
                            hideProgress();
                        }
                    }, new LogErrorListener() {
                               @Override
                               protected void onResponse(VolleyError error) {
                                   error.printStackTrace();
                                   loading.setVisibility(View.GONE);
                                   // The no-connection view is shown, and tapping it runs
                                   // retryLoad from the current list size.
                                   noInternet.setVisibility(View.VISIBLE);
                                   hideProgress();
                               }
                           }
                    );
                }
                break;
            case 1:
                if (getRequestManager() != null) {
                    getRequestManager().getNew(limit, offset, new LogResponseListener() {
                                @Override
                                public void response(String response) {
                                    try {
                                        Log.d("o_O", response);
                                        PacksResponse packsResponse = new Gson().fromJson(response, PacksResponse.class);
                                        // Runs on the first page only, as later pages hold older
                                        // packs. It takes the first pack's createdAt and skips
                                        // empty responses, where get(0) would throw.
                                        if (offset == 0 && packsResponse.getPacks().size() > 0) {
                                            prefs.setLastSeenUpdateTime(PostFormatter.parseIsoDate(packsResponse.getPacks().get(0).getCreatedAt()));
                                        }
                                        callback.onResponse(packsResponse);
                                        EventBus.getDefault().post(new MessageEvent("update_pack_list"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    loading.setVisibility(View.GONE);
                                    hideProgress();
                                }
                            },
                            new LogErrorListener() {
                                @Override
                                protected void onResponse(VolleyError error) {
                                    hideProgress();
                                    error.printStackTrace();
                                    loading.setVisibility(View.GONE);
                                    noInternet.setVisibility(View.VISIBLE);
                                }
                            });
                }
                break;
            case 2:
                // Cached favorites answer synchronously with no request, and offset is ignored
                // because favorites come as one list.
                if (prefs.getFavorites() != null) {
                    callback.onResponse(prefs.getFavorites());
                    loading.setVisibility(View.GONE);
                    hideProgress();
                } else {
                    if (getRequestManager() != null) {
                        getRequestManager().getFavorites(prefs.getAccount().getToken(),
                                new LogResponseListener() {
                                    @Override
                                    public void response(String response) {
                                        try {
                                            Log.d("o_O", response);
                                            PacksResponse packsResponse = new Gson().fromJson(response, PacksResponse.class);
                                            // Caching the reply means later page 2 loads and
                                            // updateList read prefs instead of the network.
                                            prefs.setFavorites(packsResponse);
                                            callback.onResponse(packsResponse);
                                            EventBus.getDefault().post(new MessageEvent("update_pack_list"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        loading.setVisibility(View.GONE);
                                        hideProgress();
                                    }
                                }, new LogErrorListener() {
                                    // On failure the loading view and progress are hidden.
                                    // noInternet is not shown because retryLoad requests nothing
                                    // on page 2.
                                    @Override
                                    protected void onResponse(VolleyError error) {
                                        loading.setVisibility(View.GONE);
                                        hideProgress();
                                        error.printStackTrace();
                                    }
                                });
                    }
                }
                break;
        }
    }

    /**
     * Used by retryLoad. An empty page marks the end of the list, so the adapter's progress row is
     * switched off.
     */
    private void appendPacks(PacksResponse packs) {
        adapter.addPacks(packs.getPacks());
        if (packs.getPacks().size() == 0) adapter.setShowProgress(false);
    }

    /**
     * Replaces the adapter's list; used for the first load from onCreateView.
     */
    private void setPacksList(PacksResponse packs) {
        adapter.setList(packs.getPacks());
    }

    /**
     * Used for pages requested by the adapter's null-pack click; as in appendPacks, an empty page
     * switches the progress row off.
     */
    private void appendMorePacks(PacksResponse packs) {
        adapter.addPacks(packs.getPacks());
        if (packs.getPacks().size() == 0) adapter.setShowProgress(false);
    }

    /**
     * Checks the cached balance before sending any request: with 100 coins cached and a price of
     * 150, only the not-enough toast shows. The dialog's result argument is not read. On a reply,
     * the returned cash is stored whether or not the purchase went through. A purchased pack's id
     * is added to the cached account's bought list, so the next toggle of that pack skips the buy
     * dialog, and then addToFavorites sends its own request.
     */
    private void buyPack(Pair<Pack, Boolean> pairPack, Boolean result) {
        if (prefs.getCash() >= pairPack.first.getPrice()) {
            showProgress(1);
            if (getRequestManager() != null) {
                getRequestManager().buyStickerPack(prefs.getAccount().getToken(), pairPack.first.getId(), new LogResponseListener() {
                            @Override
                            public void response(String response) {
                                AnalyticsLogger.logFragmentEvent(StickerPackFragment.this, "buy_stickerpack");
                                PurchaseItemResponse purchaseItemResponse = new Gson().fromJson(response, PurchaseItemResponse.class);
                                prefs.setCash(purchaseItemResponse.getCash());
                                if (purchaseItemResponse.isPurchased()) {
                                    AccountResponse accountResponse = prefs.getAccount();
                                    // The id is added to the account read from prefs, and that
                                    // account is saved back with setAccount.
                                    accountResponse.getBoughtPacks().add(pairPack.first.getId());
                                    prefs.setAccount(accountResponse);
                                    addToFavorites(pairPack.first.getId());
                                } else {
                                    if (getActivity() != null)
                                        Toast.makeText(getActivity(), getString(R.string.Problem_uccurred), Toast.LENGTH_LONG).show();
                                }
                                EventBus.getDefault().post(new MessageEvent("update_pack_list"));
                                hideProgress();
                            }
                        },
                        new LogErrorListener() {
                            @Override
                            protected void onResponse(VolleyError error) {
                                // A network failure leaves the cached cash unchanged and shows a
                                // connection toast if the fragment is still attached.
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), getString(R.string.please_check_your_internet), Toast.LENGTH_LONG).show();
                                hideProgress();
                            }
                        });
            }
        } else {
            if (getActivity() != null)
                Toast.makeText(getActivity(), getResources().getString(R.string.not_enough_memecoins), Toast.LENGTH_LONG).show();
        }
    }

    /////////////////////////////  On retry (No internet clicked)
    private void retryLoad(View v) {
        // Hides the error view and shows both progress indicators before the new request; getPacks
        // hides them again on success or failure.
        noInternet.setVisibility(View.GONE);
        showProgress();
        loading.setVisibility(View.VISIBLE);
        if (pageNum != 2) {
            // Resumes after the packs shown (not the spinner row), so none is requested twice.
            offset = adapter.getList().size();
            getPacks(offset, response -> appendPacks(response));
        }
    }

    /**
     * Adds one pack id on the server. The reply is parsed twice from the same JSON, once as an
     * AccountResponseWrapper for the account and once as a PacksResponse for the new favorites,
     * and both are stored before update_pack_list is posted.
     */
    private void addToFavorites(int packId) {
        showProgress();
        if (getRequestManager() != null) {
            getRequestManager().addFavorites(prefs.getAccount().getToken(), new Ids(packId),
                    new LogResponseListener() {
                        @Override
                        public void response(String response) {
                            AnalyticsLogger.logFragmentEvent(StickerPackFragment.this, "add_to_favorites");
                            AccountResponseWrapper accountResponseWrapper = new Gson().fromJson(response, AccountResponseWrapper.class);
                            prefs.setAccount(accountResponseWrapper.getAccount());
                            PacksResponse packsResponse = new Gson().fromJson(response, PacksResponse.class);
                            prefs.setFavorites(packsResponse);
                            EventBus.getDefault().post(new MessageEvent("update_pack_list"));
                            hideProgress();
                            // preload the pack's sticker images
                            Pack pack = packsResponse.getById(packId);

                            if (pack != null) {
                                for (Sticker sticker : pack.getAllStickers()) {
                                    // The check runs for each sticker because the reply can arrive
                                    // after the activity is gone or finishing, and then preloading
                                    // is skipped.
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        ImageLoader.withActivity(getActivity()).load(PostFormatter.toUrlString(sticker.getImageLink())).preload();
                                    }
                                }
                            }
                        }
                    },
                    new LogErrorListener() {
                        @Override
                        protected void onResponse(VolleyError error) {
                            // Errors leave prefs as they were and show NetworkErrorHandler's
                            // message while the fragment is attached.
                            hideProgress();
                            if (getActivity() != null)
                                NetworkErrorHandler.showNetworkError(getActivity(), error);
                        }
                    });
        }
    }

    /**
     * Works like addToFavorites(int) but removes the pack: the reply carries both the account and
     * the remaining favorites, and no images are preloaded.
     */
    private void removeFromFavorites(int packId) {
        showProgress();
        if (getRequestManager() != null) {
            getRequestManager().removeFavorites(prefs.getAccount().getToken(), new Ids(packId),
                    new LogResponseListener() {
                        @Override
                        public void response(String response) {
                            AnalyticsLogger.logFragmentEvent(StickerPackFragment.this, "remove_from_favorites");
                            AccountResponseWrapper accountResponseWrapper = new Gson().fromJson(response, AccountResponseWrapper.class);
                            prefs.setAccount(accountResponseWrapper.getAccount());
                            PacksResponse packsResponse = new Gson().fromJson(response, PacksResponse.class);
                            prefs.setFavorites(packsResponse);
                            EventBus.getDefault().post(new MessageEvent("update_pack_list"));
                            hideProgress();
                        }
                    },
                    new LogErrorListener() {
                        @Override
                        protected void onResponse(VolleyError error) {
                            hideProgress();
                            if (getActivity() != null)
                                NetworkErrorHandler.showNetworkError(getActivity(), error);
                        }
                    });
        }
    }

    /**
     * Uploads the packs saved locally under "local_packs_v2" as favorites in one request built
     * from all their ids; for example, packs 3, 7 and 9 become one Ids holding 3, 7 and 9. On
     * success the returned favorites are cached and the key is removed, so updateList will not
     * upload them again. On failure the key stays, and the next updateList without cached
     * favorites tries again.
     */
    private void addToFavorites() {
        if (prefs.get("local_packs_v2", PacksResponse.class) != null) {
            showProgress();
            List<Integer> ids = new ArrayList<>();
            for (Pack p : prefs.get("local_packs_v2", PacksResponse.class).getPacks()) {
                ids.add(p.getId());
            }
            if (getRequestManager() != null) {
                getRequestManager().addFavorites(prefs.getAccount().getToken(), new Ids(ids),
                        new LogResponseListener() {
                            @Override
                            public void response(String response) {
                                PacksResponse packsResponse = new Gson().fromJson(response, PacksResponse.class);
                                prefs.setFavorites(packsResponse);

                                // The key is removed through the raw SharedPreferences editor, and
                                // apply writes the change asynchronously.
                                SharedPreferences.Editor editor = prefs.getPreferences().edit();
                                editor.remove("local_packs_v2");
                                editor.apply();

                                hideProgress();
                            }
                        },
                        new LogErrorListener() {
                            @Override
                            protected void onResponse(VolleyError error) {
                                hideProgress();
                                if (getActivity() != null)
                                    DialogUtils.showSimpleOkDialog(getActivity(), getResources().getString(R.string.cannot_load_memes),
                                            result -> {
                                            }, false);
                            }
                        });
            }
        }
    }

    /**
     * With favorites cached, only page 2 reloads its list from them, and pages 0 and 1 keep their
     * lists. Without cached favorites, a pending local list is uploaded. notifyDataSetChanged runs
     * in every case, so the rows rebind even when the list was not replaced.
     */
    private void updateList() {
        if (prefs.getFavorites() != null) {
            if (pageNum == 2)
                adapter.setList(prefs.getFavorites().getPacks());
        } else if (prefs.get("local_packs_v2", PacksResponse.class) != null) {
            addToFavorites();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a RelativeLayout, because setupProgress receives it through a
        // cast.
        View root = inflater.inflate(R.layout.fragment_sticker_pack, null);
        // getArguments must be set; a missing "page_num" reads as 0, which selects page 0.
        pageNum = getArguments().getInt("page_num");
        setupProgress((RelativeLayout) root);
        // prefs is built before getPacks below, which reads it on pages 1 and 2.
        prefs = new AppPreferences(getActivity());
        RecyclerView recyclerView = root.findViewById(R.id.sticker_pack_recycler_view);
        loading = root.findViewById(R.id.loading_packs);
        noInternet = root.findViewById(R.id.no_connection);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new StickerPackAdapter();
        recyclerView.setAdapter(adapter);
        // Favorites are not paged, so page 2 shows no progress row.
        if (pageNum == 2) adapter.setShowProgress(false);

        noInternet.setOnClickListener(v -> retryLoad(v));

        adapter.setListener((pack, category) -> onPackClick(pack, category));

        adapter.setAddListener(StickerPackFragment.this::onFavoriteToggled);

        // The first load uses offset 0 and replaces the list; on page 1 this is also the request
        // that stores the last seen update time.
        showProgress();
        loading.setVisibility(View.VISIBLE);
        getPacks(0, response -> setPacksList(response));

        return root;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Delivered on the main thread, so updateList can change the adapter directly.
        updateList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the list with prefs each time the fragment resumes, such as on return from
        // StickersActivity.
        updateList();
    }
}
