package com.zenrivio.datareport;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * The data monetization consent text shown in a TextView: the description (HTML) with its links
 * clickable; a link click also tells the link listener.
 */
public class ConsentContent {

    private final TextView view;
    private final String info;
    private View.OnClickListener linkListener = null;

    public ConsentContent(Context context, TextView view, String info) {
        this.view = view;
        this.info = info;
        display(null);
    }

    public void setLinkClickListener(View.OnClickListener listener) {
        linkListener = listener;
    }

    /**
     * Shows this text, or the consent description when it is null.
     */
    public void display(CharSequence text) {
        Spannable shown = new SpannableString((text != null) ? text : Html.fromHtml((info != null) ? info : ""));
        for (URLSpan span : shown.getSpans(0, shown.length(), URLSpan.class)) {
            int start = shown.getSpanStart(span);
            int end = shown.getSpanEnd(span);
            shown.removeSpan(span);
            shown.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void onClick(View widget) {
                    super.onClick(widget);
                    if (linkListener != null) {
                        linkListener.onClick(widget);
                    }
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(shown);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
