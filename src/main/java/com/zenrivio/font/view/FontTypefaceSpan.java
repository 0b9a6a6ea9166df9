/*
 * Text span that draws and measures its range with a typeface fixed at construction, rather than
 * resolving the family name passed to the superclass.
 */
package com.zenrivio.font.view;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class FontTypefaceSpan extends TypefaceSpan {

    /**
     * One typeface serves both drawing and measuring.
     */
    private final Typeface typeface;

    public FontTypefaceSpan(String family, Typeface type) {
        super(family);
        typeface = type;
    }

    // Fakes bold or italic when the paint asks for a style the typeface lacks.
    private void applyStyledTypeface(Paint paint, Typeface styledTypeface) {
        int style = 0;

        Typeface old = paint.getTypeface();
        if (old != null) {
            style = old.getStyle();
        }

        // These are the style bits the paint asks for but the typeface lacks. For a paint with
        // BOLD_ITALIC (3) and a BOLD (1) typeface, 3 & ~1 = 2, so only the italic skew is faked.
        int fauxStyle = style & (~styledTypeface.getStyle());
        if ((fauxStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fauxStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(styledTypeface);
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        applyStyledTypeface(drawState, typeface);
    }

    /**
     * Measuring uses the same typeface as drawing, so widths and line breaks match the glyphs
     * drawn.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        applyStyledTypeface(paint, typeface);
    }
}
