package com.zenrivio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A vertical strip of the letters '#', A to Z and '…' beside a list; touching a letter moves the
 * list to the first row of that section (the adapter's SectionIndexer takes the letter as the
 * section).
 */
public class AlphaIndexerScrollBar extends View {
    private static final String LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ\u2026";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ListView list;
    private SectionIndexer indexer;

    public AlphaIndexerScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void attach(ListView list, SectionIndexer indexer) {
        this.list = list;
        this.indexer = indexer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = (float) getHeight() / LETTERS.length();
        paint.setTextSize(Math.min(step, getWidth()) * 0.8f);
        for (int i = 0; i < LETTERS.length(); i++) {
            canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, step * (i + 1) - step * 0.2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (list == null || indexer == null || getHeight() == 0) {
            return false;
        }
        int i = (int) (event.getY() * LETTERS.length() / getHeight());
        int position = indexer.getPositionForSection(LETTERS.charAt(Math.max(0, Math.min(i, LETTERS.length() - 1))));
        if (position >= 0) {
            list.setSelection(position);
        }
        return true;
    }
}
