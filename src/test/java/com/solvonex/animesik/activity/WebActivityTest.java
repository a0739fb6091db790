/*
 * Tests WebActivity showing a URL and showing inline HTML. It checks the title taken from
 * header_text, what the WebView was asked to load, and the dots-menu action that opens the page in
 * a browser. open builds and fully starts the activity with one content extra, and openInBrowser
 * opens the popup menu and taps its first item. The second half turns on Robolectric's activity
 * check, so no browser resolves and the menu shows a toast instead.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J37: a page in the web screen, opened in a browser from the dots menu. */
public class WebActivityTest extends AppTest {
    /**
     * key is "url" or "html"; setup() creates, starts and resumes the activity before it is
     * returned.
     */
    static WebActivity open(String header, String key, String value) {
        return Robolectric.buildActivity(WebActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("header_text", header).putExtra(key, value)).setup().get();
    }

    static void openInBrowser(WebActivity web) {
        web.findViewById(R.id.web_activity_dots).performClick();
        // The popup's content view wraps the menu in one ViewGroup, so the menu items are the
        // children of its first child.
        ViewGroup menu = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        // Checking the label before tapping makes a reordered menu fail here rather than tap some
        // other action.
        assertEquals(web.getString(R.string.Open_in_browser), ((TextView) menu.getChildAt(0)).getText().toString());
        menu.getChildAt(0).performClick();
    }

    @Test
    public void showsPageAndOpensItInBrowser() {
        String url = server.baseUrl() + "s3/media/rules.html";
        WebActivity web = open(RuntimeEnvironment.getApplication().getString(R.string.Rules), "url", url);
        assertEquals(web.getString(R.string.Rules), ((TextView) web.findViewById(R.id.web_title)).getText().toString());
        WebView view = web.findViewById(R.id.web_activity_web_view);
        // The WebView shadow records the URL it was asked to load; no page is fetched.
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        openInBrowser(web);
        // The browser request is an ACTION_VIEW intent whose data is the same URL.
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());

        // Inline html is shown instead of a url; without a browser the menu gives a toast.
        WebActivity html = open("Help", "html", "<p>Be nice</p>");
        // Inline HTML goes through loadDataWithBaseURL, not loadUrl, and is passed unchanged.
        assertEquals("<p>Be nice</p>", shadowOf((WebView) html.findViewById(R.id.web_activity_web_view)).getLastLoadDataWithBaseURL().data);
        // With this on, starting an intent that no activity resolves fails, which leads the screen
        // to show the no-browser toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        openInBrowser(html);
        assertEquals(html.getString(R.string.Unable_find_browser), ShadowToast.getTextOfLatestToast());
        html.findViewById(R.id.web_back).performClick();
        // The back button finishes the activity.
        assertTrue(html.isFinishing());
    }
}
