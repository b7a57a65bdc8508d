/*
 * Common base for the app's fragments; adds nothing beyond the support Fragment.
 */
package com.welbelix.sync.ui.base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
