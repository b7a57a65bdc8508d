/*
 * Runs the sign-in form against a local DAV server and checks the account and settings it leaves
 * behind. signIn stores the server root as the server URL in default shared preferences, fills the
 * form, clicks next, then polls the main looper, since the sign-in result is not ready when the
 * click returns. It stops once the activity finishes, a toast appears, or about five seconds pass.
 * accounts lists accounts of the app's type so tests can count them.
 */
package com.welbelix.sync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.DavServer;
import com.welbelix.sync.syncadapter.AccountSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignIntActivityTest {

    /** Submits the login form against radicale; waits for a toast or the end of the activity. */
    static SignIntActivity signIn(String user, String password) throws Exception {
        // commit() writes synchronously, so the URL is stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SignIntActivity.KEY_SERVER_URL, DavServer.root()).commit();
        SignIntActivity activity = Robolectric.buildActivity(SignIntActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.userName)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btNext).performClick();
        // Up to 100 rounds of 50 ms, about five seconds; the helper returns the activity without
        // asserting which outcome ended the wait.
        for (int i = 0; i < 100 && !activity.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    static Account[] accounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType(RuntimeEnvironment.getApplication().getString(R.string.account_type));
    }

    @Test
    public void signInFindsTheAddressBookAndAddsTheAccount() throws Exception {
        DavServer server = new DavServer();
        // A finishing activity marks a successful sign-in.
        assertTrue(signIn(server.user, server.password).isFinishing());
        Account account = accounts()[0];
        AccountSettings settings = new AccountSettings(RuntimeEnvironment.getApplication(), account, false);
        assertEquals(server.user, account.name);
        assertEquals(server.password, settings.getPassword());
        // The contacts URL is the address book found under the server, while the calendar URL is
        // the server root itself.
        assertEquals(server.url("contacts/"), settings.getUrl());
        assertEquals(server.url(""), settings.getCalendarUrl());
        assertTrue(settings.isPreemptive());
        // Both contacts and calendar are set to sync automatically for the new account.
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY));

        // Signing in again after the server refused the stored password mends the account.
        AccountManager.get(RuntimeEnvironment.getApplication()).setPassword(account, "stale");
        // A wrong password and a cleared URL leave the account needing sign-in; the second sign-in
        // must update that account rather than add another.
        AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(account, AccountSettings.KEY_URL, null);
        assertTrue(signIn(server.user, server.password).isFinishing());
        assertEquals(1, accounts().length);
        // The settings object made before the second sign-in reports the restored password and
        // URL.
        assertEquals(server.password, settings.getPassword());
        assertEquals(server.url("contacts/"), settings.getUrl());
    }

    @Test
    public void wrongPasswordToastsAndAddsNoAccount() throws Exception {
        DavServer server = new DavServer();
        // The server refuses the password, so the wait ends on the authentication error toast and
        // no account is created.
        signIn(server.user, "wrong");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.authentication_error_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(0, accounts().length);
    }

    @Test
    public void emptyFieldToastsTheWarningAndBackCloses() throws Exception {
        // An empty password fails the form check, and the warning toast ends the wait.
        SignIntActivity activity = signIn("ann", "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.id_password_warning), ShadowToast.getTextOfLatestToast());
        assertEquals("Sign in with your Apple ID and an app-specific password.",
                ((TextView) activity.findViewById(R.id.tvSubTitle)).getText().toString());
        // tvBack finishes the activity.
        activity.findViewById(R.id.tvBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
