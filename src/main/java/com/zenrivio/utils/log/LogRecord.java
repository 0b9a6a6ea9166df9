package com.zenrivio.utils.log;

/** One stored log entry: its time, type, two values and its text arguments. */
public class LogRecord {
    public long id;
    public long timestamp;
    public int type;
    public int arg1;
    public int arg2;
    public String[] args;
}
