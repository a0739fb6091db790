/*
 * Drives the main screen through Robolectric lifecycle steps and checks what it does each time it
 * returns to the front. These checks are announcing a newly activated account and raising rank 0
 * to 1, showing the rating dialog only on the sixth start, and offering an in-app update through
 * FakeAppUpdateManager. Account state passes between test and screen through AppPreferences: it is
 * written before a screen is built and read back while waiting. The server's view is read from GET
 * account/me.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** J7: what the main screen checks each time it comes to the front. */
public class ResumeTest extends AppTest {
    /**
     * One preferences object over the test application; the screen built in each test uses the
     * same store, so what is written here before setup() is what it reads.
     */
    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    /**
     * Reads the description of a dialog built on the ok_dialog layout; a dialog without that view
     * gives a NullPointerException on getText.
     */
    private static String dialogText(Dialog d) {
        return ((TextView) d.findViewById(R.id.ok_dialog_description)).getText().toString();
    }

    @Test
    public void activationIsAnnouncedThenRankZeroLevelsUp() throws Exception {
        String token = signIn("annie@example.com", "annie");
        // the copy stored before the e-mail link was followed
        AccountResponse stale = prefs.getAccount();
        // Marking the stored copy unactivated means the activated flag can only come back from the
        // screen's own refresh, so the wait below passes only once the screen has fetched and
        // stored the account.
        stale.setActivated(false);
        prefs.setAccount(stale);
        // setup() runs create, start and resume, so the checks already run on this first resume.
        ActivityController<NewNavigationActivity> c = Robolectric.buildActivity(NewNavigationActivity.class).setup();
        waitFor(() -> prefs.getAccount().isActivated());
        assertEquals(c.get().getString(R.string.congratulations_activated), dialogText(ShadowDialog.getLatestDialog()));
        // Rank is still 0 on the server after the announcement, so the raise is left to a later
        // resume.
        assertEquals(0, call("GET", "account/me", token, "").getAsJsonObject("account").get("rank").getAsInt());

        // next time in front: rank 0 of an activated account goes up (free on the server)
        c.pause().resume();
        waitFor(() -> prefs.getAccount().getRank() == 1);
        assertEquals(1, call("GET", "account/me", token, "").getAsJsonObject("account").get("rank").getAsInt());
        // rank 1 asks no more
        c.pause().resume();
        // Nothing is awaited here, so the posted main-thread work is run before the server rank is
        // read; it staying 1 shows no second raise was asked for.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, call("GET", "account/me", token, "").getAsJsonObject("account").get("rank").getAsInt());
    }

    @Test
    public void rateDialogWaitsForItsSessionAndSkipsOnceAfterFiveStars() {
        // Six fresh screens each go through a full lifecycle, and the run number is the assertion
        // message so a failure names its run. Runs 1 to 4 come before the dialog's session, run 5
        // is spared by the flag set just before it, and only run 6 shows a RatingDialog.
        for (int i = 1; i <= 6; i++) {
            // a five-star rating given elsewhere spares the user the dialog once
            if (i == 5) prefs.setShowEnjoyDialog(true);
            // Cleared each run so getLatestDialog can only return a dialog from this run's screen.
            ShadowDialog.reset();
            Robolectric.buildActivity(NewNavigationActivity.class).setup().pause().stop().destroy();
            assertEquals(String.valueOf(i), i == 6, ShadowDialog.getLatestDialog() instanceof RatingDialog);
        }
    }

    @Test
    public void updatePromptAndRestartWhenDownloaded() throws Exception {
        ActivityController<NewNavigationActivity> c = Robolectric.buildActivity(NewNavigationActivity.class).setup();
        NewNavigationActivity a = c.get();
        // The test manager is put into the private appUpdateManager field by reflection after
        // setup, so only calls made from here on reach it.
        FakeAppUpdateManager play = new FakeAppUpdateManager(a);
        Field manager = NewNavigationActivity.class.getDeclaredField("appUpdateManager");
        manager.setAccessible(true);
        manager.set(a, play);

        // a failed update flow asks again: nothing available, no prompt
        a.onActivityResult(17362, 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(play.isConfirmationDialogVisible());
        // setUpdateAvailable(2) offers version code 2, so the same failed result now brings up the
        // confirmation dialog.
        play.setUpdateAvailable(2);
        a.onActivityResult(17362, 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(play.isConfirmationDialogVisible());

        // Accepting and finishing the download leaves an install pending, which the following
        // resume finds and reports in a snackbar with a restart action.
        play.userAcceptsUpdate();
        play.downloadStarts();
        play.downloadCompletes();
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = a.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(a.getString(R.string.update_downloaded), message.getText().toString());
        TextView restart = a.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(a.getString(R.string.restart), restart.getText().toString());
        // The restart action completes the update, which FakeAppUpdateManager reports as its
        // install splash screen being visible.
        restart.performClick();
        assertTrue(play.isInstallSplashScreenVisible());
    }
}
