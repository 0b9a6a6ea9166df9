package com.zenrivio.app;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Makes the app's toasts.
 */
public final class ToastFactory {

    /**
     * The toast operations the app uses.
     */
    public interface ToastApi {
        void show();

        void cancel();

        void setDuration(int duration);

        void setGravity(int gravity, int xOffset, int yOffset);

        void setView(View view);

        void setText(CharSequence text);
    }

    private static final class PlatformToast implements ToastApi {
        private final Toast toast;

        PlatformToast(Toast toast) {
            this.toast = toast;
        }

        @Override
        public void show() {
            toast.show();
        }

        @Override
        public void cancel() {
            toast.cancel();
        }

        @Override
        public void setDuration(int duration) {
            toast.setDuration(duration);
        }

        @Override
        public void setGravity(int gravity, int xOffset, int yOffset) {
            toast.setGravity(gravity, xOffset, yOffset);
        }

        @Override
        public void setView(View view) {
            toast.setView(view);
        }

        @Override
        public void setText(CharSequence text) {
            toast.setText(text);
        }
    }

    private ToastFactory() {
    }

    public static ToastApi create(Context context) {
        return new PlatformToast(new Toast(context));
    }

    public static ToastApi createWithText(Context context, CharSequence text, int duration) {
        return new PlatformToast(Toast.makeText(context, text, duration));
    }

    public static ToastApi createWithResId(Context context, int resId, int duration) {
        return new PlatformToast(Toast.makeText(context, resId, duration));
    }
}
