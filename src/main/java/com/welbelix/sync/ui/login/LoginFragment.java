/*
 * Collects a user name and password, hands them to the host activity on Next, and rearranges the
 * page while the soft keyboard is up. onAttach takes the activity as the LoginListener and creates
 * a KeyboardWatcher. onActivityCreated attaches the watcher and registers this fragment, and
 * onDestroyView detaches it. When the keyboard is shown, a spacer is pinned to the bottom and the
 * subtitle and policy texts are hidden; when it is hidden, both changes are undone. Each edit in
 * either field invalidates the options menu.
 */
package com.welbelix.sync.ui.login;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.Space;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbelix.base.keyboard.KeyboardWatcher;
import com.welbelix.icloud.sync.R;
import com.welbelix.sync.support.PrivacyPolicyLauncher;

/**
 * login page fragment
 */
public class LoginFragment extends Fragment implements TextWatcher, KeyboardWatcher.Listener, View.OnClickListener {

    public interface LoginListener {
        public void onLoginSubmitted(String userName, String password);
    }

    /**
     * Host activity, set in onAttach; the cast there fails with ClassCastException if the activity
     * does not implement LoginListener.
     */
    private LoginListener listener;
    private EditText userNameField;
    private EditText passwordField;
    private KeyboardWatcher keyboardWatcher;
    private View nextButton;
    private TextView subtitleView;
    private Space nextSpacer;
    private TextView policyView;
    private TextView policyDetailView;
    /**
     * Found with findViewById and may be null when the inflated layout has no tvPolicy1, which is
     * why both keyboard callbacks test it before use.
     */
    private TextView policy1View;
    
    /**
     * keyboard shown: pin the next button to the bottom and hide the extra texts
     */
    @Override
    public void onKeyboardShown() {
        RelativeLayout.LayoutParams nextSpacerParams = (RelativeLayout.LayoutParams) nextSpacer.getLayoutParams();
        // With ALIGN_PARENT_BOTTOM, any non-zero anchor turns the rule on; passing 0 in
        // onKeyboardHidden turns it off again.
        nextSpacerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        // Setting the params back makes the spacer request a new layout so that the changed rule
        // takes effect.
        nextSpacer.setLayoutParams(nextSpacerParams);
        
        policyView.setVisibility(View.GONE);
        policyDetailView.setVisibility(View.GONE);
        subtitleView.setVisibility(View.GONE);
        if (policy1View != null) {
            policy1View.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        
    }

    /**
     * keyboard hidden: restore the layout and the extra texts
     */
    @Override
    public void onKeyboardHidden() {
        RelativeLayout.LayoutParams nextSpacerParams = (RelativeLayout.LayoutParams) nextSpacer.getLayoutParams();
        // 0 clears the rule set in onKeyboardShown, letting the spacer return to the position
        // given by the layout XML.
        nextSpacerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        nextSpacer.setLayoutParams(nextSpacerParams);
        
        policyView.setVisibility(View.VISIBLE);
        policyDetailView.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.VISIBLE);
        if (policy1View != null) {
            policy1View.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // watch keyboard visibility
        keyboardWatcher.attach(getActivity());
        keyboardWatcher.setListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the attach in onActivityCreated, releasing the watcher together with the
        // views its callbacks change.
        keyboardWatcher.detach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (LoginListener) activity;
        keyboardWatcher = new KeyboardWatcher();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tvBack:
            getActivity().onBackPressed();
            break;
        case R.id.btNext:
            // Both fields must be non-empty; for example, user "abc" with an empty password gives
            // 3 > 0 but 0 > 0 is false, so the toast is shown instead of submitting.
            boolean validUserNamePassword = userNameField.getText().length() > 0 && passwordField.getText().length() > 0;
            if (validUserNamePassword) {
                // The raw field text is passed on as typed; no trimming or further checks happen
                // here.
                listener.onLoginSubmitted(userNameField.getText().toString(), passwordField.getText().toString());
            } else {
                Toast.makeText(getActivity(), R.string.id_password_warning, Toast.LENGTH_LONG).show();
            }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.login_fragment, container, false);
        
        userNameField = (EditText) root.findViewById(R.id.userName);
        userNameField.addTextChangedListener(this);
        passwordField = (EditText) root.findViewById(R.id.password);
        passwordField.addTextChangedListener(this);
        
        subtitleView = (TextView) root.findViewById(R.id.tvSubTitle);
        // The instruction string is parsed as HTML and given a LinkMovementMethod so that links
        // inside it respond to taps.
        subtitleView.setText(Html.fromHtml(getString(R.string.login_instruction_)));
        subtitleView.setMovementMethod(LinkMovementMethod.getInstance());
        
        policy1View = (TextView) root.findViewById(R.id.tvPolicy1);
        policyView = (TextView) root.findViewById(R.id.tvPolicy);
        
        policyDetailView = (TextView) root.findViewById(R.id.tvPolicyDetail);
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the existing paint flags and adds an underline so
        // the text reads as a link.
        policyDetailView.setPaintFlags(policyDetailView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        policyDetailView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PrivacyPolicyLauncher.openPrivacyPolicy(getActivity());
            }
        });
        
        nextButton = root.findViewById(R.id.btNext);
        nextButton.setOnClickListener(this);
        root.findViewById(R.id.tvBack).setOnClickListener(this);
        
        nextSpacer = (Space) root.findViewById(R.id.spNext);
        
        // Declares that this fragment takes part in the options menu, which onTextChanged
        // refreshes.
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both fields share this watcher, so every keystroke in either one rebuilds the options
        // menu.
        getActivity().invalidateOptionsMenu();
    }

}
