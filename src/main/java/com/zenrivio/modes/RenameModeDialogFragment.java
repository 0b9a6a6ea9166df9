/*
 * Asks for a new mode name in a dialog, starting from a default passed in the arguments under
 * key_default_name. The Save button is enabled only while the field holds non-blank text. Pressing
 * Save strips apostrophes and hands the result to the RenameCallback, and both buttons dismiss the
 * dialog. The title is drawn in the cached typeface through a span.
 */
package com.zenrivio.modes;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.font.view.FontTypefaceSpan;
import com.zenrivio.fragment.DialogFragmentEx;
import com.zenrivio.resources.ResourceIds;

public class RenameModeDialogFragment extends DialogFragmentEx implements View.OnClickListener {
    public RenameModeDialogFragment() {
        // With the no-argument constructor the listener is null, so Save only dismisses.
        this(null);
    }

    public RenameModeDialogFragment(RenameCallback l) {
        super();
        listener = l;
    }

    EditText nameInput;
    final RenameCallback listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // ADJUST_PAN keeps the field visible above the soft keyboard by panning the window instead
        // of resizing it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        View v = inflater.inflate(ResourceIds.LayoutRes.dialog_rename_mode, container);
        
        Button btnSave = (Button) v.findViewById(ResourceIds.IdRes.btn_save);
        Button btnCancel = (Button) v.findViewById(ResourceIds.IdRes.btn_cancel);
        nameInput = (EditText) v.findViewById(ResourceIds.IdRes.modeEditText);
        String defaultName = getArguments().getString("key_default_name");
        // Names over 10 characters show as their first 7 plus "...", giving 10; e.g. "Weekend
        // Profile" becomes "Weekend...".
        if(defaultName.length() > 10)
        	defaultName = defaultName.substring(0, 7)+"...";
        
        nameInput.setText(defaultName);
        // Puts the cursor after the default text.
        nameInput.setSelection(defaultName.length());
        
        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        
        //Update dialog title with custom font
        final Typeface typeface = TypefaceCache.getTypeface(getContext(), Typeface.NORMAL);
        final SpannableStringBuilder ssb = new SpannableStringBuilder(getResources().getString(ResourceIds.StringRes.label_rename_mode_title));
        // The span covers the whole title, and INCLUSIVE_INCLUSIVE extends it over text added at
        // either end.
        ssb.setSpan(new FontTypefaceSpan("Telefonica-Regular.ttf", typeface), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        dialog.setTitle(ssb);
        
        //Disable save button when rename field is blank.
        nameInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit; whitespace-only text such as "  " counts as blank and
				// disables Save.
				String modeName = s.toString();
				if (modeName.trim().length() == 0)
					btnSave.setEnabled(false);
				else
					btnSave.setEnabled(true);
			}
		});
        
        return v;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == ResourceIds.IdRes.btn_save) {
            String modeName = nameInput.getText().toString();
            try{
            	// Apostrophes are removed before the name is checked and passed on, so "Kid's"
            	// becomes "Kids".
            	modeName = modeName.replaceAll("'", "");
            }catch(Exception ex){
            	//No-operation
            }
            // A name made only of apostrophes is empty after stripping, so the listener is not
            // called, though the dialog still closes.
            if(listener != null && modeName != null && modeName.trim().length() > 0)
                listener.onRename(modeName);
            dismiss();
        } else {
            dismiss();
        }
    }

    /**
     * Receives the stripped, non-blank name when Save is pressed.
     */
    public interface RenameCallback {
        void onRename(String newName);
    }
}
