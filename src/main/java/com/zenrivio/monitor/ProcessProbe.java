package com.zenrivio.monitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads whether a process runs in the foreground from its control groups (/proc/PID/cgroup): 0 in
 * the foreground, 1 in the background group, -1 when the process is gone. A change of state
 * between two probes asks the callback for a refresh.
 */
public class ProcessProbe {
    public interface ProbeCallback {
        void requestRefresh();
    }

    private final File cgroup;
    private final ProbeCallback callback;
    private int lastState = -1;

    public ProcessProbe(int pid, ProbeCallback callback) {
        this.cgroup = new File("/proc/" + pid + "/cgroup");
        this.callback = callback;
    }

    public int probeState() {
        int state;
        try (BufferedReader in = new BufferedReader(new FileReader(cgroup))) {
            state = 0;
            for (String line; (line = in.readLine()) != null; ) {
                if (line.contains("bg_non_interactive") || line.contains("background")) {
                    state = 1;
                    break;
                }
            }
        } catch (IOException e) {
            state = -1;
        }
        boolean changed = lastState >= 0 && state >= 0 && state != lastState;
        lastState = state;
        if (changed && callback != null) {
            callback.requestRefresh();
        }
        return state;
    }

    public int getLastState() {
        return lastState;
    }

    public void reset() {
        lastState = -1;
    }
}
