/*
 * Yes/no dialog whose title, message and optional icon come from its arguments, given either as
 * strings or as string resource ids. onCreateView inflates the layout and wires both buttons,
 * onActivityCreated fills the texts, and onClick reports the choice to the hosting activity if it
 * implements ConfirmListener. The optional id argument lets one listener tell several dialogs
 * apart; -1 is reported when none was given.
 */
package com.welbelix.sync.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.welbelix.common.ui.dialog.BaseDialogFragment;
import com.welbelix.icloud.sync.R;

public class ConfirmDialogFragment extends BaseDialogFragment implements
        View.OnClickListener {
    /**
     * Set only when the attached activity implements ConfirmListener; otherwise a click just
     * dismisses.
     */
    ConfirmListener listener;
    private TextView messageView;
    private TextView titleView;

    /**
     * Receives true for OK and false for Close, together with the id stored by newInstance or -1.
     */
    public interface ConfirmListener {
        void onConfirmResult(boolean confirmed, int id);
    }

    /**
     * String form; it leaves "id" unset, so onConfirmResult gets -1.
     */
    public static ConfirmDialogFragment newInstance(String title, String msg, int icon) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        bundle.putString("title", title);
        bundle.putInt("icon", icon);
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Title and message as string resource ids, read when the dialog is shown.
     */
    public static ConfirmDialogFragment newInstance(int titleId, int msgId, int icon) {
        Bundle bundle = new Bundle();
        bundle.putInt("titleID", titleId);
        bundle.putInt("msgID", msgId);
        bundle.putInt("icon", icon);
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reuses the string factory and adds "id" to the Bundle it created; setArguments is handed
     * that same Bundle again.
     */
    public static ConfirmDialogFragment newInstance(String title, String msg, int icon, int id) {
        ConfirmDialogFragment fragment = newInstance(title, msg, icon);
        Bundle bundle = fragment.getArguments();
        bundle.putInt("id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs after onCreateView, so messageView and titleView are already bound.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        String msg = bundle.getString("msg");
        String title = bundle.getString("title");
        // The resource-id path is taken only when both strings are absent, which is what the int
        // factory produces.
        if (msg == null && title == null) {
            int titleId = bundle.getInt("titleID");
            msg = getString(bundle.getInt("msgID"));
            title = getString(titleId);
        }
        messageView.setText(Html.fromHtml(msg));
        titleView.setText(title);

        // An icon of 0 means none; any other value is drawn to the left of the title.
        if (getArguments().getInt("icon", 0) != 0) {
            int resID = getArguments().getInt("icon", 0);
            titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(resID), null, null, null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof ConfirmListener) {
            listener = (ConfirmListener) activity;
        }
    }

    /**
     * Either button reports its choice before the dialog closes; any other view id only dismisses.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tvClose:
                if (listener != null) {
                    listener.onConfirmResult(false, getArguments().getInt("id", -1));
                }
                break;

            case R.id.tvOk:
                if (listener != null) {
                    listener.onConfirmResult(true, getArguments().getInt("id", -1));
                }
                break;

            default:
                break;
        }

        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The layout supplies its own title TextView, so the window's title bar is turned off.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_confirm, container, false);
        messageView = (TextView) view.findViewById(R.id.tvMsg);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        view.findViewById(R.id.tvOk).setOnClickListener(this);
        view.findViewById(R.id.tvClose).setOnClickListener(this);

        return view;
    }
}
