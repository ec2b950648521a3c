package com.calrador.talkjockey.ui.addcredit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.utils.Log;

/**
 * Tab fragment that inflates the credit tab layout and places an AddCreditFragment into its
 * R.id.creditfrag frame.
 */
public class AddCreditTab extends Fragment {

    private static final String TAG = "AddCreditTab"; 
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");
        View v =  null;
        
        if (container == null) {
            // We have different layouts, and in one of them this
            // fragment's containing frame doesn't exist.  The fragment
            // may still be created from its saved state, but there is
            // no reason to try to create its view hierarchy because it
            // won't be displayed.  Note this is not needed -- we could
            // just run the code below, where we would create and return
            // the view hierarchy; it would just never be used.
            return v;
        }
    
        // Passing false leaves attaching the view to the fragment manager; attaching it here as
        // well would add it to the container twice.
        v = inflater.inflate(R.layout.credittab, container, false);
        
        // A new AddCreditFragment replaces whatever fills the frame each time this view is
        // created, so the inner fragment is rebuilt on every onCreateView.
        Fragment f = new AddCreditFragment();
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(R.id.creditfrag, f);
        t.commit();
        
        return v;
    }
}
