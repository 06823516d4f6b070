/*
 * Provides the base for data screens: it re-applies editability through setEditability on every
 * resume and lets subclasses wire a button to open a child fragment. updateLabels and refreshData
 * are empty here.
 */
package com.rs.eservice.mobile.epmandroid;

import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class BaseDataFragment extends BaseFragment {
    @Override
    void updateLabels() {

    }

    @Override
    public void onResume() {
        super.onResume();
        setEditability();
    }

    /**
     * Each click shows the same fragment instance in the main container and adds it to the back
     * stack. The host activity must be a BaseActivity.
     */
    protected void setupFragmentActionButton(View v, int buttonId, final Fragment fragment){
        Button childFragmentButton = v.findViewById(buttonId);
        childFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).replaceFragment(fragment, R.id.main_fragment_container,true,null);
            }
        });
    }
    @Override
    void refreshData(){

    }
}
