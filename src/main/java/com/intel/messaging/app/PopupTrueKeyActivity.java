package com.intel.messaging.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Hosts a popup as an otherwise empty activity. Subclasses build the window in
 * onCreatePopupWindow. Dismissing the popup finishes the activity, and detaching the activity
 * dismisses the popup.
 */
public abstract class PopupTrueKeyActivity extends Activity {
    public static final String TAG = PopupTrueKeyActivity.class.getSimpleName();
    /**
     * Appended to site keys so sites and package names can share one map. Package names cannot
     * contain a comma, so a site key always fails the package lookup in addApps.
     */
    private static final String separator = ",";
    public static final String tk_Supported_apps_launched = "TK_SUPPORTED_APPS_LAUNCHED";
    private static final String tk_Supported_URLS_Navigated = "TK_SUPPORTED_URLS_NAVIGATED";
    private PopupWindow mWindow;
    private View mContainer;

    /**
     * Stores the button text and listeners set before create(), then builds the popup. It also
     * handles clicks on the close view, the link and the button.
     */
    public static final class Builder implements View.OnClickListener {

        private View mLayout;
        private PopupWindow mWindow;
        private TextView mContentView = null;
        private TextView mLinkView = null;
        private View mCross = null;
        private Button mGetTKButton = null;
        private Context mContext;
        private TextView tk_desc;

        private static class ButtonAttr {
            private CharSequence text;
            private Builder.OnClickListener listener;
        }

        /**
         * OnClickListener is used to provide a callback interface when a button
         * in the popup is clicked.
         */
        public static interface OnClickListener {
            /**
             * Call when button is clicked.
             */
            void onClick(Builder.ButtonType button);
        }

        /**
         * Defines the types of buttons that can appear in the popup, used in the
         * {@link #setButton(Builder.ButtonType, CharSequence,
         * Builder.OnClickListener)} method.
         */
        public static enum ButtonType {
            BUTTON_TYPE_LINKE,
            BUTTON_TYPE_TK_APP
        };

        private CharSequence mContent;
        private CharSequence mSummary;

        /* button */
        private ButtonAttr mLinkAttr = new ButtonAttr();
        private ButtonAttr mGetTKAtt = new ButtonAttr();

        private int mContentAppearance = 0;

        /**
         * Keys are package names, or URLs with the separator appended. Each value is the number of
         * times that entry occurs in its stored list.
         */
        private Map<String, Integer> appsOrUrlsFrequency_map;
        private Map<String, Integer> sorted_map;

        /**
         * Link clicks go to Builder.onClick with the TextView, and super.onClick is never called,
         * so the span's URL is not opened.
         */
        private class MyURLSpan extends URLSpan {
            MyURLSpan(String url) {
                super(url);
            }

            @Override
            public void onClick(View widget) {
                Builder.this.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super runs first so the link colour set below replaces the default one while the
                // underline is kept.
                super.updateDrawState(ds);
                ds.setColor(mContext
                        .getResources().getColor(ResourceIds.ColorRes.text_link_reminder));
            }

        }

        /**
         * Only the outer activity creates a Builder, passing itself as the context.
         */
        private Builder(Context context) {
            mContext = context;
        }

        public Builder setContent(CharSequence text) {
            mContent = text;
            return this;
        }

        public Builder setContentAppearance(int resId) {
            mContentAppearance = resId;
            return this;
        }


        public Builder setSummary(CharSequence text) {
            mSummary = text;
            return this;
        }

        /**
         * Only stores the values; they are read in create(), so call this before it. Calling it
         * again for the same type replaces the earlier text and listener.
         */
        public Builder setButton(ButtonType type, CharSequence text,
                Builder.OnClickListener listener) {
            switch (type) {
            case BUTTON_TYPE_LINKE:
                mLinkAttr.text = text;
                mLinkAttr.listener = listener;
                break;

            case BUTTON_TYPE_TK_APP:
                mGetTKAtt.text = text;
                mGetTKAtt.listener = listener;
                break;

            default:
                break;
            }

            return this;
        }

        /**
         * Adds one row per distinct launched app or visited site, most frequent first. For
         * example, a launched list [a, b, a] gives a→2 and b→1, so a's row comes first.
         */
        private void addApps(View layout) {
            LinearLayout appsLayout = (LinearLayout) layout.findViewById(ResourceIds.IdRes.apps);
            Map<String, List<Object>> app_urls_mLists = getTkSupportedAppsandURLS();

            appsOrUrlsFrequency_map = new TreeMap<String, Integer>();

            List<Object> list = app_urls_mLists.get(tk_Supported_apps_launched);
            // A missing list adds no rows of that kind.
            if (list != null) {
                Iterator itr = list.iterator();
                while (itr.hasNext()) {
                    Object item = itr.next();
                    String value = item.toString();
                    // A repeated item puts the same key again with the same count, so each
                    // distinct value is stored once.
                    int frequency = Collections.frequency(app_urls_mLists.get(tk_Supported_apps_launched),
                            item);
                    appsOrUrlsFrequency_map.put(value, frequency);
                }

            }

            List<Object> list_b = app_urls_mLists.get(tk_Supported_URLS_Navigated);
            if (list_b != null) {
                Iterator itr = list_b.iterator();
                while (itr.hasNext()) {
                    Object item = itr.next();
                    String value = item.toString();
                    int frequency = Collections.frequency(app_urls_mLists.get(tk_Supported_URLS_Navigated),
                            item);
                    // Site entries are marked by a trailing separator
                    appsOrUrlsFrequency_map.put(value + separator, frequency);
                }

            }

            // Orders keys by descending count and never returns 0, so keys with equal counts are
            // both kept. Ties come out in reverse alphabetical order, because a later key with an
            // equal count sorts before the earlier one. This map is only iterated and never looked
            // up by key.
            sorted_map = new TreeMap<String, Integer>(
                    new Comparator<String>() {

                        @Override
                        public int compare(String s1, String s2) {
                            return appsOrUrlsFrequency_map.get(s1) >= appsOrUrlsFrequency_map.get(s2) ? -1
                                    : 1;
                        }
                        
                    });
            sorted_map.putAll(appsOrUrlsFrequency_map);
            View view;
            PackageManager pm;
            for (String key : sorted_map.keySet()) {
                pm = mContext.getPackageManager();
                String appName = null;
                Drawable icon = null;
                // Tries to resolve the key as an installed package. A NameNotFoundException means
                // it is either a site key or an app that is not installed. Each row sends one
                // screen report.
                try {
                    appName = (String) pm.getApplicationLabel(pm.getApplicationInfo(key,
                            PackageManager.GET_META_DATA));
                    icon = mContext.getPackageManager().getApplicationIcon(key);
                    sendTKScreenReport("", key);

                } catch (PackageManager.NameNotFoundException e) {
                    if (key.contains(separator)) {
                        sendTKScreenReport(key.replace(separator, ""), "");
                        icon = getDrawable(ResourceIds.DrawableRes.site_icon);
                        appName = key.replace(separator, "");
                    } else {
                        sendTKScreenReport("", key);
                        appName = key;
                        icon = getDrawable(ResourceIds.DrawableRes.ic_launcher);
                    }
                } finally {
                    // The row is added whether the lookup succeeded or fell back to a default name
                    // and icon.
                    view = insertView(appName, icon);
                    appsLayout.addView(view);
                }
            }
        }

        private Drawable getDrawable(int id) {
            Drawable drawable = null;
            // The theme-aware getDrawable overload exists only from API 21.
            if (Build.VERSION.SDK_INT >= 21) {
                drawable = mContext.getResources().getDrawable(id, mContext.getTheme());
            } else {
                drawable = mContext.getResources().getDrawable(id);
            }
            return drawable;
        }

        /**
         * The stored JSON maps message keys to maps of named lists. This returns the lists for the
         * home-screen promotion message, keyed by the two list-name constants above.
         */
        private Map<String, List<Object>> getTkSupportedAppsandURLS() {
            List<Object> mApplist = new ArrayList<Object>();
            StateManager manager = StateManager.getInstance(mContext);
            String prefMsg = manager.getMessagesJson();

            Gson gson = new Gson();
            // The anonymous subclass keeps the full generic type at runtime for Gson, which
            // erasure would otherwise remove.
            Type type = new TypeToken<Map<String, Map<String, List<Object>>>>() {
            }.getType();
            Map<String, Map<String, List<Object>>> fromJson = gson.fromJson(prefMsg, type);

            return fromJson.get("MESSAGE_PROMOTE_TRUE_KEY_ON_HOME_SCREEN");

        }

        @SuppressLint("NewApi")
        private void initPopupWindow(Bundle args) {
            float cornerRadius = 0;
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The throwaway parent lets the root layout params from the XML be resolved without
            // attaching the view. The popup window becomes the real parent.
            mLayout = inflater.inflate(ResourceIds.LayoutRes.slider, new FrameLayout(mContext), false);
            // addApps must run before the size check below, because it creates
            // appsOrUrlsFrequency_map.
            addApps(mLayout);
            tk_desc = (TextView) mLayout.findViewById(ResourceIds.IdRes.content);

            final String app_name = mContext.getResources().getString(
                    ResourceIds.StringRes.safe_connect_app_name);
            if (appsOrUrlsFrequency_map.keySet().size() > 1) {

                tk_desc.setText(mContext.getResources().getString(
                        ResourceIds.StringRes.sc_content_site_app, app_name));

            }
            else {
                tk_desc.setText(mContext.getResources().getString(
                        ResourceIds.StringRes.sc_content_site_app, app_name));
            }
            mWindow = new PopupWindow(mLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView tvPromotion = (TextView) mLayout.findViewById(ResourceIds.IdRes.product_name);
            tvPromotion.setText(ProductInfo.getString(mContext, "product_name"));

            mCross = mLayout.findViewById(ResourceIds.IdRes.close);
            mCross.setOnClickListener(this);

            mGetTKButton = (Button) mLayout.findViewById(ResourceIds.IdRes.truekey_btn);
            // The text is null if BUTTON_TYPE_TK_APP was never set.
            mGetTKButton.setText(mGetTKAtt.text);
            mGetTKButton.setOnClickListener(this);

            mLinkView = (TextView) mLayout.findViewById(ResourceIds.IdRes.not_now);
            // The span's onClick is reached only through LinkMovementMethod, and the link text is
            // spanned only when it was set.
            mLinkView.setMovementMethod(LinkMovementMethod.getInstance());
            if (mLinkAttr != null && mLinkAttr.text != null) {
                Spannable ss1 = new SpannableString(mLinkAttr.text);
                ss1.setSpan(new MyURLSpan(mLinkAttr.text.toString()), 0, mLinkAttr.text.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                mLinkView.setText(ss1);
            }

            Resources r = mContext.getResources();
            cornerRadius = r.getDimension(
                    ResourceIds.DimenRes.reminder_titlebar_content_radius);
            // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
            // bottom-left corners. RTL rounds the bottom-right corner and LTR the bottom-left,
            // which is the side facing the screen centre in show().
            float[] outerR = CommonPhoneUtils.isRtlLayout(mContext) ? new float[] {
                    0, 0, 0, 0, cornerRadius, cornerRadius, 0, 0 } : new float[] {
                            0, 0, 0, 0, 0, 0, cornerRadius, cornerRadius };
            RoundRectShape rr = new RoundRectShape(outerR, null, null);
            ShapeDrawable drawable = new ShapeDrawable(rr);
            drawable.getPaint().setColor(
                    mContext.getResources().getColor(ResourceIds.ColorRes.bg_truekey_popup));
            // setBackground exists only from API 16.
            if (Build.VERSION.SDK_INT < 16) {
                mLayout.findViewById(ResourceIds.IdRes.banner_content)
                        .setBackgroundDrawable(drawable);
            } else {
                mLayout.findViewById(ResourceIds.IdRes.banner_content)
                        .setBackground(drawable);
            }
            mWindow.setAnimationStyle(ResourceIds.StyleRes.AnimationPopFromEnd);
        }

        /**
         * When a view is clicked, this method will be called.
         * 
         * @param view the clicked view
         */
        @Override
        public void onClick(View view) {
            // For the close view, the dismissed report counts as "First" only when the message
            // count is 1. Dismissing the window finishes the activity through the listener set in
            // onPostCreate.
            if (view.getId() == ResourceIds.IdRes.close) {
                ReportManager2 reportManager = new ReportManagerDelegate(mContext);
                if (reportManager.isAvailable2()) {
                    Report report = ReportBuilder.create("event");
                    report.putField("event", "Promotion - SafeConnect - Offer - Dismissed");
                    report.putField("category", "Promotion");
                    report.putField("action", "Offer Dismissed");
                    if (StateManager.getInstance(mContext).getScMessageCount() == 1) {
                        report.putField("trigger", "First");
                    } else {
                        report.putField("trigger", "Second");
                    }
                    report.putField("feature", "Promotion");
                    report.putField("screen", "Home Screen Promotion - SafeConnect");
                    report.putField("userInitiated", String.valueOf(true));
                    report.putField("interactive", String.valueOf(true));
                    reportManager.report2(report);
                }

                mWindow.dismiss();
            } else if (view.getId() == ResourceIds.IdRes.not_now) {
                sendEventReport("Promotion - SafeConnect - Offer - Do Not Show Again",
                        "Offer Do not show again", false, mContext);
                if (mLinkAttr != null && mLinkAttr.listener != null) {
                    mLinkAttr.listener.onClick(ButtonType.BUTTON_TYPE_LINKE);
                }
            } else if (view.getId() == ResourceIds.IdRes.truekey_btn) {
              sendEventReport("Promotion - SafeConnect - Offer - Accepted", "Offer Accepted", true,
                        mContext);
                if (mGetTKAtt != null && mGetTKAtt.listener != null) {
                    mGetTKAtt.listener.onClick(ButtonType.BUTTON_TYPE_TK_APP);
                }
            }
        }

        /**
         * Inflates a new layout and adds the rows again on every call.
         */
        public PopupWindow create(Bundle args) {
            initPopupWindow(args);

            return mWindow;
        }

        /**
         * Reports only while the message count is 0. Empty arguments are left out of the report,
         * so callers pass "" for the unused one.
         */
        private void sendTKScreenReport(String whitelistedURL, String appName) {
            if (StateManager.getInstance(mContext).getScMessageCount() == 0) {
                ReportManager2 reportManager = new ReportManagerDelegate(mContext);
                if (reportManager.isAvailable2()) {
                    Report report = ReportBuilder.create("screen");
                    report.putField("screen", "Home Screen Promotion - SafeConnect - Trigger");
                    report.putField("feature", "Promotion");
                    report.putField("trigger", "First");
                    if (!TextUtils.isEmpty(appName)) {
                        report.putField("&cd15", appName);
                    }

                    if (!TextUtils.isEmpty(whitelistedURL)) {
                        report.putField("&cd40", whitelistedURL);
                    }

                    reportManager.report2(report);
                }
            }
        }

        /**
         * Inflating with a null parent drops the root layout params, so addView gives the row
         * default LinearLayout params.
         */
        private View insertView(String appName, Drawable icon) {
            View view = LayoutInflater.from(mContext).inflate(
                    ResourceIds.LayoutRes.apps_view, null);
            ImageView app_icon = (ImageView) view.findViewById(ResourceIds.IdRes.appicon);
            app_icon.setImageDrawable(icon);
            TextView app_name = (TextView) view.findViewById(ResourceIds.IdRes.appname);
            app_name.setText(appName);
            return view;
        }
    }

    /**
     * The "desired" field carries isTrue. "trigger" is "First" only when the message count is 1.
     */
    private static void sendEventReport(String eventName, String actionName, boolean isTrue,
            Context context) {
        ReportManager2 reportManager = new ReportManagerDelegate(context);
        if (reportManager.isAvailable2()) {
            Report report = ReportBuilder.create("event");
            report.putField("event", eventName);
            report.putField("category", "Promotion");
            report.putField("action", actionName);
            if (StateManager.getInstance(context).getScMessageCount() == 1) {
                report.putField("trigger", "First");
            } else {
                report.putField("trigger", "Second");
            }
            report.putField("feature", "Promotion");
            report.putField("screen", "Home Screen Promotion - SafeConnect");
            report.putField("userInitiated", String.valueOf(true));
            report.putField("desired", String.valueOf(isTrue));
            report.putField("interactive", String.valueOf(true));
            reportManager.report2(report);
        }
    }

    /**
     * showAtLocation needs mContainer to be attached, so this runs from onAttachedToWindow.
     * Gravity LEFT and RIGHT are absolute, so RTL is checked explicitly to pin the popup to the
     * matching edge, vertically centred.
     */
    private void show() {
        if (mWindow != null) {
            mWindow.update();
            if (CommonPhoneUtils.isRtlLayout(this)) {
                mWindow.showAtLocation(
                        mContainer,
                        Gravity.LEFT | Gravity.CENTER_VERTICAL,
                        0, 0);
            } else {
                mWindow.showAtLocation(mContainer,
                        Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                        0, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();
        show();

    }

    @Override
    protected void onPostCreate(Bundle arg0) {
        super.onPostCreate(arg0);
        // Runs after the subclass's onCreate has returned, so fields it reads from the intent are
        // already set. It also runs before the window attaches and show() is called.
        mWindow = onCreatePopupWindow(arg0, new Builder(this));
        if (mWindow != null) {
            mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Avoids a second finish() when the dismiss comes from onDetachedFromWindow
                    // during finishing.
                    if (!isFinishing()) {
                        finish();
                    }

                }
            });
        }
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        Log2.debug(TAG, "onCreate");
        getWindow();
        // An empty content view that only serves as the anchor and window token for the popup.
        mContainer = new View(this);
        setContentView(mContainer);

    }

    protected abstract PopupWindow onCreatePopupWindow(Bundle args, Builder builder);

    /**
     * A touch reaching the activity outside the popup closes it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismisses the popup so it does not outlive the activity's window.
        if (mWindow != null)
            mWindow.dismiss();

    }

    /**
     * Sorts keys by descending value in base. A key missing from base makes get return null, and
     * unboxing that null throws NullPointerException.
     */
    static class ValueComparator implements Comparator<String> {

        Map<String, Integer> base;

        ValueComparator(Map<String, Integer> base) {
            this.base = base;
        }

        public int compare(String a, String b) {
            // Returning 0 would merge keys
            return base.get(a) >= base.get(b) ? -1 : 1;
        }
    }
}
