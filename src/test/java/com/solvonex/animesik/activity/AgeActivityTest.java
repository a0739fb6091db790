/*
 * Walks a signed-out user from the main screen into the age screen, picks a country through the
 * filtered country list, and checks how the minimum age and the eligibility dialog follow it.
 * Google sign-in is simulated by answering the activity's result request with an email. Results
 * between separately built activities are passed by hand through the shadows. The server account
 * is then checked for email, birth date and push token, and a second registration with the same
 * email must fail.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

/** J31: registering with Google from the signed-out main screen, after the age check per country. */
public class AgeActivityTest extends AppTest {
    /**
     * Returns null when no dialog has been shown or the latest one has no description view.
     */
    static String dialogText() {
        TextView text = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_description);
        return text == null ? null : text.getText().toString();
    }

    /** Sets the birth date to years ago plus days (negative: still before the birthday) and taps Register. */
    static void register(AgeActivity age, int years, int days) {
        // Example: years 15 and days 0 give today's date fifteen years back; a negative days value
        // moves the date forward, before the birthday.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.DAY_OF_MONTH, -days);
        ((DatePicker) age.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        age.findViewById(R.id.tv_register).performClick();
    }

    /** The user picks an account on the Google sign-in screen the activity opened. */
    static void pickGoogleAccount(Activity activity, String email) {
        // Fails unless the activity's latest request for a result was the Google sign-in one.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BaseMediaActivity.GOOGLE_SIGN_IN, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("email", email).putExtra("name", "Ann"));
        // Cleared so later reads of started activities see only what happens after sign-in.
        shadowOf(activity).clearNextStartedActivities();
    }

    @Test
    public void registersWithGoogleAfterAgeCheck() throws Exception {
        // No intent extras, and preferences are wiped after each test, so the main screen starts
        // signed out.
        NewNavigationActivity main = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        main.findViewById(R.id.sign_in_register).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        AgeActivity age = Robolectric.buildActivity(AgeActivity.class, next).setup().get();
        TextView error = age.findViewById(R.id.tv_error);
        // Before any country is picked, the error shows the minimum age 14.
        assertEquals(age.getString(R.string.you_must_be_at_least, 14), error.getText().toString());

        // Country through the country list: filtered, then picked.
        age.findViewById(R.id.tv_country).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(age).getNextStartedActivityForResult();
        // The value 2 is what the age screen passes when it opens the list to pick a country.
        assertEquals(2, pick.intent.getIntExtra("language_type", 0));
        LanguageActivity countries = Robolectric.buildActivity(LanguageActivity.class, pick.intent).setup().get();
        ((EditText) countries.findViewById(R.id.select_language_filter)).setText("united king");
        RecyclerView list = countries.findViewById(R.id.select_language_recycler_view);
        // Without a measure and layout the RecyclerView creates no child views, and getChildAt(0)
        // would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        assertTrue(countries.isFinishing());
        // Robolectric does not pass results between separately built activities, so the list's
        // result is handed to the age screen by hand.
        shadowOf(age).receiveResult(pick.intent, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        shadowOf(age).clearNextStartedActivities();
        assertEquals(Locale.UK.getDisplayCountry(), ((TextView) age.findViewById(R.id.tv_country)).getText().toString());
        // After the United Kingdom is picked, the minimum age becomes 16.
        assertEquals(age.getString(R.string.you_must_be_at_least, 16), error.getText().toString());

        // 15 in GB is too young: the dialog, no sign-in screen.
        register(age, 15, 0);
        assertEquals(age.getString(R.string.you_not_eligible_to_create_account), dialogText());
        // A null here shows that no sign-in screen was started after the refusal.
        assertEquals(null, shadowOf(age).getNextStartedActivity());
        register(age, 16, 0);
        pickGoogleAccount(age, "ann.age@example.com");
        // Registration completes through server calls, so the test waits until the next screen has
        // been started.
        waitFor(() -> shadowOf(age).peekNextStartedActivity() != null);
        Intent home = shadowOf(age).getNextStartedActivity();
        assertEquals(NewNavigationActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("show_nickname", false));
        String token = new AppPreferences(age).getAccount().getToken();
        JsonObject account = call("GET", "account/me", token, "").getAsJsonObject("account");
        assertEquals("ann.age@example.com", account.get("email").getAsString());
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -16);
        // %tF formats the date as year-month-day, sixteen years back from today, matching the date
        // picked above.
        assertEquals(String.format(Locale.US, "%tF", born), account.get("date_of_birth").getAsString());
        assertEquals("stub-push-token", new AppPreferences(age).getAccount().getAndroid_push_token());
        // Back on the main screen, signed in without a nickname: the nickname screen opens.
        NewNavigationActivity signedIn = Robolectric.buildActivity(NewNavigationActivity.class, home).setup().get();
        // The nickname screen opens because the new account was registered without a nickname.
        assertEquals(NicknameActivity.class.getName(), shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
        // The same Google account a second time: already registered.
        register(age, 30, 0);
        pickGoogleAccount(age, "ann.age@example.com");
        waitFor(() -> age.getString(R.string.account_already_exist).equals(ShadowToast.getTextOfLatestToast()));
    }
}
