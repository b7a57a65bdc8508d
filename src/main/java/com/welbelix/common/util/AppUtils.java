/*
 * Holds one helper that starts a mailto intent to the support address through the system chooser.
 */
package com.welbelix.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welbelix.icloud.sync.R;

public class AppUtils {
    /**
     * Opens the user's mail app with a message to support.
     */
    public static void sendEmail(Context context, String subject, String content) {
        // ACTION_SENDTO with a mailto URI offers only apps that handle mailto links, not every app
        // that can share text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        context.startActivity(Intent.createChooser(intent, subject));
    }
}
