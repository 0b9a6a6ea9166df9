/*
 * Runs a floating popup window anchored to an edge view, filling it with an assistant detail view
 * chosen by FloatingViewManager. onCreateWindow reads which edge to use from the intent and
 * records the screen size. createWindow then inflates the left or right layout, binds the
 * assistant child views, registers this object as an observer of the manager, shows the current
 * view and positions the popup. Each later name change from the manager is posted to the UI thread
 * and swaps the content of the slide_content container through reflection. When the popup is
 * dismissed, release unregisters the observer, unbinds the views and may send a close report.
 */
package com.zenrivio.floatingwindow;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.assistant.sensors.HogStatus;
import com.zenrivio.assistant.ui.DetailsWindowManagerImpl;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.WindowManagerWrapper;
import com.zenrivio.widget.OwnWindowFilter;

import java.lang.reflect.Constructor;
import java.util.Observable;
import java.util.Observer;

public class FloatingWindowPresenter
  implements View.OnClickListener, IBaseAssistantView.UpdateViewRelayoutCallback, FloatingPopup.DismissListener, Observer
{
  /**
   * Whether normal_main_panel is visible; a click on the toggle flips it, a default view sets it
   * to true and a class-named detail view sets it to false.
   */
  private boolean expanded = false;
  private FloatingPopup floatingWindow;
  private FloatingWindowListener listener;
  private boolean attached = false;
  /**
   * Set only by dismissView, and never cleared again on this object.
   */
  private boolean dismissed = false;
  /**
   * Decides both the layout file and the gravity; the intent extra overrides it, and the previous
   * value is kept when the extra is missing.
   */
  private boolean onRightEdge = true;
  private int screenWidth = 0;
  private int screenHeight = 0;
  private Context context = null;
  private WindowManagerWrapper edgeHelper;
  private View windowView;
  /**
   * Measured once in createWindow and reused by each later updateLayout call.
   */
  private int windowWidth;
  /**
   * Used as the vertical offset only when edgeHelper.isCompatDelegate() is true; otherwise 0 is
   * used.
   */
  private int anchorOffset;
  final private int margin = 10;
  private ActivityManager activityManager;
  private String viewName;
  /**
   * release sends the close report only while this is still ACTION_NONE, then resets it for the
   * next window.
   */
  private IBaseAssistantView.ActionState actionState = IBaseAssistantView.ActionState.ACTION_NONE;
  private int yOffset;

  private View anchorView;

  public FloatingWindowPresenter(Context context, View anchorView, int yOffset, int anchorOffset, WindowManagerWrapper edgeHelper)
  {
    this.anchorView = anchorView;
    this.context = context.getApplicationContext();
    this.yOffset = yOffset;
    this.activityManager = ((ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE));
    this.edgeHelper = edgeHelper;
    this.anchorOffset = anchorOffset;
  }

  /**
   * Walks the whole view tree, including assistant views that are themselves ViewGroups; direction
   * 1 is used on the right edge and 0 on the left, and PassiveAssistantView instances are skipped.
   */
  private void updateViewDirections(ViewGroup group) {
    int count = group.getChildCount();
    for (int i = 0; i < count; ++i) {
      View c = group.getChildAt(i);
      if (c instanceof IBaseAssistantView && !(c instanceof PassiveAssistantView)) {
        IBaseAssistantView v = (IBaseAssistantView)c;
        if (!this.onRightEdge)
          v.setViewDirection(0);
        else {
          v.setViewDirection(1);
        }
      }
      if (c instanceof ViewGroup)
        updateViewDirections((ViewGroup)c);
    }
  }

  /**
   * Applies the current expanded state to the panel before switching the detail view, then asks
   * for a relayout once the content has changed.
   */
  private void showView(String viewName) throws ClassNotFoundException, NoSuchMethodException
  {
    refreshPanel();
    switchDetailView(viewName);
    requestRelayout();
  }

  /**
   * Refreshes only on a real change, so repeated calls with the same value do no layout work.
   */
  private void setExpanded(boolean expand)
  {
    if (this.expanded != expand) {
      this.expanded = expand;
      refreshPanel();
    }
  }

  /**
   * Gives each active assistant view this presenter as its relayout callback and shows it;
   * unbindChildViews undoes both steps.
   */
  private void bindChildViews(ViewGroup group) {
    int count = group.getChildCount();
    for (int i = 0; i < count; ++i) {
      View c = group.getChildAt(i);
      if (c instanceof IBaseAssistantView && !(c instanceof PassiveAssistantView)) {
        IBaseAssistantView v = (IBaseAssistantView)c;
        v.setUpdateViewRelayoutCallback(this);
        v.show();
      }

      if (c instanceof ViewGroup)
        bindChildViews((ViewGroup)c);
    }
  }

  @SuppressWarnings("unchecked")
  private void switchDetailView(String viewName) throws ClassNotFoundException, NoSuchMethodException
  {
    reportViewShown(viewName);
    // The branch is chosen by the field this.viewName, which createWindow and update set just
    // before calling; the parameter only names the class to load. A default view empties the slide
    // content, hides the toggle and forces the main panel open.
    if ((!TextUtils.isEmpty(this.viewName)) && (this.viewName.startsWith(FloatingViewManager.VIEW_NAME_DEFAULT))) {
      ViewGroup group = (ViewGroup)this.windowView.findViewById(ResourceIds.IdRes.slide_content);
      unbindChildViews(group);
      group.removeAllViews();
      ImageView imgToggle = (ImageView)this.windowView.findViewById(ResourceIds.IdRes.toggle);
      imgToggle.setVisibility(View.GONE);
      setExpanded(true);
      requestRelayout();
    } else {
      Constructor aConstructor = null;
      try {
        // Any other name must be a fully qualified class with a public (Context) constructor;
        // lookup failures are rethrown, so createWindow's caller ends up in resetView.
        aConstructor = Class.forName(viewName).getConstructor(new Class[] { Context.class });
      } catch (Exception e) {
        Log2.debug("AssistantPopupWindow" , "The constructor may be proguarded!");
        throw e;
      }
      if (aConstructor != null)
        try {
          // The instance is built before anything is removed, so when construction fails the
          // previous content stays in place and the error is only logged.
          AbstractBaseAssistantView vBase = (AbstractBaseAssistantView)aConstructor.newInstance(new Object[] { this.context });
          ViewGroup group = (ViewGroup)this.windowView.findViewById(ResourceIds.IdRes.slide_content);
          // Old views are unbound before removal so they drop this callback and are hidden before
          // being discarded.
          unbindChildViews(group);
          group.removeAllViews();
          // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
          vBase.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
          group.addView(vBase);
          bindChildViews(group);
          setExpanded(false);
          requestRelayout();
        } catch (Exception e) {
          Log2.debug("AssistantPopupWindow" , "Exception happen when switch details windows!" , e);
        }
    }
  }

  private void unbindChildViews(ViewGroup group)
  {
    int count = group.getChildCount();
    for (int i = 0; i < count; ++i) {
      View c = group.getChildAt(i);
      if (c instanceof IBaseAssistantView && !(c instanceof PassiveAssistantView)) {
        IBaseAssistantView v = (IBaseAssistantView)c;
        v.setUpdateViewRelayoutCallback(null);
        v.hide();
      }

      if (c instanceof ViewGroup)
        unbindChildViews((ViewGroup)c);
    }
  }

  /**
   * Maps the view name to a screen label and reports it; nothing is sent when reporting is
   * unavailable or the name is empty. Any name not listed, default views included, is reported as
   * the green-state screen.
   */
  private void reportViewShown(String viewName) {
    ReportManager2 report = new ReportManagerDelegate(this.context);
    if ((!report.isAvailable2()) || (TextUtils.isEmpty(viewName)))
      return;

    Report eve = ReportBuilder.create("screen");
    eve.putField("feature", "Convenience");
    String screenname = "Widget - Green State";
    if (viewName.equals(DetailsWindowManagerImpl.VIEW_NAME_AP)) {
      screenname = "Widget - Notable Privacy Issue";
    }
    else if (viewName.equals(DetailsWindowManagerImpl.VIEW_NAME_MEM)) {
      screenname = "Widget - Low Memory";
    }
    else if (viewName.equals(DetailsWindowManagerImpl.VIEW_NAME_BO) || DetailsWindowManagerImpl.DETAIL_VIEW_BO_NAME.equals(viewName)) {
      screenname = "Widget - Battery";

      // Both branches give the charge label: a charge state of 2, or no battery issue together
      // with battery_optimize in the Reminding state; any other case keeps the plain battery
      // label.
      if (RemainTimeManager.getInstance(this.context).getChargeState() == 2) {
        screenname = "Widget - Battery - Charge";
      }
      else if ((!HogStatus.hasAnyBatteryIssue(this.context)) && (StatusManager.getInstance(this.context).getUriStatus("battery_optimize") == StatusManager.Status.Reminding)) {
        screenname = "Widget - Battery - Charge";
      }
    }
    else if (viewName.equals(DetailsWindowManagerImpl.VIEW_NAME_VSM)) {
      screenname = "Widget - Threat Detected";
    }
    eve.putField("screen", screenname);
    eve.putField("userInitiated", "true");
    report.report2(eve);
  }

  /**
   * The order matters: the edge must be known before inflating, the observer is added before the
   * current name is read so a change cannot be missed, and measuring comes after showView so the
   * width fits the chosen content.
   */
  private void createWindow() throws ClassNotFoundException, NoSuchMethodException
  {
    LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    if (!this.onRightEdge) {
      // With a non-null root, inflate attaches the layout to that root and returns the root, so
      // windowView is the AccessibleFrameLayout wrapper.
      this.windowView = inflater.inflate(ResourceIds.LayoutRes.assistant_floating_window_left, new AccessibleFrameLayout(this.context));
    }
    else {
      this.windowView = inflater.inflate(ResourceIds.LayoutRes.assistant_floating_window_right, new AccessibleFrameLayout(this.context));
    }

    this.floatingWindow = new FloatingPopup(this.windowView, this.edgeHelper);

    ViewGroup group = (ViewGroup)this.windowView;
    updateViewDirections(group);
    bindChildViews(group);

    if (this.listener != null) {
      this.listener.onWindowCreated();
    }

    FloatingViewManager.getInstance(this.context).addObserver(this);
    this.viewName = FloatingViewManager.getInstance(this.context).getViewName();

    if ((!TextUtils.isEmpty(this.viewName)) && (this.viewName.startsWith(FloatingViewManager.VIEW_NAME_DEFAULT)))
    {
      setActionState(IBaseAssistantView.ActionState.ACTION_IGNORED);
    }
    showView(this.viewName);

    // Measured with UNSPECIFIED specs so the content reports its natural width, which then fixes
    // the popup width.
    this.windowView.measure(View.MeasureSpec.makeMeasureSpec(this.screenWidth, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(this.screenHeight, View.MeasureSpec.UNSPECIFIED));

    this.windowWidth = this.windowView.getMeasuredWidth();
    this.floatingWindow.setWidth(this.windowWidth);
    this.floatingWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    // The popup's animation style is taken from the yOffset passed to the constructor.
    this.floatingWindow.setAnimationStyle(this.yOffset);
    // The popup watches outside touches but is not focusable, so it does not take input focus from
    // the window underneath.
    this.floatingWindow.setWatchOutsideTouch(true);
    this.floatingWindow.setFocusable(false);
    // ColorDrawable(0) is a fully transparent background, so only the inflated layout is visible.
    this.floatingWindow.setBackground(new ColorDrawable(0));
    this.floatingWindow.setDismissListener(this);

    this.windowView.findViewById(ResourceIds.IdRes.toggle).setOnClickListener(this);

    TextView text = (TextView)this.windowView.findViewById(ResourceIds.IdRes.product_name);
    text.setText(ProductInfo.getString(this.context, "product_name"));
    updatePosition();
  }

  /**
   * Does nothing before createWindow has made the popup. With the compat delegate the y offset is
   * anchorOffset, otherwise 0; x is always 0.
   */
  private void updatePosition() {
    if (this.floatingWindow != null) {
      // 53 = TOP | RIGHT, 51 = TOP | LEFT
      if (this.onRightEdge) {
        if (this.edgeHelper.isCompatDelegate())
          this.floatingWindow.show(this.anchorView, 53, 0, this.anchorOffset);
        else {
          this.floatingWindow.show(this.anchorView, 53, 0, 0);
        }
      }
      else if (this.edgeHelper.isCompatDelegate())
        this.floatingWindow.show(this.anchorView, 51, 0, this.anchorOffset);
      else
        this.floatingWindow.show(this.anchorView, 51, 0, 0);
    }
  }

  private void updateLayout()
  {
    // attached becomes true only after createWindow returns, so relayout requests made while the
    // window is being built are ignored here. The -2 height keeps WRAP_CONTENT.
    if (this.attached && this.windowView != null && this.floatingWindow != null)
      if (this.edgeHelper.isCompatDelegate())
        this.floatingWindow.update(0, this.anchorOffset, this.windowWidth, -2, true);
      else
        this.floatingWindow.update(0, 0, this.windowWidth, -2, true);
  }

  private void refreshPanel()
  {
    if (this.expanded)
      expandPanel();
    else
      collapsePanel();
  }

  /**
   * Both expandPanel and collapsePanel do nothing until windowView exists, so calls made before
   * createWindow leave the panel untouched.
   */
  private void expandPanel()
  {
    if (this.windowView != null) {
      this.windowView.findViewById(ResourceIds.IdRes.normal_main_panel).setVisibility(View.VISIBLE);

      if (Log2.isLoggable("AssistantPopupWindow" , Log.DEBUG)) {
        Log2.debug("AssistantPopupWindow" , "expand");
      }

      requestRelayout();
    }
  }

  private void collapsePanel() {
    if (this.windowView != null) {
      this.windowView.findViewById(ResourceIds.IdRes.normal_main_panel).setVisibility(View.GONE);

      if (Log2.isLoggable("AssistantPopupWindow" , Log.DEBUG)) {
        Log2.debug("AssistantPopupWindow" , "collapse");
      }

      requestRelayout();
    }
  }

  /**
   * Records a close with no action; the colour field is set for Safe, Risk and Reminding, and any
   * other status is sent without it.
   */
  private void reportClose() {
    ReportManager2 report = new ReportManagerDelegate(this.context);
    if (!report.isAvailable2())
      return;

    Report eve = ReportBuilder.create("event");
    eve.putField("event", "widget_acted_upon");
    eve.putField("category", "Widget");
    eve.putField("action", "Widget Action");
    eve.putField("feature", "Convenience");
    eve.putField("label", "CloseWithoutAction");
    eve.putField("interactive", "true");
    eve.putField("userInitiated", "true");
    eve.putField("desired", "true");

    StatusManager.Status status = StatusManager.getInstance(this.context).getStatus();

    if (status == StatusManager.Status.Safe) {
      eve.putField("&cd11", "Green");
    }
    else if (status == StatusManager.Status.Risk) {
      eve.putField("&cd11", "Red");
    }
    else if (status == StatusManager.Status.Reminding)
      eve.putField("&cd11", "Orange");

    report.report2(eve);
  }

  @Override
  public void requestRelayout()
  {
    updateLayout();
  }

  /**
   * Removes the observer first so no posted switch can be triggered by later name changes, then
   * unbinds the views and informs the listener. The close report needs a default view name and no
   * recorded action.
   */
  protected void release() {
    FloatingViewManager.getInstance(this.context).deleteObserver(this);
    unbindChildViews((ViewGroup)this.windowView);

    if (this.listener != null) {
      this.listener.onWindowReleased();
    }
    if ((!TextUtils.isEmpty(this.viewName)) && (this.viewName.startsWith(FloatingViewManager.VIEW_NAME_DEFAULT)) && (this.actionState == IBaseAssistantView.ActionState.ACTION_NONE))
      reportClose();
    this.actionState = IBaseAssistantView.ActionState.ACTION_NONE;
  }

  public void handleIntent(Intent intent)
  {
    onCreateWindow(intent);
  }

  public void setListener(FloatingWindowListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onDismiss()
  {
    release();
  }

  @SuppressLint("InlinedApi")
  public void onCreateWindow(Intent intent)
  {
    Log2.debug("AssistantPopupWindow" , "onCreate");

    // Screen metrics are read on every call because createWindow measures the content against
    // them.
    this.onRightEdge = intent.getBooleanExtra("IS_ON_RIGHT_EDGE", this.onRightEdge);

    if (Log2.isLoggable("AssistantPopupWindow" , Log.DEBUG)) {
      Log2.debug("AssistantPopupWindow" , "the isOnRightEdge is  " + this.onRightEdge);
    }

    WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);

    DisplayMetrics metrics = new DisplayMetrics();

    wm.getDefaultDisplay().getMetrics(metrics);

    this.screenWidth = metrics.widthPixels;
    this.screenHeight = metrics.heightPixels;
    // attached is set only when createWindow finishes; on any failure the error is logged and
    // resetView posts a dismiss of whatever popup was already made.
    try
    {
      createWindow();
      this.attached = true;
    } catch (Exception e) {
      Log2.debug("AssistantPopupWindow" , "exception happened!" , e);
      resetView();
    }
  }

  public boolean isDismissed()
  {
    return this.dismissed;
  }

  /**
   * dismissed is set at once, while the actual dismiss is posted to the UI thread; resetView
   * differs only in leaving dismissed unchanged.
   */
  @Override
  public void dismissView()
  {
    this.dismissed = true;
    UiThread.post(new Runnable()
    {
      @Override
      public void run() {
        if (FloatingWindowPresenter.this.floatingWindow != null)
          FloatingWindowPresenter.this.floatingWindow.dismiss();
      }
    });
  }

  @Override
  public void resetView()
  {
    UiThread.post(new Runnable()
    {
      @Override
      public void run() {
        if (FloatingWindowPresenter.this.floatingWindow != null)
          FloatingWindowPresenter.this.floatingWindow.dismiss();
      }
    });
  }

  @Override
  public void onClick(View v)
  {
    setExpanded(!this.expanded);
  }

  /**
   * ACTION_IGNORED is dropped, so it can neither replace a recorded action nor clear the NONE that
   * enables the close report.
   */
  @Override
  public void setActionState(IBaseAssistantView.ActionState state)
  {
    if (state != IBaseAssistantView.ActionState.ACTION_IGNORED)
      this.actionState = state;
  }

  /**
   * Recomputes the name from the manager's monitors right away, so this must be called on the UI
   * thread; the String overload posts its update instead.
   */
  @Override
  public void switchView()
  {
    FloatingViewManager.getInstance(this.context).updateViewName();
  }

  @Override
  public void switchView(final String viewName)
  {
    UiThread.post(new Runnable()
    {
      @Override
      public void run() {
        FloatingViewManager.getInstance(FloatingWindowPresenter.this.context).updateViewName(viewName);
      }
    });
  }

  /**
   * Observer callback from FloatingViewManager; the switch is posted to the UI thread and reads
   * the newest name when it runs, not when it was notified.
   */
  @Override
  public void update(Observable observable, Object data) {
    UiThread.post(new Runnable()
    {
      @Override
      public void run() {
        FloatingWindowPresenter.this.viewName = FloatingViewManager.getInstance(FloatingWindowPresenter.this.context).getViewName();
        try
        {
          FloatingWindowPresenter.this.switchDetailView(FloatingWindowPresenter.this.viewName);
        }
        catch (Exception e) {
          Log2.warn("AssistantPopupWindow" , "error" , e);
        }
      }
    });
  }

  /**
   * Used as the inflation root; it implements OwnWindowFilter.OwnWindow and puts its own class
   * name into accessibility events.
   */
  private static class AccessibleFrameLayout extends FrameLayout implements OwnWindowFilter.OwnWindow {
    public AccessibleFrameLayout(Context context) {
      super(context);
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event)
    {
      super.onPopulateAccessibilityEvent(event);
      event.setClassName(getClass().getName());
    }
  }
}
