/*
 * Opens the bundled privacy page in the in-app web view screen, with the asset URL under "data"
 * and the localized title under "data1".
 */
package com.welbelix.sync.support;

import android.content.Context;
import android.content.Intent;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.ui.HelpWebViewActivity;

public class PrivacyPolicyLauncher {
    public static void openPrivacyPolicy(Context context) {
        Intent intent = new Intent(context, HelpWebViewActivity.class);
        intent.putExtra("data", "file:///android_asset/privacy.html");
        intent.putExtra("data1", context.getString(R.string.title_privacy_policy));
        context.startActivity(intent);
    }
}
