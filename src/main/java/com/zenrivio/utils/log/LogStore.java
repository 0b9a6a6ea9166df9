package com.zenrivio.utils.log;

import java.util.List;

/** A bounded log: adding past the maximum count drops the oldest records. */
public interface LogStore {
    LogRecord add(long timestamp, int type, int arg1, int arg2, Object... args);

    void delete(long id);

    List<LogRecord> getAll();

    void clear();

    int getCount();

    void setMaxCount(int count);
}
