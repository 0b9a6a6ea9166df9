/*
 * Declares a Binder interface with one call, requestRegistration, which takes a Bundle and returns
 * a RegResult. It also provides a RegistrationStub base class that unpacks incoming transactions
 * and calls the subclass's implementation. A service subclasses RegistrationStub and implements
 * requestRegistration, while the stub handles the parcel layout on both the request and the reply.
 */
package com.zenrivio.oobe.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface for requesting an OOBE registration.
 */
public interface RegistrationService extends IInterface {
    public RegResult requestRegistration(Bundle data);

    public abstract static class RegistrationStub extends Binder implements RegistrationService {
        /**
         * Both sides of the Binder connection must use this exact token, because enforceInterface
         * rejects transactions written with any other one.
         */
        private static final String DESCRIPTOR = "com.zenrivio.oobe.aidl.IMMSOOBERegistration";

        static final int TRANSACTION_requestRegistration = IBinder.FIRST_CALL_TRANSACTION;

        public RegistrationStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_requestRegistration:
                data.enforceInterface(DESCRIPTOR);
                Bundle data_ = null;
                // A leading int flags whether a Bundle follows; a 0 means the implementation
                // receives null.
                if ((0 != data.readInt())) {
                    data_ = (android.os.Bundle) android.os.Bundle.CREATOR.createFromParcel(data);
                }
                RegResult result = this.requestRegistration(data_);
                // The reply holds the no-exception header, then either 1 followed by the
                // RegResult, or just 0 for a null result.
                reply.writeNoException();
                if ((null != result)) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

}
