/*
 * A layout that embeds an on-screen numeric keyboard for PIN entry. When inflation finishes, it
 * adds the pin_panel layout to itself, hides that layout's pin_text view and binds a KeyboardView
 * to the pin_keyboard key layout with this panel as its listener. Each key release plays a click.
 * Text keys append to the TextView given through setTextView, and the delete key removes
 * characters from it. Nothing is edited while that TextView is unset or the panel is disabled.
 */
package com.zenrivio.pinmanager;

import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.widget.RelativeLayout;

public class DigitInputPanel extends RelativeLayout implements KeyboardView.OnKeyboardActionListener {
    private TextView textView;
    private KeyboardView keyboardView;
    private Keyboard keyboard;

    public DigitInputPanel(Context context) {
        super(context);
    }

    public DigitInputPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DigitInputPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * If the keyboard view already exists, a new Keyboard is built from the XML so the keys are
     * reloaded with the new configuration's resources.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs the inflate path only if pin_panel is not in this layout yet; otherwise builds a new
        // Keyboard for the existing view.
        if (keyboardView == null) {
            onFinishInflate();
        } else {
            keyboard = new Keyboard(getContext(), ResourceIds.XmlRes.pin_keyboard);
            keyboardView.setKeyboard(keyboard);
        }
    }

    @Override
    protected void onFinishInflate() {
        // An inflation failure is logged and swallowed; the lookups below then run on whatever
        // children exist.
        LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            inflator.inflate(ResourceIds.LayoutRes.pin_panel, this);
        } catch (Exception e) {
            Log2.debug("DigitInputPanel", "", e);
        }

        // This is a local variable: the panel's own pin_text view is hidden and the textView field
        // is left untouched.
        TextView textView = (TextView) findViewById(ResourceIds.IdRes.pin_text);
        textView.setVisibility(GONE);

        keyboard = new Keyboard(getContext(), ResourceIds.XmlRes.pin_keyboard);
        keyboardView = (KeyboardView) findViewById(ResourceIds.IdRes.pin_keyboard);
        // Turns off the key preview popup.
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(this);
        keyboardView.setKeyboard(keyboard);
        super.onFinishInflate();
    }

    @Override
    public void onKey(int i, int[] ai) {
    }

    @Override
    public void onPress(int i) {
    }

    /**
     * The click sound plays even while the panel is disabled. Only the delete code is handled
     * here; keys that produce text reach onText instead.
     */
    @Override
    public void onRelease(int i) {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        am.playSoundEffect(android.media.AudioManager.FX_KEY_CLICK);
        if (isEnabled()) {
            switch (i) {
            case Keyboard.KEYCODE_DELETE:
                if (textView != null) {
                    if (textView instanceof EditText) {
                        EditText editText = (EditText) textView;
                        final int selectionStart = editText.getSelectionStart();
                        final int selectionEnd = editText.getSelectionEnd();

                        // With text "1234" and the cursor at 4, chars 3..4 are deleted, giving
                        // "123". A selection from 1 to 3 deletes "23", giving "14". A range that
                        // fails the check, such as a start of -1, leaves the text as it is.
                        if (isValidRange(editText.getText(), selectionStart, selectionEnd)) {
                            if (selectionStart != selectionEnd) {
                                // delete selection
                                editText.getText().delete(selectionStart, selectionEnd);
                            } else {
                                // delete preceding one char
                                if (selectionEnd > 0) {
                                    editText.getText().delete(selectionEnd - 1, selectionEnd);
                                }
                            }
                        }
                    } else {
                        // A plain TextView has no cursor, so the last character is dropped: "12"
                        // becomes "1"; empty text is left alone.
                        CharSequence text = textView.getText();
                        int l = text.length();
                        if (l > 0) {
                            // delete the last char
                            textView.setText(text.subSequence(0, l - 1));
                        }
                    }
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
            Log2.error("xxxx", "onText");
            if (textView != null) {
                textView.append(text);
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

    /**
     * This is the only place the edited view is set; until it is called, key presses change
     * nothing.
     */
    public void setTextView(TextView tv) {
        textView = tv;
    }

    /**
     * True only when 0 <= start <= end <= length, for example (2, 2) on "1234".
     */
    private static boolean isValidRange(CharSequence s, int start, int end) {
        return start >= 0 && start <= end && end <= s.length();
    }
}
