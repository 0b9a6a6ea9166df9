package com.zenrivio.android.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialize and deserialize objects to and from the byte array format supported by Java.
 */
public final class ObjectSerializer {

    /**
     * Serialize the given object.
     *
     * @param obj The object to serialize.
     * @return The serialized object.
     * @throws IOException If the class provided cannot be serialized.
     */
    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The stream header is written here.
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            try {
                oos.writeObject(obj);
            } finally {
                // Closing flushes buffered object data. toByteArray must come after this or the
                // bytes may be incomplete.
                oos.close();
            }
            return baos.toByteArray();
        } finally {
            // Closing a ByteArrayOutputStream has no effect. The returned array is unaffected.
            baos.close();
        }
    }

    /**
     * Deserialize an object.
     *
     * @param data The data to convert.
     * @return The deserialized object. Note that there are no guarantees that the object is of the
     * type you expect it to be.
     * @throws ClassNotFoundException If the type could not be deserialized because the class
     * definition could not be found.
     * @throws IOException If inconsistent or otherwise corrupt data was detected in the stream.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] data) throws IOException, ClassNotFoundException {
        T obj;
        // A null array fails here with NullPointerException.
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        try {
            // The constructor reads the stream header, so empty or truncated data throws here.
            ObjectInputStream ois = new ObjectInputStream(bais);
            try {
                // An unchecked cast. A type mismatch appears as ClassCastException where the
                // caller assigns the result.
                obj = (T) ois.readObject();
            } finally {
                ois.close();
            }
        } finally {
            bais.close();
        }
        return obj;
    }
}
