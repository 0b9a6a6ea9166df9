package com.zenrivio.csf.frame;

/** A service of the {@link FirewallFrame}, opened and closed on the frame's handler thread. */
public interface FirewallService {
    void open(FirewallFrame frame);

    void close();
}
