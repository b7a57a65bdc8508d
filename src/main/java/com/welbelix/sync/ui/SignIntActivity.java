package com.welbelix.sync.ui;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.dav.DavSyncBase;
import com.welbelix.sync.dav.SyncException;
import com.welbelix.sync.syncadapter.AccountSettings;
import com.welbelix.sync.ui.base.BaseActivity;
import com.welbelix.sync.ui.login.LoginFragment;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.w3c.dom.Element;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Signs in: finds the user's address book and calendar home on the server, then adds the account
 * with sync on for contacts and calendars.
 */
public class SignIntActivity extends BaseActivity implements LoginFragment.LoginListener {
    /** The setting that holds the server's URL; its default is the string resource default_server_url. */
    public static final String KEY_SERVER_URL = "server_url";
    private static final String CARDDAV = "urn:ietf:params:xml:ns:carddav";
    private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_fragment);
        setSupportActionBar((Toolbar) findViewById(R.id.toolBar));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.flContainer, new LoginFragment()).commit();
        }
    }

    @Override
    public void onLoginSubmitted(final String userName, final String password) {
        final String server = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(KEY_SERVER_URL, getString(R.string.default_server_url));
        Observable.fromCallable(new Callable<Bundle>() {
            @Override
            public Bundle call() throws Exception {
                return discover(URI.create(server), userName, password);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Bundle>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                boolean auth = e instanceof SyncException && ((SyncException) e).isAuthError();
                Toast.makeText(SignIntActivity.this, auth ? R.string.authentication_error_msg : R.string.sign_in_error_msg,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNext(Bundle userData) {
                addAccount(userName, password, userData);
            }
        });
    }

    /** The address book URL, the calendar home URL and preemptive, as the account's user data. */
    private static Bundle discover(URI server, String userName, String password) throws Exception {
        HttpClientContext context = DavSyncBase.authContext(server, userName, password, true);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            Element root = DavSyncBase.propfind(client, context, server, 0, "<d:current-user-principal/>").values().iterator().next();
            URI principal = server.resolve(DavSyncBase.text(root, DavSyncBase.DAV, "current-user-principal"));
            Element homes = DavSyncBase.propfind(client, context, principal, 0,
                    "<card:addressbook-home-set/><cal:calendar-home-set/>").values().iterator().next();
            URI cardHome = principal.resolve(DavSyncBase.text(homes, CARDDAV, "addressbook-home-set"));
            Bundle userData = new Bundle();
            userData.putString(AccountSettings.KEY_CALENDAR_URL, principal.resolve(DavSyncBase.text(homes, CALDAV, "calendar-home-set")).toString());
            userData.putString(AccountSettings.KEY_PREEMPTIVE, "true");
            for (Map.Entry<String, Element> member : DavSyncBase.propfind(client, context, cardHome, 1, "<d:resourcetype/>").entrySet()) {
                if (member.getValue().getElementsByTagNameNS(CARDDAV, "addressbook").getLength() > 0) {
                    userData.putString(AccountSettings.KEY_URL, cardHome.resolve(member.getKey()).toString());
                    return userData;
                }
            }
            throw new SyncException("No address book under " + cardHome, 0);
        }
    }

    private void addAccount(String userName, String password, Bundle userData) {
        Account account = new Account(userName, getString(R.string.account_type));
        AccountManager accountManager = AccountManager.get(this);
        if (!accountManager.addAccountExplicitly(account, password, userData)) {
            // Signing in again over an existing account: it takes the new password and user data.
            accountManager.setPassword(account, password);
            for (String key : userData.keySet()) {
                accountManager.setUserData(account, key, userData.getString(key));
            }
        }
        for (String authority : new String[]{ContactsContract.AUTHORITY, CalendarContract.AUTHORITY}) {
            ContentResolver.setIsSyncable(account, authority, 1);
            ContentResolver.setSyncAutomatically(account, authority, true);
        }
        AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            response.onResult(result);
        }
        finish();
    }
}
