package com.zenrivio.pinmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.activityplugins.ActivityPluginCallbacks;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.AppDialog;
import com.zenrivio.biometric.FingerprintLifecycle;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.DisplayUtils;
import com.zenrivio.utils.LimitPINAttemptsUtils;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.utils.TextSink;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.BrandingManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.LinkedHashSet;

/**
 * Base activity that asks the user for the application PIN.
 */
abstract public class BasePinActivity extends BaseActivity implements ActionBarCallbacks,
		ActivityPluginCallbacks, TextSink {
	/**
	 * Used inside the anonymous listeners, where this would refer to the listener.
	 */
	private Activity activity = this;

	// Request and result codes
	private final int requestChangePin = 1;
	/**
	 * A change-PIN result of 3 counts as success. Any other result that is not RESULT_OK counts as
	 * cancel.
	 */
	private final int resultPinChanged = 3;

	private final String bundleErrorMsgKey = "BUNDLE_ERROR_MSG";
	final private static String FRAG_TAG = "AskPinActivity";

	private final String bundleReasonOfPinKey = "BUNDLE_REASON_OF_PIN";
	private final String bundlePackageNameKey = "BUNDLE_PACKAGE_NAME";
	private static String reasonExtraKey = "com.zenrivio.pinmanager.MainMenuPinActivity.reason";
	private static String packageNameExtraKey = "com.zenrivio.pinmanager.MainMenuPinActivity.pkgName";
	private static String enterPinExtraKey = "com.zenrivio.pinmanager.MainMenuPinActivity.enterPin";

	private String errorDialogId = null;

	private String reasonOfPin = "";
	public String packageName = null;

	private String lastErrorText = null;

	protected View msgBanner;
	private TextView errorText;
	protected PinPanel pinPanel;
	private boolean cancelable = false;

	// to remember the state of the task
	private boolean pinInProgress = false;
	/**
	 * Static, so the limiter is shared by every instance. This activity registers as its TextSink
	 * in setupLayout and onResume, and unregisters in onDestroy.
	 */
	static LimitPINAttemptsUtils attemptsLimiter;
	private int errorResId = -1;

	// Use this method to report information of verify screen
	private void reportVerifyScreen(Context context) {
		String category = "Application - PIN Verify";
		String feature = "General";
		ReportBuilder.reportScreen(context, category, feature, null, null, null);
		Log2.debug("REPORT", "reportScreenVerifyPin");
	}

	// Use this method to report information of forgot screen
	private void reportForgotScreen(Context context) {
		String category = "Application - PIN Forgot";
		String feature = "General";
		ReportBuilder.reportScreen(context, category, feature, null, Boolean.TRUE, null);
		Log2.debug("REPORT", "reportScreenForgotPin");
	}

	/**
	 * On a correct PIN, the attempt count is reset and onPinSuccess runs before finish().
	 */
	protected void verifyPin(String pin) {
		PINUtils.PIN_CHECK result = PINUtils.checkPin(pin);

		if (PINUtils.PIN_CHECK.CORRECT_PIN == result) {
			attemptsLimiter.reset();
			msgBanner.setVisibility(View.GONE);
			onPinSuccess();
			// Report(User Verify PIN Success)
			reportEvent("application_pin_verify_success", "PIN Verification Succeeded",
					"Application - PIN Verify");
			finish();
		} else if (PINUtils.PIN_CHECK.TEMP_PIN_CORRECT == result) {
			// A temporary PIN leads to setting a new PIN; its result comes back as requestChangePin.
			attemptsLimiter.reset();
			setPinInProgress(true);
			startActivityForResult(QuaveVexIntents.CHANGE_PIN_FROM_TEMP_PIN.getIntent(this), requestChangePin);
		} else {
			// The warning shows on every failure, and the next key press clears the entry.
			pinPanel.showWarning();

			// When handleFailedAttempt returns true, the banner and text are left unchanged here.
			if (attemptsLimiter.handleFailedAttempt(result, pin) == false) {
				errorResId = PINUtils.getPinErrorResId(result);
				// The banner also shows when no error text is found but failures are counted. For
				// example, with errorResId -1 and 2 failures, it shows its previous text.
				msgBanner.setVisibility((-1 != errorResId || attemptsLimiter.getFailedAttemptCount() > 0) ? View.VISIBLE
						: View.GONE);

				if (-1 != errorResId) {
					errorText.setText(errorResId);
				}
			}

			onPinFailure();

			// Report(User Verify PIN Failed)
			reportEvent("application_pin_verify_failure", "PIN Verification Failed",
					"Application - PIN Verify");
		}
	}

	public abstract View createPinView();

	/** Method for derived classes to arrange what happens on pin success **/
	public abstract void onPinSuccess();

	/** Method for derived classes to arrange what happens on pin failure **/
	public abstract void onPinFailure();

	/** Method which is called when pin input is cancelled (back key) **/
	public abstract void onPinCancelled();
	
	/**
	 * Method for derived classes to return the dialog shown for a forgotten PIN
	 *  
	 * @return DialogBuilder object created in derived class
	 * */
	public abstract AppDialog getDialogBuilder();
	
	private boolean isCancelable() {
		return cancelable;
	}

	private void setupLayout() {
		// Also called from onNewIntent, which rebuilds the whole content view.
		setContentView(R.layout.main_menu_pin_view);

		// Resize logo to its drawable's intrinsic size unless branding is forced
		if (!ConfigManager.getInstance(getApplicationContext()).getBooleanConfig(
				ConfigManager.Configuration.FORCE_LANG_AND_BRANDING)) {
			View logo = findViewById(R.id.logo);

			if (logo != null && logo instanceof ImageView) {

				Drawable logoIcon = ((ImageView) logo).getDrawable();
				ViewGroup.LayoutParams params = logo.getLayoutParams();

				params.height = logoIcon.getIntrinsicHeight();
				params.width = logoIcon.getIntrinsicWidth();

				logo.setLayoutParams(params);
			}
		}

		Intent intent = getIntent();
		String enterPinString = getString(R.string.enter_pin);

		// Extras replace values only when present. A missing extra keeps the earlier value, such
		// as the packageName from a previous intent.
		if (intent.getStringExtra(BasePinActivity.enterPinExtraKey) != null) {
			enterPinString = intent.getStringExtra(BasePinActivity.enterPinExtraKey);
		}

		if (intent.getStringExtra(BasePinActivity.packageNameExtraKey) != null) {
			packageName = intent.getStringExtra(BasePinActivity.packageNameExtraKey);
		}
		if (intent.getStringExtra(BasePinActivity.reasonExtraKey) != null) {
			reasonOfPin = intent.getStringExtra(BasePinActivity.reasonExtraKey);
		}

		StateManager theState = StateManager.getInstance(getApplicationContext());
		String productName = theState.getApplicationName();

		setTitle(productName);

		final TextView tvEnterPIN = (TextView) findViewById(R.id.enter_pin);
		final Button cancelPIN = (Button) findViewById(R.id.btn_cancel);

		// enterPinString is a format string that takes the product name. A text without a
		// placeholder is shown unchanged.
		tvEnterPIN.setText(String.format(enterPinString, productName));

		// Create pin view should be added
		// to its parent container
		final LinearLayout pinContainer = (LinearLayout) findViewById(R.id.main_screen);

		// Inserted at index 2, so main_screen must already hold at least two children, or addView
		// throws.
		pinContainer.addView(createPinView(), 2);

		// cancelable is read only here. setCancelable must be called before onCreate runs
		// setupLayout.
		if (isCancelable()) {
			// Button to cancel the activity
			cancelPIN.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onPinCancelled();
					BasePinActivity.this.finish();
				}
			});
		} else {
			cancelPIN.setVisibility(View.GONE);
		}

		// Set the branding logo
		Drawable brandingLogo = BrandingManager.getBrandingDrawable(getApplicationContext(), 2);
		if (null != brandingLogo) {
			ImageView logo2 = (ImageView) findViewById(R.id.logo);
			logo2.setImageDrawable(brandingLogo);
		}
		// Add custom branding image
		final ImageView customBrand = (ImageView) findViewById(R.id.custom_branding_img);
		customBrand.setImageDrawable(BrandingManager.getBrandingDrawable(getApplicationContext(), 4));

		pinPanel = (PinPanel) findViewById(R.id.pin_panel);
		// With 6 and 6, the OK key appears only at six characters and input stops there.
		pinPanel.setPinLength(6, 6);
		pinPanel.setOnAuthenticateListener(new PinPanel.AuthenticateListener() {
			@Override
			public void onPinEntered(String pin) {
				verifyPin(pin);
			}
		});

		// Setup the listener that will take the user over to the forgot pin
		// procedure
		TextView tvForgotPIN = (TextView) findViewById(R.id.btn_forgot_pin);
		tvForgotPIN.setPaintFlags(tvForgotPIN.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		tvForgotPIN.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Ids 3 and 1 both get their dialog from getDialogBuilder. The forgot-screen
				// report is sent only for id 1.
				if (CommonPhoneUtils.isForgotPinDisabled(activity)) {
					DisplayUtils.showDialogSafely(activity, 3);
				} else {
					DisplayUtils.showDialogSafely(activity, 1);

					// Report(User Forgot PIN Screen)
					reportForgotScreen(activity.getApplicationContext());
				}
			}
		});

		// error banner to display error msg
		msgBanner = findViewById(R.id.msgBanner);
		errorText = (TextView) msgBanner.findViewById(R.id.pm_errorText);

		attemptsLimiter = LimitPINAttemptsUtils.getInstance(this);

		attemptsLimiter.registerListener((TextSink) this);
	}

	/**
	 * Asks the system UI to close the recent apps panel.
	 */
	private void closeRecentApps() {
		// Works only on Lollipop and later, and only while the activity is not finishing.
		// onUserLeaveHint calls this before finish().
		if (!activity.isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Log2.debug(FRAG_TAG, "send close recent intent.");
			Intent intent = new Intent("com.android.systemui.recent.action.CLOSE");
			activity.sendBroadcast(intent);
		}
	}

	@Override
	protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
		super.handleActivityResult(requestCode, resultCode, data);
		if (Log2.isLoggable(FRAG_TAG, Log.DEBUG)) {
			Log2.debug(FRAG_TAG, "requestCode = " + requestCode + "resultCode = " + resultCode);
		}

		// Any result clears the in-progress flag.
		setPinInProgress(false);

		// RESULT_OK does nothing here. Only non-OK results of the change-PIN request finish the
		// activity.
		if (resultCode != RESULT_OK) {
			switch (requestCode) {
			case requestChangePin:
				if (resultCode == resultPinChanged) {
					Log2.debug(FRAG_TAG, "Change Pin successfully");
					onPinSuccess();
					finish();
				} else {
					Log2.debug(FRAG_TAG, "Change Pin Cancelled");
					onPinCancelled();
					finish();
				}
				break;
			}
		}
	}

	/**
	 * Show the given error dialog
	 * 
	 * @param dialogId
	 *            The dialog id to show
	 */
	public void showErrorDialog(Context context, Constants.DialogID dialogId) {
		// Kept so the dialog id survives onSaveInstanceState and is shown again on restore. It is
		// cleared only when the dialog's button is clicked.
		errorDialogId = dialogId.toString();
		String strErrMsg = DisplayUtils.getDialogMessage(context, dialogId);

		if ("".equals(strErrMsg)) {
			// No inline message, so show it as a dialog
			DisplayUtils.createDialog(context, dialogId, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					errorDialogId = null;
				}
			});
		} else {
			pinPanel.showWarning();

			View msgBanner = findViewById(R.id.msgBanner);
			TextView errorText = (TextView) msgBanner.findViewById(R.id.pm_errorText);

			errorText.setText(strErrMsg);
			msgBanner.setVisibility(View.VISIBLE);
		}
	}

	protected void reportEvent(String eventName, String action, String screen) {
		ReportManager2 reporter = new ReportManagerDelegate(getApplicationContext());

		// When reporting is unavailable, the event is dropped.
		if (reporter.isAvailable2()) {
			Report event = ReportBuilder.create("event");
			event.put("event", eventName);
			event.put("category", "Application");
			event.put("action", action);
			event.put("feature", "General");
			event.put("screen", screen);
			event.put("interactive", "true");
			event.put("userInitiated", "true");

			reporter.report2(event);
		}
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	/** While suspended (a permission request on top), leaving the screen does not cancel it. */
	private boolean suspended = false;

	protected boolean isSuspended() {
		return suspended;
	}

	protected void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	/**
	 * sets whether some PIN operation is already in progress or not
	 * 
	 * @param pinInProgress
	 *            true if PIN operation is in progress else on completion of
	 *            operation it should be set false.
	 */
	protected void setPinInProgress(boolean pinInProgress) {
		this.pinInProgress = pinInProgress;
	}

	/**
	 * returns whether some PIN operation is in progress or not
	 * 
	 * @return true if PIN operation is in progress or false
	 */
	public boolean isPinInProgress() {
		return pinInProgress;
	}

	/**
	 * to enable or disable the view
	 * 
	 * @param enabled
	 *            true to enable the PIN panel else false
	 */
	@Override
	public void setEnabled(final boolean enabled) {
		// Posted to the UI thread so callers on any thread can use it. Disabling resets the entry
		// first, so no partial PIN stays on screen.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!enabled) {
					pinPanel.reset();
				}

				pinPanel.setEnabled(enabled);
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupLayout();

		// Keeps the system keyboard hidden. Input goes through PinPanel's own keys.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Report(User Verify PIN Screen)
		reportVerifyScreen(getApplicationContext());
	}

	/**
	 * A LinkedHashSet ignores duplicate listeners and notifies them in registration order. It is
	 * cleared on detach and destroy, so listeners must register again afterwards.
	 */
	private LinkedHashSet<FingerprintLifecycle> listeners = new LinkedHashSet<FingerprintLifecycle>();

	public void registerListener(FingerprintLifecycle listener) {
		listeners.add(listener);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log2.debug(FRAG_TAG, "onAttachedToWindow");

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);

		for (FingerprintLifecycle listener : listeners) {
			listener.startListening();
		}

		super.onAttachedToWindow();
	}

	@Override
	public Dialog onCreateDialog(int dialogId) {
		super.onCreateDialog(dialogId);

		// define dialog
		switch (dialogId) {
		// Ids 3 and 1 return the subclass dialog. Ids 5 and 4 show an error and return no dialog.
		case 3:
		case 1:
			return getDialogBuilder();

		case 5:
			showErrorDialog(activity, Constants.DialogID.ERROR_INVALID_SIM_STATE);
			return null;

		case 4:
			showErrorDialog(activity, Constants.DialogID.ERROR_NO_INTERNET);
			return null;

		default:
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		listeners.clear();
		attemptsLimiter.unregisterListener((TextSink) this);
		super.onDestroy();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Log2.debug(FRAG_TAG, "onDetachedFromWindow");

		for (FingerprintLifecycle listener : listeners) {
			listener.stopListening();
		}
		listeners.clear();

		super.onDetachedFromWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
		// Back counts as cancel and is not passed to super.
		case KeyEvent.KEYCODE_BACK:
			onPinCancelled();
			reportEvent("application_pin_verify_exit", "PIN Verification Exited",
					"Application - PIN Verify");
			finish();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log2.debug(FRAG_TAG, "on New Intent");
		setIntent(intent);
		setupLayout();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log2.debug(FRAG_TAG, "onPause");

		for (FingerprintLifecycle listener : listeners) {
			listener.stopListening();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Restoring the instance to continue the activity when the state is
		// dormant
		super.onRestoreInstanceState(state);
		errorDialogId = state.getString(bundleErrorMsgKey);

		if (errorDialogId != null) {
			Constants.DialogID dlgId = Constants.DialogID.valueOf(errorDialogId);

			if (dlgId != null) {
				showErrorDialog(activity, dlgId);
			}
		}

		String remindReason = state.getString(bundleReasonOfPinKey);

		// An empty saved reason does not overwrite the value taken from the intent.
		if (remindReason != null && remindReason.length() > 0) {
			reasonOfPin = remindReason;
		}

		String redirectTo = state.getString(bundlePackageNameKey);

		if (redirectTo != null) {
			packageName = redirectTo;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log2.debug(FRAG_TAG, "onResume");
		// Registers again on every resume, then refreshes the limiter's state.
		attemptsLimiter.registerListener((TextSink) this);
		attemptsLimiter.refresh();

		for (FingerprintLifecycle listener : listeners) {
			listener.startListening();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		// Saving the instance to continue the activity when the state is
		// dormant
		super.onSaveInstanceState(state);

		if (errorDialogId != null) {
			state.putString(bundleErrorMsgKey, errorDialogId);
		}

		if (reasonOfPin != null && reasonOfPin.length() > 0) {
			state.putString(bundleReasonOfPinKey, reasonOfPin);
		}

		if (packageName != null) {
			state.putString(bundlePackageNameKey, packageName);
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Unless a PIN operation is in progress or the screen is suspended, leaving the screen
		// counts as cancel and finishes the activity, so the PIN must be entered again on return.
		if (isPinInProgress() || isSuspended()) {
			return;
		}
		onPinCancelled();
		reportEvent("application_pin_verify_exit", "PIN Verification Exited",
				"Application - PIN Verify");
		closeRecentApps();
		finish();
	}

	@Override
	public void append2(String text) {
	}

	@Override
	public void append3(final CharSequence text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Null hides the banner, and any other text shows it. This runs on the UI thread
				// because callers may be on any thread.
				if (text != null) {
					msgBanner.setVisibility(View.VISIBLE);
					errorText.setText(text);
				} else {
					msgBanner.setVisibility(View.GONE);
				}
			}
		});
	}
}
