package com.welbelix.sync.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.welbelix.sync.support.SyncNotifier;

/**
 * What sign-in stored with the account: its password, and as user data the address book URL, the
 * calendar home URL and whether auth is preemptive; also the account's notification state.
 */
public class AccountSettings implements SyncNotifier.NotificationState {
    public static final String KEY_URL = "url";
    public static final String KEY_CALENDAR_URL = "calendar_url";
    public static final String KEY_PREEMPTIVE = "preemptive";
    private static final String KEY_LAST_NOTIFICATION_ID = "last_notification_id";
    private static final String KEY_SYNC_ERRORS = "sync_errors";

    private final AccountManager accountManager;
    private final Account account;

    /**
     * syncAdapter tells whether the sync adapter reads the settings; they read the same either way.
     */
    public AccountSettings(Context context, Account account, boolean syncAdapter) {
        this.accountManager = AccountManager.get(context);
        this.account = account;
    }

    public String getUserName() {
        return account.name;
    }

    public String getPassword() {
        return accountManager.getPassword(account);
    }

    public boolean isPreemptive() {
        return Boolean.parseBoolean(accountManager.getUserData(account, KEY_PREEMPTIVE));
    }

    public String getUrl() {
        return accountManager.getUserData(account, KEY_URL);
    }

    public String getCalendarUrl() {
        return accountManager.getUserData(account, KEY_CALENDAR_URL);
    }

    public void setSyncErrors(boolean errors) {
        accountManager.setUserData(account, KEY_SYNC_ERRORS, String.valueOf(errors));
    }

    @Override
    public void setLastNotificationId(int lastNotificationId) {
        accountManager.setUserData(account, KEY_LAST_NOTIFICATION_ID, String.valueOf(lastNotificationId));
    }

    @Override
    public int getLastNotificationId() {
        String id = accountManager.getUserData(account, KEY_LAST_NOTIFICATION_ID);
        return id == null ? 0 : Integer.parseInt(id);
    }

    @Override
    public boolean isNotificationsEnabled() {
        return true;
    }

    @Override
    public boolean hasSyncErrors() {
        return Boolean.parseBoolean(accountManager.getUserData(account, KEY_SYNC_ERRORS));
    }
}
