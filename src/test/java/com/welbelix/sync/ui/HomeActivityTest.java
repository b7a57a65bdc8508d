/*
 * Exercises HomeActivity under Robolectric: a launch from the launcher intent, extras arriving
 * through new intents, the permission prompt, the help list, the about and coffee menu items, and
 * the sync interval dialog. Contacts and calendar write permissions are granted before every test
 * so most tests reach the normal home screen; one test denies calendar again to reach the prompt.
 * The static helpers start the activity, give the RecyclerView a fixed size so its rows exist as
 * children, and read a TextView's text from a row.
 */
package com.welbelix.sync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.ui.dialog.IntervalDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Runs before each test, so every test starts with both permissions granted unless it denies
     * one itself.
     */
    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * Passes the package's launcher intent, so the activity sees the same action and category as a
     * real launch; visible() attaches the window so the toolbar and its menu are set up.
     */
    static HomeActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welbelix.icloud.sync");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launch).setup().visible();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    static RecyclerView recycler(HomeActivity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // A RecyclerView creates no child rows until it is measured and laid out; 480 by 1600
        // pixels fits enough rows for getChildAt(2) in these tests.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    /**
     * Throws ClassCastException when the id is not a TextView and NullPointerException when the
     * row lacks that id.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensHomeWithHelpAndEntries() {
        HomeActivity activity = start();
        // With no account of the app's type, the subtitle is the no_account string.
        assertEquals(activity.getString(R.string.no_account), activity.getSupportActionBar().getSubtitle());
        RecyclerView recycler = recycler(activity);
        String[] titles = activity.getResources().getStringArray(R.array.help_question_titles);
        // One row per help question title, so adding a title to the array changes the expected
        // count with it.
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        assertEquals(titles[0], text(recycler.getChildAt(0), R.id.tvName));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu();
        assertTrue(menu.findItem(R.id.menuHelp).isVisible());
        assertTrue(menu.findItem(R.id.menuAbout).isVisible());
        assertTrue(menu.findItem(R.id.menuCoffee).isVisible());
        // The interval item stays hidden while no account exists; the interval test adds an
        // account first to reach it.
        assertFalse(menu.findItem(R.id.menuContactsInterval).isVisible());
    }

    @Test
    public void notificationExtrasOpenSignInOrTheChangedItem() {
        // AUTH_ISSUE makes the activity start sign-in during setup() itself, since the assertion
        // runs without idling the looper.
        Intent auth = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("AUTH_ISSUE", true);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, auth).setup().get();
        assertEquals(SignIntActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(((Toolbar) activity.findViewById(R.id.toolBar)).getMenu().findItem(R.id.menuSignIn).isVisible());

        // onNewIntent is called directly on the running activity; CARD with ITEM_ID 5 yields the
        // raw contact URI ending in raw_contacts/5.
        activity.onNewIntent(new Intent().putExtra("CARD", true).putExtra("ITEM_ID", 5L));
        assertEquals("content://com.android.contacts/raw_contacts/5", shadowOf(activity).getNextStartedActivity().getDataString());
        // CAL needs no id and opens the calendar's time URI.
        activity.onNewIntent(new Intent().putExtra("CAL", true));
        assertEquals("content://com.android.calendar/time", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutPermissionsTheHomeAsksForThem() {
        // Denying only the calendar permission is enough to bring up the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        HomeActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button leads to the permission request; the idle runs anything the click
        // posted before the request is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // One denied entry among the results is enough for the activity to finish, even though the
        // other permission is granted.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        // An interrupted request gives empty results, as a denial closes.
        HomeActivity interrupted = start();
        // Request code 1 is sent with no prompt shown, so the handler does not rely on a prior
        // click.
        interrupted.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(interrupted.isFinishing());
    }

    @Test
    public void helpItemWithPageOpensItAndOneWithoutMailsSupport() {
        HomeActivity activity = start();
        RecyclerView recycler = recycler(activity);
        // Row 0 has a help page, and its index picks the same index in help_file_paths, which is
        // passed as the "data" extra.
        recycler.getChildAt(0).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(activity.getResources().getStringArray(R.array.help_file_paths)[0], page.getStringExtra("data"));

        // Row 2 has no page, so it sends mail to support; the ACTION_SENDTO intent travels inside
        // a chooser as EXTRA_INTENT.
        recycler.getChildAt(2).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.support_email), mail.getDataString());
    }

    @Test
    public void aboutShowsHeaderAndSupporters() {
        HomeActivity activity = start();
        // About fills the list with one header row followed by one row per supporter, hence
        // names.length + 1 below.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuAbout));
        ShadowLooper.idleMainLooper();
        RecyclerView recycler = recycler(activity);
        String[] names = activity.getResources().getStringArray(R.array.supporter_names);
        assertEquals(names.length + 1, recycler.getAdapter().getItemCount());
        assertTrue(text(recycler.getChildAt(0), R.id.tvMsg).startsWith("Welbelix Sync keeps"));
        assertEquals(names[0], text(recycler.getChildAt(1), R.id.tvName));
        // Row 2 shows supporter index 1, because the header shifts every supporter row down by
        // one.
        assertEquals(activity.getResources().getStringArray(R.array.supporter_info)[1],
                text(recycler.getChildAt(2), R.id.tvInfo));
    }

    @Test
    public void coffeeYesOpensTheStorePage() {
        HomeActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuCoffee));
        ShadowLooper.idleMainLooper();
        // The coffee item shows an AlertDialog whose positive button opens a store page ending in
        // "id=" plus the paid app package name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=" + activity.getString(R.string.paid_app_package_name)));
    }

    @Test
    public void intervalDialogChecksCurrentAndSetsTheChoice() {
        // Adding an account of the app's type makes the subtitle show the account name and unhides
        // the interval item.
        Account account = new Account("ann@example.com", RuntimeEnvironment.getApplication().getString(R.string.account_type));
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
        // A periodic contacts sync of 3600 seconds is registered before launch so the dialog has a
        // current value to mark; "Every hour" is the label that must pair with 3600 in the
        // interval arrays.
        ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, android.os.Bundle.EMPTY, 3600);
        HomeActivity activity = start();
        assertEquals(account.name, activity.getSupportActionBar().getSubtitle());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuContactsInterval));
        ShadowLooper.idleMainLooper();
        IntervalDialog dialog = (IntervalDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(IntervalDialog.class.getSimpleName());
        ListView list = (ListView) dialog.getView().findViewById(R.id.listView);
        int[] values = activity.getResources().getIntArray(R.array.sync_interval_values);
        assertEquals(values.length, list.getAdapter().getCount());
        // The checked position is the row matching the current period.
        assertEquals("Every hour", list.getAdapter().getItem(list.getCheckedItemPosition()).toString());

        // Clicking the last row picks the last entry of sync_interval_values; afterwards the first
        // periodic sync carries that period and the dialog has removed itself.
        shadowOf(list).performItemClick(values.length - 1);
        ShadowLooper.idleMainLooper();
        assertEquals(values[values.length - 1],
                ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).get(0).period);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(IntervalDialog.class.getSimpleName()));
    }
}
