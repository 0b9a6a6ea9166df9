package com.zenrivio.vsmandroid;

import android.content.Context;
import android.widget.Toast;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.messages.MessageThreatUtils;

/**
 * Tells the user what happens to a threat that this app cannot delete itself: a file that is now
 * trusted or scanned again, or a message to remove by hand.
 */
public class HandleReadOnlyThreatUtils {
    public enum GuideDialogContentSet {
        FILE_TRUSTED, FILE_RESTORE_FROM_TRUSTED_ITEMS, MSG_MANUAL_REMOVE
    }

    public static void showFileGuide(Context context, Threat threat, GuideDialogContentSet set) {
        int text = (set == GuideDialogContentSet.FILE_TRUSTED) ? R.string.vsm_str_guide_file_trusted
                : R.string.vsm_str_guide_file_restored;
        Toast.makeText(context, context.getString(text, threat.getObjectName()), Toast.LENGTH_LONG).show();
    }

    public static void showMessageGuide(Context context, Threat threat, GuideDialogContentSet set) {
        String text = MessageThreatUtils.getSenderGuideMessage(context, threat) + "\n"
                + context.getString(R.string.threat_details_manually_remove);
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
