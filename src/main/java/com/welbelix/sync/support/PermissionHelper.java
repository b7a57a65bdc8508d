/*
 * Gates an activity on the write-contacts and write-calendar runtime permissions. The caller runs
 * checkPermissions first: below Marshmallow it returns true, otherwise a missing permission shows
 * a non-cancelable dialog whose OK requests both under request code 1 and whose Cancel finishes
 * the activity. The activity's permission callback is then passed to handlePermissionResult, which
 * recreates or finishes on code 1 and hands other codes back to the activity.
 */
package com.welbelix.sync.support;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.welbelix.icloud.sync.R;

public class PermissionHelper {

    private Activity activity;


    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void handlePermissionResult(int requestCode,
                                       String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        switch (requestCode) {
            case 1:
                // When both are granted, recreate restarts the activity with access; any denial,
                // or an interrupted request with empty results, closes it.
                if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED))
                    activity.recreate();
                else
                    activity.finish();
                break;
            // Codes other than 1 belong to other requests, so they go back to the activity's own
            // handler.
            default:
                activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        int contactsPerm = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS);
        int calPerm = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR);
        // Either permission missing is enough to prompt; false tells the caller to wait for the
        // request result, not to proceed.
        if ((contactsPerm != PackageManager.PERMISSION_GRANTED) ||
                (calPerm != PackageManager.PERMISSION_GRANTED)) {
            new AlertDialog.Builder(activity).setMessage(R.string.need_access_permission_msg)
                    .setCancelable(false).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.finish();
                }
            }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The array order fixes which grantResults index each permission lands in, and
                    // code 1 must match the case in handlePermissionResult.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_CALENDAR}, 1);
                }
            }).create().show();
            return false;
        } else
            return true;
    }
}
