/*
 * Lets the user pick a locale for one of three purposes chosen by the "language_type" extra:
 * content language, app language or country. A candidate list is built from the device's locales
 * and, by type, from resource arrays of codes. For content language, languages fetched from the
 * server are merged in. The list is sorted and shown with the current choice highlighted, and a
 * text field narrows it by name. Picking an entry returns it under "locale" and closes the screen.
 */
package com.solvonex.animesik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.LogErrorListener;
import com.solvonex.animesik.api.LogResponseListener;
import com.solvonex.animesik.api.response.ExtraLanguage;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.LocaleUtils;
import com.solvonex.animesik.util.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LanguageActivity extends BaseMediaActivity {

    /**
     * allLocales holds every device locale, the source for types 0 and 1. locales holds the
     * candidate list that is shown and filtered. It is built in onCreate and, for type 0, extended
     * by loadExtraLanguages.
     */
    List<Locale> allLocales;
    List<Locale> locales;

    // 0 = content language, 1 = app language, 2 = country
    private int languageType;

    /**
     * Used only for type 0: server languages are appended to the built-in ones and the merged list
     * is sorted and shown. If parsing fails or the request errors, the adapter never gets a list;
     * a reply that fails to parse says so.
     */
    private void loadExtraLanguages(final BindAdapter adapter, final Locale current) {
        showProgress();
        getRequestManager().getExtraLanguagees(LocaleUtils.getLanguage(),
                new LogResponseListener() {

                    @Override
                    public void response(String response) {
                        hideProgress();
                        try {
                            ExtraLanguage[] elems = new Gson().fromJson(response,
                                    ExtraLanguage[].class);
                            List<ExtraLanguage> list = new ArrayList<ExtraLanguage>(
                                    Arrays.asList(elems));
                            for (ExtraLanguage elem : list) {
                                // The server label is stored as the locale's variant, so
                                // TextHolder shows it through getDisplayVariant for types 0 and 1.
                                Locale locale = new Locale(elem.getLanguage(), "",
                                        elem.getLabel());
                                locales.add(locale);
                            }
                            // Sorts case-insensitively by display language; entries with the same
                            // language keep their order, because Collections.sort is stable.
                            Collections.sort(locales, (o1, o2) -> {
                                String o1name = o1.getDisplayLanguage().toLowerCase();
                                String o2name = o2.getDisplayLanguage().toLowerCase();
                                return o1name.compareTo(o2name);
                            });

                            // The current locale and the type go to the adapter, where
                            // TextHolder.bind looks them up by class to pick the label and the
                            // highlight.
                            adapter.setList(locales);
                            adapter.setData(current, languageType);
                        } catch (Exception e) {
                            e.printStackTrace();
                            toast(getString(R.string.Error_str));
                        }

                    }
                },
                new LogErrorListener() {
                    @Override
                    protected void onResponse(VolleyError error) {
                        // A failed request only hides the progress, with no message, unlike a
                        // reply that fails to parse.
                        error.printStackTrace();
                        hideProgress();
                    }
                });
    }

    RecyclerView languageList;


    private void onBackClick(View v) {
        finish();
    }

    /**
     * The bound Locale arrives as obj, and pos is not used; the Locale itself is the result, so
     * the caller gets the full locale including any variant label.
     */
    private void onLocaleSelected(Object obj, int pos) {
        AnalyticsLogger.logSimpleEvent(this, "language_selected");
        Locale locale = (Locale) obj;
        Intent i = new Intent().putExtra("locale", locale);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        setupProgress();
        AnalyticsLogger.logSimpleEvent(this, "select_language_view");

        // The current locale may be null when the extra is missing; bind checks for null before
        // comparing, so nothing is highlighted then.
        final Locale current = (Locale) getIntent().getSerializableExtra("current_language");


        // A missing extra means type 0, content language.
        languageType = getIntent().getIntExtra("language_type", 0);
        findViewById(R.id.select_language_back).setOnClickListener(this::onBackClick);
        languageList = findViewById(R.id.select_language_recycler_view);
        TextView title = findViewById(R.id.language_title);
        EditText filter = findViewById(R.id.select_language_filter);

        languageList.setLayoutManager(new LinearLayoutManager(this));

        final BindAdapter adapter = new BindAdapter(){
            @Override
            public ArrayList<Binder> map(ArrayList<Binder> binderList) {
                binderList.add(new Binder(Locale.class, TextHolder.class, R.layout.item_text));
                return binderList;
            }
        };
        languageList.setAdapter(adapter);

        // Any type other than 1 or 2 gets the content-language title.
        if (languageType == 1) {
            title.setText(R.string.language_app);
        } else {
            if (languageType == 2) {
                title.setText(R.string.country);
            } else {
                title.setText(R.string.language_wall);
            }
        }
        // languageCodes feeds type 1 and allowedLanguageCodes feeds type 0; type 2 uses neither.
        String[] languageCodes = getResources().getStringArray(R.array.LanguageCodes);
        String[] allowedLanguageCodes = getResources().getStringArray(R.array.AllowedLanguageCodes);

        {
            locales = new ArrayList<Locale>();
            Locale[] all = Locale.getAvailableLocales();
            allLocales = new ArrayList<Locale>(Arrays.asList(all));
            if (languageType == 1) {
                // For each code, the first device locale whose lowercased language equals it is
                // added, so each code yields at most one entry. A code that appears twice yields
                // two.
                for (String code : languageCodes) {
                    for (Locale locale : allLocales) {
                        if (code.equals(locale.getLanguage().toLowerCase().trim())) {
                            locales.add(locale);
                            break;
                        }
                    }
                }
            } else {
                if (languageType == 2) {
                    // one entry per distinct display country
                    for (Locale locale : all) {
                        // Locales that name only a language have an empty country name and are
                        // skipped.
                        String country = locale.getDisplayCountry();
                        if (country.trim().length() > 0) {
                            boolean listed = false;
                            // The whole list is scanned, so the first locale seen for each country
                            // name is the one kept.
                            for (Locale listedLocale : locales) {
                                if (listedLocale.getDisplayCountry().equals(country)) {
                                    listed = true;
                                }
                            }
                            if (listed == false) {
                                locales.add(locale);
                            }
                        }
                    }
                } else {
                    // For each allowed code, the first device locale that matches either its bare
                    // language ("pt") or its language_country form ("pt_br") is added. Which
                    // regional locale a bare code picks depends on the device's locale order.
                    for (String code : allowedLanguageCodes) {
                        boolean found = false;

                        for (Locale locale : allLocales) {
                            // Language "pt" with country "BR" gives "pt_br"; a locale without a
                            // country gives "pt_", which matches no bare code.
                            String language_code = locale.getLanguage().toLowerCase().trim() + "_" +
                                    locale.getCountry().toLowerCase().trim();

                            if (code.equals(locale.getLanguage().toLowerCase().trim())) {
                                found = true;
                            } else if (code.equals(language_code)) {
                                found = true;
                            }
                            if (found) {
                                locales.add(locale);
                                break;
                            }
                        }
                    }
                }
            }
        }


        Log.d("sss", "size=" + locales.size());
        // Type 0 waits for the server reply before sorting and showing anything, while types 1 and
        // 2 are sorted here. Any other type value leaves the adapter without a list.
        if (languageType == 0) {
            loadExtraLanguages(adapter, current);
        } else {
            if (languageType == 1) {
                Collections.sort(locales, (o1, o2) -> {
                    String o1name = o1.getDisplayLanguage().toLowerCase();
                    String o2name = o2.getDisplayLanguage().toLowerCase();
                    return o1name.compareTo(o2name);
                });
                adapter.setList(locales);
                adapter.setData(current, languageType);
            } else {
                if (languageType == 2) {
                    // Countries are ordered by their lowercased display name, which is also the
                    // text the rows show for this type.
                    Collections.sort(locales, (o1, o2) -> {
                        String o1name = o1.getDisplayCountry().toLowerCase();
                        String o2name = o2.getDisplayCountry().toLowerCase();
                        return o1name.compareTo(o2name);
                    });
                    adapter.setList(locales);
                    adapter.setData(current, languageType);
                }
            }
        }

        // Row clicks reach onLocaleSelected through this listener, whichever list is currently
        // shown.
        adapter.setListener(this::onLocaleSelected);

        filter.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering always starts from the full locales field, not from the last result,
                // so deleting characters widens the list again. The match is a case-insensitive
                // substring test: "eng" keeps "English". It tests the country name for type 2 and
                // the display language otherwise, even where a row shows a server label. Typing
                // before the type 0 reply arrives shows the built-in entries unsorted.
                List<Locale> locales = new ArrayList<Locale>();
                for (Locale locale : LanguageActivity.this.locales) {
                    if (languageType == 2) {
                        boolean matches = locale.getDisplayCountry().toLowerCase().contains(s.toString().toLowerCase());
                        boolean emptyQuery = s.toString().equals("");
                        if (matches || emptyQuery) {
                            locales.add(locale);
                        }
                    } else {
                        boolean matches = locale.getDisplayLanguage().toLowerCase().contains(s.toString().toLowerCase());
                        boolean emptyQuery = s.toString().equals("");
                        if (matches || emptyQuery) {
                            locales.add(locale);
                        }
                    }
                }
                adapter.setList(locales);
                adapter.setData(current, languageType);
            }
        });
    }

    /**
     * The row layout's root view is itself the TextView, so the whole row is the click target.
     */
    public static class TextHolder extends BindAdapter.BindViewHolder<Locale> {
        public TextHolder(View itemView) {
            super(itemView);
            text = (TextView)itemView;
        }

        TextView text;

        private void onItemClick(Locale locale, int pos, ItemCallback listener, View v) {
            onClick(locale, pos, listener);
        }

        @Override
        public void bind(Locale obj, int position, ItemCallback listener, final BindAdapter adapter) {
            // The type stored by setData decides which label and which comparison the row uses.
            Integer data = (Integer) adapter.getData(Integer.class);
            // Country rows are highlighted when their country code equals the current locale's.
            if (data == 2) {
                text.setText(obj.getDisplayCountry());
                if (adapter.getData(Locale.class) != null &&
                        obj.getCountry().equals(((Locale) adapter.getData(Locale.class)).getCountry())) {
                    // Both branches set the background and the text color because holders are
                    // reused; setting only the highlighted case would leave an earlier row's
                    // highlight on a recycled view.
                    text.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_rounded_purple_24));
                    text.setTextColor(ContextCompat.getColor(context, R.color.item_selected_text));
                } else {
                    text.setTextColor(ContextCompat.getColor(context, R.color.item_text));
                    text.setBackground(ContextCompat.getDrawable(context, R.color.background));
                }
            } else if (data == 1) {
                // App-language rows prefer a variant label and are highlighted on a language match
                // alone.
                if (obj.getDisplayVariant().isEmpty()) {
                    text.setText(obj.getDisplayLanguage());
                } else {
                    text.setText(obj.getDisplayVariant());
                }

                if (adapter.getData(Locale.class) != null &&
                        obj.getLanguage().equals(((Locale) adapter.getData(Locale.class)).getLanguage())) {
                    text.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_rounded_purple_24));
                    text.setTextColor(ContextCompat.getColor(context, R.color.item_selected_text));
                } else {
                    text.setTextColor(ContextCompat.getColor(context, R.color.item_text));
                    text.setBackground(ContextCompat.getDrawable(context, R.color.background));
                }
            } else {
                // Content rows show the full display name, such as "English (United States)",
                // unless a server label is present. They are highlighted only when both language
                // and country match, so with en_US current, en_GB stays plain.
                if (obj.getDisplayVariant().isEmpty()) {
                    text.setText(obj.getDisplayName());
                } else {
                    text.setText(obj.getDisplayVariant());
                }

                if (adapter.getData(Locale.class) != null &&
                        obj.getLanguage().equals(((Locale) adapter.getData(Locale.class)).getLanguage()) &&
                        obj.getCountry().equals(((Locale) adapter.getData(Locale.class)).getCountry())) {
                    text.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_rounded_purple_24));
                    text.setTextColor(ContextCompat.getColor(context, R.color.item_selected_text));
                } else {
                    text.setTextColor(ContextCompat.getColor(context, R.color.item_text));
                    text.setBackground(ContextCompat.getDrawable(context, R.color.background));
                }
            }
            // The click passes the bound locale and position on to the adapter's listener through
            // onClick.
            text.setOnClickListener(v -> onItemClick(obj, position, listener, v));
        }
    }
}
