/*
 * Describes the DeviceDesc entity to ObjectBox: its name, entity id, each property with its column
 * type, and the objects that read ids and open cursors. All metadata lives in static fields, and
 * the EntityInfo methods only return them. DeviceDescCursor takes the property ids it writes under
 * from the Property fields here, so a change to an id changes what the cursor stores.
 */
package com.britedex.widget.models.device;

import com.britedex.widget.models.converter.DeviceTypeConverter;
import com.britedex.widget.service.models.DeviceType;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Generated (ObjectBox) property metadata for {@link DeviceDesc}; use the {@code DeviceDesc_} accessors in queries.
 */
public final class DeviceDesc_ implements EntityInfo<DeviceDesc> {

    /**
     * This must be declared before the Property fields, because each one passes __INSTANCE to its
     * constructor during static initialization; placed below them, they would receive null.
     */
    public static final DeviceDesc_ __INSTANCE = new DeviceDesc_();

    /**
     * The arguments are entity, ordinal, property id, value class and name; the added true and
     * dbName mark this as the id property. Across the eight properties, ordinals run 0 to 7 and
     * ids 1 to 8.
     */
    public static final Property<DeviceDesc> id = new Property<>(__INSTANCE, 0, 1, Long.class, "id",
            true, "id");

    public static final Property<DeviceDesc> userId =
            new Property<>(__INSTANCE, 1, 2, String.class, "userId");

    public static final Property<DeviceDesc> address =
            new Property<>(__INSTANCE, 2, 3, String.class, "address");

    public static final Property<DeviceDesc> sn = new Property<>(__INSTANCE, 3, 4, String.class, "sn");


    /**
     * This is stored as a String column, with DeviceTypeConverter mapping between it and the
     * entity's DeviceType field.
     */
    public static final Property<DeviceDesc> type =
            new Property<>(__INSTANCE, 4, 5, String.class, "type",
                    false, "type",
                    DeviceTypeConverter.class, DeviceType.class);

    public static final Property<DeviceDesc> dateSelect =
            new Property<>(__INSTANCE, 5, 6, Long.class, "dateSelect");

    /**
     * This is declared as primitive boolean, which matches the cursor always writing it as 1 or 0.
     */
    public static final Property<DeviceDesc> lastSelect =
            new Property<>(__INSTANCE, 6,7, boolean.class, "lastSelect");

    public static final Property<DeviceDesc> name =
            new Property<>(__INSTANCE, 7,8, String.class, "name");


    /**
     * The order follows the ordinals, so index i holds the property with ordinal i.
     */
    @SuppressWarnings("unchecked")
    public static final Property<DeviceDesc>[] __ALL_PROPERTIES = new Property[]{
            id,
            userId,
            address,
            sn,
            type,
            dateSelect,
            lastSelect,
            name
    };

    public static final Property<DeviceDesc> __ID_PROPERTY = id;

    public static final String __ENTITY_NAME = "DeviceDesc";
    public static final int __ENTITY_ID = 7;

    public static final Class<DeviceDesc> __ENTITY_CLASS = DeviceDesc.class;
    public static final String __DB_NAME = "DeviceDesc";

    /**
     * One shared factory serves every getCursorFactory call; it only wraps each native cursor
     * handle in a new DeviceDescCursor.
     */
    public static final CursorFactory<DeviceDesc> __CURSOR_FACTORY = new DeviceDescCursor.Factory();

    @Internal static final DeviceDescIdGetter __ID_GETTER = new DeviceDescIdGetter();

    @Override
    public Class<DeviceDesc> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<DeviceDesc>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<DeviceDesc> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<DeviceDesc> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<DeviceDesc> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class DeviceDescIdGetter implements IdGetter<DeviceDesc> {
        @Override
        public long getId(DeviceDesc object) {
            // A null id, as on an object never put, reads as 0, the same value
            // DeviceDescCursor.put sends for a new object.
            Long id = object.getId();
            return id != null ? id : 0;
        }
    }
}
