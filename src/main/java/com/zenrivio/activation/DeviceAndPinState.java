/*
 * Drives the activation screen on which the user creates a PIN and may add an email address and a
 * phone number before activation is sent. startActivation either sends activation straight away or
 * builds the screen through showDeviceAndPinScreen, which sets up the PIN fields
 * (updatePinFields), the phone section (displayPhoneNumber) and the email section
 * (displayOrHideEmail), and wires the register button. Every submit path ends in submitActivation.
 * It checks the input through the activity's inputValidator. It then either verifies the phone
 * number with activateMsisdn or calls activationController.sendActivation. One lazily created
 * instance holds the typed PIN, confirm PIN, country code, phone number and the inflated rootView.
 * Most view lookups go through rootView, so showDeviceAndPinScreen has to run before the listeners
 * and submitActivation can work.
 */
package com.zenrivio.activation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.widget.CheckBox;
import com.zenrivio.widget.ImageView;
import com.zenrivio.widget.PrefixEditText;
import com.zenrivio.widget.TableLayout;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DisplayUtils;
import com.ixsarix.utils.StringFormatter;

public class DeviceAndPinState {

	private static final String TAG = "DeviceAndPinState";

	/**
	 * The single shared instance. getInstance keeps the context and activity from the first call
	 * until clearInstance sets this back to null.
	 */
	private static DeviceAndPinState instance = null;
	/**
	 * Last PIN text copied from the PIN field by setPin. It is null until the first copy, and
	 * updatePinFields writes it back into the field when the screen is rebuilt.
	 */
	private String pin = null;
	/**
	 * Last confirm-PIN text, kept and restored the same way as pin. The listeners and the
	 * validator compare it with pin.
	 */
	private String confirmPin = null;
	/**
	 * Country prefix in the form "+" followed by the country code for an MCC. It is computed only
	 * while empty, so the first MCC used sticks for the life of this instance.
	 */
	private String countryCode = null;
	/**
	 * Set only by initPhoneNumberEdit. submitActivation treats null as "no phone number field
	 * shown" and takes the plain sendActivation path.
	 */
	private PrefixEditText phoneNumberEdit;
	private View rootView = null;
	Context context;
	Context appContext;
	ConfigManager configManager;
	RegPolicyManager registrationStorage;
	/**
	 * Guards displayPhoneNumber's extra call to initInputFields so that it happens once per
	 * instance.
	 */
	boolean numberFieldsInitialized = false;
	final ActivationActivity activity;
	ActivationController activationController;
	/**
	 * Phone number without the country prefix. It is prefilled from storage, and submitActivation
	 * and verifyPhoneNumber read it back from phoneNumberEdit.
	 */
	private String phoneNumber = null;
	private PinInputHelper pinInputHelper;
	ActivationFlowHelper activationService;

	private DeviceAndPinState(Context context, ActivationActivity activity) {

		this.context = context;
		this.appContext = context.getApplicationContext();
		this.configManager = ConfigManager.getInstance(appContext);
		this.registrationStorage = RegPolicyManager.getInstance(appContext);
		this.activity = activity;
		this.activationController = ActivationController.getInstance(appContext);
		this.activationService = ActivationFlowHelper.getInstance(appContext,
				activity);
		this.pinInputHelper = PinInputHelper.getInstance(appContext, activity);
	}

	/**
	 * Synchronized so that concurrent first calls build one instance. After the first call the
	 * arguments are ignored, so a new activity only takes effect after clearInstance.
	 */
	public static synchronized DeviceAndPinState getInstance(Context context,
			ActivationActivity activity) {
		if (instance == null) {
			instance = new DeviceAndPinState(context, activity);
		}
		return instance;
	}

	/**
	 * Not synchronized. The next getInstance builds a fresh instance, which drops the stored PIN
	 * texts and country code.
	 */
	public static void clearInstance() {
		instance = null;
	}

	/**
	 * Hides the soft keyboard only while the input method is active. Any exception thrown while
	 * hiding is swallowed, so a detached view cannot break validation handling.
	 */
	private void hideKeyboard(TextView textWithFocus) {
		InputMethodManager imm = (InputMethodManager) appContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			try {
				imm.hideSoftInputFromWindow(textWithFocus.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception ex) {
				// Ignored.
			}
		}
	}

	/**
	 * Inflates the tablet or phone layout and makes it the activity content, then fills the
	 * heading and sets up each section. The register button is wired last. Any exception is only
	 * logged at debug level, which can leave the screen half built with no register listener.
	 */
	private void showDeviceAndPinScreen(boolean copyDefaultPin) {

		try {

			activity.setState(4);
			if (this.registrationStorage.isTablet()) {
				this.rootView = ((LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(
								ResourceIds.LayoutRes.activation_device_details_and_pin_tablet,
								null);
			} else {
				this.rootView = ((LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(
								ResourceIds.LayoutRes.activation_device_details_and_pin,
								null);
			}
			activity.setContentView(this.rootView);
			// The heading text is the create-PIN string with the application name substituted in.
			TextView label = (TextView) this.rootView
					.findViewById(ResourceIds.IdRes.ActivationPINScreenLabel);
			String replaceMessage = appContext.getResources().getString(
					ResourceIds.StringRes.ws_activation_ws_account_pin_create);
			String appName = appContext.getResources().getString(
					ResourceIds.StringRes.app_name);
			label.setText(StringFormatter.format(replaceMessage,
					new String[] { appName }));

			activity.setTitle(this.registrationStorage.getApplicationName());

			pinInputHelper.initInputFields();
			pinInputHelper.setupViews();

			Log2.debug(TAG, "Before displayPhoneNumber.");
			// The phone number section is set up only on non-tablet devices. On tablets,
			// phoneNumberEdit stays null, so submitActivation never verifies a number there.
			if (!this.registrationStorage.isTablet()) {
				displayPhoneNumber();
			}
			Log2.debug(TAG, "Before displayOrHidePINFields.");
			// Passing false for shouldToc keeps the confirm-PIN field visible. This is the only
			// call in the class.
			updatePinFields(false, false);

			Log2.debug(TAG, "Before displayOrHideEmail.");
			displayOrHideEmail();

			Log2.debug(TAG, "After displayOrHideEmail.");
			// Tablets skip initPhoneNumberEdit, so the country prefix is derived here from the
			// stored activation MCC instead, and only if it is not already set.
			if (this.registrationStorage.isTablet()) {
				String mcc = this.registrationStorage.getActivationMcc();
				if (Log2.isLoggable(TAG, Log.DEBUG)) {
					Log2.debug(TAG, "Tablet - MCC = " + mcc);
				}
				if (TextUtils.isEmpty(countryCode)) {
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						Log2.debug(TAG, "MCC = " + mcc);
					}
					countryCode = "+" + CommonPhoneUtils.getCountryCode(mcc);
				}
				if (Log2.isLoggable(TAG, Log.DEBUG)) {
					Log2.debug(TAG, "Setting number as "
							+ countryCode);
				}
			}
			Log2.debug(TAG, "After setting number.");

			// The register button is looked up inside buttonsLayout. Clicking it runs the same
			// submitActivation that the keyboard actions reach.
			Button bt = (Button) ((LinearLayout) this.rootView
					.findViewById(ResourceIds.IdRes.buttonsLayout))
					.findViewById(ResourceIds.IdRes.ButtonRegister);
			bt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					submitActivation();
				}
			});
		} catch (Exception ex) {
			Log2.debug(TAG, "", ex);
		}
	}

	/**
	 * Shows the PIN section only when the PIN feature is enabled and either CREATE_ASK_PIN is on
	 * or the state manager enables PIN features. Otherwise every PIN label, field, image and
	 * container is hidden.
	 */
	private void updatePinFields(boolean copyDefaultPin, boolean shouldToc) {

		TextView label = (TextView) this.rootView
				.findViewById(ResourceIds.IdRes.ActivationPINScreenLabel);

		TextView subLabel = (TextView) this.rootView
				.findViewById(ResourceIds.IdRes.ActivationPINScreenSubLabel);

		TextView pinwarningmessage = (TextView) this.rootView
				.findViewById(ResourceIds.IdRes.txtPinWarningMessage);

		final EditText pin = findPinEditText();
		final EditText confirmPin = findConfirmPinEditText();

		ImageView enterPinImage = (ImageView) this.rootView
				.findViewById(ResourceIds.IdRes.EnterPINImage);
		ImageView confirmPINImage = (ImageView) this.rootView
				.findViewById(ResourceIds.IdRes.ConfirmPINImage);

		View enterPinView = this.rootView
				.findViewById(ResourceIds.IdRes.EnterPINView);

		View confirmPinView = this.rootView
				.findViewById(ResourceIds.IdRes.ConfirmPINView);

		// Either source is enough to ask for a PIN. The boxed Boolean is unboxed in the condition
		// below.
		Boolean isAskPin = this.configManager
				.getBooleanConfig(Configuration.CREATE_ASK_PIN)
				|| StateManager.getInstance(this.appContext)
						.isActivationEnablePinFeatures();

		// If the PIN field already holds focus, for example on a rebuild, the keyboard is shown
		// for it.
		if (pin.hasFocus()) {
			DisplayUtils.showKeyboard(this.activity.getApplicationContext(),
					pin);
		}
		if (this.configManager.isPinFeatureEnabled() && isAskPin) {

			// Enable pin on the device.
			if (subLabel != null) {
				// The "with SIM" wording uses the same test as displayPhoneNumber: not a tablet,
				// phone number available, and a SIM operator string longer than two characters.
				// Otherwise the "no SIM" wording is used.
				String simMCC = CommonPhoneUtils.getSimOperator(this.appContext);
				if (!this.registrationStorage.isTablet()
						&& this.registrationStorage.isPhoneNumberAvailable()
						&& !TextUtils.isEmpty(simMCC) && simMCC.length() > 2) {
					subLabel.setText(StringFormatter.format(activity
							.getString(ResourceIds.StringRes.ws_activation_ws_account_pin_sub_with_sim),
							new String[] { registrationStorage
									.getApplicationName() }));
				} else {
					subLabel.setText(StringFormatter.format(activity
							.getString(ResourceIds.StringRes.ws_activation_ws_account_pin_sub_no_sim),
							new String[] { registrationStorage
									.getApplicationName() }));
				}
			}

			if (this.registrationStorage.isTablet()) {
				subLabel.setVisibility(View.GONE);
			}
			// Restores previously kept texts, so an error round trip does not wipe what the user
			// typed. On a first show both texts are still null.
			pin.setText(getPin());
			confirmPin.setText(getConfirmPin());

			pinInputHelper.clearErrors();
			pinInputHelper.markValid(pin, null);
			pinInputHelper.markValid(confirmPin, null);

			final TextView errorLabel = (TextView) this.rootView
					.findViewById(ResourceIds.IdRes.ActivationSubLabelError);
			// Tapping either PIN field empties it and clears error marks, so the user always
			// re-enters a PIN from scratch.
			View.OnClickListener clearOnClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EditText editText = (EditText) v;
					editText.setText("");
					pinInputHelper.clearErrors();
					pinInputHelper.markValid(editText, errorLabel);
				}
			};
			pin.setOnClickListener(clearOnClick);
			confirmPin.setOnClickListener(clearOnClick);

			// Runs on a key-down event or on the IME Done action. Other action codes without an
			// event are consumed and ignored.
			pin.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						Log2.debug(TAG, "On Key down "
								+ event + " actionId = " + actionId);
					}

					if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN)
							|| actionId == EditorInfo.IME_ACTION_DONE) {
						// The format is checked on the text just typed. On failure, the dialog is
						// shown, the field is marked invalid and the keyboard hidden. On success,
						// focus moves to the confirm field, or activation is submitted at once
						// when the confirm field is gone.
						setPin(pin.getText().toString());
						PINUtils.PIN_CHECK result = PINUtils
								.validatePinFormat(getPin());
						if (result != PINUtils.PIN_CHECK.FORMAT_OK) {
							if (!registrationStorage.isTablet()) {
								pinInputHelper.prepareForDialog();
							}
							pinInputHelper
									.showDialog(activity,
											Constants.DialogID.PIN_FORMAT_ERROR,
											false, false);
							pinInputHelper.markInvalid(pin, errorLabel);
							hideKeyboard(pin);
						} else {
							pinInputHelper.clearErrors();
							pinInputHelper.markValid(pin, errorLabel);
							if (confirmPin.getVisibility() == View.GONE) {
								submitActivation();
							} else {
								confirmPin.requestFocus();
							}
						}
					}
					// always return true as we handle actionId as well.
					return true;
				}
			});

			// Checks in a fixed order: PIN format first, then confirm-PIN format, then equality.
			// Only the first failure is reported.
			confirmPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						Log2.debug(TAG, "On Key down "
								+ event + " actionId = " + actionId);
					}

					if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN)
							|| actionId == EditorInfo.IME_ACTION_DONE) {
						setPin(pin.getText().toString());
						setConfirmPin(confirmPin.getText().toString());
						PINUtils.PIN_CHECK result = PINUtils
								.validatePinFormat(getPin());
						if (result != PINUtils.PIN_CHECK.FORMAT_OK) {
							if (!registrationStorage.isTablet()) {
								pinInputHelper.prepareForDialog();
							}
							pinInputHelper
									.showDialog(activity,
											Constants.DialogID.PIN_FORMAT_ERROR,
											false, false);
							pinInputHelper.markInvalid(pin, errorLabel);
							hideKeyboard(pin);
							// Focus returns to the PIN field, because that is the field that
							// failed.
							pin.requestFocus();
						} else {
							result = PINUtils
									.validatePinFormat(getConfirmPin());
							if (result != PINUtils.PIN_CHECK.FORMAT_OK) {
								if (!registrationStorage.isTablet()) {
									pinInputHelper.prepareForDialog();
								}
								pinInputHelper
										.showDialog(activity,
												Constants.DialogID.PIN_FORMAT_ERROR,
												false, false);
								pinInputHelper.markInvalid(confirmPin, errorLabel);
								hideKeyboard(confirmPin);
							} else {
								// A non-zero compareTo means the texts differ, for example
								// "123456" and "123465". The PIN is then marked valid, the confirm
								// field invalid, and the mismatch text is shown.
								if (getPin().compareTo(getConfirmPin()) != 0) {
									// error
									if (!registrationStorage.isTablet()) {
										pinInputHelper.prepareForDialog();
									}
									pinInputHelper
											.showDialog(activity,
													Constants.DialogID.PIN_CHANGE_MISMATCH,
													false, false);

									pinInputHelper.markValid(pin, errorLabel);
									pinInputHelper.markInvalid(confirmPin, errorLabel);
									errorLabel
											.setText(activity
													.getString(ResourceIds.StringRes.ws_change_pin_new_pins_match_error));
								} else {
									pinInputHelper.clearErrors();
									pinInputHelper.markValid(pin, errorLabel);
									pinInputHelper
											.markValid(confirmPin, errorLabel);
									// to make user set the phone number
									if (phoneNumberEdit != null && phoneNumberEdit.getVisibility()==View.VISIBLE && actionId != EditorInfo.IME_ACTION_DONE) {
										phoneNumberEdit.requestFocus();
									}
									else
										submitActivation();
								}
							}
						}
					}
					// always return true as we handle actionId as well.
					return true;
				}
			});

			// shouldToc hides the labels and the confirm row. The other branch makes the whole
			// confirm row visible again.
			if (shouldToc) {
				label.setVisibility(View.GONE);
				subLabel.setVisibility(View.GONE);
				confirmPin.setVisibility(View.GONE);
				confirmPINImage.setVisibility(View.GONE);
			} else {
				subLabel.setVisibility(View.VISIBLE);
				confirmPin.setVisibility(View.VISIBLE);
				confirmPINImage.setVisibility(View.VISIBLE);
				enterPinView.setVisibility(View.VISIBLE);
				confirmPinView.setVisibility(View.VISIBLE);
				// The warning text is made visible only when the creation-confirmation popup
				// config is on. This method never hides it.
				if (ConfigManager.getInstance(this.appContext).getBooleanConfig(
						Configuration.SHOW_PIN_CREATION_CONFIRMATION_POPUP)) {
					pinwarningmessage.setVisibility(View.VISIBLE);
				}
			}
			// Focus goes to the PIN field last, after every listener and visibility change is in
			// place.
			pin.requestFocus();
		} else {

			// Do not enable pin on the device.
			label.setVisibility(View.GONE);
			subLabel.setVisibility(View.GONE);
			pin.setVisibility(View.GONE);
			confirmPin.setVisibility(View.GONE);
			enterPinImage.setVisibility(View.GONE);
			confirmPINImage.setVisibility(View.GONE);
			enterPinView.setVisibility(View.GONE);
			confirmPinView.setVisibility(View.GONE);
		}
	}

	/**
	 * Validates the screen and starts activation. The email check comes first, then the network
	 * check, then inputValidator, and on success either phone verification or sendActivation. Each
	 * failure shows a dialog and stops there.
	 */
	private void submitActivation() {
		if (!this.registrationStorage.isTablet()) {
			pinInputHelper.prepareForDialog();
		}
		EditText emailView = (EditText) this.rootView
				.findViewById(ResourceIds.IdRes.EnterEmailEditText);

		EditText pin = findPinEditText();
		EditText confirmPin = findConfirmPinEditText();

		final TextView errorLabel = (TextView) this.rootView
				.findViewById(ResourceIds.IdRes.ActivationSubLabelError);
		// Error marks are cleared up front so that only the fields failing this attempt end up
		// marked.
		pinInputHelper.markValid(emailView, errorLabel);
		pinInputHelper.markValid(pin, errorLabel);
		pinInputHelper.markValid(confirmPin, errorLabel);

		String mfeEmail = "";
		if (emailView != null) {
			mfeEmail = emailView.getText().toString();
		}

		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "****mfeEmail  " + mfeEmail);
		}
		// Field texts are copied both into this object and into the activity's pinData, so both
		// hold the same PIN and confirm PIN.
		setPin(pin.getText().toString());
		setConfirmPin(confirmPin.getText().toString());

		this.activity.pinData.setPin(pin.getText().toString());
		this.activity.pinData.setConfirmPin(confirmPin.getText().toString());
		// An empty or malformed email blocks submit only for a dummy account whose email field is
		// not gone. Any other account goes on with whatever was typed.
		if (emailView != null
				&& emailView.getVisibility() != View.GONE
				&& (TextUtils.isEmpty(mfeEmail) || !StringFormatter.isValidEmail(mfeEmail))
				&& this.registrationStorage.isDummyAccount()) {
			pinInputHelper.showDialog(activity,
					Constants.DialogID.INVALID_EMAIL, false, false);
			errorLabel.setText(activity
					.getString(ResourceIds.StringRes.ws_enter_email_not_valid));
			pinInputHelper.markInvalid(emailView, errorLabel);
		} else {
			// An empty email falls back to the stored account email. A non-empty one is saved as
			// the user's email once it is well formed.
			if (TextUtils.isEmpty(mfeEmail)) {
				mfeEmail = this.registrationStorage.getMcAfeeEmail();
			} else if (StringFormatter.isValidEmail(mfeEmail)) {
				this.registrationStorage.setUserEmail(mfeEmail);
			}

			// Checks connectivity through the flow helper's activity before contacting the server.
			if (!CommonPhoneUtils
					.isNetworkAvailable(this.activationService.activity)) {
				pinInputHelper.showErrorDialog(activity,
						Constants.DialogID.ERROR_NO_INTERNET, false);
			} else {

				// Validation uses the number typed in the phone number edit, when it is shown.
				if (phoneNumberEdit != null) {
					phoneNumber = phoneNumberEdit.getText().toString();
				}
				// The validator returns ACTIVATION_SUCCESS or the dialog ID to show. The same ID
				// also selects which fields to mark below.
				Constants.DialogID result = this.activity.inputValidator
						.validate(this.phoneNumber, mfeEmail, getPin(),
								getConfirmPin());
				if (result != Constants.DialogID.ACTIVATION_SUCCESS) {
					pinInputHelper.showDialog(
							activity, result, false,
							false);
					// Both PIN errors clear the stored valid PIN. On a mismatch, the PIN field is
					// also marked when its length is not 6, for example "12345" against "123456".
					switch (result) {
					case PIN_FORMAT_ERROR:
						hideKeyboard(pin);
						pinInputHelper.markInvalid(pin, errorLabel);
						errorLabel
								.setText(activity
										.getString(ResourceIds.StringRes.ws_pin_format_error_msg));
						this.registrationStorage.setValidPin("");
						break;
					case PIN_CHANGE_MISMATCH:
						hideKeyboard(confirmPin);
						pinInputHelper.markInvalid(confirmPin, errorLabel);
						errorLabel
								.setText(activity
										.getString(ResourceIds.StringRes.ws_change_pin_new_pins_match_error));
						if (getPin().length() != 6) {
							hideKeyboard(pin);
							pinInputHelper.markInvalid(pin, errorLabel);
						}
						this.registrationStorage.setValidPin("");
						break;
					default:
						// resetPinInput keeps the typed texts and moves the controller to state 2
						// when no valid PIN is stored.
						resetPinInput();
						break;
					}
				} else {

					// The PIN creation popup is requested only when its config is on and the PIN
					// field is visible, that is, when the PIN section was shown.
					boolean showPinPopup = false;
					boolean showPinCreationPopup = ConfigManager.getInstance(
							this.appContext).getBooleanConfig(
							Configuration.SHOW_PIN_CREATION_CONFIRMATION_POPUP);

					// A non-null phoneNumberEdit means the phone edit was set up on this instance,
					// so a number may need verifying or storing.
					if (phoneNumberEdit != null) {
						String apiNumber = CommonPhoneUtils.getPhoneNumber(this.appContext);

						boolean requiresConsent = ConfigManager.getInstance(
								this.appContext).getBooleanConfig(
								Configuration.REQUIRE_SMS_CONSENT);
						CheckBox phoneNumberConsent = (CheckBox) this.activity
								.findViewById(ResourceIds.IdRes.check_box_enter_phone_number);
						// If the new phone number consent flow is required, be
						// sure to check that the
						// checkbox is ticked, else skip the phone verification
						// step.
						boolean bConsent = (requiresConsent && !phoneNumberConsent
								.isChecked()) ? false : true;

						if (Log2.isLoggable(TAG, Log.DEBUG)) {
							Log2.debug(TAG,
									"User entered number: " + countryCode
											+ phoneNumber);
							Log2.debug(TAG,
									"Android API number: " + apiNumber);
							Log2.debug(TAG,
									"Do phone verification : "
											+ this.configManager
													.isPhoneVerificationEnabled());
							Log2.debug(
									TAG,
									"Do phone #s match : "
											+ ((countryCode + phoneNumber)
													.equalsIgnoreCase(apiNumber)));
						}
						// Verification runs when there is consent, a typed number and verification
						// is enabled, and either the prefix plus number differs, ignoring case,
						// from the API number, or CommonPhoneUtils requires it. For example, "+1"
						// with "555" gives "+1555", which is compared with the API number.
						if (bConsent
								&& !TextUtils.isEmpty(phoneNumber)
								&& this.configManager
										.isPhoneVerificationEnabled()
								&& ((!(countryCode + phoneNumber)
										.equalsIgnoreCase(apiNumber)) || CommonPhoneUtils
											.requiresPhoneVerification(this.appContext))) {
							Log2.debug(TAG,
									"Verify phone #.");
							verifyPhoneNumber();
						} else {
							Log2.debug(TAG,
									"Skip phone verification.");
							// On the skip path, the number is stored as both the SMS number and
							// the phone number only when it matches the API number exactly,
							// ignoring case.
							if (!TextUtils.isEmpty(phoneNumber)
									&& (countryCode + phoneNumber)
											.equalsIgnoreCase(apiNumber)) {
								this.registrationStorage
										.setActivationSmsPhoneNo(countryCode
												+ phoneNumber);
								this.registrationStorage
										.setPhoneNumber(countryCode
												+ phoneNumber);
							}

							// Country and MCC are taken from the SIM on every skip path, whether
							// or not a number was stored.
							this.registrationStorage
									.setCountry(CommonPhoneUtils
											.getSimOperator(this.appContext));
							this.registrationStorage
									.setMcc((CommonPhoneUtils
											.getMcc(this.appContext)));
							Log2.debug(
									TAG,
									"showPinCreationPopup="
											+ showPinCreationPopup);

							if (showPinCreationPopup && pin.getVisibility() == View.VISIBLE) {
								showPinPopup = true;
							}

							this.activationController
									.sendActivation(showPinPopup);
						}

						// The opt-in report is sent whenever the box is ticked, on both the verify
						// and the skip path.
						if (phoneNumberConsent.isChecked()) {
							this.reportOptInPhoneVerification();
						}
					} else {
						// No phone field: activation is sent without storing any phone data.
						if (showPinCreationPopup && pin.getVisibility() == View.VISIBLE) {
							showPinPopup = true;
						}
						this.activationController
								.sendActivation(showPinPopup);
					}
					// The submit time is stored only after validation passed and activation or
					// verification was started.
					this.registrationStorage.setLastSubmitTime(System
							.currentTimeMillis());
				}
			}
		}
	}

	/**
	 * Builds one lifecycle "event" report with fixed field values. It is sent only when the report
	 * manager says it is available, and is otherwise dropped.
	 */
	private void reportOptInPhoneVerification() {
		ReportManager reportManager = new ReportManagerDelegate(appContext);
		if (reportManager.isAvailable()) {
			Report report = ReportBuilder.create("event");
			report.putField("event",
					"lifecycle_opt_in_phone_number_verification");
			report.putField("feature", "General");
			report.putField("category", "Lifecycle");
			report.putField("action", "Opt In Phone Number Verification");
			report.putField("interactive", String.valueOf(true));
			report.putField("userInitiated", String.valueOf(true));
			report.putField("desired", String.valueOf(true));
			reportManager.report(report);
		}
	}

	/**
	 * Binds the phone field and fixes the MCC for this activation. A stored activation MCC wins;
	 * when the stored value is empty, the current MCC is saved and used. The country prefix and
	 * the stored user-entered number then prefill the field.
	 */
	private void initPhoneNumberEdit() {
		this.phoneNumberEdit = (PrefixEditText) this.activity
				.findViewById(ResourceIds.IdRes.ActivationEditTextNumber1);

		String stored_mcc;
		String current_MCC = CommonPhoneUtils
				.getMcc(this.appContext);

		stored_mcc = this.registrationStorage.getActivationMcc();

		if (stored_mcc.equals("")) {

			this.registrationStorage.setActivationMcc(current_MCC);
		} else {
			current_MCC = stored_mcc;
		}

		if (TextUtils.isEmpty(countryCode)) {
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "MCC = " + current_MCC);
			}
			countryCode = "+"
					+ CommonPhoneUtils
							.getCountryCode(current_MCC);
		}
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "Setting number as "
					+ countryCode);
		}

		// The field is prefilled from the number the user typed earlier, as kept by storage.
		this.phoneNumber = this.registrationStorage.getUserInputPn();

		this.phoneNumberEdit.setText(this.phoneNumber);
		// Places the cursor after the last character, so "12345" gives position 5 and typing
		// continues at the end.
		if (!TextUtils.isEmpty(this.phoneNumber)) {
			int pos = this.phoneNumber.length();
			this.phoneNumberEdit.setSelection(pos);
			Selection
					.setSelection(this.phoneNumberEdit.getText(), pos);
		}
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "mCountryCode = " + countryCode);
		}
		if (this.phoneNumberEdit != null) {
			// The prefix shown before the typed digits is the country code, for example "+1".
			this.phoneNumberEdit.setPrefixText(countryCode);
		}
	}

	/**
	 * The local phoneNumberEdit refers to the same view that initPhoneNumberEdit stores in the
	 * field. The section is shown only under the same SIM test as the PIN sub label, and then only
	 * if SHOW_PHONE_NUMBER_EDIT is on. Otherwise the field is emptied, the box unticked and both
	 * containers hidden.
	 */
	private void displayPhoneNumber() {

		final EditText phoneNumberEdit = (PrefixEditText) this.activity
				.findViewById(ResourceIds.IdRes.ActivationEditTextNumber1);
		final ImageView phoneNumberImage = (ImageView) this.activity
				.findViewById(ResourceIds.IdRes.ActivationNumberImage);
		View editPhoneNumberView = this.activity
				.findViewById(ResourceIds.IdRes.edit_phone_number);
		View ctnSmsConsent = this.activity
				.findViewById(ResourceIds.IdRes.phone_number_consent);
		final CheckBox phoneNumberConsent = (CheckBox) this.activity
				.findViewById(ResourceIds.IdRes.check_box_enter_phone_number);

		String simMCC = CommonPhoneUtils.getSimOperator(this.appContext);
		if (!this.registrationStorage.isTablet()
				&& this.registrationStorage.isPhoneNumberAvailable()
				&& !TextUtils.isEmpty(simMCC) && simMCC.length() > 2) {
			if (!this.numberFieldsInitialized) {
				pinInputHelper.initInputFields();
				this.numberFieldsInitialized = true;
			}
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(
						TAG,
						"Phone # "
								+ CommonPhoneUtils
										.getPhoneNumber(this.appContext)
								+ " is available from Android API.");
			}

			if (ConfigManager.getInstance(this.appContext).getBooleanConfig(Configuration.SHOW_PHONE_NUMBER_EDIT)) {
				// If we show the edit phone number control, we want to
				// initialize the shown value with the phone
				// number we get from an appropriate API call.
				this.initPhoneNumberEdit();
				editPhoneNumberView.setVisibility(View.VISIBLE);
				if (ConfigManager.getInstance(this.appContext)
						.getBooleanConfig(Configuration.REQUIRE_SMS_CONSENT)) {
					// Show the phone number consent control
					ctnSmsConsent.setVisibility(View.VISIBLE);
					// Don't tick to phone number consent check box by default
					phoneNumberConsent.setChecked(false);
					// Don't allow the user to enter phone number before
					// consent is given
					phoneNumberEdit.setText("");
					phoneNumberEdit.setEnabled(false);
					phoneNumberImage.setEnabled(false);
					// Setup a listener on the phone number consent check box
					// to enable or disable
					// the phone number edit control.
					phoneNumberConsent
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									if (isChecked) {
										// User tick to consent, so enable the
										// phone number edit
										phoneNumberEdit.setEnabled(true);
										phoneNumberImage.setEnabled(true);
										// Throw the focus to it and allow
										// editing
										phoneNumberEdit.requestFocus();

										phoneNumberEdit
												.setOnEditorActionListener(new TextView.OnEditorActionListener() {
													@Override
													public boolean onEditorAction(
															TextView v,
															int actionId,
															KeyEvent event) {
														if (Log2.isLoggable(
																TAG,
																Log.DEBUG)) {
															Log2.debug(
																	TAG,
																	"ActivationEditTextNumber1 On Key down "
																			+ event
																			+ " actionId = "
																			+ actionId);
														}
														if ((event != null && event
																.getAction() == KeyEvent.ACTION_DOWN)
																|| actionId == EditorInfo.IME_ACTION_DONE) {
															submitActivation();
														}
														// always return true as
														// we handle actionId as
														// well.
														return true;
													}
												});
									} else {
										// User tick to un-consent, so disable
										// the phone number edit
										phoneNumberEdit.setText("");
										phoneNumberEdit.setEnabled(false);
										phoneNumberImage.setEnabled(false);
										// Clear the error state of the phone
										// number field
										pinInputHelper.markValid(phoneNumberEdit, null);
									}
								}
							});
				} else {
					// If we're showing the phone number edit control we want to
					// make sure the
					// phone number consent control is hidden
					ctnSmsConsent.setVisibility(View.GONE);
					// Don't tick to phone number consent by default
					phoneNumberConsent.setChecked(false);
					phoneNumberEdit.setText("");
					phoneNumberEdit.requestFocus();
					// Without a consent step, the field is usable at once and a key-down or Done
					// on it submits activation.
					phoneNumberEdit
							.setOnEditorActionListener(new TextView.OnEditorActionListener() {
								@Override
								public boolean onEditorAction(TextView v,
										int actionId, KeyEvent event) {
									if (Log2.isLoggable(
											TAG, Log.DEBUG)) {
										Log2.debug(
												TAG,
												"ActivationEditTextNumber1 On Key down "
														+ event
														+ " actionId = "
														+ actionId);
									}
									if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN)
											|| actionId == EditorInfo.IME_ACTION_DONE) {
										submitActivation();
									}
									return true; // always return true as we
													// handle actionId as well.
								}
							});
				}
			} else {
				// We don't offer the number edit control, so we don't care
				// about phone number
				// consent control.
				phoneNumberEdit.setText("");
				phoneNumberConsent.setChecked(false);
				editPhoneNumberView.setVisibility(View.GONE);
				ctnSmsConsent.setVisibility(View.GONE);
			}
		} else {
			phoneNumberEdit.setText("");
			phoneNumberConsent.setChecked(false);
			editPhoneNumberView.setVisibility(View.GONE);
			ctnSmsConsent.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the typed number and flags verification to happen after activation. With no network
	 * and a SIM that is offline, missing or of unknown state, it reports an invalid SIM state.
	 * Otherwise it resets the activation code and calls activateMsisdn with the number, the stored
	 * MCC and the prefix. Any result other than success clears the stored valid PIN and shows the
	 * result as a dialog.
	 */
	private void verifyPhoneNumber() {

		this.registrationStorage.setPhoneVerificationPostActivation(true);
		pinInputHelper.clearErrors();

		try {

			// This starting value is replaced in both branches below, so it never reaches the
			// dialog.
			Constants.DialogID result_code = Constants.DialogID.VERIFY_PHONE_ERROR_FLIGHT_MODE;

			this.phoneNumber = this.phoneNumberEdit.getText().toString();

			this.registrationStorage.setUserPhoneNumber(this.phoneNumber);

			CommonPhoneUtils.SimState simState = CommonPhoneUtils.getSimState(this.appContext,
					false, false);
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "SimState = " + simState);
			}
			if (!CommonPhoneUtils.isNetworkAvailable(this.appContext)
					&& (simState == CommonPhoneUtils.SimState.OFFLINE
							|| simState == CommonPhoneUtils.SimState.NO_SIM || simState == CommonPhoneUtils.SimState.UNKNOWN)) {
				result_code = Constants.DialogID.ERROR_INVALID_SIM_STATE;
			} else {
				// Reset the activation code before activating again.
				this.registrationStorage.resetActivationCode("");
				pinInputHelper.markValid(phoneNumberEdit, null);
				result_code = this.activationService.activateMsisdn(
						this.phoneNumber,
						this.registrationStorage.getActivationMcc(),
						this.countryCode);

				// A failed activateMsisdn marks the phone field invalid. A success also clears the
				// stored valid PIN.
				if (result_code != Constants.DialogID.ACTIVATION_SUCCESS) {
					pinInputHelper.markInvalid(phoneNumberEdit, null);
				} else {
					this.registrationStorage
							.setValidPin("");
				}
			}
			if (result_code != Constants.DialogID.ACTIVATION_SUCCESS) {
				this.registrationStorage.setValidPin("");
				pinInputHelper.showDialog(activity, result_code, false, false);
			}
		} catch (Exception ex) {
			Log2.error(TAG, "exception ", ex);
		}
	}

	/**
	 * The email entry is shown, emptied and focused only when no user email is stored. Otherwise
	 * it is hidden and disabled, and submitActivation then falls back to the stored email when the
	 * field text is empty.
	 */
	private void displayOrHideEmail() {
		EditText emailText = (EditText) this.rootView
				.findViewById(ResourceIds.IdRes.EnterEmailEditText);

		ImageView EnterEmailImage = (ImageView) this.rootView
				.findViewById(ResourceIds.IdRes.EnterEmailImage);

		View enterEmailView = this.rootView
				.findViewById(ResourceIds.IdRes.EnterEmailView);

		if (TextUtils.isEmpty(this.registrationStorage.getUserEmail())) {
			emailText.setVisibility(View.VISIBLE);
			EnterEmailImage.setVisibility(View.VISIBLE);
			enterEmailView.setVisibility(View.VISIBLE);

			emailText.setEnabled(true);
			emailText.setText("");
			emailText.requestFocus();
		} else {
			emailText.setVisibility(View.GONE);
			emailText.setEnabled(false);
			EnterEmailImage.setVisibility(View.GONE);
			enterEmailView.setVisibility(View.GONE);
		}
	}

	/**
	 * Each lookup resets the typeface to the default and installs a new password transformation,
	 * so the PIN stays masked even after the layout is inflated again.
	 */
	private EditText findPinEditText() {
		EditText pin_to_edit;
		pin_to_edit = (EditText) this.rootView
				.findViewById(ResourceIds.IdRes.EnterPINEditText);
		pin_to_edit.setTypeface(Typeface.DEFAULT);
		pin_to_edit.setTransformationMethod(new PasswordTransformationMethod());
		return pin_to_edit;
	}

	private EditText findConfirmPinEditText() {
		EditText pin_to_edit;
		pin_to_edit = (EditText) this.rootView
				.findViewById(ResourceIds.IdRes.ConfirmPINEditText);
		pin_to_edit.setTypeface(Typeface.DEFAULT);
		pin_to_edit.setTransformationMethod(new PasswordTransformationMethod());
		return pin_to_edit;

	}

	public void setPin(String pin) {
		this.pin = pin;

	}

	/**
	 * Activation is sent at once, without the PIN popup, when storage and CREATE_ASK_PIN both
	 * leave PIN features off and the device is a tablet or already has an activation number.
	 * Otherwise the screen is built, and the first flag is passed on as its parameter.
	 */
	public void startActivation(boolean show_enter_login_screen,
			boolean copyDefaultPin) {
		if (!this.registrationStorage.isActivationEnablePinFeatures()
				&& !this.configManager.getBooleanConfig(ConfigManager.Configuration.CREATE_ASK_PIN)
				&& (this.registrationStorage.isTablet() || !TextUtils
						.isEmpty(this.registrationStorage.getActivationNumber()))) {

			Log2.debug(TAG,
					"Sending activation to server ...");
			this.activationController.sendActivation(false);
		} else
			showDeviceAndPinScreen(show_enter_login_screen);

	}

	/**
	 * Keeps what is in the PIN fields, if the screen exists, so a rebuild can restore it. The
	 * controller goes back to state 2 only when no valid PIN is stored.
	 */
	void resetPinInput() {
		if (this.rootView != null) {
			EditText pin = findPinEditText();
			EditText confirmPin = findConfirmPinEditText();
			if (pin != null) {
				setPin(pin.getText().toString()); // Keep the state of the textbox.
			}
			if (confirmPin != null) {
				setConfirmPin(confirmPin.getText().toString()); // Keep the state of the textbox.
			}

		}

		if (!this.registrationStorage.hasValidPin()) {
			this.activationController
					.moveToState(2);
		}

	}

	public void setConfirmPin(String confirmPin) {
		this.confirmPin = confirmPin;
	}

	public String getPin() {
		return pin;
	}

	public String getConfirmPin() {
		return confirmPin;
	}

	/**
	 * After a 100 ms delay, paints the PIN table a light grey and redraws it. The no-argument
	 * Handler binds to the calling thread's Looper, so this must be called from a thread that has
	 * one, such as the main thread.
	 */
	public void highlightPinTable() {
		if (this.rootView != null){
			final TableLayout tableLayout = (TableLayout) this.rootView
				.findViewById(ResourceIds.IdRes.details_pin_tablelayout);
		if (tableLayout != null) {
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					tableLayout.setBackgroundColor(Color
							.parseColor("#eeeeee"));
					tableLayout.invalidate();
					
				}
			}, 100);

		}
		}
	}
}
