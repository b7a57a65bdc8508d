/*
 * Alert dialog inviting the user to get the paid app. The title is formatted with the app name and
 * the message is an HTML string resource reduced to plain text. Yes opens the paid app's store
 * page and No dismisses the dialog.
 */
package com.welbelix.sync.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbelix.common.ui.dialog.BaseDialogFragment;
import com.welbelix.icloud.sync.R;

public class CoffeeDialogFragment extends BaseDialogFragment
{

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // toString() drops the spans that fromHtml produced, so the tags are stripped and no
        // styling or links reach the dialog.
        String htmlMsg = Html.fromHtml(getString(R.string.main_screen_coffee_message)).toString();

        // The title resource is a format pattern whose placeholder receives the app_name_ string.
        builder.setTitle(String.format(getString(R.string.main_screen_coffee_title), getString(R.string.app_name_))).setMessage(htmlMsg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Open the paid app's store page
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
                                "https://play.google.com/store/apps/details?id=%s",
                                getString(R.string.paid_app_package_name))));
                        startActivity(intent);
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
        // Create the AlertDialog object and return it
        return builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);

    }
}
