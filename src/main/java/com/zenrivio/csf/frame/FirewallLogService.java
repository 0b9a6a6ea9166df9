package com.zenrivio.csf.frame;

import com.zenrivio.utils.log.LogRecord;

import java.util.List;

public interface FirewallLogService {
    interface Listener {
        void onLogAdded(LogRecord log);

        void onLogRemoved(LogRecord log);

        void onCleared();

        void onMaxCountChanged(int count);
    }

    void setMaxLogs(int count) throws IllegalAccessException;

    void remove(LogRecord log) throws IllegalAccessException;

    void clear() throws IllegalAccessException;

    List<LogRecord> getAll();

    int getCount();

    void addListener(Listener observer);

    void removeListener(Listener observer);
}
