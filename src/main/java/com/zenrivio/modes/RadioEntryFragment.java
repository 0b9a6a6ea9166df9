/*
 * One radio-style row for a mode, with a radio button bound to the entry's selection and a next
 * button that opens EditModeFragment for the mode. LaunchModeFragment writes profileName,
 * modeTitle and locked straight into the fields, and the next button passes those values on as
 * extras. A modeclickable attribute read from the fragment's XML declaration decides whether the
 * next button works.
 */
package com.zenrivio.modes;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.resources.ResourceIds;

public class RadioEntryFragment extends EntryFragment {
    RadioButton radioButton;
    /**
     * Package-visible so LaunchModeFragment can hide it for the main-mode entry.
     */
    ImageView nextButton;
    boolean locked;
    String profileName;
    String modeTitle;
    /**
     * Stays false unless the inflating XML sets the modeclickable attribute.
     */
    private boolean modeClickable;


    /**
     * Uses the target class, container and tag set in onInitializeAttributes, so the editor opens
     * in the subPane container with title, lock flag and profile name as extras.
     */
    private void launchEditMode() {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_MODE_TITLE", modeTitle);
        extras.putBoolean("EXTRA_ISLOCKED",locked);
        extras.putString("EXTRA_PROFILENAME", profileName);
        launchFragment(fragmentClassName, targetContainerId, targetTag, extras);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        radioButton = (RadioButton) v.findViewById(ResourceIds.IdRes.radioButton1);
        if(Log2.isLoggable("RadioEntryFragment", Log.DEBUG)) {
            Log2.debug("RadioEntryFragment", "onCreate View:::::::" + radioButton);
        }
        // Radio button clicks go to this fragment's own inherited click handling.
        radioButton.setOnClickListener(this);
        nextButton = (ImageView) v.findViewById(ResourceIds.IdRes.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Taps on the next button do nothing when the entry is not mode-clickable.
            	if(isModeClickable())
                launchEditMode();
                
            }
        });

        return v;
    }

    @Override
    public boolean isCheckable() {
        return true;
    }
    
    public boolean isModeClickable() {
		return modeClickable;
	}

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        this.layoutResId = ResourceIds.LayoutRes.radio_fragment_layout;
        this.fragmentClassName =EditModeFragment.class.getName();
        this.targetContainerId = ResourceIds.IdRes.subPane;
        this.targetTag="RadioEntryFragment";
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
       
        TypedArray customStyles = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.RadioEntryFragment);
        int attrCount = customStyles.getIndexCount();
        // getIndex yields only attributes set in the XML, so modeClickable changes only when
        // modeclickable appears there.
        for (int i = 0; i < attrCount; i++) {
            int index = customStyles.getIndex(i);
            if (index == ResourceIds.Styleable.RadioEntryFragment_modeclickable) {
                modeClickable = customStyles.getBoolean(index, true);
            }
        }
        // The TypedArray is recycled once read, as the framework requires.
        customStyles.recycle();

    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (Log2.isLoggable("RadioEntryFragment", Log.DEBUG)) {

            Log2.debug("RadioEntryFragment", "setSelected:::::::" + radioButton + " selected:" + selected);
        }
        // setSelected can arrive before onCreateView has found the button, so the checked state is
        // pushed only once the view exists.
        if (radioButton != null)
        	
            radioButton.setChecked(selected);

    }
    public String getModeTitle() {
        return modeTitle;
    }
}
