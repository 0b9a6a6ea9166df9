package com.zenrivio.dsf.scan.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A threat found in one object (an app, a file or a message). Its key is
 * "&lt;content type&gt;://&lt;object id&gt;", e.g. "app://com.example".
 */
public class Threat implements Parcelable {

    public enum Type {
        Virus("virus"), Trojan("trojan"), Ransomware("ransomware"), Exploit("exploit"),
        Suspicious("suspicious"), PUP("pup"), PUP_ADWARE("pup.adware"), PUP_SPYWARE("pup.spyware");

        private final String typeString;

        Type(String typeString) {
            this.typeString = typeString;
        }

        public String getTypeString() {
            return typeString;
        }

        public String getTypeName() {
            return typeString;
        }

        /**
         * Unknown or null strings are a virus.
         */
        public static Type fromTypeString(String type) {
            for (Type t : values()) {
                if (t.typeString.equalsIgnoreCase(type) || t.name().equalsIgnoreCase(type)) {
                    return t;
                }
            }
            return Virus;
        }
    }

    private static final String SEPARATOR = "://";

    private final String contentType;
    private final String contentId;
    private final Type type;
    private final String name;
    private final String variant;
    private final String path;
    private final int weight;
    private final String hostObjName;
    private final Properties meta = new Properties();
    private transient ScanObj scanObj;

    protected Threat(String contentType, String contentId, Type type, String name, String variant,
            String path, int weight, String hostObjName) {
        this.contentType = contentType;
        this.contentId = contentId;
        this.type = type;
        this.name = name;
        this.variant = variant;
        this.path = path;
        this.weight = weight;
        this.hostObjName = hostObjName;
    }

    public static Threat create(String contentType, String contentId, Type type, String name,
            String variant, String path, int weight, String hostObjName) {
        return new Threat(contentType, contentId, type, name, variant, path, weight, hostObjName);
    }

    /**
     * A threat that only names its object, used to resolve every threat of that object.
     */
    public static Threat createForContent(String contentType, String contentId) {
        return new Threat(contentType, contentId, Type.Virus, null, null, null, 0, null);
    }

    public static String buildKey(String contentType, String objectId) {
        return contentType + SEPARATOR + objectId;
    }

    public static String buildId(String contentType, String objectId) {
        return buildKey(contentType, objectId);
    }

    public static String getContentTypeFromKey(String key) {
        int i = (key == null) ? -1 : key.indexOf(SEPARATOR);
        return (i < 0) ? null : key.substring(0, i);
    }

    public static String getObjectIdFromKey(String key) {
        int i = (key == null) ? -1 : key.indexOf(SEPARATOR);
        return (i < 0) ? key : key.substring(i + SEPARATOR.length());
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentId() {
        return contentId;
    }

    public String getObjectId() {
        return contentId;
    }

    public String getKey() {
        return buildKey(contentType, contentId);
    }

    public String getId() {
        return getKey();
    }

    public String getUri() {
        return getKey();
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getThreatName() {
        return name;
    }

    public String getInfectionName() {
        return name;
    }

    public String getVariant() {
        return variant;
    }

    public String getPath() {
        return path;
    }

    public int getWeight() {
        return weight;
    }

    public String getHostObjName() {
        return hostObjName;
    }

    /**
     * The app label or file name, falling back to the object id.
     */
    public String getLabel() {
        return (hostObjName != null && hostObjName.length() > 0) ? hostObjName : contentId;
    }

    public String getObjectName() {
        return getLabel();
    }

    public String getInfectedObjId() {
        return contentId;
    }

    public String getInfectedObjName() {
        return getLabel();
    }

    public String getInfectedObjType() {
        return contentType;
    }

    public String getHash() {
        return getMeta("ThreatMeta.Hash");
    }

    public String getMeta(String key) {
        return meta.getProperty(key);
    }

    public void putMeta(String key, String value) {
        if (value != null) {
            meta.setProperty(key, value);
        }
    }

    /**
     * The meta values serialized for storage, or null when there are none.
     */
    public byte[] getMeta() {
        if (meta.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            meta.store(out, null);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    public void setMeta(byte[] data) {
        try {
            meta.load(new ByteArrayInputStream(data));
        } catch (IOException e) {
            // unreadable meta is dropped
        }
    }

    /**
     * The scanned object, or an object rebuilt from the key when the threat was loaded from storage.
     */
    public ScanObj getScanObj() {
        if (scanObj == null) {
            scanObj = new ScanObj(contentType, contentId, path);
        }
        return scanObj;
    }

    public ScanObj getObject() {
        return getScanObj();
    }

    void setScanObj(ScanObj obj) {
        scanObj = obj;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Threat)) {
            return false;
        }
        Threat t = (Threat) o;
        return getKey().equals(t.getKey()) && String.valueOf(name).equals(String.valueOf(t.name));
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return getKey() + " " + name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contentType);
        dest.writeString(contentId);
        dest.writeString(type.getTypeString());
        dest.writeString(name);
        dest.writeString(variant);
        dest.writeString(path);
        dest.writeInt(weight);
        dest.writeString(hostObjName);
        dest.writeByteArray(getMeta());
    }

    public static final Parcelable.Creator<Threat> CREATOR = new Parcelable.Creator<Threat>() {
        @Override
        public Threat createFromParcel(Parcel in) {
            Threat t = new Threat(in.readString(), in.readString(), Type.fromTypeString(in.readString()),
                    in.readString(), in.readString(), in.readString(), in.readInt(), in.readString());
            byte[] m = in.createByteArray();
            if (m != null) {
                t.setMeta(m);
            }
            return t;
        }

        @Override
        public Threat[] newArray(int size) {
            return new Threat[size];
        }
    };
}
