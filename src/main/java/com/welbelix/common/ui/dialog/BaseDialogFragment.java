package com.welbelix.common.ui.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Common base for the app's dialogs; adds nothing yet.
 */
public class BaseDialogFragment extends DialogFragment {
}
