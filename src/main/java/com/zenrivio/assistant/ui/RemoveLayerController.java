/*
 * Controls the trash layer shown while the floating icon is dragged. When a drag starts, it shows
 * the window's drop layer with an animation and registers itself as a drop target. The window then
 * calls isInDropArea, onEnter, onLeave and onDrop on it. A drop goes to the DropHandler along with
 * the hide animation's length; when dragging stops, the layer animates out and the target is
 * unregistered.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.floatingwindow.BaseFloatingIcon;
import com.zenrivio.floatingwindow.FloatingIconWindow;
import com.zenrivio.resources.ResourceIds;

public class RemoveLayerController implements BaseFloatingIcon.DragListener, BaseFloatingIcon.DropTarget {
	/**
	 * Receives the drop and the hide animation's duration in milliseconds; its result is what
	 * onDrop returns.
	 */
	public interface DropHandler {
		boolean onDrop(final BaseFloatingIcon.DropTarget dropLayerController, long duration);
	}

	private Context appContext;
	private Animation showAnimation;
	private Animation hideAnimation;
	private FloatingIconWindow iconWindow;
	/**
	 * removeContainer is only set while layerView is set, and hideEditLayer clears both; the null
	 * checks on removeContainer below rely on this.
	 */
	private View removeContainer;
	private View layerView;
	private DropHandler dropHandler;

	public RemoveLayerController(final Context context, final FloatingIconWindow iconWindow, DropHandler dropHandler) {
		appContext = context.getApplicationContext();
		showAnimation = AnimationUtils.loadAnimation(appContext, ResourceIds.anim.assistant_popup_top_in);
		hideAnimation = AnimationUtils.loadAnimation(appContext, ResourceIds.anim.assistant_popup_top_out);
		this.iconWindow = iconWindow;
		this.dropHandler = dropHandler;
		this.iconWindow.setDropLayer(ResourceIds.layout.assistant_floating_remove);
	}

	/**
	 * Expects screen coordinates, because the container's position comes from getLocationOnScreen,
	 * and the bounds are exclusive. Example: a container at (100, 1800) sized 200 by 150 accepts x
	 * from 101 to 299 and y from 1801 to 1949. Returns false while the layer is not shown or not
	 * attached.
	 */
	private boolean isPointInRemoveContainer(int x, int y) {
		boolean ret = false;
		do {
			if (layerView == null)
				break;
			if (layerView.getParent() == null)
				break;
			if (removeContainer == null)
				break;

			int[] location = new int[2];
			removeContainer.getLocationOnScreen(location);

			if (y < (location[1] + removeContainer.getHeight())) {
				if (y > location[1]) {
					if (x > location[0]) {
						if (x < (location[0] + removeContainer.getWidth())) {
							ret = true;
							break;
						}
					}
				}
			}
		} while (false);
		return ret;
	}

	@Override
	public void onStartDragging() {
		Log2.debug("FloatingIcon2", "onStartDragging..");
		showEditLayer();
		iconWindow.addDropTarget(this);
	}

	@Override
	public boolean isInDropArea(int x, int y) {
		return isPointInRemoveContainer(x, y);
	}

	@Override
	public boolean onDrop() {
		Log2.debug("FloatingIcon2", "onDrop..");
		return dropHandler.onDrop(this, hideAnimation.getDuration());
	}

	@Override
	public void onEnter() {
		Log2.debug("FloatingIcon2", "onEnter..");
		if (removeContainer != null) {
			// Switches the trash image to its active look while the icon is over it; onLeave
			// switches it back.
			ImageView imageView = (ImageView) layerView.findViewById(ResourceIds.id.remove);
			imageView.setBackgroundResource(ResourceIds.drawable.assistant_trash_active);
		}
	}

	@Override
	public void onLeave() {
		Log2.debug("FloatingIcon2", "onLeave..");
		if (removeContainer != null) {
			ImageView imageView = (ImageView) layerView.findViewById(ResourceIds.id.remove);
			imageView.setBackgroundResource(ResourceIds.drawable.assistant_trash_normal);
		}
	}

	@Override
	public void onStopDragging() {
		Log2.debug("FloatingIcon2", "onStopDraging..");
		hideEditLayer();
		iconWindow.removeDropTarget(this);
	}

	@Override
	public void onReset() {
		// unused
	}

	public void hideEditLayer() {
		Log2.debug("FloatingIcon2", "removeEditLayer");
		if (removeContainer != null) {
			removeContainer.startAnimation(hideAnimation);
			hideAnimation.setAnimationListener(new Animation.AnimationListener() {
				//=======================================================================
				// Implemented Animation.AnimationListener abstract method.
				//=======================================================================
	
				@Override
				public void onAnimationStart(Animation animation) {
					// unused
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
					// unused
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					Log2.debug("FloatingIcon2", "removeEditLayer onAnimationEnd");
					iconWindow.hideDropLayer();
				}
			});
			// The references are cleared at once, so drop checks fail during the hide animation;
			// the drop layer itself is hidden only when the animation ends.
			removeContainer = null;
			layerView = null;
		}
	}

	public void showEditLayer() {
		Log2.debug("FloatingIcon2", "showEditLayer");
		// Does nothing while the layer is shown. If showDropLayer returns null, removeContainer
		// stays null and a later call tries again.
		if (removeContainer == null) {
            layerView = iconWindow.showDropLayer();
            if (layerView != null) {
    			removeContainer = layerView.findViewById(ResourceIds.id.remove_container);
    			if (removeContainer != null) {
    				removeContainer.startAnimation(showAnimation);
    			}
            }
		}
	}
}
