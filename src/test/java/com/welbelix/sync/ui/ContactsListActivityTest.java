/*
 * Tests the contact picker. Its list fragment loads rows in the background, so each step idles the
 * main looper until the rows match before it filters, searches, checks rows or finishes with the
 * picks as a result. Type 1 lists contacts of other accounts under visible, Google and all
 * filters. Type 2 lists the account's own contacts, and a failed load offers an error report by
 * mail. The last test checks ContactUtils.findContactId on its own.
 */
package com.welbelix.sync.ui;

import static com.welbelix.sync.ContactsFixture.GOOGLE;
import static com.welbelix.sync.ContactsFixture.addRawContact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.ContactsFixture;
import com.welbelix.sync.data.ContactItem;
import com.welbelix.sync.support.ContactUtils;
import com.welbelix.sync.ui.dialog.ConfirmDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsListActivityTest {
    /**
     * Has the app's account type, so only rows with this exact name and type count as the
     * account's own.
     */
    static final Account ACCOUNT = new Account("me@example.com", "com.welbelix.icloud.sync.account");
    ActivityController<ContactsListActivity> controller;

    /**
     * createIntent carries the account and the list type; the controller is kept in the field
     * after setup and visible.
     */
    ContactsListActivity open(int type) {
        controller = Robolectric.buildActivity(ContactsListActivity.class,
                ContactsListActivity.createIntent(RuntimeEnvironment.getApplication(), ACCOUNT, type)).setup().visible();
        return controller.get();
    }

    /**
     * The fragment is found under the tag of ExceptListFragment's simple name and used only as a
     * ListFragment.
     */
    static ListFragment list(ContactsListActivity activity) {
        return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag(ExceptListFragment.class.getSimpleName());
    }

    /** Idles the main looper until the list's rows are the given names, or five seconds pass. */
    static List<String> waitForNames(ContactsListActivity activity, String... expected) throws InterruptedException {
        List<String> names = new ArrayList<>();
        // Sleeping lets the background load progress, and idling delivers its result. The last
        // names are returned rather than failing, so the caller's assertEquals shows what was
        // listed.
        for (int i = 0; i < 100 && !names.equals(Arrays.asList(expected)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            ListView view = list(activity).getListView();
            names.clear();
            for (int row = 0; row < view.getAdapter().getCount(); row++) {
                names.add(view.getAdapter().getItem(row).toString());
            }
        }
        return names;
    }

    static void select(ContactsListActivity activity, int menuId) {
        // Calls the fragment's handler directly with a fake item that carries only the id,
        // bypassing the toolbar.
        list(activity).onOptionsItemSelected(new RoboMenuItem(menuId));
    }

    @Test
    public void otherAccountsListByFilterSearchAndReturnThePicks() throws Exception {
        ContactsFixture.register();
        addRawContact("g@gmail.com", GOOGLE, "Gail Visible");
        ContactsFixture.hide(addRawContact("g@gmail.com", GOOGLE, "Greta Hidden"));
        addRawContact("o@other.org", "org.other", "Olga Visible");
        ContactsFixture.hide(addRawContact("o@other.org", "org.other", "Otto Hidden"));
        // Another type under the account's own name is another account.
        addRawContact(ACCOUNT.name, "org.other", "Zoe Visible");
        long linked = addRawContact("g@gmail.com", GOOGLE, "Anna Linked");
        // The Google "Anna Linked" is joined to a raw contact of this account. Neither copy shows
        // in any list below, so contacts already joined to the account are left out.
        ContactsFixture.keepTogether(linked, addRawContact(ACCOUNT.name, ACCOUNT.type, "Anna Linked"));

        ContactsListActivity activity = open(1);
        // Type 1 opens on the visible filter: only Google's visible contact, with that filter's
        // menu item disabled as the current choice.
        assertEquals(Arrays.asList("Gail Visible"), waitForNames(activity, "Gail Visible"));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolBar);
        assertFalse(toolbar.getMenu().findItem(R.id.menuVisibleContact).isEnabled());
        ListView view = list(activity).getListView();
        view.setItemChecked(0, true);

        // Another filter lists other rows: no check stays behind.
        select(activity, R.id.menuGoogleContact);
        assertEquals(Arrays.asList("Gail Visible", "Greta Hidden"), waitForNames(activity, "Gail Visible", "Greta Hidden"));
        assertEquals(0, view.getCheckedItemCount());
        // The active filter's item is disabled and the one left behind is enabled again.
        assertFalse(toolbar.getMenu().findItem(R.id.menuGoogleContact).isEnabled());
        assertTrue(toolbar.getMenu().findItem(R.id.menuVisibleContact).isEnabled());

        select(activity, R.id.menuAllContact);
        String[] all = {"Gail Visible", "Greta Hidden", "Olga Visible", "Otto Hidden", "Zoe Visible"};
        // The all filter adds other accounts' hidden contacts and Zoe, whose account only shares
        // its name with this one.
        assertEquals(Arrays.asList(all), waitForNames(activity, all));

        // The search ignores case; a check stays with its contact when the search clears.
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        String[] visible = {"Gail Visible", "Olga Visible", "Zoe Visible"};
        search.setQuery("visible", false);
        assertEquals(Arrays.asList(visible), waitForNames(activity, visible));
        // Position 1 of the filtered list is Olga Visible.
        view.performItemClick(null, 1, 1);
        search.setQuery("", false);
        assertEquals(Arrays.asList(all), waitForNames(activity, all));
        assertEquals(1, view.getCheckedItemCount());
        // In the full list Olga sits at position 2, and that is the checked row.
        assertTrue(view.isItemChecked(2));
        search.setQuery("visible", false);
        assertEquals(Arrays.asList(visible), waitForNames(activity, visible));

        // Select all clears the search: the whole list shows again, every row checked.
        select(activity, R.id.menuSelectAll);
        assertEquals(Arrays.asList(all), waitForNames(activity, all));
        // All five rows end up checked, though the search had narrowed the list to three.
        assertEquals(5, view.getCheckedItemCount());
        // Unchecking every row except position 2 leaves Olga Visible as the only pick.
        for (int row : new int[]{0, 1, 3, 4}) {
            view.setItemChecked(row, false);
        }
        select(activity, R.id.menuDone);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The picks come back as ContactItem parcelables under "result".
        ArrayList<ContactItem> picks = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("result");
        assertEquals(1, picks.size());
        assertEquals("o@other.org", picks.get(0).getAccountName());
        assertEquals("org.other", picks.get(0).getAccountType());
        // The pick's contact id must match the contact its raw contact belongs to in the provider.
        assertEquals(ContactsFixture.contactIdOf(picks.get(0).getRawId()), picks.get(0).getContactId());
    }

    @Test
    public void ownContactsListAndReturnType2() throws Exception {
        ContactsFixture.register();
        addRawContact("g@gmail.com", GOOGLE, "Gail Google");
        addRawContact(ACCOUNT.name, ACCOUNT.type, "Mia Mine");
        long max = addRawContact(ACCOUNT.name, ACCOUNT.type, "Max Mine");
        // Type 2 lists only this account's contacts, so the Google one stays out.
        ContactsListActivity activity = open(2);
        String[] mine = {"Mia Mine", "Max Mine"};
        assertEquals(Arrays.asList(mine), waitForNames(activity, mine));
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        search.setQuery("max", false);
        assertEquals(Arrays.asList("Max Mine"), waitForNames(activity, "Max Mine"));
        // Row 0 of the search result is Max Mine, and its check survives clearing the search.
        list(activity).getListView().performItemClick(null, 0, 0);
        search.setQuery("", false);
        assertEquals(Arrays.asList(mine), waitForNames(activity, mine));
        select(activity, R.id.menuDone);
        Intent result = shadowOf(activity).getResultIntent();
        // The result echoes the list type under "TYPE".
        assertEquals(2, result.getIntExtra("TYPE", 0));
        ArrayList<ContactItem> picks = result.getParcelableArrayListExtra("result");
        assertEquals(1, picks.size());
        // The pick is identified by the raw id returned when Max Mine was added.
        assertEquals(max, picks.get(0).getRawId());
        assertEquals(ACCOUNT.name, picks.get(0).getAccountName());
    }

    @Test
    public void aListErrorOffersAMailedReportOrFinishes() throws Exception {
        // No contacts provider: the query fails and the list reports the error.
        ContactsListActivity activity = open(1);
        ConfirmDialogFragment dialog = null;
        // Uses the same 5-second polling as waitForNames, here for the dialog tagged with
        // ConfirmDialogFragment's simple name.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            dialog = (ConfirmDialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(ConfirmDialogFragment.class.getSimpleName());
        }
        dialog.getView().findViewById(R.id.tvOk).performClick();
        // The started intent wraps the mail intent under EXTRA_INTENT, the way a chooser intent
        // does.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String trace = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mailed stack trace is cut to 350 characters and begins with the exception class.
        assertEquals(350, trace.length());
        assertTrue(trace.startsWith("java.lang.NullPointerException"));
        // Offering the report leaves the activity open; only a negative answer through
        // onConfirmResult finishes it.
        assertFalse(activity.isFinishing());

        activity.onConfirmResult(false, -1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void findContactIdGivesTheRawContactsContact() {
        ContactsFixture.register();
        long first = addRawContact("g@gmail.com", GOOGLE, "Gail");
        long second = addRawContact("o@other.org", "org.other", "Olga");
        // keepTogether joins raw contacts from two accounts into one contact, so both must resolve
        // to the same positive id.
        ContactsFixture.keepTogether(first, second);
        long contact = ContactUtils.findContactId(RuntimeEnvironment.getApplication(), first);
        assertTrue(contact > 0);
        assertEquals(contact, ContactUtils.findContactId(RuntimeEnvironment.getApplication(), second));
        // An unknown raw id gives -1 rather than throwing.
        assertEquals(-1, ContactUtils.findContactId(RuntimeEnvironment.getApplication(), 999));
    }
}
