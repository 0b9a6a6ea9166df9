package com.zenrivio.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The app's dialog: a title, an icon, a message or a view, and up to three buttons.
 */
public class AppDialog extends AlertDialog {

    public AppDialog(Context context) {
        super(context);
    }

    /**
     * Builds an AppDialog. Buttons are given a position: 0 positive, 1 negative, 2 neutral.
     */
    public static class DialogBuilder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private int iconId;
        private Drawable icon;
        private View view;
        private boolean cancelable = true;
        private int buttonOrientation = -1;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
        private DialogInterface.OnKeyListener keyListener;
        private DialogInterface.OnDismissListener dismissListener;
        private DialogInterface.OnShowListener showListener;
        private DialogListener dialogListener;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        private CharSequence text(int resId) {
            return (resId != 0) ? context.getText(resId) : null;
        }

        public DialogBuilder setTitle(int resId) {
            return setTitle(text(resId));
        }

        public DialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setMessage(int resId) {
            return setMessage(text(resId));
        }

        public DialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public DialogBuilder setMessageText(CharSequence message, boolean html) {
            return setMessage(html ? android.text.Html.fromHtml(message.toString()) : message);
        }

        public DialogBuilder setIcon(int resId) {
            this.iconId = resId;
            return this;
        }

        public DialogBuilder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public DialogBuilder setView(View view) {
            this.view = view;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setButton(CharSequence text, int position, DialogInterface.OnClickListener listener) {
            int index = (position >= 0 && position < 3) ? position : 2;
            buttonTexts[index] = text;
            buttonListeners[index] = listener;
            return this;
        }

        public DialogBuilder setButton(int textId, int position, DialogInterface.OnClickListener listener) {
            return setButton(text(textId), position, listener);
        }

        public DialogBuilder setTextButton(CharSequence text, int position, DialogInterface.OnClickListener listener) {
            return setButton(text, position, listener);
        }

        public DialogBuilder setPositiveButton(CharSequence text, int position, DialogInterface.OnClickListener listener) {
            return setButton(text, 0, listener);
        }

        public DialogBuilder setPositiveButton(int textId, int position, DialogInterface.OnClickListener listener) {
            return setButton(text(textId), 0, listener);
        }

        public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(text(textId), 0, listener);
        }

        public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(text, 0, listener);
        }

        public DialogBuilder setNegativeButton(CharSequence text, int position, DialogInterface.OnClickListener listener) {
            return setButton(text, 1, listener);
        }

        public DialogBuilder setNegativeButton(int textId, int position, DialogInterface.OnClickListener listener) {
            return setButton(text(textId), 1, listener);
        }

        public DialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(text(textId), 1, listener);
        }

        public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(text, 1, listener);
        }

        /**
         * Lays the buttons out side by side (0, LinearLayout.HORIZONTAL) or stacked (1).
         */
        public DialogBuilder setButtonOrientation(int orientation) {
            this.buttonOrientation = orientation;
            return this;
        }

        public DialogBuilder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            this.keyListener = listener;
            return this;
        }

        public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public DialogBuilder setOnShowListener(DialogInterface.OnShowListener listener) {
            this.showListener = listener;
            return this;
        }

        /**
         * Called with each dialog of this builder as it shows, also when set after create().
         */
        public DialogBuilder setDialogListener(DialogListener listener) {
            this.dialogListener = listener;
            return this;
        }

        public AppDialog create() {
            final AppDialog dialog = new AppDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (icon != null) {
                dialog.setIcon(icon);
            } else if (iconId != 0) {
                dialog.setIcon(iconId);
            }
            if (view != null) {
                dialog.setView(view);
            }
            final int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                if (buttonTexts[i] != null) {
                    dialog.setButton(which[i], buttonTexts[i], buttonListeners[i]);
                }
            }
            dialog.setCancelable(cancelable);
            dialog.setOnKeyListener(keyListener);
            dialog.setOnDismissListener(dismissListener);
            final int orientation = buttonOrientation;
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    if (dialogListener != null) {
                        dialogListener.onDialog(dialog);
                    }
                    android.widget.Button button = dialog.getButton(BUTTON_POSITIVE);
                    if (orientation >= 0 && button != null && button.getParent() instanceof android.widget.LinearLayout) {
                        ((android.widget.LinearLayout) button.getParent()).setOrientation(orientation);
                    }
                    if (showListener != null) {
                        showListener.onShow(d);
                    }
                }
            });
            return dialog;
        }

        public AppDialog show() {
            AppDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * Told of a builder's dialog as it shows.
     */
    public interface DialogListener {
        void onDialog(AppDialog dialog);
    }

    /**
     * The same builder under its shorter name.
     */
    public static class Builder extends DialogBuilder {
        public Builder(Context context) {
            super(context);
        }
    }
}
