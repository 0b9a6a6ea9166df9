package com.ixsarix.managers;

import android.content.Context;

import com.zenrivio.command.Command;

/** Gets the server's reply to commands sent by a RequestManager; commands is null when none came. */
public interface ServerResponseListener {
    boolean executeAfterServerResponds(Context context, String reply, Command[] commands);
}
