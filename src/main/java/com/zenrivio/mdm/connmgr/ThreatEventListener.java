package com.zenrivio.mdm.connmgr;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * A device-management client's callback for scan events, handed in by the client that binds to
 * the app.
 */
public interface ThreatEventListener extends IInterface {
    void onThreat(Threat threat) throws RemoteException;

    void onInfectedItem(InfectedItem item) throws RemoteException;

    void onResult(int code, String message) throws RemoteException;
}
