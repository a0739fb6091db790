/*
 * Builds the sign-in screen: it inflates the layout, wires the Google, register and side-menu
 * buttons, and assembles a legal notice in which three phrases become underlined, tappable links.
 * onCreateView shows or hides the side-menu button from the "show_side_menu" argument. The link
 * offsets are counted from the same string resources, in the same order, as the concatenated text,
 * so changing the separators or the order of pieces means changing the offset arithmetic too. Each
 * button hands its action to the hosting activity: opening the drawer, starting Google login, or
 * launching AgeActivity.
 */
package com.solvonex.animesik.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.AgeActivity;
import com.solvonex.animesik.activity.NewNavigationActivity;
import com.solvonex.animesik.util.ShareHelper;

public class LoginFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, null);
        View googleBtn = view.findViewById(R.id.sign_in_button);
        View registerBtnButton = view.findViewById(R.id.sign_in_register);
        View sideMenu = view.findViewById(R.id.menu_sign);

        TextView tvDescription = view.findViewById(R.id.tv_description);

        Bundle bundle = getArguments();

        // With no arguments the side-menu button keeps whatever visibility the layout declares,
        // though its click listener is still attached below.
        if (bundle != null) {
            if(bundle.getBoolean("show_side_menu",false)) {
                sideMenu.setVisibility(View.VISIBLE);
            } else {
                sideMenu.setVisibility(View.GONE);
            }
        }

        googleBtn.setOnClickListener(this::onGoogleLoginClick);
        registerBtnButton.setOnClickListener(this::onSignUpClick);
        sideMenu.setOnClickListener(this::onSideMenuClick);

        SpannableString s = new SpannableString(getResources().getString(R.string.by_signing_up) + " "
                + getResources().getString(R.string.Privacy_Policy) + " ," +
                getResources().getString(R.string.Terms) + " " +
                getResources().getString(R.string.and) + " " +
                getResources().getString(R.string.Content_Policy) + ".");
        // The +1 skips the space after the lead-in text; e.g. a 10-char lead-in and a 14-char
        // policy title give a privacy span of 11 to 25.
        int starPrivacy = getResources().getString(R.string.by_signing_up).length() + 1;
        int endPrivacy = getResources().getString(R.string.Privacy_Policy).length()
                + starPrivacy;
        s.setSpan(new UnderlineSpan(), starPrivacy, endPrivacy, 0);

        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // By the time the link is tapped the fragment may be detached or the activity
                // closing, so the URL is only opened while an activity is present and not
                // finishing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ShareHelper.openUrl(getActivity(), "https://files.example/o/privacy%20policy.htm?alt=media&token=YOUR_DOWNLOAD_TOKEN");
                }
            }
        };
        s.setSpan(clickableSpanPrivacy, starPrivacy, endPrivacy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The +2 steps over the " ," placed between the privacy and terms phrases; with endPrivacy
        // 25 the terms span starts at 27.
        int startTerms = endPrivacy + 2;
        int endTerms = getResources().getString(R.string.Terms).length() + startTerms;
        s.setSpan(new UnderlineSpan(), startTerms, endTerms, 0);

        ClickableSpan clickableSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ShareHelper.openUrl(getActivity(), "https://files.example/o/terms.htm?alt=media&token=YOUR_DOWNLOAD_TOKEN");
                }
            }
        };
        s.setSpan(clickableSpanTerms, startTerms, endTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Skips the space, the "and" text and the following space; the span then runs to
        // s.length(), so it also covers the closing period.
        int startContent = endTerms + 2 + getResources().getString(R.string.and).length();
        int endContent = s.length();
        s.setSpan(new UnderlineSpan(), startContent, endContent, 0);

        ClickableSpan clickableSpanContent = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ShareHelper.openUrl(getActivity(), "https://files.example/o/content_policy.htm?alt=media&token=YOUR_DOWNLOAD_TOKEN");
                }
            }
        };
        s.setSpan(clickableSpanContent, startContent, endContent, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
        tvDescription.setText(s);


        return view;

    }

    private void onSideMenuClick(View view) {
        // The drawer belongs to NewNavigationActivity, so under any other host the tap does
        // nothing.
        if(getActivity() != null && getActivity() instanceof NewNavigationActivity){
            NewNavigationActivity navigationActivity = (NewNavigationActivity) getActivity();
            navigationActivity.openDrawer();
        }

    }

    private void onGoogleLoginClick(View view) {
        getBaseActivity().loginGoogle();
    }

    private void onSignUpClick(View view) {
        // Sign-up begins at AgeActivity, and only while a base activity is available.
        if (getBaseActivity() != null) {
            startActivity(new Intent(getBaseActivity(), AgeActivity.class));
        }

    }
}
