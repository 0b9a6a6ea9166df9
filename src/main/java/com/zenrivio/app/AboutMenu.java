/*
 * Adds an About entry to a menu. Choosing it sends an analytics report and shows a dialog whose
 * message is built from string resources and product info. onMenuItemSelected reports the
 * selection and asks for dialog 1. onCreateDialog builds the dialog from a builder that it creates
 * once and caches in dialogBuilder, so the message uses the product info read on that first call.
 * Every instance shares the two static listeners: one closes the dialog on its button, the other
 * consumes the search key.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.report.Report;
import com.zenrivio.resources.ResourceIds.StringRes;
import com.ixsarix.utils.StringFormatter;

public class AboutMenu extends MenuFragment
{
    // Swallows the search key (KEYCODE_SEARCH) while the dialog is shown
    private static final DialogInterface.OnKeyListener searchKeyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            return 84 == keyCode;
        }
    };

    /**
     * Shared by every instance; closes the dialog when its button is pressed.
     */
    private static final DialogInterface.OnClickListener dismissClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
        }
    };

    /**
     * Created on the first onCreateDialog call that has a live activity, then reused, so title,
     * message and button are set only once per fragment instance.
     */
    private AppDialog.DialogBuilder dialogBuilder = null;

    private String getVersionCode()
    {
        // Reads the integer product_verCode and returns it as text; only the simplified-version
        // message uses it.
        return String.valueOf(ProductInfo.getInt(getActivity(), "product_verCode"));
    }

    /**
     * Fills the fields of the report sent when About is chosen; always returns true.
     */
    protected boolean prepareReport(Report report)
    {
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "About");

        return true;
    }

    public boolean onMenuItemSelected()
    {
        reportMenuSelected();

        // onCreateDialog does not check the id, so any id yields the About dialog.
        return showDialog(1);
    }

    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        Activity parent = getActivity();

        // With no attached activity the method returns null and leaves the builder unset, so a
        // later call can still build it.
        if (null == parent)
        {
            return dialog;
        }

        if (null == dialogBuilder)
        {
            dialogBuilder = new AppDialog.DialogBuilder(parent);

            dialogBuilder.setTitle(StringRes.menu_about);

            boolean isFull = ProductInfo.getBoolean(parent, "is_fullVersion");
            String aboutFeedbackUrl = getString(StringRes.about_feedback_url);
            String serviceUrl = getString(StringRes.service_url);
            String legalsUrl = getString(StringRes.legal_url);
            // The feedback link is the about_feedback_url template formatted with the service URL.
            String feedbackUrl = StringFormatter.format(aboutFeedbackUrl, new String[] { serviceUrl });
            String alias = getString(StringRes.company_name);

            String message = null;
            // Full versions use about_msg. Other versions use the simplified message, which also
            // takes the version code as a fifth argument.
            if (isFull) {
                String appdesc = getString(StringRes.about_msg,
                        ProductInfo.getString(parent, "product_name"),
                        ProductInfo.getString(parent, "product_verName"),
                        feedbackUrl, legalsUrl);

                // The filled-in text is formatted once more, with the company name as its only
                // argument.
                message = StringFormatter.format(appdesc, new String[] { alias });
            } else {
                String appdesc2 = getString(StringRes.about_msg_simplified_version,
                        ProductInfo.getString(parent, "product_name"),
                        ProductInfo.getString(parent, "product_verName"),
                        feedbackUrl, legalsUrl, getVersionCode());

                message = StringFormatter.format(appdesc2, new String[]{alias});
            }

            dialogBuilder.setMessage(message);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setButton(StringRes.ok_string, 1, dismissClickListener);
        }

        // Each call creates a new dialog from the cached builder and attaches the search-key
        // listener to it.
        dialog = dialogBuilder.create();
        dialog.setOnKeyListener(searchKeyListener);

        return dialog;
    }
}
