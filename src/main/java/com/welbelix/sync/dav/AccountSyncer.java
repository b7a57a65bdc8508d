/*
 * Reads one account's raw contacts as ContactResource objects and queues changes to them as
 * ContentProviderOperations that sync applies in one batch. The read methods query the provider at
 * once, while addResource, updateResource, purge and markSynced only append to the shared
 * operations list, so nothing is written until sync, and a later operation can point to an earlier
 * insert by its index. readVCard and addData map the same three data kinds, name, phone and email,
 * in opposite directions. uri adds the sync-adapter flag to every write target except the
 * aggregation exception.
 */
package com.welbelix.sync.dav;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.welbelix.sync.contacts.ContactQuery.RawContactColumns;
import com.welbelix.sync.syncadapter.AccountSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.FormattedName;
import ezvcard.property.Telephone;
import ezvcard.property.Uid;

/**
 * The device side of one account's contacts: its raw contacts as vCards with their name, phones
 * and emails. SOURCE_ID holds the resource name, SYNC2 its ETag and SYNC1 the vCard's UID, which
 * the server keeps for the resource. SYNC3 holds the vCard last synced, which an upload starts
 * from, so that what the device doesn't map stays on the server. With syncAdapter set the
 * writes come from the sync adapter, so they leave no dirty mark.
 */
public class AccountSyncer implements SyncDataType<ContactResource> {
    private final Account account;
    private final ContentProviderClient provider;
    private final boolean syncAdapter;
    /**
     * Pending writes; positions in this list serve as back references, so an index taken in
     * addResource stays valid only until sync clears the list.
     */
    private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

    public AccountSyncer(Context context, Account account, ContentProviderClient provider, AccountSettings settings,
                         boolean syncAdapter) {
        this.account = account;
        this.provider = provider;
        this.syncAdapter = syncAdapter;
    }

    public Account getAccount() {
        return account;
    }

    private Uri uri(Uri uri) {
        // With the sync-adapter flag the provider leaves DIRTY alone and deletes raw contacts
        // outright instead of marking them DELETED.
        return syncAdapter ? uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : uri;
    }

    private List<ContactResource> query(String selection, boolean withBody) throws SyncException {
        List<ContactResource> resources = new ArrayList<>();
        // Every query is limited to this account; the caller's selection is joined after the
        // account filter with AND, so it must be a complete condition.
        try (Cursor cursor = provider.query(RawContactColumns.uri, RawContactColumns.columns,
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + selection,
                new String[]{account.name, account.type}, null)) {
            while (cursor.moveToNext()) {
                ContactResource resource = new ContactResource(cursor.getString(cursor.getColumnIndex(RawContacts.SOURCE_ID)),
                        cursor.getString(cursor.getColumnIndex(RawContacts.SYNC2)));
                resource.setLocalId(cursor.getLong(cursor.getColumnIndex(RawContacts._ID)));
                // With a body, each row gets a second lookup through getResource while this cursor
                // stays open.
                resources.add(withBody ? getResource(resource.getLocalId(), true) : resource);
            }
        } catch (Exception e) {
            // A SyncException from getResource passes through as it is; other failures are wrapped
            // once.
            throw e instanceof SyncException ? (SyncException) e : new SyncException("Can't read contacts", e);
        }
        return resources;
    }

    @Override
    public List<ContactResource> getSynced() throws SyncException {
        // Synced means it has a server name and isn't marked deleted, whether or not it is dirty.
        return query(RawContacts.SOURCE_ID + " NOT NULL AND " + RawContacts.DELETED + "=0", false);
    }

    @Override
    public List<ContactResource> getDirty() throws SyncException {
        List<ContactResource> dirty = query(RawContacts.DIRTY + "=1 AND " + RawContacts.DELETED + "=0", true);
        for (ContactResource resource : dirty) {
            // Rows never uploaded have no SOURCE_ID; each gets one random UUID used both as its
            // vCard UID and, with ".vcf" added, as its resource name, so the two always match.
            if (resource.getName() == null) {
                String uid = UUID.randomUUID().toString();
                resource.setName(uid + ".vcf");
                VCard vCard = resource.getVCard();
                vCard.setUid(new Uid(uid));
                resource.setVCard(vCard);
            }
        }
        return dirty;
    }

    @Override
    public List<ContactResource> getDeleted() throws SyncException {
        // Deleted rows come back whatever their SOURCE_ID, so this includes ones that never
        // reached the server and carry a null name.
        return query(RawContacts.DELETED + "=1", false);
    }

    /** The raw contact with that id, of any account. */
    @Override
    public ContactResource getResource(long localId, boolean withBody) throws SyncException {
        ContactResource resource = null;
        // The getString and isNull calls below read this projection by position: 0 SOURCE_ID, 1
        // SYNC2, 2 SYNC1, 3 SYNC3.
        try (Cursor raw = provider.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, localId),
                new String[]{RawContacts.SOURCE_ID, RawContacts.SYNC2, RawContacts.SYNC1, RawContacts.SYNC3}, null, null, null)) {
            if (raw.moveToFirst()) {
                resource = new ContactResource(raw.getString(0), raw.getString(1));
                resource.setLocalId(localId);
            }
            if (resource != null && withBody) {
                // Starting from the last synced vCard keeps properties this class doesn't map;
                // with no stored copy the vCard starts empty.
                VCard stored = raw.isNull(3) ? null : Ezvcard.parse(raw.getString(3)).first();
                VCard vCard = readVCard(localId, stored == null ? new VCard() : stored);
                // The stored SYNC1 UID replaces any UID the stored vCard carries.
                if (raw.getString(2) != null) {
                    vCard.setUid(new Uid(raw.getString(2)));
                }
                resource.setVCard(vCard);
            }
        } catch (Exception e) {
            throw new SyncException("Can't read raw contact " + localId, e);
        }
        // An id that matches no row fails here with code 0 rather than returning null.
        if (resource == null) {
            throw new SyncException("No raw contact " + localId, 0);
        }
        return resource;
    }

    /** The vCard with its name, phones and emails replaced by the raw contact's data rows. */
    private VCard readVCard(long rawId, VCard vCard) throws Exception {
        // The four mapped properties are cleared first so a phone or email removed on the device
        // doesn't survive from the stored vCard.
        vCard.removeProperties(FormattedName.class);
        vCard.removeProperties(ezvcard.property.StructuredName.class);
        vCard.removeProperties(Telephone.class);
        vCard.removeProperties(ezvcard.property.Email.class);
        try (Cursor data = provider.query(Data.CONTENT_URI, new String[]{Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3},
                Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(rawId)}, null)) {
            while (data.moveToNext()) {
                String mimeType = data.getString(0);
                String value = data.getString(1);
                // A null DATA2 reads as type 0, which falls to the home type below.
                int type = data.isNull(2) ? 0 : data.getInt(2);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    vCard.setFormattedName(value);
                    ezvcard.property.StructuredName name = new ezvcard.property.StructuredName();
                    // For name rows DATA2 and DATA3 hold the given and family names.
                    name.setGiven(data.getString(2));
                    name.setFamily(data.getString(3));
                    vCard.setStructuredName(name);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Example: TYPE_MOBILE becomes CELL, TYPE_WORK becomes WORK and any other
                    // type, such as a fax number, becomes HOME; addData maps back the same way, so
                    // after a round trip such a number is stored as home.
                    vCard.addTelephoneNumber(value, type == Phone.TYPE_MOBILE ? TelephoneType.CELL
                            : type == Phone.TYPE_WORK ? TelephoneType.WORK : TelephoneType.HOME);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    vCard.addEmail(value, type == Email.TYPE_WORK ? EmailType.WORK : EmailType.HOME);
                }
            }
        }
        return vCard;
    }

    /** Data rows for the vCard, for the raw contact at rawId or, when rawId is -1, the one inserted at backReference. */
    private void addData(ContactResource resource, long rawId, int backReference) {
        VCard vCard = resource.getVCard();
        List<ContentProviderOperation.Builder> rows = new ArrayList<>();
        // A name row is written only when the vCard has a formatted name; given and family names
        // come from the structured name, or stay null without one.
        if (vCard.getFormattedName() != null) {
            ezvcard.property.StructuredName name = vCard.getStructuredName();
            rows.add(ContentProviderOperation.newInsert(uri(Data.CONTENT_URI))
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, vCard.getFormattedName().getValue())
                    .withValue(StructuredName.GIVEN_NAME, name == null ? null : name.getGiven())
                    .withValue(StructuredName.FAMILY_NAME, name == null ? null : name.getFamily()));
        }
        for (Telephone phone : vCard.getTelephoneNumbers()) {
            rows.add(ContentProviderOperation.newInsert(uri(Data.CONTENT_URI))
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone.getText())
                    .withValue(Phone.TYPE, phone.getTypes().contains(TelephoneType.CELL) ? Phone.TYPE_MOBILE
                            : phone.getTypes().contains(TelephoneType.WORK) ? Phone.TYPE_WORK : Phone.TYPE_HOME));
        }
        for (ezvcard.property.Email email : vCard.getEmails()) {
            rows.add(ContentProviderOperation.newInsert(uri(Data.CONTENT_URI))
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email.getValue())
                    .withValue(Email.TYPE, email.getTypes().contains(EmailType.WORK) ? Email.TYPE_WORK : Email.TYPE_HOME));
        }
        for (ContentProviderOperation.Builder row : rows) {
            // With rawId -1 each row takes its RAW_CONTACT_ID from the result of the operation at
            // backReference in the same batch; otherwise backReference is ignored, as the 0 that
            // updateResource passes is.
            operations.add(rawId == -1 ? row.withValueBackReference(Data.RAW_CONTACT_ID, backReference).build()
                    : row.withValue(Data.RAW_CONTACT_ID, rawId).build());
        }
    }

    /**
     * A new raw contact of this account; with a contact id it is kept together with that contact.
     */
    @Override
    public void addResource(ContactResource resource) {
        // Taken before the insert is added, so it is that insert's own index, which the data rows
        // and the aggregation exception reference.
        int rawIndex = operations.size();
        // Without the sync-adapter flag the server fields stay null, so the row reads as never
        // uploaded.
        operations.add(ContentProviderOperation.newInsert(uri(RawContacts.CONTENT_URI))
                .withValue(RawContacts.ACCOUNT_NAME, account.name)
                .withValue(RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(RawContacts.SOURCE_ID, syncAdapter ? resource.getName() : null)
                .withValue(RawContacts.SYNC2, syncAdapter ? resource.getETag() : null)
                .withValue(RawContacts.SYNC1, syncAdapter ? uid(resource) : null)
                .withValue(RawContacts.SYNC3, syncAdapter ? resource.getBody() : null)
                .build());
        addData(resource, -1, rawIndex);
        // When contactId is positive, the new raw contact is kept together with the raw contact at
        // the resource's localId; this update goes to AggregationExceptions without the
        // sync-adapter flag.
        if (resource.getContactId() > 0) {
            operations.add(ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI)
                    .withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
                    .withValue(AggregationExceptions.RAW_CONTACT_ID1, resource.getLocalId())
                    .withValueBackReference(AggregationExceptions.RAW_CONTACT_ID2, rawIndex)
                    .build());
        }
    }

    @Override
    public void updateResource(ContactResource resource) {
        // All data rows are deleted, rebuilt from the vCard and the raw contact marked synced, in
        // this order within the same batch.
        operations.add(ContentProviderOperation.newDelete(uri(Data.CONTENT_URI))
                .withSelection(Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(resource.getLocalId())}).build());
        addData(resource, resource.getLocalId(), 0);
        markSynced(resource);
    }

    @Override
    public void purge(ContactResource resource) {
        operations.add(ContentProviderOperation.newDelete(
                uri(ContentUris.withAppendedId(RawContacts.CONTENT_URI, resource.getLocalId()))).build());
    }

    @Override
    public void markSynced(ContactResource resource) {
        // Records the server name, ETag, UID and body just exchanged, and clears DIRTY so getDirty
        // stops returning the row.
        operations.add(ContentProviderOperation.newUpdate(
                uri(ContentUris.withAppendedId(RawContacts.CONTENT_URI, resource.getLocalId())))
                .withValue(RawContacts.SOURCE_ID, resource.getName())
                .withValue(RawContacts.SYNC2, resource.getETag())
                .withValue(RawContacts.SYNC1, uid(resource))
                .withValue(RawContacts.SYNC3, resource.getBody())
                .withValue(RawContacts.DIRTY, 0)
                .build());
    }

    private static String uid(ContactResource resource) {
        // Parses the body again; null when the vCard has no UID.
        Uid uid = resource.getVCard().getUid();
        return uid == null ? null : uid.getValue();
    }

    @Override
    public void sync() throws SyncException {
        try {
            // The batch is applied from a copy and the list is cleared even on failure, so a
            // failed batch is dropped rather than sent again with the next one.
            provider.applyBatch(new ArrayList<>(operations));
        } catch (Exception e) {
            throw new SyncException("Can't write contacts", e);
        } finally {
            operations.clear();
        }
    }
}
