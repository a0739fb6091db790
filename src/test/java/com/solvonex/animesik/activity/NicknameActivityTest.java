/*
 * Drives the nickname screen against the test server. One account is registered holding the
 * nickname the checks later find taken, and a second is created, registered and stored in
 * AppPreferences. The test then types into the nickname field and reads the message view after
 * each edit: rule failures are expected at once, while availability comes from the server, so
 * those checks wait on the message text. A valid name is saved and checked both in preferences and
 * on the server. Last, a second screen's save is refused with a toast.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J34: choosing a nickname by its rules and the server's check, then a refused second change. */
public class NicknameActivityTest extends AppTest {
    @Test
    public void checksRulesAndAvailabilityThenSavesOnce() throws Exception {
        // This registration owns "takenname", which the availability check must later report as
        // not available.
        register("taken.nick@example.com", "takenname");
        // An account is created first and only then registered, so the token below belongs to a
        // registered account whose nickname is still free.
        String token = call("POST", "account/create", null, "{}").get("token").getAsString();
        call("POST", "account/register/firebase/stub-id:dave.nick@example.com", token, "{}");
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // The server's account goes into preferences before the screen is built, and the saved
        // nickname is later read back from there.
        prefs.setAccount(new Gson().fromJson(call("GET", "account/me", token, "").get("account"), AccountResponse.class));

        NicknameActivity screen = Robolectric.buildActivity(NicknameActivity.class).setup().get();
        EditText input = screen.findViewById(R.id.nickname_input);
        TextView message = screen.findViewById(R.id.nickname_message);
        // Each pair is an input and the name of the string resource the message must show. For
        // example, "ab" has two characters and must give the minimum-length message, while the
        // sixteen letters a to p exceed the maximum.
        String[][] rules = {{"ab", "Must_be_at_least"}, {"abcdefghijklmnop", "Must_be_less_than_15"},
                {"Nick", "Must_contain_only_letters"}, {"1abc", "Shouldnt_start_from_a_number"}};
        for (String[] rule : rules) {
            input.setText(rule[0]);
            // getIdentifier returns 0 when no string has that name, and getString(0) would then
            // throw rather than compare.
            int id = screen.getResources().getIdentifier(rule[1], "string", screen.getPackageName());
            assertEquals(screen.getString(id), message.getText().toString());
        }
        // an "available" reply that arrives after the name was edited on is not taken for the new text
        boolean[] replied = {false};
        // The flag is set once any request on the queue finishes, so the test can wait for the
        // availability reply to the first name without knowing what it says.
        screen.getRequestManager().getRequestQueue().addRequestFinishedListener(request -> replied[0] = true);
        input.setText("freename");
        // This edit lands before the reply for the previous name and fails the letters rule.
        input.setText("Nick");
        waitFor(() -> replied[0]);
        // The late reply must not overwrite the rule message shown for the current text.
        assertEquals(screen.getString(R.string.Must_contain_only_letters), message.getText().toString());
        // A taken name with an inner space must still reach the server check and be reported as
        // not available.
        register("taken.space@example.com", "taken two");
        input.setText("taken two");
        waitFor(() -> screen.getString(R.string.Nickname_is_not_available).equals(message.getText().toString()));
        input.setText(" dave ");
        // Leading and trailing spaces are removed in the field itself, right after setText.
        assertEquals("dave", input.getText().toString());
        waitFor(() -> screen.getString(R.string.Nickname_is_available).equals(message.getText().toString()));
        input.setText("takenname");
        waitFor(() -> screen.getString(R.string.Nickname_is_not_available).equals(message.getText().toString()));
        screen.findViewById(R.id.nickname_done).performClick();
        // Saving while the message says not available leaves the screen open.
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.iv_info).performClick();
        // The info icon opens a popup whose text views must include the rules description.
        assertTrue(texts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .contains(screen.getString(R.string.Nickname_must_be)));

        input.setText("dave rock");
        waitFor(() -> screen.getString(R.string.Nickname_is_available).equals(message.getText().toString()));
        screen.findViewById(R.id.nickname_done).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The new nickname must be both in preferences and on the server's account.
        assertEquals("dave rock", prefs.getAccount().getNickname());
        assertEquals("dave rock", call("GET", "account/me", token, "").getAsJsonObject("account").get("nickname").getAsString());

        // A second change soon after is refused by the server.
        NicknameActivity again = Robolectric.buildActivity(NicknameActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.nickname_input)).setText("dave roll");
        // The second screen gets its own available message before saving, so the refusal below
        // comes from the save itself.
        waitFor(() -> again.getString(R.string.Nickname_is_available).equals(((TextView) again.findViewById(R.id.nickname_message)).getText().toString()));
        again.findViewById(R.id.nickname_done).performClick();
        waitFor(() -> again.getString(R.string.already_changed_nickname).equals(ShadowToast.getTextOfLatestToast()));
        // The refusal shows only as a toast, and the screen stays open.
        assertFalse(again.isFinishing());
    }
}
