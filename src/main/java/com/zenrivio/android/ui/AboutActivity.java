/*
 * Shows a static about layout; on back press it finishes the activity and runs the optional static
 * backPressedAction hook.
 */
package com.zenrivio.android.ui;

import android.app.Activity;
import android.os.Bundle;

import com.zenrivio.resources.ResourceIds;

/**
 * 
 * This activity shows the about screen.
 */
public class AboutActivity extends Activity {
    
    private static Runnable backPressedAction = null;
    
    /**
     * This method is triggerred on every back press.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The hook is static, so every instance of this screen shares it.
        if (null != backPressedAction) {
            backPressedAction.run();
        }
        
        if (null != backPressedAction) {
            backPressedAction.run();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.sa_salive_about_nosearchbar);
    }
}
