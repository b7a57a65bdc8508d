/*
 * Shows ConfirmDialog, MessageDialog and ConfirmDialogFragment on a minimal FragmentActivity and
 * checks what each reports. Host implements both listener interfaces the fragments call back on
 * their activity and appends one string per call to reports, so a test compares the whole list at
 * once. ConfirmDialog instead takes a listener through configure, so its test records calls in a
 * local list.
 */
package com.welbelix.sync.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.common.ConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** A host that records what the dialogs report to their activity. */
    public static class Host extends FragmentActivity implements ConfirmDialogFragment.ConfirmListener,
            MessageDialog.DismissListener {
        /**
         * Entries appear in callback order, as "confirm <confirmed> <id>" or "dismissed <id>".
         */
        final List<String> reports = new ArrayList<>();

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            // The theme is set before super.onCreate, since it must be in place before the window
            // and the dialogs' views are created.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onConfirmResult(boolean confirmed, int id) {
            reports.add("confirm " + confirmed + " " + id);
        }

        @Override
        public void onDismissed(int id) {
            reports.add("dismissed " + id);
        }
    }

    private Host host() {
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    @Test
    public void confirmDialogCallsItsListenerPerButton() {
        final List<String> calls = new ArrayList<>();
        Host host = host();
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.configure(0, "Title", "Message", "Yes", "Later", "No", new ConfirmDialog.Listener() {
            public void onCancelled() { calls.add("cancelled"); }
            public void onPositiveClick() { calls.add("positive"); }
            public void onNeutralClick() { calls.add("neutral"); }
            public void onNegativeClick() { calls.add("negative"); }
        });
        dialog.show(host.getSupportFragmentManager(), "confirm");
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // onClick is called directly, not through the buttons, so each button constant is routed
        // in turn; the list order follows the call order.
        dialog.onClick(alert, AlertDialog.BUTTON_POSITIVE);
        dialog.onClick(alert, AlertDialog.BUTTON_NEUTRAL);
        dialog.onClick(alert, AlertDialog.BUTTON_NEGATIVE);
        // Cancelling goes to onCancelled, separately from the three button callbacks.
        dialog.onCancel(alert);
        assertEquals("[positive, neutral, negative, cancelled]", calls.toString());
    }

    @Test
    public void messageDialogReportsItsIdOnDismiss() {
        Host host = host();
        // The last argument, 7, is the id the host receives through DismissListener.
        MessageDialog dialog = MessageDialog.newInstance(R.string.in_app_billing_title, R.string.in_app_billing_error_msg, 0, 7);
        dialog.show(host.getSupportFragmentManager(), "message");
        ShadowLooper.idleMainLooper();
        assertEquals(host.getString(R.string.in_app_billing_title),
                ((TextView) dialog.getView().findViewById(R.id.tvTitle)).getText().toString());
        dialog.getView().findViewById(R.id.tvOk).performClick();
        ShadowLooper.idleMainLooper();
        // A single entry shows the dismissal was reported once.
        assertEquals("[dismissed 7]", host.reports.toString());
    }

    @Test
    public void confirmFragmentFromResourceIdsShowsThemAndReportsTheChoice() {
        Host host = host();
        // No id is passed here, and the host later receives -1 as the id.
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(R.string.error_unknown_title, R.string.error_unknown_msg, 0);
        dialog.show(host.getSupportFragmentManager(), "confirm");
        ShadowLooper.idleMainLooper();
        assertEquals(host.getString(R.string.error_unknown_title),
                ((TextView) dialog.getView().findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(host.getString(R.string.error_unknown_msg),
                ((TextView) dialog.getView().findViewById(R.id.tvMsg)).getText().toString());
        dialog.getView().findViewById(R.id.tvOk).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[confirm true -1]", host.reports.toString());
        // After OK the fragment is being removed or is already gone.
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
    }
}
