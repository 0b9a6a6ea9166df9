/*
 * Draws a row of page-indicator dots, one per page, with the current page as a larger green dot
 * and the others white. Callers set the page count and the zero-based current page, and each
 * setter redraws. Its size comes from the page count, not from the layout's measure specs.
 */
package com.zenrivio.modes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zenrivio.android.diagnostics.Log2;

public class PaginationView extends View{

	private Paint unselectedPaint;
	private Paint selectedPaint;
	private int pageCount=0;
	private int currentPage=0;
	public PaginationView(Context context) {
		super(context);
	}

	/**
	 * Paints are created only here, in the constructor used when the view is inflated from XML.
	 */
	public PaginationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		unselectedPaint = new Paint();
		unselectedPaint.setColor(Color.WHITE);
		unselectedPaint.setStrokeWidth(2);
		unselectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		unselectedPaint.setAntiAlias(true);
		
		selectedPaint = new Paint();
		selectedPaint.setColor(Color.GREEN);
		selectedPaint.setStrokeWidth(4);
		selectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		selectedPaint.setAntiAlias(true);
		
	}
	public int getCurrentPage() {
		return currentPage;
	}
	
	public int getPageCount() {
		return pageCount;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i=1; i<=pageCount; i++) { 
			// Dots sit 36 pixels apart at y 18; with currentPage 1, the second dot at x 72 is
			// drawn with radius 9 and the others with radius 8.
			if(i==currentPage+1)canvas.drawCircle(i*36, 18, 9, selectedPaint);//selected
			else canvas.drawCircle(i*36, 18, 8, unselectedPaint);
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is 36 per page plus 20, e.g. 128 for 3 pages, so the last dot at x 108 fits;
		// height is 36.
		this.setMeasuredDimension(pageCount*36+20, 36);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (Log2.isLoggable("PaginationView", Log.DEBUG))
			Log2.debug("PaginationView", " onTouchEvent " + event.getX() + ":" + event.getY());
		// Touches are only logged, then passed to the default View handling.
		return super.onTouchEvent(event);
	}
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		invalidate();
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
		invalidate();
	}
}
