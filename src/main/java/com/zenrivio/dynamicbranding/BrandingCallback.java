package com.zenrivio.dynamicbranding;

/**
 * Told of a branding run by the branding manager ({@link BrandingController#refresh}) and of
 * branding changes. The manager calls the four stages: {@link #onContentReady()}, then
 * {@link #onPrimaryDone(int)}, {@link #onSecondaryDone(int)} and {@link #onFinished(int)} with the
 * run's result (0 = success). Implementers override the stages they need, under the names they
 * use: each stage is also handed on to its other names.
 */
public interface BrandingCallback {
    default void onContentReady() {
        onBrandingStarted();
        onStarted();
    }

    default void onPrimaryDone(int errorCode) {
        onPrimaryDynamicBrandingFinish(errorCode);
    }

    default void onSecondaryDone(int errorCode) {
        onSecondaryDynamicBrandingFinish(errorCode);
    }

    default void onFinished(int errorCode) {
        onDynamicBrandingFinish(errorCode);
        onResult(errorCode);
        onFinished();
    }

    default void onBrandingStarted() {
    }

    default void onStarted() {
    }

    default void onStarted(int arg) {
    }

    default void onPrimaryDynamicBrandingFinish(int result) {
    }

    default void onSecondaryDynamicBrandingFinish(int result) {
    }

    default void onDynamicBrandingFinish(int result) {
    }

    default void onResult(int result) {
    }

    default void onFinished() {
    }

    default void onProgress(int progress) {
    }

    default void onMessage(int msgId) {
    }

    default void onBrandingChanged(int appId) {
    }

    default void onStatusChanged(int status) {
    }

    default void onRefreshTriggered(int brandId) {
    }

    default void onReset() {
    }
}
