package com.ixsarix.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The "forgot PIN" link under the lock screen's PIN pad: a text view, styled by its layout.
 */
public class ForgotPinTextView extends TextView {
    public ForgotPinTextView(Context context) {
        super(context);
    }

    public ForgotPinTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForgotPinTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
