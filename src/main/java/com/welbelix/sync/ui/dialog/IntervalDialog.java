/*
 * Lets the user pick a sync interval for one account and authority from a single-choice list, then
 * reports the pick to the host activity. newInstance packs the current interval, account and
 * authority into the arguments. onCreateView lists the intervals from AccountSyncHelper and checks
 * the one equal to the current value. onItemClick maps the tapped position back through the same
 * list and passes its value, with the stored account and authority, to the activity before
 * dismissing.
 */
package com.welbelix.sync.ui.dialog;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.SyncInterval;
import com.welbelix.sync.AccountSyncHelper;

/**
 *  dialog used to show available sync intervals to choose with.
 */
public class IntervalDialog extends DialogFragment implements AdapterView.OnItemClickListener  {

    /**
     * listen when interval selected 
     */
    public interface IntervalSelectListener {
        /**
         * This dialog passes true for userAction, and it passes the interval's value as selected,
         * not its list position.
         */
        public void onIntervalSelected(boolean userAction, int selected, Account account, String authority);
    }
    
    
    /**
     * Arguments survive fragment re-creation, so the three inputs are read back from the keys
     * data, data1 and data2 rather than kept in fields.
     */
    public static IntervalDialog newInstance(long interval, Account account, String authority) {
        IntervalDialog dialog = new IntervalDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", account);
        bundle.putLong("data1", interval);
        bundle.putString("data2", authority);
        dialog.setArguments(bundle);
        return dialog;
    }
    
    
    private IntervalSelectListener listener;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);        
        // The cast throws ClassCastException if the host activity does not implement
        // IntervalSelectListener, so implementing it is a precondition for showing this dialog.
        listener = (IntervalSelectListener) activity;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // remove title bar
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before content is set on the window, which DialogFragment does
        // after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.setting_time_interval, null);
        ListView lvInterval = (ListView) root.findViewById(R.id.listView);
        
        // construct items
        List<SyncInterval>  intervals = AccountSyncHelper.getIntervals(getActivity());
        ArrayAdapter<SyncInterval> adapter = new ArrayAdapter<SyncInterval>(getActivity(), 
                android.R.layout.simple_list_item_single_choice, intervals);
        lvInterval.setAdapter(adapter);
        lvInterval.setOnItemClickListener(this);
        
        // set default value
        int selected = (int) getArguments().getLong("data1", 0L);
        SyncInterval interval = new SyncInterval(selected, getActivity());
        lvInterval.setItemChecked(AccountSyncHelper.getIntervals(getActivity()).indexOf(interval), true);
        
        View tvClose = root.findViewById(R.id.tvClose);
        tvClose.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        return root;
    }
    
    /**
     *  handle click event
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int selected, long id) {
        // The list is fetched again and indexed by the clicked position, which relies on
        // getIntervals returning the same order as when the adapter was built.
        SyncInterval interval =  AccountSyncHelper.getIntervals(getActivity()).get(selected);
        listener.onIntervalSelected(true, interval.getValue(), (Account) getArguments().get("data"), 
                getArguments().getString("data2"));
        dismiss();
    }

}
