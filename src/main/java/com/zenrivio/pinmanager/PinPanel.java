/*
 * Custom panel that inflates its own layout, shows the typed PIN in a text view and takes input
 * from an on-screen keyboard view. Digit keys arrive through onText and are appended up to
 * maxLength; once the length reaches minLength the keyboard swaps to the OK variant, and the done
 * key in onRelease passes the text to the AuthenticateListener. showWarning sets a red border and
 * red text, and the next delete or digit leaves that mode and empties the field. reset,
 * showWarning and the key callbacks all use views found in onFinishInflate, so inflation must come
 * first.
 */
package com.zenrivio.pinmanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.resources.R;

public class PinPanel extends RelativeLayout implements KeyboardView.OnKeyboardActionListener {
	/**
	 * Defaults that stay in place unless setPinLength gets a valid pair.
	 */
	private int minLength = 4;
	private int maxLength = 9;

	private TextView pinText;
	private Drawable defaultBackground;
	private ColorStateList defaultTextColors;
	private AuthenticateListener authenticateListener;
	private KeyboardView keyboardView;
	private Keyboard normalKeyboard;
	private Keyboard okKeyboard;
	private boolean warningMode = false;

	public PinPanel(Context context) {
		super(context);
	}

	public PinPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PinPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Acts only on a real change, so repeated calls do not reapply drawables; leaving warning mode
	 * restores the background and colours captured in onFinishInflate.
	 */
	private void setWarningMode(boolean warningMode) {
		if (this.warningMode != warningMode) {
			if (warningMode) {
				pinText.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.border_red));
				pinText.setTextColor(Color.RED);
			} else {
				pinText.setBackgroundDrawable(defaultBackground);
				pinText.setTextColor(defaultTextColors);
			}
			this.warningMode = warningMode;
		}
	}

	public void reset() {
		setWarningMode(false);
		pinText.setText("");
		keyboardView.setKeyboard(normalKeyboard);
	}

	/** Clears the entered digits after a wrong PIN. */
	public void clearPin() {
		pinText.setText("");
		keyboardView.setKeyboard(normalKeyboard);
	}

	public void resetPin() {
		reset();
	}

	/**
	 * Invalid pairs are ignored: (0, 6) or (6, 4) keep the old bounds, while (6, 6) accepts
	 * exactly six digits.
	 */
	public void setPinLength(int min, int max) {
		if (min > 0 && max >= min) {
			minLength = min;
			maxLength = max;
		}
	}

	public void showWarning() {
		setWarningMode(true);
		keyboardView.setKeyboard(normalKeyboard);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A change that arrives before inflation runs the full setup; otherwise both keyboards are
		// rebuilt from their resources and the normal one is shown.
		if (keyboardView == null) {
			onFinishInflate();
		} else {
			normalKeyboard = new Keyboard(getContext(), R.xml.pin_keyboard);
			okKeyboard = new Keyboard(getContext(), R.xml.pin_keyboard_ok);
			keyboardView.setKeyboard(normalKeyboard);
		}
	}

	@Override
	protected void onFinishInflate() {
		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		try {
			mInflater.inflate(R.layout.pin_panel, this);
		} catch (Exception ex) {
			Log2.debug("PinPanel", "", ex);
		}

		pinText = (TextView) findViewById(R.id.pin_text);

		// Captured before any warning can change them, so setWarningMode(false) can restore them.
		defaultBackground = pinText.getBackground();
		defaultTextColors = pinText.getTextColors();

		normalKeyboard = new Keyboard(getContext(), R.xml.pin_keyboard);
		okKeyboard = new Keyboard(getContext(), R.xml.pin_keyboard_ok);

		keyboardView = (KeyboardView) findViewById(R.id.pin_keyboard);
		keyboardView.setPreviewEnabled(false);
		keyboardView.setOnKeyboardActionListener(this);
		keyboardView.setKeyboard(normalKeyboard);

		super.onFinishInflate();
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
	}

	@Override
	public void onPress(int arg0) {
	}

	@Override
	public void onRelease(int primaryCode) {
		AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		am.playSoundEffect(AudioManager.FX_KEY_CLICK);

		// The click sound plays even when disabled; only the edit actions are gated.
		if (isEnabled()) {
			switch (primaryCode) {
			case Keyboard.KEYCODE_DELETE:
				// After a warning, delete clears the whole rejected PIN instead of one digit.
				if (warningMode) {
					pinText.setText("");
					setWarningMode(false);
				} else {
					CharSequence text = pinText.getText();
					int len = text.length();

					if (len > 0) {
						pinText.setText(text.subSequence(0, len - 1));

						// len is the length before the removal, so with minLength 6, deleting the
						// sixth digit leaves five and brings back the keyboard without OK.
						if (minLength == len) {
							keyboardView.setKeyboard(normalKeyboard);
						}
					}
				}

				break;
			case Keyboard.KEYCODE_DONE:
				if (authenticateListener != null) {
					// No length check here; the listener gets whatever text is shown.
					authenticateListener.onPinEntered(pinText.getText().toString());
				}

				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onText(CharSequence text) {
		if (isEnabled()) {
			// The first digit after a warning starts a fresh entry.
			if (warningMode) {
				setWarningMode(false);
				pinText.setText("");
				keyboardView.setKeyboard(normalKeyboard);
			}

			CharSequence pinTextcharSequence = pinText.getText();

			// With maxLength 6, a seventh key press is dropped.
			if (maxLength > pinTextcharSequence.length()) {
				pinText.append(text);

				if (minLength <= pinText.getText().length()) {
					keyboardView.setKeyboard(okKeyboard);
				}
			}
		}
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeUp() {
	}

	public void setOnAuthenticateListener(AuthenticateListener authenticateListener) {
		this.authenticateListener = authenticateListener;
	}

	public interface AuthenticateListener {
		void onPinEntered(String pin);
	}
}
