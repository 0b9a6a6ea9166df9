/*
 * Shows a checklist of the special access rights and permission groups the caller requests.
 * Tapping certain rows opens the matching system flow, and a Proceed button stays disabled until
 * every check passes. onCreate reads the same extras as PermissionGuideActivity plus an
 * accessibility flag, builds the rows through ensureRebuildTask, and registers monitorListener
 * with TopAppMonitor; onDestroy removes it. rebuildOptionMenu is the one place that re-reads grant
 * state, ticks checkboxes and enables the button, and it runs from onStart and from the Proceed
 * click. Each row's view id, taken from idByName, is what onClick switches on.
 */
package com.zenrivio.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.MMSAccessibilityManager;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.widget.CheckBox;

import java.util.HashMap;
import java.util.Map;

public class PermissionGuideCheckboxActivity extends BaseActivity implements OnClickListener,ActionBarCallbacks{
    private Button centerButton = null;
    private TextView cancelButton = null;
    private String title;
    private String description;
    private String summary;    
    /**
     * Group names left after filtering in onCreate, or null when none remain. Any non-empty value
     * on its own makes rebuildOptionMenu return false.
     */
    private String[] permissions;
    private ViewGroup permissionsContainer = null;
    private boolean needsModifySettings;
    private boolean needsDrawOverApps;
    private boolean needsAccessibility;
    private boolean needsUsageAccess;
    private TextView titleView = null;
    private TextView descView = null;
    private TextView summaryView = null;
    private Intent intent = null;
    /**
     * Title and icon lookups keyed either by a fixed display key for a special access right or by
     * a platform permission-group name. createPermissionView reads both maps with the same key.
     */
    private final static HashMap<String, Integer> titleResByName = new HashMap<String, Integer>();
    private final static HashMap<String, Integer> iconResByName = new HashMap<String, Integer>();
    // View ids given to the permission rows; 1 (accessibility) and 2 (draw over apps) are handled in onClick
    private final static HashMap<String, Integer> idByName = new HashMap<String, Integer>();
    /**
     * Row ids for the remaining items. They are distinct from 1 and 2 and from each other, so
     * findViewById in setCheckboxChecked resolves to a single row. Of these, only idModifySettings
     * is read back, in rebuildOptionMenu.
     */
    private final static Integer idContacts = 3;
    private final static Integer idCamera = 4;
    private final static Integer idLocation = 5;
    private final static Integer idSms = 6;
    private final static Integer idStorage = 7;
    private final static Integer idPhone = 8;
    private final static Integer idModifySettings = 9;
    private final static Integer idUsageAccess = 10;
    static{
        titleResByName.put("Accessibility", ResourceIds.StringRes.permission_accessibility);
        titleResByName.put( "Draw Over Apps", ResourceIds.StringRes.permission_draw_over_apps);
        titleResByName.put( "Modify System Settings", ResourceIds.StringRes.permission_modify_system_settings);
        titleResByName.put("App Usage", ResourceIds.StringRes.permission_usage_acces);
        
        titleResByName.put( "android.permission-group.CONTACTS", ResourceIds.StringRes.permission_contacts);
        titleResByName.put( "android.permission-group.CAMERA", ResourceIds.StringRes.permission_camera);
        titleResByName.put( "android.permission-group.LOCATION", ResourceIds.StringRes.permission_location);
        titleResByName.put( "android.permission-group.SMS", ResourceIds.StringRes.permission_SMS);
        titleResByName.put( "android.permission-group.STORAGE", ResourceIds.StringRes.permission_storage);
        titleResByName.put( "android.permission-group.PHONE", ResourceIds.StringRes.permission_phone);
        
        iconResByName.put("Accessibility", ResourceIds.DrawableRes.ic_accessibility);
        iconResByName.put( "Draw Over Apps", ResourceIds.DrawableRes.draw_over_apps);
        iconResByName.put( "Modify System Settings", ResourceIds.DrawableRes.ic_menu_drawer_settings);
        iconResByName.put("App Usage", ResourceIds.DrawableRes.ic_onboarding_appusage);
        
        iconResByName.put("android.permission-group.CONTACTS",  ResourceIds.DrawableRes.ic_contacts);
        iconResByName.put( "android.permission-group.CAMERA", ResourceIds.DrawableRes.ic_camera);
        iconResByName.put( "android.permission-group.LOCATION", ResourceIds.DrawableRes.ic_location);
        iconResByName.put("android.permission-group.SMS",  ResourceIds.DrawableRes.ic_sms);
        iconResByName.put("android.permission-group.STORAGE",  ResourceIds.DrawableRes.ic_storage);;
        iconResByName.put( "android.permission-group.PHONE", ResourceIds.DrawableRes.ic_phone);
        
        
        idByName.put("Accessibility", 1);
        idByName.put( "Draw Over Apps", 2);
        idByName.put( "Modify System Settings", idModifySettings);
        idByName.put("App Usage", idUsageAccess);

        idByName.put( "android.permission-group.CONTACTS", idContacts);
        idByName.put( "android.permission-group.CAMERA", idCamera);
        idByName.put( "android.permission-group.LOCATION", idLocation);
        idByName.put( "android.permission-group.SMS", idSms);
        idByName.put( "android.permission-group.STORAGE", idStorage);
        idByName.put( "android.permission-group.PHONE", idPhone);
    }
    /**
     * Builds one clickable row whose id comes from idByName. The name must be a key of that map,
     * because get returns an Integer that setId unboxes. Every row uses this activity as its click
     * listener, but onClick acts only on ids 1 and 2. Title and icon fall back to the layout
     * defaults when their maps have no entry.
     */
    private View createPermissionView(String name) {
        LayoutInflater inflater = LayoutInflater.from(this);
       
        View v = inflater.inflate( ResourceIds.LayoutRes.permssion_guide_checkbox_item, permissionsContainer,false);
        v.setId(idByName.get(name));
        v.setOnClickListener(this);
        TextView lable = (TextView) v.findViewById( ResourceIds.IdRes.lable);
        if (titleResByName.get(name)!=null){
            lable.setText(titleResByName.get(name));
        }
        ImageView image = (ImageView) v.findViewById( ResourceIds.IdRes.image);
        if (iconResByName.get(name)!=null){
            image.setImageResource(iconResByName.get(name));
        }
        return v;
        
    }
    
    /**
     * Finds the row by the id set in createPermissionView, then the CheckBox inside it. The row
     * must exist, so callers pass only the id of an item whose flag was true in onCreate.
     */
    private void setCheckboxChecked(int id,boolean bChekecd){
        View v = findViewById(id);
        CheckBox check = (CheckBox) v.findViewById( ResourceIds.IdRes.cb_permission_guide);
        check.setChecked(bChekecd);
    }
    /**
     * Re-reads each requested right, ticks the checkbox of any that are granted, and returns
     * whether nothing remains. Write settings and draw over apps use PermissionUtil checks.
     * Accessibility counts as granted only when the current AppMonitorPolicy is
     * POLICY_ACCESSIBILITY_SERVICE. Usage access and group rows are never ticked. Example: if draw
     * over apps is granted but accessibility is not, box 2 is ticked, box 1 is cleared, the result
     * is false and Proceed is disabled.
     */
    private boolean rebuildOptionMenu(){
        boolean finished = true;
        if (needsModifySettings) {
            if (!PermissionUtil.canWriteSettings(this)) {
                finished = false;
            }else{
                // The write-settings box is only ever ticked here, never cleared, unlike boxes 1
                // and 2.
                setCheckboxChecked(idModifySettings,true);
            }
        }
        
        if (needsDrawOverApps) {
            if (!PermissionUtil.canDrawOverlays(this)) {
                setCheckboxChecked(2,false);
                finished = false;
            }else{
                setCheckboxChecked(2,true);
            }
        }
        
        if (needsUsageAccess && !PermissionUtil.hasUsageStatsAccess(this)){
            finished = false;
        }
        
        if(permissions != null && permissions.length!=0){
            finished = false;
        }
        if (needsAccessibility) {
            AppMonitorPolicy policy = AppMonitorPolicy.getInstance(getApplicationContext());
            AppMonitorPolicy.MonitorPolicy current = policy.getMonitorPolicy();
            if (current != AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE){
                setCheckboxChecked(1,false);
                finished = false;
            }else{
                setCheckboxChecked(1,true);
            }
        }
        
        // The button mirrors the result, so Proceed is enabled only after a pass in which every
        // check succeeded.
        if (!finished) {
            centerButton.setEnabled(false);
        }else{
            centerButton.setEnabled(true);
        }
        
        return finished;
    }
    /**
     * Fills the title, description and summary, hiding any that are empty. It appends rows in a
     * fixed order: accessibility, usage access, write settings, each permission group, then draw
     * over apps. It needs the views found in onCreate and never clears the container, so a second
     * call would duplicate the rows.
     */
    public void ensureRebuildTask() {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        
        if (!TextUtils.isEmpty(description)) {
            descView.setText(description);
            descView.setVisibility(View.VISIBLE);
        } else {
            descView.setVisibility(View.GONE);
        }
        
        if (needsAccessibility){
            View perView = createPermissionView("Accessibility");
            permissionsContainer.addView(perView);
        }
        
        if (needsUsageAccess){
            intent.getStringExtra("Trigger");
            View perView = createPermissionView("App Usage");
            permissionsContainer.addView(perView);
        }
        
        if(needsModifySettings){
            View perView = createPermissionView("Modify System Settings");
            permissionsContainer.addView(perView);
        }
        
        if (permissions != null) {
            for (String key : permissions) {
                View perView = createPermissionView(key);
                permissionsContainer.addView(perView);
            }
        }

        
        if(needsDrawOverApps){
            View perView = createPermissionView("Draw Over Apps");
            permissionsContainer.addView(perView);
        }
        
        if (!TextUtils.isEmpty(summary)) {
            summaryView.setText(summary);
            summaryView.setVisibility(View.VISIBLE);
        } else {
            summaryView.setVisibility(View.GONE);
        }
    }
    /**
     * On any monitor policy change, starts the intent GuideIntentFactory builds for the checkbox
     * guide action with FLAG_ACTIVITY_CLEAR_TOP. That flag closes any activities stacked above an
     * existing instance of the target in the task.
     */
    private TopAppMonitor.PolicyListener monitorListener = new TopAppMonitor.PolicyListener(){

        @Override
        public void onPolicyChanged(AppMonitorPolicy.MonitorPolicy current) {
            Intent intent = GuideIntentFactory.createIntent(getApplicationContext(), "mcafee.intent.action.permission_guide_check_box");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };
    @Override
    protected void onCreate(Bundle b) {
        // A window feature must be requested before any content is set, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(b);

        intent = getIntent();
        String[] perms = intent.getStringArrayExtra("permissions");
        if (perms != null) {
            String[] lacks = PermissionUtil.filterDeniedPermissions(this, perms);
            if (lacks != null) {
                Map<String, ?> grouped;
                grouped = PermissionUtil.getGroupGrantStates(lacks, null);
                permissions = grouped.keySet().toArray(new String[0]);
            }
        }

        // Accessibility is the one flag read here that PermissionGuideActivity does not read.
        needsAccessibility = intent.getBooleanExtra("accessiblity_access", false);
        needsModifySettings = intent.getBooleanExtra("modify_system_settings", false);
        needsDrawOverApps = intent.getBooleanExtra("draw_over_other_apps", false);
        needsUsageAccess = intent.getBooleanExtra("usage_access", false);

        // With no special right requested and no group left, the activity finishes before
        // inflating. No result is set and the monitor listener is never registered.
        if(!needsModifySettings && !needsDrawOverApps && !needsUsageAccess && !needsAccessibility &&
                (permissions == null || permissions.length == 0)){
            finish();
            
        }else{
            title = intent.getStringExtra("title");
            summary = intent.getStringExtra("summary");
            description = intent.getStringExtra("description");
            
           setContentView( ResourceIds.LayoutRes.permission_guide);
           
           permissionsContainer = (ViewGroup) findViewById( ResourceIds.IdRes.permissions);
           centerButton = (Button) findViewById( ResourceIds.IdRes.permission_centerBtn);
           cancelButton = (TextView) findViewById( ResourceIds.IdRes.permission_cancelBtn);
           titleView  = (TextView)findViewById( ResourceIds.IdRes.permission_title);
           descView  = (TextView)findViewById( ResourceIds.IdRes.permission_desc);
           summaryView  = (TextView)findViewById( ResourceIds.IdRes.permission_summary);
           ensureRebuildTask();
           
           if (centerButton != null) {
               centerButton.setText(ResourceIds.StringRes.button_proceed_text);
               centerButton.setOnClickListener(new OnClickListener() {
                   @Override
                   public void onClick(View view) {
                      // Re-checks at tap time. RESULT_OK is set only if every item is granted at
                      // that moment, but the guide closes either way.
                      boolean flag = rebuildOptionMenu();
                      if (flag){
                          setResult(RESULT_OK);
                      }
                      finish();
                   }
               });
           }
        
           if (cancelButton != null) {
               // The cancel view is relabelled and made visible here, so its visibility in the
               // layout file has no effect.
               cancelButton.setText(ResourceIds.StringRes.button_notNow_text);
               cancelButton.setVisibility(View.VISIBLE);
               cancelButton.setOnClickListener(new OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       finish();
                   }
               });
           }
           String trigger = intent.getStringExtra("Trigger");
           if (trigger == null){
               trigger ="";
           }
           PermissionUtil.reportTutorialScreen(getApplicationContext(),trigger);
           // The singleton monitor holds this listener, an anonymous class that references the
           // activity, until onDestroy removes it. Without that removal, it would keep the
           // activity reachable and keep relaunching the guide after the activity is gone.
           TopAppMonitor.getInstance(getApplicationContext()).addPolicyListener(monitorListener);
        }
    }


    @Override
    public void onClick(View v) {
        // Only row ids 1 and 2 trigger an action; taps on any other row fall through to default
        // and do nothing.
        int id = v.getId();
        switch (id) {
          case 1:
              MMSAccessibilityManager a11yManager = MMSAccessibilityManager.getInstance(getApplicationContext());
              // The new state is not read back here; it is picked up through monitorListener or by
              // rebuildOptionMenu on the next onStart.
              a11yManager.setEnabled(true,null);
              break;
          case 2:
            // Opens the system overlay permission screen, with a "package:" URI aimed at this app,
            // only when overlays are not yet allowed. After the user returns, onStart runs again
            // and rebuildOptionMenu re-reads the overlay state.
            if (!PermissionUtil.canDrawOverlays(this)){
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent,101);
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so the monitor stops calling into this activity once it
        // is torn down.
        TopAppMonitor.getInstance(getApplicationContext()).removePolicyListener(monitorListener);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the guide becomes visible, including on return from a settings screen,
        // everything is re-checked. When all requested items are granted, the guide sets RESULT_OK
        // and closes without waiting for a tap.
        boolean finished = rebuildOptionMenu();
        if(finished){
            setResult(RESULT_OK);
            finish();
        }
    }
}
