/*
 * Base for persisted entities, holding a primary key plus creation and update dates and
 * reflection-driven helpers. Entities become bytes and come back through SerializationHelper, and
 * cloneMe pairs a shallow Object.clone with a subclass deepClone hook. fillEmptyFields and
 * avoidNull walk public fields by reflection, and equals treats unset keys and dates as matching
 * anything.
 */
package com.cybemex.common.entity;

import android.provider.BaseColumns;

import com.cybemex.common.util.JsonHelper;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.SerializationHelper;
import com.cybemex.common.util.UDeliveryException;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

public abstract class BaseEntity implements Serializable, Cloneable, BaseColumns {
    private static final long serialVersionUID = 8233685266300182117L;

    public static final String DEFAULT_SORT_ORDER = "LastUpdateTime DESC";

    public long primaryKey;
    public Date creationDate;
    public Date lastUpdateTime;

    public static final String _CREATION_DATE = "CreationDate";
    public static final String _LAST_UPDATE_TIME = "LastUpdateTime";

    public byte[] toByteArray() {
        return SerializationHelper.serialize(this);
    }

    public static <T extends BaseEntity> T fromByteArray(byte[] data) {
        return SerializationHelper.deserialize(data);
    }

    public <T extends BaseEntity> T cloneMe() {
        try {
            // Object.clone copies fields shallowly, so deepClone must replace any shared mutable
            // members, such as lists, in the copy.
            T clonedObj = (T) super.clone();
            deepClone(clonedObj);
            return clonedObj;
        } catch (CloneNotSupportedException e) {
            Log.e(e.getMessage(), e);
            throw new UDeliveryException(e);
        }
    }

    protected abstract <T extends BaseEntity> void deepClone(T clonedObj);

    public <T extends BaseEntity> void fillEmptyFields(T asSourceObj) {
        // getFields lists public fields, inherited ones included; SkipJson and final fields are
        // skipped. A value is copied only when it is null here and non-null in the source, so
        // existing values are kept, and primitive fields are never copied.
        for (Field field : this.getClass().getFields()) {
            if (field.isAnnotationPresent(JsonHelper.SkipJson.class)
                    || (field.getModifiers() & Modifier.FINAL) != 0)
                continue;

            try {
                if (field.get(this) == null && field.get(asSourceObj) != null) {
                    field.set(this, field.get(asSourceObj));
                }
            } catch (Exception e) {
                Log.w("Setting value for unsupport field :: " + this.getClass() + "." + field.getName());
            }
        }
    }

    public void avoidNull() {
        for (Field field : this.getClass().getFields()) {
            try {
                if (field.get(this) == null) {
                    // Fills each null field with a no-argument instance of its type; if that
                    // throws, the field stays null and a warning is logged.
                    field.set(this, field.getType().newInstance());
                }
            } catch (Exception e) {
                Log.w("Setting value for unsupport field :: " + this.getClass() + "." + field.getName());
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BaseEntity)) return false;
        BaseEntity that = (BaseEntity) obj;
        // A zero key or a null date on either side matches that part; for example, keys 0 and 42
        // with equal dates compare equal, while keys 7 and 42 do not.
        return (this.primaryKey == 0 || that.primaryKey == 0 || this.primaryKey == that.primaryKey) &&
                (this.creationDate == null || that.creationDate == null || this.creationDate.equals(that.creationDate)) &&
                (this.lastUpdateTime == null || that.lastUpdateTime == null || this.lastUpdateTime.equals(that.lastUpdateTime));
    }
}
