/*
 * Runs the contacts sync adapter against the DavServer test server and the contacts fixture. Card
 * changes on the server must land as raw contacts and notifications, and device inserts, renames
 * and deletes must reach the server. A device edit must leave the card's other lines intact, and a
 * wrong password stops sync with an auth error. Six server changes are checked to post a single
 * summary notification. Results are read back through local(), notifications() and plain requests
 * to the server.
 */
package com.welbelix.sync.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.welbelix.sync.ContactsFixture;
import com.welbelix.sync.DavServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    DavServer server;
    ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // register() sets up the contacts provider and returns the resolver that every query in
        // this class uses.
        resolver = ContactsFixture.register();
        server = new DavServer();
    }

    SyncResult sync(Account account) throws Exception {
        return DavServer.sync(ContactsSyncAdapterService.class, ContactsContract.AUTHORITY, account);
    }

    /** "name|dirty|data values" of each raw contact of the account that is not deleted. */
    List<String> local(Account account) {
        List<String> rows = new ArrayList<>();
        // Limited to the account's raw contacts that are not flagged deleted, sorted by display
        // name so the list order is stable.
        Cursor raw = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID, RawContacts.DISPLAY_NAME_PRIMARY,
                RawContacts.DIRTY}, RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.DELETED + "=0",
                new String[]{account.name}, RawContacts.DISPLAY_NAME_PRIMARY);
        while (raw.moveToNext()) {
            StringBuilder row = new StringBuilder(raw.getString(1) + "|" + raw.getInt(2));
            Cursor data = resolver.query(Data.CONTENT_URI, new String[]{Data.DATA1}, Data.RAW_CONTACT_ID + "=? AND "
                    + Data.MIMETYPE + "!='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                    new String[]{raw.getString(0)}, Data.MIMETYPE);
            while (data.moveToNext()) {
                row.append("|").append(data.getString(0));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Returns every notification posted so far, read through Robolectric's shadow of
     * NotificationManager.
     */
    List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void serverChangesReachTheDeviceAndPostNotifications() throws Exception {
        Account account = server.addAccount(server.password);
        server.send("PUT", "contacts/ada.vcf", DavServer.vCard("Ada Lovelace", "+111"), "text/vcard");
        server.send("PUT", "contacts/bob.vcf", DavServer.vCard("Bob Builder", "+222"), "text/vcard");
        sync(account);
        // A dirty value of 0 shows the rows were written as synced, not as local edits waiting for
        // upload.
        assertEquals("[Ada Lovelace|0|Ada.Lovelace@example.com|+111, Bob Builder|0|Bob.Builder@example.com|+222]",
                local(account).toString());
        assertEquals(2, notifications().size());
        // Each new contact gets its own notification, but their order is not fixed. Joining both
        // texts and removing Bob's name must leave exactly Ada's, whichever came first.
        assertEquals("Ada Lovelace", ("" + shadowOf(notifications().get(0)).getContentText()
                + shadowOf(notifications().get(1)).getContentText()).replace("Bob Builder", ""));

        server.send("PUT", "contacts/ada.vcf", DavServer.vCard("Ada King", "+333"), "text/vcard");
        server.send("DELETE", "contacts/bob.vcf", null, null);
        // One changed card and one removed card count as one update and one delete in the returned
        // stats.
        SyncResult result = sync(account);
        assertEquals("[Ada King|0|Ada.King@example.com|+333]", local(account).toString());
        assertEquals(1, result.stats.numUpdates);
        assertEquals(1, result.stats.numDeletes);
    }

    @Test
    public void deviceChangesReachTheServer() throws Exception {
        Account account = server.addAccount(server.password);
        // Added on the device only, so the first sync has to upload it.
        long rawId = ContactsFixture.addRawContact(account.name, account.type, "Cleo Local");
        sync(account);
        // Dirty is back to 0 after the upload, and the contact has no data rows besides its name.
        assertEquals("[Cleo Local|0]", local(account).toString());
        String listing = server.send("PROPFIND", "contacts/", null, null);
        // The greedy (?s).* keeps only the last href under /contacts/ that ends in .vcf. The
        // listing holds just the uploaded card, whose file name was chosen during upload.
        String name = listing.replaceAll("(?s).*/contacts/([^<]+\\.vcf)<.*", "$1");
        String card = server.send("GET", "contacts/" + name, null, null);
        // "\nN:" requires N at the start of a line, because a bare "N:" would also match inside
        // "FN:".
        assertTrue(card.contains("FN:Cleo Local") && card.contains("\nN:"));

        ContentValues rename = new ContentValues();
        rename.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Cleo Renamed");
        // Selecting by raw contact alone is enough, because this contact's only data row is its
        // name, whose DATA1 is DISPLAY_NAME.
        resolver.update(Data.CONTENT_URI, rename, Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(rawId)});
        sync(account);
        assertTrue(server.send("GET", "contacts/" + name, null, null).contains("FN:Cleo Renamed"));

        resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId), null, null);
        sync(account);
        assertTrue(server.send("GET", "contacts/" + name, null, null).startsWith("404"));
        // contactIdOf gives -1 once the raw contact is gone, so the pushed delete also removed the
        // local row.
        assertEquals(-1, ContactsFixture.contactIdOf(rawId));
    }

    @Test
    public void aPhoneEditOnTheDeviceKeepsWhatTheDeviceDoesNotMap() throws Exception {
        Account account = server.addAccount(server.password);
        // Besides name and phone, the card carries ORG, NOTE and a UID, which the phone edit below
        // must not lose.
        server.send("PUT", "contacts/tomas.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:tv-303\r\nFN:Tomas Vrba\r\nN:Vrba;Tomas;;;\r\n"
                + "ORG:Vrba Brewing\r\nNOTE:met at the fair\r\nTEL;TYPE=CELL:+420 777 000 333\r\nEND:VCARD\r\n", "text/vcard");
        sync(account);
        Cursor name = resolver.query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID, Data.DATA2, Data.DATA3},
                Data.MIMETYPE + "=?", new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
        assertTrue(name.moveToFirst());
        // N:Vrba;Tomas is stored with the given name in DATA2 and the family name in DATA3.
        assertEquals("Tomas|Vrba", name.getString(1) + "|" + name.getString(2));

        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+420 777 000 999");
        // The cursor's raw contact id is read here, so the cursor can be closed only afterwards.
        resolver.update(Data.CONTENT_URI, phone, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", new String[]{
                name.getString(0), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
        name.close();
        sync(account);
        String card = server.send("GET", "contacts/tomas.vcf", null, null);
        // The new number goes up with its type written as TYPE=cell, and the untouched N, ORG and
        // NOTE lines come back unchanged.
        for (String line : new String[]{"TEL;TYPE=cell:+420 777 000 999", "N:Vrba;Tomas;;;", "ORG:Vrba Brewing", "NOTE:met at the fair"}) {
            assertTrue(card, card.contains(line + "\r\n"));
        }
        // The old number must be replaced, not kept beside the new one.
        assertFalse(card.contains("000 333"));
    }

    @Test
    public void moreThanFiveChangesPostOneSummary() throws Exception {
        Account account = server.addAccount(server.password);
        for (int i = 0; i < 6; i++) {
            server.send("PUT", "contacts/c" + i + ".vcf", DavServer.vCard("P" + i + " Person", "+" + i), "text/vcard");
        }
        sync(account);
        assertEquals(6, local(account).size());
        // Six new contacts post a single summary, while the two in the first test posted one
        // notification each.
        assertEquals(1, notifications().size());
        assertEquals("6 items changed", shadowOf(notifications().get(0)).getContentText());
    }

    @Test
    public void wrongPasswordPostsTheAuthError() throws Exception {
        Account account = server.addAccount("wrong");
        SyncResult result = sync(account);
        assertEquals(1, result.stats.numAuthExceptions);
        assertEquals("Sign-in failed", shadowOf(notifications().get(0)).getContentTitle());
        // Sign-in fails before anything is downloaded, so the account has no raw contacts.
        assertFalse(local(account).iterator().hasNext());
    }
}
