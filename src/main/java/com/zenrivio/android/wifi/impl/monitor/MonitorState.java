package com.zenrivio.android.wifi.impl.monitor;

/**
 * State of a real-time monitor: idle, waiting for its delayed start, or checking.
 */
public enum MonitorState {
    Idle, Starting, Running
}
