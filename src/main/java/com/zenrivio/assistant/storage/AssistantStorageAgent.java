package com.zenrivio.assistant.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.settings.PreferenceSettings;
import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageProvider;

import java.util.Collection;
import java.util.Collections;

/**
 * Provides the assistant's settings storage, "assistant.cfg".
 */
public class AssistantStorageAgent implements StorageProvider {

    public AssistantStorageAgent(Context context, AttributeSet attrs) {
    }

    @Override
    public Collection<Storage> getStorages(Context context) {
        return Collections.<Storage>singletonList(new PreferenceSettings(context, AssistantStorage.NAME));
    }
}
