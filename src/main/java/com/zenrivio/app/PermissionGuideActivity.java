/*
 * Shows a guide listing the permission groups and special access rights the caller still needs,
 * and returns RESULT_OK when the user taps the center button. onCreate reads the requested
 * permissions and three boolean flags from the launching intent. It reduces the permissions
 * through PermissionUtil.filterDeniedPermissions and getGroupGrantStates to a set of group names,
 * and finishes at once when nothing is left to show. Otherwise it inflates the layout and calls
 * ensureRebuildTask to fill in the title, the description, one row per item and the summary.
 * onStart repeats the check each time the activity becomes visible.
 */
package com.zenrivio.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.PermissionUtil;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("InlinedApi") public class PermissionGuideActivity extends BaseActivity implements ActionBarCallbacks {
    private Button centerButton = null;
    private TextView cancelButton = null;

    
    private String title;
    private String description;
    private String summary;

    /**
     * Group names shown as rows. This is null when the intent had no permissions extra or a
     * filtering step returned null, so every reader checks it for null or zero length.
     */
    private String[] permissions;
    private ViewGroup permissionsContainer = null;
    private ViewGroup guideView = null;
    
    private View contentView = null;
    /**
     * Special access flags copied from intent extras in onCreate. Each one adds a fixed row with
     * the settings icon and keeps onStart from finishing until its PermissionUtil check passes.
     */
    private boolean needsModifySettings;
    private boolean needsDrawOverApps;
    private boolean needsUsageAccess;
    
    private TextView titleView = null;
    private TextView descView = null;
    private TextView summaryView = null;
    
    private Intent intent = null;
    
    private Animation enterAnimation = null;
    private Animation exitAnimation = null;
    
    /**
     * Inflates one row against permissionsContainer without attaching it (the false argument), so
     * the row gets the container's layout params but the caller must still add it with addView. A
     * null title or icon leaves the layout's default text or image, which is what a group missing
     * from the lookup maps produces.
     */
    private View createPermissionView(Integer titleRes,Integer icon){
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate( ResourceIds.LayoutRes.permission_guide_item, permissionsContainer,false);
        TextView lable = (TextView) v.findViewById( ResourceIds.IdRes.lable);
        if (titleRes!=null){
            lable.setText(titleRes);
        }
        ImageView image = (ImageView) v.findViewById( ResourceIds.IdRes.image);
        if (icon!=null){
            image.setImageResource(icon);
        }
        return v;
        
    }
    /**
     * Lookup tables from platform permission-group names to a row's string and drawable, filled
     * once in the static block below. CALL_LOG reuses the phone icon. A group absent from a map
     * gives null from get, and the row keeps its default.
     */
    private final static HashMap<String, Integer> titleResByGroup = new HashMap<String, Integer>();
    private final static HashMap<String, Integer> iconResByGroup = new HashMap<String, Integer>();
    static{
        titleResByGroup.put( "android.permission-group.CONTACTS", ResourceIds.StringRes.permission_contacts);
        titleResByGroup.put( "android.permission-group.CAMERA", ResourceIds.StringRes.permission_camera);
        titleResByGroup.put( "android.permission-group.LOCATION", ResourceIds.StringRes.permission_location);
        titleResByGroup.put( "android.permission-group.SMS", ResourceIds.StringRes.permission_SMS);
        titleResByGroup.put( "android.permission-group.STORAGE", ResourceIds.StringRes.permission_storage);
        titleResByGroup.put( "android.permission-group.PHONE", ResourceIds.StringRes.permission_phone);
        titleResByGroup.put( "android.permission-group.CALL_LOG", ResourceIds.StringRes.permission_call_log);
        
        iconResByGroup.put("android.permission-group.CONTACTS",  ResourceIds.DrawableRes.ic_contacts);
        iconResByGroup.put( "android.permission-group.CAMERA", ResourceIds.DrawableRes.ic_camera);
        iconResByGroup.put( "android.permission-group.LOCATION", ResourceIds.DrawableRes.ic_location);
        iconResByGroup.put("android.permission-group.SMS",  ResourceIds.DrawableRes.ic_sms);
        iconResByGroup.put("android.permission-group.STORAGE",  ResourceIds.DrawableRes.ic_storage);;
        iconResByGroup.put( "android.permission-group.PHONE", ResourceIds.DrawableRes.ic_phone);
        iconResByGroup.put("android.permission-group.CALL_LOG",  ResourceIds.DrawableRes.ic_phone);
        
    }
    
    /**
     * Fills the inflated layout from the fields set in onCreate. It must run after setContentView
     * and the findViewById calls, since it dereferences titleView, descView, summaryView and
     * permissionsContainer. Rows are appended and never cleared, so a second call would list every
     * item twice. Empty or null strings hide their TextView with GONE so no blank gap is left.
     */
    public void ensureRebuildTask(){
        
        if (!TextUtils.isEmpty(title)){
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }else{
            titleView.setVisibility(View.GONE);
        }
        
        if (!TextUtils.isEmpty(description)){
            descView.setText(description);
            descView.setVisibility(View.VISIBLE);
        }else{
            descView.setVisibility(View.GONE);
        }
        if(permissions!=null){
            // Rows follow the key-set order of the map returned by getGroupGrantStates.
            for (String group : permissions) {
                Integer tres = titleResByGroup.get(group);
                Integer ires = iconResByGroup.get(group);
                View perView = createPermissionView(tres,ires);
                permissionsContainer.addView(perView);
            }
        }
        // Special access rows always follow the group rows, in the fixed order: write settings,
        // draw over apps, usage access.
        if (needsModifySettings) {
            permissionsContainer.addView(createPermissionView(ResourceIds.StringRes.permission_write_system_settings,
                    ResourceIds.DrawableRes.ic_settings));
        }
        if (needsDrawOverApps) {
            permissionsContainer.addView(createPermissionView(ResourceIds.StringRes.ws_lock_permit_draw_over,
                    ResourceIds.DrawableRes.ic_settings));
        }
        if (needsUsageAccess) {
            permissionsContainer.addView(createPermissionView(ResourceIds.StringRes.ws_app_usage_info,
                    ResourceIds.DrawableRes.ic_settings));
        }
        if (!TextUtils.isEmpty(summary)){
            summaryView.setText(summary);
            summaryView.setVisibility(View.VISIBLE);
        }else{
            summaryView.setVisibility(View.GONE);
        }
    }
    
    
    @Override
    protected void onCreate(Bundle b) {
        // A window feature must be requested before any content is set, so this precedes both
        // super.onCreate and setContentView.
        requestWindowFeature( Window.FEATURE_NO_TITLE);

        super.onCreate(b);

        intent = getIntent();
        String[] perms = intent.getStringArrayExtra("permissions");
        if (perms != null) {
            // Example: if only B of the requested A and B is returned here, lacks is [B], and the
            // key set of the grouped map becomes the row list. A null result leaves permissions
            // null.
            String[] lacks = PermissionUtil.filterDeniedPermissions(this, perms);
            if (lacks != null) {
                Map<String, ?> grouped;
                grouped = PermissionUtil.getGroupGrantStates(lacks, null);
                permissions = grouped.keySet().toArray(new String[0]);
            }
        }

        needsModifySettings = intent.getBooleanExtra("modify_system_settings", false);
        needsDrawOverApps = intent.getBooleanExtra("draw_over_other_apps", false);
        needsUsageAccess = intent.getBooleanExtra("usage_access", false);
        // With nothing to show, the activity closes before anything is inflated. No listener is
        // attached, no report is sent and no result is set, so the caller gets RESULT_CANCELED.
        if(!needsModifySettings && !needsDrawOverApps && !needsUsageAccess &&
                (permissions == null || permissions.length == 0)){
            finish();
            
        }else{
            title = intent.getStringExtra("title");
            summary = intent.getStringExtra("summary");
            description = intent.getStringExtra("description");
            
           setContentView( ResourceIds.LayoutRes.permission_guide);
           enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.popup_bottom_in);
           exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.popup_bottom_out);
           permissionsContainer = (ViewGroup) findViewById( ResourceIds.IdRes.permissions);
           centerButton = (Button) findViewById( ResourceIds.IdRes.permission_centerBtn);
           cancelButton = (TextView) findViewById( ResourceIds.IdRes.permission_cancelBtn);
           titleView  = (TextView)findViewById( ResourceIds.IdRes.permission_title);
           descView  = (TextView)findViewById( ResourceIds.IdRes.permission_desc);
           summaryView  = (TextView)findViewById( ResourceIds.IdRes.permission_summary);
           contentView = findViewById( ResourceIds.IdRes.permission_guide_content_view);
           guideView = (ViewGroup) findViewById( ResourceIds.IdRes.permission_guide);
           ensureRebuildTask();
           
           // Only this button sets RESULT_OK. The cancel link and the automatic finish in onStart
           // both leave the default canceled result.
           if (centerButton != null) {
               centerButton.setOnClickListener(new OnClickListener() {
                   @Override
                   public void onClick(View view) {
                      setResult(RESULT_OK);
                      finish();
                   }
               });
           }
           
           if (cancelButton != null) {
               // setPaintFlags replaces all paint flags with just the underline flag, so the
               // cancel text is drawn underlined.
               cancelButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
               cancelButton.setOnClickListener(new OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       finish();
                   }
               });
           }
           // A missing Trigger extra is reported as an empty string, so reportTutorialScreen never
           // receives null.
           String trigger = intent.getStringExtra("Trigger");
           if (trigger == null){
               trigger ="";
           }
           PermissionUtil.reportTutorialScreen(getApplicationContext(),trigger);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on first display and again whenever the activity returns to the foreground, for
        // example after a system settings page. The guide closes only when every requested special
        // access check passes and permissions is null or empty. Because permissions is set once in
        // onCreate and never refreshed, any group row keeps the guide open until a button is
        // tapped.
        boolean finished = true;
        if (needsModifySettings && !PermissionUtil.canWriteSettings(this)) {
            finished = false;
        }
        if (needsDrawOverApps && !PermissionUtil.canDrawOverlays(this)) {
            finished = false;
        }
        if (needsUsageAccess && !PermissionUtil.hasUsageStatsAccess(this)){
            finished = false;
        }
        if (permissions != null && permissions.length!=0){
            finished = false;
        }
        if(finished){
            finish();
        }
    }
}
