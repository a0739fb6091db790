/*
 * Asks for a birth date and a country, then checks the user is old enough before registering. The
 * country starts as US and can be changed through LanguageActivity; each change sets the minimum
 * age and its warning text through updateMinAge and showMinAge. On register, the picked date is
 * turned into whole years and compared with minAge. The date is passed on as a zero-padded
 * year-month-day string only when the age reaches the minimum; otherwise a not-eligible dialog is
 * shown.
 */
package com.solvonex.animesik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.solvonex.animesik.R;
import com.solvonex.animesik.util.DialogUtils;

import java.time.LocalDate;
import java.time.Period;
import java.util.Calendar;
import java.util.Locale;

public class AgeActivity extends BaseMediaActivity {

    // region BIND VIEW
    private DatePicker datePicker;
    private TextView countryText, errorText, registerButton;
    // endregion

    private int minAge = 0;
    /**
     * Country that decides the minimum age; set to US in onCreate and replaced by the locale
     * returned from LanguageActivity.
     */
    private Locale locale;


    //region NON LIFE CYCLE METHODS
    private void updateMinAge(Locale locale) {
        // GB gives 16; every other country code, listed or not, ends at 14, so the default case
        // also covers unknown codes.
        switch (locale.getCountry()) {
            case "GB":
                showMinAge(16);
                break;
            case "AT":
            case "BE":
            case "CZ":
            case "CY":
            case "ES":
            case "LT":
            case "LV":
            case "NL":
            case "PL":
            case "SL":
            case "SK":
            case "RO":
            case "SV":
            case "IT":
            case "IE":
            case "HU":
            case "GR":
            case "DE":
            case "FR":
            case "FI":
            case "DK":
            case "CR":
                showMinAge(14);
                break;
            default:
                showMinAge(14);
        }
    }

    /**
     * Counts whole years only, through Period.between from the birthday to today; a birthday one
     * day short of 14 years back gives 13, which is below a minimum of 14.
     */
    private int ageInYears(int year, int month, int day) {
        LocalDate now = LocalDate.now();
        LocalDate birthday = LocalDate.of(year, month, day);

        Period p = Period.between(birthday, now);
        return p.getYears();
    }
    //endregion

    //region CALLBACKS
    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void onCountryClicked(View v) {
        // 6611 is the request code that onActivityResult checks before it reads the chosen locale.
        startActivityForResult(new Intent(this, LanguageActivity.class)
                .putExtra("current_language", locale)
                .putExtra("language_type", 2), 6611);
    }

    private void onRegisterClicked(View v) {
        int year = datePicker.getYear();
        // DatePicker months run 0 to 11, while LocalDate.of and the formatted string need 1 to 12.
        int month = datePicker.getMonth() + 1;
        int day = datePicker.getDayOfMonth();

        Log.d("Date", "Year=" + year + " Month=" + month + " day=" + day);

        // An age equal to minAge passes. Month and day below 10 get a leading zero, so year Y,
        // month 7, day 5 becomes "Y-07-05".
        if (ageInYears(year, month, day) >= minAge)
            registerGoogle(year + "-" + (month < 10? "0" + month : month) + "-" + (day < 10? "0" + day : day));
        else
            DialogUtils.showCustomButtonDialog(
                    this,
                    getResources().getString(R.string.you_not_eligible_to_create_account),
                    getString(R.string.OK),
                    dialog -> {},
                    null
            );
    }
    //endregion

    private void showMinAge(int age) {
        // Sets the shown text and the enforced limit together, so the check always uses the age
        // the user was told.
        errorText.setText(getString(R.string.you_must_be_at_least, age));
        minAge = age;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful reply to this activity's own request, with data, changes the country;
        // a cancelled pick keeps the previous locale and limit.
        if (requestCode == 6611 && resultCode == RESULT_OK && data != null) {
            locale = (Locale) data.getSerializableExtra("locale");
            countryText.setText(locale.getDisplayCountry());
            updateMinAge(locale);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_age);

        datePicker = findViewById(R.id.datePicker);
        countryText = findViewById(R.id.tv_country);
        errorText = findViewById(R.id.tv_error);
        registerButton = findViewById(R.id.tv_register);

        findViewById(R.id.iv_back).setOnClickListener(this::onBackClicked);
        // US is not in the switch, so the starting limit comes from the default case.
        locale = Locale.US;
        countryText.setText(locale.getDisplayCountry());
        updateMinAge(locale);
        countryText.setOnClickListener(this::onCountryClicked);

        // The picker starts at today's date, giving an age of 0 until the user picks an earlier
        // birth date.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Log.d("Date", "Year=" + year + " Month=" + (monthOfYear + 1) + " day=" + dayOfMonth);
            }
        });

        registerButton.setOnClickListener(this::onRegisterClicked);
    }
}
