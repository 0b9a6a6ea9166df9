package com.zenrivio.collect.data;

/**
 * The format of /proc/&lt;pid&gt;/stat for android.os.Process.readProcFile: the space-separated
 * fields up to utime and stime (fields 13 and 14), whose values come out as longs.
 */
public final class ProcFields {
    private static final int PROC_SPACE_TERM = ' ';
    private static final int PROC_OUT_LONG = 0x2000;

    public static final int[] statFields = {
        PROC_SPACE_TERM, PROC_SPACE_TERM, PROC_SPACE_TERM, PROC_SPACE_TERM, PROC_SPACE_TERM,
        PROC_SPACE_TERM, PROC_SPACE_TERM, PROC_SPACE_TERM, PROC_SPACE_TERM, PROC_SPACE_TERM,
        PROC_SPACE_TERM, PROC_SPACE_TERM, PROC_SPACE_TERM,
        PROC_SPACE_TERM | PROC_OUT_LONG, PROC_SPACE_TERM | PROC_OUT_LONG,
    };

    private ProcFields() {
    }
}
