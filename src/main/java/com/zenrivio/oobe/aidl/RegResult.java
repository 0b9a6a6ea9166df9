package com.zenrivio.oobe.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result of a registration request: a code and its message.
 */
public class RegResult implements Parcelable {
    private int code;
    private String message;

    public RegResult() {
    }

    protected RegResult(Parcel in) {
        code = in.readInt();
        message = in.readString();
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RegResult> CREATOR = new Creator<RegResult>() {
        @Override
        public RegResult createFromParcel(Parcel in) {
            return new RegResult(in);
        }

        @Override
        public RegResult[] newArray(int size) {
            return new RegResult[size];
        }
    };
}
