/*
 * Walks the paid contact-copy flow from the home screen. The copy menu first checks for a
 * purchase, goes to buying when the check is cancelled, and then opens the picker for other
 * accounts' contacts. Each result is fed back through the activity shadow to the intent it
 * answers, in the order the intents were started. The picks are copied into the sync account as
 * dirty raw contacts joined to their sources, and a later sync uploads them as cards.
 */
package com.welbelix.sync.ui;

import static com.welbelix.sync.ContactsFixture.GOOGLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.ContactsFixture;
import com.welbelix.sync.DavServer;
import com.welbelix.sync.data.ContactItem;
import com.welbelix.sync.syncadapter.ContactsSyncAdapterService;
import com.welbelix.sync.ui.billing.CheckPurchasedActivity;
import com.welbelix.sync.ui.billing.PurchaseCopyContactActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CopyContactsTest {
    ContentResolver resolver;

    /**
     * Adds a raw contact under another account, with a mobile phone and a work email; each type
     * goes into DATA2 as a string.
     */
    long contact(String name, String phone, String email) {
        long rawId = ContactsFixture.addRawContact("o@other.org", "org.other", name);
        for (String[] row : new String[][]{{Phone.CONTENT_ITEM_TYPE, phone, "" + Phone.TYPE_MOBILE},
                {Email.CONTENT_ITEM_TYPE, email, "" + Email.TYPE_WORK}}) {
            ContentValues values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, rawId);
            values.put(Data.MIMETYPE, row[0]);
            values.put(Data.DATA1, row[1]);
            values.put(Data.DATA2, row[2]);
            resolver.insert(Data.CONTENT_URI, values);
        }
        return rawId;
    }

    /**
     * Builds a pick shaped like the picker's result, including the contact id the fixture reports
     * for the raw contact.
     */
    ContactItem pick(long rawId) {
        ContactItem item = new ContactItem();
        item.setRawId(rawId);
        item.setAccountName("o@other.org");
        item.setAccountType("org.other");
        item.setContactId(ContactsFixture.contactIdOf(rawId));
        return item;
    }

    @Test
    public void paidCopyMakesDirtyRawContactsKeptWithTheirSourceThenUploaded() throws Exception {
        resolver = ContactsFixture.register();
        // Granted before the menu is used, so the copy runs with both write permissions held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_CALENDAR);
        DavServer server = new DavServer();
        Account account = server.addAccount(server.password);
        long ada = contact("Ada Other", "+111", "ada@other.org");
        long bob = contact("Bob Other", "+222", "bob@other.org");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menuCopyContacts));
        Intent check = shadowOf(home).getNextStartedActivity();
        assertEquals(CheckPurchasedActivity.class.getName(), check.getComponent().getClassName());
        // A cancelled purchase check leads to the purchase screen rather than ending the flow.
        shadowOf(home).receiveResult(check, Activity.RESULT_CANCELED, null);
        Intent purchase = shadowOf(home).getNextStartedActivity();
        assertEquals(PurchaseCopyContactActivity.class.getName(), purchase.getComponent().getClassName());
        // A completed purchase opens the picker with type 1, the list of other accounts' contacts.
        shadowOf(home).receiveResult(purchase, Activity.RESULT_OK, null);
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(1, list.getIntExtra("TYPE", 0));

        // A pick whose raw contact is gone is skipped.
        ArrayList<ContactItem> picks = new ArrayList<>(Arrays.asList(pick(ada), pick(999), pick(bob)));
        shadowOf(home).receiveResult(list, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("result", picks));
        // The copy reports through a toast, so the loop idles for up to 100 × 50 ms until one
        // appears.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Of the three picks only the two existing ones count toward the message.
        assertEquals("2 contacts copied", ShadowToast.getTextOfLatestToast());

        // Sorted by _ID, the copies appear in pick order, Ada then Bob.
        Cursor copies = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID, RawContacts.DISPLAY_NAME_PRIMARY,
                RawContacts.DIRTY, RawContacts.CONTACT_ID}, RawContacts.ACCOUNT_NAME + "=?", new String[]{account.name}, RawContacts._ID);
        long[] sources = {ada, bob};
        for (int i = 0; i < 2; i++) {
            assertTrue(copies.moveToNext());
            assertEquals(i == 0 ? "Ada Other" : "Bob Other", copies.getString(1));
            // Dirty 1 marks each copy as a local change still to be uploaded.
            assertEquals(1, copies.getInt(2));
            // Each copy joins its source's contact rather than forming a new one.
            assertEquals(ContactsFixture.contactIdOf(sources[i]), copies.getLong(3));
            // Data rows other than the name sort by MIME type, so the email is read before the
            // phone.
            Cursor data = resolver.query(Data.CONTENT_URI, new String[]{Data.DATA1}, Data.RAW_CONTACT_ID + "=? AND "
                    + Data.MIMETYPE + "!=?", new String[]{copies.getString(0), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, Data.MIMETYPE);
            data.moveToNext();
            assertEquals(i == 0 ? "ada@other.org" : "bob@other.org", data.getString(0));
            data.moveToNext();
            assertEquals(i == 0 ? "+111" : "+222", data.getString(0));
        }

        // The sync uploads the dirty copies; the REPORT asking for address-data then returns the
        // stored cards' contents in one response.
        DavServer.sync(ContactsSyncAdapterService.class, ContactsContract.AUTHORITY, account);
        String listing = server.send("REPORT", "contacts/", "<C:addressbook-query xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\">"
                + "<D:prop><C:address-data/></D:prop></C:addressbook-query>", "application/xml");
        assertTrue(listing.contains("FN:Ada Other") && listing.contains("FN:Bob Other") && listing.contains("ada@other.org"));
    }
}
