package com.zenrivio.scanreport;

import android.content.Context;

import com.zenrivio.utils.LogRecorder;
import com.zenrivio.utils.LogStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ThreatNameLoader {
    private Context appContext = null;
    
    public ThreatNameLoader(Context ctx) {
        appContext = ctx.getApplicationContext();
    }
    
    /**
     * Read the localized log records and return them as threat entries.
     * 
     * @param locale Locale of the logs to read
     * @return List of threats
     */
    List<ThreatEntry> loadThreatNames(Locale locale) {
        List<ThreatEntry> results = new ArrayList<ThreatEntry>();
        ThreatEntry entry;
        
        LogStore.LogCursor cursor = LogRecorder.readLocalizedLogs(appContext, locale);
        if(cursor == null) {
            return results;
        }
        LogStore.LogRecord rec = null;
        while((rec=cursor.next()) != null) {
            entry = new ThreatEntry(rec.timestamp, rec.message);
            if(results!=null) {
                results.add(entry);
            }
        }
        cursor.close();
        
        return results;
    }
}
