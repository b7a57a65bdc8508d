/*
 * Exposes the app's account authenticator to the system AccountManager. onBind returns the
 * authenticator's binder only for the authenticator action, creating the authenticator on first
 * use and caching it in a static field. Adding an account is answered with an intent to the
 * sign-in activity, which carries the response object so that activity can report the result back.
 * Every other authenticator request returns null.
 */
package com.welbelix.sync.syncadapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.welbelix.sync.ui.SignIntActivity;

public class AccountAuthenticatorService extends Service {
    /**
     * Static, so later instances of this service reuse the first authenticator and its context.
     */
    private static SignInAuthenticator authenticator;

    private static class SignInAuthenticator
            extends AbstractAccountAuthenticator {

        Context context;

        public SignInAuthenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response,
                                 String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            final Intent intent = new Intent(context, SignIntActivity.class);
            // Passing the response lets the launched activity complete or cancel the add-account
            // request.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                    response);
            final Bundle bundle = new Bundle();
            // A bundle holding KEY_INTENT tells AccountManager to start that activity, not to
            // treat the account as already added.
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response,
                                   Account account, String authTokenType, Bundle options) {
            // The remaining operations are not supported and give back null.
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                        Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                         Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response,
                                     String accountType) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response,
                                  Account account, String[] features) {
            return null;
        }

    }

    private SignInAuthenticator getAuthenticator() {
        if (authenticator != null)
            return authenticator;
        authenticator = new SignInAuthenticator(this);
        return authenticator;
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // Other bind actions get null, so only the authenticator action is served.
        if (action.equals(AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            return getAuthenticator().getIBinder();
        }
        return null;
    }
}
