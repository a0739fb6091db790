/*
 * Builds and shows the app's modal dialogs and popup menus from inflated layouts, with every
 * method static and each call creating its own views. showYesNoDialog, showIconDialog,
 * showCustomButtonDialog, showIconButtonDialog, showSimpleOkDialog and, through it,
 * showMutedDialog all funnel into showOkDialog. Reporting runs from showReportDialog to
 * showReportDialogWithCallback, whose send view is wired to a ReportSendClickListener.
 * onReportSendClicked then maps the checked radio button to a reason string and sends one of three
 * report requests through the activity's request manager. Dialogs are shown only while the
 * activity is not finishing, and most click listeners are attached after show(), so a returned
 * dialog may be wired but never shown.
 */
package com.solvonex.animesik.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;

import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.AgeActivity;
import com.solvonex.animesik.activity.BaseMediaActivity;
import com.solvonex.animesik.activity.WebActivity;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.request.Report;
import com.solvonex.animesik.api.request.ReportComment;
import com.solvonex.animesik.api.request.ReportDialog;
import com.solvonex.animesik.data.LoginData;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class DialogUtils {

    /**
     * Side of the description text on which showOkDialog draws the icon; NONE and any unmatched
     * value clear all four compound drawables.
     */
    public enum DialogIconPosition {
        NONE, START, TOP, END, BOTTOM
    }

    /**
     * Returns a non-cancelable dialog whose terms line holds three tappable links. As a side
     * effect it stores loginData, or a fresh LoginData when null, as the previous login data in
     * AppPreferences. The dialog is returned even when it was not shown.
     */
    public static Dialog createRegisterDialog(final BaseMediaActivity activity, LoginData loginData) {
        View customView = LayoutInflater.from(activity).inflate(R.layout.dialog_register, null);
        TextView tvGoogle = customView.findViewById(R.id.register_google);
        TextView tvSignIn = customView.findViewById(R.id.sign_in_button);
        TextView tvTerms = customView.findViewById(R.id.agree_to_terms);
        CheckBox checkBoxAge = customView.findViewById(R.id.cb_age);

        // Underlines the whole sign-in label across its full length.
        SpannableString termsSigIn = new SpannableString(activity.getString(R.string.Sign_in));
        termsSigIn.setSpan(new UnderlineSpan(), 0, termsSigIn.length(), 0);
        tvSignIn.setText(termsSigIn);
        // The separators here (" ", " ,", " ", " ", ".") are exactly what the span offsets below
        // count; changing any of them shifts every link.
        String textString =
                activity.getResources().getString(R.string.By_clicking_sign_in) +
                        " " +
                        activity.getResources().getString(R.string.Privacy_Policy) +
                        " ," +
                        activity.getResources().getString(R.string.Terms) +
                        " " +
                        activity.getResources().getString(R.string.and) +
                        " " +
                        activity.getResources().getString(R.string.Content_Policy) +
                        ".";
        SpannableString spannableTerms = new SpannableString(textString);

        // Span offsets follow the separators used to build textString above
        int idx1 = activity.getResources().getString(R.string.By_clicking_sign_in).length() + 1;
        // Example: if By_clicking_sign_in is 4 chars, idx1 = 5 after the space; with a 7-char
        // Privacy_Policy, idx2 = 12.
        int idx2 = idx1 + activity.getResources().getString(R.string.Privacy_Policy).length();
        spannableTerms.setSpan(new UnderlineSpan(), idx1, idx2, 0);
        // Opens the privacy page through openUrl, with the device locale's language code appended
        // as a query value.
        spannableTerms.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                openUrl(activity, "https://api.app.example/privacy/?locale=" + Locale.getDefault().getLanguage());
            }
        }, idx1, idx2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Skips the two chars of " ,"; continuing the example, idx3 = 14, and a 5-char Terms gives
        // idx4 = 19.
        int idx3 = idx2 + 2;
        int idx4 = idx3 + activity.getResources().getString(R.string.Terms).length();
        spannableTerms.setSpan(new UnderlineSpan(), idx3, idx4, 0);
        spannableTerms.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                openUrl(activity, "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/terms.htm?alt=media&token=YOUR_TERMS_TOKEN");
            }
        }, idx3, idx4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Skips " " + and + " ": with a 3-char "and", idx5 = 19 + 2 + 3 = 24.
        int idx5 = idx4 + 2 + activity.getResources().getString(R.string.and).length();
        // The last link runs to the end of the text, so it also covers the trailing ".".
        int idx6 = spannableTerms.length();
        spannableTerms.setSpan(new UnderlineSpan(), idx5, idx6, 0);
        spannableTerms.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                openUrl(activity, "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/content_policy.htm?alt=media&token=YOUR_CONTENT_POLICY_TOKEN");
            }
        }, idx5, idx6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans, and
        // none of the three links would react.
        tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
        tvTerms.setText(spannableTerms);
        tvTerms.setTextColor(activity.getResources().getColor(R.color.full_gray));

        // Replaced so that the preferences below never receive null.
        if (loginData == null) {
            loginData = new LoginData();
        }
        new AppPreferences(activity).setLoginPreviousData(loginData);

        final Dialog customDialog = new Dialog(activity);
        customDialog.setContentView(customView);
        // Back presses and outside taps do not close it; only the two button views dismiss it.
        customDialog.setCancelable(false);
        if (customDialog.getWindow() != null) {
            customDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // Showing is skipped while the activity is finishing, and any exception from show() is
        // only printed, so the caller still gets the dialog.
        try {
            if (!activity.isFinishing())
                customDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The Google view starts AgeActivity and the sign-in view calls loginGoogle; both dismiss
        // the dialog after starting their action.
        tvGoogle.setOnClickListener((View view) -> {
            activity.startActivity(new Intent(activity, AgeActivity.class));
            customDialog.dismiss();
        });
        tvSignIn.setOnClickListener((View view) -> {
            activity.loginGoogle();
            customDialog.dismiss();
        });
        return customDialog;
    }

    /**
     * Same as the callback variant with a null callback, so callers learn nothing about success.
     */
    public static void showReportDialog(BaseMediaActivity context, String reportId, int commentsOrChatType, int type) {
        showReportDialogWithCallback(context, reportId, commentsOrChatType, type, null);
    }

    /**
     * The dialog comes from showViewDialog, so it is already on screen and cancelable by the
     * default Dialog setting before its views get listeners. The callback fires only after a
     * successful comment (type 1) or dialog (type 2) report.
     */
    public static void showReportDialogWithCallback(BaseMediaActivity context, String reportId, int commentsOrChatType, int type, ResponseCallback<Boolean> callback) {
        View customView = inflateView(context, R.layout.dialog_report);
        Dialog dialog = showViewDialog(context, customView);
        final RadioButton radioButtonPorn = customView.findViewById(R.id.report_porn);
        final RadioButton radioButtonViolence = customView.findViewById(R.id.report_violence);
        final RadioButton radioButtonWrongLang = customView.findViewById(R.id.report_wrong_language);
        final RadioButton radioButtonSpam = customView.findViewById(R.id.report_spam);
        final RadioButton radioButtonLike = customView.findViewById(R.id.report_like);
        final RadioButton radioButtonSpeech = customView.findViewById(R.id.report_hate_speech);
        final RadioButton radioButtonOther = customView.findViewById(R.id.report_other);
        EditText editTextOther = customView.findViewById(R.id.report_other_text);
        View send = customView.findViewById(R.id.report_send);
        // Keeps the free-text field visible exactly while the "other" reason is checked.
        radioButtonOther.setOnCheckedChangeListener((CompoundButton compoundButton, boolean b) -> {
            if (b) {
                editTextOther.setVisibility(View.VISIBLE);
            } else {
                editTextOther.setVisibility(View.GONE);
            }
        });
        // Hands every radio button, the dialog, the text field and all request parameters to the
        // send listener.
        send.setOnClickListener(new ReportSendClickListener(radioButtonPorn, radioButtonViolence, radioButtonWrongLang, radioButtonSpam,
                radioButtonLike, radioButtonSpeech, radioButtonOther, dialog, context, editTextOther, type, reportId, commentsOrChatType, callback));
    }

    /**
     * The send click of the report dialog: sends the checked reason (see showReportDialogWithCallback).
     */
    public static void onReportSendClicked(RadioButton radioButtonPorn, RadioButton radioButtonViolence, RadioButton radioButtonWrongLang,
                                       RadioButton radioButtonSpam, RadioButton radioButtonLike, RadioButton radioButtonSpeech,
                                       RadioButton radioButtonOther, Dialog dialog, BaseMediaActivity context, EditText editTextOther,
                                       int type, String reportId, int commentsOrChatType, ResponseCallback<Boolean> callback, View view) {
        // Checks run in a fixed order and each match overwrites reason, so if several buttons were
        // checked, the last matching check wins (e.g. spam and hate both checked gives "hate").
        String reason = null;
        String otherText = null;
        if (radioButtonPorn.isChecked()) {
            reason = "porn";
        }
        if (radioButtonViolence.isChecked()) {
            reason = "violence";
        }
        if (radioButtonSpam.isChecked()) {
            reason = "spam";
        }
        if (radioButtonLike.isChecked()) {
            reason = "like_abuse";
        }
        if (radioButtonWrongLang.isChecked()) {
            reason = "wrong_language";
        }
        if (radioButtonSpeech.isChecked()) {
            reason = "hate";
        }
        if (radioButtonOther.isChecked()) {
            reason = "other";
        }
        // A null reason means nothing was checked. Then no request is sent and the dialog stays
        // open, with only a toast shown.
        if (reason != null) {
            // The dialog is dismissed and progress shown before the request; every response and
            // error path below calls hideProgress to balance this.
            dialog.dismiss();
            context.showProgress();
            // The typed text is sent only with the "other" reason; for any other reason otherText
            // stays null.
            if (radioButtonOther.isChecked()) {
                otherText = editTextOther.getText().toString();
            }
            // type selects the reported target: 0 - content, 1 - comment, 2 - dialog
            if (type == 0) {
                // Content report. On success it shows a toast but never calls the callback.
                context.getRequestManager().report(reportId, new Report(reason, otherText, commentsOrChatType), new LogListener<String>(String.class) {
                    @Override
                    public void error(VolleyError requestError, String message) {
                        // The server code "already_reported" gets its own toast. Any other
                        // code, or none at all, goes to NetworkErrorHandler. While the activity is
                        // finishing nothing is shown, but progress is still hidden.
                        if (!context.isFinishing() && requestError != null) {
                            String errorCode = LogListener.getErrorCode(requestError);
                            if (errorCode != null) {
                                if (!errorCode.equals("already_reported")) {
                                    NetworkErrorHandler.showNetworkError(context, requestError);
                                } else {
                                    Toast.makeText(context, R.string.report_error, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                NetworkErrorHandler.showNetworkError(context, requestError);
                            }
                        }
                        context.hideProgress();
                    }

                    @Override
                    public void response(String response) {
                        context.hideProgress();
                        if (!context.isFinishing()) {
                            Toast.makeText(context, context.getResources().getString(R.string.Report_Submitted), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else if (type == 1) {
                // Comment report; error handling matches the content branch. On success the toast
                // and callback TRUE happen only while the activity is not finishing.
                context.getRequestManager().reportComment(reportId, new ReportComment(reason, otherText, commentsOrChatType), new LogListener<String>(String.class) {
                    @Override
                    public void error(VolleyError requestError, String message) {
                        if (!context.isFinishing() && requestError != null) {
                            String errorCode = LogListener.getErrorCode(requestError);
                            if (errorCode != null) {
                                if (!errorCode.equals("already_reported")) {
                                    NetworkErrorHandler.showNetworkError(context, requestError);
                                } else {
                                    Toast.makeText(context, R.string.report_error, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                NetworkErrorHandler.showNetworkError(context, requestError);
                            }
                        }
                        context.hideProgress();
                    }

                    @Override
                    public void response(String response) {
                        context.hideProgress();
                        if (!context.isFinishing()) {
                            Toast.makeText(context, context.getResources().getString(R.string.Report_Submitted), Toast.LENGTH_LONG).show();
                            if (callback != null) {
                                callback.onResponse(Boolean.TRUE);
                            }
                        }
                    }
                });
            } else if (type == 2) {
                // Dialog report, with the same error and success handling as the comment branch.
                context.getRequestManager().reportDialog(reportId, new ReportDialog(reason, otherText, commentsOrChatType), new LogListener<String>(String.class) {
                    @Override
                    public void error(VolleyError requestError, String message) {
                        if (!context.isFinishing() && requestError != null) {
                            String errorCode = LogListener.getErrorCode(requestError);
                            if (errorCode != null) {
                                if (!errorCode.equals("already_reported")) {
                                    NetworkErrorHandler.showNetworkError(context, requestError);
                                } else {
                                    Toast.makeText(context, R.string.report_error, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                NetworkErrorHandler.showNetworkError(context, requestError);
                            }
                        }
                        context.hideProgress();
                    }

                    @Override
                    public void response(String response) {
                        context.hideProgress();
                        if (!context.isFinishing()) {
                            Toast.makeText(context, context.getResources().getString(R.string.Report_Submitted), Toast.LENGTH_LONG).show();
                            if (callback != null) {
                                callback.onResponse(Boolean.TRUE);
                            }
                        }
                    }
                });
            }
        } else if (context != null && !context.isFinishing()) {
            Toast.makeText(context, context.getResources().getString(R.string.Select_one_field), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The transparent window background lets the layout's own background define the visible shape.
     * The dialog keeps Dialog's default cancelable setting and is returned even when the activity
     * is finishing and it was not shown.
     */
    public static Dialog showViewDialog(Activity activity, View customView) {
        final Dialog dialog = createDialog(activity, customView);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        if (activity != null && !activity.isFinishing())
            dialog.show();
        return dialog;
    }

    /**
     * Opens url with ACTION_VIEW. When no app can handle it, the ActivityNotFoundException is
     * caught and a "no browser" toast is shown instead of crashing.
     */
    private static void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getResources().getString(R.string.Unable_find_browser), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates with a null root, so the root element's layout_ attributes have no parent to apply
     * to; callers put the view into a dialog or popup themselves.
     */
    public static View inflateView(Context context, int resource) {
        return LayoutInflater.from(context).inflate(resource, null);
    }

    /**
     * YES label, no "next time" box and no icon; the cancel view appears only if callbackNo is
     * non-null.
     */
    public static Dialog showYesNoDialog(Activity context, CharSequence text, ResponseCallback<Boolean> callbackYes, ResponseCallback<Boolean> callbackNo) {
        return showOkDialog(context, new SpannableStringBuilder(text), context.getResources().getString(R.string.YES_str), callbackYes, callbackNo, false, DialogIconPosition.NONE, 0);
    }

    /**
     * Each field is a pair of (value, label): the label is shown on a radio button, and onOk
     * receives the value plus optional free text. When fields is null, OK passes null to onOk.
     */
    public static Dialog showComboDialog(Activity context, String title, String description, String okText, String cancelText,
                                         ResponseCallback<Pair<String, String>> onOk, ResponseCallback<Boolean> onCancel, ArrayList<Pair<String, String>> fields) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View customView = inflater.inflate(R.layout.dialog_combo, null);
        TextView textViewTitle = customView.findViewById(R.id.dialog_title);
        TextView textViewDescription = customView.findViewById(R.id.dialog_description);
        TextView textViewOk = customView.findViewById(R.id.dialog_ok);
        TextView textViewCancel = customView.findViewById(R.id.dialog_cancel);
        RadioGroup radioGroup = customView.findViewById(R.id.radio_group);
        final EditText editText = customView.findViewById(R.id.other_text);
        // Single-element arrays let the click lambdas change the selection state, because captured
        // locals must be effectively final.
        final String[] selectedValue = new String[1];
        final boolean[] other = {false};
        textViewTitle.setText(title);
        textViewOk.setText(okText);
        textViewCancel.setText(cancelText);
        final Dialog customDialog = new Dialog(context);
        if (fields != null) {
            radioGroup.setVisibility(View.VISIBLE);
            for (Pair<String, String> pair : fields) {
                // One radio button is inflated per field, and each gets its own generated id so
                // the ids do not collide inside the RadioGroup.
                RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.radio_button, null);
                radioButton.setText(pair.second);
                radioButton.setId(View.generateViewId());
                radioButton.setOnClickListener((View view) -> {
                    selectedValue[0] = pair.first;
                    // The free-text field is tied to the label text, not the value: only a field
                    // whose label equals Report_Other shows the box and returns its text.
                    if (pair.second.equals(context.getString(R.string.Report_Other))) {
                        other[0] = true;
                        editText.setVisibility(View.VISIBLE);
                    } else {
                        other[0] = false;
                        editText.setVisibility(View.GONE);
                    }
                });
                radioGroup.addView(radioButton);
            }
        }
        // A null description hides the view; otherwise it is set as spannable with
        // LinkMovementMethod so any ClickableSpans in it react to taps.
        if (description == null) {
            textViewDescription.setVisibility(View.GONE);
        } else {
            textViewDescription.setText(description, TextView.BufferType.SPANNABLE);
            textViewDescription.setMovementMethod(LinkMovementMethod.getInstance());
        }

        customDialog.setContentView(customView);
        customDialog.setCancelable(false);
        if (customDialog.getWindow() != null) {
            customDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        try {
            if (!context.isFinishing())
                customDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cancel view is made visible only when onCancel is given; it dismisses and then
        // reports false.
        if (onCancel != null) {
            textViewCancel.setVisibility(View.VISIBLE);
            textViewCancel.setOnClickListener((View view) -> {
                customDialog.dismiss();
                onCancel.onResponse(false);
            });
        }
        // With fields but no selection, OK shows a toast and the dialog stays open. With a
        // selection it dismisses and passes (value, typed text), or (value, null) when the choice
        // is not "other". A null onOk only dismisses.
        textViewOk.setOnClickListener((View view) -> {
            if (onOk != null) {
                if (fields != null) {
                    if (selectedValue[0] == null) {
                        Toast.makeText(context, context.getResources().getString(R.string.Select_one_field), Toast.LENGTH_LONG).show();
                    } else {
                        customDialog.dismiss();
                        if (other[0]) {
                            onOk.onResponse(new Pair<>(selectedValue[0], editText.getText().toString()));
                        } else {
                            onOk.onResponse(new Pair<>(selectedValue[0], null));
                        }
                    }
                } else {
                    customDialog.dismiss();
                    onOk.onResponse(null);
                }
            } else {
                customDialog.dismiss();
            }
        });

        return customDialog;
    }

    /**
     * Only sets the content view; window background, cancelability and show() are left to the
     * caller.
     */
    public static Dialog createDialog(Activity context, View customView) {
        final Dialog customDialog = new Dialog(context);
        customDialog.setContentView(customView);
        return customDialog;
    }

    /**
     * icon is a drawable resource id placed on the side given by dialogIconPosition, with YES as
     * the button label.
     */
    public static Dialog showIconDialog(Activity context, CharSequence text, ResponseCallback<Boolean> callbackYes, ResponseCallback<Boolean> callbackNo, DialogIconPosition dialogIconPosition, int icon) {
        return showOkDialog(context, new SpannableStringBuilder(text), context.getResources().getString(R.string.YES_str), callbackYes, callbackNo, false, dialogIconPosition, icon);
    }

    /**
     * Like showYesNoDialog but with a caller-chosen label for the confirm button.
     */
    public static Dialog showCustomButtonDialog(Activity context, CharSequence text, String button, ResponseCallback<Boolean> callbackYes, ResponseCallback<Boolean> callbackNo) {
        return showOkDialog(context, new SpannableStringBuilder(text), button, callbackYes, callbackNo, false, DialogIconPosition.NONE, 0);
    }

    /**
     * Combines a custom button label with an icon placement.
     */
    public static Dialog showIconButtonDialog(Activity context, CharSequence text, String button, ResponseCallback<Boolean> callbackYes, ResponseCallback<Boolean> callbackNo, DialogIconPosition dialogIconPosition, int icon) {
        return showOkDialog(context, new SpannableStringBuilder(text), button, callbackYes, callbackNo, false, dialogIconPosition, icon);
    }

    /**
     * Shows a focusable PopupWindow 220dp wide with one text row per value. Tapping a row
     * dismisses the popup and then passes that row's text to the callback. Any exception is
     * printed and the popup is simply not shown.
     */
    public static void showPopupMenu(final Activity activity, View anchor, ResponseCallback<String> callback, String... popupValues) {
        try {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RelativeLayout ll = (RelativeLayout) inflater.inflate(R.layout.popup,
                    null);
            LinearLayout listLayout = (LinearLayout) ll.getChildAt(0);
            final PopupWindow popup = new PopupWindow(ll, DisplayUtils.dpToPxInt(220),
                    LinearLayout.LayoutParams.WRAP_CONTENT, true);
            for (final String value : popupValues) {
                TextView textView = (TextView) inflater.inflate(R.layout.item_popup_text, null);
                textView.setText(value);
                textView.setOnClickListener((View v) -> {
                    popup.dismiss();
                    callback.onResponse(value);
                });
                listLayout.addView(textView);
            }

            // Example: at density 2 (densityDpi 320) and heightPixels 1920, the threshold is 1920
            // - 400 = 1520. An anchor at y 1600 is above it, so the popup drops down 200px higher
            // to stay on screen.
            int[] loc_int = new int[2];
            anchor.getLocationInWindow(loc_int);
            int anchorY = loc_int[1];
            System.out.println("Position Y:" + anchorY);
            int displayHeight = activity.getResources().getDisplayMetrics().heightPixels - DisplayUtils.dpToPxInt(200);
            System.out.println("Height:" + displayHeight);
            // Near the bottom of the screen the popup is shifted upwards
            if (anchorY > (displayHeight))
                popup.showAsDropDown(anchor, 0, -(DisplayUtils.dpToPxInt(100)));
            else
                popup.showAsDropDown(anchor, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same popup and positioning as showPopupMenu. Rows whose text equals Report_str, Block_user
     * or Report_and_block are colored red, and all others use popup_text.
     */
    public static void showStyledPopupMenu(final Activity activity, View anchor, ResponseCallback<String> callback, String... popupValues) {
        try {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RelativeLayout ll = (RelativeLayout) inflater.inflate(R.layout.popup,
                    null);
            LinearLayout listLayout = (LinearLayout) ll.getChildAt(0);
            final PopupWindow popup = new PopupWindow(ll, DisplayUtils.dpToPxInt(220),
                    LinearLayout.LayoutParams.WRAP_CONTENT, true);
            for (final String value : popupValues) {
                TextView textView = (TextView) inflater.inflate(R.layout.item_popup_text, null);
                textView.setText(value);
                if (value.equals(activity.getString(R.string.Report_str)) ||
                        value.equals(activity.getString(R.string.Block_user)) ||
                        value.equals(activity.getString(R.string.Report_and_block))) {
                    textView.setTextColor(ContextCompat.getColor(activity, R.color.red));
                } else {
                    textView.setTextColor(ContextCompat.getColor(activity, R.color.popup_text));
                }
                // getDimension already returns pixels, so the size is given as COMPLEX_UNIT_PX to
                // avoid scaling it a second time.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.text_16));
                textView.setOnClickListener((View v) -> {
                    popup.dismiss();
                    callback.onResponse(value);
                });
                listLayout.addView(textView);
            }

            int[] loc_int = new int[2];
            anchor.getLocationInWindow(loc_int);
            int anchorY = loc_int[1];
            System.out.println("Position Y:" + anchorY);
            int displayHeight = activity.getResources().getDisplayMetrics().heightPixels - DisplayUtils.dpToPxInt(200);
            System.out.println("Height:" + displayHeight);
            // Near the bottom of the screen the popup is shifted upwards
            if (anchorY > (displayHeight))
                popup.showAsDropDown(anchor, 0, -(DisplayUtils.dpToPxInt(100)));
            else
                popup.showAsDropDown(anchor, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the dialog_ok layout through showViewDialog, so unlike showOkDialog this dialog stays
     * cancelable by default. The "next time" box is hidden. Example: cost 50 builds "<buy text> 50
     * <coins text>?".
     */
    public static void showBuyLevelUpDialog(Activity activity, int cost, VoidCallback callback) {
        View customView = inflateView(activity, R.layout.dialog_ok);
        Dialog dialog = showViewDialog(activity, customView);
        TextView textViewDescription = customView.findViewById(R.id.ok_dialog_description);
        TextView textViewOk = customView.findViewById(R.id.ok_dialog_ok);
        TextView textViewCancel = customView.findViewById(R.id.ok_dialog_cancel);
        CheckBox checkBoxNextTime = customView.findViewById(R.id.ok_dialog_show_next_time);

        String text = activity.getResources().getString(R.string.Do_you_want_to_buy_level_up) + " " + cost + " " +
                activity.getResources().getString(R.string.Memecoins_str) + "?";

        textViewDescription.setText(text);
        textViewOk.setText(activity.getResources().getString(R.string.YES_str));
        textViewCancel.setVisibility(View.VISIBLE);
        checkBoxNextTime.setVisibility(View.GONE);
        textViewCancel.setOnClickListener((View view) -> dialog.dismiss());
        // The purchase callback runs before the dialog is dismissed; cancel only dismisses.
        textViewOk.setOnClickListener((View view) -> {
            callback.call();
            dialog.dismiss();
        });
    }

    /**
     * Shows the signed-in account's mute end.
     */
    public static void showMutedDialog(Activity activity, ResponseCallback<Boolean> callback, boolean showNextTimeBox) {
        // Passes the stored account's mute end string on, where it is parsed as an ISO date before
        // formatting.
        showMutedDialog(activity, new AppPreferences(activity).getAccount().getMuteUntil(), callback, showNextTimeBox);
    }

    /**
     * The message shows the mute end as dd.MM.yyyy HH:mm in the device's default time zone,
     * followed by the rules page address in the device's language. That address text itself is the
     * tap target.
     */
    public static void showMutedDialog(Activity activity, String muteUntil, ResponseCallback<Boolean> callback, boolean showNextTimeBox) {
        String url = "https://app.example/rules/" + Locale.getDefault().getLanguage() + ".html";

        SpannableString spannableString = new SpannableString(activity.getString(R.string.You_account_is_muted_until) + " " +
                PostFormatter.formatDate(PostFormatter.parseIsoDate(muteUntil), "dd.MM.yyyy HH:mm", TimeZone.getDefault()) + "\n" +
                activity.getString(R.string.muted_because) + " " +
                url);
        // The span covers the last url.length() characters, which are exactly the address because
        // it is appended last. Tapping logs "rules_click" and opens WebActivity with the header
        // text and url as extras.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AnalyticsLogger.logEvent(activity, "rules_click");
                activity.startActivity(new Intent(activity, WebActivity.class).putExtra("header_text", activity.getString(R.string.Rules)).putExtra("url", url));
            }
        }, spannableString.length() - url.length(), spannableString.length(), 0);
        // Uses the OK-only dialog, so the message has no cancel button.
        showSimpleOkDialog(activity, spannableString, callback, showNextTimeBox);
    }

    /**
     * Central OK dialog. Both callbacks receive !checkbox.isChecked(), and the box is hidden
     * unless showNextTimeBox is true. The cancel view is made visible only when callbackNo is non-null.
     * The dialog is not cancelable, so only these buttons close it.
     */
    public static Dialog showOkDialog(final Activity activity, SpannableStringBuilder text, String button, final ResponseCallback<Boolean> callbackYes, final ResponseCallback<Boolean> callbackNo, boolean showNextTimeBox, DialogIconPosition dialogIconPosition, int icon) {
        View customView = LayoutInflater.from(activity).inflate(R.layout.dialog_ok, null);
        TextView textViewDescription = customView.findViewById(R.id.ok_dialog_description);
        TextView textViewOk = customView.findViewById(R.id.ok_dialog_ok);
        TextView textViewCancel = customView.findViewById(R.id.ok_dialog_cancel);
        final CheckBox checkBoxNextTime = customView.findViewById(R.id.ok_dialog_show_next_time);
        // icon is a drawable resource id. Only the slot for the chosen side receives it, and 0 in
        // the other slots means no drawable there.
        switch (dialogIconPosition) {
            case NONE:
                textViewDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            case START:
                textViewDescription.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                break;
            case TOP:
                textViewDescription.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
                break;
            case END:
                textViewDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
                break;
            case BOTTOM:
                textViewDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, icon);
                break;
            default:
                textViewDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
        }
        textViewOk.setText(button);
        if (!showNextTimeBox) {
            checkBoxNextTime.setVisibility(View.GONE);
        }
        // SPANNABLE plus LinkMovementMethod keeps ClickableSpans in the text (such as the rules
        // link from showMutedDialog) tappable.
        textViewDescription.setText(text, TextView.BufferType.SPANNABLE);
        textViewDescription.setMovementMethod(LinkMovementMethod.getInstance());

        final Dialog customDialog = new Dialog(activity);
        customDialog.setContentView(customView);
        customDialog.setCancelable(false);
        if (customDialog.getWindow() != null) {
            customDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        try {
            if (!activity.isFinishing())
                customDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (callbackNo != null) {
            textViewCancel.setVisibility(View.VISIBLE);
            textViewCancel.setOnClickListener((View view) -> {
                customDialog.dismiss();
                callbackNo.onResponse(!checkBoxNextTime.isChecked());
            });
        }
        // OK dismisses first and then reads the checkbox, which still holds its state after
        // dismiss because the view object is kept.
        textViewOk.setOnClickListener((View view) -> {
            customDialog.dismiss();
            if (callbackYes != null) {
                callbackYes.onResponse(!checkBoxNextTime.isChecked());
            }
        });
        return customDialog;
    }

    /**
     * Uses the OK label and a null callbackNo, so no cancel view is shown.
     */
    public static Dialog showSimpleOkDialog(Activity activity, CharSequence text, ResponseCallback<Boolean> callback, boolean showNextTimeBox) {
        return showOkDialog(activity, new SpannableStringBuilder(text), activity.getResources().getString(R.string.OK), callback, null, showNextTimeBox, DialogIconPosition.NONE, 0);
    }

    /**
     * Passing null makes createRegisterDialog store an empty LoginData as the previous login data.
     */
    public static Dialog showRegisterDialog(BaseMediaActivity activity) {
        return createRegisterDialog(activity, null);
    }
}
