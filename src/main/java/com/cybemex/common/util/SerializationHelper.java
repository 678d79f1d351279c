/*
 * Converts objects to and from byte arrays using standard Java serialization. Each failure is
 * logged at error level and rethrown as the unchecked UDeliveryException.
 */
package com.cybemex.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializationHelper {

    /**
     * obj must be Serializable in practice; otherwise writeObject throws NotSerializableException,
     * an IOException, which is logged and rethrown wrapped.
     */
    public static <T> byte[] serialize(T obj) {
        if (obj == null) {
            throw new UDeliveryException("Cannot serialize a null object.");
        }

        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        try {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            byte[] result = bos.toByteArray();
            oos.flush();
            oos.close();
            return result;
        } catch (IOException e) {
            Log.e(e.getMessage(), e);
            throw new UDeliveryException(e);
        } finally {
            // Both streams are closed here whatever happened, including those already closed on
            // success.
            Utils.closeStream(bos);
            Utils.closeStream(oos);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] bytes) {
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;
        try {
            bis = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bis);
            // The cast to T is unchecked and erased, so a type mismatch surfaces as
            // ClassCastException at the caller, not in this catch.
            return (T) ois.readObject();
        } catch (Exception e) {
            Log.e(e.getMessage(), e);
            throw new UDeliveryException(e);
        } finally {
            Utils.closeStream(bis);
            Utils.closeStream(ois);
        }
    }
}
