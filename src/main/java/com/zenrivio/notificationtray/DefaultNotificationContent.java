/*
 * Inflates the default notification layout and fills its icon, title and summary views from the
 * values given to one of two constructors. All the work happens in createView, and onDismissed
 * does nothing. Each child view is optional, so a layout that lacks one of the ids simply leaves
 * that part out.
 */
package com.zenrivio.notificationtray;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.resources.ResourceIds;
import com.ixsarix.utils.CommonPhoneUtils;

public class DefaultNotificationContent implements NotificationContent {

    public final int iconResId;
    public final Drawable icon;
    public final CharSequence title;
    public final CharSequence summary;

    public DefaultNotificationContent(int iconResId, CharSequence title, CharSequence summary) {
        this.iconResId = iconResId;
        this.title = title;
        this.summary = summary;
        this.icon = null;
    }

    public DefaultNotificationContent(Drawable icon, CharSequence title, CharSequence summary) {
        this.iconResId = 0;
        this.title = title;
        this.summary = summary;
        this.icon = icon;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View content = inflater.inflate(ResourceIds.LayoutRes.notification_default_content, null);

        View icon = content.findViewById(ResourceIds.IdRes.icon);
        if (icon != null && icon instanceof ImageView) {
            // A null drawable means the resource-id constructor was used, so iconResId is shown
            // instead.
            if (this.icon == null)
                ((ImageView) icon).setImageResource(iconResId);
            else
                ((ImageView) icon).setImageDrawable(this.icon);
        }

        View title = content.findViewById(ResourceIds.IdRes.title);
        if (title != null && title instanceof TextView) {
            // title must not be null, because toString is called on it, and converting to String
            // drops any styling spans. In a right-to-left locale a right-to-left mark is put in
            // front so the line takes right-to-left direction.
            String text = this.title.toString();
            if (CommonPhoneUtils.isRtlLocale(content.getContext())) {
                text = "\u200f" + text;
            }
            ((TextView) title).setText(text);
        }

        View summary = content.findViewById(ResourceIds.IdRes.summary);
        if (summary != null && summary instanceof TextView) {
            // The summary follows the same rules as the title: it must be non-null and gets the
            // same prefix in right-to-left locales.
            String text = this.summary.toString();
            if (CommonPhoneUtils.isRtlLocale(content.getContext())) {
                text = "\u200f" + text;
            }
            ((TextView) summary).setText(text);
        }

        return content;
    }

    @Override
    public void onDismissed() {

    }
}
