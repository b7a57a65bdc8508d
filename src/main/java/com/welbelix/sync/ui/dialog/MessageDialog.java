/*
 * Shows a title and an HTML message with an OK button in an untitled dialog, and reports the
 * dismissal to the host activity when that activity implements DismissListener. The factories
 * store either string resource ids or literal strings in the arguments, plus an optional integer
 * key. Views are found in onCreateView and filled by bindContent from onActivityCreated once they
 * exist. onDismiss passes the key back so that one activity can tell several such dialogs apart.
 */
package com.welbelix.sync.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.welbelix.common.ui.dialog.BaseDialogFragment;
import com.welbelix.icloud.sync.R;

public class MessageDialog extends BaseDialogFragment implements View.OnClickListener {


    public interface DismissListener {
        void onDismissed(int id);
    }


    public static MessageDialog newInstance(int titleId, int messageId, int icon) {
        Bundle args = new Bundle();
        args.putInt("msgID", messageId);
        args.putInt("titleID", titleId);
        args.putInt("icon", icon);
        MessageDialog instance = new MessageDialog();
        instance.setArguments(args);
        return instance;
    }


    /**
     * Builds on the resource-id factory and adds the key to its argument bundle; without a key,
     * onDismiss reports 0, the Bundle default for a missing int.
     */
    public static MessageDialog newInstance(int titleId, int messageId, int icon, int key) {
        MessageDialog instance = newInstance(titleId, messageId, icon);
        instance.getArguments().putInt("id", key);
        return instance;
    }


    /**
     * Literal strings take precedence, since bindContent falls back to resource ids only when both
     * msg and title are null.
     */
    public static MessageDialog newInstance(String title, String msg, int icon) {
        Bundle args = new Bundle();
        args.putString("msg", msg);
        args.putString("title", title);
        args.putInt("icon", icon);
        MessageDialog instance = new MessageDialog();
        instance.setArguments(args);
        return instance;
    }


    public static MessageDialog newInstance(String title, String msg, int icon, int key) {
        MessageDialog instance = newInstance(title, msg, icon);
        instance.getArguments().putInt("id", key);
        return instance;
    }


    private TextView messageView;
    private TextView titleView;
    private DismissListener listener;

    /**
     * bind string to view
     */
    private void bindContent(Bundle arguments) {
        // check if customized message exists
        String msg = arguments.getString("msg");
        String title = arguments.getString("title");
        // Resource ids are read only when neither literal string is present; for example, a dialog
        // made by the id factory has no msg or title keys, so both texts come from getString with
        // the stored ids.
        if (msg == null && title == null) {
            int titleId = arguments.getInt("titleID");
            int msgId = arguments.getInt("msgID");
            msg = getString(msgId);
            title = getString(titleId);
        }
        titleView.setText(title);
        // The message is parsed as HTML so it can carry links, which the LinkMovementMethod set in
        // onCreateView makes clickable.
        messageView.setText(Html.fromHtml(msg));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so messageView and titleView are already assigned when
        // bindContent uses them.
        bindContent(getArguments());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This listener is optional: a host that does not implement DismissListener gets no
        // dismissal callback, and no cast error is raised.
        if (activity instanceof DismissListener) {
            listener = (DismissListener) activity;
        }
        
    }
    
    /**
     * handle click "OK" button
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Hides the platform title because the layout supplies its own tvTitle view; the feature
        // must be requested before the window gets content.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with the container and attachToRoot false keeps the layout params from the XML
        // without adding the view to the container here.
        View root = inflater.inflate(R.layout.dialog_message, container, false);
        messageView = (TextView) root.findViewById(R.id.tvMsg);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        titleView = (TextView) root.findViewById(R.id.tvTitle);
        
        View okButton = root.findViewById(R.id.tvOk);
        okButton.setOnClickListener(this);
        return root;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            // Fires however the dialog closes, including the OK button path through dismiss(), and
            // reports the stored key or 0 if none was given.
            listener.onDismissed(getArguments().getInt("id"));
        }
    }

}
