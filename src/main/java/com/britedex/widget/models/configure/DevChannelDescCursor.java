/*
 * Saves DevChannelDesc objects. put converts the type and customType values to strings with their
 * converters and gives every null field property id 0. It writes all four strings in one collect
 * call, then stores the returned id, attaches the store and applies both to-many relations. The
 * converters belong to the cursor instance and are reused by every put on it.
 */
package com.britedex.widget.models.configure;

import com.britedex.neurosdk.channels.ChannelType;
import com.britedex.widget.models.converter.ChannelCustomTypeConverter;
import com.britedex.widget.models.converter.ChannelTypeConverter;
import com.britedex.widget.service.models.ChannelCustomType;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class DevChannelDescCursor extends Cursor<DevChannelDesc> {
    private final static DevChannelDesc_.DevChannelDescIdGetter ID_GETTER = DevChannelDesc_.__ID_GETTER;



    private final static int __ID_type = DevChannelDesc_.type.id;
    private final static int __ID_customType = DevChannelDesc_.customType.id;
    private final static int __ID_channelId = DevChannelDesc_.channelId.id;
    private final static int __ID_alias = DevChannelDesc_.alias.id;

    /**
     * The converters are held as fields, so each put reuses them instead of creating new ones.
     */
    private final ChannelTypeConverter typeConverter = new ChannelTypeConverter();
    private final ChannelCustomTypeConverter customTypeConverter = new ChannelCustomTypeConverter();


    public DevChannelDescCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DevChannelDesc_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(DevChannelDesc entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    @SuppressWarnings({"UnusedReturnValue", "ConstantConditions"})
    public final long put(DevChannelDesc entity) {
        Long id = entity.getId();

        ChannelType propertyType = entity.getType();
        // typeId doubles as the null flag, so the converter runs only for a non-null value and
        // never receives null. For example, a null type gives typeId 0 and type null, and collect
        // skips that slot.
        int typeId = propertyType != null ? __ID_type : 0;
        String type = typeId != 0 ? typeConverter.convertToDatabaseValue(propertyType) : null;

        ChannelCustomType propertyCustomType = entity.getCustomType();
        int customTypeId = propertyCustomType != null ? __ID_customType : 0;
        // customType follows the same rule as type, using its own converter.
        String customType = customTypeId != 0 ? customTypeConverter.convertToDatabaseValue(propertyCustomType) : null;

        String channelId = entity.getChannelId();
        int channelIdId = channelId != null ? __ID_channelId : 0;
        String alias = entity.getAlias();
        int aliasId = alias != null ? __ID_alias : 0;

        // The four string fields fill collect400000's four string slots exactly. A null id becomes
        // 0 so the store assigns one.
        long __assignedId = collect400000(cursor, id != null ? id : 0, 3,
                typeId, type,
                customTypeId, customType,
                channelIdId, channelId,
                aliasId, alias);
        entity.setId(__assignedId);

        // The store is attached once the id is set and before either relation is applied.
        attachEntity(entity);
        // Both relation lists are applied: properties, targeting DevChannelProperty, and then
        // root, targeting DevChannelDesc again.
        checkApplyToManyToDb(entity.getProperties(), DevChannelProperty.class);
        checkApplyToManyToDb(entity.getRoot(), DevChannelDesc.class);
        return __assignedId;
    }

    private void attachEntity(DevChannelDesc entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    @SuppressWarnings("unused")
    @Internal
    static final class Factory implements CursorFactory<DevChannelDesc> {
        @Override
        public Cursor<DevChannelDesc> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DevChannelDescCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
