/*
 * Drives HTMLActivity and HelpWebViewActivity under Robolectric by launching each with intent
 * extras and checking what its web view was asked to load. For HTMLActivity the "data1" extra
 * carries the HTML and the boolean "data" extra decides whether a MessageDialog is added. For
 * HelpWebViewActivity the same keys carry a URL and a title. Each launch idles the main looper so
 * posted work, such as fragment transactions, has run before the assertions.
 */
package com.welbelix.sync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.ui.dialog.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HTMLActivityTest {

    /**
     * Builds a fresh HTMLActivity through create, start and resume with fixed HTML, then idles the
     * looper so the dialog fragment, when asked for, is already in the fragment manager.
     */
    private HTMLActivity start(boolean welcome) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HTMLActivity.class)
                .putExtra("data1", "<p>Hello page</p>").putExtra("data", welcome);
        HTMLActivity activity = Robolectric.buildActivity(HTMLActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void showsTheHtmlAndTheWelcomeOnlyWhenAsked() {
        HTMLActivity activity = start(true);
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // The shadow records the last loadDataWithBaseURL call, so this checks that the HTML
        // string was passed through as data, not loaded as a URL.
        assertEquals("<p>Hello page</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        // The dialog is found by its simple class name used as tag, so a different tag in the
        // activity makes this fail.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.class.getSimpleName()));

        assertNull(start(false).getSupportFragmentManager().findFragmentByTag(MessageDialog.class.getSimpleName()));
    }

    @Test
    public void cancelAndBackReturnHome() {
        HTMLActivity activity = start(false);
        // Calls the menu handler directly with a fake item, so no toolbar menu has to be inflated
        // or clicked.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuCancel));
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        HTMLActivity other = start(false);
        // Back takes the same route as cancel: an intent for HomeActivity is started.
        other.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpPageShowsTheUrlUnderItsTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpWebViewActivity.class)
                .putExtra("data", "file:///android_asset/privacy.html").putExtra("data1", "Privacy policy");
        HelpWebViewActivity activity = Robolectric.buildActivity(HelpWebViewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Here the web view is the root view of a WebViewFragment found by tag, not a view in the
        // activity layout, so the fragment must already be attached.
        WebView webView = (WebView) activity.getSupportFragmentManager()
                .findFragmentByTag(WebViewFragment.class.getSimpleName()).getView();
        // getLastLoadedUrl records loadUrl, which shows that this activity treats the "data" extra
        // as a URL.
        assertEquals("file:///android_asset/privacy.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Privacy policy", activity.getSupportActionBar().getTitle());
    }
}
