/*
 * Shows a configurable alert dialog with up to three buttons and reports the user's choice to a
 * Listener. Callers call configure before the dialog is shown, because onCreateDialog reads the
 * stored fields to build the AlertDialog. The fragment registers itself as both the click and the
 * cancel handler, so every button press and cancellation goes through onClick or onCancel to the
 * same listener. The instance is retained across configuration changes, which keeps the configured
 * fields alive without saving them to a Bundle.
 */
package com.welbelix.sync.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ConfirmDialog extends DialogFragment implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
    /**
     * Receives the dialog outcome: one of the three button callbacks for a press, or onCancelled
     * when the dialog is cancelled.
     */
    public interface Listener {
        public void onCancelled();

        public void onPositiveClick();

        public void onNeutralClick();

        public void onNegativeClick();
    }

    /**
     * Drawable resource id for the title icon; 0 means no icon is set.
     */
    private int iconId;
    private String title;
    private String message;
    private String positiveText;
    private String neutralText;
    private String negativeText;
    private Listener listener;

    /**
     * Only stores the values; nothing is shown until the fragment creates its dialog, so calling
     * this after creation does not change a dialog already built.
     */
    public void configure(final int iconId, final String title, final String message, final String positiveText,
                          final String neutralText, final String negativeText, final Listener listener) {
        this.iconId = iconId;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.neutralText = neutralText;
        this.negativeText = negativeText;
        this.listener = listener;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Cancellation is reported only if a listener was configured.
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Maps the AlertDialog button constant to the matching listener callback; any other value
        // is ignored.
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                listener.onPositiveClick();
                break;
            case AlertDialog.BUTTON_NEUTRAL:
                listener.onNeutralClick();
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                listener.onNegativeClick();
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep this fragment across configuration changes
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A zero id is skipped so the default of 0 (configure never called, or no icon wanted)
        // leaves the dialog without an icon.
        if (iconId != 0) {
            builder.setIcon(iconId);
        }

        builder.setTitle(title);
        builder.setMessage(message);
        // This fragment is passed as the handler for each of the three buttons, so onClick tells
        // them apart by the button constant.
        builder.setPositiveButton(positiveText, this);
        builder.setNeutralButton(neutralText, this);
        builder.setNegativeButton(negativeText, this);
        // Routes back-press and outside-touch cancellation to onCancel.
        builder.setOnCancelListener(this);

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();
        // Keep the retained dialog from being dismissed together with the view
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
