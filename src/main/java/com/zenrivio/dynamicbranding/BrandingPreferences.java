/*
 * Wraps the "branding.referrer" settings storage, which is built over the "Analytics" shared
 * preferences, and offers static helpers that look that storage up by name through a
 * StorageManagerDelegate for a given context. The instance side resets the storage in initialize
 * and copies the branding id over from the "legacy.policy_manager" storage in both initialize and
 * upgrade.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.settings.PreferenceSettings;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

final class BrandingPreferences extends PreferenceSettings {
    static final String TAG_CAMPAIGN_NAME = "campaign_name";
    static final String TAG_BRANDING_ID = "bid";
    static final String TAG_INSTALL_ID = "iid";
    static final String TAG_FORCE_PHONE = "force_phone";
    static final String TAG_FORCE_TABLET = "force_tablet";
    static final String TAG_PK = "pk";

    private final static String STORAGE_NAME = "branding.referrer";

    public BrandingPreferences(final Context context) {
        super(context, STORAGE_NAME, context.getSharedPreferences("Analytics",
                Context.MODE_PRIVATE));
    }

    /**
     * Each static helper resolves the storage by name on every call, so callers need only a
     * context and never a BrandingPreferences instance. The cast relies on the delegate returning
     * an EditableStorage for this name.
     */
    static final String getString(final Context context, final String attr,
            final String defValue) {
        final EditableStorage ss = (EditableStorage) new StorageManagerDelegate(context).getStorage(STORAGE_NAME);
        return ss.getString(attr, defValue);
    }

    static final void clearStore(final Context context) {
        final EditableStorage ss = (EditableStorage) new StorageManagerDelegate(context).getStorage(STORAGE_NAME);
        ss.getEditor().clear().apply();
    }

    static final boolean hasKey(final Context context, final String key) {
        final EditableStorage ss = (EditableStorage) new StorageManagerDelegate(context).getStorage(STORAGE_NAME);
        return ss.contains(key);
    }

    static final boolean getBoolean(final Context context, final String key, final boolean defValue) {
        final EditableStorage ss = (EditableStorage) new StorageManagerDelegate(context).getStorage(STORAGE_NAME);
        return ss.getBoolean(key, defValue);
    }

    /**
     * Unlike clearStore, this does not clear the editor itself. It hands the reset to the
     * storage's own initialize().
     */
    static final void clearAll(final Context context) {
        final EditableStorage ss = (EditableStorage) new StorageManagerDelegate(context).getStorage(STORAGE_NAME);
        ss.initialize();
    }

    static final void putString(final Context context, final String tag, final String value) {
        final EditableStorage ss = (EditableStorage) new StorageManagerDelegate(context).getStorage(STORAGE_NAME);
        ss.getEditor().putString(tag, value).apply();
    }

    // copies the branding id from the legacy policy storage when none is stored yet
    private final void migrateLegacyBid() {
        // Only an empty or missing branding id is replaced, so an id already stored here wins over
        // the legacy one. An empty legacy value is not copied either.
        final String bid = getString(TAG_BRANDING_ID, null);

        if (TextUtils.isEmpty(bid)) {
            final EditableStorage legacy = (EditableStorage) new StorageManagerDelegate(getContext())
                    .getStorage("legacy.policy_manager");
            final String legacyBid = legacy.getString("branding_id", null);

            if (!TextUtils.isEmpty(legacyBid)) {
                getEditor().putString(TAG_BRANDING_ID, legacyBid).apply();
            }
        }
    }

    @Override
    public void initialize() {
        // The store is cleared first so the migration below finds no branding id and can pull in
        // the legacy one. updateAttributes then runs on the refreshed store.
        getEditor().clear().apply();

        migrateLegacyBid();

        updateAttributes();
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public void upgrade(final int from, final int to) {
        // The legacy id is carried over on every version change, before the base class upgrade
        // runs.
        migrateLegacyBid();

        super.upgrade(from, to);
    }
}
