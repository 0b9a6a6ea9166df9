/*
 * Base frame for floating assistant views: show registers the view with the license
 * ComponentRegistrar and applies the current license state at once, and hide unregisters it.
 * Relayout, shown and hidden notices go through an optional callback set by the owner, and each is
 * skipped when no callback is set.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.license.Component;
import com.zenrivio.license.ComponentRegistrar;

public abstract class AbstractBaseAssistantView extends FrameLayout implements
		IBaseAssistantView, Component {
	protected boolean assistantEnabled;
	/**
	 * Starts at 1; setViewDirection calls onDirectionChanged only when the value changes.
	 */
	protected int viewDirection = 1;
	protected IBaseAssistantView.UpdateViewRelayoutCallback updateCallback;

	public AbstractBaseAssistantView(Context context) {
		super(context);
		if (Log2.isLoggable("AbstractBaseAssistantView", Log.DEBUG)) {
			Log2.debug("AbstractBaseAssistantView",
					"the thread id is " + Thread.currentThread().getName());
		}
	}

	public AbstractBaseAssistantView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Log2.isLoggable("AbstractBaseAssistantView", Log.DEBUG)) {
			Log2.debug("AbstractBaseAssistantView",
					"the thread id is " + Thread.currentThread().getName());
		}
	}

	public AbstractBaseAssistantView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		if (Log2.isLoggable("AbstractBaseAssistantView", Log.DEBUG)) {
			Log2.debug("AbstractBaseAssistantView",
					"the thread id is " + Thread.currentThread().getName());
		}
	}

	public void requestRelayout() {
		// Without a callback the request is dropped.
		if (this.updateCallback != null) {
			updateCallback.requestRelayout();
		}
	}

	@Override
	public void show() {
		new ComponentRegistrar(this.getContext()).register(this);
		// Applies the license state right away instead of waiting for the next change.
		onLicenseChanged();
	}

	public void launchActivity(Context context, Intent intent) {
		try {
			// A failed start, such as no matching activity, is ignored, and the view is still
			// reported hidden.
			context.startActivity(intent);
		} catch (Exception e) {
		}
		this.notifyViewHidden();
	}

	@Override
	public void hide() {
		new ComponentRegistrar(this.getContext()).unregister(this);
	}

	protected void onDirectionChanged(int direction) {
		if (Log2.isLoggable("AbstractBaseAssistantView", Log.DEBUG)) {
			Log2.debug("AbstractBaseAssistantView", "the direction is " + direction);
		}
	}

	public boolean isAssistantEnabled() {
		return assistantEnabled;
	}

	public void notifyViewShown() {
		if (updateCallback != null) {
			// Reporting the view as shown asks the callback to dismiss it.
			updateCallback.dismissView();
		}
	}

	public void notifyViewHidden() {
		if (updateCallback != null) {
			updateCallback.resetView();
		}
	}

	public void setAssistantEnabled(boolean enabled) {
		this.assistantEnabled = enabled;
		// Lays out this view only; owner-level relayout goes through requestRelayout.
		this.requestLayout();
	}
	
	@Override
	public void setUpdateViewRelayoutCallback(IBaseAssistantView.UpdateViewRelayoutCallback updateCallback) {
		this.updateCallback = updateCallback;
	}
	
	@Override
	public void setViewDirection(int direction) {
		if (direction != this.viewDirection) {
			this.viewDirection = direction;
			onDirectionChanged(viewDirection);
		}
	}

}
