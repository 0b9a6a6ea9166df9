package com.zenrivio.csp.internal.constants;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Key/value token that can be passed through a Parcel.
 */
public class SecurityToken implements Parcelable {

    /**
     * Parcel layout is key then value; reading and writing must keep that order.
     */
    private String key;
    private String value;

    /**
     * Default Constructor
     */
    public SecurityToken() {
        super();
        key = "";
        value = "";
    }

    /**
     * The CREATOR field that generates instances of Parcelable from a Parcel.
     */
    public static final Parcelable.Creator<SecurityToken> CREATOR = new Parcelable.Creator() {
        /**
         * Create a new instance of the Parcelable class, instantiating it from
         * the given Parcel whose data had previously been written by
         * Parcelable.writeToParcel()
         *
         */
        public SecurityToken createToken(Parcel in) {
            return new SecurityToken(in);
        }

        /**
         * Create a new array of the Parcelable class.
         *
         */
        public SecurityToken[] newTokenArray(int size) {
            return new SecurityToken[size];
        }

        @Override
        public Object createFromParcel(Parcel in) {
            // The Creator is declared raw, so these overrides pass through to the typed helpers.
            return createToken(in);
        }

        @Override
        public Object[] newArray(int size) {
            return newTokenArray(size);
        }
    };

    /**
     * Parcelling constructor
     *
     * @param p
     *            Parcel object
     */
    public SecurityToken(Parcel p) {
        // Both fields come only from the parcel, in the order writeToParcel wrote them.
        readFromParcel(p);
    }

    /**
     * Parameterized Constructor that is to called when Parcelable is not
     * required
     */
    public SecurityToken(String mKey, String mValue) {
        // Arguments are stored as given, with no null check, unlike the default constructor's
        // empty strings.
        key = mKey;
        value = mValue;
    }

    /**
     * Getter to Key
     */
    public String getKey() {
        return key;
    }

    /**
     * Read From Parcel
     *
     * @param p
     *            Parcel Object
     */
    public void readFromParcel(Parcel p) {
        String mKey = p.readString();
        String mValue = p.readString();
        // Both strings are read before either setter runs; the read order must match
        // writeToParcel.
        setKey(mKey);
        setValue(mValue);
    }

    /**
     * Setter to Key
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Getter to Value
     */
    public String getValue() {
        return value;
    }

    /**
     * Setter to Value
     */
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no content flags.
        return 0;
    }

    /**
     * Writes all data members into the Parcel mentioned.
     *
     * @param dest
     *            Parcel Object
     * @param flags
     *            Any additional flags that can be attached
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getKey());
        dest.writeString(getValue());
    }

    /**
     * Concatenates all data members.
     *
     */
    @Override
    public String toString() {
        // Example: key "a", value "b" gives Token information -- Key = "a" -- Value = "b" --
        String dotString = "";
        dotString += "Token information -- ";
        dotString += "Key = ";
        dotString += "\"" + getKey() + "\"";
        dotString += " -- ";
        dotString += "Value = ";
        dotString += "\"" + getValue() + "\"";
        dotString += " --";
     
        return dotString;
    }
}
