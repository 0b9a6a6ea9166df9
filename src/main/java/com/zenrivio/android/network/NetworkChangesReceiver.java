package com.zenrivio.android.network;

import com.zenrivio.android.broadcast.EntryReceiver;

/**
 * This class used by network framework module,
 * notifying network type to change intent to network monitor
 */
public class NetworkChangesReceiver extends EntryReceiver
{
}
