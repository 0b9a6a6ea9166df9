/*
 * Storage provider that hands the settings framework a single storage, a LegacyConfigMigrator for
 * the analytics settings.
 */
package com.zenrivio.report.analytics;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AnalyticsReportStorageAgent implements StorageProvider {

    public AnalyticsReportStorageAgent(Context context, AttributeSet attrs) {
    }

    @Override
    public Collection getStorages(Context context) {
        // The raw cast returns the same list as an unparameterized Collection.
        return (Collection)this.createSources(context);
    }

    public List<Storage> createSources(Context context) {
        ArrayList<Storage> answer = new ArrayList<Storage>(1);
        answer.add(new LegacyConfigMigrator(context));
        return answer;
    }

}
