package com.zenrivio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * An EditText that shows a fixed prefix (the country code, e.g. "+49") before what is typed; the
 * prefix is drawn, not part of the text.
 */
public class PrefixEditText extends EditText {
    private String prefix = "";
    private int basePaddingLeft = -1;

    public PrefixEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPrefixText(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
        if (basePaddingLeft < 0) {
            basePaddingLeft = getPaddingLeft();
        }
        setPadding(basePaddingLeft + (int) getPaint().measureText(this.prefix + " "), getPaddingTop(),
                getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (prefix.length() > 0) {
            canvas.drawText(prefix, getScrollX() + Math.max(basePaddingLeft, 0), getLineBounds(0, null), getPaint());
        }
    }
}
