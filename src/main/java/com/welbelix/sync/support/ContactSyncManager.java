/*
 * Copies contacts from their source accounts into one target account, one item at a time, as an rx
 * Observable whose work runs on subscribe. Each item's own account gets a reader syncer, cached in
 * the syncers list and created without settings. The raw contact is read through it, tagged with
 * its aggregate contact id, then added to a syncer for the target account and synced. The contacts
 * provider client is acquired in the constructor and released when the subscription's loop ends.
 */
package com.welbelix.sync.support;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.provider.ContactsContract;

import com.welbelix.sync.data.ContactItem;
import com.welbelix.sync.dav.AccountSyncer;
import com.welbelix.sync.dav.ContactResource;
import com.welbelix.sync.dav.SyncException;
import com.welbelix.sync.syncadapter.AccountSettings;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class ContactSyncManager {
	Context context;
	ContentProviderClient provider;
	List<AccountSyncer> syncers;

	public ContactSyncManager(Context context) {
		this.context = context;
		provider = context.getContentResolver().acquireContentProviderClient(
				ContactsContract.RawContacts.CONTENT_URI);
		syncers = new ArrayList<>();
	}

	/**
	 * Linear search keyed by Account equality; syncers with a null account are skipped, and a miss
	 * builds and caches a new one.
	 */
	private AccountSyncer getOrCreateSyncer(Account a) {
		for (AccountSyncer syncer : syncers) {
			if (syncer.getAccount() != null && syncer.getAccount().equals(a))
				return syncer;
		}
		AccountSyncer syncer = new AccountSyncer(context, a, provider, null, false);
		syncers.add(syncer);
		return syncer;
	}

	public Observable<Integer> syncContacts(final List<ContactItem> contacts, final Account account) {
		return Observable.create(new Observable.OnSubscribe<Integer>() {
			@Override
			public void call(Subscriber<? super Integer> subscriber) {
				// The target-account syncer is built once per subscription with real settings,
				// unlike the cached source syncers.
				AccountSettings settings = new AccountSettings(context, account, false);
				AccountSyncer localSyncer = new AccountSyncer(context, account, provider, settings, false);
				int i = 0;
				for (int index = 0; index < contacts.size(); index++) {
					ContactItem item = contacts.get(index);
					AccountSyncer syncer = getOrCreateSyncer(new Account(item.getAccountName(), item.getAccountType()));
					// A SyncException on one item is printed and the loop moves on, so one bad
					// contact does not stop the rest.
					try {
						ContactResource resource = syncer.getResource(item.getRawId(), true);
						resource.setContactId(item.getContactId());
						localSyncer.addResource(resource);
						localSyncer.sync();
						i++;
						// Emits the item's index on success; after the loop the success count
						// follows. Example: three contacts with the second failing emit 0, 2, then
						// 2.
						subscriber.onNext(index);
					} catch (SyncException e) {
						e.printStackTrace();
					}
				}
				provider.release();
				subscriber.onNext(i);
				subscriber.onCompleted();
			}
		});
	}
}
