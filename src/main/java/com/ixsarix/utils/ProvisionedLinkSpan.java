package com.ixsarix.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.product.ProductInfo;

/**
 * Opens url in a browser. With a provisioning id, the id goes as a pid header to Chrome (before
 * Lollipop) or the stock browser, else as a pid query parameter.
 */
public class ProvisionedLinkSpan extends ClickableSpan {

    private String                        url;
    private Context                       context;
    private String                        provisioningId    = null;
    private static String                 chromePackage     = "com.android.chrome";
    private static String                 browserPackage    = "com.android.browser";

    public ProvisionedLinkSpan(Context ctx) {
        context = ctx;
        provisioningId = ProductInfo.getProperty(context, "provisioning_id");
    }

    @Override
    public void onClick(View v) {
        // Local copy, so the pid parameter is added per click and never piles up in the field.
        String url = this.url;
        Log2.debug("inside cwi", "inside cwi pid = " + provisioningId);
        Intent intentForURL = null;
        if (null != provisioningId && !"".equals(provisioningId)) {
            // Read again at click time. The pid sent is this value, not the one from the
            // constructor.
            String pid = ProductInfo.getProperty(context, "provisioning_id");
            Log2.debug("inside cwi", "inside cwi provisioningID = " + pid);
            intentForURL = buildBrowserIntent();
            if (null == intentForURL) {
                intentForURL = new Intent(Intent.ACTION_VIEW);
                url = url.contains("?") ? url + "&" + "pid=" + pid : url + "?"
                        + "pid=" + pid;

                Log2.debug("inside cwi", "inside cwi in url ");
            } else {
                Log2.debug("inside cwi", "inside cwi in header = " + pid);
                Bundle headers = new Bundle();
                headers.putString("pid", pid);
                intentForURL.putExtra("com.android.browser.headers", headers);
            }
        } else {
            intentForURL = new Intent(Intent.ACTION_VIEW);
        }

        // Precondition: linkify or linkifyAll has set url.
        intentForURL.setData(Uri.parse(url));

        try {
            if (Log2.isLoggable("cwispannable", Log.DEBUG)) {
                Log2.warn("cwispannable", "start activity intent = "
                        + intentForURL);
            }
            context.startActivity(intentForURL);
        } catch (ActivityNotFoundException ex) {
            // The retry drops the package and the pid header, so any viewer may take the url. Its
            // failure is ignored.
            intentForURL = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intentForURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intentForURL);
            } catch (Exception ex2) {
                // nothing to do
            }
        } catch (Exception ex) {
            if (Log2.isLoggable("cwispannable", Log.DEBUG)) {
                Log2.warn("cwispannable", "start activity failed", ex);
            }
        }
    }

    private Intent buildBrowserIntent() {
        Intent intent = null;
        if (isPackageEnabled(chromePackage)) {
            // On Lollipop and later an enabled Chrome yields null, so the pid goes in the query,
            // and the stock browser is not tried.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage(chromePackage);
            }
        } else {
            if (isPackageEnabled(browserPackage)) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage(browserPackage);
            }
        }
        return intent;
    }

    /**
     * Missing packages and lookup errors both count as disabled.
     */
    private boolean isPackageEnabled(String pkgName) {
        PackageManager pm = context.getPackageManager();
        boolean enabled = false;
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName,
                    PackageManager.GET_META_DATA);
            if (null != pkgInfo && null != pkgInfo.applicationInfo) {
                enabled = pkgInfo.applicationInfo.enabled;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            enabled = false;
        } catch (Exception ex) {
            enabled = false;
        }
        return enabled;
    }

    public void linkify(TextView textView, String linkText, String text,
            String clickUrl, SpannableStringBuilder spannable) {
        linkifyAll(textView, new String[] { linkText }, text, clickUrl,
                spannable);
    }

    /**
     * All spans share this object's single url, so a later call retargets earlier spans. Link
     * texts must occur in array order: each search starts after the previous match, and an unfound
     * text leaves the start unchanged.
     */
    public void linkifyAll(TextView textView, String[] linkTexts, String text,
            String clickUrl, SpannableStringBuilder spannable) {
        url = clickUrl;
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        int index = 0;
        for (String linkText : linkTexts) {
            int found = text.indexOf(linkText, index);
            if (found >= 0) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // This object is never set on the text itself. Each match gets its own
                        // span that calls onClick with a null view, which onClick does not use.
                        ProvisionedLinkSpan.this.onClick(null);
                    }
                };
                spannable.setSpan(clickableSpan, found,
                        found + linkText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // continue searching after this link
                index = found + linkText.length();
            }
        }
    }
}
