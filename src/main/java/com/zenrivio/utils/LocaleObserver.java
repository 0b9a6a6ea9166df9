package com.zenrivio.utils;

/**
 * Callback that LocaleChangedManager invokes after a locale change.
 */
public interface LocaleObserver {

        void onLocaleChanged();
        
}
